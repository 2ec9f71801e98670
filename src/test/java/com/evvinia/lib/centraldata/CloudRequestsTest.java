/*
 * Exercises CloudSync's request, count, date and delete calls against a LocalServer started for
 * each test. setUp points the server-URL preference at that server, loads it into AppPrefs, sets
 * appKey, and gives the shadowed ConnectivityManager an active network with the internet
 * capability so requests are allowed out. tearDown stops the server and clears the base URL and
 * appKey, which are static and would otherwise reach later tests.
 */
package com.evvinia.lib.centraldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import com.evvinia.lib.utility.ServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The cloud client (CloudSync) against the server stand-in's cloud requests. */
@RunWith(RobolectricTestRunner.class)
public class CloudRequestsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(ServerConfig.PREF_SERVER_URL, server.baseUrl()).commit();
        AppPrefs.loadPrefs(prefs);
        // appKey is the SHA-1 hex of the account address, computed by the same helper the app
        // uses.
        AppPrefs.appKey = CloudSync.sha1Hex("ann@example.org");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() {
        server.stop();
        ServerConfig.setBaseUrl("");
        AppPrefs.appKey = "";
    }

    /**
     * Stores one record through a regud call. {id}, {dm} and {fg} are replaced pairwise by the id,
     * the date with spaces turned into "+" for the query string, and the flags; the va value is
     * already URL-encoded.
     */
    private CloudResponse store(long id, String modified, int flags) {
        String call = "{u:control}shelfcloudcall{testpoint}.{u:type}?e={cloud}&a={appD}&action=regud&id={id}&cd=C{id}&dm={dm}&sh=Books&fg={fg}&va=data+%26+more";
        return CloudSync.sendCloudRequest(call, new String[]{"{id}", "{dm}", "{fg}"}, new String[]{"" + id, modified.replace(" ", "+"), "" + flags}, new ServerSession(context), null);
    }

    @Test
    public void countsDatesAndWipe() {
        assertTrue(store(1, "2024-01-02 10:00:00", 0).success);
        assertTrue(store(2, "2024-03-04 10:00:00", 1).success);
        ServerSession session = new ServerSession(context);
        CloudSync.fetchCloudCount(session);
        // Two records were stored, one with flags 0 and one with flags 1, yet the count is 1.
        assertEquals(1, AppPrefs.shelfCount);
        CloudSync.fetchCloudDates(session);
        // The later of the two dates, 2024-03-04 10:00:00, is the one fetchCloudDates leaves in
        // AppPrefs.brandName.
        assertEquals("2024-03-04 10:00:00", AppPrefs.brandName);

        // The wipe of the current shelf type returns an empty string and brings shelfCount back to
        // 0.
        assertEquals("", CloudSync.deleteCloudData(AppPrefs.shelfType, session));
        assertEquals(0, AppPrefs.shelfCount);
    }
}
