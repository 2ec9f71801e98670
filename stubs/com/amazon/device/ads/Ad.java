// Stand-in for Amazon Mobile Ads' Ad (Amazon Mobile Ads SDK), not served here.
package com.amazon.device.ads;

public interface Ad {
}
