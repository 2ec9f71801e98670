package com.evvinia.widget.dragdroplistview;

import android.view.View;
import android.widget.ListView;

/** Told about a drag in a DragNDropListView; onDrop comes after the list has moved the element. */
public interface DragListener {
	void onDrag(int x, int y, ListView listView);
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
	void onDrop(int from, int to);
}
