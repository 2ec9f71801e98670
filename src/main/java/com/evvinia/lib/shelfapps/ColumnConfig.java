/*
 * Holds one column's settings (key, title and id lists, sort field, filter text and group name)
 * plus selection state that starts as no item names, no selected ids and index 0.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.List;

public class ColumnConfig {
    public List<String> keys;
    public List<String> titles;
    public List<String> ids;
    public String sortField;
    public String filterText;
    public String groupName;
    public String[] itemNames = new String[0];
    public ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    public int selectedIndex = 0;

    public ColumnConfig (List<String> keys,List<String> titles,List<String> ids, String sortfields, String sortField, String filterText, String groupName) {
        // The lists are stored by reference, not copied.
        this.keys = keys;
        this.titles = titles;
        this.ids = ids;
        this.sortField = sortField;
        this.filterText = filterText;
        this.groupName = groupName;
    }
}
