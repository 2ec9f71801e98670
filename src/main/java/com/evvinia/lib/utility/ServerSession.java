package com.evvinia.lib.utility;

import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * A web session: requests made through it share cookies (a process-wide CookieManager is
 * installed on first use). slowConnection asks long transfers to pause between blocks;
 * persistentConnection keeps the cloud call counter running.
 */
public class ServerSession
{
	public boolean slowConnection;
	public boolean persistentConnection;

	public ServerSession(Context context)
	{
		synchronized (ServerSession.class) {
			if (CookieHandler.getDefault() == null)
				CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	/** The page text, or null on failure. */
	public String fetchUrl(String url, boolean updateCookies, String encoding)
	{
		return NetUtils.fetchUrl(url, updateCookies, encoding);
	}
}
