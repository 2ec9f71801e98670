// Stand-in for Amazon In-App Purchasing's Product (Amazon Appstore SDK). The stand-in store lists no
// products, so none is made.
package com.amazon.device.iap.model;

public abstract class Product {
    public abstract String getSku();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getPrice();

    public abstract String getSmallIconUrl();
}
