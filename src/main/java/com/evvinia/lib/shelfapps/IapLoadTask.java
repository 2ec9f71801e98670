/*
 * Runs on a background thread to start or refresh billing setup for the signed-in account, then
 * loads purchases asynchronously with the caller's runnable.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

import ad.mediation.BillingManager;
import com.evvinia.lib.utility.Logger;

class IapLoadTask implements Runnable {
    final Context context;
    final Runnable runnable;
    IapLoadTask(final Context context1, final Runnable runnable1) {
        context = context1;
        runnable = runnable1;
    }
    @Override
    public void run() {
        Logger.logDebug("iap", "get latest iap - " + (BillingManager.isInitialised() ? "refresh" : "init"));
        BillingManager.consumeProduct(SignInState.getAccountKey());
        // Both callbacks receive this task, which carries the context and runnable; loadAsync runs
        // only when startIapSetup returns true.
        if (BillingManager.startIapSetup(context, false,
                    new IapInitCallback(this),
                    new IapLoadCallback(this)))
        {
            BillingManager.loadAsync(context, runnable, false);
        }
    }
}
