package com.evvinia.lib.shelfapps;

/**
 * ContentValues keys of item fields and the SQL templates the item queries fill in. A field value
 * is an items_data row keyed by column_id and column_index; its key is columnName(column, index),
 * and the number part of a number-type field numericColumnName(column, index).
 * Each statement of a script sits on one line (executeScript splits on newlines). Callers fill
 * the {placeholders} of a copy, never of the shared arrays.
 */
public final class ColumnNames {

	public static String columnName(int columnId, int index) {
		return columnName(columnId, "" + index);
	}

	/**
	 * columnName(c, "") + i equals columnName(c, i), so a prefix can be built once.
	 */
	public static String columnName(int columnId, String index) {
		return "col" + columnId + "_" + index;
	}

	public static String numericColumnName(int columnId, int index) {
		return numericColumnName(columnId, "" + index);
	}

	/**
	 * A negative (signed) column id names the same field.
	 */
	public static String numericColumnName(int columnId, String index) {
		return "num" + Math.abs(columnId) + "_" + index;
	}

	/**
	 * IFNULL(alias.valueColumn, default) AS alias, where alias is the pattern with '#' replaced by
	 * the column and '$' by the index, e.g. "lv_#_$" gives lv_1_0.
	 */
	public static String buildSelectColumn(String pattern, String defaultValue, String columnId, String valueColumn, String alias, String index) {
		return buildSelectColumnAlias(pattern, defaultValue, columnId, valueColumn, alias, true, index);
	}

	/**
	 * A null alias leaves out the AS part; withDefault false leaves out the IFNULL.
	 */
	public static String buildSelectColumnAlias(String pattern, String defaultValue, String columnId, String valueColumn, String alias, boolean withDefault, String index) {
		String col = tableAlias(pattern, columnId, index) + "." + valueColumn;
		if (withDefault) col = "IFNULL(" + col + "," + defaultValue + ")";
		return alias == null ? col : col + " AS " + alias;
	}

	/**
	 * Joins the field's data rows and their lookup values. Index "0" or "" joins every index.
	 */
	public static String buildJoinClause(String lookupPattern, String dataPattern, String table, String columnId, String index) {
		return ShelfSRL.dataIdColumn(tableAlias(lookupPattern, columnId, index), tableAlias(dataPattern, columnId, index), table, columnId, index);
	}

	public static String buildDataJoin(String dataPattern, String table, String columnId, String index) {
		return ShelfSRL.dataIdColumn(tableAlias(dataPattern, columnId, index), table, columnId, index);
	}

	private static String tableAlias(String pattern, String columnId, String index) {
		return pattern.replace("#", columnId).replace("$", index);
	}

	// Item list filters: "{table}._id IN (...)" over the field's rows (srchvF), its lookup values
	// (srchlvF) and the item's shelf rows (srchvS, which {and} may name).
	private static final String FILTER_HEAD = " {table}._id IN ( SELECT srchvFI._id FROM items srchvFI"
			+ " LEFT JOIN items_data srchvF ON srchvF.item_id = srchvFI._id AND srchvF.column_id IN ( {searchcolumns} )"
			+ " LEFT JOIN lookup_values srchlvF ON srchlvF._id = srchvF.value_id"
			+ " LEFT JOIN items_data srchvS ON srchvS.item_id = srchvFI._id AND srchvS.column_id = 1 {join} WHERE ";
	private static final String FILTER_TAIL = " {and} {limit} )";

	public static final String boolFilterSql = FILTER_HEAD + "CAST(IFNULL(srchvF.value_numeric,0) AS NUMERIC) = {value}" + FILTER_TAIL;
	public static final String numericFilterSql = FILTER_HEAD + "IFNULL(srchvF.value_id,0) = {value}" + FILTER_TAIL;
	public static final String textFilterSql = FILTER_HEAD + "IFNULL(srchlvF.value_text,'') = '{value}' COLLATE NOCASE" + FILTER_TAIL;
	public static final String containsFilterSql = FILTER_HEAD + "IFNULL(srchvF.value_text,'') LIKE '%{value}%'" + FILTER_TAIL;
	public static final String emptyFilterSql = FILTER_HEAD + "IFNULL(srchvF.value_text,'') = '{value}'" + FILTER_TAIL;
	public static final String positiveDefaultSql = FILTER_HEAD + "IFNULL(srchvF.value_id,0) != 0" + FILTER_TAIL;
	public static final String negativeDefaultSql = FILTER_HEAD + "IFNULL(srchvF.value_id,0) = 0" + FILTER_TAIL;

