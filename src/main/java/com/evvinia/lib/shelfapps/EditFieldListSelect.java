/*
 * Lets the user pick and reorder edit fields in a drag-and-drop list, and writes the selection
 * back as each change happens. setupViews builds the list and adapter, seeds the selection from
 * retained state or from defaultFieldOrder, and then calls refresh. refresh reads the adapter's
 * selection string into selectedFields and passes it to AppInit.syncColumnList through
 * saveFieldOrder. The adapter's change callback, each drop and the save menu item all go through
 * refresh, so each change is written at once. saveState hands the same string to the retained
 * InstanceState that restoreConfig casts back on recreation.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.theme.InstanceState;

import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.widget.dragdroplistview.DragListener;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

/**
 * Activity to select and order the edit fields
 */
public class EditFieldListSelect extends BaseShelfActivity implements DragListener {

	protected DragItemAdapter dragAdapter;
	protected DragNDropListView<ViewOptions> dragList = null;	
	
	/**
	 * Comma-separated field priorities, as built by defaultFieldOrder, for example "1,2,5";
	 * refresh keeps it equal to the adapter's selection.
	 */
	private String selectedFields = "";
	
	/**
	 * Set up initial layout.
	 */
	private void setupViews() {

		setContentView(R.layout.list_dragable);
		TextView heading = (TextView)findViewById(R.id.heading);
		heading.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_field_order_heading));		
		
		this.dragAdapter = new DragItemAdapter(this, R.layout.simple_dragable_item);
		// refresh invalidates list views, so it is posted to the UI thread whichever thread fires
		// changeCallback.
		this.dragAdapter.changeCallback = new Runnable(){
			public void run(){
				runOnUiThread(new Runnable(){
					public void run(){
						refresh(true);
					}
				});
			}
		};
		this.dragList = (DragNDropListView<ViewOptions>)this.getItemListView();
		this.dragList.setDragListener(this);
		this.dragList.setDragValues(this.dragAdapter.items);
		this.dragList.dragHandleEnabled = true;
		this.dragList.dragHandleId = R.id.field_drag;
		this.dragList.setAdapter(this.dragAdapter);

		// restore config data, if any
		InstanceState config = this.getRetainedState();
		// Retained state from a recreated activity takes precedence; only a first start falls back
		// to the defaults.
		if(config != null)
			restoreConfig(config);
		else
			this.selectedFields = defaultFieldOrder();			
		
		// initialise adapters
        this.dragAdapter.setSelection(this.selectedFields);
        refresh(true); // refresh all
	}
	
	/**
	 * get defaults from the edit fields order, skipping disabled fields
	 */
	private String defaultFieldOrder(){
		String result="";
		// Each entry must be a numeric string, since Integer.parseInt throws NumberFormatException
		// otherwise and setup fails.
		String[] order = AppInit.getEditFieldsOrder(this);
		
		for(int i=0;i<order.length;++i){
			FieldDescriptor descriptor = AppInit.getFieldDescriptor(Integer.parseInt(order[i]));
			
			// priority>0, enabled, and not one of the excluded fields
			if(descriptor.priority > 0 && descriptor.enabled){
				// For example, enabled descriptors with priorities 5, 3 and 7 yield "5,7", because
				// priority 3 is one of the skipped values.
				if(descriptor.priority!=3 && descriptor.priority!=4 && descriptor.priority!=20 && descriptor.priority!=22 && descriptor.priority!=6){
					// The comma goes only between entries, so an order with no kept fields yields
					// an empty string.
					if(result.length()!=0)
						result+=",";
					result += descriptor.priority;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Every call saves the selection; values=true also redraws the rows, while drops and the save
	 * menu pass false and only persist.
	 */
	private void refresh(boolean values){
		if(this.dragAdapter != null){
			this.selectedFields = this.dragAdapter.getSelection();
			this.saveFieldOrder(this.selectedFields);
		}		
		
		// update views here
		if(values){
			this.dragList.invalidateViews();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupViews();
	}

	@SuppressWarnings("unchecked") @Override
	public Object saveState() {
		try{
			InstanceState config = new InstanceState();
						
			config.data = this.dragAdapter.getSelection(); // copy selected fields
			
			return config;		
		}catch(Exception ex){
			Logger.logVerbose("InstanceData", ex.getMessage());
		}		
		return null;
	}

	protected void restoreConfig(InstanceState config){
		if(config==null)
			return;
		
		Logger.logVerbose("InstanceData", "From config data");
		// Expects the String stored by saveState; any other type throws
		// ClassCastException.
		this.selectedFields = (String)config.data;
	}	
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean result = super.onCreateOptionsMenu(menu);
		
        return result;
    }	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        // Save only persists the current order, and the item still goes on to the base class
        // handling.
        if (itemId==R.id.menu_shelf_edit_save) {
        	refresh(false);
        }        
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }	
	
	@Override
    protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}		

	@Override
	public void onDrag(int x, int y, ListView listView) {}
	@Override
	public void onStartDrag(View itemView) {}
	@Override
	public void onStopDrag(View itemView) {}
	@Override
	public void onDrop(int from, int to) {
		// no point in reordering immediately...
		refresh(false);
	}	

	/**
	 * save order of fields to source
	 */
	private void saveFieldOrder(String selection){
		AppInit.syncColumnList(AppInit.getPreferences(this), selection);
	}
}
