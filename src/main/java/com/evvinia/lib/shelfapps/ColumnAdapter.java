package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

/** The drag list of export columns; the check box is hidden unless selectable. */
public class ColumnAdapter extends DragItemAdapter {
	public boolean selectable = true;
	/** Kept for the screen; the rows (sort_dragable_item) carry no sort control to hide. */
	public boolean sortVisible = true;

	public ColumnAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	protected void bindView(View view, int pos, boolean add, ViewOptions listItem) {
		CompoundButton check = (CompoundButton) view.findViewById(R.id.field_selected);
		if (check != null && !selectable) check.setButtonDrawable(null);
	}
}
