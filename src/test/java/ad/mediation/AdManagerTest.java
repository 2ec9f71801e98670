/*
 * Checks that AdManager.loadIds, given one config string, sets the app version and show ratio,
 * picks the first ad provider for this app, and fills the billing catalogue of the active store.
 * Setup resets BillingManager to store 1 and builds an activity and a layout holding a view with
 * the advert prompt id. Teardown puts showRatio back to 6 and billing back to store 0, since that
 * state is static and would otherwise carry into other tests.
 */
package ad.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Activity activity;
    private RelativeLayout frame;
    private View prompt;
    private String app;

    @Before
    public void setUp() throws Exception {
        BillingManagerTest.freshBilling(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new RelativeLayout(activity);
        prompt = new View(activity);
        prompt.setId(R.id.advert_prompt);
        frame.addView(prompt);
        app = activity.getPackageName();
    }

    @After
    public void tearDown() throws Exception {
        AdManager.showRatio = 6;
        BillingManagerTest.freshBilling(0);
    }

    @Test
    public void loadIdsSetsProvidersSettingsAndCatalogue() {
        // The config is built around this package name, so the IM and EDEL entries match the app
        // and the AB entry does not.
        AdManager.loadIds(activity, "V:V:7.1::D:D:AB##x!y##other.app::D:D:IM##acct!123##" + app
                + "::D:I:EDEL##3##" + app + "::" + BillingManagerTest.CATALOGUE);
        // Runs the queued main-looper work so anything loadIds posts has taken effect before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7.1", AdManager.appVersion);
        assertEquals(3, AdManager.showRatio);
        // AB names another app, so IM is the first provider tried
        assertEquals("InMobiBanner", AdManager.getAdView(activity, frame).getClass().getSimpleName());
        // the AA rule lands in the active (Amazon) store's catalogue; the GG one does not
        assertTrue(BillingManager.hasPurchase("PROMODE"));
        assertFalse(BillingManager.hasPurchase("ADVERTS"));
        assertEquals("pro_sku", BillingManager.getPurchasedProducts().get(0).sku);
        // a catalogue entry is no purchase
        assertFalse(BillingManager.isOwned("PROMODE"));
    }
}
