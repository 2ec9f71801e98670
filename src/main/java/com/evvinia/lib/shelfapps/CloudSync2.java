/*
 * Keeps the local shelf items, held by a ShelfSyncManager, in step with a cloud server reached
 * through ServerSession and CloudSync.sendCloudRequest. runSync fetches the remote item lists and
 * lets the local store resolve them into SyncAction entries. It then walks the entries and, by
 * each entry's primary and secondary codes, deletes, downloads or uploads item data and images.
 * Progress, state changes, errors and the end of a run go to an optional Android Handler as
 * numbered messages, and public fields expose the counters and the current item. A static flag
 * shared by all instances lets one run proceed at a time; runSyncInline and startAsync call
 * resetState first, and needsSync and canSync decide from stored timestamps and counts whether a
 * run is due.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.os.Handler;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudResponse;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.CursorUtils;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.HexEncoder;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.NetUtils;
import com.evvinia.lib.utility.NetworkChecker;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

    public class CloudSync2 {
    	/**
    	 * Guards the check-and-set of syncRunning in runSync so two threads cannot both start a
    	 * run; the flag is cleared in runSync's finally block.
    	 */
    	private static final Object syncLock = new Object();
    	private Context context;
    	/**
    	 * Static, so a run in any instance makes runSyncInline, resetState, canSync and runSync in
    	 * every other instance back off until it ends.
    	 */
    	private static boolean syncRunning = false;
    	/**
    	 * Carries each cloud request and is either built by the first constructor or passed in.
    	 * The item loop and the image download pause between calls when it is null or reports
    	 * slowConnection.
    	 */
    	private ServerSession worker = null;
    	
        /**
         * Sent together with minorState as "major/minor" in message 10241. It starts at 500,
         * resetState sets it to 503, and runSync leaves it unchanged.
         */
        public int majorState = 500;
        /**
         * runSync moves it to 501 while fetching lists and to 502 while handling items.
         * reportError and the already-running path set 3, and the finally block sets 2 unless it
         * is already 3.
         */
        public int minorState = 0; 
       
        /**
         * processedCount is the 1-based index of the item being handled and totalCount is the
         * number of items the run will handle; resetState puts them back to 0 and 100.
         */
        public int processedCount = 0;
        public int totalCount = 100;
        
        public SyncAction currentItem = null;
        // error message to show
        public String errorMessage = "";
        /**
         * Filled by needsSync with the translated reason a sync is due, or emptied when none is;
         * the return value of needsSync follows it.
         */
        public String statusText = "";

        private Thread syncThread = null;
        private Handler handler = null;
        
    	/**
    	 * Caps how many resolved actions one run handles, with 0 meaning no cap. runSyncInline
    	 * sets 100 and runSync clears it after reading, so the cap holds for one run.
    	 */
    	private int itemLimit = 0;

    	/**
    	 * Builds, resolves and applies the sync action lists, and holds the stopRequested flag
    	 * that runSync checks between steps.
    	 */
    	public final ShelfSyncManager localStore;

        /**
         * Only the first error of a run is recorded: once errorMessage is set, later calls just
         * log. Release builds store a fixed generic text, while debug builds keep the detailed
         * text and print a stack trace. The error is then sent as status and as message 14008.
         * minorState goes to 3, which runSync's finally keeps, and a stop is requested so the item
         * loop ends at its next check.
         */
        private void reportError(String errorMessage)
        {
    		Logger.logDebug("Cloud", "cloud error: " + this.errorMessage.isEmpty() + " >> " + errorMessage);
        	if (this.errorMessage.isEmpty()) {
        		this.errorMessage = "Cloud call failed";
        		if (AppConfig.debugBuild) {
        			this.errorMessage = errorMessage; // for debugging only
        			(new Exception(errorMessage)).printStackTrace();
        		}
                notifyStatus(this.errorMessage);
                sendMessage(14008, this.errorMessage, null);

                setMinorState(3);
                requestStop(false);
        	}
        }
        
        /**
         * Status text goes out as message 14006; requestStop reuses the same code with a null text
         * and data attached.
         */
        private void notifyStatus(String str)
        {
            sendMessage(14006, str, null);
        }
        
        /**
         * Every state change is logged and sent as message 10241 with text such as "503/502".
         */
        private void setMinorState(int newState)
        {
        	minorState = newState;

            Logger.logDebug("Cloud", "change minor state: " + minorState);
            sendMessage(10241, majorState + "/" + minorState, null); 
        }

        
        /**
         * Creates its own ServerSession for the given context.
         */
        public CloudSync2(Context context)
        {
        	this.context = context;
        	this.localStore = new ShelfSyncManager(context);
        	worker = new ServerSession(context);
        }
        /**
         * Uses the supplied session; the pauses between server calls treat a null session like a
         * slow one.
         */
        public CloudSync2(Context context, ServerSession worker)
        {
        	this.context = context;
        	this.localStore = new ShelfSyncManager(context);
        	this.worker = worker;
        }
        
        
        /**
         * A null handler turns every later sendMessage into a no-op, and release sets it back to
         * null.
         */
        public void setHandler(Handler h)
        {
        	this.handler = h;
        }

        /**
         * The handler is read into a local once, so a release that nulls the field between the
         * check and the use does not matter. Each message is wrapped in a SyncCallback with its
         * code, text and handler, has its data attached, and is handed off by finish().
         */
        private void sendMessage(int m, String status, Object data) {
        	Handler h = this.handler;
        	if (h == null) return;
            SyncCallback args = new SyncCallback(0L, m, status, h);
            args.data = data;
            args.finish();        	
        }        	

        /**
         * Only raises localStore.stopRequested and signals the handler. A cloud call already in
         * progress finishes, and runSync stops at its next stopRequested check.
         */
        public void requestStop(boolean wait)
        {
            Logger.logDebug("Cloud", "stop requested");
            localStore.stopRequested = true;

            sendMessage(14006, null, "[*[stp]*]");
        }

        /**
         * Shorthand for a request without a file body.
         */
        private String[] callCloud(String callString, String[] replacements, String[] replacement_data)
        {
        	return callCloud(callString, replacements, replacement_data, null);
        }
        /**
         * Returns the response lines, or null after reportError when the request fails. The error
         * text falls back to the translated broken-connection string when the server gave none.
         * Callers treat null as failure, and because reportError records only the first error,
         * later failures in the same run keep the first message.
         */
        private String[] callCloud(String callString, String[] replacements, String[] replacement_data, File filePostBody)
        {
        	CloudResponse response = CloudSync.sendCloudRequest(callString, replacements, replacement_data, worker, filePostBody);
        	if (response.success == false)
        	{
        		reportError(response.errorText.isEmpty() ? Language.getTranslation(context, R.string.error_con_broken_connection) : response.errorText);
        		return null;
        	}   
        	response.message.isEmpty();
        	
        	return response.lines;
        }
       
        /**
         * Makes two calls in order. The first clears the store's remote item list, passing the
         * line count, and rebuilds it from each non-empty line. The second passes each non-empty
         * line to forceImageUpload. If either call fails it returns false, with the error already
         * reported by callCloud.
         */
        private boolean fetchItemLists(boolean maintain_limit)
        {
        	String query;
        	String[] results;
        	
        	query = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=regld&id=0";

        	results = callCloud(query, null, null);
        	if (results == null) return false;
        	
        	localStore.clearRemoteItems("" + results.length);
        	for (int i=0;i<results.length;i++)
    		{
        		if (results[i].isEmpty()) continue;
        		// load remote list data
        		localStore.parseRemoteItem(results[i]);
    		}

        	query = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=regli&id=0";

        	results = callCloud(query, null, null);
        	if (results == null) return false;
        	for (int i=0;i<results.length;i++)
    		{
        		if (results[i].isEmpty()) continue;
                localStore.forceImageUpload(results[i]);
    		}
        	
        	return true;
        }
        
        /**
         * Stops any run and drops the handler, the thread and the context, so no further messages
         * are sent.
         */
        public void release()
        {
        	requestStop(true);
        	
        	handler = null;
        	syncThread = null;
        	
        	context = null;
        }
        
        /**
         * Runs a sync on the caller's thread with flags 51 and createEmpty true, capped at 100
         * items. Returns false when a run is active or resetState refuses; otherwise returns true
         * only when the run recorded no error.
         */
        public boolean runSyncInline()
        {
        	if (syncRunning) return false;
        	if (!resetState()) return false;

        	Logger.logInfo("Cloud", "start sync in line");
        	// limit the number of items handled in this run
        	itemLimit = 100;
        	runSync(51, true);
        	return errorMessage.isEmpty();
        }

        /**
         * If a sync is already running, resetState leaves its state alone. The new thread then
         * ends in runSync with the error state and the end message, without touching the active run.
         */
        public Thread startAsync(final int flags, final boolean createEmpty)
        {
        	resetState();
    		Logger.logDebug("Cloud", "start threaded async");
        	syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
            		runSync(flags, createEmpty);
                }
            });
        	syncThread.start();
        	
        	return syncThread;
        }
        
        /**
         * Runs on the caller's thread or the thread from startAsync. Only one run at a time
         * process-wide, guarded by the static syncRunning flag. A call that finds a run active ends
         * at once in the error state. Otherwise any failure goes through reportError, and the finally block
         * always clears the flag and sends the end messages.
         */
        private void runSync(final int flags, final boolean createEmpty)
        {
            // flags packs two values: the low four bits are the schedule and the rest are detail
            // bits. For flags 0x93 (147), schedule is 3 and detailsOnly is 0x90, whose 0x80 bit
            // sets allowLinked. runSyncInline's 51 gives schedule 3, detailsOnly 48 and
            // allowLinked false.
            int schedule = flags % 16;
        	int detailsOnly = flags - schedule;
        	// Read once at the start and passed to applyActions for the whole run.
        	String syncTime = AppInit.lastCloudSyncTimestamp;
        	
            boolean allowLinked = (detailsOnly & 0x80) != 0;

            synchronized (syncLock)
            {
                if (syncRunning)
                {
                    // Only this call ends, with the error state and the end message for its screen.
                    Logger.logDebug("Cloud", "sync already running");
                    if (errorMessage.isEmpty()) errorMessage = "Cloud call failed";
                    setMinorState(3);
                    sendMessage(10242, "", null);
                    return;
                }

                syncRunning = true;
            }

        	try
        	{
                setMinorState(501);
	       		Logger.logDebug("Sync", "get items " + schedule + "," + detailsOnly + "," + allowLinked + ","+createEmpty);
	       		
	       		// add all items to local store list
	       		localStore.refreshLocalItems(createEmpty);
	         	// The stop flag only picks the message thrown here. When callCloud has already
	         	// reported the failure, the catch block's reportError just logs this text, because
	         	// only the first message is kept.
	         	if (!fetchItemLists(createEmpty)) {
	           		if (localStore.stopRequested) {
	           			throw new Exception("Action Stopped");
	           		}
	         	
	           		throw new Exception("Cannot query items");
	         	}
	         	
	         	// takes all lists and creates list 
	         	ArrayList<SyncAction> syncList = localStore.resolveSyncActions(createEmpty, true);
	       		
	       		if (localStore.stopRequested) {
	       			throw new Exception("Action Stopped");
	       		}
	       		// A null list from resolveSyncActions ends the run; the stop check comes first so
	       		// a requested stop is reported as such.
	       		if (syncList == null) throw new Exception("Sync failed");

              	// limitActions receives the larger of refreshInterval and shelfCount; for example
              	// 20 and 50 give 50.
              	int maxItems = Math.max(AppPrefs.refreshInterval, AppPrefs.shelfCount);
              	localStore.limitActions(syncList, maxItems);
              	
          		// applyActions returns a string that is stored with setLastCloudSyncTs only after
          		// every selected item has been handled.
          		String localActionQuery = localStore.applyActions(syncList, syncTime, schedule, true, true, true, allowLinked, createEmpty);
        		
          		// With itemLimit set, only the first itemLimit entries are handled, and each step
          		// checks AppInit.isNetworkAllowedCloudSync instead of plain connectivity. For 250
          		// entries and a limit of 100, items 0 to 99 run, and itemLimit is cleared so the
          		// next run is uncapped.
          		int useNetworkCount = syncList.size();
          		boolean useNeg = false;
          		if (this.itemLimit>0) {
          			useNeg = true;
          			if (useNetworkCount > this.itemLimit)
            			useNetworkCount = this.itemLimit;  

          			this.itemLimit=0;
            	}
          		
          		totalCount = useNetworkCount;
          		
          		processedCount = 0;
		       	setMinorState(502);
 	       		
				// send a progress update every progressStep items
				int progressStep = totalCount / 200;
				if (progressStep <1) progressStep=1;
				if (progressStep >=10) progressStep=10;
			 
		       // The network is checked before each item, so losing the connection ends the run
		       // through the catch block, with earlier items already handled.
		       for (int i=0;i< useNetworkCount;i++)
               {
		    	   if (useNeg) {
		    		   if (!AppInit.isNetworkAllowedCloudSync(context)) {
	             	    	throw new Exception("connection dropped");
	             	    }
		    	   }
		    	   else {
	        	    	if (!NetworkChecker.isConnected(context)) {
	        	    		throw new Exception("connection dropped");
	        	    	}
		    	   }           	   

            	   	SyncAction item = syncList.get(i);

               		Logger.logDebug("Sync", "sync item " + item.toLogString());
	           		// Set before any work on the item, so after a failure both still describe the
	           		// item that failed.
	           		processedCount = i + 1;
	           		currentItem = item;
					if (i % progressStep == 0 )
	           			sendMessage(14018,null,null);

	           		// Deleting local data also removes the image, so secondaryCode is set to 10 to
	           		// skip the image-delete branch for this item.
	           		if (item.primaryCode == 13)
	           		{
	               		notifyStatus("delete local data " + item.describe());
	               		String deletedOk;
	               		if (item.remote == null) deletedOk = "";
	               		else deletedOk = item.remote.modified;
	               		// Each branch signals failure by a false return or by throwing; either way
	               		// the run ends through the catch block and later items are skipped.
	               		if (!localStore.deleteItem(item.local.id, deletedOk)) {
	               			throw new Exception("failed to delete local data");
	               		}
	               		item.secondaryCode = 10; // accomplished the image delete already
	           		}
	           		// this has to be done last, as we need it to delete the local data
	           		if (item.secondaryCode == 13)
	           		{
	               		notifyStatus("delete local image " + item.describe());
	               		// Besides removing the file, checkLocalImage clears the item's image flag
	               		// in the store and resets actionCode and secondaryCode.
	               		if (!checkLocalImage(item, item.local.id)) {
	               			throw new Exception("failed to delete local image");
	               		}
	           		}
	           		
	           		if (item.primaryCode == 14)
	           		{
	               		notifyStatus("delete remote data " + item.describe());
	               		String deletedOk;
	               		if (item.local == null) deletedOk = "";
	               		else deletedOk = item.local.modified;
	               		// Remote data deletion goes through updateRemoteModified with the local
	               		// modified value, or an empty one when the item has no local record.
	               		if (!updateRemoteModified(item.remote.id, deletedOk)) {
	               			throw new Exception("failed to delete remote data");
	               		}
	               		item.secondaryCode = 10; // accomplished the image delete already
	           		}
	           		// this has to be done last, as we need it to delete the remote data
	           		if (item.secondaryCode == 14)
	           		{
	               		notifyStatus("delete remote image " + item.describe());
	               		String  deletedOk;
	               		// do not delete active cloud image
	               		if (item.local != null && item.local.timestamp < 0)
	               			deletedOk = "" + item.local.timestamp;
               			else
	               			deletedOk = "";
	               		// A negative local timestamp is sent as the dm value, for example -5 sends
	               		// "-5"; otherwise dm stays empty.
	               		if (!deleteRemoteImage(item.remote.id, deletedOk)) {
	               			throw new Exception("failed to delete remote image");
	               		}
	           		}
	           		// needs to be after local deletion
	           		if (item.primaryCode == 11)
	           		{
	               		notifyStatus("update local data " + item.describe());
	               		// After a successful download, resyncItem recomputes the item's codes when
	               		// item.detail is set, and the secondary checks below read the codes after
	               		// that.
	               		if (downloadRemoteData(item)) {
	               			resyncItem( schedule, allowLinked, item);
	               		}
	               		else {
	               			throw new Exception("failed to update local data");
	               		}
	           		}
	           		// needs to be after local deletion
	           		if (item.secondaryCode == 11)
	           		{
	               		notifyStatus("update local image " + item.describe());
	               		// downloadRemoteImage returns false for an empty or malformed reply, which
	               		// ends the run here like a thrown error.
	               		if (!downloadRemoteImage(item, item.remote.id)) {
	               			throw new Exception("failed to retrieve remote image");
	               		}
	           		}
	           		
	           		// needs to be after remote deletion
	           		if (item.primaryCode == 12)
	           		{
	               		notifyStatus("update remote data " + item.describe());
	               		if (pushRemoteData(item)) {
	               			resyncItem( schedule, allowLinked, item);
	               		}
	               		else {
	               			throw new Exception("failed to update remote data");
	               		}
	           		}
	           		// needs to be after remote deletion
	           		if (item.secondaryCode == 12)
	           		{
	               		notifyStatus("update remote image " + item.describe());
	               		// uploadImage rethrows its own errors, so a missing cache file ends the
	               		// run with "File not found".
	               		if (!uploadImage(item)) {
	               			throw new Exception("failed to update remote image");
	               		}
	           		}

	           		// pause between server calls
	           		if (worker == null || worker.slowConnection) 
	           			StringUtils.sleep(100L);
	           		
	           		// Checked after each item, so a stop request lets the current item finish
	           		// first.
	           		if (localStore.stopRequested) {
	           			throw new Exception("Action Stopped");
	           		}
               }

		       // Reached only when every selected item succeeded, so the sync time and the
		       // applyActions string are stored only then.
		       ShelfPreferences.recordCloudSyncTime(context);
		       ShelfPreferences.setLastCloudSyncTs(context, localActionQuery);

    		} catch (Exception exception) {
        		// Every failure ends here, including a requested stop; the message is kept only if
        		// no earlier error was recorded.
        		reportError("Update Failed " + exception.getMessage());
        		exception.printStackTrace();
            } finally {
            	// Cleared before the end messages are sent, so a receiver reacting to 10242 is not
            	// refused by the running flag.
            	syncRunning = false;
        		try {
        			Logger.logDebug("sync", "finished TS = " + AppInit.lastCloudSyncTimestamp);

            		// Errors from the cloud count request are ignored, so they cannot replace the
            		// run's result or block the end messages.
            		CloudSync.fetchCloudCountAsync(worker);
        		} catch (Exception e1) {
        		}

        		syncThread = null;

            	// signals the end of the process
        		if (minorState!=3) 
        			setMinorState(2);
        		sendMessage(10242, "", null);
            } 			
        }
        
        /**
         * Refuses while a run is active and leaves that run's fields untouched. Otherwise it
         * resets the local store, the counters and the error, and sends 14016.
         */
        private boolean resetState()
        {
        	if (syncRunning) return false;

            localStore.reset();
            	
            majorState = 503;
            minorState = 0;
            errorMessage = "";
            processedCount = 0;
            totalCount = 100;
                
            currentItem = null;
                
            sendMessage(14016, "", "");
            return true;
        }
        
        /**
         * Returns true with a translated reason in statusText when a sync is due. It checks in
         * this order: a count mismatch; a never-synced device with any stored timestamp; one side
         * having a timestamp the other lacks; a cloud or device timestamp newer than the last
         * sync; differing device and cloud timestamps; a newer local shelf timestamp; and a last
         * sync older than 24 hours. Timestamps are compared as strings. If a step throws,
         * statusText keeps its earlier value and decides the result.
         */
        public boolean needsSync() {
        	try {
	        	String tsCloud = AppPrefs.brandName;
	        	String tsCloudShelf = AppPrefs.appSecret;
	        	
	        	String tsLocal = AppPrefs.appVersion;
	        	String tsLocalShelf = AppPrefs.appTitle;

        		Logger.logDebug("Cloud", "check-sync, rem:" + tsCloud + "/" + tsCloudShelf + ", loc: " + tsLocal + "/" + tsLocalShelf + " vs " + AppInit.lastCloudSyncTimestamp);
	        	
	        	// newest of the two cloud timestamps
	        	String tsChosen;
	        	// tsChosen is the lexicographically larger of the two values. An empty
	        	// tsCloudShelf never compares greater, so tsCloud is kept, and on equal values
	        	// tsCloud is kept as well.
	        	if (tsCloudShelf.compareTo(tsCloud)>0) tsChosen = tsCloudShelf;
	        	else tsChosen = tsCloud;
        		
        		int items = AppPrefs.shelfCount;
        		int itemsMin = AppPrefs.shelfOffset;
        		int itemMax = AppPrefs.refreshInterval;
        		// shelfOffset is capped only when refreshInterval is positive and there is no
        		// license. For shelfCount 5, shelfOffset 8 and refreshInterval 6, the cap is
        		// max(5, 6) = 6 and shelfOffset becomes 6. Since 6 differs from 5, a sync is due
        		// with a difference of 1.
        		if (itemMax > 0 && !AppPrefs.isLicensed()) {
        			itemMax = Math.max(items, itemMax);
        				
        			if (itemsMin > itemMax) itemsMin = itemMax;
        		}
        		
        		String str = "";
            	if (itemsMin != items) { 
                	str = Language.getTranslation(context, R.string.cloud_sync_reason_counts) + " " + Math.abs(itemsMin - items);
                	statusText = str;
                	return true;
            	}
	        	
	        	// A device that has never synced needs a sync only when the cloud or the device
	        	// has a timestamp; with both empty it falls through and returns false.
	        	if (AppInit.lastCloudSyncTimestamp.isEmpty()) {
            		if (!tsChosen.isEmpty() || !tsLocal.isEmpty()) {
                    	str = Language.getTranslation(context, R.string.cloud_sync_reason_first);
                    	statusText = str;
                    	return true;
                	}
	        	}
	        	else
	        	{
	        		if (tsCloud.isEmpty() && !tsLocal.isEmpty()) {
	                	str = Language.getTranslation(context, R.string.cloud_sync_reason_device_first);
	                	statusText = str;
                    	return true;
	            	}

	        		if (!tsCloud.isEmpty() && tsLocal.isEmpty()) {
	                	str = Language.getTranslation(context, R.string.cloud_sync_reason_cloud_first);
	                	statusText = str;
                    	return true;
	            	}

	        		if (!tsCloudShelf.isEmpty() && tsLocalShelf.isEmpty()) {
	                	str = Language.getTranslation(context, R.string.cloud_sync_reason_cloud);
	                	statusText = str;
                    	return true;
            		}
	        		
	        		if (!tsChosen.isEmpty() && AppInit.lastCloudSyncTimestamp.compareTo(tsChosen)<0) {
	                	str = Language.getTranslation(context, R.string.cloud_sync_reason_cloud);
	                	statusText = str;
                    	return true;
	            	}

	        		if (!tsLocal.isEmpty() && AppInit.lastCloudSyncTimestamp.compareTo(tsLocal)<0) {
	                	str = Language.getTranslation(context, R.string.cloud_sync_reason_device);
	                	statusText = str;
                    	return true;
	            	}

	        		// Any difference between the device and cloud timestamps asks for a sync: the
	        		// device reason when tsLocal is lower and the cloud reason when it is higher.
	        		// Equal values fall through.
	        		if (!tsLocal.isEmpty() && !tsCloud.isEmpty()) {
	        			if (tsLocal.compareTo(tsCloud)<0) {
	        				str = Language.getTranslation(context, R.string.cloud_sync_reason_device);
		                	statusText = str;
	                    	return true;
		            	} else 	if (tsLocal.compareTo(tsCloud)>0) {
		            		str = Language.getTranslation(context, R.string.cloud_sync_reason_cloud);
		                	statusText = str;
	                    	return true;
		            	}
	        		}
	        		
	        		// This check and the 24-hour check below use AppInit.lastCloudSync, not
	        		// lastCloudSyncTimestamp.
	        		if (!tsLocalShelf.isEmpty() && AppInit.lastCloudSync.compareTo(tsLocalShelf)<0) {
	                	str = Language.getTranslation(context, R.string.cloud_sync_reason_device);
	                	statusText = str;
                    	return true;
	        		}
	

	        		// A last sync whose formatted string sorts before the moment 24 hours ago
	        		// triggers the time reason.
	        		Calendar c = Calendar.getInstance();
    	    		c.add(Calendar.HOUR, -24);
    	    		String v = DateFormats.formatTimestamp(c.getTimeInMillis());// 24 hours ago

    	    		if (AppInit.lastCloudSync.compareTo(v)<0) {
	                	str = Language.getTranslation(context, R.string.cloud_sync_reason_time);
	                	statusText = str;
                    	return true;
            		}
	        	}
                statusText = "";
        	} catch (Exception e) {
        		Logger.logDebug("cloud", "Get cloud used failed: " + e.getMessage());
        	}
        	return (!statusText.isEmpty());
        }

        /**
         * The reply lines are not read: any non-null reply counts as success, and a failed call
         * throws instead of returning false.
         */
        private boolean deleteRemoteImage(long id, String ts) throws Exception
        {
    		String query;
    		String[] results;

    		query = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=regdi&id={id}&dm={modified}";
			results = callCloud(query, new String[] {"{id}", "{modified}"}, new String[] {"" + id, ts});
			if (results == null) throw new Exception("failed to delete remote image");
    		
    		return true;
        }

        /**
         * Removes id.jpg from the default folder unless AppInit.alwaysKeepImages is set; the &&
         * chain tries deletion only when the file exists. Succeeds when setItemFlag(id, false)
         * succeeds, and otherwise only when the file was deleted.
         */
        private boolean checkLocalImage(SyncAction item, long id) throws Exception
        {
        	String fullDest = ShelfStorage.getDefaultFolder();
        	String currentFilename = id + ".jpg";
        	
        	// remove the image file unless images are kept
        	boolean deleted = FileCache.fileExists(fullDest, currentFilename) && !AppInit.alwaysKeepImages && FileCache.deleteFileIn(fullDest, currentFilename);

    		// DB update
    		boolean success = localStore.setItemFlag(id, false) ? true : deleted;

        	// Do this no matter what
    		item.actionCode = 4;
    		item.secondaryCode = 10;
        	
        	return success;
        }

        /**
         * Uploads the cached id.jpg in two calls. The first clears the old remote image with an
         * empty dm value; the second sends the file as the request body with its size and
         * last-modified time. Any failure is logged and rethrown, so runSync ends the run.
         */
        private boolean uploadImage(SyncAction item) throws Exception
        {
        	String callString;
        	String[] results;
        	
        	try {
	        	long id = item.local.id;
            	String cacheFilename = id + ".jpg";
            	File imageFile = FileCache.getCacheFile(cacheFilename);
            	
            	if (!imageFile.exists()) throw new Exception("File not found");
            
            	// get file to upload
            	long modified = imageFile.lastModified();
            	long size = imageFile.length();
            	
            	// Message 14017 carries the file name as text and the byte size as data before the
            	// transfer starts.
            	sendMessage(14017, cacheFilename, Long.valueOf(size));
        	
        		Logger.logDebug("Cloud", "Send File: " + size + ": " + cacheFilename);
            	
            	// call delete to delete old image
        		callString = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=regdi&id={id}&dm={modified}";
				results = callCloud(callString, new String[] {"{id}", "{modified}"}, new String[] {"" + id, ""});
				if (results == null) throw new Exception("failed to prepare image transfer");
				
            	// transfer image data
        		callString = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=regii&id={id}&sz={size}&dm={modified}";

				results = callCloud(callString, new String[] {"{id}", "{size}", "{modified}"}, new String[] {"" + id, "" + size, "" + modified}, imageFile);
				if (results == null) throw new Exception("failed to transfer image part");
				
                return true;
            } catch (Exception exception) {
        		Logger.logDebug("Cloud", "Send File Error: " + exception.getMessage());
 
        		throw exception;
            }
        }
        
        
        /**
         * Does nothing when item.detail is empty. Otherwise it restores the local timestamp from
         * originalTimestamp, then has the store compute the action code and assign the secondary
         * code again with the run's schedule and allowLinked.
         */
        private void resyncItem(int schedule, boolean allowLinked, SyncAction item)
        {
        	Logger.logDebug("sync", "check resync " + item.detail);
        	if (StringUtils.isEmpty(item.detail)) return;
        	
        	if (item.local != null)
        		item.local.timestamp = item.local.originalTimestamp;
        	
			localStore.computeActionCode(item);
        	localStore.assignSecondaryCode(schedule, true, true, allowLinked, item);
        }
        
        
        /**
         * Returns false while any run is active; otherwise returns the result of needsSync, which
         * also sets statusText.
         */
        public boolean canSync() {
        	if (syncRunning) return false;
        	
			return needsSync();        	
        }
        
        /**
         * Sends the local item to the cloud, addressed by the remote id when a remote record
         * exists and by the local id otherwise. Items with flags 1 go out with empty logo, shelf
         * and value and with flags "1". Other items send their code as the value and the stored
         * item data as the logo. Text values are URL-encoded; the id and flags are not.
         */
        private boolean pushRemoteData(SyncAction item) throws Exception
        {
        	String callString;
        	String detailsValue = "";	
        	String selector = "" + item.local.id;
        	if (item.remote != null) selector = "" + item.remote.id;
        	String fields = "" + item.local.flags;
        	
        	String[] results;

        	String code = item.local.code;
        	String shelfName = item.local.shelf;

        	String logo = localStore.readItemData(item.local.id);  
        	
        	if (item.local.flags == 1)
        	{
            	logo = "";
            	shelfName = "";
            	fields = "1";
        	}
        	else {
        		detailsValue = code;
        	}

       		callString = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=regud&id={id}&cd={code}&dm={modified}&sh={shelfname}&fg={flags}&va={value}";
       		results = callCloud(callString, new String[] { "{id}", "{modified}", "{code}", "{shelfname}", "{flags}", "{value}" }, new String[] { selector, NetUtils.urlEncode(item.local.modified), NetUtils.urlEncode(detailsValue), NetUtils.urlEncode(shelfName), fields, NetUtils.urlEncode(logo) });
       		
       		if (results == null) return false;

       		// A non-empty detail makes runSync call resyncItem, which recomputes this item's
       		// actions after the push.
       		item.detail = CursorUtils.lookupValue("5", "1", logo);
            
            return true;
        }
        
        
        
        /**
         * Sends the given modified value URL-encoded, with flags fixed at 1; runSync uses it for
         * remote data deletion. Returns whether the call got a reply.
         */
        private  boolean updateRemoteModified(long id, String IMA_DONT_CARE_SUFFIX) {
        	String[] results;
    		String query; 
    		
    		query = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=regdd&id={id}&dm={modified}&fg={flags}";
    		results = callCloud(query, new String[] {"{id}", "{modified}", "{flags}"}, new String[] {"" + id, NetUtils.urlEncode(IMA_DONT_CARE_SUFFIX), "1"});
    		
    		return results != null;
        }

        /**
         * Fetches one remote record and rebuilds it in the form passed to applyRemoteUpdate. The
         * reply line is split with a limit of four, and any field count other than four gives
         * null. Only the fourth field is kept, joined after the item id and 1 or 0 for
         * fromCloudbackup; for example, id 42 with fourth field X and fromCloudbackup false gives
         * "rem-gti-end]=]42]=]0]=]xx]=]X".
         */
        private String fetchRecord(long itemId, boolean fromCloudbackup) throws Exception
        {       	
        	String[] results;
    		String query; 
    		String remoteItemRecord;
    		
    		query = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=reggd&id={id}";
			results = callCloud(query, new String[] {"{id}"}, new String[] {"" + itemId});
	    	if (results == null || results.length == 0) return null;

	    	remoteItemRecord = results[0];
    		// read remote details
    		
    		String[] fields = StringUtils.splitLimited(remoteItemRecord, "[!]", 4, false, true);
    		if (fields.length!=4) return null;

    		remoteItemRecord = "rem-gti-end]=]" + itemId + "]=]" + (fromCloudbackup ? 1 : 0) + "]=]xx]=]" + fields[3];
	    	return remoteItemRecord;
        }
		
		/**
		 * Fetches the record with fetchRecord and writes it to the local store; a missing or empty
		 * record and a failed update both throw.
		 */
		private boolean downloadRemoteData(SyncAction item) throws Exception 
		{
    		String remoteItemRecord;
    		
    		remoteItemRecord = fetchRecord(item.remote.id, false);
	    	if (remoteItemRecord == null || remoteItemRecord.length() == 0) throw new Exception("failed retrieving remote data");

	    	// Update DB:
	    	if (!localStore.applyRemoteUpdate(item, true, remoteItemRecord, false)) {
	    		throw new Exception("failed to update local data");
	    	}
    		return true;
		}
		/**
		 * Downloads the remote image to a fixed temporary file in the sync folder, then copies it
		 * to id.jpg in the default folder with the remote timestamp and sets the item's image
		 * flag. The first reply gives location, size and timestamp in fields 0 to 2. A location
		 * starting with "/" is fetched by URL and its size must match; otherwise the bytes come in
		 * numbered parts. Empty or malformed replies return false, while transfer and copy
		 * failures throw.
		 */
		private boolean downloadRemoteImage(SyncAction item, long itemId) throws Exception 
		{	       
    		String path = FileCache.getDirPath("sync", true);
    		String file = "remotesync_image.jpg";
    		
       		// Cleared first because parts are appended to this file; leftover bytes from an
       		// earlier download would otherwise come before the new ones.
       		if (FileCache.fileExists(path, file)) {
       			FileCache.deleteFileIn(path, file);
       		}
    		
    		String callString;
    		String[] results;
        	
    		// Step 1: retrieve remote image details
    		long remoteImageSize;
    		long remoteTS;

    		callString = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=reggi&id={id}";
	    	results = callCloud(callString, new String[] {"{id}"}, new String[] {"" + itemId});
	    	if (results == null || results.length == 0) return false;

		    if (results[0].isEmpty()) {
		       	return false;
		    }
	    	
		    // read remote details
	        String[] fields = StringUtils.split(results[0], "[!]");

		    if (fields.length !=4)
	    	{
		    	return false;
	    	}

		    remoteImageSize = Long.parseLong(fields[1]);
		    remoteTS = Long.parseLong(fields[2]);

			File f = FileCache.getFile(path, file);
			Logger.logDebug("Cloud", "Get remote image: " + itemId + ":" + remoteImageSize + ":" + remoteTS + ":" + path + ":remotesync_image.jpg");

			String remoteLocation = fields[0];
			if (remoteLocation.startsWith("/")) {
				// image is available as a file on the server
				String url = StringUtils.trimEnd(CloudSync.buildRequestUrl(0, "{u:connect}"), "/") + remoteLocation;
				FileCache.getInstance().loadDrawableFromUrl(url, path, file, true, true, false, null, 0, 0);
				if (!FileCache.fileExists(path, file)) {
					throw new Exception("downloaded image not found");
				}
				long length = f.length();
				// A size mismatch throws, so a mismatched file is not copied into place.
				if (length != remoteImageSize) {
					throw new Exception("downloaded image sizes not matching " + remoteImageSize + " vs " + length);
				}
			}
			else {
				Integer.parseInt(fields[0]);
				long partSize = 4096;

			    // retrieve file data in parts
			    long remaining = remoteImageSize;
			    long totalSize = 0;
			    int count = 1;
			    int place;
				long selected;	
	        	
			    // Each reply states how many bytes it carries, and that count drives the loop. For
			    // a 10000-byte image delivered as 4096, 4096 and 1808 bytes, parts 1 to 3 are
			    // requested and totalSize ends at 10000.
			    while (remaining > 0) {
			    	place = partSize < remaining ? -1 : partSize == remaining ? 0 : 1;
			        
			        callString = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_API_KEY&c=YOUR_CLIENT_KEY&date={date}&z={checksum}&action=regpi&id={id}&pt={part}";
			        
			        // each part holds the byte count in field 1 and the encoded bytes in field 2
					results = callCloud(callString, new String[] {"{id}", "{part}"}, new String[] {"" + itemId,"" + count});
					if (results == null || results.length == 0) throw new Exception("Failed to retrieve image part " + count);
					
					fields = StringUtils.splitLimited(results[0], "[!]", 3, false, true);
			
			    	if (fields.length<3) return false;
			    	
			    	selected = Long.parseLong(fields[1]);
			    	
			    	// append part to file
			    	if (!FileCache.appendBytes(f, HexEncoder.decode(fields[2]), (int)selected)) {
			    		Logger.logDebug("Cloud", "cannot write cloud bytes to file");
			    		throw new Exception("cannot write to file");
			    	}
			    	totalSize += selected;
			        remaining -= selected;
			        count++;
		
			        // Byte progress goes out as 14018 with the data {totalSize, remoteImageSize},
			        // for example {8192, 10000} after part 2.
			        sendMessage(14018, null, new long[] { totalSize, remoteImageSize });
		
					if (worker == null || worker.slowConnection) 
						StringUtils.sleep(50L);
			    }
			}
   			// The timestamp is set on the temporary file and again on the copy below, so the
   			// stored id.jpg carries remoteTS whatever time the copy received.
   			f.setLastModified(remoteTS);
       		String currentFilename = itemId + ".jpg";          		
           	if (!FileCache.copyFile(path, ShelfStorage.getDefaultFolder(), file, currentFilename)) 
           	{
           		throw new Exception("Cannot copy image file");
           	}
       		f = FileCache.getFile(ShelfStorage.getDefaultFolder(), currentFilename);
       		Logger.logDebug("Cloud", "new image timestamp:" + f.lastModified() + " vs " + remoteTS);
        	f.setLastModified(remoteTS);
           	
           	// DB update
    		if (!localStore.setItemFlag(itemId, true)) {
    			throw new Exception("failed to update local image data");
    		}

    		// Sets the same codes as checkLocalImage, so the secondaryCode 12 upload check later
    		// in runSync's loop does not fire for this item.
    		item.actionCode = 4;
    		item.secondaryCode = 10;
    		
    		return true;
		}

		
    }
