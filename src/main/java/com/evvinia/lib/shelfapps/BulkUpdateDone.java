/*
 * Runs on the UI thread after a bulk update: one more updateItemValue with id 0 and the flag true,
 * then the adapter is refreshed.
 */
package com.evvinia.lib.shelfapps;

class BulkUpdateDone implements Runnable {
final BulkUpdate parent;
BulkUpdateDone(BulkUpdate _parent)
{ parent=_parent; }
	@Override
public void run() {
	ShelfDialogs.updateItemValue(parent.items,0,parent.type, parent.column,parent.value,parent.extra,true);
			parent.items.adapter.notifyDataSetChanged();
	}
}
