package com.evvinia.lib.shelfapps;

import java.util.regex.Pattern;

/**
 * One rule of a lookup source, written as
 * "fieldType||--||combineWith||--||pattern||--||group||--||#FLAGS#". combineWith names a template
 * rule (1-based) whose {field}/{text} the pattern is put into; a group of 0 or less counts back
 * from the last group of the match.
 */
public class FieldRule {
	public int fieldType = 0;
	public int combineWith = 0;
	public String pattern = "";
	public int group = 0;
	public String flags = "";
	/** The whole rule text as given (an UPD ROOT override carries a source address here). */
	public String root = "";

	public void parse(String text) {
		root = text == null ? "" : text.trim();
		String[] parts = root.split(Pattern.quote("||--||"), -1);
		fieldType = toInt(parts, 0);
		combineWith = toInt(parts, 1);
		pattern = parts.length > 2 ? parts[2] : "";
		group = toInt(parts, 3);
		flags = parts.length > 4 ? parts[4] : "";
	}

	private static int toInt(String[] parts, int i) {
		try {
			return Integer.parseInt(parts[i].trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean hasFlag(String flag) {
		return flags.contains(flag);
	}

	/** The rule's own placeholder-image pattern; no source rule carries one. */
	public String getPattern() {
		return null;
	}
}
