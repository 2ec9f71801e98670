package com.evvinia.lib.utility;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Queue of image loads: while active, up to MAX_RUNNING ImageLoadTasks run at once, the
 * request whose callback has the highest priority first (equal priorities in arrival order);
 * each finished task releases its request and the next one starts.
 */
public class ImageRequestTracker
{
	public static boolean active = true;
	private static final int MAX_RUNNING = 3;
	private static int running = 0;
	private static long sequence = 0;
	private static final PriorityQueue<ImageRequest> queue = new PriorityQueue<ImageRequest>(16, new Comparator<ImageRequest>() {
		public int compare(ImageRequest a, ImageRequest b)
		{
			long pa = a.callback != null ? a.callback.priority : 0;
			long pb = b.callback != null ? b.callback.priority : 0;
			if (pa != pb) return pa > pb ? -1 : 1;
			return a.sequence < b.sequence ? -1 : (a.sequence == b.sequence ? 0 : 1);
		}
	});

	/** Drops every queued request. */
	public static synchronized void init()
	{
		queue.clear();
	}

	/** Starts queued requests while active and below the running limit. */
	public static synchronized void resume()
	{
		while (active && running < MAX_RUNNING && !queue.isEmpty()) {
			ImageRequest rr = queue.poll();
			running++;
			try {
				new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rr);
			} catch (Exception e) {
				running--;
				Logger.logVerbose("image", "start load error: " + e.getMessage());
			}
		}
	}

	/** Called when a request's task has finished; starts the next one. */
	public static synchronized void release(ImageRequest request)
	{
		if (running > 0) running--;
		resume();
	}

	public static void addImageRequest(ImageView view, long id, String url, String cacheKey, boolean ordered, boolean storeLocally, boolean persistent,
			SyncCallback callback, ContentResolver resolver, boolean forceDownload, int width, int height)
	{
		ImageRequest rr = new ImageRequest();
		rr.viewRef = new WeakReference<ImageView>(view);
		rr.url = url;
		rr.cacheKey = cacheKey;
		rr.useCache = forceDownload;
		rr.useNetwork = storeLocally;
		rr.keepInMemory = persistent;
		rr.callback = callback;
		rr.resolver = resolver;
		rr.width = width;
		rr.height = height;
		synchronized (ImageRequestTracker.class) {
			rr.sequence = ++sequence;
			queue.add(rr);
		}
		resume();
	}
}
