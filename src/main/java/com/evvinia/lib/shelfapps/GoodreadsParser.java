package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.CursorUtils;

/**
 * Reads the first work of a book search answer: the best book's title 2 (a trailing
 * "(Series, #n)" goes to the series field 10), author names 15, image 5 (placeholders skipped) and
 * the original publication year, month and day as date 4.
 */
public class GoodreadsParser extends BaseCursorXmlHandler {
	private int authors = 0;
	private String year = "", month = "", day = "";

	public GoodreadsParser(String query) {
	}

	@Override
	protected void init() {
		itemTag = "work";
		authors = 0;
		year = month = day = "";
	}

	@Override
	protected void onTagData(String name, String parent, String text) {
		if (text.length() == 0 && !name.equals("work")) return;	// a work's own text is empty; its end saves the date
		if (name.equals("title") && parent.equals("best_book")) saveTitle(text);
		else if (name.equals("name") && parent.equals("author")) addField(15, ++authors, text, false);
		else if (name.equals("image_url") && !CursorUtils.isPlaceholderImage(text, null)) addField(5, 1, text, false);
		else if (name.equals("original_publication_year")) year = text;
		else if (name.equals("original_publication_month")) month = text;
		else if (name.equals("original_publication_day")) day = text;
		else if (name.equals("work") && year.length() > 0) {
			String date = year;
			if (month.length() > 0) date += "-" + (month.length() == 1 ? "0" : "") + month;
			if (month.length() > 0 && day.length() > 0) date += "-" + (day.length() == 1 ? "0" : "") + day;
			addField(4, 1, date, false);
		}
	}

	private void saveTitle(String text) {
		int p = text.indexOf('(');
		if (p > 0) {
			String series = ShelfTextParser.fixSeriesName(text.substring(p + 1).trim());
			text = text.substring(0, p).trim();
			FieldDescriptor descriptor = AppInit.getFieldDescriptor(10);
			int h = series.indexOf('#');
			if (h > 0 && descriptor.isNumberType()) {
				addField(descriptor.getSignedPriority(), 1, series.substring(h + 1).replace(")", "").trim(), false);
				series = series.substring(0, h);
			}
			series = series.replace(")", "").replaceAll("[\\s,;:]+$", "").trim();
			if (series.length() > 0) addField(descriptor.priority, 1, series, false);
		}
		addField(2, 1, text, false);
	}
}
