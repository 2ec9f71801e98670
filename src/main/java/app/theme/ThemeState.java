package app.theme;

/** Per activity: the theme index last applied to it (-1 before the first). */
public class ThemeState {
	public int appliedIndex = -1;
}
