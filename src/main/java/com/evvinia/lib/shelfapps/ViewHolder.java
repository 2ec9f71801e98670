/*
 * Caches a cell's view and label with its row, column and row id; the three-argument constructor
 * leaves label null and rowId zero.
 */
package com.evvinia.lib.shelfapps;

import android.view.View;
import android.widget.TextView;

public class ViewHolder {
  public int row = 0;
  public int column = 0;
  public View view = null;
  public int rowId = 0;
  public TextView label = null;
  public ViewHolder () {
  }
  public ViewHolder (View v, int r, int c) {
    view = v;
    row = r;
    column = c;
  }
}
