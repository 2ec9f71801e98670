/*
 * Describes one field's settings: a type code, a bit set of flags read by the is-methods, a
 * priority, and a membership array marking which numbered groups the field belongs to. The main
 * constructor fills everything and derives category from the type. The shorter constructors
 * delegate to it with default membership and zero group ids. The copy constructor duplicates a
 * descriptor and gives the copy its own membership array.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;

public class FieldDescriptor {

//public
   public int priority = 0;
   public boolean enabled = true;
   public boolean selected = false;
   public String caption = "";
   public int count = 0;
   public int step = 1;
   public int flags = 0;
   public int type = 0;
   public int category;
   public int position = 0;
   /**
    * Sized so that index MAX_MEMBERSHIP_INDEX is valid; slot 0 can be set by the constructor, but
    * containsIndex and containsAnyIndex never report it.
    */
   public boolean[] membership = new boolean[FieldConstants.MAX_MEMBERSHIP_INDEX + 1];
   public int groupId = 0;
   public int subgroupId = 0;
//Methods
   public int getSignedPriority () {
      if (isNumberType()) {
         return - priority;
      } else {
         return 0;
      }
   }
   public boolean isNumberType () {
      return type == 22
            || type == 14
            || type == 31;
   }
   /** Free-text types (text, title, code, description, list text): set when not empty. */
   public boolean hasTextValue () {
      return type == 1 || type == 11 || type == 12 || type == 13 || type == 21;
   }
   /**
    * Flag bits read below: 1 visible, 2 locked, 8 required, 0x20 read-only, 0x40 pinned, 0x80
    * hidden; several can be set at once.
    */
   public boolean isHidden () {
      return (flags & 0x80) != 0;
   }
   public boolean isPinned () {
      return (flags & 0x40) != 0;
   }
   public boolean isRequired () {
      return (flags & 8) != 0;
   }
   public boolean isReadOnly () {
      return (flags & 0x20) != 0;
   }
   public boolean isVisible () {
      return (flags & 1) != 0;
   }
   /** Custom fields take ids above 100 (AppInit.addCustomColumn). */
   public boolean isBuiltIn () {
      return priority <= 100;
   }
   public boolean isLocked () {
      return (flags & 2) != 0;
   }
   /**
    * Category is 2 for types 2, 3 and 7, 1 for types 5, 21 and 22, and 0 for any other type. It is
    * not updated when type is later assigned directly, so call this again after such a change.
    */
   public void computeCategory () {
      switch (type) {
      case 2:
      case 3:
      case 7:
         category = 2; break;
      case 5:
      case 21:
      case 22:
         category = 1; break;
      default: category = 0;
      }
   }
   /**
    * True as soon as one listed index lies in 1..membership.length-1 and is marked. An empty list
    * gives false, and out-of-range indexes are skipped rather than throwing.
    */
   public boolean containsAnyIndex (ArrayList<Integer> indexes) {
      int i;
      for (int n = 0; n < indexes.size(); n++) {
         i = (int) indexes.get(n);
         if (i > 0 && i < membership.length && membership[i]) return true;
      }
      return false;
   }
   public boolean containsIndex (int index) {
      return (index > 0 && index < membership.length) ? membership[index] : false;
   }
//Constructor
   public FieldDescriptor (int p, int t, boolean e, boolean x, int s, int c, int f, String cap, int pos, int d[], int g, int sg) {
      int n;
      priority = p;
      enabled = e;
      selected = x;
      step = s;
      count = c;
      type = t;
      flags = f;
      caption = cap;
      position = pos;
      if (d == null) {
         d = FieldConstants.DEFAULT_MEMBERSHIP;
      }
      for (n = 0; n < d.length; n++) {
         // Each listed index must lie within 0..MAX_MEMBERSHIP_INDEX or this throws
         // ArrayIndexOutOfBoundsException; duplicates just set the same slot again.
         membership[d[n]] = true;
      }
      groupId = g;
      subgroupId = sg;
      computeCategory();
      // A hidden field always ends up with a count of at least 1.
      if (isHidden() && count <= 0) count = 1;
   }
   public FieldDescriptor (int p, int t, boolean e, boolean x, int s, int c, int f, String cap, int pos, int d[]) {
      this(p, t, e, x, s, c, f, cap, pos, d, 0, 0);
   }
   public FieldDescriptor (int p, int t, boolean e, boolean x, int s, int c, int f, String cap, int pos) {
      this(p, t, e, x, s, c, f, cap, pos, FieldConstants.DEFAULT_MEMBERSHIP, 0, 0);
   }
   public FieldDescriptor (FieldDescriptor f) {
      int n;
      this.priority = f.priority;
      this.enabled = f.enabled;
      this.selected = f.selected;
      this.caption = f.caption;
      this.count = f.count;
      this.step = f.step;
      this.flags = f.flags;
      this.type = f.type;
      // Category is copied rather than recomputed, so it matches the source even if the source's
      // type was changed after computeCategory.
      this.category = f.category;
      this.position = f.position;
      // A fresh array, so later membership changes on the copy do not touch the original.
      this.membership = new boolean[f.membership.length];
      for (n = 0; n < this.membership.length; n++) {
         this.membership[n] = f.membership[n];
      }
      this.groupId = f.groupId;
      this.subgroupId = f.subgroupId;
   }
}
