// Stand-in for the AppBrain SDK's AdId (com.appbrain:appbrain-sdk).
package com.appbrain;

public class AdId {
    public static final AdId EXIT = new AdId();

    private AdId() {
    }
}
