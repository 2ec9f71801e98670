package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a line in a record
 *
 */
public class RecordLine {
	protected static final String fieldMarker = "#";
	protected static final String formatSourceName = fieldMarker + "SOURCE-?" + fieldMarker;
	protected static final String formatImageVersion = fieldMarker + "VERSION-?" + fieldMarker;
	protected static final String formatColorFive = fieldMarker + "COL={col}" + fieldMarker;
	protected static final String formatColorFiveOnly = fieldMarker + "!!-?-!!" + fieldMarker;
	protected static final String formatHyperlink = fieldMarker + "L-?" + fieldMarker;
	/**
	 * Each format becomes a regex with the marker as the literal class [#] and "?" as a capture
	 * group. So "#SOURCE-12#" matches in any case and captures "12", and an empty number also
	 * matches.
	 */
	public static final Pattern sourcePattern = Pattern.compile(formatSourceName.replace("?", "([0-9]*)").replace(fieldMarker, "[\\" + fieldMarker + "]"),Pattern.CASE_INSENSITIVE);
	private static final Pattern versionPattern = Pattern.compile(formatImageVersion.replace("?", "([0-9]*)").replace(fieldMarker, "[\\" + fieldMarker + "]"),Pattern.CASE_INSENSITIVE);
	private static final Pattern colorFivePattern = Pattern.compile(formatColorFive.replace("{col}","([0-9]*)").replace(fieldMarker, "[\\" + fieldMarker + "]"),Pattern.CASE_INSENSITIVE);
	private static final Pattern imageOnlyPattern = Pattern.compile(formatColorFiveOnly.replace("?", "([^!]*)").replace(fieldMarker, "[\\" + fieldMarker + "]"),Pattern.CASE_INSENSITIVE);
	/**
	 * Link names may hold only letters, digits, dots, whitespace and asterisks.
	 */
	public static final Pattern linkPattern = Pattern.compile(formatHyperlink.replace("?", "([a-z\\.\\s0-9\\*]*)").replace(fieldMarker, "[\\" + fieldMarker + "]"),Pattern.CASE_INSENSITIVE);
	public String title;
	public int typeId = 0;
	public String rawType = "";
	public String displayType = "";
	public String[] values = {""};
	public ArrayList<Integer> typeIds = new ArrayList<Integer>();
	public boolean showIfNothing = false;
	public boolean hasColorFive = false;
	public boolean imageOnly = false;
	public boolean generic = false;
	public boolean pcDelete = false;
	public String flagText = "";
	//Settings record line will contain
	private ArrayList<FieldRule> fields = new ArrayList<FieldRule>();
	public ColumnSet settings = new ColumnSet();
	public String sourceId = "";
	private String lastFlags = "";
	
	/**
	 * Determine if the record contains one of these types
	 * @param types
	 * @return
	 */
	public boolean containsAnyType(ArrayList<Integer> types) {
		// An empty types list returns false.
		for (int i=0; i<types.size(); i++) {
			if (typeIds.contains(types.get(i)))	return true;
		}
		return false;
	}
		
	/**
	 * Parse the pipe delimited line, splitting out the values and field rules
	 * @param line
	 * @return
	 */
	public boolean parseLine(String line) {
		// Columns are separated by the literal text "[|-Y-|]" and values by "[|-Z-|]".
		// Pattern.quote stops the brackets and bars from acting as regex syntax.
		String[] cols = line.split(Pattern.quote("[|-Y-|]"));
		//Exit if column data is missing
		if (cols.length < 2)	return false;
		//first col is type
		rawType = cols[0];
		// The type is also the name the link pickers show, until an override (UPD T) renames it.
		title = rawType;
		int idx = rawType.indexOf("_");
		//Try to parse these correctly
		displayType = rawType;
		// If parsing or the name lookup throws, displayType stays the raw type. typeId keeps its
		// previous value when the number cannot be parsed.
		try {
			// A prefix before the first underscore is the type id, so "3_x" gives typeId 3 and the
			// type name followed by "_x". A leading underscore falls through to the whole-string
			// parse.
			if (idx > 0) {
				typeId = Integer.parseInt(rawType.substring(0,idx));
				displayType = FieldIds.getTypeName(typeId) + rawType.substring(idx);
			}
			else {
				typeId = Integer.parseInt(rawType);
				displayType = FieldIds.getTypeName(typeId);

			}
		} catch (Exception e) { /*ignore*/ }
	
		//second columns contains data
		values = cols[1].split(Pattern.quote("[|-Z-|]"));
		//Add flags if present
		if (cols.length >= 3)	flagText = cols[2];
		//Add inline field rules if present
		if (cols.length >= 4) {
			// Series handling runs before refresh because refresh reads these rules to add column
			// flags.
			settings.parse(cols[3]);
			markNoSeries();
		}
		refresh();
		//Source at end is ignored
		if (cols.length >= 5) {
			String source = cols[4];
		}
		
		return true;
	}	
	
