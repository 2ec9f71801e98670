package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * SAX base of the XML lookups and the XML import. Element names reach the hooks without a
 * namespace prefix, together with the name of the enclosing element; the text of an element is
 * handed over trimmed when it ends. When itemTag is set, parsing stops at the end of the first
 * such element.
 */
public abstract class BaseCursorXmlHandler extends DefaultHandler {
	public List<Integer> ids;
	public List<String> wantedFields;
	public MatrixCursor cursor;
	protected String itemTag = "";
	protected String format = "";
	/** The attributes of the element started last. */
	protected Attributes attributes = new AttributesImpl();
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();

	/** Thrown to end the parse after the first item. */
	private static class ItemDone extends SAXException {
	}

	protected void init() {
	}

	protected void reset() {
		names.clear();
		texts.clear();
		init();
	}

	protected void onStartTag(String name) {
	}

	protected void onStartElement(String localName, String parent) {
	}

	protected void onTagData(String name, String parent, String text) {
	}

	protected void onEndElement(String localName, String parent, String text) throws Exception {
	}

	/** Returns the error text, or null when the document was read. */
	public String parse(InputSource source) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(source, this);
		} catch (ItemDone done) {
			return null;
		} catch (Exception e) {
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
		return null;
	}

	public String parseXml(String xml) {
		return parse(new InputSource(new StringReader(xml)));
	}

	/** Numbered values (index above 1) are kept next to the first one. */
	protected void addField(int id, int idx, String value, boolean force) {
		LookupHelper.setField(cursor, ids, wantedFields, id, idx, value, force, idx > 1);
	}

	private static String plainName(String localName, String qName) {
		String name = (localName != null && localName.length() > 0) ? localName : qName;
		return name.substring(name.indexOf(':') + 1);
	}

	private String parentName() {
		return names.size() > 0 ? names.get(names.size() - 1) : "";
	}

	@Override
	public void startDocument() {
		reset();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = plainName(localName, qName);
		attributes = new AttributesImpl(atts);
		onStartTag(name);
		onStartElement(name, parentName());
		names.add(name);
		texts.add(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (texts.size() > 0) texts.get(texts.size() - 1).append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = plainName(localName, qName);
		names.remove(names.size() - 1);
		String text = texts.remove(texts.size() - 1).toString().trim();
		String parent = parentName();
		onTagData(name, parent, text);
		try {
			onEndElement(name, parent, text);
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
		if (itemTag.length() > 0 && name.equalsIgnoreCase(itemTag)) throw new ItemDone();
	}
}
