/*
 * Turns XML tag data into prioritized fields: onStartTag counts opened item tags, and onTagData
 * adds fields only while that count is exactly 1. Each tag name maps to a priority. Tags that
 * match none of the names still get added, with priority 0. A title is also split into a plain
 * title and series text, which go to field descriptor 10's priority and, when there is a '#'
 * number, to its signed priority.
 */
package com.evvinia.lib.shelfapps;

public class BookXmlHandler extends BaseCursorXmlHandler {
	private int itemDepth = 0;
	private int contributorCount = 0;
	
	public BookXmlHandler(String field_name){
		
	}
	
	@Override
	protected void init(){
		itemDepth = 0;
		contributorCount = 0;
		itemTag = "item";
		super.init();
	}
	
	@Override
	protected void onStartTag(String name){
		if(name.equalsIgnoreCase("item")){
			itemDepth++;
		}		
	}
	
	@Override
	protected void onTagData(String name, String value, String data){
		// Any depth other than exactly 1 returns without adding a field.
		if(itemDepth != 1)return;
		
		// These defaults apply to every unmatched tag name, so every tag at depth 1 reaches the
		// final addField.
		int priority = 0;
		int subpriority = 1;
		if(name.equalsIgnoreCase("name")){
			if(value.equalsIgnoreCase("contributor")){
				priority = 15;
				// Each contributor name takes the next subpriority, so three contributors become
				// 15/1, 15/2 and 15/3.
				subpriority = ++contributorCount;
			}
		}
		if(name.equalsIgnoreCase("description")){
			priority = 17;
		}
		if(name.equalsIgnoreCase("format")){
			priority = 13;
		}
		if(name.equalsIgnoreCase("isbn13")){
			priority = 11;
		}			
		if(name.equalsIgnoreCase("title")){
			priority = 2;
			//series text follows the title in brackets or after a colon
			int subIndex = data.indexOf('(');
			String subtitle = "";
			// A '(' at index 0 does not count as a split. For "Dune (Saga #1)" the title becomes
			// "Dune" and the subtitle becomes "Saga #1)", with the closing bracket left for
			// fixSeriesName.
			if(subIndex > 0){
				subtitle = data.substring(subIndex + 1).trim();
				data = data.substring(0, subIndex).trim();
				subtitle = ShelfTextParser.fixSeriesName(subtitle);
				FieldDescriptor descriptor = AppInit.getFieldDescriptor(10);
								
				subIndex = subtitle.indexOf('#');
				
				String subtitle2 = "";
				// The number is split off only past index 0 and only when descriptor 10 is a
				// number type. "Saga #3" gives "Saga " with its space kept and "3".
				if(subIndex > 0 && descriptor.isNumberType()){
					subtitle2 = subtitle.substring(subIndex + 1).trim();
					
					subtitle = subtitle.substring(0, subIndex);
				}
				
				if(subtitle.length() > 0){
					addField(descriptor.priority, 1, subtitle, false);
				}
				
				if(subtitle2.length() > 0){
					addField(descriptor.getSignedPriority(), 1, subtitle2, false);
				}
			}
			else{
				// The colon path runs only when there is no usable '('. "Title: Series #2" gives
				// the title "Title" and the subtitle "Series #2".
				subIndex = data.indexOf(':');
				if(subIndex > 0){
					subtitle = data.substring(subIndex + 1).trim();
					data = data.substring(0, subIndex).trim();
					FieldDescriptor descriptor = AppInit.getFieldDescriptor(10);
									
					subIndex = subtitle.indexOf('#');
					
					String subtitle2 = "";
					if(subIndex > 0 && descriptor.isNumberType()){
						subtitle2 = subtitle.substring(subIndex + 1).trim();						
						subtitle = subtitle.substring(0, subIndex);
					}
					
					if(subtitle.length() > 0){
						// This path strips ignored words where the bracket path calls
						// fixSeriesName. The length is checked again because the stripping can
						// leave nothing.
						subtitle = ShelfTextParser.removeIgnoredWords(subtitle);
					}
					if(subtitle.length() > 0){
						addField(descriptor.priority, 1, subtitle, false);
					}
					
					if(subtitle2.length() > 0){
						addField(descriptor.getSignedPriority(), 1, subtitle2, false);
					}
				}
			}
		}
		
		
		// When a series part was split off, data here is the trimmed title without it.
		addField(priority, subpriority, data, false);
	}
}
