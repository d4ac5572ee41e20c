// Stand-in for the Amazon Mobile Ads SDK (not served by any registry): the listener whose
// callbacks an app overrides.
package com.amazon.device.ads;

public class DefaultAdListener {
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }

    public void onAdFailedToLoad(Ad ad, AdError adError) {
    }

    public void onAdDismissed(Ad ad) {
    }
}
