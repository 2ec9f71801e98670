/*
 * Checks with Robolectric that AppPrefs keeps every gate closed when an advanced key is stored but
 * not verified. The key and an empty pref_v are written, loadPrefs reads them, and isKeyValid,
 * isLicensed and hasAnyAccess must all be false.
 */
package com.evvinia.lib.centraldata;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence gate stays closed without a receipt or an accepted key. */
@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void gateStaysClosedWithUnpaidBillingAndUnverifiedKey() {
        // commit() rather than apply() writes the values synchronously, so loadPrefs on the next
        // line already reads them.
        prefs.edit().putString("pref_advanced_key", "ABC-123").putString("pref_v", "").commit();
        AppPrefs.loadPrefs(prefs);
        assertFalse(AppPrefs.isKeyValid());
        assertFalse(AppPrefs.isLicensed());
        assertFalse(AppPrefs.hasAnyAccess());

        // pref_v now holds the SHA-1 hex of a key other than the stored "ABC-123", and the key
        // must still count as invalid.
        prefs.edit().putString("pref_v", CloudSync.sha1Hex("OTHER-KEY")).commit();
        AppPrefs.loadPrefs(prefs);
        assertFalse(AppPrefs.isKeyValid());
    }
}
