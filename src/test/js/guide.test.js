// Loads the guide page in jsdom with a GaldeToBridge stand-in that records the page's calls.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const { JSDOM } = require("jsdom");

const html = fs.readFileSync(path.join(__dirname, "../../main/assets/guide.html"), "utf8");

function openGuide() {
  const calls = [];
  const dom = new JSDOM(html, {
    runScripts: "dangerously",
    beforeParse(window) {
      window.GaldeToBridge = {
        getAppVersion: () => "1.2.1",
        getPinnedUrl: () => "",
        saveChannels: (json) => calls.push(["saveChannels", json]),
        watchChannel: (url) => calls.push(["watchChannel", url]),
        setPinnedChannel: (url, name) => calls.push(["setPinnedChannel", url, name]),
      };
    },
  });
  const { window } = dom;
  const press = (key) => window.document.activeElement.dispatchEvent(
    new window.KeyboardEvent("keydown", { key, bubbles: true }));
  return { window, calls, press };
}

test("saves its channel list on load", () => {
  const { calls } = openGuide();
  assert.strictEqual(calls[0][0], "saveChannels");
  const channels = JSON.parse(calls[0][1]);
  assert.ok(channels.length > 1);
  for (const ch of channels) assert.match(ch.production_url || ch.watch_url, /^https:\/\//);
});

test("Enter on the second entry opens its URL", () => {
  const { calls, press } = openGuide();
  const second = JSON.parse(calls[0][1])[1];
  press("ArrowDown");
  press("Enter");
  assert.deepStrictEqual(calls.at(-1), ["watchChannel", second.production_url || second.watch_url]);
});

test("Menu toggle pins the focused entry, then unpins it", () => {
  const { window, calls } = openGuide();
  const first = JSON.parse(calls[0][1])[0];
  const focused = window.document.activeElement;
  window.cptvTogglePinFocused();
  assert.deepStrictEqual(calls.at(-1), ["setPinnedChannel", first.production_url || first.watch_url, first.name]);
  assert.ok(focused.classList.contains("pinned"));
  window.cptvTogglePinFocused();
  assert.deepStrictEqual(calls.at(-1), ["setPinnedChannel", "", ""]);
  assert.ok(!focused.classList.contains("pinned"));
});
