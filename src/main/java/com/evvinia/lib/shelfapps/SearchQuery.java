package com.evvinia.lib.shelfapps;

/**
 * The text of a search term (a LIKE parameter) built from what the user typed.
 */
public class SearchQuery {
	/**
	 * keepWildcards false drops the "%" wildcards typed; trim trims; upperCase upper-cases;
	 * collapseSpaces turns each run of white space into one space.
	 */
	public static String buildTerm(String text, boolean keepWildcards, boolean trim, boolean upperCase, boolean collapseSpaces) {
		String term = text == null ? "" : text;
		if (!keepWildcards) term = term.replace("%", "");
		if (collapseSpaces) term = term.replaceAll("\\s+", " ");
		if (trim) term = term.trim();
		if (upperCase) term = term.toUpperCase();
		return term;
	}
}
