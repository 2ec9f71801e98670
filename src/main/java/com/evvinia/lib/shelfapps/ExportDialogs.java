package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import org.apache.commons.text.StringEscapeUtils;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.NetworkChecker;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExportDialogs {


	//export global
	protected static long exportCallbackId=0;

	private static SyncCallback pendingCallback=new SyncCallback(0,0,"",null);

	/**
	 * Only the result of the most recent export is acted on; results from older exports are
	 * dropped. Targets: 0 file, 1 mail, 2 clipboard, 3 upload.
	 */
	public static void handleExportResult(final Context context, ExportData data, SyncCallback cb) {
		//Handle export complete callback	
		if(cb.requestId!=exportCallbackId) {
			Logger.logVerbose("EXPORT RETURN", "callback id mismatch");
			return;
		}

		if(cb.errorMessage!=null) Logger.showNoticeText(context, Language.getTranslation(context,ShelfAppResourceIds.error_export)+ " "+cb.errorMessage);
		else {

			//upload target
			if(data.target==3) {
				Logger.showNoticeText(context, Language.getTranslation(context,ShelfAppResourceIds.msg_uploaded)+ " "+data.fileName);
			}
			else { 
			
				//mail target
				if(data.target==1) {
			
					// The attachment is found by the result file's name under the exports
					// directory.
					String path="file://"+new File(ShelfStorage.getExportsPath()+FileCache.getFileName(cb.text,true)).getPath();
					String title=data.shelfName;
					//multiple shelves
					if(data.shelfId==-998L) {
						title=Language.getTranslation(context,ShelfAppResourceIds.txt_multi_shelf);
					}
			
					AndroidHelper.sendMailWithAttachment(context, "",
														Language.getTranslation(context,ShelfAppResourceIds.dlg_export_email_subject).replace("{shelf}",title),
														"",
														Language.getTranslation(context,ShelfAppResourceIds.dlg_export_email_choose_title), 
														"",
														true, path);
																		
				}
				//clipboard target
				else if(data.target==2) {			
					String clip=FileCache.readTextFile(new File(ShelfStorage.getExportsPath()+FileCache.getFileName(cb.text,true)).getPath());
					// An empty file gives a "no data" notice instead of copying to the clipboard.
					if(clip.length()==0) Logger.showNoticeText(context, Language.getTranslation(context,ShelfAppResourceIds.error_no_data_found));
					else { if(AndroidHelper.copyToClipboard(context,clip)) Logger.showNoticeText(context, Language.getTranslation(context,ShelfAppResourceIds.msg_saved_clip));
							else Logger.showNoticeText(context, Language.getTranslation(context,ShelfAppResourceIds.error_clip)); }
	
				}					
				else { 
					Logger.showNoticeText(context, Language.getTranslation(context,ShelfAppResourceIds.msg_export_saved)+" "+cb.text); 
				}
			
			}
		}

	}

	public static AlertDialog showExportTargetDialog(Context context, Handler handler) {
		//Show export target dialog: File, Mail, Clip
		if(!FileCache.isExternalWritable()) { Logger.showToastForResource(context,ShelfAppResourceIds.error_no_sdcard); return null; }
		// The handler gets code 10192 with the tapped position, so the item order sets the
		// position.
		SyncCallback d=new SyncCallback(0,10192,"",handler);
		
		String[] items={Language.getTranslation(context,ShelfAppResourceIds.dlg_export_target_file),
						Language.getTranslation(context,ShelfAppResourceIds.dlg_export_target_email),
						Language.getTranslation(context,ShelfAppResourceIds.dlg_export_target_clip)};
		//showItemsDialog
		return(AndroidHelper.showItemsDialog(context, 
													Language.getTranslation(context,ShelfAppResourceIds.dlg_export_target_select_title), 
													items, 
													d));
	}
	
	public static AlertDialog showExportTypeDialog(Context context, Handler handler) {
		//Show export type dialog: CSV, TSV, XML
		if(!FileCache.isExternalWritable()) { Logger.showToastForResource(context,ShelfAppResourceIds.error_no_sdcard); return null; }
		SyncCallback d=new SyncCallback(0,10140,"",handler);

		String[] items={Language.getTranslation(context,ShelfAppResourceIds.dlg_export_type_csv),
						Language.getTranslation(context,ShelfAppResourceIds.dlg_export_type_tab),
						Language.getTranslation(context,ShelfAppResourceIds.dlg_export_type_xml)};
		//showItemsDialog
		return(AndroidHelper.showItemsDialog(context, 
													Language.getTranslation(context,ShelfAppResourceIds.dlg_export_type_select_title), 
													items, 
													d));
	}
	
	private static void appendTsvField(StringBuilder b, String value) {
		// every value gets its separator (an empty first value too); writeLine drops the leading one
		b.append("\t");
		// sanitize single columns
		value = value.replace("\t", " ").replace("\r", " ").replace("\n", " ");
		b.append(value);
	}
	
	/**
	 * The tag name is lowercased but not escaped.
	 */
	private static void appendXmlOpenTag(StringBuilder b, String name) { 
		b.append("<"+name.toLowerCase()+">"); }

	public static void startExportThread(final Context context, 
										final ExportData data, 
										final String filename, 
										final List<Long> item_ids, 
										final SyncCallback callback, 
										final String ext) 
	{
		//set export callback id
		exportCallbackId+=1;
		// Tagging the callback with the new id makes any export still running fail its id check in
		// writeItems, and makes handleExportResult drop its late result.
		callback.requestId=exportCallbackId;
		//launch thread for export
		new Thread(new Runnable() { 
					public void run() { 
						writeExportFile(context, data, filename, item_ids, callback, ext); 
						callback.finish(); 
					} 
				}, "Export").start();
	}


	private static void appendCsvField(StringBuilder b, String value) {
		// every value gets its separator (an empty first value too); writeLine drops the leading one
		b.append(',');
		b.append(value);
	}

	private static void appendQuotedCsvField(StringBuilder b, String value) {
		// append separator if not first element
		if (b.length() != 0) b.append(',');
		b.append('"');
		// Double quotes become single quotes rather than being doubled. For example, say "hi" is
		// written as "say 'hi'".
		value = value.replace("\"", "'");
		b.append(value);
		b.append('"');
	}


	public static AlertDialog showExportImportDialog(final Context context, final long shelfId, Handler handler) {
		//Show Export+Import options dialog
		String[] items={Language.getTranslation(context,ShelfAppResourceIds.menu_export_list),
						Language.getTranslation(context,ShelfAppResourceIds.menu_import)};
		SyncCallback cb= new SyncCallback(0, 10265,"",handler);
		// id carries the shelf id to the 10265 handler.
		cb.id=shelfId;
		return(AndroidHelper.showItemsDialog(context, Language.getTranslation(context,ShelfAppResourceIds.menu_export_import_choice), items, cb));
	}

	/**
	 * Position 0 exports with shelfid -1, and position 1 imports. This always returns null.
	 */
	public static AlertDialog dispatchExportImportChoice(final Activity activity, Handler handler, SyncCallback cb, String shelfName, String selectedItems) {
		//launch activity: import or export list select
		if(cb.result==0) {	launchExportAssign(activity, shelfName, -1, selectedItems); }
		else if(cb.result==1) { launchImportAssign(activity, shelfName); }

		return(null);
	}

	public static void launchImportAssign(Activity activity, String shelf) {
		//launch import
		try {
			Intent intent=new Intent(activity, ImportAssign.class);

			intent.putExtra("shelf", shelf);

			// Import and export share request code 10264.
			activity.startActivityForResult(intent, 10264);	
		} catch (Exception e) {
			Logger.showNoticeText(activity, Language.getTranslation(activity,ShelfAppResourceIds.error_no_launch)+": "+e.getMessage());
		}
	}

	public static void launchExportAssign(Activity activity, String shelf, long shelfid, String selection) {
		//launch export select
		try {
			Intent intent=new Intent(activity, ExportAssign.class);

			intent.putExtra("shelf", shelf);
			intent.putExtra("shelfid", shelfid);
			intent.putExtra("preselected", selection);

			activity.startActivityForResult(intent, 10264);	
		} catch (Exception e) {
			Logger.showNoticeText(activity, Language.getTranslation(activity,ShelfAppResourceIds.error_no_launch)+": "+e.getMessage());
		}
	}

	public static AlertDialog showExportMenuDialog(Context context, Handler handler) {
		//show dialog with quick export options
		//option 1) provide code to quick export
		//option 2) provide title to quick export
		//option 3) provide code and title
		//option 4) provide main shelf fields
		//option 5) provide all
		//option 6) custom column select
		String[] items={Language.getTranslation(context,ShelfAppResourceIds.menu_export_code),
						Language.getTranslation(context,ShelfAppResourceIds.menu_export_title),
						Language.getTranslation(context,ShelfAppResourceIds.menu_export_codetitle),
						Language.getTranslation(context,ShelfAppResourceIds.menu_export_main),
						Language.getTranslation(context,ShelfAppResourceIds.menu_export_all),
						Language.getTranslation(context,ShelfAppResourceIds.menu_export_custom)};

		SyncCallback cb= new SyncCallback(0, 10207,"",handler); 

		return(AndroidHelper.showItemsDialog(context, Language.getTranslation(context,ShelfAppResourceIds.menu_export_list), items, cb));												
	}


	public static AlertDialog launchExportColumnsSelect(Activity activity) {
		//launch custom column selection activity
		activity.startActivityForResult(new Intent(activity, ExportColumnsSelect.class)
								, 10269);

		return(null);
	}

	public static boolean isConfigured() {
		//confirm export field configuration exists
		if(pendingCallback == null) return(false);
		// pendingCallback is set at startup and not cleared in this class, so the result rests on
		// customExportFields.
		if(AppInit.customExportFields.length()==0) return(false);
		return(true);
	}



	public static String resolveExportName(final Activity activity, ExportData d, boolean setName) {
		//resolve export filename from shelf name; multiple shelves carry a shelf-id prefix
		String name=d.shelfName;
		if(StringUtils.isEmpty(name)) {
			if(!setName) return("");
			name="unknown";
		}
		int spos;
		// For multiple shelves, d.shelfName holds "id,name" pairs joined by commas, as returned by
		// showShelfSelectDialog.
		if(d.shelfId==-998L) {
			//multiple shelves- single shelf-id,name pair or several shelves
			spos=name.indexOf(",");
			if(spos>0) {
				//only one comma
				if(spos==name.lastIndexOf(",")) {
					try {
						d.shelfId=Integer.parseInt(d.shelfName.substring(0,spos));
						d.shelfName=d.shelfName.substring(spos+1);
						name=d.shelfName.toLowerCase();
					} catch (Exception e) {}
				}
				else {
					// With several pairs, "*" marks the name for per-shelf replacement in
					// runExport.
					name="*";
				}

			}

		}
		
		String filename=name;

		// Mail, clipboard and upload targets always use the fixed name "shelf_export".
		if(d.target!=0) filename="shelf_export";
		else {
			filename=filename.toLowerCase();
			filename=Language.getTranslation(activity,ShelfAppResourceIds.dlg_export_filename_default)+"_"+filename;
		}

		// d.fileName gets the filename-safe form, while the return value is the unconverted name.
		d.fileName=StringUtils.toFilename(filename);

		return(filename);
	}

	public static AlertDialog promptExportFilename(final Activity activity, ExportData d, Handler handler) {
		//confirm or modify export filename
		if(StringUtils.isEmpty(d.fileName)) {
			//no filename set- set it!
			resolveExportName(activity, d, true);
		}

		//prompt on file target
		SyncCallback cb = new SyncCallback(0, 10139, d.fileName, handler);
		cb.initialValue=d.fileName;
		// Only the file target asks the user. Other targets send the automatic name at once and
		// return no dialog.
		if(d.target!=0) {
			Logger.logDebug("Export filename", "auto name select: "+d.fileName);
			cb.value=d.fileName;
			cb.result=1;
			cb.finish();
			return(null);
		}
		return(AndroidHelper.showTextInputDialog(
			activity, 
			3, 
			false, 
			Language.getTranslation(activity,ShelfAppResourceIds.dlg_export_filename_title),
			Language.getTranslation(activity,ShelfAppResourceIds.dlg_export_filename_text), 
			cb));
	}

	public static AlertDialog showShelfSelectDialog(final Activity activity, final Handler handler) {
		//multi-select dialog with all shelves, select any one, return in comma format
		final SyncCallback sel=new SyncCallback(10177L, 10177, "", handler);
		
		Uri uri=ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1L);
		String[] columns=new String[]{"_id","_title","value_id"};
		MatrixCursor mc=new MatrixCursor(columns);
		Cursor c=activity.getContentResolver().query(uri, null, null, null, null);
		// The extra slot holds the default shelf appended after the query rows.
		final CharSequence[] shelves = new CharSequence[c.getCount()+1];
		final boolean[] sel_state = new boolean[c.getCount()+1];
		final String[] ids_list = new String[c.getCount()+1];

		boolean active=c.moveToFirst();
		String id="";
		String shelf="";
		int i=0;
		int c_id=c.getColumnIndex("_id");
		int c_title=c.getColumnIndex("_title");			

		while(active) {
			id=""+c.getLong(c_id);
			// Commas are removed because the result joins ids and names with commas. A comma in a
			// title would break the pair parsing.
			shelf=c.getString(c_title).replace(",", "");
			ids_list[i]=id;
			shelves[i]=shelf;
			sel_state[i]=false;
			i++;
			mc.addRow(new Object[]{id, shelf, 0});
			active=c.moveToNext();
		}
		c.close();
		//add default shelf
		id="0";
		shelf=Language.getTranslation(activity,ShelfAppResourceIds.default_shelf).replace(",", "");
		// The default shelf always uses id 0.
		ids_list[i]=id;
		shelves[i]=shelf;
		sel_state[i]=false;
		mc.addRow(new Object[]{id, shelf, 0});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Language.getTranslation(activity,ShelfAppResourceIds.dlg_export_select_shelf_title));
		builder.setMultiChoiceItems(shelves, sel_state, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item, boolean state) {
				((AlertDialog)dialogInterface).getListView().setItemChecked(item,state);
				sel_state[item] = state;
			}
		});
		builder.setNegativeButton(Language.getTranslation(activity,ShelfAppResourceIds.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
			}
		});
		builder.setNeutralButton(Language.getTranslation(activity,ShelfAppResourceIds.dlg_export_select_all), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Select all ignores the checkboxes and returns every shelf, including the default
				// shelf.
				String values = "";
				int len=sel_state.length;
				for(int i = 0; i < len; i++) {
					values += ","+ids_list[i]+","+shelves[i];
				}
				dialog.dismiss();
				if(values.length()==0) return;

				values=values.substring(1);
				Message msg=new Message();
				msg.obj=sel;
				sel.text=values;
				// dispatchMessage handles the message at once on this thread rather than queueing
				// it. Its exceptions are ignored.
				try { handler.dispatchMessage(msg); } catch (Exception e) {}
			}
		});
		builder.setPositiveButton(Language.getTranslation(activity,ShelfAppResourceIds.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String values = "";
				int len=sel_state.length;
				for(int i = 0; i < len; i++) {
					if(sel_state[i]) values += ","+ids_list[i]+","+shelves[i];
				}
				dialog.dismiss();
				// If nothing is checked, the dialog closes without calling back.
				if(values.length()==0) return;

				values=values.substring(1);
				Message msg=new Message();
				msg.obj=sel;
				sel.text=values;
				try { handler.dispatchMessage(msg); } catch (Exception e) {}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		return(alert);		
	}
		
	public static void runExport(final Activity activity, final ExportData d, Handler thandler, final Runnable callback, final SyncCallback ret) {
		//export - input is ExportData, build list of item ids from query and start export thread
		//need to handle multiple shelf-id or any tag options
		String filename=d.fileName;
		Logger.logDebug("Export", "start="+filename);
		// Anything other than a-z, 0-9, "_", "-" and "*" becomes "_". For example, "My List!"
		// becomes "my_list_". The "*" survives for wildcard naming.
		filename=filename.trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_");
		// An empty name returns without running callback or sending ret.
		if(filename.length()==0) return;
		//check write access
		if(!FileCache.isExternalWritable()) { Logger.showToastForResource(activity,ShelfAppResourceIds.error_no_sdcard); return; }

		ret.text=filename;
		ret.code=10138;
		String filepath=d.shelfName.trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_");
		long shelfid=d.shelfId;
		if(filepath.length()==0) return;
		//text extension for mail and clipboard targets
		String ext=null;
		if(d.target==1 || d.target==2) { ext=".txt"; }

		//multiple shelves with wildcard filename: export the first listed shelf
		boolean showprogress=false;
		// A "*" in the name of a multi-shelf export means one file per shelf. This call exports
		// only the first listed shelf.
		if(d.shelfId==-998L && filename.contains("*")) showprogress=true;
		if(d.shelfId==-998L && showprogress) {
			ret.code=10178;
			//get first shelf id and name, keep remaining shelves
			String title=d.shelfName;

			int spos=title.indexOf(",");
			// d.shelfName must start with "id," here, or substring or parseInt throws.
			shelfid=Integer.parseInt(title.substring(0,spos));
			title=title.substring(spos+1);
			//next section- shelf name, then remaining shelves
			int bpos=title.indexOf(",");
			if(bpos<0) {
				filepath=title.trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_");			
				title="";
			}
			else {
				filepath=title.substring(0,bpos).trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_");			
				title=title.substring(bpos+1);
			}
			// d.shelfName keeps the remaining "id,name" pairs. It is empty after the last shelf.
			d.shelfName=title;

		}

		// callback runs only once the checks above have passed.
		callback.run();
		// For example, "export_*" with the shelf "Books" becomes "export_books".
		filename=filename.replace("*", filepath);

		List<Long> item_ids=new ArrayList<Long>();
		Cursor managedCursor=null;
		// Pre-selected ids (shelfId -998 with a caption instead of "id,name" pairs) go to the else branch.
		if(d.shelfId==-998L && !showprogress && StringUtils.isEmpty(d.preselected)) {
			//parse all shelves
			String title=d.shelfName;
			// Without a wildcard, the items of every listed shelf are gathered into one file.
			while(title.length()>0) {
				int spos=title.indexOf(",");
				// Each pair must start with "id," or this throws.
				shelfid=Integer.parseInt(title.substring(0,spos));
				title=title.substring(spos+1);
				//skip shelf name
				int bpos=title.indexOf(",");
				if(bpos<0) {
					title="";
				}
				else {
					title=title.substring(bpos+1);
				}
				// get all shelf id rows
				managedCursor = queryShelfItems(activity, shelfid);
				item_ids.addAll(collectIds(managedCursor));
				managedCursor.close();
			}			
			//write all file
			startExportThread(activity, d, filename, item_ids, ret, ext); 
			return;
				
		}
		else {
			// Pre-selected ids take priority over querying the shelf.
			if(!StringUtils.isEmpty(d.preselected)) {
				//pre-selected items
				for(String item : StringUtils.split(d.preselected, ",")) {
					//parse next id
					if(StringUtils.isEmpty(item)) continue;
					// Unparsable ids are skipped.
					try {
						long item_id=Long.parseLong(item);
						item_ids.add(item_id);
					} catch (Exception e) {}
				}
				//start export
				startExportThread(activity, d, filename, item_ids, ret, ext); 
				return;
		
			}
		}

		// get all shelf id rows
		managedCursor = queryShelfItems(activity, shelfid);

		//start export
		startExportFromCursor(activity, d, filename, managedCursor, ret, ext); 
		// The ids were already copied out of the cursor before the worker started, so closing it
		// here does not cut the export short.
		managedCursor.close();
	}

	/**
	 * Errors are swallowed, so list may be left partly filled.
	 */
	public static void collectShelfItemIds(Context context, List<Long> list, long shelfid) {
		Cursor cursor=null;
		try {
			// get all shelf id rows
			String[] selString=new String[] {""+shelfid};
			cursor=context.getContentResolver().query(ShelfContentProvider.itemUri, null, "data_1_0.value_id = ?", selString, null);
			readIdsInto(cursor, list);
		} catch (Exception e) {
		} finally {
			if(cursor!=null) cursor.close();
		}
	}

	/**
	 * A shelfid of -1 returns every item. Any other value returns the items whose shelf value
	 * matches.
	 */
	public static Cursor queryShelfItems(Activity activity, long shelfid) {
		// get all shelf id rows
		if(shelfid==-1) return(activity.getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null));
		else { return(activity.getContentResolver().query(ShelfContentProvider.itemUri, null, "data_1_0.value_id = ?", new String[] {""+shelfid}, null)); }
	}


	public static void startExportFromCursor(final Context context, final ExportData data, final String filename, Cursor cursor, final SyncCallback callback, final String ext) {
		//set export callback id
		exportCallbackId+=1;
		callback.requestId=exportCallbackId;
		// The ids are read here, before the thread starts, so the caller may close the cursor as
		// soon as this returns.
		final List<Long> item_ids = collectIds(cursor);

		//launch thread for export
		new Thread(new Runnable() { 
					public void run() { 
						writeExportFile(context, data, filename, item_ids, callback, ext); 
						Logger.showToastForText(context, "debug - export saved "+filename); 
						callback.finish(); 
					} 
				}, "Export").start();
	}

	public static List<Long> collectIds(Cursor cursor) {
		ArrayList<Long> ids = new ArrayList<Long>();
		readIdsInto(cursor, ids);
		return ids;
	}

	public static void readIdsInto(Cursor cursor, List<Long> out) {
		// A null cursor or a cursor with no "_id" column adds nothing.
		if(cursor==null) return;
		int index_id = cursor.getColumnIndex("_id");
		if(index_id < 0) return;
		for(boolean active = cursor.moveToFirst(); active; active = cursor.moveToNext()) {
			out.add(cursor.getLong(index_id));
		}
	}

	public static boolean writeExportFile(Context context, ExportData exportData, String baseName, List<Long> ids, SyncCallback progress, String ext) {
		String path=baseName;
		progress.progress=0;
		//special upload target- upload each to web
		if(exportData.target==3) {
			// Upload writes no file and always returns false.
			return(uploadItems(context, ids, progress));
		}

		int exportBase=exportData.fileType;
		int exportBehaviour=exportData.fieldSet;

		if(!FileCache.isExternalWritable()) {
			try {
				progress.errorMessage=Language.getTranslation(context, ShelfAppResourceIds.error_no_sdcard);
			} catch (Exception e) {
				progress.errorMessage="Cannot access SD card";
			}
			return(false);
		}

		boolean includeImages=true;
		//given extension, else by format
		if(ext==null || ext.length()==0) {
			if(exportBase==1) ext=".csv";
			else if(exportBase==3) ext=".xml";
			else ext=".txt";
		}
		
		int[] cols=AppInit.columnIds;
		boolean idColumn=false;
		switch (exportBehaviour) {
		// Single-column lists use plain CSV (format 4) unless the format is XML.
		case 0: { cols=new int[]{11}; if(exportBase!=3) { exportBase=4; } } break;
		case 1: { cols=new int[]{2}; if(exportBase!=3) { exportBase=4; } } break;
		// This is a fixed column list. Non-XML formats also get a trailing id column.
		case 2: { cols=new int[]{11, 2, 10, 1, 15, 16, 4, 3, 6, 7, 8, 9, 13, 19, 18, 5, 21, 22, 25}; if(exportBase!=3) idColumn=true; } break;
		case 3: case 4: 
			{ if(exportBase!=3) idColumn=true; }
			break;
		case 5: { cols=new int[]{11, 2}; } break;
		case 6: {
				//custom column selection
				String[] fields=AppInit.customExportFields.split("[,]");
				ArrayList<Integer> extras=new ArrayList<Integer>();
				int f_id;
				String s_field;
				for(int i=0; i<fields.length; i++) {
					try {
						s_field=fields[i].trim();
						if(s_field.length()>0) {
							f_id=Integer.parseInt(s_field);
							extras.add(f_id);
						}
					} catch (Exception e) {}					
				}

				f_id=extras.size();
				cols=new int[f_id];
				for(int i=0; i<f_id; i++) cols[i]=extras.get(i);
			}
			break;
		}

		// A bare name goes under the shelves directory and gets ext. A name containing a separator
		// is used as given, without ext.
		if(!baseName.contains(""+File.separatorChar)) {
			//assume name is relative to Shelves directory
			path=FileCache.getExternalDir()+ShelfStorage.getExportsPath(false)+baseName+ext;
		}
		
		progress.text=path;

		//no image field for formats 4 and 5
		if(exportBase==5 || exportBase==4) includeImages=false;

		ContentResolver contentResolver = context.getContentResolver();
		BufferedWriter writer = null;
		try {
			File f=new File(path);
			f.getParentFile().mkdirs(); 
			// Any existing file is replaced, not appended to.
			if(f.exists()) { f.delete(); }
			f.createNewFile();

			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));			

			//write column names and values; false when stopped
			return(writeItems(writer, ids, exportBase, exportBehaviour, includeImages, idColumn, cols, contentResolver, progress));

		} catch (Exception e) {
			progress.errorMessage=e.getMessage();
			return(false);
		} finally {
			// The finally block runs after writeItems returns, so the file is flushed and closed
			// on success, failure or stop.
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) { progress.errorMessage=e.getMessage(); }
			}
		}
	}

	/**
	 * Upload each item, with retries; the uploaded count is set in progress.
	 */
	private static boolean uploadItems(Context context, List<Long> item_ids, SyncCallback progress) {
		// runtime is the number of upload attempts per item.
		int n, i=0, j=0, done=0, ok=0, runtime=3;
		String id, catalog;
		long item_id;

		try {
			//network?
			if(!NetworkChecker.isConnected(context)) {
				progress.errorMessage=Language.getTranslation(context, ShelfAppResourceIds.error_no_connection);
				return(false);
			}

			n=item_ids.size();
			//load appropriate fields
			for(i=0; i<n; i++) {
				
				item_id=item_ids.get(i);
				catalog=ShelfDialogs.readFieldValue(context, item_id, 11,1);

				//retry until a result is returned
				id="";
				for(j=0; j<runtime; j++) {
					id=CloudSync.uploadItemData(context, item_id, catalog, progress);
					if(id==null) id="";
					// Each empty result waits 100 ms, including after the last attempt.
					if(id.length()<=0) StringUtils.sleep(100L);
					else break;
				}
				
				//continue
				Logger.logDebug("Export","upload item "+item_id+","+catalog+" = "+id);
				// "nodata" and "ignore" count as handled but not uploaded. Only "OK" counts as
				// uploaded.
				if(id.equalsIgnoreCase("nodata") || id.equalsIgnoreCase("ignore")) done++;
				else { if(id.equalsIgnoreCase("OK")) { done++; ok++; } }
			}
			// For example, 7 of 10 uploaded gives " 7/10", with a leading space so it can follow
			// the message text.
			progress.text=" "+ok+"/"+n;
			if(done!=n) {
				progress.errorMessage=Language.getTranslation(context, ShelfAppResourceIds.msg_upload_failed)+progress.text;
			}
		} catch (Exception e) {
			progress.errorMessage=e.getMessage();
		}

		// This always returns false, so success must be judged from progress.errorMessage.
		return(false);
	}
	
	/**
	 * Export single item as tab separated upload rows
	 * @param item_id
	 * @param contentResolver
	 * @param callback
	 * @param catalog catalog value whose rows are skipped
	 * @param useSelectedExportCols use the configured export columns
	 */
	public static String exportSingleItemXml(long item_id, ContentResolver contentResolver, SyncCallback callback, String catalog, boolean useSelectedExportCols) {
	
		List<Long> item_ids = new ArrayList<Long>();
		
		// Format 2 is tab-separated, which is what buildUploadRows splits on.
		int exportBase=2;
		int[] cols=new int[]{2, 10, 4, 15, 16, 13, 19, 18, 5, 17, 24, 26, 12, 25, 14, 29};
		if(useSelectedExportCols) cols=AppInit.columnIds;
		BufferedWriter writer = null;
		try {

			boolean haveHeader=true;
			item_ids.add(item_id);
			StringWriter sw = new StringWriter();
			writer = new BufferedWriter(sw);	
			
			// haveHeader fills the includeImages slot, so field 5 is kept. No progress callback is
			// passed, so a newer export (exportCallbackId) does not stop this single item.
			writeItems(writer, item_ids, exportBase, 4, haveHeader, false, cols, contentResolver, null);
			
			writer.flush();
			writer.close();
			String output=sw.toString();
			
			return(buildUploadRows( output, "\t", catalog ));
			
		} catch (Exception e) {
		} finally {
			if (writer != null) {
				try { writer.close(); } catch (IOException e) { }
			}
		}
		
		return(null);
	}
	
	/**
	 * for upload: only include columns that have values
	 */
	public static String buildUploadRows(String output, String separator, String catalog) {
		
		// The input needs a header line plus at least one row. The header needs at least 4 columns
		// and an "@2" column. If any of these is missing, the result is "ignore".
		String[] lines = output.split("\n");		
		//column count?
		if(lines.length<=1) return("ignore");
		String[] rows=null;
		String[] datum;
		
		//setup matrix
		rows=lines[0].split(separator);
		int cols=rows.length;
		if(cols<4) return("ignore");
		
		int i, j;
		String val;
		int numLines = lines.length;
		boolean[] keep_col=new boolean[cols];
		String[][] data= new String[numLines][cols];
		int catIndex=-1;
		//find catalog column
		for(i=0; i<rows.length; i++) {
			if(i<rows.length && rows[i].equals("@2")) { catIndex=i; }
		}
		if(catIndex<0) return("ignore"); //doesn't contain catalog number
		
		//load data matrix: check columns for blanks
		for(i=1; i< numLines; i++ ) {			
			//read values
			datum=lines[i].split(separator);
			for(j=0; j<cols; j++) {
				//record header
				if(i==1) data[0][j]=rows[j];
				
				// String.split drops trailing empty strings, so a short row leaves the rest of its
				// cells null.
				if(j<datum.length) {
					val=datum[j].trim();
					data[i][j]=val;
					// A column is kept only if some data row has a non-blank value in it. The
					// header row does not count.
					if(!keep_col[j] && val.length()!=0) keep_col[j]=true;				
				}			
			}
			
		}
			
		int count, row_count;
		StringBuilder b = new StringBuilder();
		count=0;
		for(i=0; i<data.length; i++) {
			//get catalog value
			val=data[i][catIndex].trim();
			
			// Rows with an empty catalog value, or one equal to catalog (ignoring case), are left
			// out. The header row holds "@2" here, so it is normally kept.
			if(val.length()!=0 && !val.trim().equalsIgnoreCase(catalog)) {
				// count is reset on every row, so at the end it holds the number of kept columns
				// in the last row. It is 0 if that row was left out.
				count=0;
				row_count=0;
				//foreach column append value if keep on
				for(j=0; j<cols; j++) {
					if(keep_col[j]) {
						if(row_count!=0) b.append(separator);
						b.append(data[i][j]);
						row_count++;
						count++;
					}
				}
				if(row_count>0) b.append("\n"); 
			}
			else count=0;
		}
		// For example, a header "@2,@10,@4,@15" over the row "X,,,Y" keeps only two columns, gives
		// count 2, and returns "ignore".
		if(count<4) { 
			Logger.logDebug("Export", "not enough to upload *"+count+"="+b.toString());
			return("ignore"); 
		} //not enough values
		return(b.toString());
	}
	

	private static boolean writeItems(BufferedWriter writer, List<Long> ids, int exportBase, int exportBehaviour, boolean includeImages, boolean idColumn, int[] cols, ContentResolver contentResolver, SyncCallback p) throws Exception {
		StringBuilder b = new StringBuilder();
		HashMap<String,String> data=new HashMap<String,String>();

		// XML order is <xml>, then fields, then <items>, then the items, then </items></xml>.
		if(exportBase==3) { b.setLength(0); appendXmlOpenTag(b, "xml"); writeLine(writer, b.toString(), exportBase); } 
		//write columns
		writeFieldDefinitions(writer, cols, exportBase, exportBehaviour, includeImages, idColumn);
		//write values
		
		if(exportBase==3) { b.setLength(0); appendXmlOpenTag(b, "items"); writeLine(writer, b.toString(), exportBase); } 
		int n=ids.size();
		for(int i=0; i<n; i++) {
			if(p!=null) {
				p.progress++;
				// A newer export has raised exportCallbackId, so this one stops (runs not started by
				// startExport*, requestId 0, are not stopped). Progress -1 marks it stopped, and an
				// XML file is left without its closing tags.
				if(p.requestId!=0 && p.requestId!=exportCallbackId) {
					p.progress=-1;
					return(false);
				}
			}
			long item_id=ids.get(i);
			// Ids of zero or below are skipped but still counted in progress.
			if(item_id<=0) continue;
			data.clear();
			loadItemValues(contentResolver, item_id, exportBehaviour, cols, data);
			writeItem(writer, cols, item_id, exportBase, includeImages, idColumn, data);
		}
		if(exportBase==3) { b.setLength(0); appendXmlCloseTag(b, "items"); appendXmlCloseTag(b,"xml"); writeLine(writer, b.toString(), exportBase); } 
		
		return(true);
	}


	private static void loadItemValues(ContentResolver contentResolver, long item_id, int exportBehaviour, int[] cols, HashMap<String,String> data) {
		//get field -> value map
		String where="v.column_id in (2,11)";
		// Behaviours other than 2, 3 and 4 load only column ids 2 and 11. Other columns then
		// export with their default value.
		switch (exportBehaviour) {
		case 2: where="v.column_id < 100"; break;
		case 3: case 4: where=null; break;
		}
		Cursor managedCursor = contentResolver.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, item_id), null, where, null, null);										
		int col0 = managedCursor.getColumnIndex("column_id");
		int col1 = managedCursor.getColumnIndex("column_index");
		int col2 = managedCursor.getColumnIndex("value_numeric");
		int col3 = managedCursor.getColumnIndex("value_text");
		int col4 = managedCursor.getColumnIndex("lookup_value_text");
		boolean active = managedCursor.moveToFirst();
		int column_id, col_step;
		String key;
		FieldDescriptor column;
		while(active) { 
			column_id=managedCursor.getInt(col0);
			col_step=managedCursor.getInt(col1);
			column=AppInit.getFieldDescriptor(column_id);
			// The key is the column id plus the step, for example "15_2". writeItem builds the
			// same key.
			key=column_id+"_"+col_step;
			int type=column.category;
			//numeric, lookup or text value
			data.put(key, (type==2 ? managedCursor.getString(col2) : (type==1 ? managedCursor.getString(col4) : managedCursor.getString(col3))));
			// Number-type fields also keep their numeric value under key + "_num".
			if(column.isNumberType()) data.put(key+"_num", managedCursor.getString(col2));
			active = managedCursor.moveToNext();	
		}
		managedCursor.close();
	}
	
	private static void writeItem(BufferedWriter writer, int[] cols, long item_id, int exportBase, boolean includeImages, boolean idColumn, HashMap<String,String> data) throws IOException {
		int column_id, step_id;
		String key, datum, subdatum;
		FieldDescriptor column;
		StringBuilder b = new StringBuilder();

		if(exportBase==3) { appendXmlOpenTag(b, "item"); appendNewline(b); } 

		if(exportBase==3) { appendValue(b,""+item_id, exportBase, "id"); } 
		
		int c;
		
		if(exportBase==3) { appendXmlOpenTag(b, "data"); appendNewline(b); } 
		for(c=0; c<cols.length; c++) {
			column_id = cols[c]; if(column_id==0) continue;
			column = AppInit.getFieldDescriptor(column_id);
			// These skip rules must stay the same as in writeFieldDefinitions, or the data columns
			// drift out of line with the header.
			if(column.type==0 || !column.enabled || (column.priority==5 && !includeImages)) continue;
			//if xml skip data if datum is empty
			
			for(step_id=1; step_id<=column.step; step_id++) {
				key=column.priority+"_"+step_id;
				// A missing value of type 3 exports as "0". Other missing values export as empty.
				datum = (column.type==3) ? "0" : ""; 
				if(data.containsKey(key)) { datum=data.get(key); }
				if(datum==null || datum.equalsIgnoreCase("null")) datum="";
				subdatum=""; //optional field
				if(column.isNumberType()) {
					key+="_num";
					if(data.containsKey(key)) { subdatum=data.get(key); }
					if(subdatum==null || subdatum.equalsIgnoreCase("null")) subdatum="";
					// A numeric part of "0" is written as blank.
					if(subdatum.equals("0")) subdatum="";
				}
				
				// XML may drop an empty value because each datum names its own field. Other
				// formats must still write the empty value to keep the columns in place.
				if(exportBase==3) { 
					//[item][data][datum
					//skip empty values for XML
					if(datum.length()==0 && (subdatum.length()==0 || !column.isNumberType())) continue;
					appendXmlOpenTag(b, "datum"); appendNewline(b);
					appendValue(b,""+step_id, exportBase, "index"); 
					appendValue(b,""+column.priority, exportBase, "field"); 
				}
				
				appendValue(b, datum, exportBase, "value");
				if(column.isNumberType()) appendValue(b, subdatum, exportBase, "number");

				if(exportBase==3) { appendXmlCloseTag(b, "datum"); } 
				
			}
		}			

		if(exportBase==3) { appendXmlCloseTag(b, "data"); } 
		else if(idColumn) { appendValue(b,""+item_id, exportBase, "number"); } 

		// [item
		if(exportBase==3) { appendXmlCloseTag(b, "item");  } 

		writeLine(writer, b.toString(), exportBase);
	}


	/**
	 * Column definitions:
	 * XML: [fields][field][name][id][count][type][search][hasnumber][/field][/fields]
	 * Other formats: one header line of field names, ".#" for number sub columns
	 */
	private static void writeFieldDefinitions(BufferedWriter writer, int[] cols, int exportBase, int exportBehaviour, boolean includeImages, boolean idColumn) throws IOException {
		int column_id, step_id;
		String proposed_name, sub_column;
		FieldDescriptor column;
		StringBuilder b = new StringBuilder();

		// [fields]
		if(exportBase==3) { appendXmlOpenTag(b, "fields"); appendNewline(b); }
	
		int c;
		for(c=0; c<cols.length; c++) {
			column_id = cols[c]; if(column_id==0) continue;
			column = AppInit.getFieldDescriptor(column_id);
			// These skip rules must stay the same as in writeItem, so the header and the rows have
			// the same columns.
			if(column.type==0 || !column.enabled || (column.priority==5 && !includeImages)) continue;
			if(exportBase==3) { 
						
				// [field
				appendXmlOpenTag(b, "field"); appendNewline(b); 
				// name
				appendValue(b,""+column.caption, exportBase, "name"); 
				// id
				appendValue(b,""+column.priority, exportBase, "id");
				
				appendValue(b,""+column.step, exportBase, "count");
				// type
				appendValue(b,""+column.type, exportBase, "type");
				// search
				appendValue(b,""+column.selected, exportBase, "search");
				// hasnumber
				appendValue(b,""+column.isNumberType(), exportBase, "hasnumber");
				// [/field]
				appendXmlCloseTag(b, "field");
				continue;
			}
			sub_column="";
			for(step_id=1; step_id<=column.step; step_id++) {
				// Multi-step columns get numbered headers. For example, a field with step 2 gives
				// "name.1" and "name.2". A field with step 1 gets no suffix.
				if(column.step!=1) sub_column="."+step_id;
				
				proposed_name=column.caption;
				// Behaviour 4 uses "@<id>" headers for ids below 100. buildUploadRows finds the
				// catalog column by the "@2" header.
				if(exportBehaviour==4 && column.priority < 100) proposed_name="@"+column.priority;
				
				appendValue(b, proposed_name+sub_column, exportBase, "");	
				// Number-type fields add a second column, for example "name.1.#", to match the
				// extra number value in writeItem.
				if(column.isNumberType()) appendValue(b, proposed_name+sub_column+".#", exportBase, "");	
			}
		}
		
		// [/fields]
		if(exportBase==3) { appendXmlCloseTag(b, "fields"); }
		else { if(idColumn) appendValue(b,"_id_", exportBase, ""); }

		writeLine(writer, b.toString(), exportBase);
	}

	//== String Utility methods
	private static void appendValue(StringBuilder b, String value, int exportBase, String xml_key) {
		if(value==null) value="";
		if(value.equalsIgnoreCase("null")) value="";

		// Any other format, such as 5, appends nothing.
		switch (exportBase) {
			case 1: appendQuotedCsvField(b, value); break;
			case 2: appendTsvField(b, value); break;
			case 3: appendXmlElement(b, value, xml_key); break;
			case 4: appendCsvField(b, value); break;
		}
	}

	private static void appendXmlElement(StringBuilder b, String value, String xml_key) {
		// <name> ... </name>
		// xml plain text created by HtmlText
		appendXmlOpenTag(b, xml_key);
		// Only the value is escaped. The tag names are fixed literals.
		b.append(StringEscapeUtils.escapeXml10(value));
		appendXmlCloseTag(b, xml_key);
	}

	private static void appendXmlCloseTag(StringBuilder b, String name) { b.append("</"+name.toLowerCase()+">"); appendNewline(b); }

	private static void appendNewline(StringBuilder b) { b.append(System.getProperty("line.separator", "\n")); }

	private static void writeLine(BufferedWriter writer, String value, int exportBase) throws IOException {
		if(value==null) value="";
		if(value.equalsIgnoreCase("null")) value="";
		//if xml trim for null xml elements
		if(exportBase==3 && value.length()!=0) value=value.trim();
		// An empty string writes nothing, not even a line break.
		if(value.length()==0) { return; }
		if(exportBase==2 || exportBase==4) value=value.substring(1);
		writer.write(value);
		writer.write(System.getProperty("line.separator", "\n"));
	}


}
