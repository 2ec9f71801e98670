/*
 * Collects fields from feed entries into the cursor through addField. Repeating elements are
 * numbered 1, 2, 3 and so on by their own counters. Text is taken only after an entry start tag
 * has been seen. Thumbnails come from link attributes at the start tag, and every other field
 * comes from the tag's text.
 */
package com.evvinia.lib.shelfapps;

/**
 * Reads the first entry of a books Atom feed: title 2, creators 15, date 4, description 17,
 * publisher 16, subjects 12, "ISBN:" identifiers 11 and, when the source gives images, the
 * thumbnail link 5.
 */
public class GgBooksParser extends BaseCursorXmlHandler {
	private final boolean withImage;
	private boolean inEntry = false;
	private int authors = 0, subjects = 0, codes = 0;

	public GgBooksParser(String query, boolean withImage) {
		this.withImage = withImage;
	}

	@Override
	protected void init() {
		itemTag = "entry";
		inEntry = false;
		// Clears the counters, so a reused parser numbers authors, subjects and codes from 1
		// again.
		authors = subjects = codes = 0;
	}

	@Override
	protected void onStartTag(String name) {
		if (name.equalsIgnoreCase("entry")) inEntry = true;
		if (inEntry && withImage && name.equalsIgnoreCase("link")) {
			String rel = attributes.getValue("rel");
			String href = attributes.getValue("href");
			// Only a link whose rel contains "thumbnail" and that has an href counts. With
			// withImage false, no image field is added.
			if (rel != null && rel.contains("thumbnail") && href != null) addField(5, 1, href, false);
		}
	}

	@Override
	protected void onTagData(String name, String parent, String text) {
		// Empty text is skipped, so a blank element does not use up a counter value.
		if (!inEntry || text.length() == 0) return;
		// Each creator, subject or ISBN identifier gets the next value index, so a second creator
		// becomes field 15 value 2. An identifier "ISBN:123" is stored as "123" once the
		// five-character prefix is cut.
		if (name.equals("title")) addField(2, 1, text, false);
		else if (name.equals("creator")) addField(15, ++authors, text, false);
		else if (name.equals("date")) addField(4, 1, text, false);
		else if (name.equals("description")) addField(17, 1, text, false);
		else if (name.equals("publisher")) addField(16, 1, text, false);
		else if (name.equals("subject")) addField(12, ++subjects, text, false);
		else if (name.equals("identifier") && text.toUpperCase().startsWith("ISBN:")) addField(11, ++codes, text.substring(5).trim(), false);
	}
}
