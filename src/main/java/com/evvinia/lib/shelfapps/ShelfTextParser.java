/*
 * Static helpers that reshape text for shelf items: titles, names, series names with volume
 * numbers, age ratings, runtimes, int pairs and dates. Volume numbers use a marker form,
 * ^+^number^+^rest, which buildSeriesText builds and parseLeadingNumber reads back, so
 * normalizeVolume can take its own output as input. Several helpers read shared settings in
 * AppInit (separator characters, articles, ignore list, padding width, title flags), and those
 * settings must be set before the helpers are used.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShelfTextParser
{
	/**
	 * Splits off the last space-separated word when it holds only digits, dots and colons: "Saga
	 * 12" gives name "Saga" and number "12", while "Saga Vol" stays whole with number "". A space
	 * at index 0 alone never splits, and null or empty gives "".
	 */
	public static String splitTrailingNumber(String itemName,boolean returnNumber)
	{
		if(itemName==null || itemName.length()==0) return "";
		String number="";
		int pos=itemName.lastIndexOf(' ');
		if(pos>0)
		{
			String num=itemName.substring(pos).trim();
			if(num.matches("[0-9.:]*")) {itemName=itemName.substring(0,pos).trim();number=num;}
		}
		if(returnNumber) return number;
		return(itemName);
	}
	/**
	 * Reads a number at the very start, with an optional second number that makes a range. In
	 * "12-14 Rest" the first match is "12-" (trailing punctuation is consumed), then "14" sits at
	 * the new start, giving number "12-14" and text "Rest". With no leading number the result is
	 * "" or the unchanged input. volume must not be null.
	 */
	public static String parseLeadingNumber(String volume,boolean returnNumber)
	{
		if(volume.startsWith("^+^")) return(extractMarked(volume,returnNumber));
		String regex="\\s*([0-9]{1,})[.,\\-/:)]*";
		Pattern p=Pattern.compile(regex);
		Matcher m=p.matcher(volume);
		boolean matched = m.find();
		if( (matched && m.start()!=0) || !matched) return((returnNumber==true)?"":volume);
		String number=m.group(1);
		volume=volume.substring(m.end());
		//check for range
		m=p.matcher(volume);
		matched = m.find();
		if(matched && m.start()==0)
		{
			number=number+"-"+m.group(1);
			volume=volume.substring(m.end());
		}
		if(returnNumber==true) return(number);
		return(volume.trim());
	}
	/**
	 * For "^+^03^+^Foo" the number is "03" and the text is "Foo". Without a second marker, the
	 * number is "" and the text is everything after the first marker.
	 */
	private static String extractMarked(String volume,boolean number)
	{
		String vol=volume.substring(3);
		int pos=vol.indexOf("^+^");
		if(pos<0) return((number==true)?"":vol);
		//else
		if(number==true) return(vol.substring(0,pos));
		//else
		return(vol.substring(pos+3));
	}
	/**
	 * Reads one side of an a-b range and gives 0 on any failure: "12-14" gives 12 left and 14
	 * right, "7" gives 0 and 7, "-5" gives 0 and 5, and "5-" gives 5 and 0.
	 */
	public static int parseNumberPart(String volume,boolean left)
	{
		if(volume==null || volume.length()==0) return(0);
		try
		{
			int pos=volume.indexOf("-");
			if(pos<0)
			{
				if(left==true) return(0);
				//else
				return(Integer.parseInt(volume));
			}
			else if(left==true)
			{
				if(pos==0) return(0);
				return(Integer.parseInt(volume.substring(0,pos)));
			}
			if(pos==(volume.length()-1)) return(0);
			return(Integer.parseInt(volume.substring(pos+1)));
		}
		catch(Exception e) {return(0);}
	}
	public static String normalizeTitle(String title)
	{
		return(formatTitle(title,AppInit.cleanCaps,AppInit.cleanRemoveWords,AppInit.cleanUpper,AppInit.cleanEndText));
	}
	/**
	 * Rewrites a leading number into marker form. "7 Rest" gives number "7", left part 0 and right
	 * 7, so buildSeriesText yields "^+^07^+^Rest". "12-14 Rest" yields "^+^12-14^+^Rest". Input
	 * with no leading number is returned unchanged.
	 */
	public static String normalizeVolume(String volume)
	{
		String vol1=parseLeadingNumber(volume,true);
		if(vol1!=null && vol1.length()>0)
		{
			String vol2=parseLeadingNumber(volume,false);
			volume=ShelfTextParser.buildSeriesText(parseNumberPart(vol1,true)+"",parseNumberPart(vol1,false)+"",vol2);
		}
		return(volume);
	}
	/**
	 * Pads a value that starts with a digit to the width in AppInit.prefixSequence, using 0 if
	 * that setting is not all digits. Leading zeros are dropped first, then a zero is added for
	 * each wanted digit not already present. Width 3 turns "7b" into "007b" and "0042" into "042";
	 * width 0 only drops zeros, so "000" becomes "".
	 */
	public static String padLeadingZeros(String field)
	{
		if(field==null) field="";
		if(field.length()==0) return(field);
		String tok="1234567890";
		if(!tok.contains(field.substring(0,1))) return(field);
		String num=AppInit.prefixSequence;
		if(num==null || num.length()==0 || !num.matches("[0-9]{1,}")) num="0";
		int digits=Integer.valueOf(num);
		while(field.startsWith("0")) field=field.substring(1);
		//count the leading digits already present against the wanted width
		int i=0;
		while(digits>0 && i<field.length()) {if(!tok.contains(field.substring(i,i+1))) break; i++; digits--;}
		//now append
		while(digits>0) {field="0"+field;digits--;}
		return(field);
	}
	/**
	 * Checks run in order and the first hit wins, so words beat numbers: "parental guidance 13"
	 * gives PG-13, "12 adult" gives 12A, and text holding "17" with no earlier hit gives NC-17.
	 * Otherwise parenthesised parts are removed and the rest is uppercased. field must not be
	 * null.
	 */
	public static String mapAgeRating(String field)
	{
		field=field.toLowerCase();
		if(field.contains("universal")) return("U");
		if(field.contains("for all")) return("U");
		if(field.contains("parental guidance")) return(field.contains("13")?"PG-13":"PG");//Parental Guidance (PG)
		if(field.contains("restricted")) return("R");
		if(field.contains("general")) return("G");
		if(field.contains("18")) return("18");
		if(field.contains("15")) return("15");
		if(field.contains("12")) return(field.contains("adult")?"12A":"12");
		if(field.contains("17")) return("NC-17");
		if(field.contains("no child")) return("NC-17");
		field=field.replaceAll("[(](.*?)[)]","").trim().toUpperCase();
		return(field);
	}
	
	
	/**
	 * Parses "a,b" into two ints, each defaulting to 0 on its own: "3,4" gives {3,4} and "3,x"
	 * gives {3,0}. "3," and "1,2,3" do not split into exactly two parts, so they give {0,0}.
	 */
	public static int[] parseIntPair(String value)
	{
		int[] result=new int[]{0,0};
		if(value==null || value.length()==0) return(result);
		String[] part=value.split(Pattern.quote(","));
		if(part.length!=2) return(result);
		try{result[0]=Integer.parseInt(part[0]);} catch(Exception e) {}
		try{result[1]=Integer.parseInt(part[1]);} catch(Exception e) {}
		return(result);
	}
	/**
	 * "1:30" gives 90 and "45" gives 45. Empty or unparsable input gives -1, and so does a leading
	 * colon such as ":30", because it falls through to a plain parse.
	 */
	public static int parseMinutes(String value)
	{
		if(value==null || value.length()==0) return(-1);
		int pos=value.indexOf(':');
		try
		{
			if(pos>0)
			{
				return(Integer.parseInt(value.substring(0,pos))*60+Integer.parseInt(value.substring(pos+1)));
			}
			//else
			return(Integer.parseInt(value));
		}
		catch(Exception e) {return(-1);}
	}
	/**
	 * Cuts the name at ")(" and then at ") (", each time also dropping one trailing ")", and then
	 * replaces the first "Dr Who" (with any spacing) by "Doctor Who".
	 */
	public static String fixSeriesName(String value)
	{
		value=cutAtDelimiter(value,")(");
		value=cutAtDelimiter(value,") (");
		//special circumstance
		value=value.replaceFirst("Dr\\s*Who","Doctor Who");
		return(value);
	}
	/**
	 * Drops any run of leading '0' and '-' characters: "-007" gives "7" and "000" gives "". value
	 * must not be null.
	 */
	public static String stripLeadingZeros(String value)
	{
		while(value.startsWith("0") || value.startsWith("-"))
		{
			value=value.substring(1);
		}
		return(value);
	}
	/**
	 * Each comma-separated entry of AppInit.seriesReduceListText is passed through
	 * StringUtils.quoteRegex, wrapped in optional whitespace and replaced by one space. Separators
	 * are then trimmed from both ends.
	 */
	public static String removeIgnoredWords(String value)
	{
		String filter=AppInit.seriesReduceListText;
		if(filter==null || filter.length()==0) return(value);
		value=" "+value+" ";
		String[] filters=filter.split("[,]");
        for(String fil:filters)
        {
        	value=value.replaceAll("\\s*"+StringUtils.quoteRegex(fil)+"\\s*"," ");
        }
        value=trimSeparators(value).trim();
		return(value);
	}
	/**
	 * With swap, "Mary Ann Smith" becomes "Smith, Mary Ann" (cut at the last space), unless a
	 * comma sits past index 0. Without swap, "Smith, John" becomes "John Smith" (cut at the first
	 * comma). Text containing a semicolon is returned untouched.
	 */
	public static String swapCommaName(String value,boolean swap)
	{
		if(value.contains(";")) return(value);
		int pos=value.lastIndexOf(' ');
		int pos2=value.indexOf(',');
		if(swap==true)
		{
			if((pos2<=0) && pos>=0)
			{
				value=value.substring(pos+1).trim()+", "+value.substring(0,pos).trim();
			}
		}
		else if(pos2>=0)
		{
			value=value.substring(pos2+1).trim()+" "+value.substring(0,pos2).trim();
		}
		return(value);
	}
	
	//join two parts, each preceded by the ^+^ marker
	public static String joinMarked(String a,String b) {return(("^+^"+a+"^+^"+b).trim());}
	//formats the volume number (padded to two digits, "00" if empty), prefixed by num- when num is set, and joins it with the suffix
	public static String buildSeriesText(String num,String vol,String suffix)
	{
		if(vol==null || vol.length()==0) vol="00";
		if(vol.length()==1) vol="0"+vol;
		return(joinMarked(((num==null || num.length()==0 || num.equalsIgnoreCase("0"))?"":num+"-")+vol,suffix)); 
	}
	public static String cleanPath(String resultURL)
	{
		String result=StringUtils.trimChar(trimSeparators(resultURL).replace("\\", "/"),"/");//trim leading and trailing spaces and punctuation
	    return(result.trim());
	}
	/**
	 * Strips characters found in AppInit.titleSeparators one at a time, checking the start first
	 * and re-trimming whitespace after each, until neither end is a separator. null gives "". len
	 * is refreshed on every pass because the text shrinks.
	 */
	public static String trimSeparators(String text)
	{
		if(text==null) return("");
		int len=text.length();
		while(text.length()>0)
		{
			if(AppInit.titleSeparators.indexOf(text.charAt(0))>=0)
			{
				text=text.substring(1).trim();
			}
			else if(AppInit.titleSeparators.indexOf(text.charAt(len-1))>=0)
			{
				text=text.substring(0,len-1).trim();
			}
			else break;
			len=text.length();
		}
		return(text.trim());
	}
	public static String formatName(String name)
	{
		return(formatTitle(name,true,false,false,AppInit.cleanEndText));
	}
	/**
	 * Drops one trailing ")", then cuts at del when del appears after index 0. The part after del
	 * is kept if a '#' appears later than del; otherwise the part before is kept. "Foo)(Bar #2)"
	 * gives "Bar #2", and "Foo #2)(Bar)" gives "Foo #2".
	 */
	private static String cutAtDelimiter(String value,String del)
	{
		if(value.endsWith(")")) value=value.substring(0,value.length()-1);
		int pos1=value.indexOf("#");
		int pos2=value.indexOf(del);
		if(pos2>0)
		{
			if(pos1>pos2) value=value.substring(pos2+del.length()).trim();
			else value=value.substring(0,pos2).trim();
		}
		return(value);
	}
	public static String trimNonPrintable(String value)
	{
		if(value==null) return("");
		// No-break spaces and U+FFFD become spaces first so that trim can remove them; control
		// characters below 32 are then peeled off either end until both ends are printable.
		int len=(value=value.replace("\u00A0"," ").replace("\uFFFD"," ").trim()).length();
		while(value.length()>0)
		{
			if(!isPrintable(value.charAt(0))) value=value.substring(1).trim();
			else if(!isPrintable(value.charAt(len-1))) value=value.substring(0,len-1).trim();
			else break;
			len=value.length();
		}
		return(value);
	}
	private static boolean isPrintable(char c)
	{
		if(c<32 || c==160) return(false);
		return(true);
	}
	//normalize a title, removing articles and unwanted punctuation
	//cleanCaps, cleanRemoveWords, cleanUpper, cleanEndText
	public static String formatTitle(String tuple,boolean cleanCaps,boolean cleanRemoveWords,boolean cleanUpper,boolean cleanEndText)
	{
		String first=null;
		int pos=0;
		// cleanUpper overrides cleanCaps. Without cleanEndText, leading and trailing separator
		// characters are set aside and put back around the result, so end punctuation survives;
		// with cleanEndText they are dropped.
		if(cleanUpper==true) cleanCaps=false;
		tuple=tuple.trim();
		String startText="";
		String endText="";
		if(!cleanEndText)
		{
			for(int i=0;i<tuple.length() && AppInit.titleSeparators.indexOf(tuple.charAt(0))>=0;i++)
			{
				startText+=tuple.substring(0,1);
				tuple=(tuple).substring(1).trim();
			}
			for(int i=tuple.length()-1;i>=0 && AppInit.titleSeparators.indexOf(tuple.charAt(i))>=0;i=tuple.length()-1)
			{
				endText=tuple.substring(i)+endText;
				tuple=(tuple).substring(0,i).trim();
			}
		}
		else
		{
			tuple=trimSeparators(tuple);
		}
		
		startText=startText.trim();
		endText=endText.trim();
		boolean next=cleanCaps;
		pos=-1;
		// Characters in AppInit.seriesSeparators end a word. With cleanCaps, the first character
		// of each word is uppercased in place, which keeps the length so i stays valid. first
		// records the first word only when a separator follows it, so a one-word title never loses
		// an article.
		for(int i=0;i<tuple.length();i++)
		{
			char c=tuple.charAt(i);
			if(AppInit.seriesSeparators.indexOf(c)>=0)
			{//delimiter
				if((first==null) && pos>=0) first=tuple.substring(pos,i);
				next=cleanCaps;
			}
			else
			{
				if(pos==-1) pos=i;
				if(next)
				{
					String upper=tuple.substring(0,i)+tuple.substring(i,i+1).toUpperCase();
					if((i+1)<tuple.length()) upper+=tuple.substring(i+1);
					tuple=upper;
					next=false;
				}
			}
		}
		// If the first word equals an article (ignoring case), the text is cut just after it. With
		// a space as separator and "the" in the list, "the lord" with cleanCaps becomes "The Lord"
		// and then "Lord".
		if(first!=null && cleanRemoveWords)
		{
			String[] artList=AppInit.articles;
			if(artList!=null && artList.length>0)
			{
				for(int i=0;i<AppInit.articles.length;i++)
				{
					if(first.equalsIgnoreCase(AppInit.articles[i]))
					{
						tuple=tuple.substring(pos+AppInit.articles[i].length()).trim();
						if(cleanEndText) tuple=trimSeparators(tuple);
						break;
					}
				}
			}
		}
		tuple=(cleanUpper==true)?tuple.toUpperCase():tuple;
		return(startText+tuple.trim()+endText);
	}
	public static boolean isFlagSet()
	{
		return(AppInit.twoPartCodes!=-1);
	}
	/**
	 * Splits at the first cutChar; if it is not found or sits at index 0, the result is
	 * {text,null}. With subFirst the result is {part after, part before}; otherwise it is {part
	 * before, part after}, and the part after is cut again at any further cutChar.
	 */
	public static String[] splitTitleAndSubtitle(String text,String cutChar,boolean subFirst,boolean checkKeyWords,boolean trim)
	{
		int pos=text.indexOf(cutChar);
		if(pos<=0) return(new String[]{text,null});
		//check keyword
		if(checkKeyWords==true)
		{
			String keywords="(edition)|(version)|(part)|(series)|(season)";
			if(subFirst==true)
			{
				if(text.substring(pos).toLowerCase().matches("(.*?)("+keywords+")(.*?)")) subFirst=false;
				if(text.substring(pos+1).trim().toLowerCase().matches("((dr\\s*who)|(doctor\\s*who))(.*?)")) subFirst=false;
			}
			else
			{//reverse
				if(text.substring(0,pos).toLowerCase().matches("(.*?)("+keywords+")(.*?)")) subFirst=true;
				if(text.substring(0,pos).toLowerCase().matches("((dr\\s*who)|(doctor\\s*who))(.*?)")) subFirst=true;
			}
		}
		String title,sub;
		if(subFirst==true)
		{
			if((checkKeyWords==true) && text.substring(pos).toLowerCase().matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)"))
				return(new String[]{text,""});
			title=text.substring(0,pos).trim();sub=text.substring(pos+1).trim();
		}
		else
		{
			//check if first half is a part/series/edition/version
			if((checkKeyWords==true) && text.substring(0,pos).toLowerCase().matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)"))
				return(new String[]{text,""});
			title=text.substring(pos+1).trim();sub=text.substring(0,pos).trim();
		}
		//chop sub-sub
		if(title.length()>0)
		{
			int pos2=title.indexOf(cutChar);
			if(pos2>0) title=title.substring(0,pos2).trim();
		}
		return(new String[]{sub,title});
	}
	/**
	 * Returns {series, volume}; fd defaults to field 10. After ignored words and anything from the
	 * first '(' are removed, a number-type field takes the volume after '#'. When noNumber is set,
	 * it takes the volume from a last word made only of digits and dots instead, so "Saga 12"
	 * gives {"Saga","12"}. tryRangeEnd keeps only digits and dots, so "X #3a" gives volume "3".
	 * Finally the name is cut before the first armor found past index 0.
	 */
	public static String[] parseSeriesAndNumber(FieldDescriptor fd,String seriesName,boolean noNumber,boolean tryRangeEnd,String armor)
	{//try volumes prefixed with # or with a space and a number
		if(fd==null) fd=AppInit.getFieldDescriptor(10);
		String volume="";
		seriesName=removeIgnoredWords(seriesName);//clean series name
		int pos=seriesName.indexOf('(');
		if(pos>0) seriesName=seriesName.substring(0,pos).trim();
		if(fd.isNumberType())
		{
			pos=seriesName.indexOf('#');
			if(pos>0)
			{//found # mark
				volume=seriesName.substring(pos+1).trim();
				seriesName=seriesName.substring(0,pos).trim();
				volume=(tryRangeEnd)? volume.replaceAll("[^0-9.]",""):volume;
			}
			else if(noNumber)
			{
				pos=seriesName.lastIndexOf(' ');
				if(pos>0)
				{
					volume=seriesName.substring(pos+1).trim();
					volume=(tryRangeEnd)? volume.replaceAll("[^0-9.]",""):volume;
					if(volume.length()>0 &&  volume.matches("[0-9.]{1,}")) seriesName=seriesName.substring(0,pos).trim();
					else {volume="";}
				}
			}
		}
		//chop off armored section
		if(armor!=null && armor.length()>0 && seriesName.length()>0)
		{
			int n = seriesName.indexOf(armor);
			if(n>0) seriesName=seriesName.substring(0,n).trim();
		}
		return(new String[]{seriesName,volume});
	}
	/**
	 * Reverses parseIntPair: (3,4) gives "3,4", and (0,0) gives "", which parseIntPair reads back
	 * as {0,0}.
	 */
	public static String formatPair(int i,int ii)
	{
		if(i==0 && ii==0) return("");
		return(i+","+ii);
	}
	public static String reformatDate(String date,String format)
	{
		if(date==null || format==null || date.length()==0 || format.length()==0) return(date);
		// Input is parsed with DateFormats.dateFormat. When parsing fails the input is returned
		// unchanged.
		if(format.equalsIgnoreCase("yyyy-MM-dd")) return(date);
		try
		{
			SimpleDateFormat sdf = DateFormats.dateFormat;
			Date d=sdf.parse(date);
			return(new SimpleDateFormat(format).format(d));
		}
		catch(Exception e) {}
		return(date);
	}
	/**
	 * Returns a permutation of 0..n-1 that orders entries by SortIndexComparator, without changing
	 * the list itself. If the sort throws, the array is returned in whatever state it has reached.
	 */
	public static Integer[] sortedIndices(List<String> entries)
	{
		  Integer[] indices = new Integer[entries.size()];
		  for (int i=0;i<indices.length;i++) indices[i] = i;
		  try{Arrays.sort(indices, new SortIndexComparator(entries));} catch(Exception e) {}
	    return(indices);
	}
}
