// Stand-in for the Amazon Mobile Ads SDK (not served by any registry): keeps the app key.
package com.amazon.device.ads;

public class AdRegistration {
    private static String appKey;

    public static void setAppKey(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("empty app key");
        }
        appKey = key;
    }
}
