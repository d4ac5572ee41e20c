// Device stand-in for a Fire TV reached through the Amazon Fling SDK (not served by any registry).
// It keeps the media source it is given, its state and its position (seeks move it), and tells
// its listeners of each change of state once. Its duration is 0 unless a test sets one.
package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class RemoteMediaPlayer {

    public interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    /** An answer that is ready at once; getAsync hands it to the listener. */
    public static class AsyncFuture<T> extends FutureTask<T> {
        AsyncFuture(final T value) {
            super(new Callable<T>() {
                @Override
                public T call() {
                    return value;
                }
            });
            run();
        }

        public void getAsync(FutureListener<T> listener) {
            listener.futureIsNow(this);
        }
    }

    private final String name;
    private final List<CustomMediaPlayer.StatusListener> listeners = new ArrayList<>();
    private MediaState state = MediaState.NoSource;
    private String source;
    private String metadata;
    private long position = 0;
    private long duration = 0;

    public RemoteMediaPlayer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getMediaSource() {
        return source;
    }

    public String getMediaMetadata() {
        return metadata;
    }

    public MediaState getState() {
        return state;
    }

    public AsyncFuture<Long> getPosition() {
        return new AsyncFuture<>(position);
    }

    public AsyncFuture<Long> getDuration() {
        return new AsyncFuture<>(duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void addStatusListener(CustomMediaPlayer.StatusListener listener) {
        listeners.add(listener);
    }

    public void removeStatusListener(CustomMediaPlayer.StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Here the source is only stored, and the state changes at once, through PreparingMedia to
     * Playing or ReadyToPlay, with listeners told on the calling thread. The Fling SDK's player
     * hands the source to the Fire TV, and its states arrive later from the device.
     */
    public void setMediaSource(String source, String metadata, boolean autoPlay, boolean playInBg) {
        this.source = source;
        this.metadata = metadata;
        position = 0;
        setState(MediaState.PreparingMedia);
        setState(autoPlay ? MediaState.Playing : MediaState.ReadyToPlay);
    }

    public void play() {
        if (source != null) setState(MediaState.Playing);
    }

    public void pause() {
        if (source != null) setState(MediaState.Paused);
    }

    public void stop() {
        if (source != null) setState(MediaState.Finished);
    }

    public void seek(CustomMediaPlayer.PlayerSeekMode mode, long time) {
        position = Math.max(0, mode == CustomMediaPlayer.PlayerSeekMode.Relative ? position + time : time);
    }

    private void setState(MediaState newState) {
        if (newState == state) return;
        state = newState;
        for (CustomMediaPlayer.StatusListener listener : new ArrayList<>(listeners)) {
            listener.onStatusChange(new MediaPlayerStatus(newState), position);
        }
    }
}
