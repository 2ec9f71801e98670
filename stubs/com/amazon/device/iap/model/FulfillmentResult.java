// Stand-in for Amazon In-App Purchasing's FulfillmentResult (Amazon Appstore SDK).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
