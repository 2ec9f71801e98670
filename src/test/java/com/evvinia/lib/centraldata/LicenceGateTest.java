package com.evvinia.lib.centraldata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import ad.mediation.AdManager;
import ad.mediation.AppInfo;
import ad.mediation.BillingManager;

import com.amazon.device.iap.PaidAnswer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** isLicensed/hasAnyAccess answer from the store's receipts: closed while unpaid; a paid answer (test-only) opens them. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    private Activity activity;

    @SuppressWarnings("unchecked")
    private static void freshBilling(int store) throws Exception {
        Field providers = BillingManager.class.getDeclaredField("providers");
        Field initialised = BillingManager.class.getDeclaredField("initialised");
        providers.setAccessible(true);
        initialised.setAccessible(true);
        ((List<Object>) providers.get(null)).clear();
        initialised.setBoolean(null, false);
        AppInfo.store = store;
    }

    @Before
    public void setUp() throws Exception {
        freshBilling(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.loadIds(activity, "I:S:AA##PROMODE!pro_sku##*::I:S:GG##ADVERTS!ad_sku##*");
        shadowOf(Looper.getMainLooper()).idle();
        AppPrefs.loadPrefs(android.preference.PreferenceManager.getDefaultSharedPreferences(activity));
    }

    @After
    public void tearDown() throws Exception {
        freshBilling(0);
    }

    @Test
    public void unpaidStoreKeepsTheGateClosed() {
        assertTrue(BillingManager.isReady());
        assertFalse(AppPrefs.isLicensed());
        assertFalse(AppPrefs.hasAnyAccess());
    }

    @Test
    public void promodeReceiptOpensBothGates() {
        PaidAnswer.purchased("order-1", "pro_sku");
        assertTrue(AppPrefs.isLicensed());
        assertTrue(AppPrefs.hasAnyAccess());
    }
}
