// Stand-in for the Amazon Fling SDK (not served by any registry): the player types that a
// controller and a Fire TV share.
package com.amazon.whisperplay.fling.media.service;

public interface CustomMediaPlayer {
    enum PlayerSeekMode { Absolute, Relative }

    interface StatusListener {
        void onStatusChange(MediaPlayerStatus status, long position);
    }
}
