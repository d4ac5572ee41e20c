/*
 * Finds playable video addresses for a page by loading pages in off-screen WebViews and running
 * JavaScript from Constants once each page finishes loading. Results reach
 * MainActivityFragment.receivedUrl asynchronously, so both methods return before any result
 * arrives. One path asks an external download service about a page URL and skips blacklisted
 * addresses before loading. The other takes a bracketed list of iframe sources, loads each one
 * that passes its filter, and hands the fragment the list of filtered iframe URLs.
 */
package at.belnetia.castcontroller.android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class UrlGetterConnector {
    private static String TAG = "UrlGetterConnector";

    public static void getVideoUrlFromService(Context cxt, final MainActivityFragment fragment, String url){
        // A blacklisted page returns at once, with no WebView made and no callback to the
        // fragment.
        if(Helper.isBlacklistedUrl(null, url))
            return;

        // One WebView per call, destroyed in the result callback, so it lives until the script
        // returns.
        final WebView webView = new WebView(cxt);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // JavaScript is enabled only after the page finishes and is switched off once the
                // result arrives, and the WebView is then destroyed. onPageFinished can fire once
                // per load, so receivedUrl may run more than once before that.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.evaluateJavascript(Constants.URL_GETTER_JS, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // evaluateJavascript delivers its result as JSON, so a string arrives
                        // wrapped in quotes; stripping every quote leaves the bare address, while
                        // a null result arrives as the text null.
                        s = s.replace("\"", "");
                        Log.d(TAG, "VideoUrl extracted from Service: " + s);
                        if (fragment != null) {
                            fragment.receivedUrl(s, true);
                        }
                        webView.getSettings().setJavaScriptEnabled(false);
                        webView.destroy();
                    }
                });
            }
        });

        // The page URL is percent-encoded as one query value so its own ? and & do not split the
        // service URL, e.g. a&b becomes a%26b.
        url = "https://savedeo.com/download?url=" + Uri.encode(url);
        Log.d(TAG, "Triggering service with videourl: " + url);
        webView.loadUrl(url);
    }

    public static void getVideoUrlsFromIframes(Context cxt, final MainActivityFragment fragment, String arrayString){
        // Turns a list such as ["a","b"] into a and b once the quotes are stripped below; "[]"
        // yields a single empty entry.
        String[] iframeArray = arrayString.replace("[", "")
                .replace("]", "")
                .split(",");
        final ArrayList<String> iframeUrls = new ArrayList<>();

        for (String frame : iframeArray) {
            frame = frame.replace("\"", "");
            // Skips entries ending in /null, entries on the two listed hosts, and empty entries.
            if(frame.endsWith("/null") || frame.contains("facebook.com") || frame.contains("doubleclick.net") || frame.equals(""))
                continue;

            // Added before the blacklist check, so blocked frames still appear in the list passed
            // to setIframes.
            iframeUrls.add(frame);
            // Each frame gets its own WebView, destroyed once its script result arrives, or at
            // once if the frame is blocked.
            final WebView webView = new WebView(cxt);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.evaluateJavascript(Constants.JS_GET_VIDEO, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            s = s.replace("\"", "");
                            // Only non-empty, non-null results reach the fragment, so a frame
                            // without a video produces no callback.
                            if (fragment != null && s != null && !s.equals("null") && !s.equals("")) {
                                fragment.receivedUrl(s, true);
                            }
                            webView.destroy();
                        }
                    });
                }
            });

            Log.d(TAG, "Searching Iframe with url: " + frame);

            // A blocked frame shows the error message and is not loaded; this branch is taken only
            // when a fragment is present.
            if (Helper.isBlacklistedUrl(null, frame) && fragment != null) {
                Helper.snacker(fragment.getActivity(), R.string.error_youtube);
                webView.destroy();
            } else {
                webView.loadUrl(frame);
            }
        }

        // The list is passed right after all loads are started, without waiting for any result; an
        // empty list is not passed.
        if(fragment != null && !iframeUrls.isEmpty()) {
            fragment.setIframes(iframeUrls);
            Log.d(TAG, "passed iframes list: "+iframeUrls.toString());
        }
    }
}
