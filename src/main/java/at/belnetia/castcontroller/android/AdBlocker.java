/*
 * Downloads three filter lists once a network connection is available, strips filter markup from
 * each line, and gathers the results into one in-memory list that isAdURL checks URLs against. The
 * constructor posts the runnable to the Handler. If no network is connected, the runnable reposts
 * itself every delay milliseconds; once one is, it starts three FetchListTask downloads. Each
 * task's onPostExecute appends its lines and calls setTaskComplete, and isAdURL returns false
 * until the third call. clearHandler removes a pending retry.
 */
package at.belnetia.castcontroller.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AdBlocker {
    public static String TAG = "AdBlocker";

    /**
     * Filled from onPostExecute and never cleared, so entries from all three lists accumulate in
     * one list.
     */
    private ArrayList<String> adServers = new ArrayList<>();

    /**
     * These three flags act as a counter of finished downloads, set in order by setTaskComplete.
     */
    private Boolean task1Complete = false;
    private Boolean task2Complete = false;
    private Boolean task3Complete = false;
    private Boolean setupComplete = false;
    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper, so an
     * AdBlocker must be created on a thread that has one.
     */
    private Handler handler = new Handler();
    /**
     * Retry interval in milliseconds between network checks: 10000 is ten seconds.
     */
    private long delay = 10000;
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            if (isNetworkAvailable()) {
                // The three downloads run independently and may finish in any order;
                // setTaskComplete only counts them.
                new FetchListTask()
                        .execute("http://pgl.yoyo.org/adservers/serverlist.php?hostformat=nohtml&showintro=0");
                new FetchListTask()
                        .execute("https://easylist.to/easylist/easylist.txt");
                new FetchListTask()
                        .execute("https://easylist.to/easylist/easyprivacy.txt");
            } else {
                // retry until a network connection is available
                handler.postDelayed(run, delay);
            }
        }
    };

    /**
     * Schedules the first network check on the handler's thread instead of running it inline.
     */
    public AdBlocker() {
        handler.post(run);
    }

    /**
     * Cancels only a pending retry; downloads already started keep running.
     */
    public void clearHandler() {
        handler.removeCallbacks(run);
    }

    /**
     * Matching is plain substring containment, so a stored entry "adhost" blocks any url string
     * containing "adhost".
     */
    public Boolean isAdURL(String url) {
        if (!setupComplete || adServers.isEmpty()) {
            return false;
        }
        for (String adServer : adServers) {
            if (url.contains(adServer)) {
                Log.v(TAG, "blocked an ad");
                return true;
            }
        }
        return false;
    }

    /**
     * A null active network counts as unavailable, the same as one that is not connected.
     */
    private Boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                CastBrowserApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;

        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }

        return isAvailable;
    }

    // counts finished list downloads (successful or not); setup completes after the third
    private void setTaskComplete(Boolean noError) {
        // Flags are checked from the highest down, so each call advances exactly one step: the
        // first call sets task1, the second task2, the third task3 and setupComplete.
        if (task2Complete) {
            task3Complete = true;
            setupComplete = true;
            Log.d(TAG, "AdBlock setup complete");
        } else if (task1Complete) {
            task2Complete = true;
            Log.v(TAG, "AdBlock setup: 2/3");
        } else {
            task1Complete = true;
        }
    }

    /**
     * Runs on a background thread and returns the cleaned lines, or null for no argument, a null
     * stream or an IOException.
     */
    private class FetchListTask extends AsyncTask<String, Void, ArrayList<String>> {
        public String TAG = "FetchListTask";
        @Override
        protected void onPostExecute(ArrayList<String> vals) {
            // An empty or null result still counts as a finished download, so setup can complete
            // even if a list fails.
            if (vals != null && !vals.isEmpty()) {
                adServers.addAll(vals);
                setTaskComplete(true);
            } else {
                setTaskComplete(false);
            }
            super.onPostExecute(vals);
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            if (params.length == 0) {
                return null;
            }

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            ArrayList<String> ret = new ArrayList<String>();

            try {
                Uri builtUri = Uri.parse(params[0]);
                URL url = new URL(builtUri.toString());

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                Boolean isBlacklist = false;
                // Each line loses its filter markup: "||ads.host^$third-party" becomes "ads.host"
                // after "|", "^" and "$third-party" are removed.
                while((line = reader.readLine())!=null){
                    // exception rules start here, stop reading
                    if (line.startsWith("@@")) {
                        break;
                    }
                    // comment line
                    if (line.startsWith("!")) {
                        continue;
                    }
                    line = line.replace("*", "");
                    line = line.replace("|", "");
                    line = line.replace("^", "");
                    // Combined options are removed before their parts; removing "$popup" first
                    // would turn "x$popup,third-party" into "x,third-party".
                    line = line.replace("$popup,third-party", "");
                    line = line.replace("$script,third-party", "");
                    line = line.replace("$popup", "");
                    line = line.replace("$third-party", "");
                    line = line.replace("$script", "");
                    line = line.replace("$subdocument", "");
                    // Lines left empty are dropped, because contains("") is true for every URL and
                    // would block everything.
                    if (!line.equals("")) ret.add(line);
                }
                return ret;
            } catch (IOException e) {
                Log.e(TAG, "Error ", e);
                return null;
            } finally {
                // This runs on every exit path, including the early null return and exceptions.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "Error closing stream", e);
                    }
                }
            }
        }
    }
}
