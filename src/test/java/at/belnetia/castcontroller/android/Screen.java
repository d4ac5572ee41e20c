/*
 * Test driver for MainActivity under Robolectric. start grants network permissions, puts analytics
 * in dry run, resets the Snackbar manager and builds the activity through setup. The constructor
 * then finds the fragment and WebView and runs pending main-looper work. Tests play the renderer
 * through page and script, act through menu, fab, go, pick and button, and read results from the
 * shadow WebView, the latest alert dialog and the Snackbars. Most actions end with idle(0), so
 * posted work has run before the next assertion.
 */
package at.belnetia.castcontroller.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity the way Android, a user and the page renderer would: the test plays the
 * renderer's part through the WebView client callbacks and the script result callbacks.
 */
class Screen {
    static {
        // Runs once per class load, before any Screen exists. install swallows the Error raised
        // when a factory was already set in this JVM.
        ServedLists.install();
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final MainActivityFragment fragment;
    final WebView webView;

    static Screen start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(app).setDryRun(true);
        // Must come before the activity is built, so a Snackbar left by an earlier test cannot
        // hold back this screen's first one.
        KeptSnackbars.reset();
        // setup takes the activity through create, start, postCreate, resume and visible.
        return new Screen(Robolectric.buildActivity(MainActivity.class).setup());
    }

    Screen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        fragment = (MainActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        webView = (WebView) activity.findViewById(R.id.webView);
        // Runs work posted during setup, such as the start page's load.
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; 0 runs only
     * what is already due.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    /** The renderer opens a page: it joins the history, starts, gets its title and finishes. */
    void page(String url, String title) {
        // The URL joins the history before onPageStarted, so the client sees it as the view's
        // current page. The title arrives between start and finish.
        WebViewClient client = web().getWebViewClient();
        web().pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        web().getWebChromeClient().onReceivedTitle(webView, title);
        client.onPageFinished(webView, url);
    }

    /** Answers the page script that the app runs next with the given JSON result. */
    void script(String result) {
        // The 2500 ms wait lets any delayed evaluation the app scheduled happen first. If no
        // script was evaluated, the callback is null and this throws.
        idle(2500);
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        idle(0);
    }

    String loaded() {
        return web().getLastLoadedUrl();
    }

    void go(String text) {
        AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(R.id.inputField);
        input.setText(text);
        // Sends the keyboard's Go action. Unlike the other actions, this does not idle afterwards.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    android.view.MenuItem item(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    FloatingActionButton fab() {
        return (FloatingActionButton) activity.findViewById(R.id.fab);
    }

    void tapCast() {
        fab().performClick();
        idle(0);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * String.valueOf turns a null item into "null" instead of throwing.
     */
    static CharSequence[] dialogItems() {
        android.widget.Adapter adapter = shadowOf(dialog()).getAdapter();
        CharSequence[] items = new CharSequence[adapter.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(adapter.getItem(i));
        return items;
    }

    static void pick(int which) {
        shadowOf(dialog()).clickOnItem(which);
        idle(0);
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        idle(0);
    }

    /** The text of the newest Snackbar on screen, or null. */
    String snack() {
        // Runs queued work so pending Snackbars are on screen. Later children of the coordinator
        // layout win, so the last Snackbar added gives the text.
        idle(0);
        String text = null;
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.coordinatorLayout);
        for (int i = 0; i < root.getChildCount(); i++) {
            View bar = root.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
            if (bar != null) text = ((TextView) bar).getText().toString();
        }
        return text;
    }

    boolean controlsShown() {
        idle(0);
        // Controls count as shown only at a translationY of exactly 0; any slide offset counts as
        // hidden.
        return activity.findViewById(R.id.controlsWrap).getTranslationY() == 0;
    }
}
