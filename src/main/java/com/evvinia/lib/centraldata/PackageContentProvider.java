package com.evvinia.lib.centraldata;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.net.Uri;

/**
 * Base of the app's content provider: holds the authority the manifest declares (also the one
 * res/xml/searchable.xml names) and the MIME base derived from it.
 */
public abstract class PackageContentProvider extends ContentProvider {

	/** The authority before attachInfo runs: the manifest entry uses the same string. */
	public static final String DEFAULT_AUTHORITY = "com.evvinia.lib.shelfapps.provider";

	protected static String authority = DEFAULT_AUTHORITY;
	protected static String mimeTypeBase = "vnd." + DEFAULT_AUTHORITY;
	protected static Uri baseUri = Uri.parse("content://" + DEFAULT_AUTHORITY);
	protected static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private String attachedAuthority = null;

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		if (info != null && info.authority != null) {
			// The first authority when the manifest lists several.
			attachedAuthority = info.authority.split(";")[0];
		}
		super.attachInfo(context, info);
	}

	/**
	 * Takes the authority from the manifest entry. Returns false while none is known.
	 */
	protected boolean initAuthority() {
		if (attachedAuthority == null) return false;
		authority = attachedAuthority;
		mimeTypeBase = "vnd." + authority;
		baseUri = Uri.parse("content://" + authority);
		return true;
	}

	@Override
	public boolean onCreate() {
		return true;
	}
}
