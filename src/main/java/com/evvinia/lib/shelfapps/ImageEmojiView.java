package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The icon view of counts and field icons (layouts name it); a plain ImageView. */
public class ImageEmojiView extends ImageView {
	public ImageEmojiView(Context context) {
		super(context);
	}

	public ImageEmojiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
