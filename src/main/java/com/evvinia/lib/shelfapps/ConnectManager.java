/*
 * Runs shelf backup, restore, shelf copying and item sync between this device and a connected
 * peer, using a text command protocol where each message is a prefix ending in "]=]" followed by
 * fields joined with "[!]" or "]=]". The public queue methods start runAction on a new thread.
 * runAction resets state, announces itself to the peer with act-notify, runs one workflow chosen
 * by the action number, and always ends in finishSession, which closes and drops the shared
 * ShelfSyncManager. Transport callbacks arrive on the static handler and pass through
 * handleIncoming, which answers peer requests on worker threads and forwards everything else to
 * messageSender. Request and reply steps use sendRequestAndWait, which blocks until the peer's end
 * marker arrives and the handler has stored the preceding lines in syncSession. init must run
 * before any action, because it sets appContext, backupDir and the transport's handler.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.bluetooth.ConnectTarget;
import app.bluetooth.MessageQueue;
import app.bluetooth.ProtocolConnection;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConnectManager {
	/**
	 * Settings path returned by AppPrefs.getSettingsFile in init and passed to every
	 * BackupManager; it is empty until init has run.
	 */
	private static String backupDir = "";
	/**
	 * Name of the shelf that copyShelves is currently sending; runAction clears it at the start of
	 * each action.
	 */
	public static String currentShelf = "";
	private static Context appContext;
	/**
	 * Holds the action number given to setMode (100, 200, 250, 300, 400 or 500 from runAction), or
	 * 1 when the peer announces an action, 2 after the peer's act-fin, and 0 after reset.
	 */
	public static int actionState; // major action
	/**
	 * Step within the current action, set by setSubAction: workflow step numbers such as 101 to
	 * 104, then 2 on a normal finish or 3 on error, which isActionEnded checks.
	 */
	public static int subState;
	
	/**
	 * Created lazily by ensureSession and closed and set to null by finishSession. Its
	 * stopRequested flag is how cancellation reaches running workers, which test it after each
	 * step and throw "Action Stopped".
	 */
	private static ShelfSyncManager syncSession;	
	private static BackupManager backupHelper;
	/**
	 * True while this device imports, restores for the peer, or sends the main database; while it
	 * is set, every progress callback is also echoed to the peer through sendProgress.
	 */
	private static boolean transferring;
	
	/**********************************************************************/
	
	@SuppressLint("HandlerLeak")
	private static Handler handler = new Handler()
	{
	// The no-argument Handler constructor binds to the looper of the thread that first loads this
	// class, so that thread must have one; every transport and backup callback is delivered
	// through it.
	@Override
	public void handleMessage(Message msg)
	{
		// msg.obj must be a SyncCallback. Any exception, including a wrong object type or a null
		// syncSession in handleIncoming, is logged here, so one bad message does not stop the
		// looper thread.
		try
		{handleIncoming((SyncCallback)msg.obj);}
		catch(Exception ex)
		{Logger.logDebug("CONNECT MANAGER", "message handler error: " + ex.getMessage());}
	}};
	
	/**
	 * Outgoing channel for processed callbacks and status codes. setHandler points it at a
	 * different handler, and shutdown clears anything still queued.
	 */
	private static MessageQueue messageSender=new MessageQueue(handler);	
	
	
	/**********************************************************************/

	public static void cancelAction(boolean notifyOther)
	{
		// With notifyOther true, the peer gets act-stg and local state is reset through
		// abortAction. With false, only the session is flagged and the transfer is cancelled, and
		// actionState stays as it is.
		if(notifyOther)
		{abortAction(true);}
		else
		{stopSession();}
	}
	
    /**
     * A null or empty path is ignored, so the previously selected subfolder stays in use.
     */
    public static void applyBackupPath(String path)
    {
    	if(path==null||path.length()==0)
    	{return;}
    	app.bluetooth.ConnectManager.setSubFolder(StringUtils.normalize(path));
    	// Runs after setSubFolder so the marker file goes into the newly selected folder, not the
    	// previous one.
    	FileCache.createNoMediaFile(app.bluetooth.ConnectManager.getFolderName());
    }    
    
    /**
     * An action counts as ended when either state holds 2 (normal finish) or 3 (error). runAction
     * sets these through subState, and the peer's act-fin sets actionState to 2.
     */
    public static boolean isActionEnded() 
    {return (actionState == 2 || actionState == 3 || subState == 2 || subState==3);}
	
	public static void reset()
	{
		actionState=0;
		subState=0;
	}

	/**
	 * The peer handles act-fin by switching to mode 2 and posting 10242 when its own actionState
	 * is non-zero. Nothing is sent when the link is down.
	 */
	public static void finishAction()
	{
		if(app.bluetooth.ConnectManager.isConnected())
		{app.bluetooth.ConnectManager.sendCommand("act-fin]=]");}
	}
	
	/**
	 * The message has the form "rem-prg]=]done[!]total". For example, 500 of 2000 bytes gives
	 * "rem-prg]=]500[!]2000", which the peer's handleIncoming splits at "[!]" and passes to
	 * updateProgress.
	 */
	private static void sendProgress()
	{
		// send progress to other device
		app.bluetooth.ConnectManager.sendCommand("rem-prg]=]"+app.bluetooth.ConnectManager.doneBytes+"[!]"+app.bluetooth.ConnectManager.totalBytes);
	}	
	
	/**********************************************************************/
	// FILE LISTING
	
	private static void startFileListing() {
		// Runs on its own thread so the handler thread is not blocked while the folder is listed
		// and one command per file is sent.
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() {runFileListingNow();}
		});
		t.start();
	}
	
	// called in response to the other device requesting a file listing
	private static void sendFileListing()
	{
		try
		{
			// If there is no connection folder, the method returns without sending anything, so
			// the requester's sendRequestAndWait times out instead of getting an empty listing.
			String folder=app.bluetooth.ConnectManager.getFolderName();
			if (folder==null||folder.length()==0)
			{return;}
			String[] files=FileCache.listFiles(folder);
			// The reply is rem-lst-sta with the count, then one rem-lst-fil per file as
			// name[!]length[!]lastModified, then rem-lst-end, which the requester waits for. For
			// example, a 2048-byte "12.jpg" becomes "12.jpg[!]2048[!]" plus its millisecond time.
			// The requester's backupToRemote later compares its file length with the entry's
			// startTime and its modified time with endTime.
			app.bluetooth.ConnectManager.sendCommand("rem-lst-sta]=]"+files.length);
			for(int i=0; i<files.length; i++)
			{
				File f=new File(folder,files[i]);
				String text=files[i]+"[!]"+f.length()+"[!]"+f.lastModified();
				app.bluetooth.ConnectManager.sendCommand("rem-lst-fil]=]"+text);
			}
			app.bluetooth.ConnectManager.sendCommand("rem-lst-end]=]");
		}
		catch(Exception ex)
		{
			// The error is only reported locally. No rem-lst-end is sent, so the peer's wait ends
			// by timeout.
			app.bluetooth.ConnectManager.setError(ex);
		}
	}

	
	/**********************************************************************/
	
	public static void requestSync()
	{applyBackupPath("sync");}
	
	/**
	 * Workers notice the flag at their next stopRequested check. setCancelled acts on the
	 * transport right away.
	 */
	private static void stopSession()
	{
		if(syncSession!=null)
		{syncSession.stopRequested=true;}
		app.bluetooth.ConnectManager.setCancelled();
	}

	/**
	 * Returns false when there is no connection. runAction treats false as a connectivity failure
	 * whenever a transport method is set.
	 */
	public static boolean sendNotify()
	{
		if(!app.bluetooth.ConnectManager.isConnected())
		{return false;}
		// An empty status is sent as "...", so the text after the prefix is never empty.
		String msg=app.bluetooth.ConnectManager.statusText;
		return app.bluetooth.ConnectManager.sendCommand("act-notify]=]"+(msg.length()==0?"...":msg));
	}

	/**
	 * Does the listing synchronously on the caller's thread; startFileListing wraps it in a new
	 * thread.
	 */
	static void runFileListingNow() {
		sendFileListing();
	}
	
	//**************************************************************************/

	private static void handleIncoming(SyncCallback callback)
	{
		// Cases that handle a callback fully return or break without forwarding it; every other
		// callback reaches messageSender.post so the UI handler still sees it.
		switch(callback.code)
		{
		// Callbacks with code 10208 carry absolute progress and total values. importBackup and
		// copyShelves create them with this code.
		case 10208:
			app.bluetooth.ConnectManager.updateProgress(callback.progress, callback.total);
			if(transferring)
			{sendProgress();}
			messageSender.post(callback);
			break;
		// These codes count in chunks. Each callback advances progress by one chunk and reports in
		// chunk units. For example, chunk 4096, total 40960 and progress 8192 become progress
		// 12288, shown as 3 of 10. A zero total or chunk skips the update, which avoids dividing
		// by zero, but the callback is still forwarded.
		case 10188:
		case 10239:
			if(callback.total>0&&callback.chunk>0)
			{
				callback.progress+=(long)callback.chunk;
				app.bluetooth.ConnectManager.updateProgress(callback.progress/(long)callback.chunk, callback.total/(long)callback.chunk);
				if(transferring)
				{
					sendProgress();
				}
			}
			messageSender.post(callback);
			break;
		case 14006: // text messages from the other device
			Logger.logDebug("networking", "incoming response "+callback.code+callback.text);
			// Prefixes for peer requests (rem-lst-get, rem-its-get, rem-res-*, rem-imp-sta,
			// rem-gti-sta, rem-dit-sta, rem-isy-sta) start worker threads, and listing lines
			// (rem-lst-*, rem-its-*) go into syncSession. Each of these returns without
			// forwarding, so only act-notify, act-fin and unknown texts fall through to
			// messageSender. The listing branches need syncSession to exist, which init and
			// runAction ensure.
			if(callback.text!=null)
			{
				if(callback.text.startsWith("act-notify]=]"))
				{
					// Only the first act-notify moves the stage to scanned and sets mode 1. Later
					// ones, with the stage already scanned, only update statusText.
					if(app.bluetooth.ConnectManager.stage!=app.bluetooth.ConnectManager.STAGE_SCANNED)
					{
						app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_SCANNED, true);
						if(actionState!=1)// if not set we default to action set
						{setMode(1);}
					}
					// The assignment inside the log call stores the peer's status in statusText,
					// so it must stay even if the logging changes.
					Logger.logDebug("Incoming Status", app.bluetooth.ConnectManager.statusText=callback.text.substring("act-notify]=]".length()));
				}
				else if(callback.text.startsWith("act-fin]=]"))
				{
					// An act-fin that arrives while idle (actionState 0) is ignored, so it posts
					// no finish code.
					if(actionState!=0)
					{ 
						setMode(2);
						messageSender.post(10242, null);
					}
				}
				else if(callback.text.startsWith("act-stg]=]"))
				{
					// false keeps this side from sending act-stg back to the peer that just sent
					// it.
					abortAction(false); // stop my transfer
					return;
				}
				else if(callback.text.startsWith("rem-lst-get]=]"))
				{startFileListing();return;}
				else if(callback.text.startsWith("rem-lst-sta]=]"))
				{syncSession.clearRemoteFiles(callback.text.substring("rem-lst-sta]=]".length()));return;}
				else if(callback.text.startsWith("rem-lst-fil]=]"))
				{syncSession.parseRemoteFile(callback.text.substring("rem-lst-fil]=]".length()));return;}
				else if(callback.text.startsWith("rem-its-get]=]"))
				{startItemListing(callback.text.substring("rem-its-get]=]".length()));return;}
				else if(callback.text.startsWith("rem-its-sta]=]"))
				{syncSession.clearRemoteItems(callback.text.substring("rem-its-sta]=]".length()));return;}
				else if(callback.text.startsWith("rem-its-fil]=]"))
				{syncSession.parseRemoteItem(callback.text.substring("rem-its-fil]=]".length()));return;}
				else if(callback.text.startsWith("rem-res-dat]=]"))
				{startRestore(true, false);return;}
				else if(callback.text.startsWith("rem-res-img]=]"))
				{startRestore(false, true);return;}
				else if(callback.text.startsWith("rem-imp-sta]=]"))
				{startImport(callback.text.substring("rem-imp-sta]=]".length()));return;}
				else if(callback.text.startsWith("rem-gti-sta]=]"))
				{startItemImage(callback.text.substring("rem-gti-sta]=]".length()));return;}
				else if(callback.text.startsWith("rem-dit-sta]=]"))
				{startItemEdit(callback.text.substring("rem-dit-sta]=]".length()));return;}
				else if(callback.text.startsWith("rem-isy-sta]=]"))
				{startItemSync(callback.text.substring("rem-isy-sta]=]".length()));return;}
				else if(callback.text.startsWith("rem-prg]=]"))
				{
					try
					{
						String text=callback.text.substring("rem-prg]=]".length());
						// i must be above 0, so a message with an empty done part is ignored. For
						// example, "500[!]2000" gives i=3, rem=500 and tot=2000.
						int i=text.indexOf("[!]");
						if(i>0)
						{
							long rem=Long.parseLong(text.substring(0, i));
							long tot=Long.parseLong(text.substring(i+3));
							app.bluetooth.ConnectManager.updateProgress(rem, tot);
							messageSender.post(10239, null);
						}
					}
					catch(Exception ex)
					{}
					// A malformed number is dropped without notice, and the line is never
					// forwarded.
					return;
				}
				else if(callback.text.startsWith("rem-err]=]"))
				{
					// The peer's error text is shown locally, and the flag makes the local worker
					// throw "Action Stopped" at its next check.
					app.bluetooth.ConnectManager.reportError(callback.text.substring("rem-err]=]".length()));
					syncSession.stopRequested=true;
					return;
				}
			}
			messageSender.post(callback);
			break;
		// In the confirmed stage, the folder goes back to the target's name, and in the confirmed
		// or ready stage act-fin is sent. The callback is forwarded unless the stage is confirmed
		// or scanned, the link is down and a transport method is set; in that case the stage drops
		// to ready instead.
		case 14016:
			if(app.bluetooth.ConnectManager.stage==app.bluetooth.ConnectManager.STAGE_CONFIRMED)
			{applyPathFromEvent(app.bluetooth.ConnectManager.target);}
			if(app.bluetooth.ConnectManager.stage==app.bluetooth.ConnectManager.STAGE_CONFIRMED||app.bluetooth.ConnectManager.stage==app.bluetooth.ConnectManager.STAGE_READY)
			{finishAction();}
			if((app.bluetooth.ConnectManager.stage!=app.bluetooth.ConnectManager.STAGE_CONFIRMED&&app.bluetooth.ConnectManager.stage!=app.bluetooth.ConnectManager.STAGE_SCANNED)||app.bluetooth.ConnectManager.isConnected()||app.bluetooth.ConnectManager.method==app.bluetooth.ConnectManager.CONN_NONE)
			{
				messageSender.post(callback);
				return;
			}
			app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_READY, false);
			break;
		default:
			messageSender.post(callback);
			break;
		}
	}

	//**************************************************************************/
	
	public static boolean queryItems(boolean locations) 
	{
		// The flag is "1" for external items and "0" otherwise; the peer's startItemListing reads
		// only the first character. The wait is 30 seconds, doubled when syncTimeout is set.
		String query="rem-its-get]=]"+(locations?1:0);
		String response=sendRequestAndWait(query,"rem-its-end]=]",30);
		// sendRequestAndWait returns "" on every failure, so a non-empty reply means the end
		// marker arrived.
		return(response!=null&&response.length()!=0);
	}

	
	public static String getCurrentPath()
	{return app.bluetooth.ConnectManager.target.getNameOrAddress();}

	//**************************************************************************/
	// Start item edit
	
	private static void startItemEdit(final String text) 
	{
		// Clears any earlier cancellation so a leftover flag does not abort this job, which the
		// peer requested.
		if(syncSession!=null)
		{syncSession.stopRequested=false;}
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() 
			{applyItemEdit(text);}
		});
		t.start();
	}	
	
	//**************************************************************************/
	// Send requested item image to other device

	private static void sendItemImage(String text) 
	{
		try
		{
			// text is "id]=]imageFlag]=]" as sent by syncItems. With fewer than two fields the
			// method returns with no reply, and the requester times out.
			String[] arr=StringUtils.split(text, "]=]");
			if(arr.length<2)
			{return;}
			long id=Long.parseLong(arr[0]);
			// An image is sent as remotesync_image.jpg only when the flag starts with "1" and
			// id.jpg exists. If the file is missing, the reply reports 0, so the requester does
			// not expect an image.
			boolean hasImage=arr[1].startsWith("1");
			if(hasImage)
			{
				String folder=ShelfStorage.getDefaultFolder();
				String filename=id+".jpg";
				if(!FileCache.fileExists(folder,filename))
				{hasImage=false;}
				else if(!app.bluetooth.ConnectManager.requestFile("remotesync_image.jpg", folder+filename, false))
				{throw new Exception("failed to copy image");}
			}
			String data=syncSession.readItemData(id);
			// The reply ends with the item data from readItemData. The requester passes the whole
			// reply to applyRemoteUpdate.
			app.bluetooth.ConnectManager.sendCommand("rem-gti-end]=]"+id+"]=]"+(hasImage?1:0)+"]=]"+"xx"+"]=]"+data);
		}
		catch(Exception ex)
		{app.bluetooth.ConnectManager.setError(ex);}
	}

	
	//**************************************************************************/
	// Start item sync

	private static void startItemSync(final String text) 
	{
		if(syncSession!=null)
		{syncSession.stopRequested=false;}
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() 
			{syncItemData(text);}
		});
		t.start();		
		
	}
	
	//**************************************************************************/
	// Send items list to other device
	
	private static void sendItemListing(boolean externalItems)
	{
		try
		{
			// The peer may ask for a listing before any local action has created a session.
			ensureSession();
			ArrayList<ShelfItem> list=syncSession.queryLocalItems(externalItems);
			app.bluetooth.ConnectManager.sendCommand("rem-its-sta]=]"+list.size());
			for(int i=0; i<list.size(); i++)
			{
				ShelfItem si=list.get(i);
				// Each line is id[!]modified[!]code[!]shelf[!]timestamp[!]flags, which the peer's
				// parseRemoteItem reads. rem-its-end finishes the peer's queryItems wait.
				String text=si.id+"[!]"+si.modified+"[!]"+si.code+"[!]"+si.shelf+"[!]"+si.timestamp+"[!]"+si.flags;
				app.bluetooth.ConnectManager.sendCommand("rem-its-fil]=]"+text);
			}
			app.bluetooth.ConnectManager.sendCommand("rem-its-end]=]");
		}
		catch(Exception ex)
		{
			app.bluetooth.ConnectManager.setError(ex);
		}
	}
	
	//**************************************************************************/
	
	public static boolean queryFileList() 
	{
		// The base wait is 10 seconds, doubled when syncTimeout is set.
		String response=sendRequestAndWait("rem-lst-get]=]","rem-lst-end]=]",10);
		return(response!=null&&response.length()!=0);
	}
	
	//**************************************************************************/
	// Process item edit
	
	private static void applyItemEdit(String text)
	{
		try
		{
			// text is "id]=]name" from deleteRemoteItem. A missing name becomes "", and a missing
			// or non-numeric id ends in setError without a reply.
			String[] arr=text.split("]=]");
			long id=Long.parseLong(arr[0]);
			String name=arr.length>=2?arr[1]:"";
			syncSession.deleteItem(id, name);
			// Echoing the id ends the requester's wait for rem-dit-end.
			app.bluetooth.ConnectManager.sendCommand("rem-dit-end]=]"+id);
		}
		catch(Exception ex)
		{app.bluetooth.ConnectManager.setError(ex);}
	}
	
	//**************************************************************************/
	// Start image sending to other device
	
	private static void startItemImage(final String text) 
	{
		// Same pattern as startItemEdit: clear the stop flag, then answer on a new thread.
		if(syncSession!=null)
		{syncSession.stopRequested=false;}
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() 
			{sendItemImage(text);}
		});
		t.start();
	}

	//**************************************************************************/
	// Start import from other device
	
	private static void startImport(final String text) 
	{
		// Runs importBackup off the handler thread because it reads remotebackup_shelf.xml twice
		// and may copy images.
		if(syncSession!=null)
		{syncSession.stopRequested=false;}
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() 
			{importBackup(text);}
		});
		t.start();
	}
	
	//**************************************************************************/
	// Process sync data received from other device
	
	private static void syncItemData(String text)
	{
		try
		{
			// Two layouts are accepted: "id]=]image]=]name]=]data" with four fields, or five
			// fields, where the fourth is read as the delete flag and the fifth as the data. For
			// example, "0]=]1]=]abc]=]0]=]payload" gives id 0, an image, name abc, no delete and
			// data "payload".
			String[] arr=StringUtils.split(text, "]=]");
			if(arr.length<4)
			{throw new Exception("Returned item data incorrect");}
			boolean delete=false;
			long id=Long.parseLong(arr[0]);
			boolean hasImage=arr[1].startsWith("1");
			String name=arr[2];
			String data=arr[3];
			if(arr.length>=5)
			{
				delete=arr[3].startsWith("1");
				data=arr[4];
			}
			if(delete)
			{syncSession.deleteItem(id, name);}
			else
			{
				// Empty data leaves the stored item unchanged. Otherwise updateLocalItem may
				// return a new id, which is what an incoming id of 0 turns into.
				if(data.length()>0)
				{id=syncSession.updateLocalItem(id, name, data);}
				// A pending image is attached only when the item has a positive id.
				if(hasImage)
				{
					if(id>0)
					{syncSession.copyPendingImage(id);}
				}
			}
			// hasImage is sent as "true" or "false". The requester's updateRemoteItem takes the
			// first field as the item's id on the peer.
			app.bluetooth.ConnectManager.sendCommand("rem-isy-end]=]"+id+"]=]"+hasImage+"]=]");
		}
		catch(Exception ex)
		{app.bluetooth.ConnectManager.setError(ex);}
	}
	//**************************************************************************/
	// Get external or shelf items
	
	private static void startItemListing(String text) 
	{
		// A first character of '1' selects external items; anything else, including empty text,
		// selects shelf items.
		final boolean external=text.startsWith("1");
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() 
			{sendItemListing(external);}
		});
		t.start();
	}

	//**************************************************************************/
	
	private static void ensureSession()
	{
		// Relies on appContext, which init sets, so init must have run before the first session is
		// created.
		if(syncSession==null)
		{syncSession=new ShelfSyncManager(appContext);}
	}

	/**
	 * The order matters: AppInit must be set up before preferences are read, appContext before
	 * ensureSession passes it to the session, and the handler must be registered so transport
	 * events reach handleIncoming.
	 */
	public static void init(Context context)
	{
        AppInit.init(context);
		backupDir=AppPrefs.getSettingsFile(context, AppInit.getPreferences(context), true);
		appContext=context.getApplicationContext();
		ensureSession();
	
		app.bluetooth.ConnectManager.setHandler(handler);
		
		ProtocolConnection.instanceId=AppPrefs.shelfType;	
	}

	/**************************************************************************/
    // IMPORT OTHER DATABASE

	private static void importBackup(String text) {
		// Runs on the peer's rem-imp-sta request after copyShelves has sent remotebackup_shelf.xml
		// into this device's connection folder. The reply is rem-imp-end on success or rem-err on
		// failure.
		String source="";
		SearchState state=new SearchState();
		SyncCallback callback=new SyncCallback(0,10208,"",handler);
		
			try
			{
				// Set first so that progress from both read passes is echoed to the requesting
				// peer. The finally block clears it on every exit, including the early return.
				transferring=true;
				source=app.bluetooth.ConnectManager.getFolderName();
				// Without a connection folder the method returns with no reply, so the requester's
				// wait times out.
				if(source==null||source.length()==0)
				{return;}
				// text holds two flags. The first ('1' = replace) switches selectedIndex from 2 to
				// 0, and the second ('1') enables images. For example, "10" means replace with no
				// images.
				int fields=0;
				if(text.length()>=1&&text.charAt(0)=='1')
				{fields++;}			
				boolean hasImages=(text.length()>=2&&text.charAt(1)=='1');
				app.bluetooth.ConnectManager.updateProgress(0, 0);
				sendProgress();
				
				// Each import takes a new generation number. If another import raises it
				// meanwhile, the check after the second pass sees a mismatch and reports "Import
				// Cancelled".
				callback.requestId=++ImportHelper.importGeneration;
				callback.resolver=appContext.getContentResolver();
				callback.data=state;
				state.source=source;
				state.itemCount=3;
				state.selectedIndex=(fields>0?0:2);  
				state.thumbRequest=callback;
				state.callback=callback;
				state.total=1;
				
				// read once to get headers
				ImportHelper.readImportFile(source+"remotebackup_shelf.xml",state,callback,appContext);
				// readImportFile reports failure through state.filter, and any text there becomes
				// the rem-err reply. position is the number of headers read, and 0 means the file
				// has no usable columns.
				if(state.filter!=null)
				{throw new Exception(state.filter);}
				if(state.position==0)
				{throw new Exception("No headers found in file");}
				// Each header starts disabled. Apart from "_id_", which stays disabled, it takes
				// its parent's field id and type and is enabled only if that field exists, is
				// enabled and has the same type.
				for(int i=0; i<state.position; i++)
				{
					FieldSchema schema=state.extraItems.get(i);
					schema.enabled=false;
					if(!schema.name.equalsIgnoreCase("_id_"))
					{
						schema.fieldId=schema.parent.fieldId;
						schema.type=schema.parent.type;
						// validate
						if(schema.fieldId>0)
						{
							FieldDescriptor fld=AppInit.getFieldDescriptor(schema.fieldId);
							if(fld.enabled)
							{schema.enabled=(fld.type==schema.type);}
						}
						Logger.logDebug("Import", "importing field "+schema.name+" = "+schema.fieldId+" "+schema.enabled);
					}
				}
				
				// read again to import into the database
				app.bluetooth.ConnectManager.updateProgress(0, 0);
				sendProgress();

				try
				{
					// A failure here is only logged; the second pass runs with callback2 left
					// null.
					state.callback2=new ItemDatabase(appContext);
					Logger.logDebug("Import", "Created bulk import helper");
				}
				catch(Exception ex)
				{Logger.logDebug("Import", "Unable to create bulk import helper:"+ex.getMessage());}
				
				state.total=2;
				state.matchCount=0;
				state.loading=hasImages;
				// The row buffer is sized from the first pass's cursor count, or from pending when
				// that is positive.
				int estimate=state.cursor.getCount();
				if(state.pending>0)
				{estimate=state.pending;}
				state.rows=new String[estimate][2];
				ImportHelper.readImportFile(source+"remotebackup_shelf.xml",state,callback,appContext);
				if(state.filter!=null)
				{throw new Exception(state.filter);}
				// A generation that changed during the second pass means a newer import started,
				// so this one reports cancellation instead of completion.
				if(callback.requestId!=ImportHelper.importGeneration)
				{throw new Exception("Import Cancelled");}

				// copy images
				if(hasImages)
				{
					app.bluetooth.ConnectManager.updateProgress(0, 0);
					sendProgress();
					if(!ImportHelper.finishImages(state))
					{throw new Exception("Failed to copy images");}
					if(state.filter!=null)
					{throw new Exception(state.filter);}
				}
				
				// This is the end marker that copyShelves waits for through sendRequestAndWait.
				app.bluetooth.ConnectManager.sendCommand("rem-imp-end]=]");
				
			}
			catch(Exception ex)
			{app.bluetooth.ConnectManager.sendCommand("rem-err]=]"+ex.toString());}
			finally
			{
				// Cleanup runs on success, failure and early return alike. The helper is closed
				// and the references are dropped so they do not outlive the import.
				if(state.callback2!=null)
				{
					try
					{
						state.callback2.close();
					}
					catch(Exception ex)
					{
					}
					finally
					{state.callback2=null;}
				}
				callback.resolver=null;
				callback.data=null;
				state.callback=null;
				state.thumbRequest=null;
				transferring=false;
			}
		
	}
	
    /**************************************************************************/
    // public methods
	
    public static void setHandler(Handler handler) 
    {messageSender.setHandler(handler);}

	/**
	 * Action 200 runs restoreFromDevice, with localRestore used as restoreData and includeImages
	 * as restoreImages.
	 */
	public static void queueRestore(Boolean localRestore, Boolean includeImages)
	{
		queueAction(200, new Object[]{localRestore,includeImages});
	}
	
	public static void applyPathFromEvent(ConnectTarget result)
	{applyBackupPath(result.getNameOrAddress());}	
	
	/**
	 * Changing the mode also resets the step through setSubAction(0), which posts either the new
	 * "mode/0" state or, when the link has dropped mid-action, a reset.
	 */
	public static void setMode(int mode) 
	{
		actionState=mode;
		setSubAction(0);
	}	

	/**************************************************************************/
	
	public static String sendRequestAndWait(String text,String endMarker,int timeout)
	{
		// A false result from enableTrace counts as no connection. With syncTimeout set, a 30
		// second wait becomes 60.
		try
		{
			if(!app.bluetooth.ConnectManager.enableTrace())
			{throw new Exception("No Connection");}
			if(AppInit.syncTimeout)
			{timeout*=2;}
			app.bluetooth.ConnectManager.sendCommand(text);
			String result=app.bluetooth.ConnectManager.waitForResponse(endMarker,false,timeout);
			// An empty result means the end marker never arrived within the timeout.
			if(result.length()==0)
			{throw new Exception("No message response");}
			// Waiting for the handler lets callers read syncSession knowing that every line before
			// the end marker has been stored.
			waitForHandler();
			return result;
		}
		catch(Exception ex)
		{app.bluetooth.ConnectManager.setError(ex);}
		finally
		{app.bluetooth.ConnectManager.cancelTransfer();}
		// Every failure path returns "", never null, and cancelTransfer has already run in
		// finally.
		return "";
	}

	// The lines before the end marker are parsed on the main thread, after a hop through
	// app.bluetooth.ConnectManager's handler and one through this handler: wait until both have run.
	private static void waitForHandler() throws InterruptedException
	{
		final CountDownLatch done=new CountDownLatch(1);
		handler.post(new Runnable(){
			@Override
			public void run() 
			{handler.post(new Runnable(){
				@Override
				public void run() 
				{done.countDown();}
			});}
		});
		// The wait is capped at 10 seconds and its result is ignored, so a busy main thread slows
		// the caller but does not block it forever.
		done.await(10, TimeUnit.SECONDS);
	}

	/**
	 * runAction calls this first, so queued messages and transport handlers from an earlier action
	 * are not delivered during the new one.
	 */
	public static void shutdown()
	{
		messageSender.clear();
		app.bluetooth.ConnectManager.resetHandlers();
	}

	/**
	 * Each queued action gets its own new thread; the action number picks the workflow in
	 * runAction's switch.
	 */
	private static void queueAction(final int action, final Object[] args)
	{
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() 
			{runAction(action,args);}
		});
		t.start();
	}

	//**************************************************************************/
    // DOWNLOAD TO DEVICE

	private static void restoreFromRemote(Boolean restoreImages,Boolean hasImages)throws Exception
	{
		// Action 300 first uploads the backup through backupToRemote, using restoreImages as
		// doBackup and hasImages as includeImages. It then asks the peer to restore the data, and
		// then the images, from the uploaded files.
		backupToRemote(restoreImages,hasImages);
		if(syncSession.stopRequested)
		{throw new Exception("Action Stopped");}
		
		setSubAction(351);
		// The peer's runRestore replies rem-res-dfi after the data restore. The wait is 60
		// seconds, and 40 for images, each doubled when syncTimeout is set.
		String response=sendRequestAndWait("rem-res-dat]=]","rem-res-dfi]=]",60);
		if(response==null||response.length()==0)
		{throw new Exception("No response from restore");}
		if(syncSession.stopRequested)
		{throw new Exception("Action Stopped");}
		if(hasImages)
		{
			setSubAction(352);
			response=sendRequestAndWait("rem-res-img]=]","rem-res-ifi]=]",40);
			if(response==null||response.length()==0)
			{throw new Exception("No response from restore");}
		}
	}

	/**
	 * Returns the first entry whose text equals name ignoring case, or null. The same lookup is
	 * used on local and remote lists.
	 */
	private static TimedText findRemoteFile(ArrayList<TimedText> arr, String name)
	{
		for(TimedText ft:arr)
		{if(ft.text.equalsIgnoreCase(name))
			{return ft;}}
		return null;
	}
	
	/**************************************************************************/
	// SYNC ITEMS

	public static void queueBackup(Boolean backupLocal,Boolean restoreImages,Boolean hasImages)
	{
		// backupLocal true queues action 300 (upload and then restore on the peer); false queues
		// action 100 (upload only).
		if(backupLocal)
		{queueAction(300, new Object[]{restoreImages,hasImages});}
		else
		{queueAction(100, new Object[]{restoreImages,hasImages});}
	}	
	
	public static void queueSyncItems(Integer syncOptions,Boolean external)
	{queueAction(500, new Object[]{syncOptions,external});}
	
	/**************************************************************************/
    // UPLOAD FROM DEVICE

	private static void backupToRemote(Boolean doBackup, Boolean includeImages) throws Exception
	{
		// The peer's listing must be loaded first, because syncSession.remoteFiles is what lets
		// unchanged files be skipped.
		if(!queryFileList())
		{throw new Exception("cannot list files on other device");}
		ensureSession();
	
		setSubAction(101);
		// A new BackupManager is created on each run, and its handler is set so its progress
		// callbacks go through handleIncoming.
		backupHelper=new BackupManager(appContext,backupDir);
		backupHelper.handler=handler;
		
		// Without a fresh backup, the existing backup files are sent. Only then can the
		// unchanged-file checks below skip a transfer.
		if(doBackup)
		{
			if(!backupHelper.backupPrefs())
			{throw new Exception("backup error");}
			if(!backupHelper.backup(true))
			{throw new Exception("backup error");}
			if(syncSession.stopRequested)
			{throw new Exception("Action Stopped");}
		}
		File f=new File(backupHelper.getBackupPrefsPath(0));
		if(!f.exists())
		{throw new Exception("No preferences backup");}
		
		// A matched entry is removed from remoteFiles, so after all the checks the list holds only
		// peer files that have no local counterpart.
		TimedText ft=findRemoteFile(syncSession.remoteFiles, "remotebackup_preferences.xml");
		if(ft!=null){syncSession.remoteFiles.remove(ft);}
		
		if(ft==null)
		{Logger.logDebug("Send File", "remotebackup_preferences.xml no remote match");}
		else
		{Logger.logDebug("Send File", "remotebackup_preferences.xml local "+f.length()+","+f.lastModified()+"  remote "+ft.startTime+","+ft.endTime);}

		// The file is skipped when its length matches and the local copy is not newer. For
		// example, local 5000 bytes at time T and remote 5000 bytes at T plus 60 seconds skips it.
		// A fresh backup is always sent.
		if(!doBackup&&ft!=null&&f.length()==ft.startTime&&f.lastModified()<=ft.endTime)
		{app.bluetooth.ConnectManager.logMessage("Preferences already transferred");}
		else
		{
			setSubAction(103);
			if(!app.bluetooth.ConnectManager.requestFile("remotebackup_preferences.xml",backupHelper.getBackupPrefsPath(0), false))
			{
				if(syncSession.stopRequested)
				{throw new Exception("Action Stopped");}
				throw new Exception("Cannot copy file");
			}
			if(syncSession.stopRequested)
			{throw new Exception("Action Stopped");}
		}
		
		f=new File(backupHelper.getBackupDbPath(0));
		if(!f.exists())
		{throw new Exception("No db backup");}

		ft=findRemoteFile(syncSession.remoteFiles, "remotebackup_main.db");
		if(ft!=null){syncSession.remoteFiles.remove(ft);}

		if(ft==null)
		{Logger.logDebug("Send File", "remotebackup_main.db no remote match");}
		else
		{Logger.logDebug("Send File", "remotebackup_main.db local "+f.length()+","+f.lastModified()+"  remote "+ft.startTime+","+ft.endTime);}

		if(!doBackup&&ft!=null&&f.length()==ft.startTime&&f.lastModified()<=ft.endTime)
		{app.bluetooth.ConnectManager.logMessage("Database already transferred");}
		else
		{
			setSubAction(102);
			if(!app.bluetooth.ConnectManager.requestFile("remotebackup_main.db",backupHelper.getBackupDbPath(0), false))
			{
				if(syncSession.stopRequested)
				{throw new Exception("Action Stopped");}
				throw new Exception("Cannot copy file");
			}
			if(syncSession.stopRequested)
			{throw new Exception("Action Stopped");}
		}
		
		if(includeImages)
		{
			setSubAction(104);
			String folder=ShelfStorage.getDefaultFolder();
			syncSession.loadLocalFiles(folder);
			// Images whose name, without the extension, is not an item id are not sent.
			filterInstalledFiles(syncSession.localFiles);
			int cnt=syncSession.localFiles.size();

			// Tracing stays off during the bulk copy; finishSession turns it back on.
			app.bluetooth.ConnectManager.traceEnabled=false;
			app.bluetooth.ConnectManager.updateProgress(0, cnt);
			app.bluetooth.ConnectManager.progressText="";
			
			// The loop runs backwards because entries are removed from localFiles as it goes. The
			// progress value cnt-1-i still counts upward: with cnt 3, the indices 2, 1, 0 report
			// 0, 1, 2.
			for(int i=syncSession.localFiles.size()-1; i>=0; i--)
			{
				app.bluetooth.ConnectManager.updateProgress(cnt-1-i, cnt);
				ft=syncSession.localFiles.get(i);
				TimedText ft2=findRemoteFile(syncSession.remoteFiles, ft.text);
				syncSession.localFiles.remove(ft);
				if(ft2!=null){syncSession.remoteFiles.remove(ft2);}
				if(ShelfStorage.isImageFile(ft.text))
				{
					if(ft2==null)
					{Logger.logDebug("Send File", ft.text+" no remote match");}
					else
					{Logger.logDebug("Send File", ft.text+" local "+ft.startTime+","+ft.endTime+"  remote "+ft2.startTime+","+ft2.endTime);}
						// An image with the same length on the peer and a remote time not earlier
						// than the local one is skipped and only counted with 14018. Any other
						// image is sent.
						if (ft2!=null&&ft2.startTime==ft.startTime&&ft.endTime<=ft2.endTime)
					{messageSender.post(14018, null);}
					else
					{
						app.bluetooth.ConnectManager.progressText=ft.text+" "+app.bluetooth.ConnectManager.progressText;
						if(!app.bluetooth.ConnectManager.requestFile(ft.text,folder+ft.text, false))
						{
							if(syncSession.stopRequested)
							{throw new Exception("Action Stopped");}
							throw new Exception("Cannot copy file");
						}
					}
					if(syncSession.stopRequested)
					{throw new Exception("Action Stopped");}
				}
			}
			// The image names left in remoteFiles have no local file, so the peer is asked to
			// delete them, leaving its image folder the same as this one.
			for(int i=0; i<syncSession.remoteFiles.size(); i++) 
			{
				ft=syncSession.remoteFiles.get(i);
				if(ShelfStorage.isImageFile(ft.text))
				{app.bluetooth.ConnectManager.removeRemoteFile(0, ft.text);}
			}
		}
	}
	
	/**************************************************************************/
    // basic ui actions 
	
	private static void setSubAction(int action)
	{
		Logger.logDebug("Action", "set minor action : from "+actionState+","+subState);
		app.bluetooth.ConnectManager.updateProgress(0, 0);
		app.bluetooth.ConnectManager.progressText="";
		// If the link drops while an action is running on a transport method, the state is reset
		// and 10242 is posted instead of moving to the next step. Otherwise the UI gets
		// "action/step" with 10241, for example "100/103".
		if(!app.bluetooth.ConnectManager.isConnected()&&actionState!=0&&app.bluetooth.ConnectManager.method!=0)
		{
			reset();
			messageSender.post(10242, null);
		}
		else
		{
			subState=action;
			Logger.logDebug("Action", "move to sub action: "+action+" from "+actionState+","+subState);
			messageSender.post(10241, actionState+"/"+subState);
		}
	}	
	
	/**
	 * The order matters: setting the flag first lets workers stop, then state is cleared, the peer
	 * is optionally told with act-stg, and the stage is forced back to confirmed.
	 */
	public static void abortAction(boolean notifyOther)
	{
		stopSession();
		reset();
		if(notifyOther)
		{app.bluetooth.ConnectManager.sendCommand("act-stg]=]");}
		if(app.bluetooth.ConnectManager.stage!=app.bluetooth.ConnectManager.STAGE_CONFIRMED)
		{app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_CONFIRMED, false);}
	}	
	
	/**************************************************************************/
    // RUN ACTION

	private static void finishSession()
	{
        // Runs after every action, whether it succeeded or failed. Dropping syncSession forces the
        // next runAction to create a new one through ensureSession.
        app.bluetooth.ConnectManager.cancelTransfer();
		transferring=false;
		app.bluetooth.ConnectManager.traceEnabled=true;
		backupHelper=null;
		if(syncSession!=null)
        {syncSession.close();}
		syncSession=null;
		
		messageSender.post(10242, null);
		// Tells the peer the action is finished, provided the link is still up.
		finishAction();
		applyPathFromEvent(app.bluetooth.ConnectManager.target); // back to current path
	}

	/**************************************************************************/
	// Other device asked this device to restore from the files it sent
	
	private static void startRestore(final boolean db, final boolean images)
	{
		if(syncSession!=null)
		{syncSession.stopRequested=false;}
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() 
			{runRestore(db,images);}
		});
		t.start();
	}
	
	/**
	 * Runs on the peer's rem-res-dat or rem-res-img request against the files it sent. keepStatus
	 * true makes applyRestore send act-alive instead of changing the local step. Without a
	 * connection folder there is no reply, and the peer times out.
	 */
	private static void runRestore(boolean db, boolean images)
	{
		try
		{
			ensureSession();
			transferring=true;
			String folder=app.bluetooth.ConnectManager.getFolderName();
			if(folder!=null&&folder.length()!=0)
			{
				syncSession.loadLocalFilesFromDefault();
				// A copy is passed because applyRestore empties localFiles and refills it with the
				// restore list.
				ArrayList<TimedText> arr=new ArrayList<TimedText>(syncSession.localFiles);
				applyRestore(true,folder,db,images,arr);
				// These markers end the peer's waits in restoreFromRemote. A failure sends rem-err
				// with the exception message instead.
				if(db)
				{app.bluetooth.ConnectManager.sendCommand("rem-res-dfi]=]");}
				if(images)
				{app.bluetooth.ConnectManager.sendCommand("rem-res-ifi]=]");}
			}
		}
		catch(Exception ex)
		{app.bluetooth.ConnectManager.sendCommand("rem-err]=]"+ex.getMessage());}
		finally
		{transferring=false;}
	}

	/**************************************************************************/
    // COPY SHELF DATA

	public static void queueRestoreFromLocal(Boolean restore,Boolean hasImages,String path)
	{queueAction(250, new Object[]{restore,hasImages,path});}
	
	/**
	 * shelves is a comma list of root id and shelf name pairs, which copyShelves reads two fields
	 * at a time.
	 */
	public static void queueCopyShelves(String shelves,Boolean replaceExisting,Boolean transferImages)
	{queueAction(400, new Object[]{shelves,replaceExisting,transferImages});}

	/**************************************************************************/
	
	private static void runAction(final int action,Object[] args)
	{
		try
		{
			shutdown(); // remove handlers and messages
			app.bluetooth.ConnectManager.clearError();
			Logger.logDebug("networking","start action "+action);
			app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_SCANNED, false);
			ensureSession(); // finishSession dropped the last action's session
			if(syncSession!=null)
			{syncSession.stopRequested=false;}
			currentShelf="";
			setMode(action);
			// Selects the "sync" subfolder. restoreFromDevice and restoreFromLocal switch it again
			// to their own folders.
			requestSync();
			app.bluetooth.ConnectManager.statusText="...";
			// When a transport method is set, a failed act-notify aborts before any workflow
			// starts, and the error path records step 3.
			if(app.bluetooth.ConnectManager.method!=0&&!sendNotify())
			{throw new IOException("No connectivity with other device");}// try to notify other

			// An action number with no case runs nothing and still finishes as a normal
			// completion.
			switch(action)
			{
			case 100:
				backupToRemote((Boolean)args[0],(Boolean)args[1]);
				break;
			case 300:
				restoreFromRemote((Boolean)args[0],(Boolean)args[1]);
				break;
			case 500:
				syncItems((Integer)args[0],(Boolean)args[1]);
				break;
			case 400:
				copyShelves((String)args[0],(Boolean)args[1],(Boolean)args[2]);
				break;
			case 250:
				restoreFromLocal((Boolean)args[0],(Boolean)args[1],(String)args[2]);
				break;
			case 200:
				restoreFromDevice((Boolean)args[0],(Boolean)args[1]);
				break;
			}
			setSubAction(2); // normal finish
		}
		catch(Exception ex)
		{
			app.bluetooth.ConnectManager.setError(ex);
			setSubAction(3); // error
		}
		finally 
		{finishSession();}
	}

	/**************************************************************************/
	// drop any image files that are not in database
	
	private static void filterInstalledFiles(ArrayList<TimedText> localFiles) throws Exception 
	{
		// An image counts as installed when its name without the extension is an item id: "42.jpg"
		// is kept only if "42" is in the list. Names without a dot are compared whole, and
		// non-image files are always kept.
		List<String> existing=syncSession.getAllItemIds();
		for(int i=localFiles.size()-1; i>=0; i--)
		{
			String file=localFiles.get(i).text;
			if(ShelfStorage.isImageFile(file))
			{
				int j=file.lastIndexOf('.');
				if(j>0)
				{file=file.substring(0, j);}
				if(!existing.contains(file))
				{localFiles.remove(i);}
			}
		}
	}

	/**************************************************************************/
	// IMPORT LOCAL FILES
	
	private static void restoreFromLocal(Boolean restoreData,Boolean restoreImages,String path) throws Exception
	{
		Logger.logDebug("RESTORE OTHER", "method="+app.bluetooth.ConnectManager.method);
		// path selects the connection subfolder that holds the files to restore. An empty path
		// keeps the "sync" folder that runAction chose.
		applyBackupPath(path);
		
		String remoteFolder=app.bluetooth.ConnectManager.getFolderName();
		// Only image entries from this listing become the restore list passed to applyRestore.
		syncSession.loadLocalFilesFromDefault();
		ArrayList<TimedText> arr=new ArrayList<TimedText>();
		for(int i=syncSession.localFiles.size()-1; i>=0;i--)
		{
			TimedText ft=syncSession.localFiles.get(i);
			if(ShelfStorage.isImageFile(ft.text))
			{arr.add(ft);}
		}

		applyRestore(false,remoteFolder,restoreData,restoreImages,arr);
	}
	
	/**************************************************************************/
    // DOWNLOAD FROM DEVICE

	private static void restoreFromDevice(Boolean restoreData,Boolean restoreImages) throws Exception
	{
		// other is in server mode, we pick a folder and copy the files here, then execute restore
		applyBackupPath("restore");
		// Selects the "restore" subfolder, then loads the peer's listing to compare with
		// localFiles.
		if(!queryFileList())
		{throw new Exception("cannot list files on other device");}
		
		String remoteFolder=app.bluetooth.ConnectManager.getFolderName();
		syncSession.loadLocalFilesFromDefault();
		TimedText fta=findRemoteFile(syncSession.localFiles,"remotebackup_preferences.xml");
		TimedText ftb=findRemoteFile(syncSession.remoteFiles,"remotebackup_preferences.xml");
		if(ftb==null)
		{throw new Exception("remote preferences backup not found");}
		syncSession.remoteFiles.remove(ftb);
		if(fta!=null)
		{syncSession.localFiles.remove(fta);}
		// A copy is skipped when it has the same length and the local time is not earlier than the
		// remote one. Missing remote backups end the action with an error.
		if(fta!=null&&fta.startTime==ftb.startTime&&fta.endTime>=ftb.endTime)
		{app.bluetooth.ConnectManager.logMessage("Preferences already transferred");}
		else
		{
			setSubAction(202);
			if(!app.bluetooth.ConnectManager.sendMessage("remotebackup_preferences.xml",false))
			{
				if(syncSession.stopRequested)
				{throw new Exception("Action Stopped");}
				throw new Exception("Cannot copy file");
			}
			if(syncSession.stopRequested)
			{throw new Exception("Action Stopped");}
		}
		
		fta=findRemoteFile(syncSession.localFiles,"remotebackup_main.db");
		ftb=findRemoteFile(syncSession.remoteFiles,"remotebackup_main.db");
		if(ftb==null)
		{throw new Exception("remote database backup not found");}
		syncSession.remoteFiles.remove(ftb);
		if(fta!=null)
		{syncSession.localFiles.remove(fta);}
		if(fta!=null&&fta.startTime==ftb.startTime&&fta.endTime>=ftb.endTime)
		{app.bluetooth.ConnectManager.logMessage("Database already transferred");}
		else
		{
			setSubAction(201);
			// Set only around the database transfer, so that its progress is echoed to the peer.
			transferring=true;
			if(!app.bluetooth.ConnectManager.sendMessage("remotebackup_main.db",false))
			{
				if(syncSession.stopRequested)
				{throw new Exception("Action Stopped");}
				throw new Exception("Cannot copy file");
			}
			transferring=false;
			if(syncSession.stopRequested)
			{throw new Exception("Action Stopped");}
		}
		
		// Collects every remote image, including ones skipped as unchanged, so applyRestore treats
		// them all as the images to keep.
		ArrayList<TimedText> arr=new ArrayList<TimedText>();
		if(restoreImages)
		{	
			setSubAction(203);
			int cnt=syncSession.remoteFiles.size();

			app.bluetooth.ConnectManager.traceEnabled=false;
			app.bluetooth.ConnectManager.updateProgress(0, cnt);
			app.bluetooth.ConnectManager.progressText="";
			
			// The loop runs backwards while removing from remoteFiles. A matching local entry is
			// also removed, so localFiles ends up holding only files the peer does not have.
			for(int i=syncSession.remoteFiles.size()-1; i>=0;i--)
			{
				app.bluetooth.ConnectManager.updateProgress(cnt-1-i, cnt);
				TimedText ftA=syncSession.remoteFiles.get(i);
				syncSession.remoteFiles.remove(ftA);
				TimedText ftB=findRemoteFile(syncSession.localFiles,ftA.text);
				if(ftB!=null)
				{syncSession.localFiles.remove(ftB);}
				if(ShelfStorage.isImageFile(ftA.text))
				{
					arr.add(ftA);
					if(ftB!=null&&ftA.startTime==ftB.startTime&&ftA.endTime<=ftB.endTime)
					{}
					else
					{
						app.bluetooth.ConnectManager.progressText=ftA.text+" "+app.bluetooth.ConnectManager.progressText;
						if(!app.bluetooth.ConnectManager.sendMessage(ftA.text,false))
						{
							if(syncSession.stopRequested)
							{throw new Exception("Action Stopped");}
							throw new Exception("Cannot copy file");
						}
					}
					if(syncSession.stopRequested)
					{throw new Exception("Action Stopped");}
					messageSender.post(14018, null);
				}
			}
			for(int i=0; i<syncSession.localFiles.size(); i++)//delete local images the other device does not have
			{
				TimedText ft=syncSession.localFiles.get(i);
				if(ShelfStorage.isImageFile(ft.text))
				{FileCache.deleteFileIn(remoteFolder, ft.text);}
			}
		}
		
		applyRestore(false,remoteFolder,restoreData,restoreImages,arr);
		
	}	
	
	/**************************************************************************/
	// finish flow for download from other device
	
	private static void applyRestore(Boolean keepStatus,String remoteFolder,boolean restoreData, boolean restoreImages, ArrayList<TimedText> restoreFiles) throws Exception {

		// keepStatus is true when restoring at the peer's request. In that case each stage sends
		// act-alive and echoes progress instead of moving the local step.
		if(restoreData)
		{
			if(!keepStatus)
			{setSubAction(204);
			}
			else
			{app.bluetooth.ConnectManager.sendCommand("act-alive]=]");}
			backupHelper=new BackupManager(appContext,backupDir);
			backupHelper.handler=handler;
	
			// db
			try
			{
				String source="remoterestore_main.db";
				// The restore works on a temporary copy so the received backup file stays as it
				// was. The finally block deletes the copy even when the restore fails.
				if(!FileCache.copyFileKeepDate(remoteFolder,remoteFolder,"remotebackup_main.db",source))
				{throw new Exception("Cannot create restore db");}
	
				Logger.logDebug("RESTORE", "Restore from "+remoteFolder+" for "+source+", "+"remotebackup_preferences.xml");
				if(!backupHelper.restoreFromFolder(remoteFolder,source,"remotebackup_preferences.xml",false))
				{throw new Exception("restore error");}
				if(syncSession.stopRequested)
				{throw new Exception("Action Stopped");}
			}
			finally
			{
				try
				{FileCache.deleteFileIn(remoteFolder, "remoterestore_main.db");} // temporary copy only
				catch(Exception ex)
				{}
			}
		}
		if(restoreImages)
		{
			if(!keepStatus)
			{setSubAction(205);
			}
			else
			{app.bluetooth.ConnectManager.sendCommand("act-alive]=]");}
			String folder=ShelfStorage.getDefaultFolder();		
			syncSession.loadLocalFiles(folder);
			
			// arr keeps the current image-folder listing, and localFiles is replaced by the
			// restore list. Each restore entry found in arr is removed from it, so what is left is
			// local files that are not being restored.
			ArrayList<TimedText> arr=new ArrayList<TimedText>(syncSession.localFiles);
			syncSession.localFiles.clear();
			syncSession.localFiles.addAll(restoreFiles);
			int cnt=syncSession.localFiles.size();
			int done=0;
			app.bluetooth.ConnectManager.traceEnabled=false;
			app.bluetooth.ConnectManager.updateProgress(0, cnt);
			app.bluetooth.ConnectManager.progressText="";
			
			for(int i=cnt-1; i>=0; i--)
			{
				app.bluetooth.ConnectManager.updateProgress(cnt-1-i, cnt);
				TimedText ft=syncSession.localFiles.get(i);
				TimedText ft2=findRemoteFile(arr,ft.text);
				if(ft2!=null)
				{
					arr.remove(ft2);
				}
				if(ShelfStorage.isImageFile(ft.text))
				{
					
					done++;
					// An image is copied when it is missing locally, has a different length, or is
					// newer than the local copy; otherwise it is left alone and only counted.
					if(ft2==null||ft2.startTime!=ft.startTime||ft.endTime>ft2.endTime)
					{
						syncSession.localFiles.remove(ft);
						app.bluetooth.ConnectManager.progressText=app.bluetooth.ConnectManager.progressText+" "+ft.text;
						String name=ft.text;
						if(!FileCache.copyFileKeepDate(remoteFolder,folder, name,name))
						{
							if(syncSession.stopRequested)
							{throw new Exception("Action Stopped");}
							throw new Exception("Cannot copy file");
						}
					}
					messageSender.post(14018, "");
					if(keepStatus)
					{sendProgress();}
					if(syncSession.stopRequested)
					{throw new Exception("Action Stopped");}
				}
			}
			// Leftover images are deleted only if the restore list held at least one image, so an
			// empty list never wipes the image folder.
			if (done>0)// remove images that were not restored
			{
				for(int i=0; i<arr.size(); i++)
				{
					TimedText ft=arr.get(i);
					if(ShelfStorage.isImageFile(ft.text))
					{
						Logger.logDebug("Restore", "remove image: "+ft.text);
						FileCache.deleteFileIn(folder, ft.text);
					}
				}				
			}
		}
	}

	/**************************************************************************/
	
	private static void copyShelves(String text, Boolean replace,Boolean includeImages) throws Exception 
	{
		// text alternates root ids and names. For example, "5,Books,9,Games" sends root 5 as Books
		// and leaves "9,Games", then root 9 as Games and leaves "". Each shelf is exported to
		// remotebackup_shelf.xml, sent, optionally followed by its images, and then imported by
		// the peer.
		List<Long> arr=new ArrayList<Long>();
		String sourceFolder=ShelfStorage.getDefaultFolder();
			
		if(!queryFileList())
		{throw new Exception("cannot list files on other device");}
		
		if(includeImages)
		{syncSession.loadLocalFiles(sourceFolder);}
		
		long root=0;
		int i=0;
		while(text.length()>0)
		{
			i=text.indexOf(",");
			// If no comma is left before a root id, indexOf returns -1 and substring throws, so
			// the action ends as an error.
			root=Long.parseLong(text.substring(0,i));
			text=text.substring(i+1);
			i=text.indexOf(",");
			if(i<0)
			{currentShelf=text;text="";}
			else
			{
				currentShelf=text.substring(0,i);
				text=text.substring(i+1);
			}
			setSubAction(401);
			Logger.logDebug("Copy Shelf", "copying "+text+" = "+root);
			// export shelf
			arr.clear();
			ExportDialogs.collectShelfItemIds(appContext,arr,root);
			
			Logger.logDebug("Copy Shelf", "copy * "+arr.size());
			
			// A shelf with no items is neither exported nor sent, and the loop goes on to the next
			// pair.
			if(arr.size()==0)
			{continue;}
			
			SyncCallback callback=new SyncCallback(0,10208,"",handler);
			String path=app.bluetooth.ConnectManager.getFolderName()+"remotebackup_shelf.xml";
			ExportData params=new ExportData();
			params.fieldSet=3;
			params.fileType=3;
			params.fileName=path;
			if(!ExportDialogs.writeExportFile(appContext,params,path,arr,callback,null))
			{
				if(syncSession.stopRequested)
				{throw new Exception("Action Stopped");}
				throw new Exception("Cannot export shelf data");
			}
			setSubAction(402); 
			if(!app.bluetooth.ConnectManager.requestFile("remotebackup_shelf.xml",path, false))
			{
				if(syncSession.stopRequested)
				{throw new Exception("Action Stopped");}
				throw new Exception("Cannot copy file");
			}		
			
			// copy images
			if(includeImages)
			{			
				setSubAction(403);
				int cnt=arr.size();
				app.bluetooth.ConnectManager.traceEnabled=false;
				app.bluetooth.ConnectManager.updateProgress(0, cnt);
				app.bluetooth.ConnectManager.progressText="";
				
				for(i=arr.size()-1; i>=0; i--)
				{
					app.bluetooth.ConnectManager.updateProgress(cnt-1-i, cnt);
					// Item images are named id.jpg. An image is sent only when it exists locally
					// and the peer's copy is missing, has a different length, or is older.
					String shortPath=arr.get(i)+".jpg";
					TimedText fta=findRemoteFile(syncSession.localFiles,shortPath);
					TimedText ftb=findRemoteFile(syncSession.remoteFiles,shortPath);
					if(fta!=null)
					{syncSession.localFiles.remove(fta);}
					if(ftb!=null)
					{syncSession.remoteFiles.remove(ftb);}
					if(fta!=null)
					{
						if(ftb==null||ftb.startTime!=fta.startTime||fta.endTime>ftb.endTime)
						{
							app.bluetooth.ConnectManager.progressText=fta.text+" "+app.bluetooth.ConnectManager.progressText;
							if(!app.bluetooth.ConnectManager.requestFile(fta.text,sourceFolder+fta.text, false))
							{
								if(syncSession.stopRequested)
								{throw new Exception("Action Stopped");}
								throw new Exception("Cannot copy file");
							}
						}
						
					}
					messageSender.post(14018, null);
					if(syncSession.stopRequested)
					{throw new Exception("Action Stopped");}
				}
				app.bluetooth.ConnectManager.traceEnabled=true;
			} // copy images
			app.bluetooth.ConnectManager.updateProgress(0, 0);
			app.bluetooth.ConnectManager.progressText="";
			setSubAction(404);

			// The flags are two characters, replace then images, so replace with no images gives
			// "rem-imp-sta]=]10". importBackup on the peer reads them.
			String response=sendRequestAndWait("rem-imp-sta]=]"+(replace?"1":"0")+(includeImages?"1":"0"),"rem-imp-end]=]",10);
			if(response==null||response.length()==0)
			{throw new Exception("Remote import failed");}
		}
		
	}

	// sync all items
	
	private static void syncItems(int opts,boolean external) throws Exception 
	{
		app.bluetooth.ConnectManager.traceEnabled=false;
		app.bluetooth.ConnectManager.updateProgress(0, 0);
		app.bluetooth.ConnectManager.progressText="";
		Logger.logDebug("Sync", "get items "+opts+","+external);
		
		if(!queryItems(external))
		{
			if(syncSession.stopRequested)
			{throw new Exception("Action Stopped");}
			throw new Exception("Cannot query items");
		}
		setSubAction(501); 
		syncSession.refreshLocalItems(external);
		
		// The low four bits stay in opts, and the bits from 0x10 to 0x80 select the conflict
		// choices. For example, 83 (0x53) gives flags 0x50, which sets resolveOldDelete and
		// resolveOldChange, and opts 3.
		int flags=opts-opts%16;
		boolean resolveOldDelete=((flags&0x10)!=0),resolveNewNew=((flags&0x20)!=0);
		boolean resolveOldChange=((flags&0x40)!=0),resolveNewChange=((flags&0x80)!=0);
		opts=opts%16;
		// A null action list means the comparison failed, and the whole sync stops.
		ArrayList<SyncAction> actions=syncSession.resolveSyncActions(external,false);
		if(actions==null)
		{throw new Exception("Sync failed");}
		if(syncSession.stopRequested)
		{throw new Exception("Action Stopped");}
		syncSession.applyActions(actions,"",opts,resolveNewNew,resolveOldDelete,resolveOldChange,resolveNewChange,external);
		int total=actions.size();
		app.bluetooth.ConnectManager.traceEnabled=false;
		app.bluetooth.ConnectManager.updateProgress(0, total);
		app.bluetooth.ConnectManager.progressText="";
		setSubAction(502); 

        // 14018 is posted every total/200 actions, kept between 1 and 10. For example, 50 actions
        // post every 1, 1000 every 5, and 5000 every 10.
        int every=total/200;
		if(every<1){every=1;}
		if(every>10){every=10;}
		for(int i=0; i<total; i++)
		{
			SyncAction act=actions.get(i);
			app.bluetooth.ConnectManager.updateProgress(i, total);
			app.bluetooth.ConnectManager.progressText=act.describe()+" "+app.bluetooth.ConnectManager.progressText;
			if (i%every==0)
			{messageSender.post(14018, null);}
			// An action with code 11 in either slot fetches the peer's item, and its image if
			// there is one, then applies it locally. One action can also match the later code
			// checks and run those steps too.
			if(act.primaryCode==11||act.secondaryCode==11)
			{
				FileCache.deleteFileIn(app.bluetooth.ConnectManager.getFolderName(), "remotesync_image.jpg"); // remove any previously received image
				String response=sendRequestAndWait("rem-gti-sta]=]"+act.remote.id+"]=]"+(external?1:0)+"]=]","rem-gti-end]=]",30);
				if(syncSession.stopRequested)
				{throw new Exception("Action Stopped");}
				
				if(response==null||response.length()==0)
				{throw new Exception("Remote get item failed");}
				syncSession.applyRemoteUpdate(act, false, response,external);
			}
			// For the local delete, the name passed is the remote entry's modified value, or ""
			// when there is no remote entry.
			if(act.primaryCode==13)
			{
				String name="";
				if(act.remote != null)
				{name=act.remote.modified;}
				syncSession.deleteItem(act.local.id, name);
			}
			// Code 12 in either slot pushes the local item to the peer through updateRemoteItem.
			if(act.primaryCode==12||act.secondaryCode==12)
			{updateRemoteItem(act);}
			// For the peer-side delete, the name passed is the local entry's modified value, or ""
			// when there is no local entry.
			if(act.primaryCode==14)
			{
				String name="";
				if(act.local != null)
				{name=act.local.modified;}
				deleteRemoteItem(act.remote.id,name);
			}
			if(syncSession.stopRequested)
			{throw new Exception("Action Stopped");}
			
			
		}
		app.bluetooth.ConnectManager.traceEnabled=true;
	}
	
	private static void deleteRemoteItem(long id, String name) throws Exception 
	{
		String response=sendRequestAndWait("rem-dit-sta]=]"+id+"]=]"+name,"rem-dit-end]=]",10);
		if(response==null||response.length()==0)
		{throw new Exception("Remote delete item failed");}
	}

	
	private static void updateRemoteItem(SyncAction act) throws Exception
	{
		// An id of 0 tells the peer there is no existing copy. The id the peer assigns comes back
		// in the reply.
		long id=(act.remote==null?0:act.remote.id);
		Logger.logDebug("SYNC", "update remote item "+id+" ("+act.local.id+")");
		String imagePath="";

        // Unless secondaryCode is 10, the image is sent first. A missing image file turns the flag
        // off, so the peer does not try to attach one.
        boolean hasImage=(act.secondaryCode!=10);
		if (hasImage)
		{
			imagePath=ShelfStorage.getDefaultFolder()+act.local.id+".jpg";
			if(FileCache.pathExists(imagePath))
			{
				// The old remotesync_image.jpg on the peer is removed first, so the peer never
				// attaches an image from an earlier push.
				app.bluetooth.ConnectManager.removeRemoteFile(act.local.id, "remotesync_image.jpg");
				if(!app.bluetooth.ConnectManager.requestFileAt(act.local.id, "remotesync_image.jpg", imagePath, false))
				{
					if(syncSession.stopRequested)
					{throw new Exception("Action Stopped");}
					throw new Exception("Cannot copy image file");
				}
			}
			else
			{hasImage=false;}
		}
		if(syncSession.stopRequested)
		{throw new Exception("Action Stopped");}
		
        String itemData="";
        // With primaryCode 10 the data field is empty, and the peer's syncItemData then leaves the
        // stored item unchanged.
        if (act.primaryCode != 10)
		{itemData=syncSession.readItemData(act.local.id);}
        boolean existing=(act.local.flags==1);
		String response=sendRequestAndWait("rem-isy-sta]=]"+id+"]=]"+(hasImage?1:0)+"]=]"+act.local.modified+"]=]"+(existing?"1":"0")+"]=]"+itemData,"rem-isy-end]=]",15);
		if(response==null||response.length()==0)
		{throw new Exception("Remote update failed");}
		// A reply such as "rem-isy-end]=]42]=]true]=]" splits into the id and the image flag.
		// Fewer than two fields is treated as invalid.
		String[] arr=StringUtils.split(response.substring("rem-isy-end]=]".length()),"]=]");
		if(arr.length<2)
		{throw new Exception("invalid data returned from remote sync");}
		// When the peer had no copy, a remote entry is built from the id it returned.
		if(act.remote==null)
		{
			act.remote=new ShelfItem();
			act.remote.id=Long.parseLong(arr[0]);
		}
		// After a successful push, the action's codes are overwritten with these fixed values.
		act.actionCode=4;
		act.type=4;
		act.secondaryCode=10;
		act.primaryCode=10;
	}

}
