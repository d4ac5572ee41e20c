/*
 * Robolectric tests for playing on Fire TV players whose names are set through a system property.
 * They cover the Fire TV chooser, casting the page's video with JSON metadata, the playback
 * controls and seek bar, replaying from the playlist and last played lists, and falling back to
 * the last stream. They also cover the notification posted when the activity stops while playing,
 * whose actions are delivered as new intents. The tests read the fragment's device fields to get
 * the chosen player and assert its state and position directly.
 */
package at.belnetia.castcontroller.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FireTvTest {

    @After
    public void tearDown() {
        // The property is process-wide and each test sets its own device list, so it is cleared
        // after every test.
        System.clearProperty(DiscoveryController.DEVICES_PROPERTY);
    }

    private static Screen startWith(String devices) {
        System.setProperty(DiscoveryController.DEVICES_PROPERTY, devices);
        return Screen.start();
    }

    /** Opens a page whose script yields the video, and taps the cast button. */
    private static void castFrom(Screen s, String video) {
        s.page("http://site.example/watch", "My Video");
        s.script("\"" + video + "\"");
        s.tapCast();
    }

    private static int playPauseIcon(Screen s) {
        ImageView button = (ImageView) s.activity.findViewById(R.id.controls_playpause);
        // Reads which drawable resource the button shows, to tell play from pause.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void click(Screen s, int id) {
        s.activity.findViewById(id).performClick();
        Screen.idle(0);
    }

    private static long position(RemoteMediaPlayer player) throws Exception {
        // Waits on the player's position result so the value is final when compared.
        return player.getPosition().get();
    }

    @Test
    public void castButtonPlaysTheVideoOnTheOneFireTvAndTheControlsFollowIt() throws Exception {
        Screen s = startWith("Living Room");
        castFrom(s, "http://cdn.example/v.mp4");
        // With exactly one Fire TV found, the cast button uses it without the chooser.
        RemoteMediaPlayer player = s.fragment.mCurrentDevice;

        assertEquals("Living Room", player.getName());
        assertEquals("http://cdn.example/v.mp4", player.getMediaSource());
        JSONObject json = new JSONObject(player.getMediaMetadata());
        assertEquals("My Video", json.getString("description"));
        // Metadata is JSON with the app name as title and the page title as description.
        assertEquals(s.activity.getString(R.string.app_name), json.getString("title"));
        assertEquals(MediaState.Playing, player.getState());
        assertTrue(s.controlsShown());
        assertEquals(R.drawable.ic_pause_black_24dp, playPauseIcon(s));
        assertEquals(R.drawable.ic_firetv_on_24dp, shadowOf(s.item(R.id.action_firetv).getIcon()).getCreatedFromResId());
        assertEquals("http://cdn.example/v.mp4", s.fragment.getListFromSp("lastPlayed").get(0));

        click(s, R.id.controls_playpause);
        assertEquals(MediaState.Paused, player.getState());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, playPauseIcon(s));
        // A duration of 5400000 ms gives a seek bar max of 5400, one step per second, so progress
        // 90 seeks to 90000 ms.
        player.setDuration(5400000);
        click(s, R.id.controls_playpause);
        assertEquals(MediaState.Playing, player.getState());
        SeekBar seekBar = (SeekBar) s.activity.findViewById(R.id.controls_seekBar);
        assertEquals(5400, seekBar.getMax());
        seekBar.setProgress(90);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(90000, position(player));
        // After 500 ms the seek bar still reads 90, in step with the player's position.
        Screen.idle(500);
        assertEquals(90, seekBar.getProgress());
        // Rewind-more takes 30000 off, forward adds 10000, rewind takes 10000 off and forward-more
        // adds 30000: 90000, 60000, 70000, 60000, 90000.
        click(s, R.id.controls_rewindmore);

        assertEquals(60000, position(player));
        click(s, R.id.controls_forward);
        assertEquals(70000, position(player));
        click(s, R.id.controls_rewind);
        assertEquals(60000, position(player));
        click(s, R.id.controls_forwardmore);
        assertEquals(90000, position(player));

        click(s, R.id.controls_disconnect);
        // Disconnect finishes playback on the player and hides the controls.
        assertEquals(MediaState.Finished, player.getState());
        assertFalse(s.controlsShown());
    }

    @Test
    public void playlistAndLastPlayedPicksPlayThatUrl() {
        Screen s = startWith("Living Room");
        s.fragment.saveListToSp("playlist", new ArrayList<>(Arrays.asList("http://cdn.example/a.mp4", "http://cdn.example/b.mp4")));
        s.menu(R.id.action_playlist);
        // Picking the second playlist entry plays b.mp4 on the only Fire TV.
        Screen.pick(1);
        RemoteMediaPlayer player = s.fragment.mCurrentDevice;
        assertEquals("http://cdn.example/b.mp4", player.getMediaSource());

        s.fragment.saveListToSp("lastPlayed", new ArrayList<>(Arrays.asList("http://cdn.example/c.mp4")));
        s.menu(R.id.action_lastplayed);
        Screen.pick(0);
        assertEquals("http://cdn.example/c.mp4", player.getMediaSource());
    }

    @Test
    public void chooserPicksAFireTvAndDisconnects() {
        Screen s = startWith("Living Room,Bedroom");
        castFrom(s, "http://cdn.example/v.mp4");
        // With two Fire TVs none is chosen automatically, so casting asks to connect first.
        assertEquals(s.activity.getString(R.string.error_connectfirst), s.snack());
        assertNull(s.fragment.mCurrentDevice);

        s.menu(R.id.action_firetv);
        assertEquals("[Living Room, Bedroom]", Arrays.toString(Screen.dialogItems()));
        // Choosing Bedroom makes index 1 the target of the next cast tap.
        Screen.pick(1);
        s.tapCast();
        assertEquals("http://cdn.example/v.mp4", s.fragment.mDeviceList.get(1).getMediaSource());

        s.menu(R.id.action_firetv);
        Screen.button(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertNull(s.fragment.mCurrentDevice);
        assertEquals(R.drawable.ic_firetv_off_24dp, shadowOf(s.item(R.id.action_firetv).getIcon()).getCreatedFromResId());
    }

    @Test
    public void withoutANewVideoTheCastButtonOffersTheLastStream() {
        Screen s = startWith("Living Room");
        castFrom(s, "http://cdn.example/last.mp4");
        click(s, R.id.controls_disconnect);
        assertEquals(MediaState.Finished, s.fragment.mCurrentDevice.getState());
        s.page("http://site.example/other", "Other");
        // A null script result means no new video; after the 1000 ms wait a snackbar offers the
        // last stream, and its action plays it again.
        s.script("null");
        s.tapCast();
        Screen.idle(1000);
        assertEquals(s.activity.getString(R.string.error_nonewstream), s.snack());
        s.activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(MediaState.Playing, s.fragment.mCurrentDevice.getState());
    }

    @Test
    public void withoutAFireTvTheCastButtonSaysSo() {
        Screen s = startWith("");
        castFrom(s, "http://cdn.example/v.mp4");
        assertEquals(s.activity.getString(R.string.error_nofiretv), s.snack());
    }

    @Test
    public void leavingWhilePlayingPostsTheNotificationWhoseActionsActOnThePlayer() throws Exception {
        Screen s = startWith("Living Room");
        castFrom(s, "http://cdn.example/v.mp4");
        RemoteMediaPlayer player = s.fragment.mCurrentDevice;
        NotificationManager manager = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // rewind, play/pause, forward, stop: acted on in this order, coming back each time
        int[] order = {1, 2, 0, 3};
        for (int action : order) {
            // Each round stops the activity with the player still chosen, expects one notification
            // with four actions, then delivers that action's intent on restart; resume acts on it
            // and the notification is gone.
            s.controller.pause().stop();
            assertEquals(1, shadowOf(manager).size());
            Notification notification = shadowOf(manager).getNotification(Constants.NOTIFICATION_ID);
            assertEquals(4, notification.actions.length);
            Intent intent = shadowOf(notification.actions[action].actionIntent).getSavedIntent();
            s.controller.newIntent(intent).restart().resume();
            Screen.idle(0);
            assertEquals(0, shadowOf(manager).size());

            // Play/pause pauses the player, forward moves from 0 to 30000, rewind brings it back
            // to 0, and stop leaves it Finished.
            if (action == 1) assertEquals(MediaState.Paused, player.getState());
            if (action == 2) assertEquals(30000, position(player));
            if (action == 0) assertEquals(0, position(player));
        }
        assertEquals(MediaState.Finished, player.getState());
    }
}
