package com.evvinia.lib.shelfapps;

import java.util.Comparator;
import java.util.List;

/** Orders positions of a list by the text at each position; null texts go last. */
public class SortIndexComparator implements Comparator<Integer> {
	private final List<String> entries;

	public SortIndexComparator(List<String> entries) {
		this.entries = entries;
	}

	@Override
	public int compare(Integer a, Integer b) {
		String x = entries.get(a), y = entries.get(b);
		if (x == null || y == null) return x == null ? (y == null ? 0 : 1) : -1;
		return x.compareTo(y);
	}
}
