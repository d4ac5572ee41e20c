/*
 * Robolectric tests that open MainActivity through Screen and check the app's rules: ad blocking
 * from the served filter lists, relative and blob video URLs, the iframe search, the stored lists,
 * autocomplete filtering, Helper's conversions, mailto links and new windows. RecordedWebView
 * records each WebView that loads a URL, including views the app creates besides the main one.
 * loadedWith picks a view out of that record, and answerPage plays its page finishing and its
 * script result. tearDown clears the record and Constants.isAmazonFree, since both are static and
 * would otherwise carry into the next test.
 */
package at.belnetia.castcontroller.android;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RulesTest.RecordedWebView.class)
public class RulesTest {

    /** Records every WebView that loads a page, so the test can play the lookup and iframe pages. */
    @Implements(WebView.class)
    public static class RecordedWebView extends ShadowWebView {
        /**
         * Static, so it spans every WebView a test creates. A view is added once per loadUrl call,
         * so a view that loads twice appears twice.
         */
        static final List<ShadowWebView> loading = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Added after super.loadUrl, so getLastLoadedUrl already holds this url when a test
            // searches the list.
            loading.add(this);
        }
    }

    /**
     * Returns the last recorded view whose latest URL contains part, or null. found is overwritten
     * on every match, so a later load wins over an earlier one, and a view that has loaded again
     * since is matched by its newer URL.
     */
    private static ShadowWebView loadedWith(String part) {
        ShadowWebView found = null;
        for (ShadowWebView web : RecordedWebView.loading) if (web.getLastLoadedUrl().contains(part)) found = web;
        return found;
    }

    /**
     * Gives the page-finished event before the script answer, the order a renderer gives them. The
     * answer goes to the last script evaluated on that view, so one must have been evaluated by
     * then, else this throws NullPointerException. idle(0) then runs whatever the answer posted to
     * the main looper.
     */
    private static void answerPage(ShadowWebView web, String result) {
        web.getWebViewClient().onPageFinished(null, web.getLastLoadedUrl());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        Screen.idle(0);
    }

    /** The video URL as the open-with dialog copies it. */
    private static String videoUrl(Screen s) {
        // Item 4 of the open-with dialog is the one that copies the URL, which is then read back
        // as the clipboard's first item.
        s.activity.findViewById(R.id.fab_open_with).performClick();
        Screen.pick(4);
        ClipboardManager clipboard = (ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @After
    public void tearDown() {
        RecordedWebView.loading.clear();
        Constants.isAmazonFree = false;
    }

    @Test
    public void adBlockerStripsFilterSyntaxAndBlocksOnlyOnceAllThreeListsAnswered() throws Exception {
        List<Runnable> downloads = new ArrayList<>();
        // The AsyncTasks are collected instead of run, so the test decides when each list download
        // happens: one task per list, three in all.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        Screen s = Screen.start();
        s.menu(R.id.action_adblock);
        Screen.idle(0);
        assertEquals(3, downloads.size());
        WebViewClient client = s.web().getWebViewClient();

        // After two of the three downloads, nothing is blocked yet: ads.example.net from the hosts
        // list still passes.
        downloads.get(0).run();
        downloads.get(1).run();
        Screen.idle(0);
        assertNull(client.shouldInterceptRequest(s.webView, "http://ads.example.net/x.js"));
        downloads.get(2).run(); // easyprivacy is not served: a failed download still counts
        Screen.idle(0);

        WebResourceResponse blocked = client.shouldInterceptRequest(s.webView, "http://ads.example.net/x.js");
        // A blocked request gets an empty body, so the first read gives -1 at once.
        assertEquals(-1, blocked.getData().read());
        assertTrue(client.shouldInterceptRequest(s.webView, "http://banner.example.com/") != null);
        assertTrue(client.shouldInterceptRequest(s.webView, "http://site.example/adframe/1") != null);
        assertNull(client.shouldInterceptRequest(s.webView, "http://site.example/! Title: EasyList"));
        assertNull(client.shouldInterceptRequest(s.webView, "http://allowed.example.com/"));
        assertNull(client.shouldInterceptRequest(s.webView, "http://after.example.com/"));
    }

    @Test
    public void relativeVideoUrlsAreMadeAbsolute() {
        Screen s = Screen.start();
        // The same page address is paired with a protocol-relative result and then with a
        // root-relative result. The first takes the page's https scheme; the second takes its
        // scheme and host.
        s.page("https://site.example/watch/page", "Page");
        s.script("\"//cdn.example/v.mp4\"");
        assertEquals("https://cdn.example/v.mp4", videoUrl(s));
        s.page("https://site.example/watch/page", "Page");
        s.script("\"/media/v.mp4\"");
        assertEquals("https://site.example/media/v.mp4", videoUrl(s));
    }

    @Test
    public void blobUrlsGoToTheLookupPageOnceAndThenAreRefused() {
        Screen s = Screen.start();
        s.page("http://site.example/p?a=1&b=2#t", "Page");
        s.script("\"blob:http://site.example/123\"");
        // The lookup page gets the whole page address percent-encoded (':' as %3A, '/' as %2F, '?'
        // as %3F, '&' as %26, '#' as %23), so the query and fragment travel as one parameter.
        ShadowWebView lookup = loadedWith("download?url=http%3A%2F%2Fsite.example%2Fp%3Fa%3D1%26b%3D2%23t");
        answerPage(lookup, "\"http://cdn.example/real.mp4\"");
        assertEquals("http://cdn.example/real.mp4", videoUrl(s));
        assertTrue(lookup.wasDestroyCalled());

        // The same blob again. The view that loaded last is answered with a data: URL, and the app
        // shows error_blob_stream without loading any further WebView.
        s.script("\"blob:http://site.example/123\"");
        int lookups = RecordedWebView.loading.size();
        answerPage(RecordedWebView.loading.get(lookups - 1), "\"data:video/mp4;base64,AAAA\"");
        assertEquals(s.activity.getString(R.string.error_blob_stream), s.snack());
        assertEquals(lookups, RecordedWebView.loading.size());
    }

    @Test
    public void emptyResultsAreRetriedThenTheIframesAreSearchedAndChosen() {
        Screen s = Screen.start();
        s.page("http://site.example/p", "Page");
        // Each empty answer (null or an empty string) is met by another script after
        // Screen.script's 2500 ms wait. After the third, the app has turned to JS_GET_IFRAME_URLS.
        s.script("null");
        s.script("\"\"");
        s.script("null");
        Screen.idle(100);
        assertEquals(Constants.JS_GET_IFRAME_URLS, s.web().getLastEvaluatedJavascript());
        // Only the two embed.example frames of these five are kept: the facebook plugin, the URL
        // ending in /null and the doubleclick one are dropped. The fab then shows the
        // track-changes icon.
        s.script("[\"http://embed.example/v1\",\"https://www.facebook.com/plugins/x\",\"http://site.example/null\","
                + "\"http://ad.doubleclick.net/y\",\"http://embed.example/v2\"]");
        assertEquals(R.drawable.ic_track_changes_white_24dp, shadowOf(s.fab().getDrawable()).getCreatedFromResId());

        // Cast lists the frames. Two positive buttons lead through the embedded_content_msg dialog
        // to a picker, where item 1 loads v2 in the main view.
        s.tapCast();
        assertEquals("[http://embed.example/v1, http://embed.example/v2]", Arrays.toString(Screen.dialogItems()));
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s.activity.getString(R.string.embedded_content_msg), shadowOf(Screen.dialog()).getMessage());
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        Screen.pick(1);
        assertEquals("http://embed.example/v2", s.loaded());

        // The frame-search view for v1 is still recorded, and its answer becomes the video URL.
        answerPage(loadedWith("http://embed.example/v1"), "\"http://cdn.example/in-frame.mp4\"");
        assertEquals("http://cdn.example/in-frame.mp4", videoUrl(s));
    }

    @Test
    public void storedListsKeepTheNewestFirstWithoutRepeatsAndClear() {
        Screen s = Screen.start();
        assertEquals(0, s.fragment.getListFromSp("playlist").size());
        // The stored string puts %%%x%%% after each entry, so [a, b] becomes a%%%x%%%b%%%x%%%, and
        // reading it back yields [a, b].
        assertEquals("a%%%x%%%b%%%x%%%", s.fragment.saveListToSp("k", new ArrayList<>(Arrays.asList("a", "b"))));
        assertEquals(Arrays.asList("a", "b"), s.fragment.getListFromSp("k"));

        // Opening 1.mp4, then 2.mp4, then 1.mp4 again gives [1, 2]: the newest comes first and the
        // repeat is kept only once.
        for (String video : new String[] {"http://cdn.example/1.mp4", "http://cdn.example/2.mp4", "http://cdn.example/1.mp4"}) {
            s.page("http://site.example/", "Site");
            s.script("\"" + video + "\"");
            s.activity.findViewById(R.id.fab_open_with).performClick();
            Screen.pick(0);
        }
        s.menu(R.id.action_playlist);
        assertEquals("[http://cdn.example/1.mp4, http://cdn.example/2.mp4]", Arrays.toString(Screen.dialogItems()));
        Screen.button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, s.fragment.getListFromSp("playlist").size());

        s.fragment.saveListToSp("lastPlayed", new ArrayList<>(Arrays.asList("http://cdn.example/3.mp4")));
        s.menu(R.id.action_lastplayed);
        Screen.button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, s.fragment.getListFromSp("lastPlayed").size());
        assertEquals(s.activity.getString(R.string.msg_clear), s.snack());
    }

    @Test
    public void autocompleteFiltersCaseInsensitivelyAndKeepsTheListWhenNothingMatches() throws Exception {
        AutocompleteAdapter adapter = new AutocompleteAdapter(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_dropdown_item_1line,
                new ArrayList<>(Arrays.asList("http://www.vimeo.com", "https://www.google.com", "http://vimeo.example")));
        // VIMEO matches both vimeo addresses regardless of case, giving 2 items. "nothing" matches
        // none, and the count stays 2: the previous result is kept, not the full list of 3.
        filter(adapter, "VIMEO");
        assertEquals(2, adapter.getCount());
        assertEquals("http://vimeo.example", adapter.getItem(1));
        filter(adapter, "nothing");
        assertEquals(2, adapter.getCount());
        filter(adapter, "google");
        assertEquals("https://www.google.com", adapter.getItem(0));
    }

    /**
     * Filter works on a worker thread and publishes through the main looper, so this polls. Each
     * of up to 500 rounds sleeps 5 ms and then runs the main looper, about 2.5 s at most. The
     * method returns quietly if filtering never completes. The one-element array lets the lambda
     * set the flag.
     */
    private static void filter(AutocompleteAdapter adapter, String text) throws InterruptedException {
        final boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(5);
            Screen.idle(0);
        }
    }

    @Test
    public void helperConvertsTimesAndRefusesYouTubeInStoreBuilds() {
        // 1 h 2 min 3 s is 3600000 + 120000 + 3000 = 3723000 ms. The other way, the 999 leftover
        // ms are dropped, and a negative time keeps its sign in front of the digits.
        assertEquals(3723000, Helper.DlnaTimeToMs("01:02:03"));
        assertEquals("01:02:03", Helper.MsToDlnaTime(3723999));
        assertEquals("-00:00:05", Helper.MsToDlnaTime(-5000));
        assertTrue(Helper.isBlacklistedUrl(null, "https://youtu.be/x"));
        assertFalse(Helper.isBlacklistedUrl(null, "https://vimeo.com/x"));
        assertFalse(Helper.isBlacklistedUrl(new WebView(RuntimeEnvironment.getApplication()), "https://vimeo.com/x"));

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertFalse(Helper.isWifiConnected(RuntimeEnvironment.getApplication()));

        // Opening a YouTube page shows error_youtube, and even after 2.5 s no script has run on
        // it. With the view on that page, an empty URL is also refused.
        Screen s = Screen.start();
        s.page("https://www.youtube.com/watch?v=1", "YouTube");
        assertEquals(s.activity.getString(R.string.error_youtube), s.snack());
        Screen.idle(2500);
        assertNull(s.web().getLastEvaluatedJavascript());
        assertTrue(Helper.isBlacklistedUrl(s.webView, ""));

        // Setting this flag lifts the YouTube refusal; tearDown sets it back.
        Constants.isAmazonFree = true;
        assertFalse(Helper.isBlacklistedUrl(s.webView, "https://youtu.be/x"));
    }

    @Test
    public void mailtoLinkOpensAnEmailAppOrSaysThereIsNone() throws Exception {
        Screen s = Screen.start();
        // With no app for SENDTO mailto, the app shows error_no_email_app and loads the site's
        // #support page.
        s.web().getWebViewClient().onPageStarted(s.webView, "mailto:app%40feedback", null);
        assertEquals(s.activity.getString(R.string.error_no_email_app), s.snack());
        assertEquals(Constants.URL + "#support", s.loaded());

        // Registers a mail activity with a SENDTO, DEFAULT and mailto filter, so the package
        // manager can resolve the intent.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        PackageManager pm = s.activity.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(mail);
        shadowOf(pm).addIntentFilterForActivity(mail, filter);
        s.web().getWebViewClient().onPageStarted(s.webView, "mailto:app%40feedback", null);
        Intent sent = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("feedback@app.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aNewWindowOpensInTheSameView() {
        Screen s = Screen.start();
        // Plays the renderer: requestFocusNodeHref writes the popup's URL into the message's data,
        // and getHandler supplies a handler on the test thread's looper. onCreateWindow answering
        // false means no new window is made.
        WebView opener = new WebView(s.activity) {
            @Override
            public void requestFocusNodeHref(Message href) {
                href.getData().putString("url", "http://popup.example/");
            }

            @Override
            public Handler getHandler() {
                return new Handler();
            }
        };
        assertFalse(s.web().getWebChromeClient().onCreateWindow(opener, false, true, null));
        assertEquals("http://popup.example/", s.loaded());
    }
}
