/*
 * Runs an ad waterfall over a fixed catalog of adapters that all share one AdSession. loadIds
 * parses a '::'-separated config string into the ordered activeProviders list and the static
 * tuning fields, then lets initialised adapters start auto ads. loadBanner walks activeProviders
 * from state.count, clearing the frame before each attempt and advancing on failure until one
 * adapter yields a view. Interstitials take a separate path: selectInterstitial picks
 * currentProvider, and showInterstitial shows it on a random fraction of calls. selectInterstitial
 * indexes providers without building it, so an earlier call must reach initProviders.
 */
package ad.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class AdManager {
    public static boolean autoShowEnabled = true;
    /**
     * Interstitials show on about one call in showRatio, so 6 gives one in six. The value must
     * stay positive because Random.nextInt rejects a bound of zero or less; the EDEL setting only
     * accepts values above zero.
     */
    public static int showRatio = 6;
    public static int interstitialSeconds = 600;
    public static boolean interstitialEnabled = true;
    public static int interstitialActivityCount = 40;
    public static int interstitialIdleDelay = 300;
    /**
     * One session object is handed to every adapter in the catalog. loadBanner reads and advances
     * its count and stores the winning adapter in it.
     */
    private static AdSession state;
    /**
     * Interstitial adapter chosen by selectInterstitial; while it is null, showInterstitial
     * returns false without doing anything.
     */
    private static BaseAdAdapter currentProvider = null;
    /**
     * Ordered banner waterfall built by loadIds. Position in this list is the order in which
     * loadBanner tries adapters, and each adapter appears at most once.
     */
    private static List<BaseAdAdapter> activeProviders = new ArrayList<>();
    /**
     * Full adapter catalog, created once by initProviders; addProvider matches config tags against
     * it.
     */
    private static BaseAdAdapter[] providers = null;
    private static StringBuilder logBuffer = null;
    public static boolean enabled = false;
    public static String lastIds = "";
    public static String appVersion = "";
    public static boolean unityEnabled = false;
    public static boolean rewardedEnabled = false;
    public static boolean debugLog = false;
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        state = new AdSession();
    }

    public static String formatDate(Date theDate) {
        // Both null and the epoch instant (getTime() of 0) give an empty string, so an unset date
        // prints blank.
        return theDate == null ? "" : (theDate.getTime() == 0 ? "" : dateFormat.format(theDate));
    }

    public static void reset(Context context) {
        log("reset initialised state");
        // Builds the catalog if needed so the loop below never sees a null array. Every adapter,
        // active or not, has its initialised state reset.
        if (providers == null) {
            initProviders(context);
        }
        for (int lp = 0; lp < providers.length; lp++) {
            providers[lp].resetInitialised();
        }
    }

    private static void initProviders(Context context) {
        AppInfo.init(context);
        // The guard keeps one set of adapter instances across calls, while AppInfo.init and
        // state.initPrefs still run every time.
        if (providers == null) {
            providers = new BaseAdAdapter[]{new EmptyAdapter(state), new AdMobBannerAdapter(state), new AppBrainAdapter(state), new AmazonAdapter(state), new InMobiAdapter(state), new StartAppAdapter(state)};
            log("providers available");
        }
        state.initPrefs(context);
    }

    public static boolean showInterstitial(Context context) {
        if (currentProvider == null || !autoShowEnabled) {
            return false;
        }
        // nextInt(showRatio) returns 0 to showRatio-1, and only a 0 shows the ad. With showRatio
        // 6, five of six calls reset the adapter and return false.
        if (new Random().nextInt(showRatio) > 0) {
            currentProvider.reset();
            return false;
        }
        return currentProvider.showInterstitial(context);
    }

    public static void onActivityCreated(Activity parent) {
        // reset and initAds both reach initProviders, so the catalog exists before initialise is
        // called on each adapter.
        reset(parent);
        initAds(parent);
        for (int lp = 0; lp < providers.length; lp = lp + 1) {
            providers[lp].initialise(parent);
        }
    }

    public static void onActivityPaused(Activity parent) {
        // Both flags stay false until reassigned; in this class only applySetting, through the INT
        // and EOW keys, sets them again.
        autoShowEnabled = false;
        interstitialEnabled = false;
        initAds(parent);
        for (int lp = 0; lp < providers.length; lp = lp + 1) {
            providers[lp].onResume(parent);
        }
    }

    public static void selectInterstitial(Activity parent) {
        currentProvider = null;
        // There is no break, so every initialised adapter is asked to load, and the last one in
        // catalog order that succeeds becomes currentProvider.
        for (int lp = 0; lp < providers.length; lp = lp + 1) {
            if (providers[lp].initialised && providers[lp].loadInterstitial(parent)) {
                currentProvider = providers[lp];
            }
        }
    }

    public static void init() {
    }

    /**
     * Takes every active provider's banner down and drops the current adapter; the attempt count
     * stays.
     */
    public static void release() {
        for (int lp = 0; lp < activeProviders.size(); lp = lp + 1) {
            activeProviders.get(lp).removeAd();
        }
        state.clear(false);
    }

    public static void initAds(Context context) {
        initProviders(context);
        log("ads setup");
    }

    public static View getAdView(Activity parent, ViewGroup adFrame) {
        log("incoming request for ad");
        initProviders(parent);
        log("created: " + loadBanner(parent, adFrame));
        if (state.adapter == null) {
            return null;
        }
        return state.adapter.adView;
    }

    static boolean loadBanner(Activity parent, ViewGroup adFrame) {
        int lp2 = 0;
        // Every active adapter drops its banner before each attempt, so only the adapter tried now
        // can own a view.
        while (lp2 < activeProviders.size()) {
            activeProviders.get(lp2).removeAd();
            lp2 = lp2 + 1;
        }
        // Clear everything except the placeholder prompt
        for (int lp3 = adFrame.getChildCount() - 1; lp3 >= 0; lp3 = lp3 - 1) {
            // Walks children from the end so that removing one does not shift the indices still to
            // visit.
            if (adFrame.getChildAt(lp3).getId() != R.id.advert_prompt) {
                adFrame.removeView(adFrame.getChildAt(lp3));
            }
        }
        setPromptVisible(adFrame, true);
        state.clear(false);
        // state.count indexes activeProviders; once it passes the last entry the waterfall is
        // exhausted and no view is produced.
        if (state.count >= activeProviders.size()) {
            return false;
        }
        BaseAdAdapter newProvider = activeProviders.get(state.count);
        AdManager.log("attempt provider: " + newProvider.tag + "/" + state.count);
        newProvider.loadAd(parent, adFrame);
        // Success means the adapter set adView during loadAd. Otherwise loadNextProvider bumps the
        // count and recurses, so recursion depth is bounded by the list length. Example: with
        // three adapters where only the third yields a view, starting at count 0 gives attempts at
        // 0, 1 and 2 and returns true.
        if (newProvider.adView != null) {
            state.adapter = newProvider;
            AdManager.log("selected provider: " + newProvider.tag + "/" + state.count);
            return true;
        }
        return loadNextProvider(parent, adFrame);
    }

    static boolean loadNextProvider(Activity parent, ViewGroup adFrame) {
        // Advancing before recursing is what ends the loop. The count is not rewound here, so a
        // later loadBanner starts from the adapter reached now unless state.count is reset
        // elsewhere.
        state.count = state.count + 1;
        AdManager.log("moving to next provider >> " + state.count);
        return loadBanner(parent, adFrame);
    }

    public static void setPromptVisible(ViewGroup adFrame, boolean show) {
        if (adFrame == null) {
            return;
        }
        View prompt = adFrame.findViewById(R.id.advert_prompt);
        if (prompt != null) {
            // 0 is View.VISIBLE and 8 is View.GONE, so a hidden prompt takes no layout space.
            prompt.setVisibility(show ? 0 : 8);
        }
    }

    public static void loadIds(Context context, String filename) {
        String opCodePlus4;
        BillingManager.initialise(context);
        initAds(context);
        // An empty or null config returns after initialisation but before activeProviders is
        // cleared, so the previous waterfall and settings stay in force.
        if (filename == null || filename.length() == 0) {
            return;
        }
        activeProviders.clear();
        state.initPrefs(context);
        state.clear(true);
        String regID = AppInfo.getIds(context, true);
        log("loading ids: " + filename);
        // Entries are separated by '::'. Each needs a four-character opcode plus at least one more
        // character, and the remainder is trimmed. Example: 'D:I:INT##T##x' has opcode 'D:I:' and
        // payload 'INT##T##x'. Unknown opcodes are ignored.
        for (String item : filename.split(Pattern.quote("::"))) {
            if (item.length() >= 5 && (opCodePlus4 = item.substring(0, 4)) != null) {
                String item2 = item.substring(4).trim();
                if (item2.length() > 0) {
                    if (opCodePlus4.equalsIgnoreCase("V:V:")) {
                        appVersion = item2.toLowerCase();
                    }
                    if (opCodePlus4.equalsIgnoreCase("D:D:")) {
                        parseProviderEntry(item2, regID);
                    }
                    if (opCodePlus4.equalsIgnoreCase("I:S:")) {
                        BillingManager.grantFromRule(item2, regID);
                    }
                    if (opCodePlus4.equalsIgnoreCase("D:I:")) {
                        parseSettingEntry(item2, regID);
                    }
                }
            }
        }
        // Runs after every entry is read, so adapters start with the final list and settings.
        startProviders();
        BillingManager.loadPurchases(context);
        log("ids Updated");
    }

    private static void startProviders() {
        for (int lp = 0; lp < providers.length; lp = lp + 1) {
            if (providers[lp].initialised) {
                providers[lp].enableAutoAds();
            }
        }
    }

    private static boolean parseProviderEntry(String list, String regID) {
        // Payload is 'tag##config##modes'. fields[0] picks the adapter (or RND), fields[1] is its
        // config and fields[2] is the comma list of modes; extra fields are ignored.
        String[] fields = list.split("##");
        if (fields.length < 3 || fields[0].length() <= 0 || fields[1].length() <= 0 || fields[2].length() <= 0) {
            return false;
        }
        return addProvider(fields[2], fields[1], fields[0], regID);
    }

    private static boolean addProvider(String mode, String id1, String id2, String regID) {
        boolean fit = false;
        // Wrapping both sides in commas makes the match whole-item and case-insensitive: modes
        // 'a,b' accept regID 'b' but not 'ab'. Without a match, the entry is kept only if it lists
        // 'unity' while unityEnabled is set.
        String mode2 = "," + mode.toLowerCase() + ",";
        if (!mode2.contains(("," + regID + ",").toLowerCase())) {
            if (mode2.contains(",unity,") && unityEnabled) {
                fit = true;
            }
            if (!fit) {
                return false;
            }
        }
        // RND reorders only adapters added by earlier entries, so its place in the config matters.
        if (id2.equalsIgnoreCase("RND")) {
            return randomizeOrder(id1);
        }
        BaseAdAdapter adapter = null;
        for (int lp = 0; lp < providers.length; lp = lp + 1) {
            if (id2.equalsIgnoreCase(providers[lp].tag)) {
                adapter = providers[lp];
                break;
            }
        }
        if (adapter == null) {
            return false;
        }
        // A repeated tag is rejected, so the config of the first entry for that tag wins.
        if (activeProviders.contains(adapter)) {
            return false;
        }
        adapter.adConfig = id1;
        activeProviders.add(adapter);
        log("added provider " + adapter.tag + " at " + activeProviders.size());
        return true;
    }

    private static boolean parseSettingEntry(String list, String regID) {
        String[] fields = list.split("##");
        if (fields.length < 3 || fields[0].length() <= 0 || fields[1].length() <= 0 || fields[2].length() <= 0) {
            return false;
        }
        return applySetting(fields[2], fields[1], fields[0], regID);
    }

    /**
     * Uses the same mode matching as addProvider. The payload is 'key##value##modes', and the
     * value is upper-cased, so any value starting with 't' or 'T', or exactly '1', means on.
     */
    private static boolean applySetting(String mode, String id1, String id2, String regID) {
        boolean fit = false;
        String mode2 = "," + mode.toLowerCase() + ",";
        if (!mode2.contains(("," + regID + ",").toLowerCase())) {
            if (mode2.contains(",unity,") && unityEnabled) {
                fit = true;
            }
            if (!fit) {
                return false;
            }
        }
        String offOn = id1.toUpperCase();
        boolean mode3 = offOn.startsWith("T") || offOn.equals("1");
        // G and A each turn the setting on for one AppInfo.store value only; in other stores they
        // leave it off.
        if (offOn.startsWith("G") && AppInfo.store == 2) {
            mode3 = true;
        }
        if (offOn.startsWith("A") && AppInfo.store == 1) {
            mode3 = true;
        }
        if (id2.equalsIgnoreCase("INT")) {
            interstitialEnabled = mode3;
        }
        if (id2.equalsIgnoreCase("EOW")) {
            autoShowEnabled = mode3;
        }
        // Numeric keys take only positive integers; zero, negatives and non-numbers leave the
        // previous value. The method returns true for any matched mode, even an unknown key.
        if (id2.equalsIgnoreCase("ISEC")) {
            try {
                int pLp = Integer.parseInt(offOn);
                if (pLp > 0) {
                    interstitialSeconds = pLp;
                }
            } catch (Exception exception) {
            }
        }
        if (id2.equalsIgnoreCase("IACT")) {
            try {
                int pLp2 = Integer.parseInt(offOn);
                if (pLp2 > 0) {
                    interstitialActivityCount = pLp2;
                }
            } catch (Exception exception2) {
            }
        }
        if (id2.equalsIgnoreCase("IDEL")) {
            try {
                int pLp3 = Integer.parseInt(offOn);
                if (pLp3 > 0) {
                    interstitialIdleDelay = pLp3;
                }
            } catch (Exception exception3) {
            }
        }
        if (id2.equalsIgnoreCase("EDEL")) {
            try {
                int pLp4 = Integer.parseInt(offOn);
                if (pLp4 > 0) {
                    showRatio = pLp4;
                }
            } catch (Exception exception4) {
            }
        }
        return true;
    }

    /**
     * Shuffles 1-based positions start..end of activeProviders in place. 'a-b' gives the range and
     * a bare 'n' means 1..n; both ends are clamped to the list size, and a range of fewer than two
     * is rejected. Example: with five adapters, '2-4' removes indices 3, 2 and 1 into holding,
     * then reinserts them one at a time at index 1 in random draw order.
     */
    private static boolean randomizeOrder(String order) {
        int delStart = 1;
        int delEnd = 1;
        try {
            // pos > 0 means a leading '-' is parsed as a bare negative number, which then fails
            // the range check.
            int pos = order.indexOf("-");
            if (pos > 0) {
                delStart = Integer.parseInt(order.substring(0, pos));
                delEnd = Integer.parseInt(order.substring(pos + 1));
            } else {
                delEnd = Integer.parseInt(order);
            }
            if (delStart > activeProviders.size()) {
                delStart = activeProviders.size();
            }
            if (delEnd > activeProviders.size()) {
                delEnd = activeProviders.size();
            }
            if (delEnd <= 0 || delStart <= 0 || delEnd <= delStart) {
                return false;
            }
            log("Randomize removing  " + delStart + " to " + delEnd);
            List<BaseAdAdapter> holding = new ArrayList<>();
            // Removing from the high end keeps the lower indices valid while the loop runs.
            for (int lp = delEnd; lp >= delStart; lp = lp - 1) {
                log("Randomize removing @ " + (lp - 1));
                holding.add(activeProviders.remove(lp - 1));
            }
            Random rand = new Random();
            int tCount = holding.size() - 1;
            while (tCount >= 0) {
                int newLp = rand.nextInt(tCount + 1);
                BaseAdAdapter tAdapter = holding.remove(newLp);
                // Each draw is inserted at the start of the range, pushing earlier draws right.
                // The range therefore ends up in reverse draw order, which is still a uniform
                // shuffle.
                activeProviders.add(delStart - 1, tAdapter);
                log("randomized moved " + tAdapter.tag + " to " + delEnd);
                tCount = tCount - 1;
                delEnd = delEnd - 1;
            }
            for (int t = 0; t < activeProviders.size(); t++) {
                log("randomize # " + t + " - " + activeProviders.get(t).tag);
            }
            return true;
        } catch (Exception ex) {
            log("randomize failed: " + ex.getMessage());
            return false;
        }
    }

    public static void log(String msg) {
        // Logcat output needs debugLog. The buffer receives lines whenever it is non-null,
        // regardless of debugLog.
        if (debugLog) {
            Log.d("ads", msg);
        }
        if (logBuffer != null) {
            logBuffer.append("Ads - " + msg + "\n");
        }
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, and the cast truncates: 50dp at density 2.625
        // gives 131.25 and returns 131.
        return (int) TypedValue.applyDimension(1, (float) dp, displayMetrics);
    }
}
