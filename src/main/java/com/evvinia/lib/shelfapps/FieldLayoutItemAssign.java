/*
 * Shows one numbered row for each slot in AppInit.fieldLayoutItems. A tap on a row opens a
 * single-choice list of every field in FieldConstants.FIELD_IDS, with the slot's current field
 * checked. The dialog answers through handler, carrying the slot as the callback id and the picked
 * index as the result. The handler saves the new field, keeps the slot's existing column setting,
 * and rebuilds the rows from the updated layout.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.SyncCallback;

/**
 * Settings screen for the five text slots of an item row (AppInit.fieldLayoutItems): a tap on a
 * slot picks the field it shows, saved through AppInit.saveFieldLayout.
 */
public class FieldLayoutItemAssign extends Activity {
	private ListView list;

	private final Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			SyncCallback cb = (SyncCallback) msg.obj;
			int slot = (int) cb.id;
			// A result outside 0 to FIELD_IDS.length - 1 saves nothing and leaves the rows as they
			// are.
			if (cb.result >= 0 && cb.result < FieldConstants.FIELD_IDS.length) {
				// fieldLayoutColumns[slot] is passed back unchanged, so only the slot's field
				// changes.
				AppInit.saveFieldLayout(FieldLayoutItemAssign.this, slot, FieldConstants.FIELD_IDS[cb.result], AppInit.fieldLayoutColumns[slot]);
				showSlots();
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.pref_field_layout_items));
		list = new ListView(this);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int slot, long id) {
				String[] names = new String[FieldConstants.FIELD_IDS.length];
				int selected = -1;
				for (int i = 0; i < names.length; i++) {
					names[i] = AppInit.getColumnName(FieldLayoutItemAssign.this, FieldConstants.FIELD_IDS[i]);
					// selected stays -1 when the slot holds an id that is not in FIELD_IDS, so the
					// dialog opens with nothing checked. If ids repeat, the last match wins.
					if (FieldConstants.FIELD_IDS[i] == AppInit.fieldLayoutItems[slot]) selected = i;
				}
				// The title is the 1-based slot number, for example "3." for slot 2, which matches
				// the row label.
				AndroidHelper.showListDialog(FieldLayoutItemAssign.this, (slot + 1) + ".", names, selected, new SyncCallback(slot, 10264, "", handler));
			}
		});
		showSlots();
	}

	private void showSlots() {
		// A new adapter is built on each call, so the labels always follow the latest
		// fieldLayoutItems. Row 0 reads "1. " followed by its field's column name.
		String[] rows = new String[AppInit.fieldLayoutItems.length];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (i + 1) + ". " + AppInit.getColumnName(this, AppInit.fieldLayoutItems[i]);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
