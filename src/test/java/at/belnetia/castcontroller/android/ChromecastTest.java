/*
 * Robolectric tests for casting to a Chromecast whose name is set through a system property and
 * offered in the Cast chooser. Once connected, the cast button sends the page's video with a
 * content type chosen from its extension and the page title as subtitle. The tests also check the
 * on-screen controls for play, pause, seeking and disconnect, and that a finished or failed stream
 * hides them.
 */
package at.belnetia.castcontroller.android;

import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

    @After
    public void tearDown() {
        // The device list is read from a process-wide system property, so it is cleared after each
        // test.
        System.clearProperty(VideoCastManager.DEVICES_PROPERTY);
    }

    /** Starts with one Chromecast named and connects it through the toolbar's Cast chooser. */
    private static Screen connected() {
        System.setProperty(VideoCastManager.DEVICES_PROPERTY, "Kitchen");
        Screen s = Screen.start();
        s.menu(R.id.action_cast);
        assertEquals("[Kitchen]", Arrays.toString(Screen.dialogItems()));
        Screen.pick(0);
        return s;
    }

    private static MediaInfo castFrom(Screen s, String video) {
        s.page("http://site.example/watch", "My Video");
        s.script("\"" + video + "\"");
        s.tapCast();
        // Returns what the Cast manager now holds as remote media, so callers can inspect what was
        // loaded.
        return VideoCastManager.getInstance().getRemoteMediaInformation();
    }

    private static void click(Screen s, int id) {
        s.activity.findViewById(id).performClick();
        Screen.idle(0);
    }

    @Test
    public void castButtonLoadsTheVideoWithItsContentTypeAndTheControlsFollow() throws Exception {
        Screen s = connected();
        VideoCastManager cast = VideoCastManager.getInstance();

        // The content type follows the extension: .mpd gives DASH, .m3u8 gives an mpegurl type,
        // and others such as .webm are sent as video/mp4.
        assertEquals("application/dash+xml", castFrom(s, "http://cdn.example/v.mpd").getContentType());
        assertEquals("video/mp4", castFrom(s, "http://cdn.example/v.webm").getContentType());
        MediaInfo media = castFrom(s, "http://cdn.example/live.m3u8");
        assertEquals("application/x-mpegurl", media.getContentType());
        assertEquals("http://cdn.example/live.m3u8", media.getContentId());
        assertEquals("My Video", media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cast.getPlaybackStatus());
        assertTrue(s.controlsShown());

        ImageView playPause = (ImageView) s.activity.findViewById(R.id.controls_playpause);
        click(s, R.id.controls_playpause);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, cast.getPlaybackStatus());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        click(s, R.id.controls_playpause);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cast.getPlaybackStatus());
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Rewind at 0 stays at 0; forward-more then goes to 30000 ms, and rewind takes 10000 off,
        // leaving 20000.
        click(s, R.id.controls_rewind);
        assertEquals(0, cast.getCurrentMediaPosition());
        click(s, R.id.controls_forwardmore);
        assertEquals(30000, cast.getCurrentMediaPosition());
        click(s, R.id.controls_rewind);
        assertEquals(20000, cast.getCurrentMediaPosition());

        click(s, R.id.controls_disconnect);
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, cast.getPlaybackStatus());
        assertFalse(s.controlsShown());
    }

    @Test
    public void aChromecastFoundButNotConnectedAsksToConnectFirst() {
        System.setProperty(VideoCastManager.DEVICES_PROPERTY, "Kitchen");
        Screen s = Screen.start();
        // The Chromecast is found but never picked in the chooser, so casting stops with the
        // connect-first message.
        castFrom(s, "http://cdn.example/v.mp4");
        assertEquals(s.activity.getString(R.string.error_connectfirst), s.snack());
    }

    @Test
    public void aFinishedOrFailedStreamHidesTheControls() {
        Screen s = connected();
        castFrom(s, "http://cdn.example/v.mp4");
        assertTrue(s.controlsShown());
        VideoCastManager.getInstance().endMedia(MediaStatus.IDLE_REASON_FINISHED);
        Screen.idle(0);
        assertFalse(s.controlsShown());

        castFrom(s, "http://cdn.example/v.mp4");
        assertTrue(s.controlsShown());
        // Besides hiding the controls, an error end shows the error_firetv message.
        VideoCastManager.getInstance().endMedia(MediaStatus.IDLE_REASON_ERROR);
        Screen.idle(0);
        assertFalse(s.controlsShown());
        assertEquals(s.activity.getString(R.string.error_firetv), s.snack());
    }
}
