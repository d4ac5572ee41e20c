/*
 * Robolectric tests that drive the main activity through the Screen helper and check the browser
 * side. They cover address entry and search, toolbar back and forward state, setting toggles that
 * persist across a restart, the last visited and favourite lists, swipes that hide the toolbar,
 * the open-with chooser, when interstitial ads appear and page views sent to the tracker. Each
 * test starts a fresh screen, finishes pages through the helper and asserts on menu items,
 * dialogs, the snackbar, shared preferences and the shadowed WebView.
 */
package at.belnetia.castcontroller.android;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.amazon.device.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * failLoads is static, so it is reset after each test; otherwise a test that makes ad loads
     * fail would affect the tests after it.
     */
    @After
    public void tearDown() {
        InterstitialAd.failLoads = false;
    }

    @Test
    public void startOpensTheStartPageWithTheToolbar() {
        Screen s = Screen.start();
        assertEquals(Constants.STARTPAGE_URL, s.loaded());
        assertTrue(s.activity.getSupportActionBar().isShowing());
        // With the input unfocused the Fire TV action is visible; focusing the input hides it, and
        // losing focus brings it back.
        assertTrue(s.item(R.id.action_firetv).isVisible());
        assertFalse(s.controlsShown());

        android.view.View input = s.activity.findViewById(R.id.inputField);
        input.requestFocus();
        assertFalse(s.item(R.id.action_firetv).isVisible());
        // the WebView that takes the focus on a device can't take it under Robolectric
        input.getOnFocusChangeListener().onFocusChange(input, false);
        assertTrue(s.item(R.id.action_firetv).isVisible());
    }

    @Test
    public void goLoadsAnAddressOrSearchesForWords() {
        Screen s = Screen.start();
        s.go("example.com/video");
        assertEquals("http://example.com/video", s.loaded());
        s.go("https://secure.example.com");
        assertEquals("https://secure.example.com", s.loaded());
        s.go("funny \"cats\"");
        assertEquals("https://duckduckgo.com/?q=funny%20cats", s.loaded());
        s.go("");
        assertEquals("https://duckduckgo.com/?q=", s.loaded());
    }

    @Test
    public void addressFieldFollowsThePageUntilItIsFocused() {
        Screen s = Screen.start();
        s.page("http://one.example/", "One");
        // The history moves without a page load, and the field catches up within the 2100 ms wait.
        s.web().pushEntryToHistory("http://one.example/#chapter2"); // the page moves on by itself
        Screen.idle(2100);
        TextView input = (TextView) s.activity.findViewById(R.id.inputField);
        assertEquals("http://one.example/#chapter2", input.getText().toString());

        // Once the field is focused, it keeps what the user is editing, and the later history
        // change is not copied in.
        input.requestFocus();
        s.web().pushEntryToHistory("http://one.example/#chapter3");
        Screen.idle(2100);
        assertEquals("http://one.example/#chapter2", input.getText().toString());
    }

    @Test
    public void menuGoesBackForwardReloadsAndStops() {
        Screen s = Screen.start();
        s.page("http://one.example/", "One");
        // Back stays disabled on the first page and is enabled once a second page finishes;
        // forward is enabled only after going back.
        assertFalse(s.item(R.id.action_back).isEnabled());
        s.page("http://two.example/", "Two");
        assertTrue(s.item(R.id.action_back).isEnabled());
        assertFalse(s.item(R.id.action_forward).isEnabled());

        s.menu(R.id.action_back);
        assertEquals(1, s.web().getGoBackInvocations());
        // The finished callback for the earlier page is what refreshes the menu, so forward
        // becomes enabled only after it.
        s.web().getWebViewClient().onPageFinished(s.webView, "http://one.example/");
        assertTrue(s.item(R.id.action_forward).isEnabled());
        s.menu(R.id.action_forward);
        assertEquals(1, s.web().getGoForwardInvocations());
        s.menu(R.id.action_reload);
        assertEquals(1, s.web().getReloadInvocations());
        // While a page is loading, stop replaces reload in the menu.
        s.web().getWebViewClient().onPageStarted(s.webView, "http://three.example/", null);
        assertTrue(s.item(R.id.action_stopload).isVisible());
        assertFalse(s.item(R.id.action_reload).isVisible());
        s.menu(R.id.action_stopload);
    }

    @Test
    public void backKeyGoesBackInThePage() {
        Screen s = Screen.start();
        s.page("http://one.example/", "One");
        s.page("http://two.example/", "Two");
        s.activity.onBackPressed();
        assertEquals(1, s.web().getGoBackInvocations());
        assertFalse(s.activity.isFinishing());
    }

    @Test
    public void togglesChangeTheWebViewAndPersist() {
        Screen s = Screen.start();
        // One tap each turns JavaScript and cookies off, desktop mode on with a Windows user agent
        // and one reload, and ad blocking on with a second reload, after which the adblock title
        // offers to disable it.
        s.menu(R.id.action_js);
        assertFalse(s.webView.getSettings().getJavaScriptEnabled());
        s.menu(R.id.action_cookies);
        assertFalse(CookieManager.getInstance().acceptCookie());
        s.menu(R.id.action_desktopmode);
        assertTrue(s.webView.getSettings().getUserAgentString().contains("Windows"));
        assertEquals(1, s.web().getReloadInvocations());
        s.menu(R.id.action_adblock);
        assertEquals(2, s.web().getReloadInvocations());
        assertEquals(s.activity.getString(R.string.action_adblock_disable), s.item(R.id.action_adblock).getTitle());

        // Destroying this screen and starting a new one shows that the toggles were saved, not
        // just applied to the old WebView.
        s.controller.pause().stop().destroy();
        Screen again = Screen.start();
        assertFalse(again.webView.getSettings().getJavaScriptEnabled());
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertTrue(again.activity.getSharedPreferences("App", Context.MODE_PRIVATE).getBoolean("adblockEnabled", false));

        again.menu(R.id.action_deletecookies);
        assertEquals(again.activity.getString(R.string.msg_clear), again.snack());
    }

    @Test
    public void finishedPagesJoinLastVisitedAndThePickBrowsesThere() {
        Screen s = Screen.start();
        s.page("http://one.example/", "One");
        s.page("http://two.example/", "Two");
        // Revisiting one.example moves it to the top instead of adding a second copy, so the list
        // reads newest first without repeats.
        s.page("http://one.example/", "One");
        s.menu(R.id.action_lastvisited);
        assertEquals("[http://one.example/, http://two.example/]", java.util.Arrays.toString(Screen.dialogItems()));
        Screen.pick(1);
        assertEquals("http://two.example/", s.loaded());

        s.menu(R.id.action_lastvisited);
        // The negative button clears the list, so reopening the dialog shows no items.
        Screen.button(DialogInterface.BUTTON_NEGATIVE);
        s.menu(R.id.action_lastvisited);
        assertEquals(0, Screen.dialogItems().length);
    }

    @Test
    public void starAddsThePageOnceAndFavouritesBrowseToIt() {
        Screen s = Screen.start();
        s.page("http://fav.example/", "Fav");
        s.menu(R.id.menu_fav);
        // Starring twice still leaves a single entry, which the favourites dialog then lists.
        s.menu(R.id.menu_fav);
        assertEquals(s.activity.getString(R.string.msg_saved), s.snack());
        s.page("http://other.example/", "Other");

        s.menu(R.id.action_favs);
        assertEquals("[http://fav.example/]", java.util.Arrays.toString(Screen.dialogItems()));
        Screen.pick(0);
        assertEquals("http://fav.example/", s.loaded());
    }

    @Test
    public void swipesHideAndShowTheToolbarAndATapAtTheTopShowsIt() {
        Screen s = Screen.start();
        // Dragging up from y 600 to y 100 hides the toolbar and dragging down shows it; after
        // hiding it again, a short tap near the top shows it and evaluates JS_GET_VIDEO.
        swipe(s, 600, 100);
        assertFalse(s.activity.getSupportActionBar().isShowing());
        swipe(s, 100, 600);
        assertTrue(s.activity.getSupportActionBar().isShowing());

        swipe(s, 600, 100);
        long t = SystemClock.uptimeMillis();
        s.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        s.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // The 600 ms wait lets the work that follows the tap run before the checks.
        Screen.idle(600);
        assertTrue(s.activity.getSupportActionBar().isShowing());
        assertEquals(Constants.JS_GET_VIDEO, s.web().getLastEvaluatedJavascript());
    }

    /**
     * Sends down, one move at the midpoint and up, 10 ms apart, then lets pending work run so the
     * toolbar change can be read.
     */
    private static void swipe(Screen s, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        s.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        s.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        s.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
        Screen.idle(0);
    }

    @Test
    public void openWithOffersFiveActions() {
        Screen s = Screen.start();
        s.page("http://site.example/", "Site");
        s.script("\"http://cdn.example/v.mp4\"");
        // Picks 1 to 3 start activities, two VIEW intents and then a SEND, while picks 0 and 4
        // start none. Across the five picks the URL also reaches the playlist and the clipboard.
        String[] expected = {"android.intent.action.VIEW", "android.intent.action.VIEW", "android.intent.action.SEND"};

        for (int which = 0; which < 5; which++) {
            s.activity.findViewById(R.id.fab_open_with).performClick();
            assertEquals(5, Screen.dialogItems().length);
            Screen.pick(which);
            if (which >= 1 && which <= 3) {
                Intent started = shadowOf(s.activity).getNextStartedActivity();
                assertEquals(expected[which - 1], started.getAction());
            }
        }
        assertEquals("http://cdn.example/v.mp4", s.fragment.getListFromSp("playlist").get(0));
        ClipboardManager clipboard = (ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://cdn.example/v.mp4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void amazonAdShowsAfterThePageCountAndTheNextIsPreloaded() {
        // With firstUse already false, 12 pages show no ad and the 13th shows one.
        RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE)
                .edit().putBoolean("firstUse", false).commit();
        Screen s = Screen.start();
        pages(s, "p", 12);
        assertNull(ShadowDialog.getLatestDialog());

        pages(s, "q", 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        s.activity.getSupportActionBar().hide();
        // Dismissing the ad must bring back the toolbar, which is hidden just before, and the
        // controls.
        ShadowDialog.getLatestDialog().dismiss();
        Screen.idle(0);
        assertTrue(s.activity.getSupportActionBar().isShowing());
        assertTrue(s.controlsShown());

        // After an ad the count starts again, so 13 more pages show the next one.
        pages(s, "r", 13);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // With ads disabled, 13 pages show no dialog; reset clears the last dialog so the null
        // check only sees new ones.
        s.fragment.enableAds(false);
        ShadowDialog.reset();
        pages(s, "t", 13);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Finishes count pages and waits past the delay with which an ad is shown. */
    private static void pages(Screen s, String prefix, int count) {
        for (int i = 0; i < count; i++) s.page("http://" + prefix + i + ".example/", "Page");
        Screen.idle(600);
    }

    @Test
    public void firstTimeUserSeesTheFirstAdAfterTwentySixPages() {
        // Without the firstUse flag written, 25 pages pass without an ad and the 26th shows one.
        Screen s = Screen.start();
        pages(s, "p", 25);
        assertNull(ShadowDialog.getLatestDialog());
        pages(s, "q", 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adMobIsAskedAfterAnAmazonFailure() throws Exception {
        InterstitialAd.failLoads = true;
        Screen s = Screen.start();
        // The AdMob field is private, so reflection reads it to check that a load began after
        // Amazon loading failed.
        Field adMob = MainActivityFragment.class.getDeclaredField("adMobInterstitialAd");
        adMob.setAccessible(true);
        assertTrue(((com.google.android.gms.ads.InterstitialAd) adMob.get(s.fragment)).isLoading());
    }

    @Test
    public void pageViewsReachTheTracker() {
        Screen s = Screen.start();
        s.page("http://seen.example/", "Seen");
        // The tracker's &cd screen name holds PageView~ followed by the finished URL.
        assertEquals("PageView~http://seen.example/",
                ((CastBrowserApp) s.activity.getApplication()).getDefaultTracker().get("&cd"));
    }
}
