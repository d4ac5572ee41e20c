// Stand-in for the Amazon Mobile Ads SDK (not served by any registry): why a load failed.
package com.amazon.device.ads;

public class AdError {
}
