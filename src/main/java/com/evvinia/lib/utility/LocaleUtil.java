package com.evvinia.lib.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The lookup regions (the #L-xx# flags of the lookup sources) in the user's order, and the app's
 * display language. The setting (pref_locales_list) is the comma list of the chosen regions in
 * order, e.g. "uk,us,*"; "*" stands for sources of any region.
 */
public class LocaleUtil
{
	/** Region codes a lookup source can be flagged with. */
	public static final String[] localeCodes = { "us", "uk", "ca", "au", "de", "at", "ch", "fr", "es", "it", "nl", "be", "se", "dk", "no", "fi", "pl", "jp", "*" };
	/** Indexes into localeCodes, in list order. */
	public static ArrayList<Integer> localeOrder = new ArrayList<Integer>();
	/** Indexes of the chosen regions. */
	public static Set<Integer> selected = new HashSet<Integer>();

	/** Order and choice from the setting: the chosen regions first, in their order, then the rest. */
	public static void setLocales(String setting)
	{
		localeOrder.clear();
		selected.clear();
		for (String code : StringUtils.splitList(setting == null ? "" : setting.toLowerCase(Locale.US))) {
			int i = indexOf(code.trim());
			if (i >= 0 && !localeOrder.contains(i)) {
				localeOrder.add(i);
				selected.add(i);
			}
		}
		for (int i = 0; i < localeCodes.length; i++)
			if (!localeOrder.contains(i)) localeOrder.add(i);
	}

	/** Takes a kept order (from a retained instance); the choice stays. */
	public static void setLocales(ArrayList<Integer> order)
	{
		if (order != null && order != localeOrder) {
			localeOrder.clear();
			localeOrder.addAll(order);
		}
	}

	/** Moves the chosen regions to the front, keeping the order within both groups. */
	public static void updateOrder()
	{
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (Integer i : localeOrder) if (selected.contains(i)) order.add(i);
		for (Integer i : localeOrder) if (!selected.contains(i)) order.add(i);
		localeOrder.clear();
		localeOrder.addAll(order);
	}

	/** The setting text: chosen region codes, comma-separated, in order. */
	public static String getLocalesSetting()
	{
		ArrayList<String> codes = new ArrayList<String>();
		for (Integer i : localeOrder) if (selected.contains(i)) codes.add(localeCodes[i]);
		return StringUtils.join(codes, ",");
	}

	/** The chosen regions for showing, e.g. "UK, US, *"; "" when none. */
	public static String getLocalesList()
	{
		return getLocalesSetting().toUpperCase(Locale.US).replace(",", ", ");
	}

	/** Applies the chosen display language (Language.languageCode) to the context's resources. */
	@SuppressWarnings("deprecation")
	public static void applyLocale(Context context)
	{
		if (context == null || StringUtils.isEmpty(Language.languageCode)) return;
		Resources res = context.getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		conf.setLocale(new Locale(Language.languageCode.toLowerCase(Locale.US)));
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	private static int indexOf(String code)
	{
		for (int i = 0; i < localeCodes.length; i++) if (localeCodes[i].equals(code)) return i;
		return -1;
	}
}
