/*
 * Compares shelf items stored in the local SQLite database with items listed by a remote side,
 * turns each local/remote pairing into a SyncAction, and then applies remote item data back to the
 * local store. Remote lines are parsed into remoteItems and remoteFiles, local rows are read into
 * localItems, and resolveSyncActions drains localItems and pulls matched entries out of
 * remoteItems, so those lists must be loaded before it runs. The resulting actions then pass
 * through limitActions and applyActions, which give each one primary and secondary codes, and
 * applyRemoteUpdate writes one remote item locally through saveItem, markItemModified or
 * deleteItem. The four public lists, stopRequested, the database helper and the Context are shared
 * by all methods, and close releases the helper and Context, so the manager should not be used
 * after close.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.bluetooth.ConnectManager;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.CursorUtils;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class ShelfSyncManager {

	/**
	 * Cleared by reset; copyPendingImage reads it only to choose the message of the exception it
	 * throws when an image copy fails.
	 */
	public boolean stopRequested = false;

	/**
	 * Each TimedText entry holds a file name in text, the file size in startTime and the
	 * last-modified time in endTime, the same layout loadLocalFiles uses for localFiles.
	 */
	public ArrayList<TimedText> remoteFiles = new ArrayList<TimedText>();
	public ArrayList<TimedText> localFiles = new ArrayList<TimedText>();
	public ArrayList<ShelfItem> remoteItems = new ArrayList<ShelfItem>();
	public ArrayList<ShelfItem> localItems = new ArrayList<ShelfItem>();

	/**
	 * Needed for the content resolver in saveItem and deleteItem; close sets it to null.
	 */
	private Context context=null;
	private ShelfDatabaseHelper dbHelper = null;
	
	public ShelfSyncManager(Context context)
	{
		this.context=context;
		dbHelper = new ShelfDatabaseHelper(context);
	}
	/**
	 * Empties the lists first, then closes and drops the helper, so every later database call
	 * would have no helper to use.
	 */
	public void close()
	{
		reset();
		if(dbHelper!=null)
		{
			dbHelper.close();
			dbHelper=null;
		}
		this.context=null;
	}

	/**
	 * Expects fields id, modified, code, shelf, timestamp and an optional flags value, joined by
	 * "[!]"; for example "7[!]m[!]ABC[!]Main[!][!]1" gives id 7, an unset timestamp and flags 1.
	 */
	public void parseRemoteItem(String line)
	{
		if(line.indexOf("[!]")<0)
			return;
        try
        {
        	ShelfItem shelfItem=new ShelfItem();
        	// A line with fewer than five fields, or a non-numeric id, timestamp or flags value,
        	// throws here or below; the exception is caught and logged, and no item is added.
        	String[] data=StringUtils.split(line,"[!]");
        	shelfItem.id=Long.parseLong(data[0]);	
        	// Negative ids are dropped before the item reaches remoteItems.
        	if(shelfItem.id<0)
        		return; //skip invalid information
        	shelfItem.modified=data[1];
        	shelfItem.code=data[2];
        	shelfItem.shelf=data[3];
        	// An empty timestamp field leaves the ShelfItem default in place.
        	if(!data[4].isEmpty())
        		shelfItem.timestamp=Long.parseLong(data[4]);
        	if(data.length>=6)
        		shelfItem.flags=Integer.parseInt(data[5]);
            remoteItems.add(shelfItem);
            if(shelfItem.id==3)
            	Logger.logDebug("get", ""+shelfItem.id+","+shelfItem.code+","+shelfItem.shelf+","+shelfItem.modified+","+shelfItem.timestamp+" (remote)");
        }
		catch(Exception ex)
		{
            Logger.logDebug("Action", "could not parse incoming item listing");
		}
	}

	public void loadLocalFilesFromDefault()
	{
		loadLocalFiles(ConnectManager.getFolderName());
	}
	
	public void reset()
	{
		localFiles.clear();
		remoteFiles.clear();
		localItems.clear();
		remoteItems.clear();
		stopRequested = false;
	}
	public void clearRemoteItems(String filename)
	{
		remoteItems.clear();
	}
	/**
	 * Rebuilds localFiles from the folder's file listing, using the same name/size/modified layout
	 * that parseRemoteFile produces for remoteFiles.
	 */
	public void loadLocalFiles(String folder)
	{
		localFiles.clear();
		for (String filename : FileCache.listFiles(folder))
		{
			File fi = new File(folder,filename);
			TimedText fiObj=new TimedText();
			fiObj.text=fi.getName();
			fiObj.startTime=fi.length();
			fiObj.endTime=fi.lastModified();
			localFiles.add(fiObj);
		}
	}

	/**
	 * Scans the list in order and returns the first item with the id, or null when none has it.
	 */
	private ShelfItem findRemoteItem(long itemId)
	{
		ShelfItem shelfItemRemote=null;
		
		for (int i = 0; i < remoteItems.size(); i++) {
			ShelfItem shelfItem = remoteItems.get(i);
			if(shelfItem.id==itemId)
			{
				shelfItemRemote=shelfItem;
				break;
			}
		}		
		return shelfItemRemote;
	}
	/**
	 * Expects at least four "[!]" fields: an item id, then an image name that must be non-empty
	 * and must not start with "/". Only remoteItems is changed, so this must run after the remote
	 * items are parsed and before resolveSyncActions.
	 */
	public void forceImageUpload(String line)
	{
		if(line.indexOf("[!]")<0)
			return;
        try
        {
        	ShelfItem shelfItemEdit=null;
        	String[] data=StringUtils.split(line,"[!]");
        	if(data.length<4)
        		return;
        	long itemId=Long.parseLong(data[0]);
        	if(itemId<0)
        		return; //skip invalid information
        	String imageName=data[1];
        	if(StringUtils.isEmpty(imageName))
        		return; //skip invalid values
        	if(imageName.startsWith("/"))
        		return;
        	//find the indicated ID
        	shelfItemEdit=findRemoteItem(itemId);
        	// When the remote item is found, its timestamp is reset to 0, or to -1 if it was
        	// negative, keeping the deletion sign. computeActionCode then sees a larger local
        	// magnitude whenever the local timestamp is non-zero, for example local 1000 against
        	// remote 0 gives actionCode 5.
        	if(shelfItemEdit==null)
        		return; //item not found
        	else
        	{
        		//reset the timestamp, keeping the deleted marker
    			if(shelfItemEdit.timestamp<0)
    				shelfItemEdit.timestamp=-1;
    			else
    				shelfItemEdit.timestamp=0;
    			
    			
                Logger.logDebug("cloud", "force image upload "+itemId+"="+imageName);
        	}
        }
		catch(Exception ex)
		{
            Logger.logDebug("Action", "could not parse incoming image listing");
		}
	}
	public void refreshLocalItems(boolean includeFiles) throws Exception
	{
		localItems.clear();
		localItems.addAll(queryLocalItems(includeFiles));
	}
	public void clearRemoteFiles(String filename)
	{
		remoteFiles.clear();
	}
	/**
	 * Parses "name[!]size[!]modified"; for example "a.jpg[!]2048[!]1700" gives text a.jpg,
	 * startTime 2048 and endTime 1700.
	 */
	public void parseRemoteFile(String line)
	{
		int pos1=line.indexOf("[!]");
		if(pos1<0)
			return;
		try
		{
			TimedText fiObj=new TimedText();
			fiObj.text=line.substring(0, pos1);
			pos1+="[!]".length();
			line=line.substring(pos1);
			pos1=line.indexOf("[!]");
			// If the second separator is missing, indexOf returns -1 and substring throws; the
			// catch below logs it and nothing is added.
			fiObj.startTime=Long.parseLong(line.substring(0, pos1));
			pos1+="[!]".length();
			fiObj.endTime=Long.parseLong(line.substring(pos1));
			remoteFiles.add(fiObj);
		}
		catch(Exception ex)
		{
			Logger.logDebug("Action", "could not parse incoming file listing");
		}
	}
	
	/**
	 * Returns every _id from the listing query as a string, including ids that queryLocalItems
	 * would drop for being zero or less.
	 */
	public ArrayList<String> getAllItemIds() throws Exception 
	{		
		ArrayList<String> itemIds=new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			String sql=ColumnNames.QUERY_LISTING;
			cursor = db.rawQuery(sql, null);

            int itemIndex = cursor.getColumnIndex("_id");
			for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
            	String value=""+cursor.getLong(itemIndex);
        		itemIds.add(value);
			}

		} catch (Exception ex) {
			throw ex;
		} 
		finally 
		{			
			if (cursor != null)
				cursor.close();
		}
		
		return itemIds;
	}
	
	/**
	 * Runs the SYNC_I statements to set the flag or the SYNC_J statements to clear it, with {id}
	 * replaced by the item id. The result is true or an exception is thrown.
	 */
	public boolean setItemFlag(long itemId, boolean flagState) throws Exception
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			// Cloning the shared arrays lets replaceAll substitute the id in a private copy, so
			// the static templates keep their {id} placeholder for later calls.
			String[] statements=ColumnNames.SYNC_I.clone();
			if(!flagState)
				statements=ColumnNames.SYNC_J.clone();
			ShelfDatabaseHelper.replaceAll(statements, "{id}", ""+itemId);
			ShelfDatabaseHelper.executeStatements(db, statements);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			db.close();
		}
		return true;
	}
	
	/**
	 * Rebuilds one item from the row layout that readItemData serializes (column_id, column_index,
	 * value_numeric, value_text, lookup_value_text), inserts it when itemId is zero or less and
	 * updates that row otherwise, and returns the resulting id.
	 */
	public long saveItem(long itemId, String xml) throws Exception {
		//read the row and text values
		Cursor cursor=null;
		try
		{
			cursor = CursorUtils.deserializeCursor(xml);
		}
		catch(Exception ex)
		{
			throw ex;
		}

		ContentValues values = new ContentValues();				
		
		try
		{
		//add empty values to all fields
		for(int i=0;i<AppInit.columnIds.length;i++)
		{
			// Every enabled field first gets empty strings for suffixes 1 to step-1 (with step 3,
			// suffixes 1 and 2), so columns missing from the xml are blanked instead of keeping
			// old values on update. Number fields also get their flag column.
			FieldDescriptor field = AppInit.getFieldDescriptor(AppInit.columnIds[i]);
			if(field.enabled)
			{
				String preText=ColumnNames.columnName(field.priority, "");
				String preFlagText=ColumnNames.numericColumnName(field.priority, "");
				for(int i2=1;i2<field.step;i2++)
				{
					//insert empty values
					values.put(preText+i2,"");
					if(field.isNumberType())
						values.put(preFlagText+i2, ""); 	//also a flag value
				}	
			}
		}
		
		int colIdCol=-1;
		int colIndCol=-1;
		int valNumCol=-1;
		int valTxtCol=-1;
		int valLookupCol=-1;
		// Column positions are looked up once on the first row and reused for every row.
		if(cursor.moveToFirst()){
			int[] cols=new int[]{
					cursor.getColumnIndex("column_id"),
					cursor.getColumnIndex("column_index"),
					cursor.getColumnIndex("value_numeric"),
					cursor.getColumnIndex("value_text"),
					cursor.getColumnIndex("lookup_value_text")
			};
			do {
					colIdCol=cols[0];
					colIndCol=cols[1];
					valNumCol=cols[2];
					valTxtCol=cols[3];
					valLookupCol=cols[4];
					
					//read field descriptor from column id
					int columnId=cursor.getInt(colIdCol);
					int columnIndex=cursor.getInt(colIndCol);
					FieldDescriptor field = AppInit.getFieldDescriptor(columnId);
					// Category 2 fields take the numeric value, category 1 fields take the joined
					// lookup text, and all others take the plain text.
					String col=ColumnNames.columnName(field.priority, ""+columnIndex);
					String colFlag=ColumnNames.numericColumnName(field.priority, ""+columnIndex);
					//set the value
					if(field.category==2)						
					{
						String text = cursor.getString(valNumCol);
						values.remove(col);
						values.put(col, text);
					}
					else if(field.category==1)
					{
						String text = cursor.getString(valLookupCol);
						values.remove(col);
						values.put(col, text);
					}
					else
					{
						String text = cursor.getString(valTxtCol);
						values.remove(col);
						values.put(col, text);
					}
					if(field.isNumberType())
					{
						//set the flag value
						String num = ""+cursor.getString(valNumCol);
						// String concatenation turns a null numeric value into "null", so both
						// null and "0" are stored as an empty flag.
						if(num.equalsIgnoreCase("0") || num.equalsIgnoreCase("null"))
							num="";
						values.remove(colFlag);
						values.put(colFlag,num);
					}				
				} while (cursor.moveToNext());
		}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		//insert a new item or update the existing one
		Uri uri = ShelfContentProvider.itemUri;
		// An insert fails with an exception when the provider returns an id of zero or less, and
		// an update fails when no row matched the id.
		if(itemId<=0)
		{
            uri = context.getContentResolver().insert(ShelfContentProvider.itemUri, values);
            if(uri!=null)
            {
                itemId=ContentUris.parseId(uri);
                if(itemId<=0)
				{
					throw new Exception("data not added");
				}
            }
		}
		else
		{
			uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
            int count = context.getContentResolver().update(uri, values,null,null);
            if(count==0)
			{
				throw new Exception("data not updated");
			}
		}
		return itemId;
	}	
	/**
	 * Pairs local and remote items either by id or by case-insensitive code, and ends with one
	 * action per unmatched item on either side. stopIfConflicts is passed on as the switch that
	 * makes addAction compute timestamp-based action codes. localItems is always left empty, and
	 * remoteItems keeps only the entries that became remote-only.
	 */
	public ArrayList<SyncAction> resolveSyncActions(boolean stopIfConflicts,boolean matchById) throws Exception
	{
		ArrayList<SyncAction> actions=new ArrayList<SyncAction>();
		//compare local and remote lists
		//start with locals
		//get matching remotes by item code (or id)
		//sync corresponding pairs
		//sort remaining as local-only or remote-only
		//remove local, remote items from both lists as they are compared		
		//we loop until the local list is empty

		ArrayList<ShelfItem>	shelfItemsLocal=new ArrayList<ShelfItem>();
		ArrayList<ShelfItem>	shelfItemsRemote=new ArrayList<ShelfItem>();
		Logger.logDebug("resolve", "local="+localItems.size()+" remote="+remoteItems.size()+" "+stopIfConflicts+" "+matchById);
		// Each pass removes at least the first local item, either directly or because its own code
		// matches itself, so the loop ends.
		while(localItems.size()>0)
		{
			ShelfItem shelfItemLocal=localItems.get(0);
			
			shelfItemsLocal.clear();
			shelfItemsRemote.clear();
			
			if(matchById)
			{
				//search for same id
				shelfItemsLocal.add(localItems.remove(0));
				moveItemsById(shelfItemLocal.id, remoteItems, shelfItemsRemote);
			}
			else
			{
				//search for same code
				moveItemsByCode(shelfItemLocal.code, localItems, shelfItemsLocal);
				moveItemsByCode(shelfItemLocal.code, remoteItems, shelfItemsRemote);
				
			}
			// No remote partner means every gathered local item becomes local-only; exactly one on
			// each side is a direct pair; any other mix is split up by shelf in matchActions.
			if(shelfItemsRemote.size()==0)
			{
				//no matching items were found, assume purely local items and add
				for (int i = 0; i < shelfItemsLocal.size(); i++) {
					ShelfItem shelfItem = shelfItemsLocal.get(i);
					addLocalOnlyAction(stopIfConflicts,actions, shelfItem);
				}
				
			}
			else if(shelfItemsRemote.size()==1
				&&	shelfItemsLocal.size()==1)
			{
				//we have a direct match
				addMatchedAction(stopIfConflicts, actions, shelfItemsLocal.get(0), shelfItemsRemote.get(0));
			}
			else
			{
				// Remote entries that matchActions did not pair go back into remoteItems, where
				// they end as remote-only actions unless a later local item takes them.
				matchActions(shelfItemsLocal,shelfItemsRemote,actions,stopIfConflicts);
				//add remaining back
				remoteItems.addAll(shelfItemsRemote);
			}
		}		
		
		//remaining remote items are pure remote items
		for (int i = 0; i < remoteItems.size(); i++) 
		{
			ShelfItem shelfItem = remoteItems.get(i);
			addRemoteOnlyAction(stopIfConflicts,actions,shelfItem);				
		}
		return actions;
	}
	/**
	 * Maps each listing row to a ShelfItem and skips ids of zero or less. Only when includeFiles
	 * is set are the timestamps filled from the item's image file and deletion marker, which
	 * computeActionCode later compares.
	 */
	public ArrayList<ShelfItem> queryLocalItems(boolean includeFiles) throws Exception
	{
		ArrayList<ShelfItem> itemList=new ArrayList<ShelfItem>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			String sql=ColumnNames.QUERY_LISTING;
			cursor = db.rawQuery(sql, null);
			int idOrd=cursor.getColumnIndex("_id");
			int modifiedOrd=cursor.getColumnIndex("modified");
			int codeOrd=cursor.getColumnIndex("code");
			int shelfOrd=cursor.getColumnIndex("shelf");
			int titleOrd=cursor.getColumnIndex("_title");
			int seriesOrd=cursor.getColumnIndex("series");
			int imageOrd=cursor.getColumnIndex("image");
			int flagOrd=cursor.getColumnIndex("flags");
			
			for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) 
			{
				//create item
				ShelfItem item=new ShelfItem();
					item.id=cursor.getLong(idOrd);
					item.modified=cursor.getString(modifiedOrd);
					// The code is normalized so that items differing only in case still match in
					// moveItemsByCode.
					item.code=StringUtils.normalizeCode(cursor.getString(codeOrd));//prevent case differences
					item.shelf=cursor.getString(shelfOrd);
					item.flags=cursor.getInt(flagOrd);	
					item.title=cursor.getString(titleOrd)+" "+cursor.getString(seriesOrd);
					item.title=item.title.trim();
					if(item.modified==null)
						item.modified="";
					// Looks for the image file named after the item id, such as 12.jpg, in the
					// default storage folder.
					if(includeFiles)
					{
						String folderName=ShelfStorage.getDefaultFolder();
						String fileName=item.id+".jpg";
						if(FileCache.fileExists(folderName,fileName))
						{
							//use the image file's timestamp
							FileCache.resizeImage(folderName,fileName);
							// The file is resized before its lastModified is read, so the
							// timestamp reflects the resized file.
							File fi=FileCache.getFile(folderName,fileName);
							item.timestamp=fi.lastModified();
						}
						item.originalTimestamp=item.timestamp;
						
						String val=cursor.getString(imageOrd);
						// A deleted image is marked by a negative timestamp: -1 by default, or the
						// negated modified time, for example -5000 for a date that parses to 5000
						// ms. Comparisons use Math.abs so the time is still compared, and a parse
						// failure leaves -1.
						if(val.startsWith("deleted"))
						{
							item.timestamp=-1; //to detect deletion
							if(!item.modified.isEmpty())
							{
								//use modified date instead in the case the image file was already deleted
								try
								{
			            			item.timestamp=-DateFormats.dateTimeFormat.parse(item.modified).getTime();
								}
								catch(Exception ex)
								{
									
								}
							}
						}
					}
				
					if(item.id==3)
						Logger.logDebug("get", ""+item.id+","+item.code+","+item.shelf+","+item.modified+","+item.timestamp+" ("+includeFiles+")");
				if(item.id>0)
					itemList.add(item);
			}
		} catch (Exception ex) {
			throw ex;
		} 
		finally 
		{			
			if (cursor != null)
				cursor.close();
		}
		return itemList;
	}
	

	//add a remote only action
	private void addRemoteOnlyAction(boolean stopIfConflicts,ArrayList<SyncAction> actions,
			ShelfItem shelfItemRemote) {
		//add action
		SyncAction action=new SyncAction();
		// Remote-only items get type 2 when their flags are 0, or type 1 when flagged, the flag
		// value that deleteItem writes.
		action.remote=shelfItemRemote;
		if(shelfItemRemote.flags==0)
			action.type=2;
		else
			action.type=1;
		addAction(actions,action,stopIfConflicts);
	}
	/**
	 * Starts as type 4, then uses a case-insensitive string compare of the modified values: local
	 * greater gives 5 and remote greater gives 6, for example "b" against "a" gives 5. Both sides
	 * flagged forces type 1.
	 */
	private void addMatchedAction(boolean stopIfConflicts,ArrayList<SyncAction> actions,
			ShelfItem shelfItemLocalClone, ShelfItem shelfItemRemote) throws Exception 
	{
		//compare the modification dates
		SyncAction action = new SyncAction();
		action.type=4;
		action.local=shelfItemLocalClone;
		action.remote=shelfItemRemote;
		
		int num=shelfItemLocalClone.modified.compareToIgnoreCase(shelfItemRemote.modified);
		if(num>0)
		{
			//local is newer
			action.type=5;
		}
		
		if(num<0)
		{
			//remote is newer
			action.type=6;
		}
		//both flagged, nothing to compare
		if((action.remote.flags==1)&&(action.local.flags==1))
		{
			action.type=1;
		}
		
		addAction(actions,action,stopIfConflicts);
	}
	/**
	 * actionCode starts at 1 and is replaced by the timestamp-based code only when the flag passed
	 * in is true.
	 */
	private void addAction(ArrayList<SyncAction> actions,
			SyncAction action, boolean actionCode) {
		//default action
		action.actionCode=1;
		if(actionCode)
			//change code based on timestamps
			computeActionCode(action);
		actions.add(action);
	}
	/**
	 * Writes the given modified value and resets flags to 0, which clears the mark that deleteItem
	 * sets. It returns true or throws.
	 */
	public boolean markItemModified(long itemId,String modified) throws Exception
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean done=false;
		try
		{
			//update the date
			String sql=" UPDATE items SET modified = ? ,flags=0 WHERE _id = ?";
			
			db.execSQL(sql, new Object[] { modified,itemId });			
			done=true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
		return done;
	}
	
	/**
	 * With one side missing, the code becomes 2 (remote only) or 3 (local only) only when that
	 * side has a positive timestamp and flags 0; otherwise it stays 1.
	 */
	public void computeActionCode(SyncAction action) {
		action.actionCode=1;
		if(action.local==null)
		{
			if((action.remote.timestamp>0) && (action.remote.flags==0))
				action.actionCode=2;
		}
		else if(action.remote==null)
		{
			if((action.local.timestamp>0) && (action.local.flags==0))
				action.actionCode=3;
		}
		else
		{
			action.actionCode=4;
			// For a pair, the larger absolute timestamp wins (5 local, 6 remote) and equal
			// magnitudes stay 4; for example local -5000 (deleted) against remote 3000 gives 5.
			if(Math.abs(action.local.timestamp)>Math.abs(action.remote.timestamp))
				action.actionCode=5;
			if(Math.abs(action.remote.timestamp)>Math.abs(action.local.timestamp))
				action.actionCode=6;
			// Two flagged sides, or two timestamps of zero or less such as -1 and 0, override the
			// comparison with 1.
			if((action.remote.flags==1)&&(action.local.flags==1))
				action.actionCode=1;
			//special case where date is missing
			if(((action.remote.timestamp<=0) && (action.local.timestamp<=0)))
				action.actionCode=1;
		}
	}
	/**
	 * Local-only items get type 3 when flags are 0, or type 1 when flagged.
	 */
	private void addLocalOnlyAction(boolean stopIfConflicts,ArrayList<SyncAction> actions,
			ShelfItem shelfItemLocal) {
		SyncAction action=new SyncAction();
		action.local=shelfItemLocal;
		//pure local change
		if(shelfItemLocal.flags==0)
			action.type=3;
		else
			action.type=1;
		addAction(actions,action,stopIfConflicts);
	}
	/**
	 * Sets primaryCode from the type: 11 and 13 come from remote-side changes, and 12 and 14 from
	 * local-side changes. targetObject 2 or 3 allows remote-side codes, 1 or 3 allows local-side
	 * codes, and with forceFlag the forced blocks override them. Types 0, 1 and 4 return early, so
	 * equal modified values never get a primary code even when forced.
	 */
	private void assignPrimaryCode(int targetObject,boolean addFlag, boolean modifyFlag, boolean forceFlag, SyncAction action) {
		//no primary codes for matched or unchanged items
		if((action.type==4)
			||(action.type==1)
			||(action.type==0))
			return;
		// A remote addition (type 2) or a newer remote (type 6) gives 11, and a flagged remote
		// newer gives 13.
		if( (targetObject==2) || (targetObject==3))
		{
			if(addFlag)
			{
				if(action.type==2)
					action.primaryCode=11;
			}			
			if(modifyFlag)
			{
				if(action.type==6)
				{
					action.primaryCode=11;
					if(action.remote.flags==1)
						action.primaryCode=13;
				}
			}	
		}
		
		// A local addition (type 3) or a newer local (type 5) gives 12, and a flagged local newer
		// gives 14.
		if( (targetObject==1) || (targetObject==3))
		{
			if(addFlag)
			{
				if(action.type==3)
					action.primaryCode=12;
			}			
			if(modifyFlag)
			{
				if(action.type==5)
				{
					action.primaryCode=12;
					if(action.local.flags==1)
						action.primaryCode=14;
				}
			}	
		}
		//forced sync
			if(targetObject==1)
			{
				// Forcing toward target 1 gives a newer remote 12 when the local has a non-empty
				// modified value and is not flagged, otherwise 14; a missing local always ends at
				// 14. For example, type 6 with an unflagged local becomes 12.
				if(forceFlag)
				{					
					if(action.type==2)
						action.primaryCode=14;
					
					if((action.type==6)
						|| (action.primaryCode==11))
					{
						if((action.local!=null)
							&& (!action.local.modified.isEmpty())
							&& (action.local.flags!=1))
							action.primaryCode=12;
						else
							action.primaryCode=14;
					}

					//if local item does not exist
					if(action.local==null)
						action.primaryCode=14;
				}
			}
			// Mirror of the target 1 case: forced actions end at 11 or 13, and a missing remote
			// always ends at 13.
			if(targetObject==2)
			{
				if(forceFlag)
				{
					if(action.type==3)
						action.primaryCode=13;
					
					if((action.type==5)
							|| (action.primaryCode==12))
					{
						if((action.remote!=null)
							&& (!action.remote.modified.isEmpty())
							&& (action.remote.flags!=1))
							action.primaryCode=11;
						else
							action.primaryCode=13;
					}					
					//if remote item does not exist
					if(action.remote==null)
						action.primaryCode=13;
				}			
			}
	}
	
	/**
	 * Walks backwards so removing an entry does not shift the indexes still to be visited.
	 * outItemList is cleared first and receives the matches in reverse order.
	 */
	private void moveItemsById(long searchId, ArrayList<ShelfItem> itemList, ArrayList<ShelfItem> outItemList) {
		outItemList.clear();
		for (int i = itemList.size()-1; i>=0; i--) {
			if(itemList.get(i).id==searchId)
			{
				ShelfItem remove = itemList.remove(i);
				outItemList.add(remove);
			}
		}
	}
	
	/**
	 * Uses the same backward removal as moveItemsById, but compares codes case-insensitively; a
	 * null code in the list would throw.
	 */
	private void moveItemsByCode(String searchCode, ArrayList<ShelfItem> itemList, ArrayList<ShelfItem> outItemList) {
		outItemList.clear();
		//move all item codes in one list that match the specified item code to another list
		for (int i = itemList.size()-1; i>=0; i--) {
			if(itemList.get(i).code.equalsIgnoreCase(searchCode))
			{
				ShelfItem remove = itemList.remove(i);
				outItemList.add(remove);
			}
		}
	}
	
	//called when one of the lists has more than one item with the same code
	private void matchActions(ArrayList<ShelfItem> shelfItemsLocal, ArrayList<ShelfItem> shelfItemsRemote, ArrayList<SyncAction> actions,boolean stopIfConflicts) throws Exception{
		
		// Each local item, in order, takes one remote item on the same shelf (case-insensitive),
		// and the chosen remote is removed so it cannot pair twice. Local items without a
		// same-shelf remote become local-only, and unpaired remotes stay in shelfItemsRemote for
		// the caller.
		while(shelfItemsLocal.size()>0)
		{
			ShelfItem shelfItemLocal = shelfItemsLocal.remove(0);
			ShelfItem shelfItemMatchingRemote=null;
			for (int i = 0; i < shelfItemsRemote.size(); i++) 
			{
				ShelfItem shelfItemRemote = shelfItemsRemote.get(i);
				if(shelfItemLocal.shelf.equalsIgnoreCase(shelfItemRemote.shelf)) //matching shelf
				{
					// The first same-shelf remote is kept unless a later one has the local id; for
					// example, remotes id 5 and id 7 on shelf X paired with local id 7 choose id
					// 7.
					if(shelfItemMatchingRemote==null)
						shelfItemMatchingRemote=shelfItemRemote;
					else
					{
						//prefer the version with the same id
						if(shelfItemRemote.id==shelfItemLocal.id)
							shelfItemMatchingRemote=shelfItemRemote;						
					}
				}
			}
			if(shelfItemMatchingRemote==null)
			{
				addLocalOnlyAction(stopIfConflicts,actions, shelfItemLocal);
			}
			else
			{
				shelfItemsRemote.remove(shelfItemMatchingRemote);
				addMatchedAction(stopIfConflicts,actions, shelfItemLocal, shelfItemMatchingRemote);				
			}
		}
	}
	
	/**
	 * When a pending remotesync_image.jpg exists, it is copied into the default storage folder as
	 * <itemId>.jpg with its date kept, the date queryLocalItems later reads as the timestamp. With
	 * no pending file nothing happens and the id is returned.
	 */
	public long copyPendingImage(long itemId) throws Exception 
	{
		if(FileCache.fileExists(ConnectManager.getFolderName(),"remotesync_image.jpg"))
		{
			String toName=itemId+".jpg";
			boolean imageCopied=FileCache.copyFileKeepDate(ConnectManager.getFolderName(),ShelfStorage.getDefaultFolder(),"remotesync_image.jpg", toName);
			if(!imageCopied)
			{
				if(stopRequested)
	                throw new Exception("Action Stopped");
	                
				throw new Exception("Cannot copy image file");
			}

		}
		return itemId;
	}
	public String readItemData(long itemId) throws Exception
	{	
		String xml="";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor=null;
		try
		{
			String sql=" SELECT  v.column_id AS column_id ,v.column_index AS column_index ,v.value_numeric AS value_numeric ,v.value_text AS value_text ,IFNULL(lv.value_text,'') AS lookup_value_text FROM items_data v LEFT JOIN lookup_values lv   ON lv._id = v.value_id WHERE v.item_id= ? {where} ORDER BY column_id ,column_index";
			// The {where} placeholder is filled with nothing, so every data row of the item is
			// read, ordered by column id and index as saveItem expects.
			sql=sql.replace("{where}", "");
			cursor =db.rawQuery(sql, new String[]{""+itemId});
			
			// If the cursor is null or closed, an empty string is returned.
			boolean exists=((cursor!=null) && (!cursor.isClosed()));
			if(exists)
			{
				xml=CursorUtils.serializeCursor(cursor);
			}			
		}
		catch (Exception ex) 
		{
			throw ex;
		} 		
		finally {
			if (cursor != null)
				cursor.close();
		}
		return xml;
	}
	/**
	 * Deletes the row through the content provider and throws when nothing was deleted, then
	 * updates the same URI with flags 1 and the given modified value, if that value is non-empty.
	 * The result of that update is not checked.
	 */
	public boolean deleteItem(long itemId, String modified) throws Exception
	{
		try
		{
			Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
			int delCount=context.getContentResolver().delete(uri,null,null);		
			if(delCount<=0)
				throw new Exception("item not deleted");
			
			//set the modified date and the flag on the item
			ContentValues values = new ContentValues();
			if(!StringUtils.isEmpty(modified))
			{
				values.put("modified", modified);
			}
			values.put("flags", 1);
			context.getContentResolver().update(uri,values,null,null);			

	}
	catch(Exception ex)
	{
		throw ex;
	}
	return true;
	}

	/*
	 * select the most relevant actions for download
	 */
	public void limitActions(ArrayList<SyncAction> actions,int downloadLimit)
	{
		// Does nothing when the limit is zero or less, or when the app is licensed.
		if((downloadLimit<=0)
				||(AppPrefs.isLicensed()))
		{
			Logger.logDebug("Sync", "no limit "+downloadLimit+","+AppPrefs.isLicensed());
			return;			
		}		
		Logger.logDebug("Sync", "limit st * "+actions.size());
		// Example with limit 2: a type 4 pair with an unflagged side counts 1, a type 6 with a
		// flagged remote counts nothing, and a type 5 with an unflagged local counts 2. The loop
		// stops at the third action, and everything after it is removed.
		int copyLimit=downloadLimit;
		int atLimit=actions.size();
		ArrayList<SyncAction> actionsPrio=new ArrayList<SyncAction>();
		ArrayList<SyncAction> actionsNonPrio=new ArrayList<SyncAction>();
		int actionCount = 0;
		//sort the actions, one-sided actions go last
		for (int i = 0; i < atLimit; i++) 
		{
			
			// One-sided actions (type or actionCode 2 or 3) are collected separately so they are
			// placed after all paired actions.
			SyncAction action = actions.get(i);
			if((action.type==3)
					||(action.actionCode==3)
					||(action.type==2)
					||(action.actionCode==2))
			{
				actionsPrio.add(action);
			}
			else
			{
				actionsNonPrio.add(action);
			}
		}
		actions.clear();
		actions.addAll(actionsNonPrio);
		actions.addAll(actionsPrio);
		int copyCount=0;
		// Counts, in the new order, the actions whose copying side is unflagged until the limit is
		// reached. actionCount is how many actions were examined, including the one that reached
		// the limit.
		for (int i = 0; i < atLimit; i++) 		
		{
			//find the actions size
			actionCount++;
			
			SyncAction action = actions.get(i);
			if((action.type==3)
					||(action.actionCode==3))
			{
				if(action.local!=null)
					if(action.local.flags==0)
						copyCount++;
			}
			else if((action.type==2) 
					|| (action.actionCode==2))
			{
				if((action.remote!=null))
					if(action.remote.flags==0)
						copyCount++;
			}
			else if((action.type==5) 
					|| (action.actionCode==5))
			{
				if((action.local!=null))
					if(action.local.flags==0)
						copyCount++;
			}
			else if((action.type==6) 
					|| (action.actionCode==6))
			{
				if((action.remote!=null))
					if(action.remote.flags==0)
						copyCount++;
			}
			else if(action.type==4)
			{
				if(action.local.flags==0 || action.remote.flags==0)
				{
					copyCount++;
				}
			}
			
			if(copyCount>=copyLimit)
				break;
		}
		//remove actions beyond those found
		for (int i = atLimit; i >actionCount; i--) {
			actions.remove(i-1);
		}
		Logger.logDebug("Sync", "limit eo * "+copyCount+" , "+actions.size()+" @ "+actionCount);
	}	
	/*
	 * queue actions
	 * return max modification date
	 */
	public String applyActions(ArrayList<SyncAction> actions,String completionDate, int targetObject,boolean addFlag, boolean modifyFlag, boolean ignoredFlag, boolean forceFlag, boolean useSecondaryCodes) 
	{
		//remove actions without any codes
		Logger.logDebug("Sync", "actions st * "+actions.size());
		// Walks backwards so removing an action does not skip the next one. Codes are reset to 10
		// and then assigned, secondary first when enabled and then primary.
		for (int i = actions.size()-1; i>=0 ;i--) 
		{
			SyncAction action = actions.get(i);	
			//assign default values
			action.primaryCode=10;
			action.secondaryCode=10;
			
			if(useSecondaryCodes)
				assignSecondaryCode(targetObject,addFlag, modifyFlag, forceFlag, action);
			assignPrimaryCode(targetObject,addFlag, modifyFlag, forceFlag, action);
			// Actions left with both codes at 10 are dropped, but the date lines below still run
			// for them.
			if((action.primaryCode==10) 
					&& (action.secondaryCode==10))
				actions.remove(i);
			// Both sides of every action, kept or dropped, can raise the returned completion date.
			completionDate=maxModified(completionDate, action.local);
			completionDate=maxModified(completionDate, action.remote);
		}
		Logger.logDebug("Sync", "actions eo * "+actions.size());
		return completionDate;
	}
	/**
	 * Same scheme as assignPrimaryCode but driven by actionCode, with a negative timestamp treated
	 * like a flagged item. Its forced checks require a positive timestamp instead of a non-empty
	 * modified value.
	 */
	public void assignSecondaryCode(int targetObject, boolean addFlag,
			boolean modifyFlag, boolean forceFlag, SyncAction action)
	{
		if((action.actionCode==4)
				||(action.actionCode==1)
				||(action.actionCode==0))
			{
				return;
			}	
		if( (targetObject==2) || (targetObject==3))
		{
			if(addFlag)
			{
				if(action.actionCode==2)
					action.secondaryCode=11;
			}			
			if(modifyFlag)
			{
				if(action.actionCode==6)
				{
					action.secondaryCode=11;
					if((action.remote!=null)&&(action.remote.flags==1||action.remote.timestamp<0))
						action.secondaryCode=13;
				}
			}		
		}
		
		if( (targetObject==1) || (targetObject==3))
		{
			if(addFlag)
			{
				if(action.actionCode==3)
					action.secondaryCode=12;
			}			
			if(modifyFlag)
			{
				if(action.actionCode==5)
				{
					action.secondaryCode=12;
					if((action.local!=null)&&(action.local.flags==1||action.local.timestamp<0))
						action.secondaryCode=14;
				}
			}	
		}		
		
		//forced sync
		if(targetObject==1)
		{
			if(forceFlag)
			{					
				if(action.actionCode==2)
					action.secondaryCode=14;
				
				if((action.actionCode==6)
				|| (action.secondaryCode==11))
				{
					if((action.local!=null)&&
							(action.local.timestamp>0)
						&& (action.local.flags!=1))
						action.secondaryCode=12;
					else
						action.secondaryCode=14;
				}
				
				if(action.actionCode==13)
					action.secondaryCode=1;
				
				//if local item does not exist
				if(action.local==null)
					action.secondaryCode=14;
				
			}
		}
		if(targetObject==2)
		{
			if(forceFlag)
			{
				if(action.actionCode==3)
					action.secondaryCode=13;

				if((action.actionCode==5)
				|| (action.secondaryCode==12))
				{
					if((action.remote!=null)&&
							(action.remote.timestamp>0)
						&& (action.remote.flags!=1))
						action.secondaryCode=11;
					else
						action.secondaryCode=13;
				}
				
				if(action.actionCode==14)
					action.secondaryCode=1;
				//if remote item does not exist
				if(action.remote==null)
					action.secondaryCode=13;
				}
		}
		
		// Without forcing, a one-sided action whose side is flagged or has a negative timestamp
		// gets secondaryCode 1. Because that is not 10, applyActions keeps it; for example, a
		// local-only item with timestamp -5000 moves from 12 to 1.
		if(!forceFlag) 
		{
			if(action.actionCode==3)
			{
				if((action.local!=null) &&
						((action.local.flags==1)||(action.local.timestamp<0))
						)
				{
					action.secondaryCode=1;					
				}
			}
			if(action.actionCode==2)
			{
				if((action.remote!=null) &&
						(action.remote.flags==1||action.remote.timestamp<0)
					)
				{
					action.secondaryCode=1;					
				}					
			}
		}

	}
	/**
	 * action.remote must be set, since its id and modified value are read even for a pull into a
	 * new local item. It returns false when a deletion or save yields nothing, and true otherwise.
	 */
	public boolean applyRemoteUpdate(SyncAction action, boolean doFullSync,
			String returnedData, boolean useSecondaryActions) throws Exception {
		
		long localItemId = 0;
		if(action.local!=null)
			localItemId=action.local.id;

		// In a full sync with no local item, the remote id is used as the local id to write to.
		if(doFullSync && (localItemId==0)) //when moving from remote to new local
			localItemId=action.remote.id;
		Logger.logDebug("SYNC", "update local item "+localItemId+" ("+action.remote.id+")");	

		// The image the other side sent with this reply is already in place as
		// remotesync_image.jpg (the caller removes an older one before asking).
		
		// An image is copied only when secondary actions are in use and this action pulls the
		// image (secondary code 11).
		boolean copyImage=(useSecondaryActions)
				&&(action.secondaryCode==11);
		//skip the leading tag
		returnedData=returnedData.substring(14);
		// After the first 14 characters, fields are split on "]=]". A second field starting with
		// "1" means an image came with the reply. With four fields, the fourth holds the item
		// data; with five or more, the fourth is the deletion marker and the fifth holds the data.
		String[] itemParts = StringUtils.split(returnedData,"]=]");
		if(itemParts.length<4)
			throw new Exception("Returned item data incorrect");
		boolean hasImageFile=(copyImage && itemParts[1].startsWith("1"));
		String itemData=itemParts[3];
		
		boolean remoteItemDeleted=false;
		if(itemParts.length>=5)
		{
			remoteItemDeleted=(itemParts[3].startsWith("1"));
			itemData=itemParts[4];
		}
		// A remote deletion is mirrored by deleting the local row and stamping it with the remote
		// modified value.
		if(remoteItemDeleted)
		{
			Logger.logDebug("sync", "update item - deleting");
			if(!deleteItem(localItemId,action.remote.modified))
			{
				return false;
			}
		}
		else
		{
			// Only a pull (primary 11) rewrites the local data, and it returns false when no item
			// id results.
			if(action.primaryCode==11)
			{
				//load and save to local
				Logger.logDebug("sync", "update item - updating");
				localItemId = updateLocalItem(localItemId,action.remote.modified,itemData);
				action.detail=CursorUtils.lookupValue("5","1",itemData);
				if(localItemId==0)
					return false;
			}
			else
			{
				Logger.logDebug("sync", "update item - skipped no sync");
			}
			if(hasImageFile && (localItemId>0))
			{
				copyPendingImage(localItemId);
			}
		}

		// After success the action is treated as a matched pair, with a local entry created if
		// needed, so a second pass does not repeat the pull.
		if(action.local==null)
		{
			action.local=new ShelfItem();
			action.local.id=localItemId;
		}
		//update local copy
		action.type=4;
		// A push (12) of the other part stays for the caller to send.
		if(action.primaryCode==11)
			action.primaryCode=10;
		if(useSecondaryActions) //only update action code
		{
			action.actionCode=4;
			if(action.secondaryCode==11)
				action.secondaryCode=10;
		}
		return true;
	}	
	/**
	 * Saves the data, then sets the local modified value to the server's and clears flags. A later
	 * addMatchedAction then compares equal strings and leaves type 4, unless a flag forces type 1.
	 */
	public long updateLocalItem(long itemId,String serverDateModified, String xml) throws Exception
	{
		long savedItemId=saveItem(itemId, xml);
		Logger.logDebug("SYNC", "updated item "+savedItemId+" ("+itemId+")");
		
		//update modified date
		//make sure it matches the remote library
		markItemModified(savedItemId,serverDateModified);		
		return savedItemId;
	}	
	/**
	 * Returns the greatest of source, the item's modified value and its formatted timestamp,
	 * compared as strings; for example source "" and modified "m" give "m". A null item returns
	 * source unchanged.
	 */
	public static String maxModified(String source, ShelfItem compareItem)
	{
		String newDate=source;
		if(compareItem==null)
			return newDate;
		if(!compareItem.modified.isEmpty())
		{
			if(newDate.isEmpty()
					|| (compareItem.modified.compareTo(newDate)>0))
					newDate=compareItem.modified;
		}
		//use modification time as well if available
		String time=DateFormats.formatTimestamp(compareItem.timestamp);
		// The formatted timestamp is used only when the formatter returns a non-empty string.
		if(!time.isEmpty())
		{
			if(newDate.isEmpty()
					|| (time.compareTo(newDate)>0))
				newDate=time;				
		}
		return newDate;
	}
}
