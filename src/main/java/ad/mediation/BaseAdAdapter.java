/*
 * Carries the lifecycle shared by every ad provider adapter. loadAd moves to the UI thread and
 * runs createAd, which removes any previous view, initialises the SDK once, checks click limits,
 * asks the subclass for a view, adds that view to the holder and then calls requestAd through
 * onViewAdded. Subclasses report clicks and failures through onAdClicked2 and onAdFailed, which
 * pass the same activity and holder to AdManager.loadNextProvider. Click counts per minute, hour
 * and day are kept in fields and persisted in the session's SharedPreferences under keys built
 * from the tag.
 */
package ad.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Calendar;

public abstract class BaseAdAdapter {

    /**
     * Size in dp, used only when fixedSize is true; otherwise the view is laid out at full width
     * with wrapped height.
     */
    protected int adWidth  = 320;
    protected int adHeight = 50;
    protected boolean fixedSize = true;
    public String tag = "";
    /**
     * Holds "appKey!placementId". With fewer than 4 characters, initialise and createAd do
     * nothing.
     */
    public String adConfig = "";

    public AdSession settings = null;
    /**
     * These three fields are set together by createAd and cleared together by removeAd, and
     * isReady needs all three.
     */
    protected View adView = null;
    protected ViewGroup holder = null;
    protected Activity activity = null;
    protected boolean initialised = false;
    /**
     * A value of -1 means click state has not yet been read from preferences, so loadClickState
     * still has to load it.
     */
    private long lastClickTime = -1;
    private int minuteClicks = 0;
    private int hourClicks = 0;
    private int dayClicks = 0;

    private BaseAdAdapter() {
    }

    public BaseAdAdapter(AdSession settings) {
        this.settings = settings;
    }

    /**
     * Loads the stored counts, ages them and adds one to each window, then logs the new click time
     * against the previous one.
     */
    private void recordClick() {
        loadClickState();

        long old = lastClickTime;
        updateClicks(true);

        StringBuilder sb = new StringBuilder();
        sb.append(tag);
        sb.append(" click @ ");
        sb.append(lastClickTime);
        sb.append(" vs ");
        sb.append(old);
        sb.append(" = ");
        sb.append(minuteClicks);
        sb.append("m ");
        sb.append(hourClicks);
        sb.append("h ");
        sb.append(dayClicks);
        sb.append("d");
        AdManager.log(sb.toString());
    }

