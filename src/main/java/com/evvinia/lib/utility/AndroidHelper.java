/*
 * Static helpers for an Android app: intent and clipboard checks, dp conversion, notifications,
 * sharing, mail and links, turning content URIs into file paths, keyboard control, and many
 * AlertDialog builders. The dialog helpers report back through a SyncCallback: button and item
 * listeners write result, value or the extra fields, then call finish, so callers read those
 * fields once finish has run. Most dialog overloads pass defaults down to one fuller builder, such
 * as showDialogFull, showSingleChoiceDialog, showTextInputDialogFull or showViewDialogFull. The
 * only shared mutable state is the static lastInputText.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Every member is static, so the class is used without creating instances.
 */
public class AndroidHelper extends Logger
{
	//region Check Intent
	public static boolean canResolveIntent(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
		// what a plain startActivity call needs.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity matches; an empty list means starting the intent would
		// have no handler.
		return list.size() > 0;
	}
	//endregion

	//region Input History
	/** The text typed last in a find dialog; the next find dialog starts with it. */
	public static String lastInputText = "";

	public static void rememberText(Activity activity, String text)
	{
		// A null text is stored as an empty string, so later readers of lastInputText never get
		// null.
		lastInputText = text == null ? "" : text;
	}
	//endregion

	//region Clipboard Has Text
	public static boolean hasClipboardText(Context context)
	{
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Reports whether the clipboard currently holds text, through the older android.text
		// clipboard API that the other clipboard helpers here also use.
		return clipboard.hasText();
	}
	//endregion

