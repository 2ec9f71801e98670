/*
 * Feeds fixed HTML, XML and Atom text to each parser and checks the field values it writes. Each
 * parse helper gives the parser fresh field lists and an empty cursor, requires a null result, and
 * turns the cursor rows into "field_index" keys. The generic parser is built from a source line,
 * which RecordLine parses first, so its rules, flags and title options are tested together.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Each parser turns the page or document it is given into the fields it names. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
	@Before
	public void setUp() {
		AppInit.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * These are the three columns the parsers fill, and rows reads them by position as 0, 1 and 2.
	 */
	static MatrixCursor cursor() {
		return new MatrixCursor(new String[] { "column_id", "column_index", "value_text" });
	}

	/** "fieldId_index" to the text of each row. */
	static Map<String, String> rows(MatrixCursor c) {
		Map<String, String> m = new HashMap<String, String>();
		// Starts from position -1 so that every row is read. For example, a row (15, 2, "Brian
		// Herbert") becomes the key "15_2".
		for (c.moveToPosition(-1); c.moveToNext(); ) m.put(c.getInt(0) + "_" + c.getInt(1), c.getString(2));
		return m;
	}

	static <T extends BaseCursorXmlHandler> Map<String, String> parse(T handler, String xml) {
		// Fresh lists and a fresh cursor for each call, so that no values carry over between
		// parses.
		handler.ids = new ArrayList<Integer>();
		handler.wantedFields = new ArrayList<String>();
		handler.cursor = cursor();
		assertNull(handler.parseXml(xml));
		return rows(handler.cursor);
	}

	static Map<String, String> parse(BaseParser parser, String html) {
		parser.ids = new ArrayList<Integer>();
		parser.wantedFields = new ArrayList<String>();
		parser.cursor = cursor();
		assertNull(parser.parseHtml(html));
		return rows(parser.cursor);
	}

	@Test
	public void genericRulesTemplatesAndFlags() {
		RecordLine site = new RecordLine();
		// One source line holds its type, a URL template with {code}, its flags and its rules,
		// with [|-A-|] between the rules and ||--|| between the parts of a rule.
		assertTrue(site.parseLine("99[|-Y-|]http://shop/{code}[|-Y-|]#TYPE=1##GENERIC#[|-Y-|]"
				+ "-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||<h1>(.*?)</h1>||--||0||--||[|-A-|]5||--||0||--||<img src=\"(.*?)\"||--||0||--||"
				+ "[|-A-|]17||--||0||--||<p>(.*?)</p>||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||<b>{field}</b>\\s*(.*?)<br||--||0||--||"
				+ "[|-A-|]2[|-A-|]16||--||1||--||Publisher:||--||0||--||[|-A-|]15||--||1||--||Authors:||--||0||--||#MULTI#[|-A-|]"));
		assertEquals(1, site.settings.buttonRules.length);
		assertEquals(15, site.settings.fieldRules[1].fieldType);
		// The raw text has no #COL=...# flags, so these must be added by parseLine from the rules
		// for fields 16 and 5.
		assertTrue(site.hasFlag("#COL=16#") && site.hasFlag("#COL=5#"));
		GenericParser p = new GenericParser(new SearchOptions("123", false), site);
		p.baseUri = "http://shop/";
		Map<String, String> r = parse(p, "<h1>Dune</h1><img src=\"c/dune.jpg\"><p>Desert planet</p>"
				+ "<b>Publisher:</b> Ace<br><b>Authors:</b> Frank Herbert; Brian Herbert<br>");
		assertEquals("Dune", r.get("2_1"));
		assertEquals("http://shop/c/dune.jpg", r.get("5_1"));
		assertEquals("Desert planet", r.get("17_1"));
		assertEquals("Ace", r.get("16_1"));
		// Because of #MULTI#, the author text is split at ";" into two values, 15_1 for Frank and
		// 15_2 for Brian.
		assertTrue(r.get("15_1").contains("Frank") && r.get("15_2").contains("Brian"));
	}

	/**
	 * Builds a source with a single title rule and appends the given flags to that rule.
	 */
	static Map<String, String> parseTitle(String flags, String title) {
		RecordLine site = new RecordLine();
		assertTrue(site.parseLine("99[|-Y-|]http://shop/{code}[|-Y-|]#TYPE=1##GENERIC#[|-Y-|]"
				+ "-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||<h1>(.*?)</h1>||--||0||--||" + flags + "[|-A-|]"));
		return parse(new GenericParser(new SearchOptions("123", false), site), "<h1>" + title + "</h1>");
	}

	@Test
	public void genericTitleRulesSplitTheSeries() {
		// The series value is stored under the priority of descriptor 10, not under id 10.
		String series = AppInit.getFieldDescriptor(10).priority + "_1";
		// With "#SERIES(#", "Foundation (Asimov 2" gives the title "Foundation" and the series
		// "Asimov", without the number.
		Map<String, String> r = parseTitle("#SERIES(#", "Foundation (Asimov 2");
		assertEquals("Foundation", r.get("2_1"));
		assertEquals("Asimov", r.get(series));
		// With "#S:T I#", "Saga 3: Dawn" keeps the part after the colon as the title and the name
		// before the number as the series.
		r = parseTitle("#S:T I#", "Saga 3: Dawn");
		assertEquals("Dawn", r.get("2_1"));
		assertEquals("Saga", r.get(series));
		// a number with no bracket or colon stays in the title
		assertEquals("Rocky 2", parseTitle("#SERIES(#", "Rocky 2").get("2_1"));
		assertEquals("Rocky 2", parseTitle("#S:T I#", "Rocky 2").get("2_1"));
	}

	@Test
	public void productPageLabels() {
		Map<String, String> r = parse(new ProductPageParser(new SearchOptions("123", false), "http://store/"),
				"<span class=\"standard\"><b>Titel:</b> Der Hobbit</span><span class=\"standard\"><b>Autor:</b> Tolkien</span>"
				+ "<span class=\"standard\"><b>Verlag:</b> Klett</span><div class=\"goog-trans-section\">Ein Abenteuer</div>"
				+ "<img src=\"bilder/produkte/hobbit.jpg\">");
		assertEquals("Der Hobbit", r.get("2_1"));
		assertEquals("Klett", r.get("16_1"));
		assertEquals("Ein Abenteuer", r.get("17_1"));
		assertEquals("http://store/bilder/produkte/hobbit.jpg", r.get("5_1"));
	}

	@Test
	public void bookXmlFirstItemWithAllContributors() {
		// The second item titled "Other" must be ignored, since only the first item is read.
		Map<String, String> r = parse(new BookXmlHandler("9780439023498"), "<result><item><title>Catching Fire</title>"
				+ "<isbn13>9780439023498</isbn13><format>Paperback</format><contributor><name>Suzanne Collins</name></contributor>"
				+ "<contributor><name>Tim Reader</name></contributor></item><item><title>Other</title></item></result>");
		assertTrue(r.get("2_1").contains("Catching Fire"));
		assertEquals("9780439023498", r.get("11_1"));
		assertEquals("Paperback", r.get("13_1"));
		assertTrue(r.get("15_1").contains("Collins") && r.get("15_2").contains("Reader"));
	}

	/**
	 * The first entry has two identifiers, and only the one with the "ISBN:" prefix matches the
	 * code used below.
	 */
	static final String FEED = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dc='http://purl.org/dc/terms'><title>Search</title>"
			+ "<entry><dc:title>Dune</dc:title><dc:creator>Frank Herbert</dc:creator><dc:date>1990</dc:date><dc:publisher>Ace</dc:publisher>"
			+ "<dc:identifier>XyZ</dc:identifier><dc:identifier>ISBN:9780441013593</dc:identifier>"
			+ "<link rel='http://schemas.google.com/books/2008/thumbnail' href='http://img/dune.jpg'/></entry>"
			+ "<entry><dc:title>Other</dc:title></entry></feed>";

	@Test
	public void booksFeedFirstEntry() {
		Map<String, String> r = parse(new GgBooksParser("9780441013593", true), FEED);
		assertEquals("Dune", r.get("2_1"));
		assertTrue(r.get("15_1").contains("Herbert"));
		assertEquals("Ace", r.get("16_1"));
		assertEquals("9780441013593", r.get("11_1"));
		assertEquals("http://img/dune.jpg", r.get("5_1"));
		// With false as the second argument, the same feed gives no image field.
		assertNull(parse(new GgBooksParser("9780441013593", false), FEED).get("5_1"));
	}

	@Test
	public void goodreadsWorkTitleSeriesAndDate() {
		Map<String, String> r = parse(new GoodreadsParser("x"), "<GoodreadsResponse><search><results><work>"
				+ "<original_publication_year>2008</original_publication_year><original_publication_month>9</original_publication_month>"
				+ "<original_publication_day>14</original_publication_day><best_book><title>The Hunger Games (The Hunger Games, #1)</title>"
				+ "<author><name>Suzanne Collins</name></author><image_url>http://img/hg.jpg</image_url></best_book></work>"
				+ "<work><best_book><title>Other</title></best_book></work></results></search></GoodreadsResponse>");
		// The "(The Hunger Games, #1)" suffix is taken off the title, and its series name goes to
		// the series field.
		assertTrue(r.get("2_1").contains("Hunger Games") && !r.get("2_1").contains("#"));
		assertTrue(r.get(AppInit.getFieldDescriptor(10).priority + "_1").contains("Hunger Games"));
		assertTrue(r.get("15_1").contains("Collins"));
		assertEquals("http://img/hg.jpg", r.get("5_1"));
		// Year 2008, month 9 and day 14 come out as "2008-09-14", with the month padded to two
		// digits.
		assertEquals("2008-09-14", r.get("4_1"));
	}
}
