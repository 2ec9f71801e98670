package com.evvinia.lib.shelfapps;

/**
 * The built-in fields and the fixed tables the settings screens offer. Membership indexes are
 * shelf types (1 books, 2 films, 3 music, 4 games, 5 comics).
 */
public final class FieldConstants {

	public static final int MAX_MEMBERSHIP_INDEX = 9;
	public static final int[] DEFAULT_MEMBERSHIP = new int[] {1, 2, 3, 4, 5};

	private static final int[] BOOKS_COMICS = new int[] {1, 5};
	private static final int[] FILMS_MUSIC = new int[] {2, 3};
	private static final int[] FILMS_GAMES = new int[] {2, 4};
	private static final int[] FILMS = new int[] {2};
	private static final int[] MUSIC_COMICS = new int[] {3, 5};
	private static final int[] MUSIC = new int[] {3};

	// priority, type, enabled, searchable, values per item, minimum shown, flags (1 visible,
	// 2 locked, 8 required, 0x20 read-only, 0x40 yes/no, 0x80 hidden), caption (translated at
	// init), version, shelf types
	public static final FieldDescriptor[] fieldDescriptors = new FieldDescriptor[] {
		new FieldDescriptor(1, 21, true, true, 1, 1, 0x03, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(2, 11, true, true, 1, 1, 0x0B, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(3, 1, true, false, 1, 0, 0x21, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(4, 1, true, false, 1, 1, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(5, 4, true, false, 1, 0, 0x80, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(6, 7, true, false, 1, 1, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(7, 3, true, false, 1, 1, 0x41, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(8, 3, true, false, 1, 1, 0x41, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(9, 3, true, false, 1, 1, 0x41, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(10, 22, true, true, 2, 1, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(11, 12, true, true, 3, 1, 0x03, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(12, 21, true, true, 3, 1, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(13, 21, true, true, 1, 1, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(14, 21, true, false, 1, 0, 0x01, "", 1, FILMS_GAMES),
		new FieldDescriptor(15, 21, true, true, 5, 1, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(16, 21, true, true, 1, 1, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(17, 13, true, true, 1, 1, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(18, 21, true, true, 5, 0, 0x01, "", 1, BOOKS_COMICS),
		new FieldDescriptor(19, 21, true, true, 5, 0, 0x01, "", 1, MUSIC_COMICS),
		new FieldDescriptor(20, 1, true, false, 1, 0, 0x80, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(21, 21, true, true, 1, 0, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(22, 2, true, false, 1, 0, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(23, 1, true, false, 1, 0, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(24, 2, true, false, 1, 0, 0x01, "", 1, FILMS_MUSIC),
		new FieldDescriptor(25, 14, true, true, 30, 0, 0x01, "", 1, MUSIC),
		new FieldDescriptor(26, 21, true, true, 3, 0, 0x01, "", 1, FILMS),
		new FieldDescriptor(27, 4, true, false, 1, 0, 0x01, "", 1, FILMS),
		new FieldDescriptor(28, 4, true, false, 1, 0, 0x01, "", 1, DEFAULT_MEMBERSHIP),
		new FieldDescriptor(29, 1, true, false, 1, 0, 0x01, "", 1, FILMS_MUSIC),
		new FieldDescriptor(99, 21, true, false, 1, 0, 0x01, "", 1, DEFAULT_MEMBERSHIP)
	};

	/** The fields in their first edit order. */
	public static final String defaultColumnList = "2,10,15,4,11,1,13,12,16,6,7,8,9,21,23,3,17,5,14,18,19,20,22,24,25,26,27,28,29,99";

	/** The five list-row slots: series, shelf, released, contributor, title. */
	public static final int[] defaultLayoutItems = new int[] {10, 1, 4, 15, 2};

	/** Grid cell per grid size: width dp, height dp, text size sp. */
	public static final int[][] gridSizes = new int[][] {
		{60, 90, 10}, {80, 120, 11}, {100, 150, 12}, {120, 180, 13}, {150, 225, 14}
	};

	/** Icons a yes/no field may show (drawable ids). */
	public static final int[] iconSet = new int[] {
		android.R.drawable.star_on, android.R.drawable.star_off, android.R.drawable.checkbox_on_background,
		android.R.drawable.checkbox_off_background, android.R.drawable.ic_menu_view, android.R.drawable.ic_menu_share,
		android.R.drawable.ic_menu_agenda, android.R.drawable.ic_menu_save, android.R.drawable.ic_delete,
		android.R.drawable.ic_input_add
	};

	/** Emoji a yes/no field may show (code points). */
	public static final int[] emojiSet = new int[] {
		0x2B50, 0x2705, 0x274C, 0x1F440, 0x1F4D6, 0x1F3AC, 0x1F3B5, 0x1F3AE, 0x1F4E6, 0x1F381,
		0x1F91D, 0x2764, 0x1F516, 0x1F4CC, 0x1F6D2
	};

	/** The fields a list column may show, by position. */
	public static final int[] FIELD_IDS = new int[] {2, 10, 15, 1, 4, 3, 11, 12, 13, 16, 6, 21, 22, 23, 14, 18, 19, 24, 25, 26, 29};

	/** The types a custom field may have, by position: text, long text, date, number, rating, yes/no, list, list with number, text with number, link. */
	public static final int[] TYPE_IDS = new int[] {11, 13, 1, 2, 7, 3, 21, 22, 14, 4};

	private FieldConstants() { }
}
