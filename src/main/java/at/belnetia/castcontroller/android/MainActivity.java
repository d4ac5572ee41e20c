/*
 * Hosts the browser fragment and acts as its listener. The fragment reports browser state, and the
 * activity mirrors it in the toolbar menu and in the back key. The activity holds the Fire TV
 * players found by discovery, the chosen one and the Cast manager, and passes them to the fragment
 * on each requestDevicesUpdate. Status changes from the chosen Fire TV and Cast player updates are
 * both posted to the UI thread before they reach the fragment. Notification actions arrive as an
 * intent extra, which onResume reads once, removes and turns into a fragment call.
 */
package at.belnetia.castcontroller.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the browser fragment, keeps the toolbar in step with it and owns the devices: the Fire TVs
 * found by discovery and the Chromecast manager.
 */
public class MainActivity extends AppCompatActivity implements MainActivityFragment.FragmentListener {

    private MainActivityFragment fragment;
    private Menu menu;
    /**
     * Last address the fragment reported, and the one the star menu item saves; it stays empty
     * until updateBrowserState first runs.
     */
    private String address = "";
    /**
     * Decides whether the back key goes back in the page or falls through to the default
     * behaviour.
     */
    private Boolean canGoBack = false;

    /** Devices */
    private List<RemoteMediaPlayer> mDeviceList = new ArrayList<>();
    /**
     * Fire TV currently chosen, or null; it is the only player that carries statusListener.
     */
    private RemoteMediaPlayer mCurrentDevice;
    private VideoCastManager mCastManager;

