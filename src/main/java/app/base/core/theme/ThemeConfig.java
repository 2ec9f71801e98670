package app.base.core.theme;

/**
 * The screen the action bar's home button leads to; ShelfAppStart sets it before it opens that
 * screen.
 */
public class ThemeConfig {
	public static Class<?> homeActivity = null;
}
