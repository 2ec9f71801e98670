/*
 * Tests that receipts restored into BillingManager are saved to the default shared preferences and
 * read back when a fresh BillingManager starts on the same store. freshBilling clears the private
 * static providers list and initialised flag by reflection and sets AppInfo.store, so each test
 * here and in AdManagerTest starts from scratch; loadIds with CATALOGUE then starts the store.
 */
package ad.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** Purchases and receipts through BillingManager, on the Amazon store stand-in (store 1). */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Two catalogue entries, PROMODE as pro_sku and ADVERTS as ad_sku; AdManagerTest shows that
     * only the AA one reaches store 1's catalogue.
     */
    static final String CATALOGUE = "I:S:AA##PROMODE!pro_sku##*::I:S:GG##ADVERTS!ad_sku##*";
    private Activity activity;

    /** A fresh BillingManager (its state is static and outlives a test) on the given store. */
    @SuppressWarnings("unchecked")
    public static void freshBilling(int store) throws Exception {
        Field providers = BillingManager.class.getDeclaredField("providers");
        Field initialised = BillingManager.class.getDeclaredField("initialised");
        providers.setAccessible(true);
        initialised.setAccessible(true);
        ((List<BillingStore>) providers.get(null)).clear();
        initialised.setBoolean(null, false);
        AppInfo.store = store;
    }

    @Before
    public void setUp() throws Exception {
        freshBilling(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.loadIds(activity, CATALOGUE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        freshBilling(0);
    }

    @Test
    public void savedReceiptsComeBackWithRestorePreferences() throws Exception {
        // The receipt names pro_sku with order id order-7; the asserts below expect it back under
        // the PROMODE category.
        BillingManager.restoreReceipts(SimpleCipher.decode("pro_sku[!]2024-01-02 03:04:05[!]user1[!]order-7") + "$@R$");
        BillingManager.savePreferences();
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_i_p_s_v", "");
        assertTrue(saved.length() > 0);

        // a fresh store: starting it runs restorePreferences, which reads the saved receipts back
        freshBilling(1);
        // Restarting the store on the same preferences should reload exactly the one saved
        // receipt, and getReceiptData must equal the saved preference text.
        AdManager.loadIds(activity, CATALOGUE);
        List<Product2> receipts = BillingManager.getSubscriptions();
        assertEquals(1, receipts.size());
        assertEquals("order-7", receipts.get(0).orderId);
        assertEquals("PROMODE", receipts.get(0).category);
        assertEquals(saved, BillingManager.getReceiptData());
    }
}
