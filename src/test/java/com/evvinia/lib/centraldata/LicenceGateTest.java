/*
 * Checks that a successful purchase answer for the pro SKU opens both AppPrefs gates. setUp calls
 * freshBilling(1), builds an activity, loads ids from a descriptor naming pro_sku and ad_sku, and
 * drains the main looper so that loading finishes before preferences are read. The test hands a
 * receipt to the registered purchase listener through PaidAnswer. tearDown calls freshBilling(0)
 * so billing state does not carry into other tests.
 */
package com.evvinia.lib.centraldata;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import ad.mediation.AdManager;
import ad.mediation.BillingManagerTest;

import com.amazon.device.iap.PaidAnswer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** isLicensed/hasAnyAccess answer from the store's receipts: a paid answer (test-only) opens them. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        BillingManagerTest.freshBilling(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.loadIds(activity, "I:S:AA##PROMODE!pro_sku##*::I:S:GG##ADVERTS!ad_sku##*");
        shadowOf(Looper.getMainLooper()).idle();
        AppPrefs.loadPrefs(android.preference.PreferenceManager.getDefaultSharedPreferences(activity));
    }

    @After
    public void tearDown() throws Exception {
        BillingManagerTest.freshBilling(0);
    }

    @Test
    public void promodeReceiptOpensBothGates() {
        PaidAnswer.purchased("order-1", "pro_sku");
        assertTrue(AppPrefs.isLicensed());
        assertTrue(AppPrefs.hasAnyAccess());
    }
}
