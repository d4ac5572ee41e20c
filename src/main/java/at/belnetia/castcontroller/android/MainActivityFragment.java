/*
 * Runs an in-app web browser whose pages are scanned by injected JavaScript for a playable stream
 * URL, and sends that URL to a remote player: either a fling RemoteMediaPlayer or a Cast receiver
 * through VideoCastManager, chosen by castViaFling. onStart wires the views and WebView callbacks
 * once, and onResume builds the list adapters, applies saved settings and loads the start page.
 * Each finished page triggers getVideoUrlFromHtml, whose result flows through receivedUrl and
 * cleanVideoUrl into videoUrl and the floating button state, and that button leads to castVideo
 * and fling. The host activity pushes device and playback state in through setCurrentDevices,
 * setCastDevice, updatePlaybackState and updateCastState, which drive the play/pause icon, seek
 * bar and sliding controls. Histories, favorites and the playlist are kept in SharedPreferences as
 * delimited strings, and interstitial ads from two networks are shown after counted page loads and
 * after each cast.
 */
package at.belnetia.castcontroller.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * The host activity must implement FragmentListener. Views are looked up through
 * activity.findViewById, so this fragment's layout must already be part of the activity's view
 * hierarchy when onStart first runs.
 */
public class MainActivityFragment extends Fragment {

    private static String TAG = "BrowseFragment";
    /** Playback states  **/
    private static String STATE_Error = "Error";
    /**
     * These strings are compared with equals against the text passed to updatePlaybackState, so
     * they must match it exactly, case included; an empty mFireTVState means no fling session is
     * known.
     */
    private static String STATE_Finished = "Finished";
    private static String STATE_NoSource = "NoSource";
    private static String STATE_Paused = "Paused";
    private static String STATE_Playing = "Playing";
    private static String STATE_PreparingMedia = "PreparingMedia";
    private static String STATE_ReadyToPlay = "ReadyToPlay";
    private static String STATE_Seeking = "Seeking";
    /** Seeking time configuration */
    public static long SEEK_TIME = 10000L; //10s
    /**
     * Both seek steps are milliseconds; the rewind buttons pass them negated as relative offsets,
     * so rewind-more moves back 30000 ms.
     */
    public static long SEEK_TIME_LONG = 30000L; //30s

    /** Views  **/
    private Activity activity;
    /**
     * Root view of this fragment, assigned from getView in onResume and used as the Snackbar
     * anchor and as the source of the window token for hiding the keyboard. It stays null until
     * the first onResume, and the local of the same name in onCreateView does not set it.
     */
    private View view;
    private ImageView appIcon;
    private AutoCompleteTextView inputField;
    private WebView webView;
    private ProgressBar loader;
    private LinearLayout controlsContainer;
    private RelativeLayout inputContainer;
    private LinearLayout fabContainer;
    private FloatingActionButton fab;
    private FloatingActionButton fabOpenWith;
    private ImageView playPauseButton;
    private ImageView stopButton;
    private ImageView forwardMoreButton;
    private ImageView rewindMoreButton;
    private ImageView forwardsButton;
    private ImageView rewindButton;
    private SeekBar seekBar;
    /**
     * Menu items stay null until onCreateOptionsMenu runs, which is why code that touches them
     * checks for null or swallows the resulting exception.
     */
    private MenuItem actionReload;
    private MenuItem actionStopLoading;
    private MenuItem actionFav;
    private MenuItem actionJs;
    private MenuItem actionAdblock;
    private MenuItem actionDesktop;
    private MenuItem actionCookies;

    /** Helpers */
    NotificationController notificationController;
    /**
     * Created on each onStart; every delayed retry, ad trigger and extraction in this class is
     * posted through it.
     */
    private Handler handler;
    private InputMethodManager imm;
    private SharedPreferences sharedPreferences;
    /**
     * Refreshes the address field after each finished page; onPageStarted, focus on the address
     * field and a tap on the app icon cancel it so a tick cannot overwrite typing.
     */
    private CountDownTimer countDownTimer;

    /** Ads */
    private com.amazon.device.ads.InterstitialAd interstitialAd;
    private InterstitialAd adMobInterstitialAd;
    private Boolean adShowing = false;
    private Boolean adLoaded = false;
    /**
     * Selects which network loadAd and showAd use; the Amazon listener's failure sets it false to
     * try AdMob, and the AdMob listener's failure sets it back to true.
     */
    private Boolean useAmazonAds = true;
    /**
     * Counts failures across both networks and is reset by any successful load; once the AdMob
     * failure handler sees it reach Constants.MAX_ADLOAD_FAILED it stops scheduling retries.
     */
    private int adLoadFailedCounter = 0;
    /**
     * Incremented on each finished page; when it reaches MAX_PAGES_UNTIL_AD it returns to 0 and an
     * ad is requested. First-time users start at -6 with a threshold of 20, so their first
     * page-count ad comes after 26 finished pages instead of 13.
     */
    private int pagesLoadedCounter = 0;
    public int MAX_PAGES_UNTIL_AD = 13;
    private Boolean adsEnabled = true;

    /** Analytics */
    private Tracker mTracker;

    /** Globals */
    private volatile String mFireTVState = "";
    /**
     * Stream URL found on the current page, with the empty string meaning none. It is reset at
     * every page start, so the floating button only acts on the page being shown.
     */
    private String videoUrl = "";
    /**
     * Last non-empty videoUrl, kept across page loads so castVideo and openVideoViaIntent can
     * offer the previous stream when the current page yields none.
     */
    private String lastVideoUrl = "";
    private String lastVideoTitle = "";
    /**
     * Extraction attempts for the current page, reset in onPageFinished. For blacklisted pages it
     * is pushed past Constants.MAX_TRIES_GETTING_URL, so an extraction later started by a tap
     * schedules no retries.
     */
    private int counterTriesGettingUrl = 0;
    /**
     * Labels for the open-with dialog; their order must match the which indices 0 to 4 handled in
     * the fabOpenWith click listener.
     */
    private List<String> mAdditionalActionsList = new ArrayList<>();
    private Boolean jsEnabled = true;
    private Boolean adblockEnabled = false;
    private AdBlocker adBlocker;
    private Boolean cookiesEnabled = true;
    /**
     * False until the first onResume; it gates the one-time view and WebView setup in onStart and
     * the start page load, so later stop/start cycles keep the current page and listeners.
     */
    private Boolean appResumed = false;
    private Boolean desktopEnabled = false;
    private String pageTitle = "";
    private String lastLoadedUrl = "";

    /** Lists and adapters */
    private ArrayAdapter<String> mFavsAdapter;
    /**
     * Each backing list is refilled in place with clear and addAll because its ArrayAdapter holds
     * this same list object; assigning a new list would leave the adapter showing the old one.
     */
    private List<String> mFavsList = new ArrayList<>();
    private ArrayAdapter<String> mLastVideoAdapter;
    private List<String> mLastVideoList = new ArrayList<>();
    private ArrayAdapter<String> mLastSitesAdapter;
    private List<String> mLastSitesList = new ArrayList<>();
    private ArrayAdapter<String> mVideoPlaylistAdapter;
    private List<String> mVideoPlaylist = new ArrayList<>();
    private ArrayAdapter<String> mAdditionalActionsAdapter;
    private ArrayAdapter<String> mIframesAdapter;
    private List<String> mIframesList = new ArrayList<>();
    AutocompleteAdapter autocompleteAdapter;
    /**
     * Each setupAutocompleteList call replaces this with a new list, while the AutocompleteAdapter
     * built in onResume keeps the list it was given, so entries saved later reach the dropdown
     * after the next onResume.
     */
    private ArrayList<String> autocompleteList;

    /** Cast helpers */
    private FragmentListener mCallback;
    private VideoCastManager mCastManager;
    /**
     * Supplied by the host through setCurrentDevices; castVideo picks the sole entry as
     * mCurrentDevice when exactly one fling device is listed and no Cast route is present.
     */
    public List<RemoteMediaPlayer> mDeviceList = new ArrayList<>();
    public RemoteMediaPlayer mCurrentDevice = null;
    /**
     * True routes playback through mCurrentDevice, false through mCastManager. setCastDevice sets
     * it to the negation of castConnected, and flingActive and castActive both read it, so at most
     * one route is active at a time.
     */
    private Boolean castViaFling = true;
    /**
     * Last MediaStatus player state read in updateCastState; -1 means no Cast playback and is
     * restored after a finished or failed stream.
     */
    private int castState = -1;
    /**
     * Number of Cast routes reported by the host; any value above 0 makes castVideo ask the user
     * to connect first instead of choosing a device itself.
     */
    private int mCastListCount = 0;
    /**
     * Polls the Cast position every 3 s for the seek bar; setCastPositionUpdateTimer cancels the
     * previous one first, so at most one exists.
     */
    private Timer timer;

    /**
     * Only inflates the layout and enables the options menu; views are looked up later in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        return view;
    }

    /** Communication with main activity and fragments**/

    // Listener that communicates with the main activity
    public interface FragmentListener {
        void changeFlingIcon(int resId, RemoteMediaPlayer device);

        /**
         * Called from syncBrowserState with back/forward availability and the address to display.
         */
        void updateBrowserState(Boolean browseBack, Boolean browseFwd, String address);

        /**
         * Called on every focus change of the address field with the new focus state.
         */
        void expandUrlInput(Boolean expand);

        /**
         * Called from showToolbar, which swipes, taps, page starts and ad dismissals drive.
         */
        void changeActionBar(Boolean show);

