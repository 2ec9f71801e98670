/*
 * The adapter serves three parallel string arrays. The row count and each item come from labels,
 * and the item id is the row position. Each row reuses or inflates the given layout, which needs
 * TextViews text1 and text2. The row's image is decoded from its file path on every getView.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of an action list: a label (text1), a detail line (text2) and, when given, an image file
 * shown before the label.
 */
public class ActionAdapter extends BaseAdapter {
	private final Context context;
	private final int resource;
	private String[] labels = new String[0];
	private String[] details = new String[0];
	private String[] images = new String[0];

	public ActionAdapter(Context context, int resource) {
		this.context = context;
		this.resource = resource;
	}

	/** The three arrays run in parallel; call notifyDataSetChanged afterwards. */
	public void setItems(String[] labels, String[] details, String[] images) {
		this.labels = labels;
		this.details = details;
		this.images = images;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When a scrolled-away row comes back as convertView, it is refilled instead of inflated
		// again.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(resource, parent, false);
		TextView label = (TextView) view.findViewById(android.R.id.text1);
		label.setText(labels[position]);
		((TextView) view.findViewById(android.R.id.text2)).setText(details[position]);
		// Drawable.createFromPath gives null when the file can't be decoded.
		Drawable image = images[position] == null ? null : Drawable.createFromPath(images[position]);
		// A null image clears a recycled row's old drawable.
		label.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
		return view;
	}
}
