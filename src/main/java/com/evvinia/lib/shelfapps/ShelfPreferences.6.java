package com.evvinia.lib.shelfapps;

import ad.mediation.Product2;
import app.theme.ThemeManager;
import app.theme.ThemeState;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.StringUtils2;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.SyncCallback;
import java.util.HashMap;

/**
 * Settings screen that also edits the advanced fields: it builds one preference block per field,
 * can delete or recover a field, and routes dialog results through SyncCallback ids to
 * messageHandler.
 */
public class ShelfPreferences extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{

protected ShelfPreferences activity = this;
/**
 * Only ever increases, so headings read "# 1", "# 2" and so on; a deleted field's number is not
 * reused, and a recovered field gets the next number.
 */
private int advFieldCount=0;
/**
 * Order counter for the generated field preferences; each one takes the next value, so the first
 * field heading gets order 101 and the rest follow in the order they are added.
 */
private int limit=100;
private int[] columnIds=AppInit.columnIds;
private AlertDialog alertDialog=null;
private HashMap<String, Product2> products=new HashMap<>();
protected ThemeState lifecycleHelper=new ThemeState();

private void clearLookups()
{
	Uri uri=ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 0L);
	// The id 0 and the selection string go to the content provider unchanged.
	getContentResolver().delete(uri,"?DU", null);
	Logger.showToastForResource(this, ShelfAppResourceIds.dlg_clean_lookups_done);
}

private void restartForTheme()
{
	Boolean changed = ThemeManager.applyThemeIfChanged(this, lifecycleHelper);
	if (changed)
	{
		Bundle bundle=new Bundle();
		// The state is saved into the bundle before the restart so the restarted screen starts
		// from it.
		onSaveInstanceState(bundle);
		Logger.logDebug("Preferences","restart for theme");
		ThemeManager.restartWithState(this, bundle, onRetainNonConfigurationInstance());

	}
}

private void showAddFieldDialog(String path)
{
	if (path==null) return;
	SyncCallback action=new SyncCallback(0L,10121,path,messageHandler);
	action.path=path;
	AndroidHelper.showListDialog(this,Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_add_type_title),ArrayIds.array_type_names,-1,action);
}
protected int getContentLayoutId() {
	return PreferenceIds.preferences;
}

private void checkLoginState(int state)
{
	// A stored login state of 0 forces the sign-in check; a negative argument means use the stored
	// state.
	if (AppInit.loginState==0) state=0;
	if (state<0) state=AppInit.loginState;
	if (state==0)
	{
		SignInState.checkSignIn(this, new SyncCallback(0L,10179,"",messageHandler),state);
	}
	else
	{
		startSignIn();
	}
}

private void deleteField(int field)
{
	// Field ids of zero or below are ignored.
	if (field<=0) return;
	//Delete field
	try
	{
		FieldDescriptor state=AppInit.getFieldDescriptor(field);
		String name=state.caption;
		int type=state.type;
		SharedPreferences.Editor editor = AppInit.getPreferences(this).edit();

		// Rebuild the comma list without the deleted id, e.g. columns {3,7,9} with field 7 give
		// "3,9".
		String list="";
		for (int i=0; i<columnIds.length;i++)
		{
			if (columnIds[i]==field) continue;
			if (list.length()!=0) list+=",";
			list+= columnIds[i];
		}
		editor.putString("pref_column_list", list);
		// commit() writes synchronously, so syncColumnsFromPrefs reads the new list.
		editor.commit();
		AppInit.syncColumnsFromPrefs(this);
		// Take the updated column array so a later delete or recover starts from it.
		columnIds=AppInit.columnIds;


		// Only the screen entries are removed here; recoverField reads the field's stored name,
		// type and counts back from preferences.
		PreferenceGroup category = (PreferenceGroup) findPreference("pref_cat_advfields");
		removePreferenceByKey(category,"pref_column_name_" + field);
		removePreferenceByKey(category,"pref_column_visible_" + field);
		removePreferenceByKey(category,"pref_column_searchable_" + field);
		removePreferenceByKey(category,"pref_column_list_" + field);
		removePreferenceByKey(category,"pref_column_count_" + field);
		removePreferenceByKey(category,"pref_column_mincount_" + field);
		removePreferenceByKey(category,"pref_column_type_" + field);
		removePreferenceByKey(category,"pref_column_heading_type_" + field);
		removePreferenceByKey(category,"pref_column_heading_" + field);
		removePreferenceByKey(category,"pref_column_clear_" + field);

		Logger.showToastForText(this,Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_delete_field_done)+" "+name);
		Logger.logInfo("PREF","Deleted Field #"+field+" "+name+" = "+type);
	}
	catch (Exception e)
	{
		// Any failure, including a field with no descriptor, ends in a toast with the exception
		// message.
		Logger.showToastForText(this,Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_delete_field_failed)+" "+e.getMessage());
		Logger.logVerbose("PREF","Delete Field failed: "+e.getMessage());
	}
}

