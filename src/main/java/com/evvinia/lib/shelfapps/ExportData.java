package com.evvinia.lib.shelfapps;

/**
 * The choices of one export, filled by ExportAssign (or ConnectManager) and read by ExportDialogs.
 * -1 means not chosen yet.
 */
public class ExportData {
	/** 0 code, 1 title, 2 main fields, 3 all, 4 all with "@id" headers, 5 code+title, 6 custom columns. */
	public int fieldSet = -1;
	/** 0 file, 1 mail, 2 clipboard, 3 upload. */
	public int target = -1;
	/** 1 CSV, 2 tab separated, 3 XML. */
	public int fileType = -1;
	/** -999 none chosen, -1 every item, -998 several shelves (shelfName then holds "id,name" pairs). */
	public long shelfId = -999;
	public String shelfName = "";
	public String fileName = "";
	/** Comma separated item ids chosen beforehand; they replace the shelf. */
	public String preselected = "";
}
