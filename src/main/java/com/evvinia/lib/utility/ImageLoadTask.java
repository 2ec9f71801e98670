package com.evvinia.lib.utility;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/** AsyncTask to load images in the background and execute logic once done.
 * <p> Load image from cache or network, and attach to view if the task is in the view tag.
 * Execute callback methods if necessary. Release request object regardless of failure or success.</p>
 * 
 */

public class ImageLoadTask extends AsyncTask<ImageRequest, Void, SyncCallback>
{
	
	/**
	 * Set in doInBackground and read in onPostExecute; an AsyncTask runs only once, so each task
	 * carries one request.
	 */
	private ImageRequest request = null;

    /** Load image - use cache, network.*/
	@Override
	protected SyncCallback doInBackground(ImageRequest... imagerequests)
	{
        // Placeholders so the error log can still print if loading fails before the id and tag are
        // read; a "??" tag also means the view is untagged.
        String idstring = "??";
        String tagstring = "??";
		// get request
		ImageRequest rr = imagerequests[0];
		request = rr;
		if (rr != null)
		{
            try {
                // get request info
                SyncCallback cb = rr.callback;
                // A blank callback still carries the drawable to onPostExecute when the caller
                // gave none.
                if (cb == null)
                    cb = new SyncCallback(0L,0,null,null);
                idstring = "" + cb.id;

                ImageView iv = rr.viewRef != null ? rr.viewRef.get() : null;
                Object tag = iv != null ? iv.getTag() : null;
                tagstring = tag != null ? tag.toString() : "??";

                if (iv == null && rr.callback == null)
                {
                    Logger.logDebug("image", "not loading - image " + cb.id + ", missing view+info");
                    return cb;
                }

                // check that the image request is still valid, and not cancelled by a new request
                if (!tagstring.equalsIgnoreCase("??"))
                {
                    // A plain tag is the URL the view now wants; if it differs, only a caller
                    // callback keeps the load going. A tag starting with < is a finished id and
                    // stops it; > is pending and loads.
                    if (!tagstring.startsWith("<") && !tagstring.startsWith(">"))
                    {
                        if (!tagstring.equals(rr.url) && rr.callback == null)
                        {
                            return cb;
                        }
                    }
                    else
                    {
                        if (tagstring.startsWith("<"))
                        {
                            return cb;
                        }
                    }
                }

                // set cache key
                if (rr.cacheKey == null)
                    rr.cacheKey = FileCache.getBaseName(rr.url);

                // load from cache or network
                cb.extra = null;
                cb.drawable = FileCache.getInstance().loadDrawable(rr.url, rr.cacheKey, rr.useCache, rr.useNetwork, rr.keepInMemory, rr.resolver, rr.width, rr.height);
                return cb;
            }

            catch (Exception t) {
                // Logging failures are swallowed too; the null result makes onPostExecute skip the
                // view and callback but still release the request.
                try {
                    Logger.logDebug("image", "queue - load error " + idstring + ", " + tagstring + ", " + t.getMessage());
                } catch (Exception ex) {
                }
            }
		}
		// image or request object missing
		return null;
	}
	
	@Override
	protected void onPreExecute()
	{
		// nothing
	}

    /** Attach loaded image to view. Execute callback method. Release request object.*/
	@Override
	protected void onPostExecute(SyncCallback cb)
	{
		ImageRequest rr = request;
		// only with a request and a callback
		if (rr != null && cb != null)
		{
			try {
				Drawable drawable = (Drawable)cb.drawable;
				if (drawable != null)
				{
					// make sure view not cleaned up - recycled, and GCed
					ImageView iv = rr.viewRef.get();
					if (iv != null)
					{
						// set image into view
						Object tag = iv.getTag();
						String tagstring = tag != null ? tag.toString() : "";
						if (tag != null && tag.equals(request.url))
							iv.setImageDrawable(drawable);
						// Marks the id finished, e.g. >42 becomes <42, so later tasks for it stop
						// at the < check.
						if (tagstring.equals(">" + cb.id))
							iv.setTag(tagstring.replace(">", "<"));
					}
				}
				// do callback if necessary
				cb.notifyListener();
			}
			catch (Exception t) {}
		}
		// release request
		ImageRequestTracker.release(request);
	}
}