public static void setDisplayMode(Context context, int mode)
{
	AppInit.imagesLocation=mode;
	setImagesLocation(context);
}

private void showIconSelectDialog(int field,boolean bg)
{
	int title=bg?ShelfAppResourceIds.dlg_pref_select_icon_yes:ShelfAppResourceIds.dlg_pref_select_icon_no;
	final SyncCallback action=new SyncCallback(field,10187,"",messageHandler);
	action.showNo=bg;

	final View gridView=getLayoutInflater().inflate(LayoutIds.icon_select_grid_emoj, null);

	final GridView grid=(GridView)gridView.findViewById(IdIds.icon_select_grid);
	grid.setAdapter(new IconGridAdapter(this,FieldConstants.iconSet,false)); 

	final GridView emojiGrid=(GridView)gridView.findViewById(IdIds.icon_select_emoj);
	emojiGrid.setAdapter(new IconGridAdapter(this,FieldConstants.emojiSet,true)); 

	// The dialog is created before the listeners below so they can dismiss it.
	final AlertDialog dialog=AndroidHelper.showViewDialogFull(this,Language.getTranslation(this,title),null,action,gridView,null,null,false,true,false);


	((Button)gridView.findViewById(IdIds.btn_show_icons)).setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v) { grid.setVisibility(View.VISIBLE); emojiGrid.setVisibility(View.GONE);}
	});

	((Button)gridView.findViewById(IdIds.btn_show_emoj)).setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v) { grid.setVisibility(View.GONE); emojiGrid.setVisibility(View.VISIBLE);}
	});

	// gridIndex 0 = icon grid, 1 = emoji grid
	grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> view, View arg1, int position, long arg3) {action.result=position;action.gridIndex=0;dialog.dismiss(); action.onResult();}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{
		}

	});
	grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> view, View arg1, int position, long arg3) {action.result=position;action.gridIndex=0; dialog.dismiss();action.onResult();}


	});
	emojiGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> view, View arg1, int position, long arg3) {action.result=position;action.gridIndex=1; dialog.dismiss();action.onResult();}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	});
	emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> view, View arg1, int position, long arg3) {action.result=position;action.gridIndex=1; dialog.dismiss(); action.onResult();}
	});
}

private void dismissInfoDialog()
{
	if (alertDialog!=null)
	{
		Logger.logDebug("debug","Closing info dialog");
		alertDialog.dismiss();
		alertDialog=null;
	}
}
private void showImportDialog(int which)
{
	// -1 clears the alternate backup path, 0 asks for a path as text, and any other value opens a
	// file picker.
	if (which==-1)
	{
		AppInit.setAltBackupPath(this,"");
		return;
	}
	if (which==0)
	{
		String initialPath=AppInit.altBackupPath;
		if ((initialPath==null) || (initialPath.length()==0))
		{
			String backupPath=ShelfStorage.getBackupsPath();
			backupPath=StringUtils2.normalizePath(backupPath,false);
			initialPath=backupPath;
		}
		SyncCallback action=new SyncCallback(0L,10199,initialPath,messageHandler);
		AndroidHelper.showTextInputDialog(this,3,true,Language.getTranslation(this,ShelfAppResourceIds.pref_alt_backup_path),initialPath,action);
		return;
	}
	try
	{

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);

		if (AppInit.anyFileApp)
			i.setType("*/*");
		else
		{
			i.setDataAndType(null,"file/*");
		}

		if (!AndroidHelper.canResolveIntent(this,i))
		{
			// no file picker available: ask for the path as text
			showImportDialog(0);
			return;
		}
		// The request code matches the id of the text-input callback above.
		startActivityForResult(Intent.createChooser(i,Language.getTranslation(this,ShelfAppResourceIds.dlg_import_select_images_title)),10199);
	}
	catch (Exception e)
	{
		Logger.showToastForText(this,Language.getTranslation(this,ShelfAppResourceIds.error_no_launch)+": "+e.getMessage());
	}
}

/**
 * Adds PreferenceCategory of adv field options.
 */
