/*
 * Runs a full-screen WebView that switches between a local guide page and remote channel pages
 * loaded over https. The guide page talks back through a JavaScript bridge, which caches the
 * channel list and the pinned startup channel in SharedPreferences; onCreate reads both to choose
 * the first page. Only openGuide and openChannel change inChannelMode, currentChannelUrl and
 * retryCount, and each first clears pending handler posts so that a delayed retry cannot reload an
 * old channel. Remote keys are routed by mode: on a channel they return to the guide, switch
 * through the cached list or call a page hook, and on the guide Menu calls a pin toggle in the
 * page.
 */
package com.galdeto.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single entry point for GaldeTo TV on Fire TV Stick.
 */
public class MainActivity extends Activity {

    /**
     * Appended to the WebView user agent and returned to pages by getAppVersion.
     */
    private static final String APP_VERSION = "1.2.1";

    /**
     * Preference file and keys shared by onCreate and the bridge; the cached list is stored as the
     * raw JSON array string the guide passed in.
     */
    private static final String PREFS_NAME        = "galdeto_tv_prefs";
    private static final String KEY_CACHED_CHANNELS = "cached_channels_json";
    private static final String KEY_PINNED_URL    = "pinned_channel_url";
    private static final String KEY_PINNED_NAME   = "pinned_channel_name";

    /**
     * Local asset page; isGuidePage compares loadedPageUrl against this prefix to decide which
     * page may use the bridge's storage and navigation methods.
     */
    private static final String GUIDE_URL = "file:///android_asset/guide.html";

    private WebView webView;
    /**
     * Main-looper handler used only for delayed retry reloads, so openGuide, openChannel and
     * onDestroy can cancel everything it holds with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True while a channel page is shown; it decides how onKeyDown routes keys and whether load
     * errors trigger retries.
     */
    private boolean inChannelMode = false;
    private String  currentChannelUrl = "";

    // URL of the page currently loaded in the main frame (read from the bridge thread)
    private volatile String loadedPageUrl = "";

    /**
     * Parallel lists filled in the same order by parseChannels, so index i of each describes the
     * same channel, which zapChannel relies on.
     */
    private final List<String> channelUrls  = new ArrayList<>();
    private final List<String> channelNames = new ArrayList<>();

    // Stream health retry state
    private int retryCount = 0;
    /**
     * With MAX_RETRIES of 1, a failing channel is reloaded once after 4000 ms, and a second
     * main-frame error before a page finishes without one sends the user to the guide.
     */
    private static final int MAX_RETRIES = 1;
    private static final int RETRY_DELAY_MS = 4000;
    // Set by a main-frame error and cleared when the next page starts, so the error page that the
    // engine finishes does not reset retryCount.
    private boolean mainFrameFailed = false;

    /**
     * Builds the WebView, installs the bridge and clients, then opens either the pinned channel or
     * the guide.
     */
    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen TV playback
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Also reapplied after every finished page load and whenever the window regains focus.
        enterImmersiveMode();

        WebView.setWebContentsDebuggingEnabled(false);

        // The WebView is the whole content view; no layout file is inflated.
        webView = new WebView(this);

webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

webView.setBackgroundColor(Color.parseColor("#041C3D"));
webView.setFocusable(true);
webView.setFocusableInTouchMode(true);

setContentView(webView);

WebSettings settings = webView.getSettings();
settings.setJavaScriptEnabled(true);
settings.setDomStorageEnabled(true);
settings.setDatabaseEnabled(true);
settings.setGeolocationEnabled(false);
// Lets channel pages start media without a key press; onKeyDown separately offers an unmute hook.
settings.setMediaPlaybackRequiresUserGesture(false);
settings.setUseWideViewPort(true);
settings.setLoadWithOverviewMode(true);
settings.setCacheMode(WebSettings.LOAD_DEFAULT);
settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

String ua = settings.getUserAgentString();
// Keeps the stock agent string and appends a tag ending in APP_VERSION, so servers can tell
// requests from this app apart.
settings.setUserAgentString(ua + " GaldeToTV-FireStick/" + APP_VERSION);

