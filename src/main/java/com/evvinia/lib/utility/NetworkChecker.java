/*
 * Reads the active network's NetworkCapabilities from ConnectivityManager and answers yes/no
 * checks on them; each check looks the capabilities up afresh through caps and answers false when
 * that gives null.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** The state of the active network, from ConnectivityManager. Every check answers false without one. */
public class NetworkChecker
{
	/**
	 * Null when the service is absent, no network is active, or anything throws (a null context,
	 * for one), so callers need only a null check.
	 */
	private static NetworkCapabilities caps(Context context)
	{
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isConnected(Context context)
	{
		NetworkCapabilities c = caps(context);
		return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	public static boolean isWifi(Context context)
	{
		NetworkCapabilities c = caps(context);
		return c != null && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
	}

	public static boolean isMobile(Context context)
	{
		NetworkCapabilities c = caps(context);
		return c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
	}

	public static boolean isRoaming(Context context)
	{
		NetworkCapabilities c = caps(context);
		// A network that lacks NOT_ROAMING counts as roaming.
		return c != null && !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
	}

	public static boolean isMetered(Context context)
	{
		NetworkCapabilities c = caps(context);
		return c != null && !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
	}

	/** Wi-Fi/Ethernet, or a link reporting at least 1 Mbit/s down. */
	public static boolean isFast(Context context)
	{
		NetworkCapabilities c = caps(context);
		// isWifi repeats the lookup; a cellular link reporting 999 kbps is not fast, while 1000
		// kbps is.
		return c != null && (isWifi(context) || c.getLinkDownstreamBandwidthKbps() >= 1000);
	}
}
