package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

/**
 * The covers of a home screen quicklist gallery (layout quicklist_item, image quicklist_image),
 * loaded through the home screen's ImageLoader.
 */
public class QuicklistAdapter extends CursorAdapter {
	private final ImageLoader imageLoader;
	private boolean stopped = false;

	public QuicklistAdapter(Context context, ImageLoader imageLoader, Cursor cursor) {
		super(context, cursor, 0);
		this.imageLoader = imageLoader;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.quicklist_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView image = (ImageView) view.findViewById(R.id.quicklist_image);
		if (stopped) {
			imageLoader.showPlaceholder(image);
			return;
		}
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		imageLoader.loadImage(context, image, cursor.getString(cursor.getColumnIndex("image")), id, true);
	}

	/** A new list starts loading covers again. */
	@Override
	public Cursor swapCursor(Cursor cursor) {
		stopped = false;
		return super.swapCursor(cursor);
	}

	/** Stops loading covers until the next list arrives (the screen pauses or reloads). */
	public void stop() {
		stopped = true;
	}

	/** An item menu needs a row of the current list. */
	public boolean canShowMenu() {
		return !stopped && getCount() > 0;
	}
}
