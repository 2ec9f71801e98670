package com.evvinia.lib.shelfapps;

/**
 * Field ids and the region tags of the lookup records. A record carries "#L-xx#" for every region
 * (LocaleUtil.localeCodes) it serves; "#L-*#" (also given to a record without a tag) any region.
 */
public final class FieldIds {

	/** Every built-in field. */
	public static final Integer[] allFieldIds = new Integer[] {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 99
	};

	public static final String defaultLinkFlag = "#L-*#";
	/** A record with this flag is tried first whatever the region order. */
	public static final String primaryFlag = "#PRIMARY#";

	public static final String ukTags = "#L-uk#";
	public static final String ukExtraTags = "#L-*#";
	public static final String usTags = "#L-us#";
	public static final String usExtraTags = "#L-*#";
	public static final String canadaTags = "#L-ca#";
	public static final String brazilTags = "#L-br#";
	public static final String australiaTags = "#L-au#";
	public static final String europeTags = "#L-de##L-at##L-ch##L-fr##L-es##L-it##L-nl##L-be##L-se##L-dk##L-no##L-fi##L-pl#";
	public static final String listTags = "#L-*#";
	public static final String listExtraTags = "#L-*#";
	public static final String fictionDbTags = "#L-*#";

	private static final String[] TYPE_NAMES = new String[] {"Test", "Books", "Films", "Music", "Games", "Comics"};

	public static String getTypeName(int typeId) {
		return typeId >= 0 && typeId < TYPE_NAMES.length ? TYPE_NAMES[typeId] : "" + typeId;
	}

	/**
	 * The default web links (records "name[|-Y-|]url[|-Y-|]flags" joined by "[|-X-|]"): a web
	 * search for every shelf type; {keywords} takes the code, title or name searched for.
	 */
	public static String getRawText() {
		return "DuckDuckGo[|-Y-|]https://duckduckgo.com/?q={keywords}[|-Y-|]#TYPE=1##TYPE=2##TYPE=3##TYPE=4##TYPE=5#" + defaultLinkFlag;
	}

	private FieldIds() { }
}
