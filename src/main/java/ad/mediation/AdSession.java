/*
 * Holds state for one ad session that the adapters share: a counter, the current adapter and the
 * default SharedPreferences. BaseAdAdapter reads and writes its click limits through those
 * preferences.
 */
package ad.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdSession {

    public int count = 0;
    public BaseAdAdapter adapter = null;
    public SharedPreferences prefs = null;

    /**
     * Clears the adapter and the count first. The preferences are fetched only once and stay null
     * if the lookup throws; in that case click state is neither loaded nor saved.
     */
    public void initPrefs(Context ctx) {
        clear(true);

        AdManager.log("context reset");

        if (prefs == null) {
            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                AdManager.log("pref available");
            } catch (Exception ignored) {
            }
        }
    }

    public void clear(boolean resetCount) {
        if (resetCount) {
            count = 0;
        }
        adapter = null;
    }
}
