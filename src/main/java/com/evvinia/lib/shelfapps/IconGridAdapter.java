/*
 * Feeds a grid with one cell per entry of icons and uses the array position as the item id. In
 * emoji mode each int is a Unicode code point, drawn as centred 28sp text. Otherwise each int is a
 * drawable resource shown in an image view.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/** Grid cells of the field icon picker: drawable ids, or emoji code points when emoji is set. */
public class IconGridAdapter extends BaseAdapter {
	private final Context context;
	private final int[] icons;
	private final boolean emoji;

	public IconGridAdapter(Context context, int[] icons, boolean emoji) {
		this.context = context;
		this.icons = icons;
		this.emoji = emoji;
	}

	public int getCount() { return icons.length; }

	public Object getItem(int position) { return icons[position]; }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		if (emoji) {
			// A recycled view is reused only when it is the widget type this mode needs; otherwise
			// a new one is made.
			TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
			// Character.toChars turns a code point above U+FFFF into a surrogate pair, so such an
			// emoji still shows as one character.
			text.setText(new String(Character.toChars(icons[position])));
			text.setTextSize(28);
			text.setGravity(Gravity.CENTER);
			return text;
		}
		ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		image.setImageResource(icons[position]);
		return image;
	}
}