        /**
         * Called at the start of each castVideo call, before the device lists are examined.
         */
        void requestDevicesUpdate();

        /**
         * Called when castVideo selects the only listed fling device by itself.
         */
        void currentDeviceUpdated(RemoteMediaPlayer device);
    }

    /**
     * Casting the context fails fast with a ClassCastException when the host does not implement
     * FragmentListener; mCallback is kept for all later calls, several of which use it without a
     * null check.
     */
    @Override
    public void onAttach(Context context) {
        try {
            mCallback = (FragmentListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement Listener");
        }
        super.onAttach(context);
    }

    /**
     * Runs on every start: the ad objects and their listeners are recreated each time, while the
     * views, input handlers and WebView clients are set up only before the first onResume.
     * Afterwards the control panel is shown or hidden from mFireTVState, and on the Cast route the
     * position timer cancelled in onPause is restarted.
     */
    @Override
    public void onStart() {
        activity = getActivity();
        sharedPreferences = activity.getSharedPreferences("App", Context.MODE_PRIVATE);
        handler = new Handler();
        Log.v(TAG, "onStart called");

        CastBrowserApp application = (CastBrowserApp) activity.getApplication();
        mTracker = application.getDefaultTracker();

        // Selects one of two ad keys by Constants.isAmazonUnderground; an IllegalArgumentException
        // from registration is only logged, and ad setup continues.
        try {
            //Init Ads
            if (Constants.isAmazonUnderground) {
                AdRegistration.setAppKey(getString(R.string.amzn_adKey_Pro));
            }
            else {
                AdRegistration.setAppKey(getString(R.string.amzn_adKey));
            }
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "Amzn Ad Reg IllegalArgumentException");
            e.printStackTrace();
        }
        // Both interstitials are created on each start; loadAd, called from onResume, decides
        // which one requests an ad.
        interstitialAd = new com.amazon.device.ads.InterstitialAd(activity);
        interstitialAd.setListener(new AmazonAdListener());

        adMobInterstitialAd = new InterstitialAd(activity);
        adMobInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adMobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
                adLoadFailedCounter = 0;
                Log.v(TAG, "AdMobAdLoaded, useAmazonAds is " + useAmazonAds.toString());
                super.onAdLoaded();
            }

