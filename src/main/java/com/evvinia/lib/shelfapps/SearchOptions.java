/*
 * Holds display and filtering options: title, subtitle, mark and sort flags, callbacks, selected
 * ids, text decoration and visibility flags. Each constructor sets only its own subset and leaves
 * every other field at the default declared below, e.g. SearchOptions(t, v) keeps ascending false
 * and enabled true.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.SyncCallback;

import java.util.ArrayList;
import java.util.List;

public class SearchOptions {
  public String title = "";
  public String subtitle = "";
  public boolean isMarked = false;
  public boolean ascending = false;
  public boolean exact = false;
  public ServerSession sortOrder = null;
  public SyncCallback filter = null;
  public boolean enabled = true;
  public List<Integer> selectedIds = null;
  /**
   * Refers to the same list object as AppPrefs.shelfTypes, so changes made through either are seen
   * by both.
   */
  public ArrayList<Integer> defaultIds = AppPrefs.shelfTypes;
  public RecordLine owner = null;
  public String prefix = "";
  public String suffix = "";
  public String separator = "";
  public boolean hidden = false;
  public boolean locked = false;
  public boolean visible = true;
  public String defaultLabel = null;
  
  public SearchOptions (String t, String s, boolean m, boolean a, boolean x, SyncCallback cb, boolean e, List<Integer> ids, boolean v)  {
    title = t;
    subtitle = s;
    isMarked = m;
    ascending = a;
    exact = x;
    filter = cb;
    enabled = e;
    selectedIds = ids;
    visible = v;
  }
  /**
   * Unlike the first constructor, this leaves ascending and exact at their false defaults.
   */
  public SearchOptions (String t, String s, boolean m, SyncCallback cb, boolean e, List<Integer> ids, boolean v)  {
    title = t;
    subtitle = s;
    isMarked = m;
    filter = cb;
    enabled = e;
    selectedIds = ids;
    visible = v;
  }
  public SearchOptions (String t, boolean a, SyncCallback cb)  {
    title = t;
    ascending = a;
    filter = cb;
  }
  public SearchOptions (String t, boolean v)  {
    title = t;
    visible = v;
  }
  public SearchOptions () {
  }
}
