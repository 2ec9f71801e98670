// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing), obfuscated getters
// a() description, b() price, c() sku, d() title. The stand-in store offers no products, so none is made.
package com.android.billingclient.api;

public abstract class SkuDetails {
    public abstract String a();

    public abstract String b();

    public abstract String c();

    public abstract String d();
}
