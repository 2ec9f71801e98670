// Stand-in for Amazon Mobile Ads' AdTargetingOptions (Amazon Mobile Ads SDK).
package com.amazon.device.ads;

public class AdTargetingOptions {
}
