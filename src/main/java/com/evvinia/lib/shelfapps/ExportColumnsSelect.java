package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.theme.InstanceState;

import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.widget.dragdroplistview.DragListener;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

/**
 * Activity to select and order the custom export columns
 */
public class ExportColumnsSelect extends BaseShelfActivity implements DragListener {

	protected ColumnAdapter columnAdapter;
	protected DragNDropListView<ViewOptions> dragList = null;	
	
	private String selectedColumns = ""; 
	
	/**
	 * Set up initial layout.
	 */
	private void setupViews() {

		setContentView(R.layout.list_dragable);
		TextView heading = (TextView)findViewById(R.id.heading);
		heading.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_custom_heading));

		this.columnAdapter = new ColumnAdapter(this, R.layout.sort_dragable_item);
		// Rows can be checked and unchecked, and the sort control is hidden.
		this.columnAdapter.selectable = true;
		this.columnAdapter.sortVisible = false;
		// refresh invalidates list views, so it is posted to the UI thread whichever thread fires
		// changeCallback.
		this.columnAdapter.changeCallback = new Runnable(){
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
		this.dragList.setDragValues(this.columnAdapter.items);
		this.dragList.dragHandleEnabled = true;
		this.dragList.dragHandleId = R.id.field_drag;
		this.dragList.setAdapter(this.columnAdapter);

		// restore config data, if any
		InstanceState config = this.getRetainedState();
		// A restored selection replaces the stored or default columns.
		if(config != null)
			restoreConfig(config);
		else
			this.selectedColumns = defaultColumns();			
		
		// initialise adapters
        this.columnAdapter.setSelection(this.selectedColumns);
        refresh(true); // refresh all
	}
	
	/**
	 * get the stored custom columns, or save and return the default columns if none are stored
	 */
	private String defaultColumns(){
		String columns = "";
		
		// get temporary value (if any)
		columns=AppInit.customExportFields;
		
		// customExportFields must not be null. An empty value is replaced by "11,2,10,1", which is
		// saved at once so later reads find it.
		if(columns.length()==0){
			columns = "11,2,10,1";
			
			this.saveColumns(columns);
		}
		
		return columns;
	}
	
	/**
	 * Every change is saved right away; values only controls whether rows are redrawn.
	 */
	private void refresh(boolean values){
		if(this.columnAdapter != null){
			this.selectedColumns = this.columnAdapter.getSelection();
			this.saveColumns(this.selectedColumns);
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

	@SuppressWarnings("unused") @Override
	public Object saveState() {
		try{
			InstanceState config = new InstanceState();
						
			// The adapter's live selection is saved, so unsaved changes survive recreation.
			config.data = this.columnAdapter.getSelection(); // copy selected columns
			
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
		this.selectedColumns = (String)config.data;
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

	@Override
	protected void onItemClick(AbsListView l, View v, int position, long id){
		// The row's own checkbox is passed along so its checked state can follow the toggle.
		CompoundButton selected = (CompoundButton)v.findViewById(R.id.field_selected);
		if(this.columnAdapter != null)
			this.columnAdapter.toggleSelected(position, selected, true);
	}
	
	/**
	 * save order of columns to source
	 */
	private void saveColumns(String selection){
		AppInit.setCustomExportFields(this, selection);
	}

	public void list_save_clicked(View v) {		
	}		
}
