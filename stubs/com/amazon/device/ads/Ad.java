// Stand-in for the Amazon Mobile Ads SDK (not served by any registry): an ad as its listeners see it.
package com.amazon.device.ads;

public interface Ad {
}
