package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evvinia.lib.utility.Language;

import java.util.HashMap;

/**
 * Reuses ViewOptions: filter is the key, compact means descending, and showHidden marks an entry
 * that is part of the saved sort.
 */
public class SortOrderAdapter extends ItemListAdapter
{
	public boolean sortVisible=true;
	private HashMap<String,ViewOptions> itemsByKey=new HashMap<String,ViewOptions>();//filter name maps to viewoptions

	public SortOrderAdapter(Context context,int textViewResourceId)
	{
		super(context,textViewResourceId);
		loadSortItems();
	}
	private void loadSortItems()
	{
		items.clear();itemsByKey.clear();
		// -99 is the key of the series/title entry.
		addItem(Language.getTranslation(getContext(),R.string.menu_sort_series_title_text),-99,false);
		for(int col:AppInit.columnIds)
		{
			FieldDescriptor fd=AppInit.getFieldDescriptor(col);
			// The key is the field priority, so two fields with the same priority share one map
			// entry and the later one wins. Priority 6 starts descending.
			if(fd.priority<=0 || !fd.enabled) continue;
			//field types that are not offered for sorting
			if(fd.type==0 || fd.type==6 || fd.type==4 || fd.type==13 || fd.type==31 || fd.type==5) continue;
			//add item
			addItem(fd.caption,fd.priority,fd.priority==6);
		}
	}
	@Override
	protected void bindView(View view,int pos,boolean add,final ViewOptions listItem)
	{
		ImageView iv=(ImageView)view.findViewById(R.id.field_sort);
		if(iv==null) return;
		// onSortClicked reads this position back from the tag.
		iv.setTag(pos);
		if(sortVisible==false) 
		{
			iv.setVisibility(View.GONE);
			return;
		}
		if(add==true) 
		{
			iv.setVisibility(View.VISIBLE);
			// A listener is attached only when add is true, so a reused view keeps its earlier
			// listener.
			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View arg0) {onSortClicked(arg0);}
			});
		}
		iv.setImageResource(listItem.compact?R.drawable.sort_desc:R.drawable.sort_asc);
	}
	private void addItem(String sortOrderName,int filter,boolean sortDesc)
	{
		ViewOptions  lrEnt=new ViewOptions();lrEnt.sortOrder=sortOrderName;lrEnt.filter=filter+"";lrEnt.compact=sortDesc;lrEnt.showHidden=false;
		items.add(lrEnt);
		//map
		itemsByKey.put(lrEnt.filter,lrEnt);
	}
	private void onSortClicked(View arg0)
	{
		//toggle the sort direction of the clicked item
		int pos=Integer.parseInt(arg0.getTag().toString());
		if(pos<0 || pos>=this.getCount()) return;
		ViewOptions vo=this.getItem(pos);
		vo.compact=!vo.compact;
		if(this.changeCallback!=null) changeCallback.run();//inform parent
		super.notifyDataSetChanged();//refresh screen				
	}
	public void applySortOrder(String sortOrder)
	{
		loadSortItems();//reload the default items
		String[] colIds=sortOrder.split(",");//comma separated column ids in order of priority, a trailing - marks descending
		// Walks backwards and moves each entry to the top, so "3-,5" ends as 3 descending, then 5
		// ascending. Unknown keys are skipped. The reload first resets every showHidden to false.
		for(int i=colIds.length-1;i>=0;i--)
		{
			boolean compact=colIds[i].endsWith("-");//descending order
			if(colIds[i].endsWith("-")) colIds[i]=colIds[i].substring(0,colIds[i].length()-1);//remove trailing - that signals asc/desc
			if(colIds[i].length()==0 || !itemsByKey.containsKey(colIds[i])) continue;//skip those items not in filter
			//move to top
			ViewOptions vo=itemsByKey.get(colIds[i]);
			vo.showHidden=true;vo.compact=compact;
			items.remove(vo);this.items.add(0,vo);
		}
		super.notifyDataSetChanged();//refresh list
	}
	/**
	 * Only entries marked by applySortOrder are written, in list order, e.g. "3-,5". This matches
	 * what applySortOrder reads.
	 */
	public String serializeSortOrder()
	{
		String sortOrder="";
		for(int i=0;i<getCount();i++)
		{
			ViewOptions vo=this.getItem(i);
			if(vo.showHidden==true)
			{
				if(sortOrder.length()!=0) sortOrder+=",";
				sortOrder+=vo.filter+((vo.compact)?"-":"");
			}
		}
		return(sortOrder);
	}
}