private void addFieldPreferences(SharedPreferences preferences,int column, PreferenceGroup fieldsCategory, String[] types)
{
	if (fieldsCategory==null) return;
	FieldDescriptor state=AppInit.getFieldDescriptor(column);
	// Fields with type 0, or with flags equal to 63, get no preferences.
	if (state.type==0) return;
	if (state.flags==63) return;

	++advFieldCount;

	PreferenceCategory specialCategory = new PreferenceCategory(this);
	specialCategory.setLayoutResource(LayoutIds.pref_category_large);
	specialCategory.setTitle("# "+advFieldCount);
	specialCategory.setKey("pref_column_heading_"+column);
	specialCategory.setPersistent(false);
	specialCategory.setOrder(++limit);
	fieldsCategory.addPreference(specialCategory);

	PreferenceCategory specialCategory2 = new PreferenceCategory(this);
	specialCategory2.setLayoutResource(LayoutIds.pref_category);
	specialCategory2.setKey("pref_column_heading_type_"+column);
	specialCategory2.setPersistent(false);
	specialCategory2.setOrder(++limit);
	fieldsCategory.addPreference(specialCategory2);

	int typeId=state.type; 
	// A type outside the translated names array leaves the type heading without a title.
	if ((typeId>=0) && (typeId<types.length))
	specialCategory2.setTitle(types[typeId]);


	// Flag bit 2 leaves out the name editor, bit 4 the visibility switch and bit 0x10 the
	// searchable switch.
	if ((state.flags&2)==0)
	{
		EditTextPreference editText = new EditTextPreference(this);
		editText.setKey("pref_column_name_" + column);
		editText.setPersistent(true);
		editText.setOrder(++limit);
		editText.setWidgetLayoutResource(LayoutIds.pref_expand_list);
		editText.setTitle(Language.getTranslation(this,ShelfAppResourceIds.pref_edit_field_name));
		editText.setDialogTitle(Language.getTranslation(this,ShelfAppResourceIds.dlg_edit_field_name));
		fieldsCategory.addPreference(editText);
	}
	if ((state.flags&4)==0)
	{
		SwitchPreference switchPref = new SwitchPreference(this);
		switchPref.setKey("pref_column_visible_" + column);
		switchPref.setPersistent(true);
		switchPref.setDefaultValue(true);
		switchPref.setOrder(++limit);
		switchPref.setTitle(Language.getTranslation(this,ShelfAppResourceIds.dlg_display_field));
		fieldsCategory.addPreference(switchPref);

		
	}
	if (((state.flags&0x10)==0) 
			&& (state.type!=3))
	{
		SwitchPreference switchPref = new SwitchPreference(this);
		switchPref.setKey("pref_column_searchable_" + column);
		switchPref.setPersistent(true);
		switchPref.setDefaultValue(false);
		switchPref.setOrder(++limit);
		switchPref.setTitle(Language.getTranslation(this,ShelfAppResourceIds.pref_edit_searchable_title));
		switchPref.setSummary(Language.getTranslation(this,ShelfAppResourceIds.pref_edit_searchable_info));
		fieldsCategory.addPreference(switchPref);
	}

	// Only types 21 and 22 get the list-values entry.
	if ((state.type==21)||(state.type==22))
	{
		Preference addItem = new Preference(this);
		addItem.setKey("pref_column_list_" + column);
		addItem.setPersistent(false);
		addItem.setOrder(++limit);
		addItem.setWidgetLayoutResource(LayoutIds.pref_menu);
		addItem.setTitle(Language.getTranslation(this,ShelfAppResourceIds.pref_edit_field_value));
		addItem.setSummary(Language.getTranslation(this,ShelfAppResourceIds.pref_edit_field_info));
		fieldsCategory.addPreference(addItem);
	}
	if (!state.isRequired())
	{
		Preference args = new Preference(this);
		args.setKey("pref_column_count_" + column);
		args.setPersistent(true);
		args.setOrder(++limit);
		args.setWidgetLayoutResource(LayoutIds.pref_expand_list);

		args.setTitle(Language.getTranslation(this,ShelfAppResourceIds.pref_edit_count_value));
		args.setSummary(""+state.step);
		fieldsCategory.addPreference(args);
	}
	// The minimum-count entry is left out only when the field is hidden, required and has a step
	// of 1.
	boolean isHidden=state.isHidden()&&state.isRequired()&&(state.step==1);
	if (!isHidden)
	{
		Preference args = new Preference(this);
		args.setKey("pref_column_mincount_" + column);
		args.setPersistent(true);
		args.setOrder(++limit);
		args.setWidgetLayoutResource(LayoutIds.pref_expand_list);
		args.setTitle(Language.getTranslation(this,ShelfAppResourceIds.pref_edit_mincount_value));
		args.setSummary(""+state.count);
		fieldsCategory.addPreference(args);
	}



	if (state.isPinned())
	{
		EditIconPreference iconPref = new EditIconPreference(this);
		iconPref.state=state;
		iconPref.setKey("pref_column_icon_" + column);
		iconPref.setPersistent(true);
		iconPref.setOrder(++limit);
		iconPref.setWidgetLayoutResource(LayoutIds.pref_edit_icon);
		iconPref.setTitle(Language.getTranslation(this,ShelfAppResourceIds.pref_edit_icon));
		iconPref.setSummary("");
		fieldsCategory.addPreference(iconPref);
	}

	if (!state.isReadOnly())
	{
		Preference args = new Preference(this);
		args.setKey("pref_column_clear_" + column);
		args.setPersistent(false);
		args.setOrder(++limit);
		args.setWidgetLayoutResource(LayoutIds.pref_action);
		args.setTitle(Language.getTranslation(this,ShelfAppResourceIds.pref_clear_field_title));
		args.setSummary(Language.getTranslation(this,ShelfAppResourceIds.pref_clear_field_info));
		fieldsCategory.addPreference(args);
	}
	// Sets the current values on the preferences just added.
	updateColumnPreferences(preferences,column);
}


