package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import com.evvinia.lib.utility.LocaleUtil;

/**
 * Rows of the lookup regions: LocaleUtil.localeOrder in order, each checked when chosen
 * (LocaleUtil.selected). Row clicks toggle through toggleSelection.
 */
public class LocaleListAdapter extends BaseAdapter {
	/** Run after a region is chosen or dropped. */
	public Runnable changeCallback;
	private final Context context;
	private final int resource;

	public LocaleListAdapter(Context context, int resource) {
		this.context = context;
		this.resource = resource;
	}

	public int getCount() { return LocaleUtil.localeOrder.size(); }

	public Object getItem(int position) { return LocaleUtil.localeOrder.get(position); }

	public long getItemId(int position) { return LocaleUtil.localeOrder.get(position); }

	public void toggleSelection(int position, CompoundButton button, boolean notify) {
		if (position < 0 || position >= getCount()) return;
		Integer locale = LocaleUtil.localeOrder.get(position);
		if (!LocaleUtil.selected.remove(locale)) LocaleUtil.selected.add(locale);
		if (button != null) button.setChecked(LocaleUtil.selected.contains(locale));
		if (notify && changeCallback != null) changeCallback.run();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(resource, parent, false);
		CompoundButton check = (CompoundButton) view.findViewById(R.id.field_selected);
		if (check != null) {
			Integer locale = LocaleUtil.localeOrder.get(position);
			check.setText(LocaleUtil.localeCodes[locale].toUpperCase());
			check.setChecked(LocaleUtil.selected.contains(locale));
			check.setClickable(false);
			check.setFocusable(false);
		}
		return view;
	}
}
