/*
 * Activity that filters the item list by the text in its search box. The text can come from
 * typing, search or view intents, a scan, a type-then-value dialog or restored state. Typing posts
 * a delayed message carrying a fresh token from the shared static counter, and handleCallback runs
 * the search only if that token is still the latest, so a burst of keystrokes causes one query.
 * The paths end in runSearch, which reloads only when the text differs from lastSearchText;
 * addItemByType clears lastSearchText so non-empty text it sets forces a reload.
 */
package com.evvinia.lib.shelfapps;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.theme.InstanceState;
import app.theme.ThemeManager;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.util.List;

public class ShelfItemSearch extends ShelfItems {
	/**
	 * Static, so it is shared by every instance. It wraps after passing 1000, which keeps tokens
	 * in 1..1001.
	 */
	static protected int searchToken=0;
	/**
	 * Set by addItemByType; once it is non-empty, handleIntent ignores later intents.
	 */
	protected String appliedText="";
	/**
	 * Text of the last search that reloaded the list.
	 */
	protected String lastSearchText="";
	/**
	 * onCreate copies this into showDrawer before the superclass runs, so a subclass must change
	 * it before calling super.onCreate.
	 */
	protected boolean drawerEnabled=true;
	
	//************ search
	
	@Override
	protected Cursor queryItems()
	{
		//results with where clause
		Logger.logDebug("INIT ITEMS", "get cursor");
		// Run query
		String where = "??" + 0;
		//match the search text anywhere
		String[] args=new String[]{"%"+dismissLookupDialog().trim()+"%"};
		// The only selection argument is the box text trimmed and wrapped in percent signs, e.g. "
		// tea " becomes "%tea%".
		Cursor c = getContentResolver().query(ShelfContentProvider.itemUri,
				null, where, args, null);
		return c;
	}
	@Override
	protected Boolean handleIntent(Intent intent)
	{
		// Once text has been applied, the intent is not examined and false is returned.
		if (!StringUtils.isEmpty(appliedText))
			return false;
		String val;
		// see if code was supplied
		val=intent.getStringExtra("code");
		// A non-empty "code" extra is kept in lookupCode whatever else the intent carries.
		if (val!=null && val.length()>0)
			lookupCode=val;
		//check state
		InstanceState si=(InstanceState)getLastNonConfigurationInstance();
		// Retained state is tried first, then ThemeManager's saved state; a failure there is
		// swallowed and counts as no state.
		if (si==null)
		{
			try {
				si=(InstanceState)ThemeManager.getSavedState(this);
			} catch (Exception e) { }
		}
		// State with data takes priority over the intent: restoreState refills the box and
		// searches, and the intent's query is not read.
		if (si!=null && si.data!=null)
		{
			restoreState(si);
			return true;
		}
		//not paused
		Logger.logDebug("ITEM SEARCH", intent.getAction()+" vs "+Intent.ACTION_SEARCH);
		// USER_QUERY is preferred and QUERY is the fallback; true is returned even when both are
		// empty and nothing was searched.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			val=intent.getStringExtra(SearchManager.USER_QUERY);
			if (null == val)
				val = intent.getStringExtra(SearchManager.QUERY);
			Logger.logDebug("GBS SEARCH",""+val);
			if (val!=null && val.length()>0) {
				String newParam="";
				newParam=val;
				addItemByType(newParam);
				//and refresh so they can actually use it
				openNewItemEditor();
			}
			return true;
		}
		// A non-empty "query" extra is checked for any action before the view branch, so a view
		// intent carrying one takes this path instead.
		val=intent.getStringExtra("query");
		if (val!=null && val.length()>0)
		{
			Logger.logDebug("ITEM SEARCH",""+val);

			if (val != null && val.length() > 0) {
				addItemByType(val);
				//and refresh so they can actually use it
				openNewItemEditor();
			}
			return true;
		}
		else if (android.content.Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			val=intent.getStringExtra(SearchManager.USER_QUERY);
			if (null == val)
				val = intent.getStringExtra(SearchManager.QUERY);
			Logger.logDebug("ITEM SEARCH",""+val);
			if (val != null && val.length() > 0)
				addItemByType(val);

			// A missing or unparsable id lands in the empty catch and falls through to searching
			// the box text.
			try {
				// open the item for editing when an id was given
				long id = ContentUris.parseId(intent.getData());
				if (id != 0) {
					Uri itemUri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);

					// The search screen is finished first and the item's edit screen is opened in
					// its place.
					finish();
					Intent i = new Intent(android.content.Intent.ACTION_EDIT, itemUri);
					startActivityForResult(i, 10264);
					return true;
				}
			} catch (Exception ex) {
			}

			openNewItemEditor();

