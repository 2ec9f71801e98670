package com.evvinia.lib.utility;

import android.content.Context;

/** Holds the web session an activity's lookups and cloud calls share. */
public class ContextHolder
{
	public ServerSession session;

	public ContextHolder()
	{
	}

	public ContextHolder(Context context)
	{
		session = new ServerSession(context);
	}
}