	/**
	 * The sub-shelf rows appended to a shelf's item list, one per direct sub-shelf of shelf
	 * {shelf}, as wide as the item projection: code holds the item count (sub-shelves included),
	 * contributor the owned, image the wanted, color the not viewed and loaned the loaned count.
	 */
	public static final String unionSql = " SELECT -1 AS _id, c._id AS shelf_id, c.value_text AS shelf, c.value_text AS _title"
			+ ", COUNT(DISTINCT si._id) AS code, '' AS series"
			+ ", COUNT(DISTINCT CASE WHEN CAST(IFNULL(so.value_numeric,0) AS NUMERIC) != 0 THEN si._id END) AS contributor {emptycolumns1}"
			+ ", COUNT(DISTINCT CASE WHEN CAST(IFNULL(sw.value_numeric,0) AS NUMERIC) != 0 THEN si._id END) AS image"
			+ ", COUNT(DISTINCT CASE WHEN CAST(IFNULL(sv.value_numeric,0) AS NUMERIC) = 0 THEN si._id END) AS color"
			+ ", COUNT(DISTINCT CASE WHEN IFNULL(sl.value_id,0) != 0 THEN si._id END) AS loaned"
			+ ", 0 AS rating, 0 AS sequence {emptycolumns2}"
			+ " FROM lookup_values p"
			+ " INNER JOIN lookup_values c ON c.column_id = 1 AND c.value_text LIKE p.value_text || '/%' AND c.value_text NOT LIKE p.value_text || '/%/%'"
			+ " LEFT JOIN lookup_values cd ON cd.column_id = 1 AND (cd._id = c._id OR cd.value_text LIKE c.value_text || '/%')"
			+ " LEFT JOIN items_data sd ON sd.column_id = 1 AND sd.value_id = cd._id"
			+ " LEFT JOIN items si ON si._id = sd.item_id AND si._id > 0 AND IFNULL(si.flags,0) = 0"
			+ " LEFT JOIN items_data so ON so.item_id = si._id AND so.column_id = 7 AND so.column_index = 1"
			+ " LEFT JOIN items_data sw ON sw.item_id = si._id AND sw.column_id = 9 AND sw.column_index = 1"
			+ " LEFT JOIN items_data sv ON sv.item_id = si._id AND sv.column_id = 8 AND sv.column_index = 1"
			+ " LEFT JOIN items_data sl ON sl.item_id = si._id AND sl.column_id = 21 AND sl.column_index = 1"
			+ " WHERE p.column_id = 1 AND p._id = {shelf}"
			+ " GROUP BY c._id, c.value_text {having}";

	/**
	 * Search suggestions; both '?' take the LIKE pattern.
	 */
	public static final String searchSql = " SELECT i._id AS _id"
			+ ", IFNULL(t.value_text,'{notdefined}') AS suggest_text_1"
			+ ", IFNULL(sh.value_text,'{notdefined}') AS suggest_text_2"
			+ ", CASE WHEN {imagesenabled} = 1 THEN '{imagecontent}' || i._id ELSE NULL END AS suggest_icon_1"
			+ ", i._id AS suggest_intent_data_id"
			+ " FROM items i"
			+ " LEFT JOIN items_data t ON t.item_id = i._id AND t.column_id = 2 AND t.column_index = 1"
			+ " LEFT JOIN items_data sd ON sd.item_id = i._id AND sd.column_id = 1 AND sd.column_index = 1"
			+ " LEFT JOIN lookup_values sh ON sh._id = sd.value_id"
			+ " WHERE i._id > 0 AND IFNULL(i.flags,0) = 0 AND i._id IN ( SELECT srchvID.item_id FROM items_data srchvID"
			+ " LEFT JOIN lookup_values srchlvID ON srchlvID._id = srchvID.value_id"
			+ " WHERE (srchvID.value_text LIKE ? OR srchlvID.value_text LIKE ?) AND srchvID.column_id IN ( {searchcolumns} ) )"
			+ " ORDER BY suggest_text_1 {limit}";

	/**
	 * Run after an item is saved: drops emptied data rows (the shelf row stays) and fills a missing
	 * modified date.
	 */
	public static final String[] updateSqlTemplates = new String[] {
		" DELETE FROM items_data WHERE column_id != 1 AND IFNULL(value_id,0) = 0 AND IFNULL(value_text,'') = '' AND value_numeric IS NULL {wheredata}",
		" UPDATE items SET modified = '{modified}' WHERE modified IS NULL {wheremain}"
	};

