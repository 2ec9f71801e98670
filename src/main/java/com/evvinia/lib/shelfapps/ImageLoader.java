/*
 * Loads item images asynchronously and tracks each ImageView's state in its tag: "<id" means
 * handled (shown or hidden) and ">id" means requested but not yet shown. loadImage marks the view
 * through markRequested, then loadImageDirect queues a request with ImageRequestTracker. On
 * completion the request sends its SyncCallback inside a Message to a handler. displayImage then
 * applies the drawable only if the view's tag still carries the same id. resolveTag compares cache
 * file times, so a newer cached file causes the image to be requested again.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.theme.ThemeManager;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.ImageRequestTracker;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

public class ImageLoader{
	/**
	 * Held weakly. When it is null or has been cleared, requests fall back to
	 * BaseShelfActivity.activeHandler.
	 */
	private WeakReference<Handler> handlerRef = null;
	private int viewMode = 0;
	public boolean enabled;
	public boolean centerCrop = false;
	public boolean showDefaultIcon = true;
	public boolean forceLoad = false;
	public boolean tempFiles = false;
	public int minWidth = 0;
	public int minHeight = 0;
	public boolean ordered = false;
	private boolean debugLog = false;
	/**
	 * Holds the last cache modification time seen for each file name. resolveTag compares against
	 * it to detect a replaced file.
	 */
	private HashMap<String, Long> newestImageTimes = new HashMap<String, Long>();
	
	public ImageLoader(int view_mode, Handler handler){
		viewMode = view_mode;
		setHandler(handler);
		initCache();
		ImageRequestTracker.active = true;
	}
	
	/**
	 * forceLoad overrides everything. centerCrop mode also needs AppInit.showListImages. Otherwise
	 * field descriptor 5's enabled flag decides.
	 */
	private boolean shouldLoadImages(){
		if(forceLoad)return true;
		if(centerCrop && !AppInit.showListImages)return false;
		return AppInit.getFieldDescriptor(5).enabled;
	}

	
	public void startLoader(){
		ImageRequestTracker.active = true;
		ImageRequestTracker.resume();
	}
	
	/**
	 * Only clears the flag. startLoader also calls resume().
	 */
	public void stopLoader(){
		ImageRequestTracker.active = false;
	}
	
	public void setHandler(Handler handler){		
		if(handler == null){
			this.handlerRef = null;
		}
		else{
			this.handlerRef = new WeakReference<Handler>(handler);
		}
	}
	
	public static Drawable getMissingImageDrawable(Context context){

	    return ThemeManager.getThemeDrawable(context, R.attr.myDrawableIconMissingImage, R.drawable.baseline_clear_black_18);
	}
	
	public void initCache(){
		// Failures during init are swallowed.
		try{
			ImageRequestTracker.init();
		}
		catch(Exception ig){
		}
	}
		
	/**
	 * Returns true when the view needs a new request. A tag "<42" with lookupId 57 becomes ">57",
	 * shows the placeholder and returns true. A tag ">57" with 57 returns false. Tags without a
	 * marker, such as "" or "0", are always replaced.
	 */
	public boolean markRequested(ImageView img, long lookupId){
		Object oldTag = img.getTag();
		String oldRef = oldTag == null? "" : oldTag.toString();
		
		// When a newer cached file exists for this same id, resolveTag returns "". That falls into
		// the else branch, so the image is requested again.
		oldRef = resolveTag(oldRef, lookupId);
		if(oldRef.startsWith("<") || oldRef.startsWith(">")){
			String oldId = oldRef.substring(1);
			if(!oldId.equalsIgnoreCase("" + lookupId)){
				if(debugLog)Logger.logDebug("IMAGE", "changing " + oldRef + " to " + lookupId);
				img.setTag(">" + lookupId);
				showPlaceholder(img);
				img.setVisibility(View.VISIBLE);
				img.invalidate();
				return true;
			}
			else{
				if(debugLog)Logger.logDebug("IMAGE", "already requested " + lookupId);
			}
			return false;
		}
		else{
			if(debugLog)Logger.logDebug("IMAGE", "changing " + oldRef + " to " + lookupId);
			img.setTag(">" + lookupId);
			showPlaceholder(img);
			img.setVisibility(View.VISIBLE);
			img.invalidate();
		}			
		return true;
	}
	/**
	 * The "<" marker makes loadImageDirect treat the view as handled, so no request is sent for
	 * it.
	 */
	public void hideImage(ImageView image, long imageId, String url){
		if(debugLog)Logger.logDebug("IMAGE", "not visible " + imageId + ", " + ((url == null || url.length() == 0)? "no uri" : "by settings"));
		image.setTag("<" + imageId);
		image.setImageResource(0);
		image.setVisibility(View.GONE);
	}
	
	public boolean loadImage(Context ctx, ImageView image, String url, long imageId, boolean persistent){
		
		// Returns false only when the image is hidden. It returns true both when a request is
		// queued and when one is already pending.
		if(url == null || url.length() == 0 || !shouldLoadImages()){
			if(debugLog)Logger.logDebug("IMAGE", "not loading " + imageId);
			hideImage(image, imageId, url);
			return false;
		}
		
		if(!markRequested(image, imageId)){
			if(debugLog)Logger.logDebug("IMAGE", "not loaded, already set " + imageId);
			return true;
		}
		else{
			if(debugLog)Logger.logDebug("IMAGE", "request image " + imageId);
			loadImageDirect(ctx, image, url, false, persistent);
			return true;
		}
	}	

	/**
	 * Loads only if the view still exists and its tag is empty, a single character, or carries the
	 * same id; the tag's first character is ignored in that comparison.
	 */
	public void loadIntoView(Context ctx, WeakReference<View> viewRef, String url, long lookupId, boolean ordered, boolean persistent){
		View v = null;
		if(viewRef != null){
			v = viewRef.get();
		}
		if(v != null){
			Object tagObj = v.getTag();
			String oldTag = tagObj == null? "" : tagObj.toString();
			
			//otherwise leave it at the currently set image
			if(oldTag.length() <= 1 || oldTag.substring(1).equalsIgnoreCase("" + lookupId)){
				loadImageDirect(ctx, (ImageView) v, url, ordered, persistent);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private String resolveTag(String old_tag, long lookupId){
		String result = old_tag;		
		if(old_tag.length() <= 1){			
			return result;
		}

		if(old_tag.equals("0")){			
			return result;
		}
		
		if(lookupId > 0 && !old_tag.substring(1).equalsIgnoreCase("" + lookupId)){
			return result;
		}
		
		String fileName = getFileName(old_tag.substring(1));
		long latestImageTime = FileCache.getCacheLastModified(fileName);
		// A time of 0 or less, meaning no cached file, leaves the tag unchanged.
		if(latestImageTime <= 0)return result;
		if(!newestImageTimes.containsKey(fileName)){
			newestImageTimes.put(fileName, latestImageTime);				
		}
		else if(newestImageTimes.get(fileName) < latestImageTime){
			newestImageTimes.put(fileName, latestImageTime);
			
			if(debugLog)Logger.logDebug("IMAGE", "newer image detected " + old_tag);
			//a newer cached file marks the image as not loaded again
			if(lookupId == 0){
				return old_tag.replace("<", ">");
			}
			else{
				result = "";						
			}
			return result;
		}					
		return result;		
	}
	
	public void loadImageDirect(Context ctx, ImageView image, String url, boolean ordered, boolean persistent){
		if(image == null){
			return;
		}
		
		if(!shouldLoadImages()){
			image.setVisibility(View.GONE);
			applyDrawable(image, null);
			
			return;
		}
		Object tag = image.getTag();
		
		// A null tag is treated as "0", so the request loads id 0 from "temp.jpg", or "temp_0.jpg"
		// when tempFiles is set.
		String tagValue = tag == null? "0" : tag.toString();
		tagValue = resolveTag(tagValue, 0);
		if(tagValue.startsWith("<")){
			if(debugLog)Logger.logDebug("IMAGE", "already loaded" + tagValue);
			return;
		}
		
		//<=loaded, 
		//>=not loaded
		long imageId = Long.parseLong(tagValue.replace("<", "").replace(">", ""));
				
		if(debugLog)Logger.logDebug("IMAGE", "set image direct " + imageId);
		showPlaceholder(image);
		
		queueImageRequest(ctx.getContentResolver(), image, url, ordered, persistent, imageId);
	}
		
	public void queueImageRequest(ContentResolver cr, ImageView imgView, String imageUri, boolean ordered, boolean persistent, long imageId){
		final String fileName = getFileName(imageId);
		if(debugLog)Logger.logDebug("IMAGE", "request image direct " + imageId);			
		// The handler is looked up again when the request completes, because setHandler may have
		// replaced it or the weak reference may have been cleared. The Message carries sc as obj.
		final Message msg = new Message();
		Handler h = null;
		if(handlerRef != null){
			h = handlerRef.get();
		}
		if(h == null){
			h = BaseShelfActivity.activeHandler;
		}
		final SyncCallback sc = new SyncCallback(imageId, 10130, fileName, h);
		sc.onComplete = new Runnable(){
			@Override
			public void run(){
				Handler h = null;
				try{
					if(handlerRef != null){
						h = handlerRef.get();
					}
					if(h == null){
						h = BaseShelfActivity.activeHandler;
					}
					
					if(h != null){
						h.sendMessage(msg);
						return;
					}
				}catch (Exception ig) {
				}
				Logger.logVerbose("set image", "source activity not set");
			}
		};
		msg.obj = sc;
		
		//ordered requests take a new priority
		if(!this.ordered && ordered){
			sc.priority = ++ImagePriority.counter;
		}
		else{
			sc.priority = ImagePriority.counter;
		}
		sc.viewRef = new WeakReference<View>(imgView);
		
		// A view that has not been laid out reports 0 for its size, so minWidth and minHeight act
		// as the lower bound.
		int bounds_width = 0;
		int bounds_height = 0;
		if(imgView != null){
			bounds_width = imgView.getWidth();
			bounds_height = imgView.getHeight();
		}
		
		if(bounds_width < minWidth){
			bounds_width = minWidth;
		}
		
		if(bounds_height < minHeight){
			bounds_height = minHeight;
		}
		
		ImageRequestTracker.addImageRequest(imgView, imageId, StringUtils.decode(imageUri), fileName, ordered, AppInit.cacheImages, persistent, sc, cr, false, bounds_width, bounds_height);						
	}
	
	
	/**
	 * Errors, including OutOfMemoryError, are swallowed, and the view keeps whatever it showed
	 * before.
	 */
	public void showPlaceholder(ImageView image){
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		try{
			image.setImageDrawable(getMissingImageDrawable(image.getContext()));
		}catch(OutOfMemoryError mem){
		}catch(Exception ex){
		}
	}
	@SuppressWarnings("unchecked")
	public boolean displayImage(SyncCallback message){
		try{
			if(debugLog)Logger.logVerbose("set image", "" + message.id);
			WeakReference<ImageView> ref = (WeakReference<ImageView>) (WeakReference<?>) message.viewRef;
			if(ref == null){
				if(debugLog)Logger.logDebug("image", "not displaying image (no ref img object)");
				return false;
			}
			
			ImageView img = ref.get();
			if(img == null){
				if(debugLog)Logger.logDebug("image", "not displaying image (no img object)");
				return false;
			}
			
			if(message.errorMessage != null){
				applyDrawable(img, null);
				if(debugLog)Logger.logInfo("Image Load Error", message.errorMessage);
			}
			
			String oldTag = "??";			
			// If the tag cannot be parsed, tag stays -1 for the id comparison below.
			long tag = -1;
			try{
				if(img.getTag() != null){
					oldTag = img.getTag().toString();					
				}
				tag = Long.parseLong(oldTag.replace(">", "").replace("<", ""));
			}catch(Exception ignore){				
			}
			
			if(debugLog)Logger.logVerbose("display image", tag + " / " + img.getTag().toString());
			
			if(message.id != tag){
				if(debugLog)Logger.logDebug("image", "not showing - image " + message.id + ", expecting " + oldTag);
				return false;
			}
			
			if(!centerCrop){
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			if(debugLog)Logger.logDebug("image", "showing - image " + message.id);
			applyDrawable(img, (Drawable)message.drawable);
			return true;
		}catch(Exception ex){
			Logger.logInfo("image set error", ex.getMessage());
		}
		return true;
	}
	
	
	/**
	 * A null drawable hides the view when images are disabled. It also hides the view when
	 * showDefaultIcon is false, and in view mode 2 it then shows the sibling title instead.
	 * Otherwise it shows the missing-image icon. Every path schedules a redraw 500 ms later.
	 */
	private void applyDrawable(ImageView img, Drawable d){
		if(d == null){
			if(!shouldLoadImages()){
				img.setImageResource(0);
				img.setVisibility(View.GONE);
			}
			else if(!showDefaultIcon){
				img.setVisibility(View.GONE);
				if(viewMode == 2){
					View toHide = ((View)img.getParent());
					toHide.findViewById(R.id.listitem_title).setVisibility(View.VISIBLE);
				}
			}
			else{
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				img.setImageDrawable(getMissingImageDrawable(img.getContext()));
				img.setVisibility(View.VISIBLE);
			}
		}
		else{
			if(debugLog)Logger.logDebug("image", "displaying image " + img.getTag());
			img.setScaleType(centerCrop? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			img.setImageDrawable(d);
			img.setVisibility(View.VISIBLE);
			
			((View)img.getParent()).invalidate();
		}
		
		final ImageView fimg = img;
		img.postDelayed(new Runnable(){
			@Override
			public void run(){
				fimg.invalidate();
			}
		}, 500);
		
	}
	
	/**
	 * With tempFiles set, id 42 gives "temp_42.jpg". Otherwise it gives "42.jpg", and id 0 gives
	 * "temp.jpg".
	 */
	public String getFileName(long id){
		if(tempFiles)return "temp_" + id + ".jpg";
		return (id == 0? "temp" : "" + id) + ".jpg";
	}
	
	/**
	 * Follows the same naming rules as the long overload, for ids already held as text.
	 */
	public String getFileName(String id){
		if(tempFiles)return "temp_" + id + ".jpg";
		return (id.equals("0")? "temp" : "" + id) + ".jpg";
	}
	
	public static Drawable getDropdownIconDrawable(Context context){
		return ThemeManager.getThemeDrawable(context, R.attr.myDrawableIconDropdown, R.drawable.baseline_expand_more_black_18);
	}
	
}
