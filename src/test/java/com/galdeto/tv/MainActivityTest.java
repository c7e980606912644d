/*
 * Robolectric tests that drive MainActivity through its WebView. Each test launches the activity
 * with the package's launcher intent. It then plays the engine's part by calling the installed
 * WebViewClient callbacks and the JavaScript bridge directly. Results are read from the shadow's
 * last loaded URL and evaluated script, from toasts and from shared preferences. The activity and
 * webView fields are set by start(), so every other helper needs start() to run first. Timed
 * reconnects are driven by idling the main looper.
 */
package com.galdeto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String GUIDE = "file:///android_asset/guide.html";
    /**
     * Once the http entry is dropped, the list is ONE, TWO, FOUR in that order, and the zapping
     * tests rely on this.
     */
    private static final String ONE = "https://one.example.com/live";
    private static final String TWO = "https://two.example.com/watch";
    private static final String FOUR = "https://four.example.com/live";
    // ONE's production_url wins over its watch_url, the http entry is dropped and the unnamed
    // fourth entry is named by its array position.
    private static final String CHANNELS = "["
            + "{\"name\":\"One\",\"production_url\":\"" + ONE + "\",\"watch_url\":\"https://one.example.com/w\"},"
            + "{\"name\":\"Plain\",\"watch_url\":\"http://plain.example.com\"},"
            + "{\"name\":\"Two\",\"watch_url\":\"" + TWO + "\"},"
            + "{\"production_url\":\"" + FOUR + "\"}]";

    /**
     * Both fields are replaced on each start(), so a test that calls start() twice works with the
     * second activity.
     */
    private MainActivity activity;
    private WebView webView;

    /**
     * setup() runs the activity through create, start and resume, so the startup URL has been
     * loaded when this returns, read from whatever prefs hold at that moment.
     */
    private void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.galdeto.tv");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // This assumes the WebView is the first child of the content view; the cast fails if the
        // layout ever wraps it.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private SharedPreferences prefs() {
        // The file name must match the one MainActivity reads, because tests seed these prefs
        // before start().
        return RuntimeEnvironment.getApplication().getSharedPreferences("galdeto_tv_prefs", Context.MODE_PRIVATE);
    }

    private String loaded() {
        // This is the last URL passed to loadUrl, not what the page shows, so a test that loads
        // about:blank itself changes it.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Plays the engine's part: the page at url starts loading in the main frame. */
    private void pageStarted(String url) {
        webView.getWebViewClient().onPageStarted(webView, url, null);
    }

    private MainActivity.GaldeToBridge bridge() {
        // Returns whatever the activity registered under this name; the tests cast it to reach its
        // methods directly.
        return (MainActivity.GaldeToBridge) shadowOf(webView).getJavascriptInterface("GaldeToBridge");
    }

    private boolean key(int keyCode) {
        // The boolean is whether the activity consumed the key, which the guide test uses to tell
        // handled keys from default ones.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Starts on the guide and lets it cache CHANNELS. */
    private void startOnGuideWithChannels() {
        start();
        pageStarted(GUIDE);
        // The bridge only honours this because pageStarted(GUIDE) first made the guide the current
        // page; compare bridgeRefusesPagesOtherThanTheGuide.
        bridge().saveChannels(CHANNELS);
    }

    /** Opens the given channel from the guide after it cached CHANNELS. */
    private void watchFromGuide(String url) {
        startOnGuideWithChannels();
        bridge().watchChannel(url);
        // loadUrl on the shadow fires no client callbacks, so the page start is reported by hand
        // so the activity treats the channel as current.
        pageStarted(url);
    }

    private void mainFrameError(boolean forMainFrame) {
        // getUrl reports the last loaded URL, so the error always refers to the current page; the
        // error argument itself is null.
        webView.getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(loaded()); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
    }

    @Test
    public void startsOnGuideFromLauncherIntent() throws Exception {
        start();
        assertEquals(GUIDE, loaded());
        // read() returns the first byte, or -1 for an empty asset, so a value above zero shows the
        // guide asset exists and is not empty.
        assertTrue(activity.getAssets().open("guide.html").read() > 0);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" GaldeToTV-FireStick/1.2.1"));
        assertNotNull(bridge());
        assertEquals("1.2.1", bridge().getAppVersion());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((ui & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0 && (ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void startsOnPinnedChannelOnlyWhenHttps() {
        prefs().edit().putString("pinned_channel_url", "https://pinned.example.com").apply();
        start();
        assertEquals("https://pinned.example.com", loaded());

        // The same key is overwritten with an http URL, and the fresh activity ignores it and
        // falls back to the guide.
        prefs().edit().putString("pinned_channel_url", "http://pinned.example.com").apply();
        start();
        assertEquals(GUIDE, loaded());
    }

    @Test
    public void bridgeOnGuideCachesChannelsOpensHttpsAndPins() {
        startOnGuideWithChannels();
        assertEquals(CHANNELS, prefs().getString("cached_channels_json", null));

        bridge().setPinnedChannel(TWO, "Two");
        assertEquals(TWO, bridge().getPinnedUrl());
        assertEquals("Two", prefs().getString("pinned_channel_name", null));
        assertEquals("Pinned Two as startup channel", ShadowToast.getTextOfLatestToast());
        // An empty URL unpins: the URL reads back empty and the stored name is removed rather than
        // left stale.
        bridge().setPinnedChannel("", "");
        assertEquals("", bridge().getPinnedUrl());
        assertFalse(prefs().contains("pinned_channel_name"));
        assertEquals("Startup channel unpinned", ShadowToast.getTextOfLatestToast());

        // The http URL is refused and nothing loads; the https ONE is loaded just after.
        bridge().watchChannel("http://plain.example.com");
        assertEquals(GUIDE, loaded());
        bridge().watchChannel(ONE);
        assertEquals(ONE, loaded());
    }

    @Test
    public void bridgeRefusesPagesOtherThanTheGuide() {
        prefs().edit().putString("pinned_channel_url", ONE).apply();
        start();
        pageStarted(ONE);
        bridge().saveChannels(CHANNELS);
        bridge().setPinnedChannel(TWO, "Two");
        bridge().watchChannel(TWO);
        // Off the guide, getPinnedUrl answers empty even though the pref still holds ONE, and the
        // three writes before it change nothing.
        assertEquals("", bridge().getPinnedUrl());
        assertFalse(prefs().contains("cached_channels_json"));
        assertEquals(ONE, prefs().getString("pinned_channel_url", null));
        assertEquals(ONE, loaded());
    }

    @Test
    public void channelKeysZapThroughCachedListAndWrap() {
        // Trace: from ONE, up goes to TWO; down twice goes TWO to ONE, then wraps to FOUR. FOUR's
        // name is Channel 4 because it is the fourth array entry, counting the dropped http one.
        // Up from FOUR wraps back to ONE.
        watchFromGuide(ONE);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(TWO, loaded());
        assertEquals("Tuning to Two", ShadowToast.getTextOfLatestToast());
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(FOUR, loaded());
        assertEquals("Tuning to Channel 4", ShadowToast.getTextOfLatestToast());
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(ONE, loaded());
    }

    @Test
    public void zappingFromChannelMissingFromCacheStartsAtFirst() {
        prefs().edit().putString("cached_channels_json", CHANNELS)
                .putString("pinned_channel_url", "https://pinned.example.com").apply();
        start();
        // The pinned URL is not in the cache, so there is no position to step from and zapping
        // starts at the first entry, ONE.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(ONE, loaded());
    }

    @Test
    public void channelKeysUnmuteAndReturnToGuideAndMenuTogglesPinOnGuide() {
        watchFromGuide(ONE);
        // DPAD_CENTER on a channel is consumed and asks the page to unmute, guarded so a page
        // without the function does nothing.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("window.cptvFireTvUnmute && window.cptvFireTvUnmute()",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(GUIDE, loaded());
        assertTrue(key(KeyEvent.KEYCODE_MENU));
        assertEquals("window.cptvTogglePinFocused && window.cptvTogglePinFocused()",
                shadowOf(webView).getLastEvaluatedJavascript());
        // On the guide, channel keys are left to the default handling.
        assertFalse(key(KeyEvent.KEYCODE_CHANNEL_UP));
    }

    @Test
    public void mainFrameErrorRetriesOnceThenReturnsToGuide() {
        watchFromGuide(ONE);
        mainFrameError(true);
        assertEquals("Reconnecting to channel...", ShadowToast.getTextOfLatestToast());
        // The retry waits 4000 ms: at 3999 ms the blank page is still current, and one more
        // millisecond reloads ONE.
        webView.loadUrl("about:blank"); // what the engine shows for the failed page
        webView.getWebViewClient().onPageFinished(webView, ONE);
        ShadowLooper.idleMainLooper(3999, TimeUnit.MILLISECONDS);
        assertEquals("about:blank", loaded());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(ONE, loaded());

        // A second main-frame error with no finished load in between gives up and goes to the
        // guide with a different toast.
        pageStarted(ONE);
        mainFrameError(true);
        assertEquals(GUIDE, loaded());
        assertEquals("Connection lost — returning to Channel Guide", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedLoadAllowsAnotherRetry() {
        watchFromGuide(ONE);
        mainFrameError(true);
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        // Finishing a load between errors resets the retry allowance, so the second error retries
        // again instead of going to the guide.
        pageStarted(ONE);
        webView.getWebViewClient().onPageFinished(webView, ONE);
        mainFrameError(true);
        assertEquals(ONE, loaded());
        // Two toasts means both errors took the reconnect path.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Reconnecting to channel...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorsOffChannelOrOutsideMainFrameChangeNothing() {
        watchFromGuide(ONE);
        // A subresource error, which is not for the main frame, shows no toast and schedules
        // nothing.
        mainFrameError(false);
        assertEquals(0, ShadowToast.shownToastCount());

        // Leaving the channel cancels its pending reload, and errors on the guide are ignored.
        mainFrameError(true);
        key(KeyEvent.KEYCODE_BACK);
        mainFrameError(true);
        // After the full 4000 ms the guide is still loaded, and the single toast came from the
        // first error only.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertEquals(GUIDE, loaded());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
