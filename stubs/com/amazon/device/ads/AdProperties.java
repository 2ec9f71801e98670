// Stand-in for Amazon Mobile Ads' AdProperties (Amazon Mobile Ads SDK).
package com.amazon.device.ads;

public class AdProperties {
}
