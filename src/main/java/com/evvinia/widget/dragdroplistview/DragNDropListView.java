package com.evvinia.widget.dragdroplistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;

/**
 * A ListView whose rows can be dragged to a new place. The rows' elements are the list given to
 * setDragValues (the adapter's own list): a drop moves the element there and refreshes the list.
 * With dragHandleEnabled, a drag starts only on the row's view with id dragHandleId.
 */
public class DragNDropListView<T> extends ListView {
	public boolean dragHandleEnabled = false;
	public int dragHandleId = 0;
	private DragListener listener;
	private ArrayList<T> values;
	private int dragFrom = INVALID_POSITION;
	private View dragView;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener listener) {
		this.listener = listener;
	}

	public void setDragValues(ArrayList<T> values) {
		this.values = values;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX(), y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int position = pointToPosition(x, y);
				if (position != INVALID_POSITION && onHandle(position, x, y)) {
					dragFrom = position;
					dragView = getChildAt(position - getFirstVisiblePosition());
					if (listener != null) listener.onStartDrag(dragView);
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragFrom != INVALID_POSITION) {
					if (listener != null) listener.onDrag(x, y, this);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragFrom != INVALID_POSITION) {
					int to = pointToPosition(x, y);
					if (listener != null) listener.onStopDrag(dragView);
					if (ev.getAction() == MotionEvent.ACTION_UP && to != INVALID_POSITION) drop(dragFrom, to);
					dragFrom = INVALID_POSITION;
					dragView = null;
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean onHandle(int position, int x, int y) {
		if (!dragHandleEnabled) return true;
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(dragHandleId);
		if (handle == null) return false;
		int left = row.getLeft() + handle.getLeft(), top = row.getTop() + handle.getTop();
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}

	/** Moves the element at from to to, refreshes the rows and tells the listener. */
	public void drop(int from, int to) {
		if (values == null || from < 0 || to < 0 || from >= values.size() || to >= values.size()) return;
		if (from != to) {
			values.add(to, values.remove(from));
			ListAdapter adapter = getAdapter();
			if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
		}
		if (listener != null) listener.onDrop(from, to);
	}
}
