// Stand-in for the Amazon Mobile Ads SDK (not served by any registry): what a loaded ad reports.
package com.amazon.device.ads;

public class AdProperties {
}
