/*
 * Static helpers shared across the app: a Snackbar message, checks for Play services and a Wi-Fi
 * connection, conversion between milliseconds and an hh:mm:ss time string, a build check that
 * decides whether addresses are blocked, and analytics screen views. No method keeps state of its
 * own. isBlacklistedUrl depends on isGooglePlayStore, which reads build flags from Constants.
 */
package at.belnetia.castcontroller.android;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Helper {

    public static void snacker(Activity act, int text) {
        // A null activity skips the message silently; the activity's layout must contain a view
        // with id coordinatorLayout.
        if(act != null)
            Snackbar.make(act.findViewById(R.id.coordinatorLayout),
                    text, Snackbar.LENGTH_LONG).show();
    }

    public static boolean isGooglePlayServicesAvailable(final Context context){
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int statusCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        Boolean b = statusCode == ConnectionResult.SUCCESS;
        Log.d("Helper", "Google Play available: " + b.toString());
        return b;
    }

    public static boolean isWifiConnected(Context cxt){
        WifiManager wifiMgr = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // With the adapter on, a network id of -1 means no network is associated; a null
            // connection info is counted as connected.
            return ( wifiInfo == null || ( wifiInfo.getNetworkId() != -1 ) );
        }
        else {
            return false;
        }
    }

    /**
     * Expects at least three colon-separated integers, e.g. "01:02:03" gives 3000 + 120000 +
     * 3600000 = 3723000. Parts after the third are ignored, fewer parts throw
     * ArrayIndexOutOfBoundsException, and a non-integer part such as "03.5" throws
     * NumberFormatException.
     */
    public static long DlnaTimeToMs(String time){
        String[] timeArray = time.split(":");
        int s = Integer.parseInt(timeArray[2]) * 1000;
        int m = Integer.parseInt(timeArray[1]) * 60000;
        int h = Integer.parseInt(timeArray[0]) * 3600000;

        return s + m + h;
    }

    /**
     * Negative input is formatted as its absolute value with a leading minus. Integer division
     * drops the leftover milliseconds, e.g. 3723999 gives 3723 seconds, so s=3, m=2, h=1 and
     * "01:02:03", while -5000 gives "-00:00:05".
     */
    public static String MsToDlnaTime(long time) {
        Boolean timePositive = true;
        if(time < 0){
            time *= -1;
            timePositive = false;
        }
        int s = (int) Math.floor((time / 1000) % 60);
        int m = (int) Math.floor(((time / 1000) / 60) % 60);
        int h = (int) Math.floor((((time / 1000) / 60) / 60) % 24);

        // Single digits are padded to two; 10 and above are used as is.
        String hours = h < 10 ? "0" + h : "" + h;
        String minutes = m < 10 ? "0" + m : "" + m;
        String seconds = s < 10 ? "0" + s : "" + s;

        String timeString = hours + ":" + minutes + ":" + seconds;

        if(!timePositive)
            timeString = "-" + timeString;

        return timeString;
    }

    public static boolean isGooglePlayStore(){
        // True only when neither store flag in Constants is set.
        return !Constants.isAmazonFree && !Constants.isAmazonUnderground;
    }

    public static boolean isBlacklistedUrl(@Nullable WebView wv, @Nullable String url){
        boolean ret = false;

        // Blocks only on this build, when the given url or the WebView's current URL contains
        // either YT_URL constant; a null or empty url and a null WebView are each just left
        // unchecked.
        if (isGooglePlayStore() && ((url != null && !url.equals("") && (url.contains(Constants.YT_URL) || url.contains(Constants.YT_URL_SHORT))) ||
            (wv != null && wv.getUrl() != null && (wv.getUrl().contains(Constants.YT_URL) || wv.getUrl().contains(Constants.YT_URL_SHORT)))))
            ret = true;

        return ret;
    }

    public static void sendAnalyticsPageView(Tracker tracker, String screenName, @Nullable String url){
        try {
            // A non-empty url is appended after a tilde, so screen "Main" with url "x" is reported
            // as "Main~x".
            if (url != null && !url.equals("")) {
                screenName += "~" + url;
            }
            // The name must be set on the tracker before the hit is sent so the view is recorded
            // under it; any exception, including from a null tracker, is swallowed.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch (Exception e){
            // analytics failures are ignored
        }
    }
}
