// Stand-in for the Cast Companion Library (not served by any registry): what a VideoCastManager
// tells its listeners.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public interface VideoCastConsumer {
    void onConnected(String deviceName);

    void onDisconnected();

    void onRemoteMediaPlayerStatusUpdated();
}