            // Only acts when AdMob was the active network: it switches back to Amazon and retries
            // 15 s later while the shared failure count stays below Constants.MAX_ADLOAD_FAILED.
            // With a limit of 4: Amazon fails (1), AdMob fails (2, retry), Amazon fails (3), AdMob
            // fails (4, no retry), and ads then wait for the next loadAd from onResume or hideAd.
            @Override
            public void onAdFailedToLoad(int i) {
                if (!useAmazonAds) {
                    useAmazonAds = true;
                    adLoadFailedCounter++;

                    if (adLoadFailedCounter < Constants.MAX_ADLOAD_FAILED) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadAd();
                            }
                        }, 15000);
                    }
                }
                super.onAdFailedToLoad(i);
            }

            // Closing the ad brings back controls and toolbar and requests the next ad through
            // hideAd.
            @Override
            public void onAdClosed() {
                hideAd();
                super.onAdClosed();
            }
        });

        // Remove all notifications when this is actually running
        if (notificationController != null) {
            // notificationController is still null on the first start, so this only clears a
            // notification posted by an earlier onPause.
            notificationController.removeAllNotifications();
        }

        if (!appResumed) {
            notificationController = new NotificationController(getActivity());
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            /** Set up Views/Controls/Layouts **/
            controlsContainer = (LinearLayout) activity.findViewById(R.id.controlsWrap);
            inputContainer = (RelativeLayout) activity.findViewById(R.id.inputWrap);

            loader = (ProgressBar) activity.findViewById(R.id.loader);
            appIcon = (ImageView) activity.findViewById(R.id.icon);

            inputField = (AutoCompleteTextView) activity.findViewById(R.id.inputField);

            // The GO action browses to the typed text and hides the keyboard; any exception is
            // swallowed and the action is then reported as not consumed.
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        try {
                            String url = v.getText().toString();
                            browseToUrl(url);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            consumed = true;
                        } catch (Exception e) {

                        }
                    }
                    return consumed;
                }
            });

            inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // The field text is read 100 ms after the click rather than taken from the
                    // clicked item.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String url = inputField.getText().toString();
                                browseToUrl(url);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            } catch (Exception e) {

                            }
                        }
                    }, 100);
                }
            });

            // Gaining focus cancels the address refresh countdown so a tick cannot overwrite what
            // the user types; the host expands or collapses the input on every change.
            inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Log.d(TAG, "input got Focus");
                        cancelUrlCountdown();
                    } else {
                        Log.d(TAG, "input lost Focus");
                    }
                    if (mCallback != null) {
                        mCallback.expandUrlInput(hasFocus);
                    }
                }
            });

            // Tapping the app icon focuses the address field, opens the keyboard and stops the
            // countdown.
            appIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputField.requestFocusFromTouch();
                    imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                    cancelUrlCountdown();
                }
            });

            rewindButton = (ImageView) activity.findViewById(R.id.controls_rewind);
            playPauseButton = (ImageView) activity.findViewById(R.id.controls_playpause);
            forwardsButton = (ImageView) activity.findViewById(R.id.controls_forward);
            stopButton = (ImageView) activity.findViewById(R.id.controls_disconnect);
            forwardMoreButton = (ImageView) activity.findViewById(R.id.controls_forwardmore);
            rewindMoreButton = (ImageView) activity.findViewById(R.id.controls_rewindmore);
            seekBar = (SeekBar) activity.findViewById(R.id.controls_seekBar);

            // The four seek buttons send relative offsets in milliseconds; negative values rewind.
            rewindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seek(-SEEK_TIME, false);
                }
            });

            rewindMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seek(-SEEK_TIME_LONG, false);
                }
            });

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playPause();
                }
            });

            forwardsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seek(SEEK_TIME, false);
                }
            });

            forwardMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seek(SEEK_TIME_LONG, false);
                }
            });

            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stop();
                }
            });

            // Progress is in whole seconds, matching the maximum set by updateSeekBarMax from the
            // duration divided by 1000.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the position is sent as an absolute seek in milliseconds, and 500
                    // ms later the bar is set back to that value; progress 90 seeks to 90000 ms
                    // and then sets the bar to 90 again.
                    final long progress = seekBar.getProgress();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateSeekBarPosition(progress * 1000, false);
                        }
                    }, 500);
                    seek((progress * 1000), true);
                }
            });

            fabContainer = (LinearLayout) activity.findViewById(R.id.fab_container);
            fab = (FloatingActionButton) activity.findViewById(R.id.fab);
            // With no video URL but known iframe sources, the button opens the embedded-content
            // chooser; otherwise it shows the toolbar and casts, and castVideo deals with an empty
            // URL itself.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((videoUrl.equals("") || videoUrl == null) && !mIframesList.isEmpty())) {
                        // if url empty => show embedded content e.g. iframes
                        exploreEmbeddedContent();
                    }
                    else {
                        showToolbar(true);
                        castVideo();
                    }
                }
            });

            fabOpenWith = (FloatingActionButton) activity.findViewById(R.id.fab_open_with);
            fabOpenWith.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    updatePlaylist(); // update list
                    // Rebuilding the labels before the dialog opens keeps all five entries in the
                    // order the which indices below expect.
                    buildAdditionalActionsList();
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.add_action_title)
                            .setAdapter(mAdditionalActionsAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    try {
                                        if (which == 0) { // 1. Add to playlist

                                            // The new playlist entry goes first: an existing copy
                                            // of the URL is removed, the older entries are cut to
                                            // Constants.MAX_PLAYLIST_LENGTH - 1, and the URL is
                                            // prepended. With a limit of 5 and 7 stored entries,
                                            // indices 6, 5 and 4 are removed, leaving 4, and the
                                            // saved list holds 5.
                                            ArrayList<String> list = getListFromSp("playlist");

                                            ArrayList<String> newList = new ArrayList<>();
                                            newList.add(videoUrl);

                                            if (list != null && !list.isEmpty()) {

                                                if (list.contains(videoUrl)) { // remove duplicate entries
                                                    list.remove(videoUrl);
                                                }
                                                if (list.size() >= Constants.MAX_PLAYLIST_LENGTH) { // remove elements from end
                                                    for (int i = list.size() - 1; i >= Constants.MAX_PLAYLIST_LENGTH - 1; i--) {
                                                        list.remove(i);
                                                    }
                                                }
                                                newList.addAll(list);
                                            }

                                            // saveListToSp also rebuilds the autocomplete
                                            // suggestions.
                                            saveListToSp("playlist", newList);
                                            Helper.snacker(getActivity(), R.string.msg_saved);
                                            Helper.sendAnalyticsPageView(mTracker, "VideoToPlaylist", videoUrl);
                                        }

                                        else if (which == 1) { // 2. open with player
                                            Helper.sendAnalyticsPageView(mTracker, "VideoPlayExternal", videoUrl);
                                            openVideoViaIntent();
                                        }
                                        else if (which == 2) { // 3. open in browser
                                            Helper.sendAnalyticsPageView(mTracker, "VideoPlayBrowser", videoUrl);
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                                            startActivity(browserIntent);
                                        }
                                        else if (which == 3) { // 4. Send URL via intent
                                            Helper.sendAnalyticsPageView(mTracker, "VideoUrlShare", videoUrl);
                                            // Offers the URL as plain text to any app that accepts
                                            // ACTION_SEND.
                                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, videoUrl);
                                            sendIntent.setType("text/plain");
                                            startActivity(sendIntent);
                                        }
                                        else if (which == 4) { // copy video url to clipboard
                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("Video URL", videoUrl);
                                            clipboard.setPrimaryClip(clip);
                                            Helper.snacker(getActivity(), R.string.msg_saved);
                                            Helper.sendAnalyticsPageView(mTracker, "VideoUrlToClipboard", videoUrl);
                                        }

                                        // An exception from any action above is swallowed and
                                        // skips this dismiss.
                                        dialog.dismiss();
                                    }
                                    catch (Exception e) {

                                    }
                                }
                            })
                            .setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            });

            // isFirstTimeUser also clears its stored flag, so only the very first start gets the
            // delayed first ad and the longer interval.
            if (isFirstTimeUser()) {
                // Don't show an ad for the first couple of pages
                pagesLoadedCounter = -6;
                MAX_PAGES_UNTIL_AD = 20;
            }
            webView = (WebView) activity.findViewById(R.id.webView);
            // With multiple windows supported, links that ask for a new window reach
            // onCreateWindow below.
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Keeps the latest non-empty page title, which becomes the media title and
            // notification text when a stream is sent.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if (title != null && !title.isEmpty()) {
                        pageTitle = title;
                    }
                    super.onReceivedTitle(view, title);
                }

                // Instead of opening a window, asks the WebView for the href of the focused link
                // and loads it in this same WebView; returning false tells the WebView no window
                // was created. When no "url" entry comes back, nothing loads.
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    Message href = view.getHandler().obtainMessage();
                    view.requestFocusNodeHref(href);
                    String url = href.getData().getString("url");
                    if (url != null) webView.loadUrl(url);
                    return false;
                }
            });

            /** WebView implementation **/
            webView.setWebViewClient(new WebViewClient() {
                // Resets all per-page state before the new page loads: the iframe list, videoUrl
                // and floating button are cleared, the loader and toolbar shown, and the reload
                // item swapped for stop.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    cancelUrlCountdown();

                    //mail app
                    if (url.startsWith("mailto:app%")) {
                        // A mailto link with this prefix opens an email composer with a fixed
                        // recipient and subject; resolveActivity checks that some app can handle
                        // it first, and the WebView is then sent to the support anchor of
                        // Constants.URL.
                        try {
                            String[] email = {"feedback@app.example"};
                            String subject = "Feedback for Cast Controller";

                            Uri uri = Uri.parse("mailto:" + email[0]).buildUpon()
                                    .appendQueryParameter("subject", subject).build();

                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                            sendIntent.setData(uri);
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, email);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                            if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(sendIntent);
                            } else {
                                Helper.snacker(getActivity(), R.string.error_no_email_app);
                            }
                            webView.loadUrl(Constants.URL + "#support");
                        } catch (Exception e) {

                        }
                    }
                    mIframesList.clear();
                    syncBrowserState(url);
                    setFab(false); // deactivate button until URL is received
                    videoUrl = ""; // reset url
                    showLoader(true);
                    showToolbar(true);
                    // actionStopLoading is assigned together with actionReload in
                    // onCreateOptionsMenu, so one check covers both.
                    if (actionReload != null) {
                        actionReload.setVisible(false);
                        actionStopLoading.setVisible(true);
                    }
                    inputField.setText(url);
                    // Moving focus to the WebView takes it off the address field, so later
                    // countdown ticks and onPageFinished may overwrite the field text.
                    webView.setFocusableInTouchMode(true);
                    webView.requestFocus();
                    try {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } catch (Exception e) {

                    }
                    super.onPageStarted(view, url, favicon);
                }

                // After each page: syncs navigation state, starts URL extraction unless the page
                // is blacklisted, refreshes the address field, records history and counts pages
                // towards the next ad.
                @Override
                public void onPageFinished(WebView view, String url) {
                    syncBrowserState(url);
                    showLoader(false);
                    lastLoadedUrl = url;

                    counterTriesGettingUrl = 0; // reset counter

                    // Pushing the counter past Constants.MAX_TRIES_GETTING_URL means an extraction
                    // later started by a tap goes straight to the iframe lookup instead of
                    // retrying.
                    if (Helper.isBlacklistedUrl(null, url)) {
                        counterTriesGettingUrl = Constants.MAX_TRIES_GETTING_URL + 1;
                        Helper.snacker(getActivity(), R.string.error_youtube);
                    }
                    else getVideoUrlFromHtml();

                    // Update URL input
                    if (!inputField.hasFocus()) {
                        inputField.setText(url);
                    }

                    // One second after load, a countdown of 600000 ms (10 minutes) ticking every
                    // 1000 ms copies getOriginalUrl into the address field on each tick unless the
                    // field has focus, so the field follows the WebView for ten minutes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Set up countdown to keep url fresh
                            countDownTimer = new CountDownTimer(600000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (!inputField.hasFocus()) {
                                            String pUrl = webView.getOriginalUrl();
                                            inputField.setText(pUrl);
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                                @Override
                                public void onFinish() {
                                }
                            }.start();
                        }
                    }, 1000);

                    // The menu may not exist yet on early loads; the resulting exception is
                    // swallowed.
                    try {
                        actionReload.setVisible(true);
                        actionStopLoading.setVisible(false);
                    } catch (Exception e) {

                    }

                    // History uses the same newest-first scheme as the playlist, capped at
                    // Constants.MAX_HISTORY_LENGTH: the visited URL moves to the front and the
                    // oldest entries drop off.
                    ArrayList<String> lastVisited = getListFromSp("lastVisited");

                    ArrayList<String> newList = new ArrayList<>();
                    newList.add(url);

                    if (lastVisited != null && !lastVisited.isEmpty()) {

                        if (lastVisited.contains(url)) { // remove duplicate entries
                            lastVisited.remove(url);
                        }
                        if (lastVisited.size() >= Constants.MAX_HISTORY_LENGTH) { // remove elements from end
                            for (int i = lastVisited.size() - 1; i >= Constants.MAX_HISTORY_LENGTH - 1; i--) {
                                lastVisited.remove(i);
                            }
                        }
                        newList.addAll(lastVisited);
                    }
                    saveListToSp("lastVisited", newList);
                    Helper.sendAnalyticsPageView(mTracker, "PageView", url);

                    pagesLoadedCounter++;

                    // With the threshold of 13, the thirteenth finished page resets the counter
                    // and asks for an ad 500 ms later; showAd shows nothing unless an ad has
                    // loaded.
                    if (pagesLoadedCounter >= MAX_PAGES_UNTIL_AD) {
                        pagesLoadedCounter = 0;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAd();
                            }
                        }, 500);
                    }

                    super.onPageFinished(view, url);
                    Log.v(TAG, "finished loading");
                }

                // Interception for older WebViews: a request the AdBlocker flags gets an empty
                // text/plain response, so nothing of it loads; other requests fall through to the
                // default, which loads them normally.
                @Override
                @SuppressWarnings("deprecation")
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (adblockEnabled && adBlocker.isAdURL(url)) {
                        ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
                        return new WebResourceResponse("text/plain", "utf-8", EMPTY);
                    }

                    return super.shouldInterceptRequest(view, url);
                }

                // Lollipop and later call this request-based variant; the SDK check guards
                // WebResourceRequest.getUrl.
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (adblockEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adBlocker.isAdURL(request.getUrl().toString())) {
                        ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
                        return new WebResourceResponse("text/plain", "utf-8", EMPTY);
                    }

                    return super.shouldInterceptRequest(view, request);
                }
            });

            // Listen for swipe
            GestureDetector.SimpleOnGestureListener gestureListener = new SwipeListener();
            // The detector sees every touch on the WebView; returning false leaves the event to
            // the WebView, so scrolling and link taps still work.
            final GestureDetector gestureDetector = new GestureDetector(activity, gestureListener);

            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }

        // Restores the control panel after a restart: hidden when no fling state is known,
        // otherwise shown with the matching play/pause icon.
        if (TextUtils.equals(mFireTVState,"")) {
            showControls(false);
            Log.d(TAG, "Closed controls, state is " + mFireTVState);
        }
        else {
            showControls(true);
            switchPlayPause();
            Log.d(TAG, "Opened controls, state is " + mFireTVState);
        }

        // onPause cancelled the Cast position timer; it restarts here with a 100 ms first tick.
        if (!castViaFling && mCastManager != null) {
            setCastPositionUpdateTimer(100);
        }

        super.onStart();
    }

    /**
     * Resumes the WebView paused in onPause, then rebuilds every list adapter over the existing
     * backing lists, reloads those lists from SharedPreferences, rebuilds the autocomplete source
     * and reapplies saved browser settings. An ad is requested on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Complements WebView.onPause()
        if ( webView != null ) {
            webView.resumeTimers();
            webView.onResume();
        }
        view = this.getView();

        /** Create list adapters **/
        mFavsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, mFavsList);
        mLastVideoAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, mLastVideoList);
        mLastSitesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, mLastSitesList);
        mVideoPlaylistAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, mVideoPlaylist);
        mAdditionalActionsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, mAdditionalActionsList);
        mIframesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, mIframesList);
        // Must follow the adapter creation above, since every update method calls
        // notifyDataSetChanged on its adapter.
        updateAllLists();
        // Runs after updateAllLists so the suggestions include the freshly loaded favorites and
        // recent sites.
        setupAutocompleteList();
        autocompleteAdapter = new AutocompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, autocompleteList);
        inputField.setAdapter(autocompleteAdapter);

        /** Get saved settings **/
        updateBrowserSettings();

        // The start page loads only on the first resume; later resumes keep whatever page the
        // WebView holds.
        if (!appResumed) {
            // Load start page
            webView.loadUrl(Constants.STARTPAGE_URL);
        }
        appResumed = true;
        Log.v(TAG, "onResume called");
        loadAd();
    }

    /**
     * Pauses the WebView and, through pauseTimers, the JavaScript timers of every WebView in the
     * process, stops the Cast position timer and, while media is active on either route, posts a
     * notification with the last title.
     */
    @Override
    public void onPause() {
        Log.v(TAG, "onPause called");
        // Complements WebView.onResume()
        webView.onPause();
        webView.pauseTimers();
        if (adblockEnabled && adBlocker != null) adBlocker.clearHandler();
        cancelTimer();

        // Keep a notification while media is active
        if (notificationController != null) {
            // Active means the fling route with a playing, ready, preparing, paused or seeking
            // state, or the Cast route with a playing, buffering or paused state; the next onStart
            // removes this notification.
            if (flingActive() && (mFireTVState.equals(STATE_Playing) || mFireTVState.equals(STATE_ReadyToPlay) || mFireTVState.equals(STATE_PreparingMedia) || mFireTVState.equals(STATE_Paused) || mFireTVState.equals(STATE_Seeking)) || castActive() && (castState == MediaStatus.PLAYER_STATE_PLAYING || castState == MediaStatus.PLAYER_STATE_BUFFERING || castState == MediaStatus.PLAYER_STATE_PAUSED) ) {
                notificationController.buildNotificationWithText(lastVideoTitle);
            }
        }

        super.onPause();
    }

    /**
     * Only looks up items in the menu passed in; findItem returns null for any item absent from
     * it, which the null checks elsewhere tolerate.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        actionJs = menu.findItem(R.id.action_js);
        actionAdblock = menu.findItem(R.id.action_adblock);
        actionFav = menu.findItem(R.id.menu_fav);
        actionReload = menu.findItem(R.id.action_reload);
        actionStopLoading = menu.findItem(R.id.action_stopload);
        actionDesktop = menu.findItem(R.id.action_desktopmode);
        actionCookies = menu.findItem(R.id.action_cookies);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Navigation and toggle items hand back super's result, while the dialog items, cookie
     * deletion and the cookie toggle return true directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();

        if (id == R.id.action_back) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
            consumed = super.onOptionsItemSelected(item);
        }
        else if (id == R.id.action_forward) {
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
            consumed = super.onOptionsItemSelected(item);
        }
        else if (id == R.id.action_reload) {
            if (webView != null ) {
                webView.reload();
            }
            consumed = super.onOptionsItemSelected(item);
        }
        else if (id == R.id.action_stopload) {
            if (webView != null ) {
                webView.stopLoading();
            }
            consumed = super.onOptionsItemSelected(item);
        }
        else if (id == R.id.action_favs) {
            // Each dialog reads from the list behind its adapter, so that list is refreshed from
            // SharedPreferences before the dialog opens.
            updateFavs(); // get newest list
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.action_favs)
                    .setAdapter(mFavsAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {

                            browseToUrl(mFavsList.get(which));
                        }
                    })
                    .setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else if (id == R.id.action_js) {
            // Toggles JavaScript and stores the new setting; no reload happens here.
            enableJavascript((jsEnabled) ? false : true);
            consumed = super.onOptionsItemSelected(item);
        }
        else if (id == R.id.action_lastplayed) {
            updateLastPlayed(); // get newest list
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.action_lastplayed)
                    .setAdapter(mLastVideoAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // A replayed URL has no page title, so the URL itself becomes the
                            // title sent with the media.
                            videoUrl = mLastVideoList.get(which); // assign video URL
                            pageTitle = videoUrl;
                            castVideo();
                        }
                    })
                    .setNegativeButton(R.string.action_clear, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The flags are (history, last played, playlist), so this clears only
                            // the last-played list.
                            purgeTraces(false, true, false);
                        }
                    })
                    .setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else if (id == R.id.action_playlist) {
            updatePlaylist(); // get newest list
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.action_playlist)
                    .setAdapter(mVideoPlaylistAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            videoUrl = mVideoPlaylist.get(which); // assign video URL
                            pageTitle = videoUrl;
                            castVideo();
                        }
                    })
                    .setNegativeButton(R.string.action_clear, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            purgeTraces(false, false, true);
                        }
                    })
                    .setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else if (id == R.id.action_lastvisited) {
            updateLastVisited(); // get newest list
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.action_lastvisited)
                    .setAdapter(mLastSitesAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {

                            browseToUrl(mLastSitesList.get(which));
                            Log.v(TAG, "last page url to load from sharedprefs: " + mLastSitesList.get(which));
                        }
                    })
                    .setNegativeButton(R.string.action_clear, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            purgeTraces(true, false, false);
                        }
                    })
                    .setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else if (id == R.id.action_adblock) {
            // The reload makes the new interception setting apply to the current page.
            enableAdblock((adblockEnabled) ? false : true);
            if (webView != null ) {
                webView.reload();
            }
            consumed = super.onOptionsItemSelected(item);
        }
        else if (id == R.id.action_desktopmode) {
            // The user agent change takes effect on the reload; desktop mode is not stored, and
            // enableDesktop ignores the toggle while the menu does not exist.
            enableDesktop((desktopEnabled) ? false : true);
            if (webView != null ) {
                webView.reload();
            }
            consumed = super.onOptionsItemSelected(item);
        }
        else if (id == R.id.action_deletecookies) {
            // Deleting cookies leaves the accept setting unchanged.
            clearCookies();
            Snackbar.make(view, R.string.msg_clear, Snackbar.LENGTH_LONG)
                    .show();
        }
        else if (id == R.id.action_cookies) {
            // Stores the flipped setting; turning cookies off also deletes the existing ones.
            enableCookies((!cookiesEnabled) ? true : false);
        }
        else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces both references as given by the host; castVideo later reads the list and may assign
     * mCurrentDevice from it.
     */
    public void setCurrentDevices(RemoteMediaPlayer currentDevice, List<RemoteMediaPlayer> deviceList) {
        mCurrentDevice = currentDevice;
        mDeviceList = deviceList;
    }

    /**
     * Maps a fling state string to the controls: Error and Finished stop playback and hide them,
     * Playing and Paused show them with the seek bar enabled, ReadyToPlay and PreparingMedia show
     * them with it disabled, and NoSource hides them.
     */
    public void updatePlaybackState(String state) {
        Log.v(TAG, "updatePlaybackState to: " + state);
        mFireTVState = state;

        if (state.equals(STATE_Error)) {
            Snackbar.make(view, getResources().getString(R.string.error_firetv), Snackbar.LENGTH_LONG)
                    .show();
            stop();
            showControls(false);
        }
        else if (state.equals(STATE_Playing)) {
            switchPlayPause();
            showControls(true);
            // The seek bar maximum is refreshed only on Playing.
            updateSeekBarMax();
            enableSeekbar(seekBar, true);
        }
        else if (state.equals(STATE_Paused)) {
            switchPlayPause();
            showControls(true);
            enableSeekbar(seekBar, true);
        }
        else if (state.equals(STATE_ReadyToPlay) || state.equals(STATE_PreparingMedia)) {
            switchPlayPause();
            enableSeekbar(seekBar,false);
            showControls(true);
        }
        else if (state.equals(STATE_Seeking)) {
            // nothing to do while seeking
        }
        else if (state.equals(STATE_NoSource)) {
            showControls(false);
        }
        else if (state.equals(STATE_Finished)) {
            stop();
            showControls(false);
            // Clearing the state lets the next onStart hide the controls.
            mFireTVState = "";
        }
        else {
            Log.d(TAG, "State default : " + state);
        }
    }

    /**
     * castConnected true switches the route to Cast, false returns it to fling; mCastListCount is
     * kept for castVideo's device choice.
     */
    public void setCastDevice(VideoCastManager castManager, int castListCount, Boolean castConnected) {
        mCastManager = castManager;
        mCastListCount = castListCount;
        castViaFling = !castConnected;
    }

    /**
     * Reads the Cast status and idle reason from the manager and maps them to the controls; with
     * no manager the reason stays -1 and castState keeps its last value.
     */
    public void updateCastState() {
        int reason = -1;

        if (mCastManager != null) {
            castState = mCastManager.getPlaybackStatus();
            reason = mCastManager.getIdleReason();
        }

        Log.v(TAG, "updateCastState to: " + castState);

        // An idle state counts only with a reason above 0; MediaStatus.IDLE_REASON_NONE is 0, so
        // an idle player with no reason leaves the UI as it is. Any other reason switches the icon
        // and hides the controls, and finished or error also stop playback and reset castState to
        // -1.
        if (castState == MediaStatus.PLAYER_STATE_IDLE && reason > 0)  {
            switchPlayPause();
            showControls(false);
            if (reason == MediaStatus.IDLE_REASON_FINISHED || reason == MediaStatus.IDLE_REASON_ERROR) {
                stop();
                showControls(false);
                castState = -1;

                if (reason == MediaStatus.IDLE_REASON_ERROR) {
                    Snackbar.make(view, getResources().getString(R.string.error_firetv), Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (castState == MediaStatus.PLAYER_STATE_BUFFERING){
            // Buffering is treated like playing for the icon, so the pause symbol shows.
            switchPlayPause();
            showControls(true);
            seekBar.setEnabled(true);
        }
        else if (castState == MediaStatus.PLAYER_STATE_PLAYING){
            switchPlayPause();
            showControls(true);
            updateSeekBarMax();
            seekBar.setEnabled(true);
        }
        else if (castState == MediaStatus.PLAYER_STATE_PAUSED){
            switchPlayPause();
            showControls(true);
            seekBar.setEnabled(true);
        }
        else {
            Log.d(TAG, "State default : " + castState);
        }
    }

    /**
     * Fling: Playing pauses; Paused, ReadyToPlay and Seeking play; any other state, including
     * PreparingMedia and the empty one, sends pause. Cast: playing pauses, paused or loaded plays,
     * anything else does nothing. With neither route active the call does nothing.
     */
    public void playPause() {

        Log.d(TAG, "PlayPause runs, fling=" + flingActive() + ", cast=" + castActive());
        if (flingActive()) {
            if (mFireTVState.equals(STATE_Playing)) {
                mCurrentDevice.pause();
            }
            else if (mFireTVState.equals(STATE_Paused) || mFireTVState.equals(STATE_ReadyToPlay) || mFireTVState.equals(STATE_Seeking)){
                mCurrentDevice.play();
            }
            else {
                mCurrentDevice.pause();
            }
        }
        // cast playpause
        else if (castActive()) {
            try {
                if (mCastManager.isRemoteMediaPlaying()) {
                    mCastManager.pause();
                }
                else if (mCastManager.isRemoteMediaPaused() || mCastManager.isRemoteMediaLoaded()) {
                    mCastManager.play();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception playing/pausing cast playback");
            }
        }
    }

    /**
     * After the route-specific stop, the seek bar goes back to 0, the position timer stops and
     * notifications are removed; notificationController is created in onStart, so this must not
     * run before the first start.
     */
    public void stop() {

        if (flingActive()) {
            mCurrentDevice.stop();
        }
        else if (castActive()) {
            try {
                mCastManager.stop();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception stopping cast playback");
                showControls(false);
            }
        }
        updateSeekBarPosition(0, false);
        cancelTimer();
        notificationController.removeAllNotifications();
    }

    /**
     * seekTo false means seekTime is a relative offset in milliseconds, true means an absolute
     * position. The fling player takes the mode directly and resumes playing after an absolute
     * seek, while Cast needs an absolute position, so it is computed here from the current one.
     */
    public void seek(long seekTime, Boolean seekTo) {
        if (flingActive()) {
            if (!seekTo) {
                mCurrentDevice.seek(CustomMediaPlayer.PlayerSeekMode.Relative, seekTime);
            }
            else {
                mCurrentDevice.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, seekTime);
                mCurrentDevice.play();
            }
        }
        else if (castActive()) {
            try {
                long seekPosition = mCastManager.getCurrentMediaPosition();
                if (!seekTo) {
                    seekPosition += seekTime;
                }
                else {
                    seekPosition = seekTime;
                }
                // Clamped at 0: at 5000 ms a rewind of 10000 gives -5000 and seeks to 0. The int
                // cast below holds positions up to Integer.MAX_VALUE ms, about 24.8 days.
                if (seekPosition < 0) seekPosition = 0;
                // A playing stream keeps playing after the seek, while a paused one stays paused.
                if (mCastManager.isRemoteMediaPlaying()) {
                    mCastManager.seekAndPlay((int) seekPosition);
                }
                else {
                    try {
                        mCastManager.seek((int) seekPosition);
                    }
                    catch (Exception e) {e.printStackTrace();}
                }
            }
            catch (TransientNetworkDisconnectionException | NoConnectionException | IllegalArgumentException e) {
                Log.e(TAG, "Exception seeking cast playback");
            }
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it; getActivity is null once
     * detached, and the resulting exception is swallowed.
     */
    private void enableSeekbar(final SeekBar seekbar, final Boolean enable) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekbar.setEnabled(enable);
                }
            });
        }
        catch (Exception e) {}
    }

    /**
     * Sets the seek bar maximum to the media duration in whole seconds, so 125400 ms gives 125.
     * The fling duration arrives through a future listener, the Cast duration is read directly,
     * and failures are only logged.
     */
    public void updateSeekBarMax() {
        if (flingActive()) {
            try {
                mCurrentDevice.getDuration().getAsync(new RemoteMediaPlayer.FutureListener<Long>() {
                    @Override
                    public void futureIsNow(Future<Long> future) {
                        try {
                            long duration = future.get();
                            seekBar.setMax((int) duration/1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception e) {}
        }
        else if (castActive()) {
            try {
                long duration = mCastManager.getMediaDuration();
                seekBar.setMax((int) duration/1000);
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Positions are milliseconds shown as whole seconds, so time 95700 sets progress 95. Timer
     * calls, which pass -1, update only the Cast route by reading the current position from the
     * manager; the fling route only takes positions passed in by callers.
     */
    public void updateSeekBarPosition(final long time, Boolean fromTimer) {

        if (!fromTimer && flingActive()) {
            seekBar.setProgress((int) time / 1000);
        }
        else if (castActive()) {
            if (fromTimer)  {
                try {
                    long pos = mCastManager.getCurrentMediaPosition();
                    seekBar.setProgress((int) pos / 1000);
                }
                catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                }
                catch (NoConnectionException e) {
                    e.printStackTrace();
                }
            }
            else seekBar.setProgress((int) time / 1000);
        }
    }

    /**
     * Shows the controls, records the page title for the notification, sends videoUrl on the
     * active route, adds the URL to the last-played history and asks for an ad 1.5 s later. With
     * neither route active only the notification, history and ad steps happen.
     */
    private void fling() {
        showControls(true);

        lastVideoTitle = pageTitle;
        notificationController.buildNotificationWithText(lastVideoTitle);
        /** CAST / FLING **/
        if (flingActive()) {
            try {
                // The fling player gets the URL with a JSON string carrying type, title and
                // description, and the true flag starts playback at once.
                JSONObject customData = new JSONObject();
                customData.put("type", "video/mp4");
                customData.put("title", getString(R.string.app_name));
                customData.put("description", pageTitle);

                mCurrentDevice.setMediaSource(
                        videoUrl,
                        customData.toString(),
                        true, // play immediately
                        false
                        );
                Log.d(TAG, "FireTV go play " + videoUrl + " | json:" + customData.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
                showControls(false);
            }
            Helper.sendAnalyticsPageView(mTracker, "VideoPlayFling", videoUrl);
        }
        else if (castActive()) {

            // The Cast metadata uses the app name as title and the page title as subtitle, with an
            // icon from Constants.URL as artwork.
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, getString(R.string.app_name));
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, pageTitle);
            WebImage image = new WebImage(
                    Uri.parse(Constants.URL + "assets/cc-icon.png"));
            mediaMetadata.addImage(image);
            mediaMetadata.addImage(image);

            // The duration is in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000.
            MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(videoUrl)
                    .setStreamDuration(1000 * 60 * 60 * 12) // 12h
                    .setMetadata(mediaMetadata);

            // The content type follows the URL suffix: .m3u8 as HLS, .ism and .mpd as their
            // manifest types, all sent as live streams, and anything else as buffered MP4.
            // endsWith looks at the whole URL, so "x.m3u8?a=1" is sent as MP4.
            if (videoUrl.endsWith(".m3u8")) {
                mediaInfoBuilder.setContentType("application/x-mpegurl").setStreamType(MediaInfo.STREAM_TYPE_LIVE);
            }
            else if (videoUrl.endsWith(".ism")) {
                mediaInfoBuilder.setContentType("application/vnd.ms-sstr+xml").setStreamType(MediaInfo.STREAM_TYPE_LIVE);
            }
            else if (videoUrl.endsWith(".mpd")) {
                mediaInfoBuilder.setContentType("application/dash+xml").setStreamType(MediaInfo.STREAM_TYPE_LIVE);
            }
            else {
                mediaInfoBuilder.setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
            }
            MediaInfo mediaInfo = mediaInfoBuilder.build();

            try {
                // Loads with autoplay from position 0; the position timer then ticks first after 5
                // s and every 3 s after that.
                mCastManager.loadMedia(mediaInfo, true, 0);
                setCastPositionUpdateTimer(5000);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception casting Video");
            }
            Helper.sendAnalyticsPageView(mTracker, "VideoPlayCast", videoUrl);
        }

        // Last-played history, newest first and capped at Constants.MAX_HISTORY_LENGTH, built like
        // the page history.
        ArrayList<String> lastPlayed = getListFromSp("lastPlayed");

        ArrayList<String> newList = new ArrayList<>();
        newList.add(videoUrl);

        if (lastPlayed != null && !lastPlayed.isEmpty()) {

            if (lastPlayed.contains(videoUrl)) { // remove duplicate entries
                lastPlayed.remove(videoUrl);
            }
            if (lastPlayed.size() >= Constants.MAX_HISTORY_LENGTH) { // remove elements from end
                for (int i = lastPlayed.size() - 1; i >= Constants.MAX_HISTORY_LENGTH - 1; i--) {
                    lastPlayed.remove(i);
                }
            }
            newList.addAll(lastPlayed);
        }
        saveListToSp("lastPlayed", newList);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showAd();
                } catch (Exception e) {

                }
            }
        }, 1500);
    }

    /**
     * Decides how to play videoUrl. With a URL and an active route it plays at once; otherwise a
     * single fling device with no Cast route is selected automatically, and any other mix asks the
     * user to connect first or reports that no device was found. With no URL it re-runs extraction
     * and checks again 1 s later.
     */
    private void castVideo() {
        if (mCallback != null) {
            mCallback.requestDevicesUpdate();
        }

        if (videoUrl != null && !TextUtils.equals(videoUrl, "")) {
            if (flingActive() || (castActive() && mCastManager.isConnected())) {
                fling();
            }
            else {
                // Any visible Cast route makes the user connect first, even when exactly one fling
                // device is also listed; two or more fling devices with no Cast route also require
                // a choice.
                Boolean castFound = (mCastListCount > 0);
                Boolean deviceFound = (mDeviceList != null && mDeviceList.size() > 0);

                int devicesSize = 0;
                if (castFound) devicesSize++;
                if (deviceFound) devicesSize++;

                if (devicesSize > 1 || castFound) Snackbar.make(view, getResources().getString(R.string.error_connectfirst), Snackbar.LENGTH_LONG).show();
                else if (deviceFound) {
                    if (mDeviceList.size() > 1){
                        Snackbar.make(view, getResources().getString(R.string.error_connectfirst), Snackbar.LENGTH_LONG).show();
                    }
                    else {
                        mCurrentDevice = mDeviceList.get(0);
                        if (mCallback != null) {
                            mCallback.currentDeviceUpdated(mCurrentDevice);
                        }
                        fling();
                    }
                }
                else Snackbar.make(view, getResources().getString(R.string.error_nofiretv), Snackbar.LENGTH_LONG).show();
            }
        }
        else {
            // After a new extraction attempt, a found URL is played, otherwise the previous stream
            // is offered through a Snackbar action, or an error shows; the nested castVideo calls
            // run only with a non-empty URL, so they cannot loop back here.
            getVideoUrlFromHtml();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(videoUrl, "")) castVideo();
                    else if (!TextUtils.equals(lastVideoUrl, "")) {
                        Snackbar.make(view, getResources().getString(R.string.error_nonewstream), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.action_laststream), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        videoUrl = lastVideoUrl;
                                        castVideo();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showControls(true);
                                            }
                                        }, 500);
                                    }
                                }).show();
                    }
                    else Snackbar.make(view, getResources().getString(R.string.error_nostream), Snackbar.LENGTH_LONG).show();
                }
            }, 1000);
        }
    }

    /**
     * The TimerTask runs on the Timer's own background thread at a fixed 3000 ms period after the
     * first delay; cancelling first keeps a single poller.
     */
    private void setCastPositionUpdateTimer(int delay) {
        cancelTimer();

        timer = new Timer();
        timer.scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    updateSeekBarPosition(-1, true);
                }
            },
            delay,
            3000
        );
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared and a new Timer is made
     * each time.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The two routes exclude each other through castViaFling; either can still be false when its
     * device or manager is missing.
     */
    public boolean castActive() {
        return !castViaFling && mCastManager != null;
    }

    public boolean flingActive() {
        return castViaFling && mCurrentDevice != null;
    }

    /**
     * Shows the pause icon while media plays or is about to play and the play icon otherwise,
     * including when no route is active. The image change is posted to the UI thread and needs
     * activity, which onStart sets.
     */
    private void switchPlayPause() {
        Boolean play = true;

        if ((flingActive() && (mFireTVState.equals(STATE_Playing) || mFireTVState.equals(STATE_ReadyToPlay) || mFireTVState.equals(STATE_PreparingMedia))) || (castActive() && (castState == MediaStatus.PLAYER_STATE_PLAYING || castState == MediaStatus.PLAYER_STATE_BUFFERING))) play = false;

        final Boolean showPlay = play;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showPlay) {
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
                else {
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                }
            }
        });
    }

    /**
     * Slides the control panel in and lifts the floating buttons, or slides the panel out and
     * disables the seek bar. When getActivity fails, for example while detached, the call is
     * retried through the handler every 3 s until it succeeds.
     */
    public void showControls(final Boolean show) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (show) {
                        controlsContainer.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
                        fabContainer.animate().translationY(-140).setInterpolator(new DecelerateInterpolator()).start();
                    }
                    else {
                        controlsContainer.animate().translationY(500).setInterpolator(new AccelerateInterpolator()).start();
                        fabContainer.animate().translationY(0).setInterpolator(new AccelerateInterpolator()).start();
                        seekBar.setEnabled(false);
                    }
                }
            });
        }
        catch (Exception e) {
            try {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showControls(show);
                    }
                }, 3000);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * JavaScript is switched on just for the lookup when the user has disabled it, and switched
     * back after the script is started 20 ms later. The raw script result goes to
     * UrlGetterConnector together with this fragment.
     */
    private void getIframeUrls() {

        if (!jsEnabled) {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(Constants.JS_GET_IFRAME_URLS, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        UrlGetterConnector.getVideoUrlsFromIframes(getActivity(), MainActivityFragment.this, s);
                    }
                });
                if (!jsEnabled) {
                    webView.getSettings().setJavaScriptEnabled(false);
                }
            }
        }, 20);
    }

    /**
     * Replaces the iframe list in place for its adapter; with no video URL yet, setFab(false) then
     * gives the floating button its explore look.
     */
    public void setIframes(ArrayList<String> result) {

        try {
            mIframesList.clear();
            for (String element : result) {
                mIframesList.add(element);
            }
            mIframesAdapter.notifyDataSetChanged();

            if (!mIframesList.isEmpty() && (videoUrl.equals("") || videoUrl == null)) {
                setFab(false);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Chooser for embedded sources: a pick browses to it, and the help button shows an explanation
     * whose back button reopens this chooser.
     */
    private void exploreEmbeddedContent() {
        Log.d(TAG, "iframes in list: " + mIframesList.toString());

        new AlertDialog.Builder(activity)
                .setTitle(R.string.embedded_content_title)
                .setAdapter(mIframesAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        browseToUrl(mIframesList.get(which));
                        Helper.sendAnalyticsPageView(mTracker, "OpenIframe", mIframesList.get(which));
                    }
                })
                .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.whats_this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.embedded_content_msg)
                                .setPositiveButton(R.string.action_back, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        exploreEmbeddedContent();
                                    }
                                })
                                .show();
                    }
                })
                .show();
    }

    /**
     * Runs the extraction script 300 ms after being called, temporarily enabling JavaScript if the
     * user disabled it. An empty or "null" result retries every 2 s while the counter is below
     * Constants.MAX_TRIES_GETTING_URL, then falls back to the iframe lookup; every result, found
     * or not, goes to receivedUrl and increments the counter.
     */
    private void getVideoUrlFromHtml() {

        if (!jsEnabled) {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(Constants.JS_GET_VIDEO, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // evaluateJavascript returns a JSON-encoded value, so a string arrives in
                        // quotes and a missing value as the text null; stripping the quotes leaves
                        // the bare URL.
                        s = s.replace("\"", "");
                        Log.d(TAG, "VideoUrl extracted: " + s);

                        if (s == null || s.equals("null") || s.equals("")) {
                            Log.d(TAG, "trying to get videoUrl once again");
                            // With a limit of 3, empty results at counts 0, 1 and 2 each schedule
                            // a retry, and the fourth empty result, at count 3, starts the iframe
                            // lookup.
                            if (counterTriesGettingUrl < Constants.MAX_TRIES_GETTING_URL) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getVideoUrlFromHtml();
                                    }
                                }, 2000);
                            } else {
                                /**** Get iframes *****/
                                getIframeUrls();
                            }
                        }
                        counterTriesGettingUrl++;
                        // An empty result also goes through, which clears videoUrl and disables
                        // the floating button.
                        receivedUrl(s, false);
                    }
                });
                if (!jsEnabled) webView.getSettings().setJavaScriptEnabled(false);
            }
        }, 300);
    }

    /**
     * fromService becomes cleanVideoUrl's fallback flag, which blocks a further service request.
     * An empty cleaned URL clears videoUrl; a valid one also becomes lastVideoUrl and enables the
     * floating button.
     */
    public void receivedUrl(String input, Boolean fromService) {

        String url = cleanVideoUrl(input, fromService);
        if (url == null || TextUtils.equals(url, "")) {
            videoUrl = "";
            setFab(false);
        }
        else {
            videoUrl = url;
            lastVideoUrl = url;
            setFab(true);
        }
    }

    /**
     * Returns an absolute http(s) URL or null. Relative forms are resolved against the WebView's
     * current URL; any non-http, blob, data or mediasource value returns null and either triggers
     * one request to the fallback service or, on the fallback pass or for blacklisted pages, shows
     * an error.
     */
    private String cleanVideoUrl(String input, Boolean calledByFallbackMethod) {
        String result = null;

        if (input != null  && !TextUtils.equals(input, "") && !TextUtils.equals(input, "null")) {
            if (input.startsWith("//")) {
                try {
                    URL webViewUrl = new URL(webView.getUrl());
                    String protocol = webViewUrl.getProtocol();
                    input = protocol + ":" + input;
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                    input = "http:" + input; // try http
                }
            }
            else if (input.startsWith("/")) {
                try {
                    URL webViewUrl = new URL(webView.getUrl());
                    String protocol = webViewUrl.getProtocol();
                    String host = webViewUrl.getHost();
                    String base = protocol + "://" + host;
                    input = base + input;
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            // The startsWith("http") test also rejects schemeless relative paths such as "v.mp4".
            if (!input.startsWith("http") || input.startsWith("blob:") || input.startsWith("data:") || input.startsWith("mediasource:")) {
                Log.d(TAG, "Found unwanted videoUrl, calledByFallback = " + calledByFallbackMethod);
                if (!calledByFallbackMethod && !Helper.isBlacklistedUrl(webView, input)) {
                    UrlGetterConnector.getVideoUrlFromService(getActivity(), this, webView.getOriginalUrl());
                }
                else {
                    Helper.snacker(getActivity(), R.string.error_blob_stream);
                    Helper.sendAnalyticsPageView(mTracker, "ErrorVideoUrl", input);
                }
            }
            else {
                Uri uri = null;
                try {
                    uri = Uri.parse(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (uri != null) {
                    result = uri.toString();
                    Log.v(TAG, "VideoURL parsed: "+ result);
                }
                else {
                    Log.e(TAG, "VideoURL was not parsable, input = " + input);
                    Helper.sendAnalyticsPageView(mTracker, "ErrorVideoUrl", input);
                    if (calledByFallbackMethod) {
                        Helper.snacker(getActivity(), R.string.error_blob_stream);
                    }
                }
            }
        }
        else if (calledByFallbackMethod) {
            Helper.snacker(getActivity(), R.string.error_blob_stream);
        }
        return result;
    }

    /**
     * A null url falls back to the WebView's current URL for the host's address display.
     */
    public void syncBrowserState(String url) {
        if ( webView != null ) {
            Boolean browseBack = webView.canGoBack();
            Boolean browseFwd = webView.canGoForward();

            if ( mCallback != null ) {
                if (url != null) {
                    mCallback.updateBrowserState(browseBack, browseFwd, url);
                }
                else {
                    mCallback.updateBrowserState(browseBack, browseFwd, webView.getUrl());
                }
            }
        }
    }

    public void browseToUrl(String url) {
        if (!url.contains(".")) { // no URL, make search instead
            url = url.replace("\"", "");
            url = "https://duckduckgo.com/?q=" + Uri.encode(url);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The error Snackbar also shows when the WebView is missing.
        if (uri != null && webView != null) {
            webView.loadUrl(uri.toString());
        }
        else Snackbar.make(view, getResources().getString(R.string.error_input), Snackbar.LENGTH_LONG).show();
    }

    public void browserBack() {
        if (webView != null && webView.canGoBack() ) {
            webView.goBack();
        }
    }

    /**
     * Defaults are JavaScript on, ad blocking off and cookies on; the enable methods write each
     * value back, so after the first resume all three are stored explicitly.
     */
    private void updateBrowserSettings() {
        jsEnabled = sharedPreferences.getBoolean("jsEnabled", true);
        adblockEnabled = sharedPreferences.getBoolean("adblockEnabled", false);
        cookiesEnabled = sharedPreferences.getBoolean("cookiesEnabled", true);

        enableJavascript(jsEnabled);
        enableAdblock(adblockEnabled);
        enableCookies(cookiesEnabled);
    }


    /**
     * getListFromSp always returns a list, empty when nothing is stored, so a removed key empties
     * the displayed list too.
     */
    public void updateFavs() {
        ArrayList<String> list = getListFromSp("favorites");

        if (list != null) {
            mFavsList.clear();
            mFavsList.addAll(list);
            mFavsAdapter.notifyDataSetChanged();
        }
    }

    public void updateLastPlayed() {
        ArrayList<String> list = getListFromSp("lastPlayed");

        if (list != null) {
            mLastVideoList.clear();
            mLastVideoList.addAll(list);
            mLastVideoAdapter.notifyDataSetChanged();
        }
    }

    public void updateLastVisited() {
        ArrayList<String> list = getListFromSp("lastVisited");

        if (list != null) {
            mLastSitesList.clear();
            mLastSitesList.addAll(list);
            mLastSitesAdapter.notifyDataSetChanged();
        }
    }

    public void updatePlaylist() {
        ArrayList<String> list = getListFromSp("playlist");

        if (list != null) {
            mVideoPlaylist.clear();
            mVideoPlaylist.addAll(list);
            mVideoPlaylistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The order here fixes the which indices 0 to 4 in the open-with dialog, so the two must
     * change together.
     */
    public void buildAdditionalActionsList() {
        if (mAdditionalActionsList != null) {
            mAdditionalActionsList.clear();
            mAdditionalActionsList.add(getActivity().getString(R.string.add_action_to_playlist));
            mAdditionalActionsList.add(getActivity().getString(R.string.add_action_open_with));
            mAdditionalActionsList.add(getActivity().getString(R.string.add_action_open_browser));
            mAdditionalActionsList.add(getActivity().getString(R.string.add_action_share_video_url));
            mAdditionalActionsList.add(getActivity().getString(R.string.add_action_copy_url));
            mAdditionalActionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call refreshes one list and notifies its adapter, so the adapters must exist first.
     */
    public void updateAllLists() {
        updatePlaylist();
        updateLastPlayed();
        updateLastVisited();
        updateFavs();
        buildAdditionalActionsList();
    }

    /**
     * The AdBlocker is created on the first enable and kept for later toggles. When the menu does
     * not exist yet, the title is set again 500 ms later, and the setting is stored either way.
     */
    public void enableAdblock(Boolean enable) {
        if (enable) {
            if (adBlocker == null) {
                adBlocker = new AdBlocker();
                Log.v(TAG, "created new AdBlocker instance");
            }

            adblockEnabled = true;
            if (actionAdblock != null) {
                actionAdblock.setTitle(R.string.action_adblock_disable);
            }
            else {
                // menu may not be created yet, retry later
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (actionAdblock != null) actionAdblock.setTitle(R.string.action_adblock_disable);
                    }
                }, 500);
            }
        }
        else {
            adblockEnabled = false;
            if (actionAdblock != null) {
                actionAdblock.setTitle(R.string.action_adblock_enable);
            }
        }

        // Within one editor the later putBoolean replaces the pending remove of the same key, so
        // the new value is what gets stored.
        sharedPreferences.edit().remove("adblockEnabled").putBoolean("adblockEnabled", adblockEnabled).apply();
        Log.v(TAG,"adblock enabled: " + adblockEnabled.toString());
    }

    /**
     * Applies the setting to the WebView, sets the menu title to the opposite action and stores
     * the value; webView must already be set up by onStart.
     */
    private void enableJavascript(Boolean enable) {
        if (!enable) {
            webView.getSettings().setJavaScriptEnabled(false);

            jsEnabled = false;
            if (actionJs != null) {
                actionJs.setTitle(R.string.action_js_enable);
            }
        }
        else {
            webView.getSettings().setJavaScriptEnabled(true);

            jsEnabled = true;
            if (actionJs != null) {
                actionJs.setTitle(R.string.action_js_disable);
            }
        }
        sharedPreferences.edit().remove("jsEnabled").putBoolean("jsEnabled", jsEnabled).apply();
        Log.v(TAG,"js enabled: " + jsEnabled.toString());
    }

    /**
     * Turning cookies off also deletes existing cookies; the accept flag is set on the
     * process-wide CookieManager, so it covers every WebView.
     */
    private void enableCookies(Boolean enable) {
        if (!enable) {
            clearCookies();

            if (actionCookies != null) {
                actionCookies.setTitle(R.string.action_cookies_enable);
            }
        }
        else {
            if (actionCookies != null) {
                actionCookies.setTitle(R.string.action_cookies_disable);
            }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookiesEnabled = enable;
        cookieManager.setAcceptCookie(enable);

        sharedPreferences.edit().remove("cookiesEnabled").putBoolean("cookiesEnabled", cookiesEnabled).apply();
        Log.v(TAG,"cookies enabled: " + cookiesEnabled.toString());
    }

    /**
     * Lollipop and later delete asynchronously with a callback that ignores the result; older
     * versions use the synchronous deprecated call.
     */
    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Switches the user agent between a desktop and a mobile browser string; it takes effect on
     * the next load.
     */
    private void enableDesktop(Boolean enable) {
        if (webView != null && actionDesktop != null) {
            if (enable) {
                desktopEnabled = true;
                actionDesktop.setTitle(R.string.action_desktop_disable);
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
            }
            else {
                desktopEnabled = false;
                actionDesktop.setTitle(R.string.action_desktop_enable);
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1;) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
            }
        }
    }

    /**
     * Each flag removes one stored list and refreshes its dialog list; the confirmation shows once
     * per call.
     */
    public void purgeTraces(Boolean history, Boolean last, Boolean playlist) {

        if (history) {
            sharedPreferences.edit().remove("lastVisited").apply();
            updateLastVisited();
        }
        if (last) {
            sharedPreferences.edit().remove("lastPlayed").apply();
            updateLastPlayed();
        }
        if (playlist) {
            sharedPreferences.edit().remove("playlist").apply();
            updatePlaylist();
        }

        Snackbar.make(view, R.string.msg_clear, Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Three looks: a found URL gives the accent colour and shows the open-with button; no URL
     * hides that button and shows either a greyed video icon or, with iframe sources known, a
     * light-accent explore icon.
     */
    private void setFab(Boolean enable) {
        if (fab != null && fabOpenWith != null) {
            try {
                if (enable) {
                    fab.setImageResource(R.drawable.ic_ondemand_video_white_24dp);
                    fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));

                    fabOpenWith.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.primary_dark)));
                    fabOpenWith.show();
                }
                else {
                    if (mIframesList.isEmpty()) {
                        fab.setImageResource(R.drawable.ic_ondemand_video_white_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.disabled)));
                    }
                    else {
                        fab.setImageResource(R.drawable.ic_track_changes_white_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent_light)));
                    }
                    fabOpenWith.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.disabled)));
                    fabOpenWith.hide();
                }
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }

    /**
     * Toggles the progress bar and hides the favorites item while loading; nothing changes before
     * the menu exists.
     */
    public void showLoader(Boolean show) {
        if (actionFav != null && loader != null) {
            if (show) {
                loader.setVisibility(View.VISIBLE);
            } else {
                loader.setVisibility(View.GONE);
            }
            actionFav.setVisible((show) ? false : true);
        }
    }

    /**
     * Clears adLoaded and requests one ad from the selected network only; the isLoading checks
     * avoid a second request while one is pending.
     */
    private void loadAd() {
        Log.v(TAG,"Ads: loadAd called");
        if (adsEnabled) {
            adLoaded = false;
            if (useAmazonAds && interstitialAd != null && !interstitialAd.isLoading()) {
                interstitialAd.loadAd();
            }
            if (!useAmazonAds && adMobInterstitialAd != null && !adMobInterstitialAd.isLoading()) {
                adMobInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Shows an ad only when one has loaded for the currently selected network; a show that throws
     * is counted as a failed impression and nothing else happens.
     */
    private void showAd() {
        Log.v(TAG,"showAd called");
        if (adsEnabled) {
            if (adLoaded && useAmazonAds && interstitialAd != null && !interstitialAd.isLoading()) {
                adShowing = true;
                try {
                    interstitialAd.showAd();
                } catch (Exception e) {
                    adShowing = false;
                    Helper.sendAnalyticsPageView(mTracker, "FailedAmazonAdImpression", null);
                    return;
                }
                Log.v(TAG, "Amazon ad showing");
                Helper.sendAnalyticsPageView(mTracker, "AmazonAdImpression", null);
            } else if (adLoaded && !useAmazonAds && adMobInterstitialAd != null && !adMobInterstitialAd.isLoading()) {
                adShowing = true;
                try {
                    adMobInterstitialAd.show();
                } catch (Exception e) {
                    adShowing = false;
                    Helper.sendAnalyticsPageView(mTracker, "FailedAdMobAdImpression", null);
                    return;
                }
                Log.v(TAG, "AdMob ad showing");
                Helper.sendAnalyticsPageView(mTracker, "AdMobAdImpression", null);
            }
        }
    }

    /**
     * After an ad closes, the controls and toolbar are brought back even without active media, and
     * the next ad is requested.
     */
    private void hideAd() {
        try {
            adShowing = false;
            showControls(true);
            showToolbar(true);
            loadAd();
        }
        catch (Exception e) {}
    }

    /**
     * Only gates later loadAd and showAd calls; an ad already on screen is unaffected.
     */
    public void enableAds(Boolean enable) {
        adsEnabled = enable;
    }

    /**
     * mCallback is set in onAttach, so this must not run before attachment.
     */
    public void showToolbar(Boolean show) {
        if (show) mCallback.changeActionBar(true);
        else mCallback.changeActionBar(false);
    }

    /**
     * A stored list is one string with every entry followed by "%%%x%%%"; split drops the trailing
     * empty piece, so "a%%%x%%%b%%%x%%%" gives [a, b]. An empty string would split into one empty
     * entry, hence the isEmpty check that returns an empty list instead.
     */
    public ArrayList<String> getListFromSp(String keyName) {
        String stored = sharedPreferences.getString(keyName, "");
        String delim = "%%%x%%%";
        // split treats the delimiter as a regular expression; none of its characters is special
        // there, so it matches literally.
        String[] entries = stored.split(delim);

        ArrayList<String> result = new ArrayList<>();
        if (!stored.isEmpty()) result.addAll(Arrays.asList(entries));

        return result;
    }


    /**
     * Writes the list in the format getListFromSp reads and rebuilds the autocomplete suggestions;
     * an entry containing the delimiter would come back as two entries.
     */
    public String saveListToSp(String keyName, ArrayList<String> list) {
        String stored = "";
        for (String entry : list) {
            stored += entry + "%%%x%%%";
        }

        sharedPreferences.edit().remove(keyName).putString(keyName, stored).apply();
        try {
            setupAutocompleteList();
        }
        catch (Exception e) {}
        return stored;
    }

    /**
     * Fixed sites first, then favorites and recent sites as currently loaded; duplicates are kept.
     */
    public ArrayList<String> setupAutocompleteList() {
        // static URLs
        autocompleteList = new ArrayList<>();
        autocompleteList.add("https://www.youtube.com");
        autocompleteList.add("https://www.google.com");
        autocompleteList.add("http://www.yahoo.com");
        autocompleteList.add("http://www.gmx.de");
        autocompleteList.add("https://www.duckduckgo.com");
        autocompleteList.add("http://www.bing.com");
        autocompleteList.add("https://www.facebook.com");
        autocompleteList.add("http://www.vimeo.com");
        autocompleteList.add("https://www.instagram.com");
        autocompleteList.add("http://www.twitch.tv");
        autocompleteList.add("http://www.vid.me");
        autocompleteList.add("http://www.clipfish.de");
        autocompleteList.add("http://www.veoh.com");
        autocompleteList.add("https://www.twitter.com");
        autocompleteList.add("http://www.vine.co");
        autocompleteList.add("http://www.chip.de/video");
        autocompleteList.add("http://startpage.example");

        // Content from lists
        autocompleteList.addAll(mFavsList);
        autocompleteList.addAll(mLastSitesList);

        return autocompleteList;
    }

    /**
     * Does nothing when no countdown runs.
     */
    public void cancelUrlCountdown() {
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
        catch (Exception e) {}
    }

    private void openVideoViaIntent() {
        if (videoUrl != null && !TextUtils.equals(videoUrl, "")) {
            try {
                showControls(false);
                Uri uri = Uri.parse(videoUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                i.setDataAndType(uri, "video/*"); // generic video

                // A missing handler app throws ActivityNotFoundException, which is swallowed.
                startActivity(i);
            }
            catch (Exception e) {}
        }
        else {
            getVideoUrlFromHtml();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(videoUrl, "")) openVideoViaIntent();
                    else if (!TextUtils.equals(lastVideoUrl, "")) {
                        Snackbar.make(view, getResources().getString(R.string.error_nonewstream), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.action_laststream), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        videoUrl = lastVideoUrl;
                                        openVideoViaIntent();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showControls(true);
                                            }
                                        }, 500);
                                    }
                                }).show();
                    }
                    else Snackbar.make(view, getResources().getString(R.string.error_nostream), Snackbar.LENGTH_LONG).show();
                }
            }, 1000);
        }
    }

    /**
     * Returns true only on the first read from this preferences file and stores false at once; a
     * read failure yields false.
     */
    public Boolean isFirstTimeUser() {
        Boolean isFirstTimeUser = false;
        String spName = "firstUse";

        try {
            isFirstTimeUser = sharedPreferences.getBoolean(spName, true);
            if (isFirstTimeUser)
                sharedPreferences.edit().remove(spName).putBoolean(spName, false).apply();
        }
        catch (Exception e) {}

        return isFirstTimeUser;
    }

    /** SWIPE LISTENER **/
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A single-pointer vertical fling of more than 30 px hides the toolbar when moving up and
         * shows it when moving down; returning false leaves the gesture to the WebView.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null && e2 != null) {
                if (e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
                    if (e1.getY() - e2.getY() > 30) { // scroll up
                        showToolbar(false);
                    }
                    else if (e2.getY() - e1.getY() > 30) {
                        showToolbar(true);
                    }
                }
            }
            return false;
        }

        /**
         * Every tap re-runs URL extraction 200 ms later and, 250 ms later, shows the toolbar when
         * the page is scrolled to the top.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getVideoUrlFromHtml();
                }
            }, 200);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && webView.getScrollY() == 0) { // show toolbar if at page top
                        showToolbar(true);
                    }
                }
            }, 250);
            return super.onSingleTapUp(event);
        }
    }

    /** AMZN ADLISTENER **/
    private class AmazonAdListener extends DefaultAdListener {
        /**
         * A successful load selects the Amazon network, sets adLoaded and clears the shared
         * failure count.
         */
        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            if (!useAmazonAds) {
                useAmazonAds = true;
            }
            adLoaded = true;
            adLoadFailedCounter = 0;
            Log.v(TAG, "AmazonAdLoaded");
            super.onAdLoaded(ad, adProperties);
        }

        /**
         * A failure counts towards the shared limit and, if Amazon was active, switches to AdMob
         * and loads at once; repeated failures then alternate with the AdMob listener's 15 s
         * retry.
         */
        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            adLoadFailedCounter++;

            if (useAmazonAds) {
                useAmazonAds = false;
                loadAd();
            }
            Log.v(TAG, "AmazonAdFailedToLoad");
            super.onAdFailedToLoad(ad, adError);
        }

        /**
         * Dismissal restores the UI and requests the next ad through hideAd.
         */
        @Override
        public void onAdDismissed(Ad ad) {
            hideAd();
            super.onAdDismissed(ad);
        }
    }
}