	public void refresh() {
		refresh(true);
	}

	/**
	 * Refresh important properties after flags are set
	 * Called from parse line after flags are set
	 */
	private void refresh(boolean force) {
		// lastFlags holds the text from before the appends below, so after any append the next
		// hasFlag call refreshes once more. The contains checks keep that pass from adding
		// duplicates.
		if (!force && flagText.equals(lastFlags))	return;
		
		lastFlags = flagText;
		generic = false;
		showIfNothing = false;
		imageOnly = false;
		hasColorFive = false;
		pcDelete = false;
		sourceId = "";

		//If Col 5 not already present and IMAGEONLY flag present, add it
		String colImages = formatColorFive.replace("{col}", "5");
		// An image rule or the IMAGEONLY flag adds "#COL=5#", which in turn sets hasColorFive
		// below.
		if (flagText.contains("#IMAGEONLY#") && !flagText.contains(colImages))	flagText += colImages;
		if (settings.imageRule.pattern.length() > 0 && !flagText.contains(colImages))	flagText += colImages;
		//Title Rule
		String colTitle = formatColorFive.replace("{col}", "2");
		if (settings.titleRule.pattern.length() > 0 && !flagText.contains(colTitle))	flagText += colTitle;
		//Sort Rule
		String colSort = formatColorFive.replace("{col}", "17");
		if (settings.descriptionRule.pattern.length() > 0 && !flagText.contains(colSort))	flagText += colSort;
		
		//Check field rules for values
		for (int i=0; i<settings.fieldRules.length; i++) {
			if (settings.fieldRules[i].pattern.length() > 0) {
				// Each rule with a value adds its column flag once; columnId 8, for example, adds
				// "#COL=8#".
				String col =  formatColorFive.replace("{col}", "" + settings.fieldRules[i].fieldType);
				if (!flagText.contains(col))	flagText += col;
			}
		}
		
		typeIds.clear();
		
		// The replacement does not contain "#LIST#", so repeated refreshes leave it unchanged.
		if (flagText.contains("#LIST#"))	flagText = flagText.replace("#LIST#", "#LISTS##");
		if (flagText.contains("#PC-DEL#"))	pcDelete = true;
		if (flagText.contains("#GENERIC#"))	generic = true;
		if (flagText.contains("#IFNOTHING#"))	showIfNothing = true;
		flagText.contains("#ISBNLOOKUP#");
		if (flagText.contains("#IMAGEONLY#")) {
			imageOnly = true;
			hasColorFive = true;
		}

		String colorFive = formatColorFive.replace("{col}", "5");
		if (flagText.contains(colorFive)) {
			hasColorFive = true;
		}
		flagText.contains("#UPC#");
		
		// typeIds is rebuilt on each refresh, in this fixed order.
		if (flagText.contains("#TYPE=1#"))	typeIds.add(1);
		if (flagText.contains("#TYPE=2#"))	typeIds.add(2);
		if (flagText.contains("#TYPE=4#"))	typeIds.add(4);
		if (flagText.contains("#TYPE=3#"))	typeIds.add(3);
		if (flagText.contains("#TYPE=5#"))	typeIds.add(5);
		
		//Get source counter
		Matcher matcher = sourcePattern.matcher(flagText);
		if (matcher.find()) {
			// Only the first source flag counts. The last group holds the digits and may be empty.
			sourceId = matcher.group(matcher.groupCount());
		}
		//Add link flag if missing
		Matcher matcher2 = linkPattern.matcher(flagText);
		if (!matcher2.find()) {
			flagText += FieldIds.defaultLinkFlag;
		}
	}

	/**
	 * If series is added, make sure there's an ignore rule for any volume
	 */
	private void markNoSeries() {
		// Runs only when parseLine gets an inline settings column. Any rule for column 10 gives
		// every column 2 rule the #NOSER# flag, added once.
		FieldRule[] rules = settings.fieldRules;
		FieldRule series = null;
		for (FieldRule rule: rules) {
			if (rule.fieldType == 10)	series = rule;
		}
		//Ignore volumes from this title
		if (series != null) {
			rules = settings.fieldRules;
			for (FieldRule rule: rules) {
				if (rule.fieldType == 2 && !rule.hasFlag("#NOSER#"))	rule.flags += "#NOSER#";
				}
		}
	}

	/**
	 * Manually check for flags in runtime code
	 * @param flag
	 * @return
	 */
	public boolean hasFlag(String flag) {
		// Refreshes only if flagText changed since the last refresh, so flags assigned directly
		// are picked up.
		refresh(false);
		return flagText.contains(flag);
	}
}
