package com.evvinia.lib.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A colour swatch of the colour picker dialog (layout textcolorpicker): shows and holds one colour. */
public class ColorPickerView extends View
{
	public int color;

	public ColorPickerView(Context context)
	{
		super(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setColor(int color)
	{
		this.color = color;
		setBackgroundColor(color);
	}
}
