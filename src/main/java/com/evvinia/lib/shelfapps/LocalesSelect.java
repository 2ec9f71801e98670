/*
 * Lets the user reorder and toggle the app's locales in a drag-and-drop list, and saves every
 * change at once. The list is bound to LocaleUtil.localeOrder. A drop, an item tap or the
 * adapter's changeCallback each lead to saveLocaleOrder, which updates LocaleUtil's order, writes
 * its setting to ShelfPreferences and redraws the list. After recreation the order comes from the
 * copy kept by saveState; otherwise the locales are set from AppInit.localesList.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.LocaleUtil;
import com.evvinia.lib.utility.Logger;
import com.evvinia.widget.dragdroplistview.DragListener;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

import app.theme.InstanceState;

import java.util.ArrayList;

public class LocalesSelect extends BaseShelfActivity implements DragListener {
	
	protected DragNDropListView<Integer> localesList = null;
	protected LocaleListAdapter localeAdapter;

	private void initViews(){
		setContentView(R.layout.list_dragable);

	  TextView text = (TextView)findViewById(R.id.heading);
	  text.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_locales_help_msg));
      
	  localeAdapter = new LocaleListAdapter(this,R.layout.simple_dragable_item);
	  localeAdapter.changeCallback = new Runnable(){
		@Override
		public void run() {
			// Saving and redrawing are posted to the UI thread, whatever thread the adapter's
			// callback runs on.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					saveLocaleOrder();					
				}
			});
		}
	  };
	  localesList = (DragNDropListView<Integer>)getItemListView();
	  localesList.setDragListener(this);
	  localesList.setDragValues(LocaleUtil.localeOrder); //list(ArrayList<T>) for populating
	  localesList.dragHandleEnabled = true;
	  localesList.dragHandleId = R.id.field_drag;
	  localesList.setAdapter(localeAdapter);
      
	  // Retained state takes priority over AppInit.localesList.
	  InstanceState state = getRetainedState();
      if (state!=null)
    	  restoreInstanceState(state);
      else
          LocaleUtil.setLocales(AppInit.localesList);
	}

	private void saveLocaleOrder(){
		// The order is updated before its setting is read, so the saved preference matches the
		// list on screen.
		LocaleUtil.updateOrder();
		ShelfPreferences.setLocalesList(this,LocaleUtil.getLocalesSetting());
		localesList.invalidateViews();
	}

	  @Override
	  public Object saveState(){
	    try{
	        InstanceState data = new InstanceState();
	        // A clone, so later drags do not change the list object being kept.
	        data.data = LocaleUtil.localeOrder.clone(); 
	        return data;
	    }
	    catch(Exception e){
	        Logger.logVerbose("InstanceData",e.getMessage());
	        return null;
	    }
		
	}

	@SuppressWarnings("unchecked")
	protected void restoreInstanceState(InstanceState data){
		if (data==null) return;
		Logger.logVerbose("LOCALES","From config data");
		// data.data must be the ArrayList<Integer> that saveState stored.
		LocaleUtil.setLocales((ArrayList<Integer>)data.data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onItemClick(AbsListView listView, View view, int position, long id){
		CompoundButton button = (CompoundButton)view.findViewById(R.id.field_selected);
		if (this.localeAdapter!=null)
			this.localeAdapter.toggleSelection(position,button,true);
		saveLocaleOrder();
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
	public void onDrop(int fromIndex, int toIndex) {
		saveLocaleOrder();
	}

	@Override
	public void onStartDrag(View draggedView) {
		
	}

	@Override
	public void onStopDrag(View draggedView) {
		
	}

	@Override
	public void onDrag(int x, int y, ListView listView) {
		
	}
}
