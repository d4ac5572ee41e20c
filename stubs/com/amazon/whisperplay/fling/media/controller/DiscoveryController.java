// Device stand-in for the Amazon Fling SDK's discovery (not served by any registry; a Fire TV is a
// device). It finds one player per name in the system property "fling.devices" (names separated
// by commas); none set finds none.
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

public class DiscoveryController {
    public static final String DEVICES_PROPERTY = "fling.devices";

    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);
    }

    public DiscoveryController(Context context) {
    }

    public void start(IDiscoveryListener listener) {
        for (String name : System.getProperty(DEVICES_PROPERTY, "").split(",")) {
            if (!name.trim().isEmpty()) {
                listener.playerDiscovered(new RemoteMediaPlayer(name.trim()));
            }
        }
    }
}