private void listenToPreference(String key)
{
	Preference item=findPreference(key);
	if (item!=null)
	{
		item.setOnPreferenceClickListener(this);
	}
}

private void recoverField(int field)
{
	if (field<=0) return;
	try
	{
		SharedPreferences preferences=AppInit.getPreferences(this);
		String name=preferences.getString("pref_column_name_" + field,Language.getTranslation(this,ShelfAppResourceIds.txt_no_value));
		int type=preferences.getInt("pref_column_type_" + field, 0);
		int count=preferences.getInt("pref_column_count_" + field, 1);
		int min=preferences.getInt("pref_column_mincount_" + field, 0);
		// The count is kept at 1 or more, and the minimum is capped at the count, e.g. count 0 and
		// min 5 give count 1 and min 1.
		if (count<1) count=1;
		if (count<1) count=min;
		if (min>count) min=count;
		// A stored type of 0 is recovered as type 11.
		if (type==0) type=11;

		AppInit.addCustomColumn(this,preferences,name,type,count,min,field);
		columnIds=AppInit.columnIds;

		String[] types=Language.getTranslationsArray(this,ArrayIds.array_type_names_by_id);
		PreferenceGroup category = (PreferenceGroup) findPreference("pref_cat_advfields");

		addFieldPreferences(preferences,field,category,types);

		// Listeners are attached again so the newly added preferences respond to clicks.
		setupPreferenceClickListeners();

		Logger.showToastForText(this,Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_recover_field_done)+" "+name);
		Logger.logInfo("PREF","Recovered Field #"+field+" "+name+" = "+type);
	}
	catch (Exception e)
	{
		Logger.showToastForText(this,Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_recover_field_failed)+" "+e.getMessage());
		Logger.logVerbose("PREF","Recover Field failed: "+e.getMessage());
	}
}


public static void setScanOverride(Context context, int scanMode)
{
	AppInit.scanOverride=scanMode;
	// The scanner app is chosen from the new mode before the mode is saved.
	AppInit.selectScannerApp(context);
	SharedPreferences.Editor editor = AppInit.getPreferences(context).edit();
	editor.putInt("pref_scan_override", AppInit.scanOverride);
	editor.commit();

}
public static void setLoginState(Context context, int state)
{
	SharedPreferences.Editor editor = AppInit.getPreferences(context).edit();
	editor.putInt("pref_login_state", state);
	editor.commit();
	// The value is saved first, then the in-memory state is updated.
	AppInit.loginState=state;
}
private void handleMenuAction(int action)
{
	switch (action)
	{
	// Actions 1 and 4 both start sign-in; values not listed do nothing.
	case 1: startSignIn(); break;
	case 2: CloudSync.openPrivacyPolicy(this); break;
	case 4: startSignIn(); break;
	}
}


private void moveDataToSdCard(SyncCallback action)
{
	String folder=StringUtils2.normalizeFolder(action.path);
	if (folder==null) folder="";
	String target="";
	// The default folder name, in any case, maps to an empty target, which means the root of the
	// external directory.
	if (!folder.equalsIgnoreCase(AppConfig.appName.toLowerCase())) target=folder;

	// Nothing happens when the target is already the current folder.
	if (target.equalsIgnoreCase(AppInit.altSdcardFolder)) return;

	if (!FileCache.isExternalWritable())
	{
		Logger.showToastForResource(this,ShelfAppResourceIds.error_no_sdcard);
		return;
	}
	String sdcardPath=FileCache.getExternalDir()+target;

	if (sdcardPath.length()>0)
	{
		FileCache.makeDirs(sdcardPath);
		if (!FileCache.pathExists(sdcardPath))
		{
			Logger.showToastForResource(this,ShelfAppResourceIds.error_import_nofile);
			return;
		}
	}

	SyncCallback action2=new SyncCallback(0L,10280,target,messageHandler);


	// An empty target is shown to the user as the default folder name in lower case.
	String path=target.length()==0?AppConfig.appName.toLowerCase():target;
	AndroidHelper.showOptionDialog(this,Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_move_sdcard_title),Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_move_sdcard_confirm)+"\n"+path,action2,Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_move_sdcard_folder_ok),Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_move_sdcard_folder_transfer),10114,null);
}
}
