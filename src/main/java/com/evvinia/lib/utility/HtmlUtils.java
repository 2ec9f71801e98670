package com.evvinia.lib.utility;

/** Page text clean-up before the lookup parsers' regular expressions run. */
public class HtmlUtils
{
	/** Drops carriage returns and turns non-breaking spaces into plain spaces; tags, scripts, tabs and newlines stay. */
	public static String cleanPage(String page)
	{
		if (page == null) return null;
		return page.replace("\r", "").replace("&nbsp;", " ").replace('\u00a0', ' ');
	}
}
