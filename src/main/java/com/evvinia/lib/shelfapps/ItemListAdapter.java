package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Rows of a drag list (layout with field_drag and the check box field_selected): the caption
 * is ViewOptions.sortOrder, the check box shows and toggles showHidden. items is the list the
 * adapter shows (the drag list moves its entries); changeCallback runs after a toggle.
 * Subclasses add to a row in bindView.
 */
public class ItemListAdapter extends ArrayAdapter<ViewOptions> {
	public ArrayList<ViewOptions> items;
	public Runnable changeCallback = null;
	private final int layoutId;

	public ItemListAdapter(Context context, int textViewResourceId) {
		this(context, textViewResourceId, new ArrayList<ViewOptions>());
	}

	private ItemListAdapter(Context context, int textViewResourceId, ArrayList<ViewOptions> list) {
		super(context, textViewResourceId, list);
		items = list;
		layoutId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean add = convertView == null;
		View view = add ? LayoutInflater.from(getContext()).inflate(layoutId, parent, false) : convertView;
		final ViewOptions item = getItem(position);
		CompoundButton selected = (CompoundButton) view.findViewById(R.id.field_selected);
		if (selected != null) {
			selected.setOnCheckedChangeListener(null);
			selected.setText(item.sortOrder);
			selected.setChecked(item.showHidden);
			selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					item.showHidden = checked;
					if (changeCallback != null) changeCallback.run();
				}
			});
		}
		bindView(view, position, add, item);
		return view;
	}

	/** Fills the subclass's parts of a row; add is true for a newly inflated row. */
	protected void bindView(View view, int pos, boolean add, ViewOptions listItem) {
	}
}
