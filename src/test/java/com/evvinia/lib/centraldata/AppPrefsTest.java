package com.evvinia.lib.centraldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server URLs follow the one setting; the licence gate stays closed without a receipt or an accepted key. */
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
    public void serverUrlsFollowTheSetting() {
        prefs.edit().putString(ServerConfig.PREF_SERVER_URL, "http://127.0.0.1:4711").commit();
        AppPrefs.loadPrefs(prefs);
        assertEquals("http://127.0.0.1:4711/", ServerConfig.controlUrls[0]);
        assertEquals("http://127.0.0.1:4711/", ServerConfig.rootUrls[1]);
        assertTrue(ServerConfig.helpUrls[0].startsWith("http://127.0.0.1:4711/"));

        prefs.edit().remove(ServerConfig.PREF_SERVER_URL).commit();
        AppPrefs.loadPrefs(prefs);
        assertFalse(ServerConfig.controlUrls[0].contains("://"));
        assertFalse(ServerConfig.connectUrls[0].contains("://"));
    }

    @Test
    public void gateStaysClosedWithUnpaidBillingAndUnverifiedKey() {
        prefs.edit().putString("pref_advanced_key", "ABC-123").putString("pref_v", "").commit();
        AppPrefs.loadPrefs(prefs);
        assertFalse(AppPrefs.isKeyValid());
        assertFalse(AppPrefs.isLicensed());
        assertFalse(AppPrefs.hasAnyAccess());

        prefs.edit().putString("pref_v", CloudSync.sha1Hex("OTHER-KEY")).commit();
        AppPrefs.loadPrefs(prefs);
        assertFalse(AppPrefs.isKeyValid());
    }
}