			return true;
		}

		return false;
	}
	//companion to onPause
	@Override
	public Object saveState() {
		// The current box text is added under "searchText" to whatever the superclass saved, or to
		// a new InstanceState when it saved none.
		InstanceState si=(InstanceState)super.saveState();
		if (si==null)
			si=new InstanceState();
		//store vars
		si.values.put("searchText", dismissLookupDialog());
		if (!showDrawer)
			pauseList();

		return si;
	}
    @Override
	protected void restoreState(InstanceState si)
	{
		super.restoreState(si);
		// Setting the saved text clears lastSearchText, so openNewItemEditor below reloads; it
		// runs even when si is null.
		if (si!=null )
		{
			//retrieve text
			addItemByType((String)si.values.get("searchText"));
		}
		openNewItemEditor();
	}
	@Override
	protected void setupContent()
	{
		setContentView(R.layout.list_search);
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.app_name_local_search));
		setEmptyTexts();
		//UI
		TextView searchTextView = (TextView) findViewById(R.id.search_text);

		// Enter, an IME done/go/search action and text changes all lead to a search, but only text
		// changes go through the delayed, token-checked path.
		searchTextView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return onSearchKey(v, keyCode, event);
			}
		});
		// Every change, including the setText in addItemByType, posts a new delayed token. That
		// message is then skipped because runSearch bumps the token, or it finds the text
		// unchanged.
		searchTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//delayed search, only the latest change runs
				showAddItemTypeDialog();
			}
		});
		searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						)
				{
					openNewItemEditor();
					return true;
				} else {
					return false;
				}
			}
		});
		selectDrawerItem(R.id.menu_drawer_search,false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These are set before super.onCreate so they are in place during its setup; shelfId and
		// shelfName are set afterwards and replace what the superclass chose.
		viewMode=2;
		screenName="screen-search";
		showDrawer=drawerEnabled;
		super.onCreate(savedInstanceState);
		shelfId = 0;
		shelfName=Language.getTranslation(this, ShelfAppResourceIds.app_name_local_search);
	}

	////////////  UI
	private void runSearch()
	{
		// Bumps the token first so a pending delayed search is dropped when it arrives. E.g.
		// searching "tea" twice reloads only once.
		hideListLoading();
		String val=dismissLookupDialog();
		if (val.equals(lastSearchText) )
			return; //text unchanged, no need to search again
		lastSearchText=val;
		Logger.logInfo("ITEM SEARCH","search '" + lastSearchText + "'");
		reloadList();
	}
	private String dismissLookupDialog()
	{
		// Reads the live search box text, so the layout from setupContent must already be set.
		return ((TextView)findViewById(R.id.search_text)).getText().toString();
	}
	private void openLookupList()
	{
		// Bumps the token, then searches on the UI thread, swallowing any exception; runSearch
		// bumps the token again.
		hideListLoading();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					runSearch();
				} catch (Exception ex) {
				}
			}
		});
	}
	private int hideListLoading()
	{
		// E.g. at 1000 the next token is 1001; at 1001 the counter resets and the next token is 1.
		if (searchToken>1000)
			searchToken=0;
		int token=++searchToken;
		return token;
	}
	private void showAddMenu()
	{
		// Only hides the soft keyboard for the search box.
		AndroidHelper.hideKeyboardFor(this,R.id.search_text);
	}
	private void openNewItemEditor()
	{
		// Searches at once, without the delay used while typing.
		showAddMenu();
		runSearch();
	}
	private void addItemByType(String val)
	{
		// Clearing lastSearchText makes the next runSearch reload even when the text equals the
		// previous search.
		TextView searchTextView = (TextView)findViewById(R.id.search_text);
		//set
		searchTextView.setText(val);
		appliedText=val;
		lastSearchText="";
	}
	
	//*** searching
	private void showAddItemTypeDialog()
	{
		try {
			// The token becomes the callback id under code 10162. The search fires after 1200 ms,
			// or 3000 ms when AppInit.longSearchDelay is set, and only if no newer token was taken
			// meanwhile.
			int waitToken=hideListLoading();

			SyncCallback sc = new SyncCallback(waitToken, 10162,  "", handler);

			//post delayed, only the latest token runs the search
			Message msg = new Message();
			msg.obj = sc;

			Logger.logInfo("ITEM SEARCH","Post + "+waitToken);

			handler.sendMessageDelayed(msg,AppInit.longSearchDelay?3000:1200);
		}
		catch (Exception ex)
		{
			//just don't launch it
			Logger.logVerbose("ITEM SEARCH","autosearch trigger error: "+ex.getMessage());
		}
	}
	@Override
	protected boolean handleCallback(SyncCallback argSync)
	{
		switch (argSync.code)
		{
		case 10162:
			// A stale token means newer typing or a search has happened since the post, so nothing
			// runs.
			if (argSync.id==searchToken)
			{
				Logger.logInfo("ITEM SEARCH","Run: "+argSync.id);
				openLookupList();
			}
			//else then nothing
			break;
		case 10305:
			// Result -100 asks for free text. The input dialog reuses code 10305 with the result
			// preset to -999, so nothing happens unless the dialog sets a real result.
			if (argSync.result==-100) //other
			{
				//ask for text, then call again
				SyncCallback cb=new SyncCallback(argSync.itemId,10305,  "", handler);
				cb.itemId=argSync.itemId;
				cb.text=argSync.text;
				cb.result=-999;
				dialog=AndroidHelper.showTextInputDialog(this, 3, false, argSync.text, Language.getTranslation(this, ShelfAppResourceIds.dlg_update_value), cb);
			}
			else if (argSync.result>=0)
			{
				//set
				String val=argSync.value;
				// A non-negative result with a non-empty value becomes the box text and is
				// searched at once.
				if (val!=null && val.length()>0)
				{
					addItemByType(argSync.value);
					openNewItemEditor();
				}
			}
			break;
		case 10304:
			if (argSync.result>=0)
			{
				// itemIds and items must be parallel: e.g. result 2 takes the third type id and
				// the third label. The value dialog then answers under 10305.
				List<Integer> thisTypes = (List<Integer>)argSync.itemIds;
				String name=""+(((CharSequence[])argSync.items)[argSync.result]);
				int thisType=thisTypes.get(argSync.result);
				//now ask for the value
				SyncCallback cb=new SyncCallback(thisType,10305,  "", handler);
				cb.itemId=thisType; //type
				cb.text=name; //type name
				cb.result=-999; //other
				dialog=ShelfDialogs.buildSelectValueDialog(this, name, thisType, false, cb);
			}
			break;
		case 10172:
			// Only a scan into the search box (10125) is handled here; other scans act as in the item list.
			if ((int)argSync.id!=10125)
				return super.handleCallback(argSync);
			// The scanned text is applied only when getScanState does not return 1; in that case
			// pendingCallback is cleared and the text is searched.
			boolean isConfirmed=ItemActions.getScanState(this, argSync,true)==1;

			String err=argSync.text;
			boolean hasError=isConfirmed?true:false;
			if ( (int)argSync.id==10125)
			{
				if (hasError==false)
				{
					pendingCallback=null;
					addItemByType(err);
					openNewItemEditor();
				}
			}
			break;
		default:
			return super.handleCallback(argSync);
		}
		return true;
	}
	
	//UI menu
	public boolean onSearchKey(View v, int keyCode, KeyEvent event) {
		// The Enter key event is consumed on both down and up, but the search runs only on down,
		// so once per press.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction()==KeyEvent.ACTION_DOWN)
			{
				//hide keyboard and search
				openNewItemEditor();
			}
			return true;
		}
		return false;
	}
	
	//list menu
	@Override
	protected Boolean acceptsAction(Boolean accept)
	{
		// Ignores the passed flag, hides the keyboard and returns true.
		showAddMenu();
		
		return true;
	}
    //Functions
	public void lookup_clicked(View view) {
		showAddMenu();
		// The dialog's answers come back through handler.
		ShelfDialogs.buildSearchDialog(this,handler);
	}
	public void search_clicked(View view) {
		//User clicked Search button
		lastSearchText="";
		openNewItemEditor();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isDone=super.onPrepareOptionsMenu(menu);
		
		// Hides the shelf search and filter entries when present; the superclass result is
		// returned unchanged.
		MenuItem menuItem = menu.findItem(R.id.menu_shelf_search);
		if (menuItem!=null)
			menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.menu_shelf_filter);
    	if (menuItem!=null)
    		menuItem.setVisible(false);	
    	
    	return isDone;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The entries differ only in the first argument (0 for the favourite, 1 to 3 for the quick
		// lists) and the flag, which is true for the random variants. Each saves shelfId with the
		// current box text.
		if (id ==R.id.menu_home_favourites_set)
		{
			AppInit.saveFavourite(this,0,3,shelfId, 0,false, dismissLookupDialog());
		}
		else if (id ==R.id.menu_home_quicklist_set)
		{
			AppInit.saveFavourite(this,1,3,shelfId, 0,false, dismissLookupDialog());
		}
		else if (id ==R.id.menu_home_quicklist_2_set)
		{
			AppInit.saveFavourite(this,2,3,shelfId, 0,false, dismissLookupDialog());
		}
		else if (id ==R.id.menu_home_quicklist_3_set)
		{
			AppInit.saveFavourite(this,3,3,shelfId, 0,false, dismissLookupDialog());
		}
		else if (id ==R.id.menu_home_quicklist_set_random)
		{
			AppInit.saveFavourite(this,1,3,shelfId, 0,true, dismissLookupDialog());
		}
		else if (id ==R.id.menu_home_quicklist_2_set_random)
		{
			AppInit.saveFavourite(this,2,3,shelfId, 0,true, dismissLookupDialog());
		}
		else if (id ==R.id.menu_home_quicklist_3_set_random)
		{
			AppInit.saveFavourite(this,3,3,shelfId, 0,true, dismissLookupDialog());
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
