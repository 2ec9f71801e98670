// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing), obfuscated getters
// a() description, b() price, c() sku, d() title. BillingClient.querySkuDetailsAsync makes them.
package com.android.billingclient.api;

public abstract class SkuDetails {
    public abstract String a();

    public abstract String b();

    public abstract String c();

    public abstract String d();
}
