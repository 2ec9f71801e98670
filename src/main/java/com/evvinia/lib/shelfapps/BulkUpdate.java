/*
 * Applies one column value to each listed item id in order through ShelfDialogs.updateItemValue
 * with its last flag false, then posts BulkUpdateDone to the UI thread for a closing call and a
 * list refresh. callback.finish() runs whether or not the loop succeeded. A failure stops the
 * loop, skips BulkUpdateDone and leaves the exception message in callback.message.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.SyncCallback;

import java.util.List;

class BulkUpdate implements Runnable {
	final ShelfItems items;
	final List ids;
	final SyncCallback callback;
	final int column;
	final int type;
	final String value;
	final String extra;
	BulkUpdate(ShelfItems itemsShelf,List idsList,int columnIndex,String thisValue,int thisType,String thisExtra,SyncCallback thisCallback)
	{ items=itemsShelf; ids=idsList; column=columnIndex; value=thisValue; type=thisType; extra=thisExtra; callback=thisCallback; }
	@Override
	public void run() { try {
		int stop=ids.size();
		for (int i=0;i<stop;i++)
		{
			Logger.logDebug("BULK UPDATE","update #"+ids.get(i) + "  " + column + "=" + value);
			// The raw list's elements must be Long objects to pass this cast; any other type
			// throws, which ends the run through the catch below.
			ShelfDialogs.updateItemValue(items,(long)ids.get(i),type, column,value,extra,false);
		}
		items.runOnUiThread(new BulkUpdateDone(this));
	}catch (Exception ex) 
	{ 
		callback.message = ex.getMessage();
	
	}
	callback.finish(); 
	}
}
