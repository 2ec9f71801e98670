// Stand-in for Google Play Billing's AccountIdentifiers (com.android.billingclient:billing), obfuscated
// getters a() and b() for the obfuscated account and profile ids. Only a Purchase carries one.
package com.android.billingclient.api;

public abstract class AccountIdentifiers {
    public abstract String a();

    public abstract String b();
}
