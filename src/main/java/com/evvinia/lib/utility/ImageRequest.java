package com.evvinia.lib.utility;

import android.content.ContentResolver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/** One queued image load: where the image comes from, where it goes, and whom to tell. */
public class ImageRequest
{
	public SyncCallback callback;
	public WeakReference<ImageView> viewRef;
	public String url;
	public String cacheKey;
	/** Passed to FileCache.loadDrawable as forceDownload. */
	public boolean useCache;
	/** Passed to FileCache.loadDrawable as storeLocally. */
	public boolean useNetwork;
	/** Passed to FileCache.loadDrawable as showNotFound. */
	public boolean keepInMemory;
	public ContentResolver resolver;
	public int width;
	public int height;
	/** Queue order among requests of equal priority. */
	long sequence;
}