        // The bridge is exposed to every page loaded in this WebView, so each method that reads or
        // writes preferences or opens a channel first checks isGuidePage.
        webView.addJavascriptInterface(new GaldeToBridge(), "GaldeToBridge");

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded when a page starts rather than when it finishes, so a page still
                // loading already counts as the current one for the bridge checks.
                loadedPageUrl = url != null ? url : "";
                mainFrameFailed = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any load that finishes without a main-frame error resets the counter, so one
                // retry is allowed per run of consecutive errors, not once per channel.
                if (!mainFrameFailed) retryCount = 0;  // reset on successful load
                enterImmersiveMode();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors and any error while on the guide are ignored; only main-frame
                // failures on a channel page lead to a retry or a return to the guide.
                if (request == null || !request.isForMainFrame()) return;
                mainFrameFailed = true;
                if (!inChannelMode || currentChannelUrl.isEmpty()) return;

                if (retryCount < MAX_RETRIES) {
                    retryCount++;
                    Toast.makeText(MainActivity.this,
                            "Reconnecting to channel...", Toast.LENGTH_SHORT).show();
                    // The delayed reload rechecks mode and URL because the user may have left the
                    // channel within the 4000 ms; openGuide and openChannel also remove this
                    // callback.
                    handler.postDelayed(() -> {
                        if (inChannelMode && !currentChannelUrl.isEmpty()) {
                            webView.loadUrl(currentChannelUrl);
                        }
                    }, RETRY_DELAY_MS);
                } else {
                    // Fail-open: go to guide
                    retryCount = 0;
                    Toast.makeText(MainActivity.this,
                            "Connection lost — returning to Channel Guide", Toast.LENGTH_SHORT).show();
                    openGuide();
                }
            }
        });

        // Load cached channel list
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key yields "[]", giving an empty zap list until the guide calls saveChannels.
        parseChannels(prefs.getString(KEY_CACHED_CHANNELS, "[]"));

        String pinnedUrl = prefs.getString(KEY_PINNED_URL, "");
        // A pinned value that is not https would make openChannel return without loading, so it
        // opens the guide instead.
        if (pinnedUrl != null && pinnedUrl.startsWith("https://")) {
            // A startup channel is pinned — go there directly
            openChannel(pinnedUrl);
        } else {
            openGuide();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CHANNEL PARSING (null-safe)
    // ─────────────────────────────────────────────────────────────────────────

    private void parseChannels(String json) {
        // Both lists are cleared first, so a parse failure leaves them empty or holding only the
        // entries added before the exception.
        channelUrls.clear();
        channelNames.clear();

        // Treat null as an empty channel list
        if (json == null) json = "[]";

        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject ch = arr.optJSONObject(i);
                if (ch == null) continue;
                // production_url wins and watch_url is the fallback; an entry with neither gets ""
                // and is dropped by the https check below.
                String url = ch.optString("production_url",
                             ch.optString("watch_url", ""));
                // Default names count from 1 by array position, e.g. the third element without a
                // name becomes "Channel 3" even if earlier entries were skipped.
                String name = ch.optString("name", "Channel " + (i + 1));
                if (url.startsWith("https://")) {
                    channelUrls.add(url);
                    channelNames.add(name);
                }
            }
        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    // NAVIGATION
    // ─────────────────────────────────────────────────────────────────────────

    private void openGuide() {
        // Cancels any pending retry before leaving channel mode so it cannot reload the channel
        // over the guide.
        handler.removeCallbacksAndMessages(null);
        inChannelMode = false;
        currentChannelUrl = "";
        retryCount = 0;
        webView.loadUrl(GUIDE_URL);
        webView.requestFocus();
    }

    private void openChannel(String channelUrl) {
        // Only https URLs are opened; null or any other scheme returns with no state change.
        if (channelUrl == null || !channelUrl.startsWith("https://")) return;

        handler.removeCallbacksAndMessages(null);
        inChannelMode = true;
        currentChannelUrl = channelUrl;
        retryCount = 0;

        webView.loadUrl(channelUrl);
        webView.requestFocus();
    }

    private boolean isGuidePage() {
        String url = loadedPageUrl;
        // A prefix match, so the guide URL with a query or fragment still counts as the guide.
        return url != null && url.startsWith(GUIDE_URL);
    }

    private void zapChannel(int direction) {
        // With zero or one cached channel there is nothing to switch to.
        if (channelUrls.size() <= 1) return;
        int currentIdx = channelUrls.indexOf(currentChannelUrl);
        int nextIdx;
        // If the current URL is not in the list, e.g. a pinned channel absent from the cache,
        // zapping starts at the first entry in either direction.
        if (currentIdx < 0) {
            nextIdx = 0;
        } else {
            // Adding size keeps the sum non-negative for direction -1; e.g. size 5, index 0,
            // direction -1 gives (0 - 1 + 5) % 5 = 4, the last channel.
            nextIdx = (currentIdx + direction + channelUrls.size()) % channelUrls.size();
        }
        String nextUrl  = channelUrls.get(nextIdx);
        String nextName = channelNames.get(nextIdx);
        Toast.makeText(this, "Tuning to " + nextName, Toast.LENGTH_SHORT).show();
        openChannel(nextUrl);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // IMMERSIVE MODE
    // ─────────────────────────────────────────────────────────────────────────

    private void enterImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterImmersiveMode();
    }

    @Override
    protected void onDestroy() {
        // Pending retries are dropped before the WebView is destroyed so no reload runs against a
        // destroyed view.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // REMOTE / KEYBOARD HANDLING
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys handled in either branch return true and are consumed; all others fall through to
        // the default handling.
        if (inChannelMode) {
            // Back and Menu both leave a channel for the guide, so Back on a channel page never
            // reaches the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                openGuide();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                zapChannel(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                zapChannel(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Ask the channel page to unmute playback, if it supports it
                webView.evaluateJavascript(
                        "window.cptvFireTvUnmute && window.cptvFireTvUnmute()", null);
                return true;
            }
        } else {
            // Guide mode — Menu key toggles the focused channel as startup
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Uses the same existence guard as the unmute call; the pin only changes if the
                // page then calls setPinnedChannel.
                webView.evaluateJavascript(
                        "window.cptvTogglePinFocused && window.cptvTogglePinFocused()", null);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // JAVASCRIPT BRIDGE
    // Methods called FROM JavaScript inside the WebView
    // ─────────────────────────────────────────────────────────────────────────

    public class GaldeToBridge {

        /**
         * Bridge methods are not called on the UI thread, hence loadedPageUrl being volatile and
         * navigation being posted with runOnUiThread.
         */
        @JavascriptInterface
        public void watchChannel(final String channelUrl) {
            if (!isGuidePage()) return;
            runOnUiThread(() -> openChannel(channelUrl));
        }

        @JavascriptInterface
        public String getAppVersion() { return APP_VERSION; }

        @JavascriptInterface
        public void saveChannels(final String channelsJson) {
            // The preference write happens on the bridge thread, while the lists are rebuilt on
            // the UI thread, where zapChannel reads them.
            if (!isGuidePage()) return;
            if (channelsJson == null || channelsJson.isEmpty()) return;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit().putString(KEY_CACHED_CHANNELS, channelsJson).apply();
            runOnUiThread(() -> parseChannels(channelsJson));
        }

        @JavascriptInterface
        public String getPinnedUrl() {
            // Non-guide pages receive "", the same value as when nothing is pinned.
            if (!isGuidePage()) return "";
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            return prefs.getString(KEY_PINNED_URL, "");
        }

        @JavascriptInterface
        public void setPinnedChannel(final String channelUrl, final String channelName) {
            if (!isGuidePage()) return;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // A null or empty URL means unpin and removes both keys; any other value is stored
            // without the https check, which onCreate applies at the next startup.
            if (channelUrl == null || channelUrl.isEmpty()) {
                ed.remove(KEY_PINNED_URL).remove(KEY_PINNED_NAME).apply();
                runOnUiThread(() ->
                    Toast.makeText(MainActivity.this,
                        "Startup channel unpinned", Toast.LENGTH_SHORT).show());
            } else {
                // A null name is stored as "" so the name key always holds a string.
                ed.putString(KEY_PINNED_URL, channelUrl)
                  .putString(KEY_PINNED_NAME, channelName != null ? channelName : "")
                  .apply();
                runOnUiThread(() ->
                    Toast.makeText(MainActivity.this,
                        "Pinned " + channelName + " as startup channel",
                        Toast.LENGTH_LONG).show());
            }
        }
    }
}
