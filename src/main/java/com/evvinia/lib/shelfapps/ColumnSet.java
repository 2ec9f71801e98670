package com.evvinia.lib.shelfapps;

import java.util.regex.Pattern;

/**
 * The rule block of a lookup source, rules split by "[|-A-|]": the search rule, the title rule,
 * the image rule and the description rule, then a count n and n template rules (combined into by
 * field rules), then a count m and m field rules. Missing rules are empty, never null.
 */
public class ColumnSet {
	public FieldRule searchRule = new FieldRule();
	public FieldRule titleRule = new FieldRule();
	public FieldRule imageRule = new FieldRule();
	public FieldRule descriptionRule = new FieldRule();
	public FieldRule[] buttonRules = new FieldRule[0];
	public FieldRule[] fieldRules = new FieldRule[0];

	public void parse(String text) {
		String[] parts = text.split(Pattern.quote("[|-A-|]"), -1);
		int i = 0;
		searchRule = ruleAt(parts, i++);
		titleRule = ruleAt(parts, i++);
		imageRule = ruleAt(parts, i++);
		descriptionRule = ruleAt(parts, i++);
		buttonRules = new FieldRule[countAt(parts, i++)];
		for (int k = 0; k < buttonRules.length; k++) buttonRules[k] = ruleAt(parts, i++);
		fieldRules = new FieldRule[countAt(parts, i++)];
		for (int k = 0; k < fieldRules.length; k++) fieldRules[k] = ruleAt(parts, i++);
	}

	private static FieldRule ruleAt(String[] parts, int i) {
		FieldRule rule = new FieldRule();
		if (i < parts.length) rule.parse(parts[i]);
		return rule;
	}

	private static int countAt(String[] parts, int i) {
		try {
			return Math.max(0, Integer.parseInt(parts[i].trim()));
		} catch (Exception e) {
			return 0;
		}
	}
}
