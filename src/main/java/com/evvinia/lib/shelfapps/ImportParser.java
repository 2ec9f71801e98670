/*
 * parse picks a reader by flag: columnar is checked first, then colonFormat, then the line
 * formats. Each reader returns the file as rows of string cells. Unless state.total is 2,
 * buildColumns rebuilds state.items, state.extraItems and an empty MatrixCursor from the headers.
 * Each row then passes through addRow, which skips all-blank rows and either counts the rest or
 * appends them to the cursor, flushing each one on total 2. A total-2 pass therefore relies on the
 * columns and cursor an earlier pass left in state.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a text import file into state.cursor: one column per header (state.extraItems), grouped
 * into file fields (state.items) by name, so "Author.2" is the second Author value and "Series.1.#"
 * its number. Formats: columnar (comma separated with quotes, or tabbed), colonFormat ("Key: value"
 * lines, a blank line between items), starFormat (a "*" line starts an item, the next lines fill
 * defaultHeaders; lines equal to a defaultColumns entry are skipped) and one value per line.
 * state.total 1 only counts the rows (state.pending); 2 keeps the columns of the earlier pass and
 * imports every row as it is read. Returns null, or the error.
 */
public class ImportParser {
	public SearchState state = null;
	public boolean columnar = false;
	public boolean tabbed = false;
	public boolean colonFormat = false;
	public boolean starFormat = false;
	public boolean textOnly = false;
	public boolean hasHeaderRow = true;
	public String[] defaultColumns = new String[] {""};
	public String[] defaultHeaders = new String[] {"Title"};

	/**
	 * Splits a trailing numeric index off a header, so "Author.2" gives name "Author" and index 2.
	 * A plain "Author" does not match and keeps index 1.
	 */
	private static final Pattern INDEXED = Pattern.compile("^(.*)\\.([0-9]+)$");