    /**
     * A single listener instance, so currentDeviceUpdated removes from the old device exactly the
     * object it added. Callbacks are posted to the UI thread before they touch the fragment.
     */
    private final CustomMediaPlayer.StatusListener statusListener = new CustomMediaPlayer.StatusListener() {
        @Override
        public void onStatusChange(final MediaPlayerStatus status, long position) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.updatePlaybackState(status.getState().name());
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The fragment is declared in the layout, so it can be looked up by id once setContentView
        // has run.
        fragment = (MainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        // Players are appended in the order they are found and this code never removes any, so the
        // chooser's index maps straight into this list.
        new DiscoveryController(this).start(new DiscoveryController.IDiscoveryListener() {
            @Override
            public void playerDiscovered(RemoteMediaPlayer player) {
                mDeviceList.add(player);
            }
        });

        mCastManager = VideoCastManager.initialize(this);
        // Connecting or disconnecting a Chromecast resends both device sets to the fragment, so it
        // always sees the current Cast state.
        mCastManager.addVideoCastConsumer(new VideoCastConsumer() {
            @Override
            public void onConnected(String deviceName) {
                requestDevicesUpdate();
            }

            @Override
            public void onDisconnected() {
                requestDevicesUpdate();
            }

            @Override
            public void onRemoteMediaPlayerStatusUpdated() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateCastState();
                    }
                });
            }
        });
    }

    /** A notification action arrives here or, when the app was gone, with the starting intent. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is removed right after it is read, so a later resume, such as coming back from
        // another app, doesn't repeat the action.
        String action = getIntent().getStringExtra(Constants.INTENT_KEY);
        getIntent().removeExtra(Constants.INTENT_KEY);

        // Play and pause both toggle, so either notification action goes to playPause.
        if (Constants.INTENT_VAL_PLAY.equals(action) || Constants.INTENT_VAL_PAUSE.equals(action)) {
            fragment.playPause();
        }
        else if (Constants.INTENT_VAL_FORWARD.equals(action)) {
            fragment.seek(MainActivityFragment.SEEK_TIME_LONG, false);
        }
        else if (Constants.INTENT_VAL_REWIND.equals(action)) {
            // Rewind is the long seek with its sign flipped.
            fragment.seek(-MainActivityFragment.SEEK_TIME_LONG, false);
        }
        else if (Constants.INTENT_VAL_STOP.equals(action)) {
            fragment.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_fav) {
            // Newest first, without repeats, in the list that the favourites dialog reads
            ArrayList<String> favs = fragment.getListFromSp("favorites");
            // Example: with [b, a] and address a, remove leaves [b] and inserting at index 0 gives
            // [a, b].
            favs.remove(address);
            favs.add(0, address);
            fragment.saveListToSp("favorites", favs);
            Helper.snacker(this, R.string.msg_saved);
            return true;
        }
        else if (id == R.id.action_firetv) {
            // Names are built in list order, so the dialog's which index maps back to the same
            // player.
            String[] names = new String[mDeviceList.size()];
            for (int i = 0; i < names.length; i++) names[i] = mDeviceList.get(i).getName();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_firetv)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only one target plays at a time: a chosen Fire TV ends the Cast session
                            if (mCastManager.isConnected()) mCastManager.disconnect();
                            currentDeviceUpdated(mDeviceList.get(which));
                        }
                    })
                    .setNegativeButton(R.string.action_disconnect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disconnect clears the chosen Fire TV, its listener and the on icon
                            // through currentDeviceUpdated.
                            currentDeviceUpdated(null);
                        }
                    })
                    .show();
            return true;
        }
        else if (id == R.id.action_cast) {
            // The same list feeds the dialog and the click handler, so which selects the name that
            // was shown.
            final List<String> names = mCastManager.getDeviceNames();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_cast)
                    .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCastManager.selectDevice(names.get(which));
                        }
                    })
                    .setNegativeButton(R.string.action_disconnect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCastManager.disconnect();
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The flag comes from the last updateBrowserState; when it is false, the default behaviour
        // leaves the activity.
        if (canGoBack) {
            fragment.browserBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /** FragmentListener **/

    @Override
    public void changeFlingIcon(int resId, RemoteMediaPlayer device) {
        // The menu exists only after onCreateOptionsMenu, so calls that arrive before it are
        // skipped.
        if (menu != null) {
            menu.findItem(R.id.action_firetv).setIcon(resId);
        }
    }

    @Override
    public void updateBrowserState(Boolean browseBack, Boolean browseFwd, String address) {
        // Address and back flag are stored even without a menu, so the star item and the back key
        // work before the toolbar is built.
        this.address = address;
        this.canGoBack = browseBack;
        if (menu != null) {
            menu.findItem(R.id.action_back).setEnabled(browseBack);
            menu.findItem(R.id.action_forward).setEnabled(browseFwd);
        }
    }

    @Override
    public void expandUrlInput(Boolean expand) {
        if (menu != null) {
            // While the URL input is expanded, the whole toolbar_actions group is hidden, and it
            // comes back when the input collapses.
            menu.setGroupVisible(R.id.toolbar_actions, !expand);
        }
    }

    @Override
    public void changeActionBar(Boolean show) {
        if (show) getSupportActionBar().show();
        else getSupportActionBar().hide();
    }

    @Override
    public void requestDevicesUpdate() {
        // Passes the chosen Fire TV with the full discovered list, then the Cast manager with its
        // device count and connection state.
        fragment.setCurrentDevices(mCurrentDevice, mDeviceList);
        fragment.setCastDevice(mCastManager, mCastManager.getDeviceNames().size(), mCastManager.isConnected());
    }

    @Override
    public void currentDeviceUpdated(RemoteMediaPlayer device) {
        // The listener moves from the old device to the new one, so status comes only from the
        // chosen player; null detaches it and leaves no player chosen.
        if (mCurrentDevice != null) mCurrentDevice.removeStatusListener(statusListener);
        mCurrentDevice = device;
        if (device != null) device.addStatusListener(statusListener);

        // Null gives the off icon and any device gives the on icon, before the fragment is told
        // about the change.
        changeFlingIcon((device != null) ? R.drawable.ic_firetv_on_24dp : R.drawable.ic_firetv_off_24dp, device);
        requestDevicesUpdate();
    }
}
