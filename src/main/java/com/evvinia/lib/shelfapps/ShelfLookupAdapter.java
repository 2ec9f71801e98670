/*
 * Feeds a list of lookup results into a ListView: rows of (column_id, column_index, value_text)
 * are grouped into LookupItem objects, checked against the owned collection, and drawn with a
 * selection checkbox, owned-state icon and optional image. Until loadFromCursor runs, loaded is
 * false and the list shows no rows. visiblePositions holds the indexes of items whose exists is
 * false. When filtered is set, getCount and getItem read through that list, so positions refer to
 * non-owned items only. Images come from one static ImageLoader that every instance reconfigures.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.PathUtils;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import app.theme.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ShelfLookupAdapter extends ArrayAdapter<LookupItem> {
	
	public ImageCallback imageCallback = null;
	
	public LookupItem[] items = null;
		
	public Context context;
	
	/**
	 * Static, so the handler and settings from the most recently constructed adapter apply to all
	 * instances.
	 */
	public static ImageLoader imageLoader = new ImageLoader(5,null); //Handles loading and caching of rowImages

	public boolean loaded = false;
	
	/**
	 * Indexes into items of entries whose exists is false; rebuilt by setItems and
	 * refreshExistence.
	 */
	private ArrayList<Integer> visiblePositions = new ArrayList<Integer>();
	private boolean filtered = false;
	
	private boolean imagesEnabled = false;
	public boolean isImagesEnabled() { return imagesEnabled; }
	public void setImagesEnabled(boolean enableImages) {
		imagesEnabled = enableImages;
		// Turning images off also resets the shared image cache.
		if (!enableImages) ShelfLookupAdapter.imageLoader.initCache();
		if (loaded) notifyDataSetChanged();
	}
	
	    
	public ShelfLookupAdapter(Context context, LookupItem[] igroup, Handler handler) {
		super(context, 0, igroup);
		this.context = context;
		// setup our imageLoader
		ShelfLookupAdapter.imageLoader.setHandler(handler);
		imageLoader.forceLoad = true;
		imageLoader.tempFiles = true;
		imageLoader.showDefaultIcon = true;
		imageLoader.centerCrop = true; 
		imageLoader.minWidth = AndroidHelper.dpToPx(this.context, 70);
		// Rows get a portrait minimum: if dpToPx returns 140, minHeight is 280.
		imageLoader.minHeight = imageLoader.minWidth*2;
		setItems(igroup);
	}

	@Override
	public int getCount() {
		if (!loaded) return 0;
		if (filtered) return visiblePositions.size();
		return items.length;
	}

	@Override
	public LookupItem getItem(int position) {
		// When filtered, position goes through visiblePositions: with [1,3], position 1 returns
		// items[3].
		if (filtered) { if (position < 0 || position >= visiblePositions.size()) return null; else position = visiblePositions.get((int)position); }
		return ((position < 0 || position >= items.length) ? null : items[(int)position]);
	}

	/**
	 * The id is the position in the current, possibly filtered, view, so ids shift when filtering
	 * changes.
	 */
	@Override
	public long getItemId(int position) { return position; }
	
	public void updateItems(LookupItem[] igroup) {
		setItems(igroup);
		notifyDataSetChanged();
	}
	
	/**
	 * A null array becomes empty so the loops over items never meet null.
	 */
	private void setItems(LookupItem[] igroup) {
		items = (igroup==null?(new LookupItem[]{}):igroup);
		visiblePositions.clear();
		for (int i=0; i<items.length; i++) if (!items[i].exists) visiblePositions.add(Integer.valueOf(i));
	}
	
	public interface ImageCallback {
		void onItemImage(LookupItem item, ImageView view);
	}
	
	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
		if (loaded) notifyDataSetChanged();
	}
	
	 public int countUnavailable() {
		int c = 0;
		for(LookupItem item: items) { if (!item.isAvailable()) c++; }
		return c;
	}
	
	/**
	 * A null cursor empties the list without setting loaded. Rows sharing a column_index merge
	 * into one item: column 2 gives the title, 28 the subtitle, 11 the code, 5 the image URL and
	 * 15 the contributor.
	 */
	public void loadFromCursor(MatrixCursor c) {
		
		if (c==null) {
			updateItems(new LookupItem[]{});
			return;
		}
		
		int columnIdIndex = c.getColumnIndex("column_id");
		int columnIndexIndex = c.getColumnIndex("column_index");
		int columnValueIndex = c.getColumnIndex("value_text");

		int columnIndex;
		String columnValue;
		
		HashMap<Integer,LookupItem> items = new HashMap<Integer,LookupItem>();
		LookupItem current = null;
		ArrayList<LookupItem> group = new ArrayList<LookupItem>();
		int multischeme = 0;
		
		if (c.moveToFirst()) {
			do {
				int columnId = c.getInt(columnIdIndex);
				// A column 99 row marks a new scheme. Later indexes are offset by the number of
				// items so far, so with 3 items, index 0 becomes key 3 instead of merging with
				// item 0.
				if (columnId==99) multischeme = items.size();
				// In a do-while, continue jumps to moveToNext, so the marker row is skipped.
				if (columnId==99) continue;
				
				columnIndex = c.getInt(columnIndexIndex) + multischeme;
				columnValue = c.getString(columnValueIndex);
				
				if (items.containsKey(columnIndex)) current = items.get(columnIndex);
				else {
					current = new LookupItem();
					current.index = columnIndex;
					group.add(current);
					items.put(columnIndex, current);
					// delete the cached temp image for this index
					FileCache.deleteFileAt(FileCache.cacheDir + File.separator + "temp_" + current.index + ".jpg");
				}
				switch(columnId) {
					case 2:
						current.title = columnValue;
						break;
					case 28:
						current.subtitle = columnValue;
						break;
					case 11:
						current.code = columnValue;
						break;
					case 5:
						current.imageUrl = columnValue;
						if (columnValue!=null && columnValue.length() > 0) { current.hasImage=true;  }
						break;
					case 15:
						current.contributor = columnValue;
						break;
					default:
						break;
				}
			} while (c.moveToNext());
		}
		
		// Walks backwards so remove(i) never shifts an entry not yet checked; items with a blank
		// title or subtitle are dropped.
		for (int i=group.size()-1; i>=0; i--) {
			current = group.get(i);
			if (current==null) group.remove(i);
			else if (!items.containsKey(current.index)) group.remove(i);
			else if (current.title == null || current.title.trim().length()==0) group.remove(i);
			else if (current.subtitle == null || current.subtitle.trim().length()==0) group.remove(i);
		}
		
		LookupItem[] iarray = new LookupItem[group.size()];
		group.toArray(iarray);
		
		// Set before updateItems so the notification sees a nonzero count.
		this.loaded = true; 
		updateItems(iarray);
	}

	/**
	 * Only checklist is cleared; checklist2 may be null. Column 15 values go to checklist and
	 * column 28 values to checklist2, empty ones included. The first non-empty column 17 value
	 * returns true at once, leaving the lists partial.
	 */
	public boolean readCursorLists(MatrixCursor c, ArrayList<String> checklist, ArrayList<String> checklist2) {
		checklist.clear();
		
		int columnIdIndex = c.getColumnIndex("column_id");
		int columnValueIndex = c.getColumnIndex("value_text");
		
		int columnId;
		String columnValue;
		
		if (c.moveToFirst()) {
			do {
				columnId = c.getInt(columnIdIndex);
				columnValue = c.getString(columnValueIndex);

				if (columnId == 15) checklist.add(columnValue);
				if (columnId == 28 && checklist2!=null) checklist2.add(columnValue);
				
				if (columnValue == null || columnValue.length()==0) continue;
				if (columnId == 17) return true;
			} while (c.moveToNext());
		}
		
		return false;
	}
	
	/**
	 * Resets counts and flags, then looks each item up by its cleaned code. If nothing is found
	 * and checkTitle is set, it looks up by title. exists is changed only when a lookup runs.
	 */
	public void refreshExistence(Context context, boolean checkTitle) {
		
		ContentResolver rs = context.getContentResolver();
		
		for (LookupItem current : items) {
			current.ownedCount = 0;
			current.checked = false;
			current.titleMatched = false;
			String code = PathUtils.cleanCode(current.code,true);
			
			// The code is converted when the shelf type is 1 or the cleaned value passes
			// StringUtils.isCode.
			if (AppPrefs.shelfType == 1 || StringUtils.isCode(code)) code = PathUtils.convertCode(code);
			
			if (code != null && code.length() > 0) {
				current.checked = true;
				current.ownedCount = ShelfDialogs.lookupItemId(rs, code, false, 0, "");
				current.exists = (current.ownedCount>0);
			}
			
			if (current.ownedCount == 0 && checkTitle) {
				current.checked = true;
				current.titleMatched = true;
				current.ownedCount = ShelfDialogs.lookupItemIdByText(rs, current.title, false, 0, "");
				current.exists = (current.ownedCount>0);
			}
		}
		
		visiblePositions.clear();
		for (int i=0; i<items.length; i++) if (!items[i].exists) visiblePositions.add(Integer.valueOf(i));
		notifyDataSetChanged();
	}
	
	public int countSelected() {
		int c = 0;
		for(LookupItem item: items) { if (item.selected) c++; }
		return c;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		boolean newView = false;
		
		View rowView = convertView;
		// Inflates only when there is no view to recycle. The click listener is attached once per
		// new view and reads the checkbox tag at click time, so recycled rows act on their current
		// position.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.listlookup_item, null);
			
			newView = true;
		}
		
		rowView.setTag(position);
		
		// Lookup view for data population
		TextView tvTitle = (TextView) rowView.findViewById(R.id.field_title);
		TextView tvSubtitle = (TextView) rowView.findViewById(R.id.field_contributor);
		TextView tvCode = (TextView) rowView.findViewById(R.id.field_code);
		TextView tvCount = (TextView) rowView.findViewById(R.id.field_count);
		CompoundButton cbSelected = (CompoundButton) rowView.findViewById(R.id.field_selected);
		ImageView rowImage = (ImageView) rowView.findViewById(R.id.listitem_image);

		cbSelected.setTag("-1");
		
		// Populate the data into the template view using the data object
		
		LookupItem item = getItem(position);
		if (item==null) item = new LookupItem();
		// Links the item to its row so updateOwnedIcon and toggleSelected can redraw it later.
		item.rowView = rowView;
		cbSelected.setTag("" + position);
		
		tvTitle.setText(item.title);
		tvSubtitle.setText(item.contributor);
		tvCode.setText(item.code);
		tvCount.setText(item.ownedCount==0?"":(""+item.ownedCount));
		cbSelected.setChecked(item.selected);
		if (newView) {
			cbSelected.setClickable(true);
			cbSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { toggleSelected(v,true); }
			});
		}
		updateOwnedIcon(item);
		if (imagesEnabled) {
			// With no URL, an item not marked hasImage is passed to imageCallback after the slot
			// is marked requested. Otherwise, or with no callback, the image is hidden.
			if (item.imageUrl==null || item.imageUrl.length()==0) {
				if (!item.hasImage && imageCallback!=null) { imageLoader.markRequested(rowImage, item.index); imageCallback.onItemImage(item,rowImage); }
				else imageLoader.hideImage(rowImage, item.index, "");
			}
			else loadItemImage(item,rowImage);
		}
		else {
			rowImage.setTag("");
			rowImage.setVisibility(View.GONE);
		}
		// The code is set but always hidden.
		tvCode.setVisibility(View.GONE);
		
		return rowView;
	}

	public void loadItemImage(LookupItem item, ImageView rowImage) {
		try {
			if (isImagesEnabled()) imageLoader.loadImage(super.getContext(), rowImage, item.imageUrl, item.index, false);
		} 
		catch (Exception e) { }
	}
	
	public void updateOwnedIcon(LookupItem item) {
		View rowView = item.rowView;
		if (rowView==null) return;
		ImageView uiView = (ImageView) rowView.findViewById(R.id.field_owned);
		// Selected wins over owned, and owned wins over not owned.
		if (item.selected) {
			uiView.setImageDrawable(ThemeManager.getThemeDrawable(context, R.attr.myDrawableIconChosen, R.drawable.baseline_add_circle_outline_black_18));
		} 
		else if (item.exists) {
			uiView.setImageDrawable(ThemeManager.getThemeDrawable(context, R.attr.myDrawableIconExists, R.drawable.baseline_check_black_18)); 
		}
		else {
			uiView.setImageDrawable(ThemeManager.getThemeDrawable(context, R.attr.myDrawableIconNotExists, R.drawable.baseline_clear_black_18));
		}
	}

	public void toggleSelected(View v,boolean syncMain) {
		if (v==null) return;
		CompoundButton o = (CompoundButton)v;
		// The tag holds the row's position in the current view. With syncMain false, only the flag
		// flips and the checkbox and icon are left alone.
		LookupItem item = this.getItem(Integer.parseInt("" + o.getTag().toString()));
		if (item == null) return;
		item.selected = !item.selected;
		if (syncMain) {
			o.setChecked(item.selected);
			updateOwnedIcon(item);
		}
	}

	public void selectAll(boolean selected) {
		if (items==null || items.length==0) return;
		// Selecting marks only items that are not available; deselecting clears every item.
		for(LookupItem c: items) { if (!c.isAvailable() || !selected) { c.selected = selected; updateOwnedIcon(c); } }
		notifyDataSetChanged();
	}

	/**
	 * Passes the listener to the shared loader, so it affects every adapter instance.
	 */
	public void setLoadListener(SyncCallback listener) { imageLoader.displayImage(listener); }
	public void setHandler(Handler h) { imageLoader.setHandler(h); }
	
}