    // adverts are only shown while recent clicks stay below the per-minute, per-hour and per-day limits
    private boolean withinClickLimits() {
        // Ageing runs here without incrementing, so old clicks can clear windows and be saved. The
        // limits are below 10 a day, below 3 an hour and below 1 a minute, so a single click
        // within the last minute blocks adverts.
        loadClickState();

        updateClicks(false);

        if ((dayClicks < 10) &&
                (hourClicks < 3) &&
                (minuteClicks < 1)) {
            return true;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(tag);
        sb.append(" no adverts, too many clicks = ");
        sb.append(minuteClicks);
        sb.append("m ");
        sb.append(hourClicks);
        sb.append("h ");
        sb.append(dayClicks);
        sb.append("d");
        AdManager.log(sb.toString());
        return false;
    }

    /**
     * Reads the stored state at most once per instance. With no preferences or an empty tag, the
     * counts stay zero and lastClickTime stays -1, so the read is retried on the next call.
     * Missing keys give a time of 0, which updateClicks treats as older than every window. Under
     * rewardedEnabled the counts are zeroed but the time is kept.
     */
    private void loadClickState() {
        if (lastClickTime >= 0) {
            return;
        }

        if ((settings.prefs != null) && (tag.length() > 0)) {
            lastClickTime = settings.prefs.getLong("ad_" + tag + "_t", 0);
            minuteClicks = settings.prefs.getInt("ad_" + tag + "_m", 0);
            hourClicks = settings.prefs.getInt("ad_" + tag + "_h", 0);
            dayClicks = settings.prefs.getInt("ad_" + tag + "_d", 0);

            if (AdManager.rewardedEnabled) {
                minuteClicks = 0;
                hourClicks = 0;
                dayClicks = 0;
            }
        }
    }

    private void saveClickState() {
        if ((settings.prefs != null) && (tag.length() > 0)) {
            SharedPreferences.Editor prefsEditor = settings.prefs.edit();
            prefsEditor.putLong("ad_" + tag + "_t", lastClickTime);
            prefsEditor.putInt("ad_" + tag + "_m", minuteClicks);
            prefsEditor.putInt("ad_" + tag + "_h", hourClicks);
            prefsEditor.putInt("ad_" + tag + "_d", dayClicks);
            prefsEditor.commit();
        }
    }

    /**
     * createAd runs on the UI thread, so runOnUiThread there calls initSdk and reset at once. From
     * another thread they are queued instead, and initialised is set before they run. Exceptions
     * thrown by initSdk inside the runnable are not caught by this try.
     */
    public final void initialise(Activity activity) {
        if (adConfig.length() < 4) {
            AdManager.log(tag + " NOT initialising (no ID)");
            return;
        }
        if (initialised) {
            AdManager.log(tag + " NOT initialising (already done)");
            return;
        }

        AdManager.log(tag + " initialising: " + adConfig);
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    initSdk(activity);
                    reset();
                }
            });
        } catch (Exception e) {
            AdManager.log(tag + " init failed: " + e.getMessage());
            return;
        }
        initialised = true;
    }

    protected abstract void initSdk(Activity activity);

    public void enableAutoAds() {
    }

    /**
     * Returns 0 when the placement is not a decimal long, for example "abc" or a value above
     * Long.MAX_VALUE.
     */
    protected long getPlacementIdAsLong() {
        try {
            String val = getPlacementId();

            long big = Long.parseLong(val);
            return big;
        } catch (Exception e) {
            AdManager.log("failed to get long place id: " + e.getMessage());
            return 0;
        }
    }

    // config is "appKey!placementId"
    protected String getAppKey() {
        // Splits at the first "!", so "key!123" gives "key" and "a!b!c" gives "a". With no "!"
        // there is no app key and the empty string is returned.
        int p = adConfig.indexOf("!");
        if (p < 0) {
            return "";
        }
        String key = adConfig.substring(0, p);
        return key;
    }

    protected String getPlacementId() {
        // Splits at the first "!", so "key!123" gives "123" and "a!b!c" gives "b!c". With no "!"
        // the whole config is the placement id.
        int p = adConfig.indexOf("!");
        if (p < 0) {
            return adConfig;
        }
        String key = adConfig.substring(p + 1);
        return key;
    }

    protected final boolean isReady() {
        if ((adView == null) || (holder == null) || (activity == null)) {
            return false;
        }
        return true;
    }

    public void onResume(Activity activity) {
    }

    /**
     * Subclasses may override this to delay the request; the default loads straight away.
     */
    protected void onViewAdded() {
        requestAd();
    }

    protected abstract View createView(Activity activity, ViewGroup container);

    protected abstract void requestAd();

    public void reset() {}

    public boolean loadInterstitial(Activity activity) {
        return false;
    }

    public boolean showInterstitial(Context activity) {
        return false;
    }

    protected void onAdRemoved() {}

    /**
     * With nothing attached, only onAdRemoved runs and the fields are cleared. Afterwards isReady
     * is false, so late callbacks from the old view no longer reach loadNextProvider.
     */
    public void removeAd() {

        AdManager.log(tag + " remove ad request");

        if ((holder != null) && (adView != null)) {
            AdManager.log(tag + " remove ad from holder");

            adView.setVisibility(View.GONE);
            holder.removeView(adView);
        }

        onAdRemoved();

        adView = null;
        holder = null;
        activity = null;
    }

    public void resetInitialised() {
        initialised = false;
    }

    /**
     * Windows are measured back from now. The day cutoff is now minus 24 hours; adding 23 hours
     * gives the hour cutoff at now minus 1 hour, and adding 59 minutes gives the minute cutoff at
     * now minus 1 minute. Each count is zeroed when the last click is older than its cutoff, so a
     * click 30 minutes ago clears the minute count but keeps the hour and day counts. State is
     * saved only when something changed, and that is also the return value.
     */
    private boolean updateClicks(boolean increment) {
        boolean changeMade = false;
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTime().getTime();
        calendar.add(Calendar.HOUR, -24);
        long cutoffDay = calendar.getTime().getTime();
        calendar.add(Calendar.HOUR, +23);
        long cutoffHour = calendar.getTime().getTime();
        calendar.add(Calendar.MINUTE, +59);
        long cutoffMinute = calendar.getTime().getTime();

        if ((lastClickTime < cutoffDay) && (dayClicks > 0)) {
            dayClicks = 0;
            changeMade = true;
        }
        if ((lastClickTime < cutoffHour) && (hourClicks > 0)) {
            hourClicks = 0;
            changeMade = true;
        }
        if ((lastClickTime < cutoffMinute) && (minuteClicks > 0)) {
            minuteClicks = 0;
            changeMade = true;
        }

        if (increment) {
            dayClicks++;
            hourClicks++;
            minuteClicks++;
            lastClickTime = now;
            changeMade = true;
        }

        if (changeMade) {
            saveClickState();
        }
        return changeMade;
    }

    /**
     * The click is recorded even when no advert is attached, and then the advert is replaced by
     * the next provider. The new count can block this adapter on its next createAd.
     */
    final void onAdClicked2() {
        recordClick();

        if (isReady() == false) {
            return;
        }

        AdManager.loadNextProvider(activity, holder);
    }

    /**
     * A null view counts as the current advert, so listeners that pass no view move on whenever
     * the adapter is ready.
     */
    final void onAdFailed(View v, String msg) {
        AdManager.log(tag + " advert load failed: " + msg);

        if (isCurrentAd(v) == false) {
            return;
        }

        AdManager.loadNextProvider(activity, holder);
    }

    protected final boolean isCurrentAd(View v) {
        if (isReady() == false) {
            return false;
        }

        if ((v == null) || (v.equals(adView))) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the UI thread through loadAd. Every early return leaves the prompt visible and the
     * adapter without a view, since removeAd has already cleared it.
     */
    private void createAd(Activity activity, ViewGroup holder) {

        AdManager.log(tag + " attempt create ad");
        AdManager.setPromptVisible(holder, true);

        removeAd();

        if ((holder == null) || (activity == null)) {
            AdManager.log(tag + " no holder for advert");
            return;
        }

        // initialise does nothing once initialised, and it returns without initialising when
        // adConfig is too short or runOnUiThread throws.
        initialise(activity);
        if (initialised == false) {
            AdManager.log(tag + " not initialised sucessfully");
            return;
        }

        if (withinClickLimits() == false) {
            AdManager.log(tag + " skip load - too many clicks");
            return;
        }

        // This check still applies when adConfig is shortened after initialisation, because
        // initialise then returns before checking it.
        if (adConfig.length() < 4) {
            AdManager.log(tag + " no publisher id");
            return;
        }

        View v = null;
        try {
            v = createView(activity, holder);
        } catch (Exception e) {
            AdManager.log(tag + " error creating advert: " + e.getMessage());
            return;
        }
        // A null view, as EmptyAdapter returns, ends the attempt with the prompt still visible.
        if (v == null) {
            AdManager.log(tag + " no adverts coded");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            v.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (v instanceof RelativeLayout) {
            ((RelativeLayout)v).setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // adWidth and adHeight, 320 by 50 by default, are converted to pixels. When fixedSize is
        // false these params are replaced by full width and wrapped height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                AdManager.dpToPx(activity, adWidth),
                AdManager.dpToPx(activity, adHeight));
        if (!fixedSize) {
            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        holder.addView(v, params);

        // The params are read back after addView. The cast relies on RelativeLayout.LayoutParams
        // being MarginLayoutParams, and the margins are 20 pixels above and below.
        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        int margin = 20;
        params2.setMargins(0, margin, 0, margin);

        // These fields are set before onViewAdded, so isReady is true when requestAd runs.
        this.adView = v;
        this.holder = holder;
        this.activity = activity;
        v.setVisibility(View.VISIBLE);

        AdManager.setPromptVisible(holder, false);

        onViewAdded();
    }

    /**
     * Can be called from any thread; the runnable captures both parameters.
     */
    public final void loadAd(Activity activity, ViewGroup holder) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                createAd(activity, holder);
            }
        });
    }
}
