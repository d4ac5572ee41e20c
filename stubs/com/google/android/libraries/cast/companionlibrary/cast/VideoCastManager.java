// Device stand-in for a Chromecast reached through the Cast Companion Library (not served by any
// registry). It finds one Chromecast per name in the system property "cast.devices" (names
// separated by commas; none set finds none), connects to one, and keeps what it is given: the
// loaded MediaInfo, the player state and idle reason, the position (seeks move it). Its listeners
// hear of connecting, disconnecting and each change of the player state.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {
    public static final String DEVICES_PROPERTY = "cast.devices";
    private static VideoCastManager instance;

    private final List<String> devices = new ArrayList<>();
    private final List<VideoCastConsumer> consumers = new ArrayList<>();
    private String deviceName;
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position = 0;

    /** Starts a new manager, which looks for the Chromecasts named in the setting. */
    public static VideoCastManager initialize(Context context) {
        instance = new VideoCastManager();
        for (String name : System.getProperty(DEVICES_PROPERTY, "").split(",")) {
            if (!name.trim().isEmpty()) instance.devices.add(name.trim());
        }
        return instance;
    }

    public static VideoCastManager getInstance() {
        // Before initialize has run this gives null, while the library's getInstance throws
        // IllegalStateException.
        return instance;
    }

    public List<String> getDeviceNames() {
        return devices;
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.add(consumer);
    }

    public void selectDevice(String name) {
        deviceName = name;
        for (VideoCastConsumer consumer : new ArrayList<>(consumers)) consumer.onConnected(name);
    }

    public void disconnect() {
        deviceName = null;
        mediaInfo = null;
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
        for (VideoCastConsumer consumer : new ArrayList<>(consumers)) consumer.onDisconnected();
    }

    public boolean isConnected() {
        return deviceName != null;
    }

    public MediaInfo getRemoteMediaInformation() {
        return mediaInfo;
    }

    public int getPlaybackStatus() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int startPosition)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        // State changes here happen at once and synchronously, each reaching the listeners before
        // this returns; with the library, a load only sends a request, and the new state arrives
        // later from the receiver.
        checkConnectivity();
        mediaInfo = media;
        position = startPosition;
        setPlayerState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        setPlayerState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public void play() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public void stop() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    /** Plays the receiver's part when a stream ends by itself, finished or failed. */
    public void endMedia(int reason) {
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE, reason);
    }

    public void seek(int newPosition) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        position = newPosition;
    }

    public void seekAndPlay(int newPosition) throws TransientNetworkDisconnectionException, NoConnectionException {
        seek(newPosition);
        play();
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        // This is only the last value that loadMedia or seek set, and it stays the same while
        // playing; the library reports the receiver's position, which moves with playback.
        return position;
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mediaInfo != null;
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    private void checkConnectivity() throws NoConnectionException {
        if (!isConnected()) throw new NoConnectionException();
    }

    private void checkMedia() throws NoConnectionException {
        checkConnectivity();
        if (mediaInfo == null) throw new IllegalStateException("no media loaded");
    }

    private void setPlayerState(int state, int reason) {
        if (state == playerState && reason == idleReason) return;
        playerState = state;
        idleReason = reason;
        for (VideoCastConsumer consumer : new ArrayList<>(consumers)) consumer.onRemoteMediaPlayerStatusUpdated();
    }
}