	//region Convert DP to PX
	public static int dpToPx(Context context, int dp)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// applyDimension returns a float and the cast truncates toward zero: 10 dp at density 1.5
		// gives 15.0 and so 15 px, while 3 dp at density 1.33 gives 3.99 and so 3 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);       
		return px;
	}
	//endregion

	//region Show Alert Dialog
	public static AlertDialog showAlert(final Activity context, String title, String message, final SyncCallback callback)
	{
		// Shown as a Yes/No dialog with no neutral button, so the callback gets result 1 for Yes
		// and 0 for No.
		return showYesNoDialog(context, title, message, callback, null, 0, null);
	}
	//endregion

	//region Copy to Clipboard
	public static boolean copyToClipboard(Context context, String text)
	{
		boolean success = false;
		try
		{
			// Any exception from the clipboard call is caught below, so this method never throws;
			// the caller gets false and the user sees a toast with the translated error prefix and
			// the exception message.
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
			success = true;
		}
		catch (Exception e) { showToastForText(context, Language.getTranslation(context, StringIds.error_clip) + e.getMessage()); }
		return success;
	}
	//endregion

	//region Hide Soft Keyboard
	public static void hideKeyboardFor(Activity activity, int editTextId)
	{
		hideSoftInput(activity, activity.findViewById(editTextId));
	}
	//endregion

	//region Shows Notification
	public static void showNotification(Context context, String title, String text)
	{
		String packetName = AppConfig.packageName;
		// The launch intent of the configured package is what the notification reopens when
		// tapped.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packetName);
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of the launch activity
		// forward instead of stacking a new copy.
		int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		intent.setFlags(flags);

		// Request code 0 with FLAG_IMMUTABLE; the pending intent cannot be changed by whoever
		// fires it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		//for Android v8+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelId = "LibraryNotification";
			// The channel is looked up by id first, so it is created only on the first call and
			// reused after that.
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			
			if (notificationChannel == null)
			{
				// The channel name shown in system settings is the translated app name.
				String channelName = Language.getTranslation(context, StringIds.app_name);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				notificationChannel = new NotificationChannel(channelId, channelName, importance);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
		}
		
		// The large icon bitmap is decoded again from resources on every call.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), DrawableIds.ic_launcher);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id given here must match the one looked up or created above, or the
			// notification would be posted to a channel that does not exist.
			builder = new Notification.Builder(context, "LibraryNotification").setChannelId("LibraryNotification");
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setAutoCancel(true).setContentIntent(pendingIntent).setSmallIcon(DrawableIds.ic_notification_transparent).setLargeIcon(largeIcon).setCategory("msg");
		builder.setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis());
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// A fixed id of 1 means each new notification from this helper replaces the previous one
		// instead of adding another.
		notificationManager.notify(1, notification); //args => id, notification
	}
	//endregion

	//region Share Text
	public static boolean shareText(Activity activity, String title, String text, String url, String shareWithTitle, String shareError)
	{
		boolean success = false;
		try
		{
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The inner catch lets a URL that fails to parse be skipped without aborting the
			// share.
			if (url != null && !url.equals("")) try { sharingIntent.setData(Uri.parse(url)); } catch (Exception ex) {}
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.equals("") ? url : text);
			// The chooser lets the user pick the target app; any failure up to here is caught and
			// reported with shareError plus the exception message, and the method returns false.
			activity.startActivity(Intent.createChooser(sharingIntent, shareWithTitle));
			success = true;
		}
		catch (Exception e) { showToastForText(activity, shareError + " " + e.getMessage()); }
		return success;
	}
	//endregion

	//region Check Connection
	public static boolean isOnline(Context context)
	{
		return NetworkChecker.isConnected(context);
	}
	//endregion

	//region Open Wireless Settings
	public static void openWirelessSettings(Activity context, int requestCode)
	{
		// Exceptions are swallowed, so when no settings screen can be started nothing happens;
		// otherwise the result comes back to the activity with requestCode.
		try { context.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode); } catch (Exception e) { }
	}
	//endregion

	//region Get File Path
	
	//region Is External Storage Document
	public static boolean isExternalStorageDocument(Uri uri)
	{
		// Compared against the authority of the external storage documents provider; a null
		// authority gives false, not an exception.
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	//endregion

	//region Is Downloads Document
	public static boolean isDownloadsDocument(Uri uri)
	{
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	//endregion

	//region Is Media Document
	public static boolean isMediaDocument(Uri uri)
	{
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	//endregion

	public static String getFilePath(Context context, Uri uri)
	{
		// Tries three sources in order, each only when the previous one gave nothing by
		// StringUtils.isEmpty: the document provider, a _data query on content URIs, then the raw
		// path of file URIs. Other schemes can end up null.
		String filePath = null;
		//getPathFromDocumentUri
		filePath = getPathFromDocumentUri(context, uri);
		//option 1
		if (StringUtils.isEmpty(filePath) && "content".equalsIgnoreCase(uri.getScheme()))
		{
			filePath = queryDataColumn(context, uri, null, null);
		}
		//option 2 works for File:/ uri scheme
		if (StringUtils.isEmpty(filePath) && "file".equalsIgnoreCase(uri.getScheme()))
		{
			filePath = uri.getPath();
		}
		return filePath;
	}
	
	private static String getPathFromDocumentUri(Context context, Uri uri)
	{
		String filePath = null;
		// URIs that are not document URIs return null here, which lets getFilePath fall through to
		// its other options.
		if (DocumentsContract.isDocumentUri(context, uri))
		{
			String selection = null;
			String[] selectionArgs = null;
			String[] split = null; 
			Uri treeUri = null;
			if (isExternalStorageDocument(uri))
			{
				final String docId = DocumentsContract.getDocumentId(uri);
				// A document id such as "primary:Download/a.txt" splits into "primary" and
				// "Download/a.txt", giving the external storage directory plus "/Download/a.txt".
				// Volumes other than primary leave the path null.
				split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0]))
				{
					filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			}
			else if (isDownloadsDocument(uri))
			{
				final String id = DocumentsContract.getDocumentId(uri);
				// The document id is parsed with Long.valueOf, so this branch needs a numeric id;
				// it is appended to the public downloads URI and the _data column is read from
				// there.
				final Uri anotherUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
				filePath = queryDataColumn(context, anotherUri, null, null);
			}
			else if (isMediaDocument(uri))
			{
				final String docId = DocumentsContract.getDocumentId(uri);
				// A media id such as "image:42" chooses the Images table and queries the row whose
				// _id is "42".
				split = docId.split(":");
				final String type = split[0];
				if ("image".equals(type))
				{
					treeUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(type))
				{
					treeUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type))
				{
					treeUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				selection = "_id=?";
				selectionArgs = new String[] { split[1] };
				filePath = queryDataColumn(context, treeUri, selection, selectionArgs);
			}
		}
		return filePath;
	}
	
	private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		String filePath = null;
		// _data is the media provider column that holds a file system path; a provider without it
		// makes getColumnIndexOrThrow throw.
		String dataField = "_data";
		Cursor cursor = null;
		try
		{
			String[] projection = { dataField };

			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			// Only the first row is read; a null or empty cursor leaves the path null.
			if (cursor != null && cursor.moveToFirst())
			{
				int columnIndex = cursor.getColumnIndexOrThrow(dataField);
				filePath = cursor.getString(columnIndex);
			}
		}
		finally
		{
			// The finally block closes the cursor even when the query or the column lookup throws;
			// that exception still reaches the caller.
			if (cursor != null) cursor.close();
		}
		return filePath;
	}
	//endregion

	//region Get Clipboard Text
	public static String getClipboardText(Context context)
	{
		String text = "";
		try
		{		
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// Any exception here is swallowed, so the caller gets an empty string instead of an
			// error.
			text = clipboard.getText().toString();
		}
		catch(Exception e) { }
		return text;
	}
	//endregion

	//region Save Image
	public static void saveImage(Context context, String path, String filename)
	{
		// path and filename are joined with no separator, so path must end with one, for example
		// "/sdcard/Pictures/" plus "a.png".
		try { MediaStore.Images.Media.insertImage(context.getContentResolver(), path + filename, filename, filename); }
		catch (OutOfMemoryError | FileNotFoundException e)
		{
			//fall back to letting the media scanner pick up the file
			try { MediaScannerConnection.scanFile(context, new String[] { path + filename }, null, null); } catch (OutOfMemoryError e2) { } catch(Exception e2) { }
		}
	}
	//endregion

	//region Show Dialog
	public static AlertDialog showDialogWithNeutral(Context context, String title, String message, int icon, final String positiveText, final String neutralText, DialogInterface.OnClickListener PositiveClickListener, DialogInterface.OnClickListener NeutralClickListener)
	{
		// Passing null as the negative text means no negative button is added further down.
		return showDialogWithNegative(context, title, message, icon, positiveText, null, neutralText, PositiveClickListener, null, NeutralClickListener);
	}

	public static AlertDialog showDialogWithNegative(Context context, String title, String message, int icon, final String positiveText, final String negativeText, final String neutralText, DialogInterface.OnClickListener PositiveClickListener, DialogInterface.OnClickListener NegativeClickListener, DialogInterface.OnClickListener NeutralClickListener)
	{
		return showDialogFull(context, title, message, icon, positiveText, negativeText, neutralText, PositiveClickListener, NegativeClickListener, NeutralClickListener, false);
	}

	public static AlertDialog showDialogFull(Context context, String title, String message, int icon, final String positiveText, final String negativeText, final String neutralText, DialogInterface.OnClickListener PositiveClickListener, DialogInterface.OnClickListener NegativeClickListener, DialogInterface.OnClickListener NeutralClickListener, boolean linkify)
	{
		int maskForLinks = 15; //Linkify.ALL
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// An icon of 0 means no icon is set.
		if (icon != 0) builder.setIcon(icon);

		if (positiveText != null) builder.setPositiveButton(positiveText, PositiveClickListener);
		if (negativeText != null) builder.setNegativeButton(negativeText, NegativeClickListener);
		// The neutral button needs both text and a listener, while positive and negative need only
		// text; with a null listener those buttons still dismiss the dialog.
		if (NeutralClickListener != null && neutralText != null) builder.setNeutralButton(neutralText, NeutralClickListener);

		android.app.AlertDialog alert = builder.create();
		// The dialog is shown before its message view is looked up, because that view is only
		// available once the dialog has been created and shown.
		alert.show();
		
		try
		{
			TextView msg = (TextView) alert.findViewById(android.R.id.message);
			if (msg != null)
			{
				if (linkify) msg.setAutoLinkMask(maskForLinks);
				// Setting the same text again makes the auto-link mask take effect, since links
				// are found when the text is set.
				msg.setText(msg.getText());
			}
		} catch (Exception e) { }
		
		return alert;
	}
	//endregion

	//region Single Choice

	//region From Resource
	public static AlertDialog showListDialogByResource(Context context, String title, int listResourceId, int selectedIndex, final SyncCallback callback)
	{
		// items is null here, so the list is loaded from the string-array resource instead.
		return resolveChoiceDialog(context, title, null, listResourceId, selectedIndex, null, callback);
	}
	//endregion

	//region Single Choice (with neutral btn)
	public static AlertDialog showListDialogWithNeutral(Context context, String title, CharSequence[] items, int selectedIndex, String value, final SyncCallback callback)
	{
		// value becomes the neutral button label; pressing it finishes the callback with result
		// -99.
		return resolveChoiceDialog(context, title, items, 0, selectedIndex, value, callback);
	}
	//endregion

	public static AlertDialog showListDialog(Context context, String title, CharSequence[] items, int selectedIndex, final SyncCallback callback)
	{
		return resolveChoiceDialog(context, title, items, 0, selectedIndex, null, callback);
	}
	//endregion

	//region Items (rows- not checkboxes)
	public static AlertDialog showItemsDialog(Context context, String title, CharSequence[] items, final SyncCallback callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// Tapping a row sets result to its index and finishes the callback, and the dialog
				// closes.
				callback.result = which;
				callback.finish();
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				// Back or a touch outside reports -1, so finish is called whichever way the dialog
				// closes.
				callback.result = -1;
				callback.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	//endregion

	private static AlertDialog resolveChoiceDialog(Context context, String title, CharSequence[] items, int listResourceId, int selectedIndex, String value, final SyncCallback callback)
	{
		// A null adapter makes showSingleChoiceDialog build one from the items or the resource.
		return showSingleChoiceDialog(context, title, items, null, listResourceId, selectedIndex, value, callback);
	}

	public static AlertDialog showSingleChoiceDialog(Context context, String title, CharSequence[] items, ListAdapter adapter, int listResourceId, int selectedIndex, String value, final SyncCallback callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		
		// The resource is read only when no items are given and the id is non-zero.
		if (items == null && listResourceId != 0) items = context.getResources().getStringArray(listResourceId);
		// Rows are built with the single-choice row layout from LayoutIds; an adapter passed in by
		// the caller is used as it is.
		if (adapter == null && items != null)	adapter = new ArrayAdapter<CharSequence>(context, LayoutIds.select_dialog_singlechoice, items);
		
		if (adapter != null)
		{
			builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Tapping a row only records its index; nothing finishes until OK. The initial
					// selectedIndex is not copied into result, so pressing OK without a tap leaves
					// result at its earlier value.
					callback.result = which;
				}
			});
		}
		else
		{
			builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					callback.result = which;
				}
			});
		}
		builder.setNegativeButton(Language.getTranslation(context, StringIds.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel sets -1 and cancels the dialog, but no cancel listener is set here, so
				// finish is not called; callers are only told about OK or the neutral button.
				callback.result = -1;
				dialog.cancel();
			}
		});
		builder.setPositiveButton(Language.getTranslation(context, StringIds.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// OK finishes with the last tapped index stored in result.
				callback.finish();
			}
		});
		if (value != null)
		{
			builder.setNeutralButton(value, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// -99 tells the caller that the neutral button was pressed, not a row index.
					callback.result = -99;
					callback.finish();
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();					
		return alert;
	}

	public static AlertDialog showTextInputDialog(Context context, int inputType, boolean showCustom, String title, String message, final SyncCallback callback)
	{
		// The short form always adds a Cancel button.
		return showTextInputDialogFull(context, inputType, showCustom, true, title, message, callback);
	}

	public static AlertDialog showTextInputDialogFull(final Context context, final int inputType, final boolean showCustom, boolean cancelable, String title, String message, final SyncCallback callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);			
		builder.setMessage(message);

		final EditText input = new EditText(context);
		// The field starts with the callback's initialValue.
		input.setText(callback.initialValue);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Worked codes: 1 gives a number keyboard; 2 becomes 4 and, when showCustom is false, 4
		// becomes 3; so 2 with showCustom true ends as 4, and 2 with showCustom false ends as 3.
		// Any other code keeps plain text input.
		int newType = inputType;

		//inputType codes: 1 number, 2 and 4 text with numeric raw input, 3 text without suggestions
		if (newType == 2)
		{
			newType = 4;
		}
		if (!showCustom && newType == 4)
		{
			newType = 3;
		}
		if (newType == 1)
		{
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		if (newType == 2)
		{
			input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		if (newType == 3)
		{
			input.setInputType(524465);
		}
		if (newType == 4)
		{
			input.setInputType(524465);
			// The raw input type is set after the input type, so the numeric raw type stays in
			// place over the text settings.
			input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		// Single-line and horizontally scrolling, so Enter does not add lines and long text
		// scrolls sideways.
		input.setHorizontallyScrolling(true);
		input.setSingleLine();
		builder.setView(input);
		builder.setPositiveButton(Language.getTranslation(context, StringIds.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// OK stores the typed text in value and 1 in result, hides the keyboard through
				// the dialog window's context, then finishes the callback.
				callback.value = input.getText().toString();
				callback.result = 1;
				hideSoftInput(((AlertDialog)dialog).getWindow().getContext(), input);
				callback.finish();
			}
		});
		if (cancelable)
		{
			builder.setNegativeButton(Language.getTranslation(context, StringIds.cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancel only hides the keyboard; the callback is neither finished nor
					// changed.
					hideSoftInput(((AlertDialog)dialog).getWindow().getContext(), input);
				}
			});
		}
		AlertDialog alert = builder.create();
		// The show listener must be registered before show so the field gets focus and the
		// keyboard when the dialog appears.
		focusOnShow(alert, input);
		if (!cancelable)
		{
			// Without a Cancel button, back or a touch outside still cancels the dialog, and this
			// listener then finishes the callback with result and value untouched.
			alert.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					callback.finish();
				}
			});
		}
		alert.show();
		return alert;
	}

	//region Color View
	public static AlertDialog showColorPickerDialog(Context context, String title, String message, final SyncCallback callback, int foreColor, int backColor)
	{
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must contain two ColorPickerViews, an example label and two swatch rows with
		// the ids used below.
		View customView = layoutInflater.inflate(LayoutIds.textcolorpicker, null);
		
		final ColorPickerView viewTextColor = (ColorPickerView) customView.findViewById(ViewIds.textcolor_select_fore);
		final ColorPickerView viewBackColor = (ColorPickerView) customView.findViewById(ViewIds.textcolor_select_back);
		
		final TextView lblExampleText = (TextView) customView.findViewById(ViewIds.textcolorpicker_example_text);
		
		// Reset sets both pickers to 0, the same as swatch 0, updates the example label and
		// finishes the callback.
		OnClickListener ResetButtonClickListener = new OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1)
			{
				try
				{
					viewTextColor.setColor(0);
					viewBackColor.setColor(0);
					lblExampleText.setTextColor(viewTextColor.color);
					lblExampleText.setBackgroundColor(viewBackColor.color);
					callback.finish();
				} catch (Exception e) { }
			}
		};

		// There are 13 foreground and background pairs, indexed by each swatch's tag, so tags run
		// from 0 to 12.
		final int[][] colorPairs = new int[][]{
				new int[]{0,0},
				new int[]{Color.BLACK,	Color.WHITE	},
				new int[]{Color.RED,	Color.WHITE	},
				new int[]{Color.BLUE,	Color.WHITE	},
				new int[]{Color.WHITE,		Color.MAGENTA },	
				new int[]{Color.WHITE,		Color.RED	},
				new int[]{Color.WHITE,		Color.BLUE	},
				new int[]{Color.WHITE,		Color.BLACK	},
				new int[]{Color.RED,	Color.BLACK	},
				new int[]{Color.CYAN,	Color.BLACK	},
				new int[]{Color.YELLOW,	Color.BLACK	},
				new int[]{Color.BLACK,		Color.CYAN	},
				new int[]{Color.BLACK,		Color.YELLOW	}
				};

		final View.OnClickListener DefaultColorClickListener = new View.OnClickListener() {
			public void onClick(View v)
			{
				try
				{
					// A swatch tagged "3" sets blue text on white; a bad tag or index is swallowed
					// by the catch and changes nothing.
					int index = Integer.parseInt(((TextView)v).getTag().toString());
					viewTextColor.setColor(colorPairs[index][0]);
					viewBackColor.setColor(colorPairs[index][1]);
					lblExampleText.setTextColor(viewTextColor.color);
					lblExampleText.setBackgroundColor(viewBackColor.color);
				} catch (Exception e) { }
			}
		};
		
		final LinearLayout defaultColors = (LinearLayout) customView.findViewById(ViewIds.default_colors1);
		// Each child must be a TextView whose tag parses to a valid index; here there is no catch,
		// so a bad child makes this method throw before the dialog is shown.
		for(int i = 0; i < defaultColors.getChildCount(); i++)
		{
			final TextView colorPairView = (TextView)defaultColors.getChildAt(i);
			colorPairView.setOnClickListener(DefaultColorClickListener);
			int index = Integer.parseInt(colorPairView.getTag().toString());
			// Each swatch is painted in its own pair so it previews the colors it applies.
			colorPairView.setTextColor(colorPairs[index][0]);
			colorPairView.setBackgroundColor(colorPairs[index][1]);
		}
		final LinearLayout defaultColors2 = (LinearLayout) customView.findViewById(ViewIds.default_colors2);
		for(int i = 0; i < defaultColors2.getChildCount(); i++)
		{
			final TextView colorPairView = (TextView)defaultColors2.getChildAt(i);
			colorPairView.setOnClickListener(DefaultColorClickListener);
			int index = Integer.parseInt(colorPairView.getTag().toString());
			colorPairView.setTextColor(colorPairs[index][0]);
			colorPairView.setBackgroundColor(colorPairs[index][1]);
		}	

		// The starting colors are set after the swatches are wired; the example label is only
		// recolored after a tap.
		viewTextColor.setColor(foreColor);
		viewBackColor.setColor(backColor);

		// Tapping a picker copies its current color to the example label.
		View.OnClickListener setFinalValues = new View.OnClickListener() {
			public void onClick(View v)
			{
				try 
				{
					lblExampleText.setTextColor(viewTextColor.color);
					lblExampleText.setBackgroundColor(viewBackColor.color);
				} 
				catch (Exception e) { }
			}
		};

		viewTextColor.setOnClickListener(setFinalValues);
		viewBackColor.setOnClickListener(setFinalValues);

		// The pickers are kept in the extras so the caller can read the chosen colors from them
		// after finish.
		callback.extra1 = viewTextColor;
		callback.extra2 = viewBackColor;

		// The reset listener becomes the neutral button; OK and Cancel come from the view dialog
		// defaults.
		return showViewDialogWithNeutral(context, title, message, callback, customView, Language.getTranslation(context, StringIds.textcolorpicker_reset), ResetButtonClickListener);
	}
	//endregion
	
	//region Check Boxes for items- list layout
	public static AlertDialog showMultiChoiceDialog(final Context context, String title, final CharSequence[] items, final boolean[] itemChecks, final SyncCallback callback)
	{
		callback.extra1 = items;
		// extra2 holds the same array the caller passed in, so the caller sees every checkbox
		// change.
		callback.extra2 = itemChecks;
		// result stays 0 unless OK is pressed.
		callback.result = 0;//default: not saved

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		DialogInterface.OnMultiChoiceClickListener OnItemMultiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				boolean[] itemChecks = (boolean[]) callback.extra2;
				// Changes are written into the caller's array at once, and Cancel does not undo
				// them; result 0 is the only sign that they were not confirmed.
				itemChecks[which] = isChecked;
			}
		};

		DialogInterface.OnClickListener OnOKClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				callback.result = 1;
				callback.finish();
			}
		};

		DialogInterface.OnClickListener OnCancelClickListener = new DialogInterface.OnClickListener() {
			// Cancel does nothing, so the callback is not finished.
			public void onClick(DialogInterface dialog, int which) { }
		};

		builder.setMultiChoiceItems(items, itemChecks, OnItemMultiChoiceClickListener);
		builder.setPositiveButton(Language.getTranslation(context, StringIds.ok), OnOKClickListener);
		builder.setNegativeButton(Language.getTranslation(context, StringIds.cancel), OnCancelClickListener);

		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	//endregion

	//region View
	public static AlertDialog showViewDialog(Context context, String title, String message, final SyncCallback callback, View customView)
	{
		return showViewDialogWithNeutral(context, title, message, callback, customView, null, null);
	}

	public static AlertDialog showViewDialogWithNeutral(Context context, String title, String message, final SyncCallback callback, View customView, String neutralText, OnClickListener neutralButtonClickListener)
	{
		// The defaults show OK and Cancel and leave result unchanged when OK is pressed.
		return showViewDialogFull(context, title, message, callback, customView, neutralText, neutralButtonClickListener, true, true, false);
	}

	public static AlertDialog showViewDialogFull(Context context, String title, String message, final SyncCallback callback, View customView, String neutralText, OnClickListener neutralButtonClickListener, boolean showOK, boolean showCancel, final boolean setResultOK)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		
		// A weak reference lets the callback reach the view without keeping it from being garbage
		// collected.
		callback.viewRef = new WeakReference<View>(customView);
		
		builder.setView(customView);

		if(showOK) builder.setPositiveButton(Language.getTranslation(context, StringIds.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// OK sets result to 1 only when setResultOK is true, then always finishes the
				// callback.
				if(setResultOK) callback.result = 1;
				callback.finish();
			}
		});
		// Like showDialogFull, the neutral button needs both text and a listener.
		if (neutralText != null && neutralButtonClickListener != null)
		{
			builder.setNeutralButton(neutralText, neutralButtonClickListener);	
		}
		if(showCancel) builder.setNegativeButton(Language.getTranslation(context, StringIds.cancel), new OnClickListener() {
			// Cancel only dismisses; the callback is not finished.
			public void onClick(DialogInterface dialog, int which) { }
		});

		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	//endregion

	public static AlertDialog showConfirmDialog(Activity context, String title, String message, final SyncCallback callback)
	{
		return showConfirmDialogWithLabel(context, title, message, callback, Language.getTranslation(context, StringIds.ok));
	}

	public static AlertDialog showConfirmDialogWithLabel(Activity context, String title, String message, final SyncCallback callback, CharSequence value)
	{
		// No neutral button: OK finishes with value "1" and result 1, Cancel with "0" and 0.
		return showOptionDialog(context, title, message, callback, value, null, 0, null);
	}

	public static AlertDialog showOptionDialog(Activity context, String title, String message, final SyncCallback callback, CharSequence okBtnText, String neutralBtnText, final int neutralReturnValue, final Runnable neutralAction)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// value and result are set together so callers can read either one.
				callback.value = "1";
				callback.result = 1;
				callback.finish();
			}
		});
		builder.setNegativeButton(Language.getTranslation(context, StringIds.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				callback.value = "0";
				callback.result = 0;
				callback.finish();
			}
		});

		// A null or empty label means no neutral button.
		if (neutralBtnText != null && neutralBtnText.length() > 0)
		{
			builder.setNeutralButton(neutralBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// The neutral button reports its own code in both fields, for example 2 gives
					// value "2" and result 2. The optional action runs before finish.
					callback.value = neutralReturnValue + "";
					callback.result = neutralReturnValue;
					if (neutralAction != null)
					{
						neutralAction.run();
					}
					callback.finish();
				}
			});
		}

		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	public static AlertDialog showYesNoDialog(final Activity context, String title, String message, final SyncCallback callback, String neutralBtnText, final int neutralReturnValue, final Runnable neutralAction)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		// Same flow as showOptionDialog, but with translated Yes and No labels on the buttons.
		builder.setPositiveButton(Language.getTranslation(context, StringIds.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				callback.value = "1";
				callback.result = 1;
				callback.finish();
			}
		});
		builder.setNegativeButton(Language.getTranslation(context, StringIds.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				callback.value = "0";
				callback.result = 0;
				callback.finish();
			}
		});

		if (neutralBtnText != null && neutralBtnText.length() > 0) 
		{
			builder.setNeutralButton(neutralBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					callback.value = neutralReturnValue + "";
					callback.result = neutralReturnValue;
					if (neutralAction != null) 
					{
						neutralAction.run();
					}
					callback.finish();
				}
			});
		}

		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	//endregion

	//region show progress bar
	public static void setProgressVisible(Activity context, boolean show)
	{
		// A null activity is ignored. The spinner only shows when the window feature for
		// indeterminate progress has been requested.
		if (context != null) context.setProgressBarIndeterminateVisibility(show);
	}
	//endregion

	//region Keyboard

	//region Focus for show (some input is stand alone in layout, some within dialog)
	public static void focusOnShow(final Dialog alert, final View viewToFocusOnShow)
	{
		try
		{
			// setOnShowListener replaces any show listener already on the dialog.
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(final DialogInterface dialog)
				{
					// The dialog must be an AlertDialog; the surrounding try only covers
					// registering the listener, not this cast when the dialog is shown.
					final AlertDialog dialog2 = (AlertDialog) dialog;
					if (!viewToFocusOnShow.isFocused()) viewToFocusOnShow.requestFocus();
					showSoftInput(dialog2.getWindow().getContext(), viewToFocusOnShow, true);
					// A window focus change is dispatched to the view after requesting focus and
					// the keyboard.
					viewToFocusOnShow.dispatchWindowFocusChanged(true);
				}
			});
		} catch (Exception e) { }
	}
	//endregion

	public static void setSoftInputAdjust(Activity activity)
	{
		Window window = activity.getWindow();
		// ADJUST_RESIZE makes the window shrink when the keyboard opens, so the content stays
		// above it.
		int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		window.setSoftInputMode(mode);
	}

	public static void hideSoftInput(Context context, View input)
	{
		// A null view is ignored, which lets callers pass the result of findViewById directly.
		if(input == null) return;
		try
		{
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden using the view's window token with no flags; errors are
			// swallowed.
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		} catch (Exception e) { }
	}

	public static void showSoftInput(Context context, View input, boolean show)
	{
		if(input == null) return;
		try
		{
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED asks for the keyboard even without a user request; show false hands off
			// to hideSoftInput.
			if (show) imm.showSoftInput(input,InputMethodManager.SHOW_FORCED);
			else hideSoftInput(context, input);
		} catch (Exception e) { }
	}

	//endregion

	//region open url/link
	public static boolean openUrl(Activity activity, String url, String errorOpenLinkText)
	{
		// success starts true and is only set to false when parsing or starting the activity
		// throws, for example when no app handles the URL.
		boolean success = true;
		try
		{
			Uri uriUrl = Uri.parse(url);
			activity.startActivity(new Intent(Intent.ACTION_VIEW,uriUrl));
		}
		catch (Exception e)
		{
			success = false;
			showToastForText(activity, errorOpenLinkText + " " + e.getMessage());
		}
		return success;
	}
	//endregion

	//region send E-mail
	public static boolean sendMail(Activity activity, String email, String subject, String message, String chooseMailText, String chooseMailErrorText)
	{
		// Plain text type and no attachment.
		return sendMailWithAttachment(activity, email, subject, message, chooseMailText, chooseMailErrorText, true, null);
	}

	public static boolean sendMailWithAttachment(Context context, String email, String subject, String message, String chooseMailText, String chooseMailErrorText, Boolean plainText, String attachmentUri)
	{
		boolean success = false;
		try
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			// plainText picks the MIME type, either text/plain or message/rfc822.
			if(plainText) intent.setType("text/plain");
			else intent.setType("message/rfc822");
			// An empty address adds no recipient, leaving the mail app to ask for one.
			if (email.length() > 0)
			{
				String[] recipients = new String[] {email};
				intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			if (attachmentUri != null && attachmentUri.length() > 0)
			{
				// The attachment string is parsed into a Uri and sent as the stream extra; a null
				// or empty string sends no attachment.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachmentUri));
			}

			// The chooser title lets the user pick the mail app; any failure is shown as a toast
			// with chooseMailErrorText and the method returns false.
			context.startActivity(Intent.createChooser(intent, chooseMailText));

			success = true;
		}
		catch (Exception e)
		{
			success = false;
			showToastForText(context, chooseMailErrorText + " " + e.getMessage());
		}
		return success;
	}
	//endregion
}