	/** Clearing the title field: title rows lose their lookup links, and its lookup values go. */
	public static final String clearColumnTwoScript = " UPDATE items_data SET value_id = 0 WHERE column_id = 2 AND IFNULL(value_id,0) != 0";
	public static final String resetColumnTwoScript = " DELETE FROM lookup_values WHERE column_id = 2";

	/** Removes lookup values no item uses; shelves are kept. */
	public static final String migrationScript = " DELETE FROM lookup_values WHERE column_id != 1 AND _id NOT IN ( SELECT DISTINCT value_id FROM items_data WHERE value_id IS NOT NULL )";

	/** Shrinks field {id} to {index} values per item. */
	public static final String[] templateScript = new String[] {
		" UPDATE items SET modified = '{modified}' WHERE _id IN ( SELECT DISTINCT item_id FROM items_data WHERE column_id = {id} AND column_index > {index} )",
		" DELETE FROM items_data WHERE column_id = {id} AND column_index > {index}"
	};

	public static final String CREATE_SCRIPT =
			"CREATE TABLE IF NOT EXISTS items ( _id INTEGER PRIMARY KEY AUTOINCREMENT, type_id INTEGER, added TEXT, modified TEXT, flags INTEGER DEFAULT 0 )\n"
			+ "CREATE TABLE IF NOT EXISTS items_data ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, column_id INTEGER, column_index INTEGER, value_id INTEGER DEFAULT 0, value_numeric NUMERIC, value_text TEXT )\n"
			+ "CREATE TABLE IF NOT EXISTS lookup_values ( _id INTEGER PRIMARY KEY AUTOINCREMENT, column_id INTEGER, value_text TEXT )\n"
			+ "CREATE INDEX IF NOT EXISTS items_data_item ON items_data ( item_id, column_id, column_index )\n"
			+ "CREATE INDEX IF NOT EXISTS items_data_value ON items_data ( column_id, value_id )\n"
			+ "CREATE INDEX IF NOT EXISTS lookup_values_text ON lookup_values ( column_id, value_text )\n";

	/** Every item with what device sync compares: code, shelf, title, series, image and flags. */
	public static final String QUERY_LISTING = " SELECT i._id AS _id, IFNULL(i.modified,'') AS modified, IFNULL(i.flags,0) AS flags"
			+ ", IFNULL(c.value_text,'') AS code, IFNULL(lv.value_text,'') AS shelf, IFNULL(t.value_text,'') AS _title"
			+ ", IFNULL(lvs.value_text,'') AS series, IFNULL(im.value_text,'') AS image"
			+ " FROM items i"
			+ " LEFT JOIN items_data c ON c.item_id = i._id AND c.column_id = 11 AND c.column_index = 1"
			+ " LEFT JOIN items_data s ON s.item_id = i._id AND s.column_id = 1 AND s.column_index = 1"
			+ " LEFT JOIN lookup_values lv ON lv._id = s.value_id"
			+ " LEFT JOIN items_data t ON t.item_id = i._id AND t.column_id = 2 AND t.column_index = 1"
			+ " LEFT JOIN items_data se ON se.item_id = i._id AND se.column_id = 10 AND se.column_index = 1"
			+ " LEFT JOIN lookup_values lvs ON lvs._id = se.value_id"
			+ " LEFT JOIN items_data im ON im.item_id = i._id AND im.column_id = 5 AND im.column_index = 1"
			+ " ORDER BY i._id";

	/** Item {id} has its image file again (sync copied it in). */
	public static final String[] SYNC_I = new String[] {
		" UPDATE items_data SET value_text = 'synced' WHERE item_id = {id} AND column_id = 5 AND column_index = 1 AND IFNULL(value_text,'') LIKE 'deleted%'",
		" INSERT INTO items_data ( item_id, column_id, column_index, value_id, value_text ) SELECT {id}, 5, 1, 0, 'synced' WHERE NOT EXISTS ( SELECT 1 FROM items_data WHERE item_id = {id} AND column_id = 5 AND column_index = 1 )"
	};
	/** Item {id} lost its image file: the image value is marked "deleted". */
	public static final String[] SYNC_J = new String[] {
		" UPDATE items_data SET value_text = 'deleted' WHERE item_id = {id} AND column_id = 5 AND column_index = 1"
	};

	private ColumnNames() { }
}
