/*
 * Shows a grid of candidate images found by a background lookup for the code and title passed in
 * the Intent, and returns the chosen image's URI as the activity result. startLookup hands a
 * SyncCallback to LookupHelper, and its messages come back through handleCallback: 10151 feeds
 * updateResults and 10150 feeds onLookupFinished. updateResults copies the value_text strings into
 * uriList. refreshCursor then rebuilds a MatrixCursor from uriList and swaps it into the adapter,
 * whose view binder loads each thumbnail through the static ImageLoader. A tap or long press opens
 * a menu to select, view or reload an image, and saveState and restoreInstanceState carry the
 * lookup flags and uriList across recreation.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.SyncCallback;

import app.theme.InstanceState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageSelect extends BaseShelfActivity implements SimpleCursorAdapter.ViewBinder {
	protected GridView gridView = null;
	protected SimpleCursorAdapter gridAdapter = null;
	protected String lookupCode = "", lookupTitle = "", headingText = "";
	protected boolean lookupInProgress = false, lookupFinished = false;
	protected AlertDialog progressDialog = null;
	private boolean loaderPaused = false;
	/**
	 * Static, so every ImageSelect instance shares one loader; onCreate and onResume point it at
	 * the current handler, and onCreate resets its options each time.
	 */
	protected static ImageLoader imageLoader=new ImageLoader(3,null);
	/**
	 * Ordered image URIs; the entry at index i becomes grid row _id i+1, the same number used in
	 * the temp_<n>.jpg file names.
	 */
	protected List<String> uriList = new ArrayList<String>();
	/**
	 * The columns must match the adapter's "uri" field and the binder's "_id" lookup;
	 * refreshCursor replaces this cursor whole and clearCursor closes it.
	 */
	protected MatrixCursor imageCursor = new MatrixCursor(new String[]{"uri","_id"});
	
	/** Finishes the activity on the UI thread */
	private void finishOnUiThread(){
		try{
			// runOnUiThread lets lookup and handler paths ask for finish from any thread; any
			// failure is ignored.
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					try{
						activity.finish();
					}
					catch (Exception ex){}
				}
			});
		}
		catch (Exception ex){}
	}
	
	protected void setupLayout(){
		// Must run before onCreate tests lookupCode and lookupTitle, which it fills from the
		// extras.
		readIntentExtras();

		setContentView(R.layout.image_select_grid);
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.app_name_select_image));
		gridView = (GridView) findViewById(R.id.image_select_gridview);
		// Registering the grid is what lets a long press open the select, view and reload menu.
		registerForContextMenu(gridView);
	}
	
	/** Checks Intent Extras and sets variables */
	protected void readIntentExtras(){
		Intent iIntent=this.getIntent();
		lookupCode=iIntent.getStringExtra("code");
		lookupTitle=iIntent.getStringExtra("_title");
		headingText=iIntent.getStringExtra("search_text");
		// Missing extras become empty strings, so later length checks and the "code/title" lookup
		// key never see null.
		if (lookupCode==null) lookupCode="";
		if (lookupTitle==null) lookupTitle="";
		if (headingText==null) headingText="";
	}

	/** defines viewbinder */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		try{
			// Only the image view is bound here; returning false for any other view lets
			// SimpleCursorAdapter bind it in its own way.
			if (view.getId() == R.id.image_to_select){
				String uri=cursor.getString(columnIndex);
				int imageID=cursor.getInt(cursor.getColumnIndex("_id"));
				// The row _id is kept as a string tag on the view.
				view.setTag(""+imageID);
				imageLoader.loadImageDirect(this,(ImageView)view,uri,false,false);
				view.setVisibility(View.VISIBLE);
				return true;
			}
	    }
	    catch(Exception e){
		   	Logger.logVerbose("IMAGE UPDATE", "Error in SetViewValue: " + e.getMessage());
	   		// After an error, returning false makes the adapter fall back to its default binding
	   		// for this view.
	   		return false;
	    }
		return false;
	}

	/** View Renderer to fill grid.  */
	protected SimpleCursorAdapter createAdapter(){
		// Fields to display in the grid
		String[] from = new String[]{"uri"};
		// Views to bind those fields to
		int[] to = new int[]{R.id.image_to_select};
		// Starts with no cursor; refreshCursor supplies one later through changeCursor.
		return new SimpleCursorAdapter(this, R.layout.image_select, null, from, to);
	}
	
	/** Positively clicked Item: Mimic long click */
	public void item_clicked(View view){
		// Sends a plain tap to the same context menu that a long press opens.
		view.performLongClick();
	}
	
	protected void clearCursor(){
		if (gridAdapter==null) return;
		// Detaching the adapter is posted to the UI thread, while imageCursor is closed straight
		// away on the calling thread.
		if (gridAdapter.getCursor()!=null)
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					gridAdapter.changeCursor(null);
				}
			});
		if (imageCursor!=null){
			imageCursor.close();
			imageCursor=null;
		}
	}

	@Override
	protected void onDestroy(){
		// Only a real finish stops the search. A configuration change keeps the lookup and hands
		// its state over through saveState.
		if (isFinishing())
			stopSearch(false,false);
		super.onDestroy();
	}

	/** Shows progress indicator */
	private void showProgress(){
		lookupInProgress=true;
		AndroidHelper.setProgressVisible(this,true);
		
		// Reuses the dialog if one exists; onPause sets it to null, so a new one is built after a
		// pause.
		if (progressDialog==null)
			progressDialog= new ProgressDialog(this);	
		// Cancelling the dialog stops the search and finishes the screen if no image has been
		// found yet.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				try{
					Logger.logDebug("select","dialog cancelled");
					stopSearch(true,true);
				}
				catch (Exception ex){}
			}
		});
		
		progressDialog.setMessage(Language.getTranslation(this, ShelfAppResourceIds.dlg_search_images));
		progressDialog.show();
	}
	
	/** Hides progress bar after lookup finishes */
	private void hideProgress(){
		lookupInProgress=false;
		AndroidHelper.setProgressVisible(this,false);
		if (progressDialog!=null){
			try{
				Logger.logDebug("select","cancel dialog via hide");
				progressDialog.dismiss(); 
			}
			catch (IllegalArgumentException ex){}
		}
	}

	/** Start DB Lookup and loading wheel. See LookupHelper */
	private void startLookup(){
		// Created with code 10150, which handleCallback routes to onLookupFinished; the key joins
		// code and title, e.g. "123" and "" give "123/".
		final SyncCallback data = new SyncCallback(0,10150,this.lookupCode + "/" + this.lookupTitle,handler);
	    final Message message = new Message();
	    // The URI list is emptied so the new lookup's results start from nothing.
	    uriList.clear();
		message.obj = data;
		data.onComplete=new Runnable() { // posts the callback through the shared handler
			@Override
			public void run() {
				// dispatchMessage handles the message at once on whichever thread runs onComplete;
				// nothing is queued.
				if (handler!=null) handler.dispatchMessage(message);
			}
		};
		showProgress();

		// start lookup
		SearchOptions options = new SearchOptions(this.lookupCode,this.lookupTitle,false,false,true,data,true,null,false);
		options.hidden = true;
		options.sortOrder = new ServerSession(this);
		LookupHelper.lookupInBackground(options);
	}
	
	/** Called from handler as lookup finished. */
	private void onLookupFinished(final SyncCallback data){
	    Logger.logDebug("select","finish lookup");
		// Progress is hidden first, so the dialog goes away even if updateResults throws.
		hideProgress();
		try{
			updateResults(data);
		}
		catch(Exception ex){
			
		}
		// Releases the lookup's cursor once its rows have been copied into uriList.
		LookupHelper.clearCursor(data);
		String code=data.text;
	
		// With no results there is nothing to pick, so a notice is shown and the screen closes.
		if (uriList.size()==0){
			Logger.showNoticeText(this,Language.getTranslation(this, ShelfAppResourceIds.dlg_search_images_empty));
		    finishOnUiThread();
		}
	}
	/** Called during lookup as matches get found.  See LookupHelper*/
	private synchronized void updateResults(SyncCallback data){
		Cursor cursor = (Cursor) data.data;
		if (cursor == null) return;
		long syncId = data.requestId, curId=LookupHelper.lookupId;
		// If the row count equals the current list size, the batch counts as unchanged and is
		// skipped; e.g. 5 URIs held and 5 rows arrive.
		if (uriList.size()==cursor.getCount()) return;
		// Snapshot of the previous URIs, so each new row can be checked against them after uriList
		// is cleared.
		List<String> temp = new ArrayList<String>();
		for(int i=0;i<uriList.size();i++) temp.add(uriList.get(i));
		int valIndex = cursor.getColumnIndex("value_text");
		boolean isOk=cursor.moveToFirst(); int cnt=0;
		uriList.clear();
		while(isOk){
			cnt++;
			// removes cached temp images that were not part of the previous result
			String imagePath = FileCache.cacheDir + File.separator + "temp_" + cnt + ".jpg";
			// Row cnt (counted from 1) keeps temp_<cnt>.jpg only if its URI was already known;
			// e.g. old [a,b] and new [a,c,b]: row 2 (c) deletes temp_2.jpg, row 3 (b) keeps
			// temp_3.jpg.
			if (!temp.contains(cursor.getString(valIndex))) FileCache.deleteFileAt(imagePath);
		
		    uriList.add(cursor.getString(valIndex));
		    isOk=cursor.moveToNext();
		}
		// An empty cursor leaves uriList cleared but does not redraw the grid.
		if (cnt==0) return;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				refreshCursor();
			}
		});
	}
	
	/**
	 * Hook for subclasses; returning false lets initView go on to shouldSearch.
	 */
	protected Boolean shouldLookupFromIntent(Intent intent){
		return false;
	}
	
	protected Boolean shouldSearch(Boolean should){
		return true;
	}
	
	protected void refreshCursor(){
		// Does nothing until initView has created the adapter; a restore done before that depends
		// on initView's later refreshCursor call when lookupFinished is set.
		if (gridAdapter==null) return;
		clearCursor();
		imageCursor = new MatrixCursor(new String[]{"uri","_id"});
		// Ids start at 1 to match the temp file numbering, e.g. [x,y] gives rows (x,1) and (y,2).
		int id = 0;
		for(String uri : uriList){
			id++;
			imageCursor.addRow(new Object[] {uri,id});
		}
		
		// The new cursor is swapped into the adapter on the UI thread.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				gridAdapter.changeCursor(imageCursor); 
			}
		});
	}

	private String tempFileName(long itemId){
		// e.g. item 3 gives "temp_3.jpg".
		return "temp_" + itemId + ".jpg";
	}
	
	/** Item action. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		Cursor cursor;
		try{
			  info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			  // Returns the adapter's cursor moved to the touched row.
			  cursor = (Cursor)gridAdapter.getItem(info.position);
		}
		catch (Exception ex){
			// If the menu info can't be read, the item is left unhandled.
			return false;
		}
		if (cursor==null) return false;
		int valIndex = cursor.getColumnIndex("uri");
		int idIndex = cursor.getColumnIndex("_id");
		int id = item.getItemId();
		if (id == R.id.menu_image_select){
			try {
				long fileId = (long)cursor.getInt(idIndex);
				String tempFileName = tempFileName(fileId);
				// Asks FileCache for this row's temp file under the name temp.jpg; a failure only
				// shows a toast, and the URI is still returned.
				FileCache.getInstance().loadCachedDrawable(tempFileName,"temp.jpg",true,getContentResolver());
			} catch (Exception e) {
	        	Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.error_sd_card) + ": " + e.getMessage());
			}
			Intent intent = new Intent();
			intent.putExtra("image",cursor.getString(valIndex));
			// RESULT_OK with the URI in "image" replaces the RESULT_CANCELED set in onCreate.
			setResult(Activity.RESULT_OK, intent);
		    finishOnUiThread();
			return true;
		}
		else if (id == R.id.menu_image_view){
			viewImage(cursor.getInt(idIndex));
			return true;
		}
		else if (id == R.id.menu_image_reload){
			try{
				int firstListItemPosition = gridView.getFirstVisiblePosition();
				int position=info.position;
				// The grid has child views only for visible rows, so the child index is the
				// position minus the first visible position; e.g. position 12 with row 9 first
				// gives child 3, and off-screen rows are skipped.
				final int childIndex=position - firstListItemPosition;
				if(childIndex >= 0 && childIndex < gridView.getChildCount()) {
	
				  //This view is in the displayed part of the list.
				  View listItem = gridView.getChildAt(childIndex);
				  imageLoader.loadImageDirect(this,((ImageView)listItem.findViewById(R.id.image_to_select)),cursor.getString(valIndex),true,false);
				}
			}
			catch(Exception e){
				//null view/ non-visible
			}
			return true;
		}
		// Any other item goes to the superclass.
		return super.onContextItemSelected(item);
	}

	/** Callback from Menu longclick. */
	@Override
	public void onCreateContextMenu(ContextMenu menu,View view,ContextMenu.ContextMenuInfo menuInfo){
		if (view.getId()==R.id.image_select_gridview){
			 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			 // The header shows the 1-based position, e.g. position 0 shows "# 1".
			 menu.setHeaderTitle("# " + (info.position+1));
			 getMenuInflater().inflate(ResourceIds.menu_image_select_context, menu);
			 ShelfDialogs.localizeMenu(this, menu);
		}
	}

	public void viewImage(int itemId){
		// Shows the row's cached temp_<id>.jpg file.
		ShelfDialogs.viewImage(this, 10264, this.tempFileName(itemId),"temp_view.jpg"); 
	}

	/** During lookup save some variables.  See BaseShelfActivity */
	@Override
	public Object saveState(){
		try{
	        Logger.logInfo("SELECT IMAGE","SAVE DATA");
      		InstanceState data = new InstanceState();
      		// The keys here are the ones restoreInstanceState reads; URIs are stored as uri_0 to
      		// uri_(count-1), e.g. two URIs give count 2, uri_0 and uri_1.
      		data.values.put("inLookupList", lookupInProgress);
      		data.values.put("lookupFinished", lookupFinished);
      		data.values.put("code", lookupCode);
      		data.values.put("title", lookupTitle);
      		data.values.put("heading", headingText);
      		data.values.put("count", uriList.size());
      		for(int i=0;i<uriList.size();i++)
      			data.values.put("uri_" + i, uriList.get(i));
      		
      		return data;
	    }
	    catch(Exception e){
      		Logger.logVerbose("select image", "save data error: " + e.getMessage());
	    	// With null no state is retained, so the recreated screen starts a fresh lookup.
	    	return null;
	    }
	}
	
	/** Restores the variables saved during lookup.  See BaseShelfActivity */
	protected void restoreInstanceState(InstanceState data){
		Logger.logInfo("SELECT IMAGE","LOAD DATA");
		// The keys and value types must match those saveState writes.
		lookupInProgress=(Boolean)data.values.get("inLookupList");
		lookupFinished = (Boolean)data.values.get("lookupFinished");
		lookupCode=(String)data.values.get("code");
		lookupTitle=(String)data.values.get("title");
		headingText=(String)data.values.get("heading");
		int cnt = (Integer)data.values.get("count");
		uriList.clear();
		for(int i=0;i<cnt;i++)
			uriList.add((String)data.values.get("uri_" + i));
		refreshCursor();
	}
	
	/** Sets up grid or starts Activity finish() */
	@Override
	public void onCreate(Bundle savedInstanceState){
		imageLoader.setHandler(handler);
		super.onCreate(savedInstanceState);
		// The loader is stopped while its options are reset; initView starts it again.
		imageLoader.stopLoader();
  		// The default result is cancel, so any finish without a selection reports RESULT_CANCELED.
  		this.setResult(Activity.RESULT_CANCELED, this.getIntent());
  		imageLoader.centerCrop = false;
  		imageLoader.showDefaultIcon = true;
  		imageLoader.forceLoad = true;
  		imageLoader.tempFiles = true;
  		imageLoader.ordered = true;
	    imageLoader.minWidth = AndroidHelper.dpToPx(this, 90);
	    // The minimum height is twice the width; e.g. 90dp at 2x density is 180px wide, so 360px
	    // tall.
	    imageLoader.minHeight = 2 * imageLoader.minWidth;
	     
		setupLayout();
		// With neither a code nor a title there is nothing to search, so the screen closes.
		if ((lookupCode==null || lookupCode.length()==0) && (lookupTitle==null || lookupTitle.length()==0))
			finishOnUiThread();
		else
			initView();
	}
	
	protected void initView(){
		imageLoader.startLoader();
		try{
			Intent intent = getIntent();
			Boolean hasSearched = true; 
			InstanceState state = getRetainedState();
	        if (state!=null){ //restore data
	        	hasSearched = false;
	        	restoreInstanceState(state);
	        }
			// With retained state both hooks are skipped; otherwise shouldSearch runs only when
			// shouldLookupFromIntent returns false, and its return value is not used.
			if (hasSearched) hasSearched=!shouldLookupFromIntent(intent);
	        if (hasSearched) shouldSearch(hasSearched);
	  		Logger.logDebug("SELECT IMAGE ITEMS","bind view");
	        gridAdapter = createAdapter();
	        gridAdapter.setViewBinder(this);
	        gridView.setAdapter(gridAdapter);
	        
	        // get heading
	        View heading = findViewById(R.id.grid_heading);
	        if (heading != null){
	        	int noText = 0;
	        	// The heading is hidden when there is no search text; 0 is View.VISIBLE.
	        	if (this.headingText.length()==0) noText = View.GONE;
	        	heading.setVisibility(noText);
	        	((TextView)heading).setText(headingText);
	        }
	  		Logger.logDebug("select","create=" + lookupInProgress + " / " + lookupFinished);
	  		// A lookup still running only gets its dialog back; a finished one rebuilds the grid
	  		// from the restored uriList; otherwise a new lookup starts.
	  		if (lookupInProgress) showProgress();
	  		else if (lookupFinished) this.refreshCursor();
	        else startLookup();
		}
		catch(Exception e){
			// Any setup error is logged and shown as a notice, and the activity stays open.
			Logger.logVerbose("INIT SELECT IMAGES",e.getMessage());
			Logger.showNoticeText((Context)this ,e.getMessage());
		}
  		Logger.logInfo("SELECT IMAGES ITEMS","ready");
	}
	
  	@Override
	protected void onNewIntent(Intent intent){
  		// Later getIntent calls see the new extras; only the hook runs, and no new lookup starts
  		// here.
  		setIntent(intent);
  		shouldLookupFromIntent(intent);
	}
  	
	/** Cancels the running search. */
	private void stopSearch(boolean stopLookupListDialog,boolean popup){
		Logger.logDebug("select","stop search requested");
		hideProgress();
		// Marks the search as done, so a recreated screen rebuilds the grid instead of looking up
		// again.
		LookupHelper.lookupId++; // invalidates the running lookup
		lookupFinished=true;
		// A popup cancel closes the screen only when nothing has been found; e.g. after 3 hits the
		// grid stays with those 3.
		if (popup){
			if (uriList==null || uriList.size()==0){
				finishOnUiThread();
			}
		}
	}

	@Override
	protected boolean handleCallback(SyncCallback data){
	  // The superclass gets the first chance at each message.
	  if (super.handleCallback(data)) return true;
	  switch(data.code) {
	    case 10151:
	      try{
	        Logger.logDebug("select","list updated msg");
	        // Partial results come in during the lookup; an error in one batch is ignored and the
	        // lookup goes on.
	        updateResults(data);
	      }
	      catch (Exception ex){}
 	      return true;
	    case 10150:
	      Logger.logDebug("select","list finish msg");
	      // Set before onLookupFinished, so saveState records that the lookup is complete.
	      lookupFinished = true;
	      onLookupFinished(data);
	      return true;
	    case 10130:
	  		// Messages with code 10130 go to the image loader to display.
	  		imageLoader.displayImage(data);
	    	return true;
	  }
	  return false;
	}
	
	@Override
	protected void onPause() {
        imageLoader.stopLoader();
        // The flag tells onResume to restart the loader and rebuild the grid; the cursor is
        // released and the dialog dropped while paused.
        loaderPaused = true;
		super.onPause();
        clearCursor();
        if (progressDialog!=null){
            try {
              progressDialog.dismiss();
              progressDialog = null;
            } catch (Exception e) {}
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
        // The static loader may have been pointed at another instance's handler, so it is pointed
        // back at this one.
        imageLoader.setHandler(handler);
        if (loaderPaused){
            loaderPaused = false;
            imageLoader.startLoader();
            refreshCursor();
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
   
}
