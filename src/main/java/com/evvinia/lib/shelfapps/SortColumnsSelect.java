package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinia.lib.utility.Language;
import com.evvinia.widget.dragdroplistview.DragListener;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

/**
 * The custom sort of a shelf (extra shelf_id; -1 all items): the sort fields are checked and
 * dragged into order, each with its direction. The order is saved as the custom sort (-97)
 * when the screen is left; the item list reloads on return (10240).
 */
public class SortColumnsSelect extends BaseShelfActivity implements DragListener {

	protected SortOrderAdapter sortAdapter;
	protected DragNDropListView<ViewOptions> dragList = null;
	private long shelfId = -1;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "screen-sort";
		super.onCreate(savedInstanceState);
		shelfId = getIntent().getLongExtra("shelf_id", -1);
		setContentView(R.layout.list_dragable);
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.app_name_sort));
		TextView heading = (TextView) findViewById(R.id.heading);
		heading.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_custom_sort_msg));

		sortAdapter = new SortOrderAdapter(this, R.layout.sort_dragable_item);
		dragList = (DragNDropListView<ViewOptions>) getItemListView();
		dragList.setDragListener(this);
		dragList.setDragValues(sortAdapter.items);
		dragList.dragHandleEnabled = true;
		dragList.dragHandleId = R.id.field_drag;
		dragList.setAdapter(sortAdapter);
		sortAdapter.applySortOrder(AppInit.getShelfSortCustom(shelfId));
		setResult(RESULT_OK);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppInit.saveSortPrefs(this, -97, shelfId, sortAdapter.serializeSortOrder());
	}

	@Override
	public void onDrag(int x, int y, ListView listView) {}
	@Override
	public void onStartDrag(View itemView) {}
	@Override
	public void onStopDrag(View itemView) {}
	@Override
	public void onDrop(int from, int to) {}
}
