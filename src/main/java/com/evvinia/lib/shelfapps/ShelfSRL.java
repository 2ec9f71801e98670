package com.evvinia.lib.shelfapps;

/**
 * Schema scripts and the count/shelf queries of ItemDatabase2. One statement per line.
 */
public final class ShelfSRL {

	/** Drops and creates the tables: a restore starts from an empty database. */
	public static final String SCHEMA_SCRIPT =
			"DROP TABLE IF EXISTS items\n"
			+ "DROP TABLE IF EXISTS items_data\n"
			+ "DROP TABLE IF EXISTS lookup_values\n"
			+ ColumnNames.CREATE_SCRIPT;

	public static final String MAINTENANCE_SCRIPT = "VACUUM";

	/**
	 * Totals over the live items (alias src); {join} and {where} take the filters.
	 */
	public static final String ITEMS_QUERY = " SELECT COUNT(DISTINCT src._id) AS count_all"
			+ ", COUNT(DISTINCT CASE WHEN CAST(IFNULL(c7.value_numeric,0) AS NUMERIC) != 0 THEN src._id END) AS count_owned"
			+ ", COUNT(DISTINCT CASE WHEN CAST(IFNULL(c8.value_numeric,0) AS NUMERIC) != 0 THEN src._id END) AS count_viewed"
			+ ", COUNT(DISTINCT CASE WHEN CAST(IFNULL(c7.value_numeric,0) AS NUMERIC) != 0 AND CAST(IFNULL(c8.value_numeric,0) AS NUMERIC) != 0 THEN src._id END) AS count_owned_viewed"
			+ ", COUNT(DISTINCT CASE WHEN CAST(IFNULL(c9.value_numeric,0) AS NUMERIC) != 0 THEN src._id END) AS count_wanted"
			+ ", COUNT(DISTINCT CASE WHEN IFNULL(c21.value_id,0) != 0 THEN src._id END) AS count_loaned"
			+ " FROM ( SELECT _id FROM items WHERE _id > 0 AND IFNULL(flags,0) = 0 ) src"
			+ " LEFT JOIN items_data c7 ON c7.item_id = src._id AND c7.column_id = 7 AND c7.column_index = 1"
			+ " LEFT JOIN items_data c8 ON c8.item_id = src._id AND c8.column_id = 8 AND c8.column_index = 1"
			+ " LEFT JOIN items_data c9 ON c9.item_id = src._id AND c9.column_id = 9 AND c9.column_index = 1"
			+ " LEFT JOIN items_data c21 ON c21.item_id = src._id AND c21.column_id = 21 AND c21.column_index = 1"
			+ " {join} {where}";

	/**
	 * One row per shelf (_id, _title, count_all) plus the row _id 0 for items on no shelf, which
	 * {hideunshelved} 1 leaves out.
	 */
	public static final String SHELVES_QUERY = " SELECT v._id AS _id, v.value_text AS _title, COUNT(DISTINCT src._id) AS count_all"
			+ " FROM ( SELECT _id, value_text FROM lookup_values WHERE column_id = 1 UNION ALL SELECT 0, '' WHERE {hideunshelved} = 0 ) v"
			+ " LEFT JOIN ( SELECT i._id AS _id, IFNULL(d.value_id,0) AS shelf_id FROM items i"
			+ " LEFT JOIN items_data d ON d.item_id = i._id AND d.column_id = 1"
			+ " WHERE i._id > 0 AND IFNULL(i.flags,0) = 0 ) src ON src.shelf_id = v._id"
			+ " GROUP BY v._id, v.value_text {having} ORDER BY v.value_text";

	public static String dataIdColumn(String dataAlias, String table, String columnId, String index) {
		String sql = " LEFT JOIN items_data " + dataAlias + " ON " + dataAlias + ".item_id = " + table + "._id AND "
				+ dataAlias + ".column_id = " + columnId;
		if (index.length() > 0 && !index.equals("0")) sql += " AND " + dataAlias + ".column_index = " + index;
		return sql;
	}

	/**
	 * The data rows as dataAlias and their lookup values as lookupAlias.
	 */
	public static String dataIdColumn(String lookupAlias, String dataAlias, String table, String columnId, String index) {
		return dataIdColumn(dataAlias, table, columnId, index)
				+ " LEFT JOIN lookup_values " + lookupAlias + " ON " + lookupAlias + "._id = " + dataAlias + ".value_id";
	}

	private ShelfSRL() { }
}
