package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.widget.CompoundButton;

/**
 * Rows of a drag list over the fields: one ViewOptions per enabled field (sortOrder = caption,
 * filter = field id, showHidden = checked). The selection is the checked ids in row order,
 * comma-separated.
 */
public class DragItemAdapter extends ItemListAdapter {

	public DragItemAdapter(Context context, int resource) {
		super(context, resource);
		for (int col : AppInit.columnIds) {
			FieldDescriptor fd = AppInit.getFieldDescriptor(col);
			if (fd == null || fd.priority <= 0 || !fd.enabled) continue;
			ViewOptions vo = new ViewOptions();
			vo.sortOrder = fd.caption;
			vo.filter = fd.priority + "";
			items.add(vo);
		}
	}

	/** Checks the listed ids and moves them, in that order, above the others. */
	public void setSelection(String selection) {
		for (ViewOptions vo : items) vo.showHidden = false;
		String[] ids = (selection == null ? "" : selection).split(",");
		int top = 0;
		for (String id : ids) {
			for (int i = top; i < items.size(); i++) {
				if (items.get(i).filter.equals(id.trim())) {
					ViewOptions vo = items.remove(i);
					vo.showHidden = true;
					items.add(top++, vo);
					break;
				}
			}
		}
		notifyDataSetChanged();
	}

	public String getSelection() {
		StringBuilder sb = new StringBuilder();
		for (ViewOptions vo : items) {
			if (!vo.showHidden) continue;
			if (sb.length() > 0) sb.append(',');
			sb.append(vo.filter);
		}
		return sb.toString();
	}

	/**
	 * Flips the row's check. With the row's button, the button's own listener stores the change
	 * and runs changeCallback; without it, notify runs changeCallback here.
	 */
	public void toggleSelected(int position, CompoundButton button, boolean notify) {
		if (position < 0 || position >= items.size()) return;
		ViewOptions vo = items.get(position);
		if (button != null) {
			button.setChecked(!vo.showHidden);
			return;
		}
		vo.showHidden = !vo.showHidden;
		if (notify && changeCallback != null) changeCallback.run();
	}
}
