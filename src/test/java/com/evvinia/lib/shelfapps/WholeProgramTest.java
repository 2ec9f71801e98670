/*
 * Runs the home screen and the settings screens under Robolectric to check the ads, theme, help
 * links, ad consent and store end to end. setUp registers the content provider, starts a
 * LocalServer, stores its URL as pref_server_url, reloads AppPrefs and marks the network as
 * online. tearDown stops the server and puts back the static state of ServerConfig, ThemeManager,
 * AdManager and billing, which would otherwise carry into the next test. A test that needs ads
 * calls serverAds before home(), so the synced configuration is in place when the screen starts.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.LocalServer;
import com.evvinia.lib.centraldata.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ad.mediation.AdManager;
import ad.mediation.BillingManager;
import ad.mediation.BillingManagerTest;
import app.theme.ThemeManager;

/**
 * The jobs around the program (ads, theme, help links, ad consent, store), each from the home screen the way a
 * user reaches it, against the stand-ins and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WholeProgramTest {
	private Context app;
	private SharedPreferences prefs;
	/**
	 * Started fresh for each test and stopped in tearDown; its base URL is what the privacy-policy
	 * link is checked against.
	 */
	private LocalServer server;
	/**
	 * The package name is appended to each ad entry of the configurations below.
	 */
	private String id;

	@Before
	public void setUp() throws Exception {
		// The provider is registered under ProviderItemsTest's authority before any screen is
		// built, so queries against that authority reach it.
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		app = RuntimeEnvironment.getApplication();
		prefs = AppInit.getPreferences(app);
		server = LocalServer.start();
		// commit() writes synchronously, so AppPrefs.loadPrefs on the next line already reads the
		// server URL.
		prefs.edit().putString("pref_server_url", server.baseUrl()).commit();
		AppPrefs.loadPrefs(prefs);
		// Gives the active network the internet capability, so any connectivity check made during
		// the test sees the device as online.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
		shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
		id = app.getPackageName();
		BillingManagerTest.freshBilling(2);
		// Clears what SettingsTest recorded in an earlier test, so its lookups only see this
		// test's screens.
		SettingsTest.opened.clear();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		ServerConfig.setBaseUrl("");
		ThemeManager.setTheme(0);
		// AdManager's fields are static and outlive the test instance, so each one is restored
		// here before loadIds and reset run.
		AdManager.showRatio = 6;
		AdManager.debugLog = false;
		AdManager.enabled = false;
		AdManager.lastIds = "";
		AdManager.appVersion = "";
		AdManager.loadIds(app, "V:V:");
		AdManager.reset(app);
		BillingManagerTest.freshBilling(0);
	}

	/** The ads configuration arrives from the server (as the update check and the maintenance run fetch it). */
	private void serverAds(String config) {
		// The assert stops the test at a failed sync instead of at a later, less clear ad check.
		server.cloud.adsConfig = config;
		assertTrue(CloudSync.syncAds(app, prefs));
	}

	/** The home screen after its start-up tasks (ads after 2 s). */
	private ShelfAppHome home() {
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		// Advancing the main looper 2.5 s runs the ad start that is delayed 2 s, plus the
		// callbacks it posts back to the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		return home;
	}

	@Test
	public void bannerChainFallsBackToThePrompt() {
		// With debug logging on, the provider attempts are logged under the tag "ads", which the
		// loop below reads.
		AdManager.debugLog = true;
		serverAds("::V:V:9::D:D:AM##app!unit##" + id + "::D:D:IM##acct!123##" + id);
		ShelfAppHome home = home();
		List<String> tried = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ads")) {
			// Only the attempt lines are kept, and just the last two are compared, so attempts
			// from earlier rounds don't affect the result.
			if (item.msg.startsWith("attempt provider")) tried.add(item.msg);
		}
		// each stand-in reports "no fill"; the chain moves on, then the prompt shows again (a refresh starts it anew)
		assertEquals(List.of("attempt provider: AM/0", "attempt provider: IM/1"), tried.subList(tried.size() - 2, tried.size()));
		ViewGroup holder = (ViewGroup) home.findViewById(R.id.advert_holder);
		assertEquals(1, holder.getChildCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.advert_prompt).getVisibility());
	}

	@Test
	public void backOnHomeAsksForTheExitInterstitial() throws Exception {
		serverAds("::V:V:9::D:D:AB##app!unit##" + id + "::D:I:EDEL##1##" + id);
		ShelfAppHome home = home();
		// currentProvider is private and static, so it is read by reflection, with get(null) as
		// there is no instance.
		Field current = AdManager.class.getDeclaredField("currentProvider");
		current.setAccessible(true);
		assertEquals("AppBrainAdapter", current.get(null).getClass().getSimpleName());
		// the stand-in shows no interstitial, so the back press closes the home screen
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void themeChoiceRestartsTheScreenDark() throws Exception {
		ShelfPreferences ui = SettingsTest.screen("pref_menu_ui");
		SettingsTest.click(ui, "pref_main_theme");
		// The second entry of the theme list is chosen; the assert below shows it is stored as
		// "Dark".
		SettingsTest.choose(1);
		assertEquals("Dark", prefs.getString("pref_main_theme", ""));
		// Choosing a theme finishes the screen, and open(ui) must return a new screen of the same
		// class built with the new theme.
		assertTrue(ui.isFinishing());
		ShelfPreferences again = SettingsTest.open(ui);
		assertEquals(ui.getClass(), again.getClass());
		TypedArray a = again.getTheme().obtainStyledAttributes(new int[] {R.attr.myColorOwned});
		// The colour attribute is resolved from the new screen's theme and must equal the dark
		// theme's value.
		assertEquals(0xFF81C784, a.getColor(0, 0));
		a.recycle();
	}

	@Test
	public void helpMenuOpensPrivacyPolicyAndMail() {
		// Built without home(): no ads configuration and no idle time are needed for the help
		// menu.
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		String[] sent = new String[2];
		// Rows 3 and 5 of the help list: one opens a link and one a mail chooser, and sent[i]
		// takes the link or the first mail address accordingly.
		int[] rows = {3, 5};
		for (int i = 0; i < rows.length; i++) {
			home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			menu.getListView().performItemClick(null, rows[i], rows[i]);
			SettingsTest.idle();
			Intent intent = shadowOf(home).getNextStartedActivity();
			sent[i] = intent.getAction().equals(Intent.ACTION_CHOOSER)
					? ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
					: intent.getDataString();
		}
		assertTrue(sent[0], sent[0].startsWith(server.baseUrl()) && sent[0].contains("privacypolicy"));
		assertEquals("support@mail.example", sent[1]);
	}

	@Test
	public void consentFromSettingsIsKept() throws Exception {
		ShelfPreferences user = SettingsTest.screen("pref_menu_user");
		SettingsTest.click(user, "pref_gdpr_consent");
		// Answers "no" in the consent dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_gdpr_no).performClick();
		SettingsTest.idle();
		// The default of true makes the assert prove that false was written; the empty default for
		// the date works the same way.
		assertFalse(prefs.getBoolean("pref_gdpr_consent_given", true));
		assertFalse(prefs.getString("pref_gdpr_consent_date", "").isEmpty());
		assertTrue(ConsentDialogs.hasConsentAnswer(app));
		assertTrue(user.findPreference("pref_gdpr_consent").getSummary().toString()
				.endsWith(app.getString(R.string.btn_gdpr_consent_no)));
	}

	@Test
	public void storeListsTheCatalogueAndRefusesThePurchase() throws Exception {
		serverAds("::V:V:9::I:S:GG##PROMODE!pro_sku##*::I:S:GG##ADVERTS!ad_sku##*");
		ShelfPreferences store = SettingsTest.screen("pref_menu_iap");
		assertNotNull(store.findPreference("pref_iap_purchase_now_PROMODE"));
		assertNotNull(store.findPreference("pref_iap_purchase_now_ADVERTS"));
		SettingsTest.click(store, "pref_iap_purchase_now_PROMODE");
		SettingsTest.press(AlertDialog.BUTTON_POSITIVE);
		// The billing answer arrives through posted callbacks, so the loop idles and sleeps 10 ms
		// at a time, at most 300 rounds, until a toast appears.
		for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
			SettingsTest.idle();
			Thread.sleep(10);
		}
		assertEquals(app.getString(R.string.iap_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(BillingManager.isOwned("PROMODE"));
		assertEquals(0, BillingManager.getStatus(3));
	}
}