	public String parse(InputSource source) {
		try {
			Reader reader = new BufferedReader(source.getCharacterStream()); // readDelimited needs mark()
			List<List<String>> rows;
			List<String> headers;
			if (columnar) {
				rows = readDelimited(reader, tabbed ? '\t' : ',');
				// Only the columnar reader reports an empty file; the other formats carry on with
				// zero rows.
				if (rows.size() == 0) return "no data in file";
				if (hasHeaderRow) {
					headers = rows.remove(0);
				} else {
					headers = new ArrayList<String>();
					// Without a header row, the first row's width sets the column count. A
					// three-cell row with defaultHeaders {"Title"} gives Title, Field 2 and Field
					// 3.
					for (int i = 0; i < rows.get(0).size(); i++) headers.add(i < defaultHeaders.length ? defaultHeaders[i] : "Field " + (i + 1));
				}
			} else if (colonFormat) {
				headers = new ArrayList<String>();
				rows = readColon(reader, headers);
			} else {
				headers = new ArrayList<String>();
				for (String h : defaultHeaders) headers.add(h);
				// Plain line mode keeps one cell per row. Star mode keeps up to as many cells as
				// defaultHeaders has entries.
				rows = readLines(reader, starFormat ? headers.size() : 1);
			}
			if (state.total != 2) buildColumns(headers);
			for (List<String> row : rows) addRow(row);
			return null;
		} catch (Exception e) {
			// Any exception, including a read error, ends the parse. Its message, or the
			// exception's text when it has none, becomes the returned error.
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	/** Columns by header; a header naming an app field (by caption) is assigned to it. */
	private void buildColumns(List<String> headers) {
		// Both lists are cleared, so the columns of an earlier file do not carry over.
		state.items.clear();
		state.extraItems.clear();
		LinkedHashMap<String, FieldSchema> fields = new LinkedHashMap<String, FieldSchema>();
		for (String header : headers) {
			String name = header.trim();
			// ".#" is cut first, so "Series.1.#" becomes "Series.1", which then yields index 1
			// with hasNumber set.
			boolean number = name.endsWith(".#");
			if (number) name = name.substring(0, name.length() - 2);
			int index = 1;
			Matcher m = INDEXED.matcher(name);
			if (m.matches()) {
				name = m.group(1);
				index = Integer.parseInt(m.group(2));
			}
			// Fields are grouped by lower-cased name, so "Author.1" and "author.2" share one
			// field. Its count ends at the highest index seen, here 2, because it starts at 0 and
			// only grows.
			FieldSchema field = fields.get(name.toLowerCase());
			if (field == null) {
				field = new FieldSchema();
				field.name = name;
				field.count = 0;
				field.fieldId = findField(name);
				field.type = field.fieldId > 0 ? AppInit.getFieldDescriptor(field.fieldId).type : 0;
				fields.put(name.toLowerCase(), field);
				state.items.add(field);
			}
			if (index > field.count) field.count = index;
			if (number) field.hasNumber = true;
			FieldSchema column = new FieldSchema();
			column.name = name;
			column.count = index;
			column.hasNumber = number;
			column.parent = field;
			// The key is fieldId_index, with a leading "-" for a number column. Field 15, index 2
			// gives "15_2", and its number column gives "-15_2"; an unassigned field gives "0_2".
			column.columnKey = (number ? "-" : "") + field.fieldId + "_" + index;
			state.extraItems.add(column);
		}
		String[] names = new String[headers.size()];
		// Cursor columns are the trimmed headers, with a blank one named "Field n" (1-based).
		// Column i of the cursor therefore matches extraItems entry i.
		for (int i = 0; i < names.length; i++) names[i] = headers.get(i).trim().length() == 0 ? "Field " + (i + 1) : headers.get(i).trim();
		state.cursor = new MatrixCursor(names);
		state.pending = 0;
		state.offset = state.items.size();
		state.position = names.length;
	}

	private static int findField(String name) {
		// The "_id_" header is never matched to an app field.
		if (name.equals("_id_")) return 0;
		for (int id : AppInit.columnIds) {
			FieldDescriptor f = AppInit.getFieldDescriptor(id);
			if (!f.enabled) continue;
			// A header matches an enabled field by caption or by column name, ignoring case. The
			// first match in columnIds order wins.
			if (name.equalsIgnoreCase(f.caption) || name.equalsIgnoreCase(AppInit.getColumnName(null, f.priority))) return f.priority;
		}
		return 0;
	}

	private void addRow(List<String> row) throws Exception {
		boolean empty = true;
		for (String v : row) if (v.trim().length() > 0) empty = false;
		if (empty) return;
		// In the counting pass only rows with some non-blank value raise pending, and the cursor
		// stays empty.
		if (state.total == 1) {
			state.pending++;
			return;
		}
		String[] values = new String[state.cursor.getColumnCount()];
		// Short rows are padded with empty strings, cells beyond the cursor's columns are dropped,
		// and every value is trimmed.
		for (int i = 0; i < values.length; i++) values[i] = i < row.size() ? row.get(i).trim() : "";
		state.cursor.addRow(values);
		if (state.total == 2) ImportHelper.flushRows(state);
	}

	/** Quoted values may hold the separator, doubled quotes and line breaks. */
	private List<List<String>> readDelimited(Reader reader, char separator) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		int c;
		while ((c = reader.read()) >= 0) {
			char ch = (char) c;
			any = true;
			if (quoted) {
				// Inside quotes, a doubled quote is one literal quote. A single quote closes the
				// value, and reset pushes the peeked character back so it is read again as a
				// separator or line end. At the end of input there is nothing to push back.
				if (ch == '"') {
					reader.mark(1);
					int next = reader.read();
					if (next == '"') value.append('"');
					else {
						quoted = false;
						if (next >= 0) reader.reset();
					}
				} else value.append(ch);
			} else if (ch == '"' && value.toString().trim().length() == 0 && !textOnly) {
				value.setLength(0);
				quoted = true;
			} else if (ch == separator) {
				row.add(value.toString());
				value.setLength(0);
			} else if (ch == '\n') {
				row.add(value.toString());
				value.setLength(0);
				rows.add(row);
				row = new ArrayList<String>();
				any = false;
			} else if (ch != '\r') value.append(ch);
		}
		// A last line without a closing newline still becomes a row. A file that ends in \n adds
		// no empty row.
		if (any) {
			row.add(value.toString());
			rows.add(row);
		}
		return rows;
	}

	private List<List<String>> readColon(Reader reader, List<String> headers) throws Exception {
		BufferedReader in = new BufferedReader(reader);
		List<LinkedHashMap<String, String>> items = new ArrayList<LinkedHashMap<String, String>>();
		LinkedHashMap<String, String> item = new LinkedHashMap<String, String>();
		String line;
		while ((line = in.readLine()) != null) {
			int pos = line.indexOf(':');
			// A blank line closes the current item. A line with no colon, or with a colon as its
			// first character, is ignored.
			if (line.trim().length() == 0) {
				if (item.size() > 0) items.add(item);
				item = new LinkedHashMap<String, String>();
			} else if (pos > 0) {
				String key = line.substring(0, pos).trim();
				// Headers collect in order of first appearance across all items, and a key
				// repeated within one item keeps its last value.
				if (!headers.contains(key)) headers.add(key);
				item.put(key, line.substring(pos + 1).trim());
			}
		}
		if (item.size() > 0) items.add(item);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (LinkedHashMap<String, String> i : items) {
			List<String> row = new ArrayList<String>();
			// An item lacking a key gets an empty cell there, so every row has one cell per
			// header.
			for (String h : headers) row.add(i.containsKey(h) ? i.get(h) : "");
			rows.add(row);
		}
		return rows;
	}

	private List<List<String>> readLines(Reader reader, int width) throws Exception {
		BufferedReader in = new BufferedReader(reader);
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = null;
		String line;
		while ((line = in.readLine()) != null) {
			String text = line.trim();
			if (isSkipped(text)) continue;
			// Outside star mode every kept line starts a new row. In star mode a "*" line opens a
			// row holding the text after the star, so "* Dune" gives "Dune".
			if (!starFormat || text.startsWith("*")) {
				row = new ArrayList<String>();
				rows.add(row);
				if (text.startsWith("*")) text = text.substring(1).trim();
				row.add(text);
			} else if (row != null && row.size() < width) {
				row.add(text);
			}
		}
		return rows;
	}

	private boolean isSkipped(String text) {
		// Blank lines are always skipped. Lines equal to a defaultColumns entry, compared
		// case-insensitively, are skipped only in star mode.
		if (text.length() == 0) return true;
		if (!starFormat) return false;
		for (String s : defaultColumns) if (text.equalsIgnoreCase(s)) return true;
		return false;
	}
}
