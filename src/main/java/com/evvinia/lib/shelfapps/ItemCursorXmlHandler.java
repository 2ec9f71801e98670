/*
 * Parses an XML export into a MatrixCursor on a SearchState. When the closing fields element
 * arrives, buildColumns gives each field one column per occurrence, plus a number column where it
 * has one, and a trailing _id_ column. Each item then becomes a row, and a datum's field id and
 * index select its cell. Callbacks share the current field, row and datum state, so fields must
 * precede items. dataSet.total 1 only counts rows, while 2 reuses existing columns and passes each
 * row to ImportHelper.flushRows.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import org.apache.commons.text.StringEscapeUtils;

import java.net.URLDecoder;
import java.util.HashMap;

public class ItemCursorXmlHandler extends BaseCursorXmlHandler {
   protected SearchState dataSet = null;
   protected FieldSchema currentField = null;
   protected String[] currentRow = null;
   protected long currentItemId = -1L;
   protected int currentIndex = -1;
   protected int currentFieldId = -1;
   protected String currentNumber = "";
   protected int filledCount = 0;
   protected boolean hasSpaces = false;
   protected boolean isUrlEncoded = false;
   protected String currentValue = "";
   /**
    * Maps column keys to cursor positions: "fieldId_index" for a value, "-fieldId_index" for its
    * number, and "_id_".
    */
   protected HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
   
   public ItemCursorXmlHandler (SearchState v) {
      dataSet = v;
      // A placeholder one-column cursor in the inherited field; the real one is built later on
      // dataSet.cursor.
      cursor = new MatrixCursor((new String[] { "dummmy"}));
   }
   
   /* One column per field occurrence, plus a number column where the field has one, then a trailing _id_ column */
   private void buildColumns () {
      // With total 2, the columns from an earlier pass are reused and only the key-to-position map
      // is rebuilt. dataSet.position must still hold the column count.
      if (dataSet.total == 2) {
         int cc = 0;
         for (FieldSchema f : dataSet.extraItems) {
            columnIndexes.put(f.columnKey, cc++);
         }
      } else {
         FieldSchema g;
         int cc = 0;
         for (FieldSchema f : dataSet.items) {
            // A count below 1 is raised to 1, so every field gets at least one column.
            if (f.count < 1) f.count = 1;
            for (int c = 1; c <= f.count; c++) {
               for (int n = 0; n < 2; n++) {
                  if (n == 0 || f.hasNumber) {
                     g = new FieldSchema();
                     g.name = f.name;
                     g.count = c;
                     g.parent = f;
                     g.hasNumber = (n > 0);
                     // Example: field id 5 with count 2 and a number gives keys 5_1, -5_1, 5_2 and
                     // -5_2, at consecutive positions.
                     g.columnKey = (n == 0 ? "" : "-") + f.fieldId + "_" +  c;
                     columnIndexes.put(g.columnKey, cc++);
                     dataSet.extraItems.add(g);
                  }
               }
            }
         }
         // The _id_ column comes last and gets its own parent so the naming loop can read
         // parent.count.
         g = new FieldSchema();
         g.name = "_id_";
         g.count = 1;
         g.hasNumber = false;
         g.parent = new FieldSchema();
         g.parent.name = g.name;
         g.parent.count = g.count;
         g.parent.hasNumber = g.hasNumber;
         g.columnKey = "_id_";
         columnIndexes.put("_id_", cc++);
         dataSet.extraItems.add(g);
         dataSet.items.add(g);

         dataSet.pending = 0;
         dataSet.offset = dataSet.items.size();
         // position ends as the total column count, which sizes the column-name array below.
         dataSet.position = cc;
      }
      String colNames[] = new String[dataSet.position];
      for (int c = 0; c < dataSet.position; c++) {
         FieldSchema fs = dataSet.extraItems.get(c);
         // A field named Price with count 2 yields Price.1, Price.1.#, Price.2 and Price.2.#; with
         // a count of 1 the occurrence suffix is dropped.
         colNames[c] = fs.name + (fs.parent.count > 1 ? ("." + fs.count) : "") + (fs.hasNumber ? ".#" : "");;
      }
      dataSet.cursor = new MatrixCursor(colNames);
   }
   
   private String decodeValue (String v) {
      String c;
      // Decoded text is returned only when non-empty; a decoding error, such as a malformed %
      // escape, falls back to the raw value. Without URL encoding, HTML entities like &amp; are
      // unescaped instead.
      if (isUrlEncoded) {
         try {
            c = URLDecoder.decode(v);
            if (c != null && c.length() > 0) return c;
         } catch (Exception ex) {
            /* fall back to the raw value */
         }
         return v;
      } else {
         return StringEscapeUtils.unescapeHtml4(v);
      }
   }
   
   @Override
   protected void reset () {
      // With total 2, the schema, column map and cursor survive the reset so a later pass can keep
      // using them.
      if (dataSet.total != 2) {
         dataSet.items.clear();
         dataSet.extraItems.clear();
         columnIndexes.clear();
         dataSet.cursor = null;
         dataSet.rows = null;
      }
      format = "xml";
      hasSpaces = false;
      isUrlEncoded = false;
      super.reset();
   }
   
   /**
    * Sets isUrlEncoded when the decoded value has a space after its first character, e.g.
    * "Hello+world" decodes to "Hello world"; a second such space also sets hasSpaces. A raw value
    * that already contains spaces sets hasSpaces and counts as not encoded. Once hasSpaces is
    * true, onEndElement stops calling this, so the last decision stands for the rest of the
    * document.
    */
   public void detectEncoding(String src) {
      isUrlEncoded = false;
      src = src.trim();
      if (src.contains(" ")) {
         hasSpaces = true;
         return;
      }
      String decoded;
      int pos;
      try {
         decoded = URLDecoder.decode(src);
         if (decoded == null || decoded.length() == 0) {
            return;
         }
      } catch (Exception ex) {
         return;
      }
      pos = decoded.indexOf(" ");
      if (pos > 0) {
         if (decoded.indexOf(" ", pos + 1) > 0) hasSpaces = true;
         isUrlEncoded = true;
      }
   }
   
   @Override
   protected void onStartElement (String localName, String qName) {
      // qName is matched here and below as the enclosing element, so this fires for a field inside
      // fields.
      if (localName.equalsIgnoreCase("field") && qName.equalsIgnoreCase("fields")) {
         currentField = new FieldSchema();
      }
      if (localName.equalsIgnoreCase("item")) {
         currentItemId = -1L;
         filledCount = 0;
         // The row width matches the column map, and every cell starts empty.
         currentRow = new String[columnIndexes.size()];
         for (int c = 0; c < currentRow.length; c++) {
            currentRow[c] = "";
         }
      }
      if (localName.equalsIgnoreCase("datum")) {
         currentIndex = -1;
         currentFieldId = -1;
         currentValue = "";
         currentNumber = "";
      }
   }
   @Override
   protected void onEndElement (String localName, String qName, String value) throws Exception {
      if (localName.equals("fields")) {
         // Handled before the item blocks, so the columns exist before any row is added.
         buildColumns();
      }
   /* Read fields */
      if (localName.equalsIgnoreCase("field") && qName.equalsIgnoreCase("fields")) {
         if (currentField.name != null && currentField.name.length() > 0) {
            // These two types always get a number column; other types need hasnumber set to true.
            if (currentField.type == 22
                  || currentField.type == 14) {
               currentField.hasNumber = true;
            }
            dataSet.items.add(currentField);
         }
      }
   /* Read properties */
      if (qName.equalsIgnoreCase("field")) {
         if (localName.equalsIgnoreCase("count"))    currentField.count = Integer.parseInt(value);
         if (localName.equalsIgnoreCase("id"))       currentField.fieldId = Integer.parseInt(value);
         if (localName.equalsIgnoreCase("type"))     currentField.type = Integer.parseInt(value);
         if (localName.equalsIgnoreCase("hasnumber")) currentField.hasNumber = value.equalsIgnoreCase("true");
         if (localName.equalsIgnoreCase("name"))     currentField.name = decodeValue(value);
      }
      
      /* Read items */
      if (qName.equalsIgnoreCase("items") && localName.equalsIgnoreCase("item") && filledCount > 0) {
         // Items with no filled cell never reach here. In counting mode the row is not stored, and
         // the return skips the id and datum handling for this closing tag.
         if (dataSet.total == 1) {
            dataSet.pending++;
            return;
         } else {
            dataSet.cursor.addRow(currentRow);
            if (dataSet.total == 2) {
               ImportHelper.flushRows(dataSet);
            }
         }
      }
      
      if (qName.equalsIgnoreCase("item") && localName.equalsIgnoreCase("id") && value != null && value.length() > 0) {
         currentItemId = Long.parseLong(value);
         if (columnIndexes.containsKey("_id_")) {
            currentRow[columnIndexes.get("_id_")] = "" + currentItemId;
            // The id counts as a filled cell, so an item carrying only an id still becomes a row.
            filledCount++;
         }
      }

      if (qName.equalsIgnoreCase("datum") && value != null && value.length() > 0) {
         if (localName.equalsIgnoreCase("field")) currentFieldId = Integer.parseInt(value);
         if (localName.equalsIgnoreCase("index")) currentIndex = Integer.parseInt(value);
         if (localName.equalsIgnoreCase("number")) currentNumber = decodeValue(value);
         if (localName.equalsIgnoreCase("value")) {
            // Detection runs on each value until one shows spaces.
            if (!hasSpaces) {
               detectEncoding(value);
            }
            currentValue = decodeValue(value);
         }
      }

      if (localName.equalsIgnoreCase("datum") && currentFieldId > 0) {
         if (currentValue.length() > 0 || currentNumber.length() > 0) {
            // A missing or zero index means the first occurrence, e.g. field 5 without an index
            // writes key 5_1.
            if (currentIndex < 1) currentIndex = 1;
            String k = currentFieldId + "_" +  currentIndex;
            // Values for fields or occurrences that have no column are dropped silently.
            if (currentValue.length() > 0 && columnIndexes.containsKey(k)) {
               currentRow[columnIndexes.get(k)] = currentValue;
               filledCount++;
            }
            if (currentNumber.length() > 0) {
               k = "-" + currentFieldId + "_" +  currentIndex;
               if (columnIndexes.containsKey(k)) {
                  currentRow[columnIndexes.get(k)] = currentNumber;
                  filledCount++;
               }
            }
         }
      }
   }
}
