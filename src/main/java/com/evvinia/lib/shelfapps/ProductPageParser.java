/*
 * Pulls book details out of the HTML of one product page. parse() works on the inherited pageText
 * and looks for the title first; only a non-empty title lets it go on to author, publisher,
 * release date, the text after a goog-trans-section div, and the product image. Each extractor
 * runs a case-insensitive regex, cleans the hit and passes any non-empty result to storeValue with
 * a fixed field index. An exception is returned to the caller instead of being thrown.
 */
package com.evvinia.lib.shelfapps;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductPageParser extends BaseParser
{
	/**
	 * Template for one labelled field: a span of class standard whose bold label ends in a colon.
	 * {text} is replaced by the label, and the last group lazily captures up to the first closing
	 * span, so <span class="standard"><b>Titel:</b> Foo</span> captures " Foo".
	 */
	private final String titleRegex="[<]span(\\s*?)class[=][\\\"]standard[\\\"](\\s*?)[>](\\s*?)[<]b[>](\\s*?){text}[:](\\s*?)[<][/]b[>](.*?)[<][/]span".replace("{text}","Titel");
	private final Pattern titlePattern=Pattern.compile(titleRegex,Pattern.CASE_INSENSITIVE);
	private final String authorRegex="[<]span(\\s*?)class[=][\\\"]standard[\\\"](\\s*?)[>](\\s*?)[<]b[>](\\s*?){text}[:](\\s*?)[<][/]b[>](.*?)[<][/]span".replace("{text}","Autor");
	private final Pattern authorPattern=Pattern.compile(authorRegex,Pattern.CASE_INSENSITIVE);
	private final String publisherRegex="[<]span(\\s*?)class[=][\\\"]standard[\\\"](\\s*?)[>](\\s*?)[<]b[>](\\s*?){text}[:](\\s*?)[<][/]b[>](.*?)[<][/]span".replace("{text}","Verlag");
	private final Pattern publisherPattern=Pattern.compile(publisherRegex,Pattern.CASE_INSENSITIVE);
	/**
	 * The dot in the label matches any single character at that position.
	 */
	private final String releaseDateRegex="[<]span(\\s*?)class[=][\\\"]standard[\\\"](\\s*?)[>](\\s*?)[<]b[>](\\s*?){text}[:](\\s*?)[<][/]b[>](.*?)[<][/]span".replace("{text}","Ver.ffentlichungsdatum");
	private final Pattern releaseDatePattern=Pattern.compile(releaseDateRegex,Pattern.CASE_INSENSITIVE);
	private final Pattern translationPattern=Pattern.compile("[<]div(\\s*?)class[=][\"]goog-trans-section[\"](\\s*?)[>]",Pattern.CASE_INSENSITIVE);
	/**
	 * Matches both opening and closing div tags; it only marks where a free-text section ends.
	 */
	private final Pattern divTagPattern=Pattern.compile("[<][/]?div",Pattern.CASE_INSENSITIVE);
	private final Pattern imagePattern=Pattern.compile("img(\\s*?)src[=][\"](bilder/produkte/.*?)[\"]",Pattern.CASE_INSENSITIVE);
	/**
	 * Prefixed to image paths that do not start with http.
	 */
	private String baseUrl="";
	public ProductPageParser(SearchOptions options,String baseUrl) {this.options=options;this.baseUrl=baseUrl;}
	
	private String extractFieldText(String inputText,Pattern pattern,int fieldIndex)
	{
		Matcher m=pattern.matcher(inputText);
		if(m.find())
		{
			// Keeps everything after the matched opening tag up to the next div tag, opening or
			// closing.
			String result=inputText.substring(m.end());
			Matcher m2=divTagPattern.matcher(result);
			if(m2.find()) result=result.substring(0,m2.start());
			// Whitespace is collapsed before br tags become line separators, so the inserted
			// breaks survive: "a\n b<br/>c" becomes "a b", a separator, then "c".
			result=(result!=null)? result.replaceAll("\\s{1,}", " ").trim():result;
			result=(result!=null)? result.replaceAll("[<]br[/]?[>]", System.getProperty("line.separator")).trim():result;
			result=(result!=null)? result.replaceAll("[<](.*?)[>]", "").trim():result;
			//results containing script braces are rejected
			if(result.contains("{")) return(null);
			if(result!=null && result.length()>0) storeValue(fieldIndex,1,result,false,false);
			return(result);
		}
		return(null);
	}
	private String extractImageUrl(String inputText,Pattern pattern,int fieldIndex)
	{
		Matcher m=pattern.matcher(inputText);
		if(m.find())
		{
			// groupCount() is the last group, the src path; with imagePattern that path always
			// begins with bilder/produkte/, so baseUrl is prepended.
			String result=m.group(m.groupCount()).trim();
			if(result!=null && !result.toLowerCase().startsWith("http")) result=baseUrl+result;
			if(result!=null && result.length()>0) storeValue(fieldIndex,1,result,false,false);
			return(result);
		}
		return(null);
	}
	@Override
	protected Exception parse()
	{
		try
		{
			String value=extractText(pageText,titlePattern,2);
			// The title gates the whole page: without one, nothing else is extracted and null (no
			// error) is returned.
			if(!(value!=null && value.length()>0)) return(null);
			extractText(pageText,authorPattern,15);
			extractText(pageText,publisherPattern,16);
			extractText(pageText,releaseDatePattern,4);
			extractFieldText(pageText,translationPattern,17);
			extractImageUrl(pageText,imagePattern,5);
			return(null);
		}
		catch(Exception e) {return(e);}
	}
	private String extractText(String inputText,Pattern pattern,int fieldIndex)
	{
		Matcher m=pattern.matcher(inputText);
		if(m.find())
		{
			String result=m.group(m.groupCount());
			// Tags are removed before whitespace is collapsed, so text that tags split apart ends
			// up joined by single spaces.
			result=(result!=null)? result.replaceAll("[<](.*?)[>]", ""):null;
			result=(result!=null)? result.replaceAll("\\s{1,}", " ").trim():null;
			if(result!=null && result.length()>0) storeValue(fieldIndex,1,result,false,false);
			return(result);
		}
		return(null);
	}
}
