package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

/** Utility to read and write localised/language, and apply to views.
 * <p>Prior to application for use, the text is formatted:</p>
 * <p>{[r]}&nbsp;&nbsp;&nbsp; => \r</p>
 * <p>{[n]}&nbsp;&nbsp;&nbsp; => \n</p>
 * <p>{[t]}&nbsp;&nbsp;&nbsp; => \t</p>
 * <p>{[q]}&nbsp;&nbsp;&nbsp; => '</p>
 * <p>{[qm]}&nbsp;&nbsp;&nbsp; => ?</p>
 * <p>{[and]}&nbsp;&nbsp; => &</p>
 * 
 * <p>Records are split by the given record separator, fields by the given field separator.
 * Each record holds key, type and value fields; keys starting with __ are not loaded.</p>
 * 
 */

public class Language
{

	
	
	/** Cache of loaded translations, keyed by lowercase resource entry name. */
	private static HashMap<String,String> localisation = new HashMap<String,String>();
	/** Active language code. */
    public static String languageCode = "";
	

	/** Load the language file for the given tag into the translation cache.
	 * @param tag
	 * @return false if no tag given or on error, else true
	 */
	public static boolean loadLanguage(String tag, String recordSeparator, String fieldSeparator, String root)
	{
		// Cleared first, so an empty tag, a missing file or an error leaves no translations, and
		// every lookup falls back to the app resources.
		localisation.clear();

		try {
	
	        // no data required if no language set
	        if (tag.length() == 0)
	        	return false;
	
	        // read language file, as saved by app
	        File loc = FileCache.getFile(root, 
	        		"language_" + tag.toUpperCase() + ".dat");
	        // The file name uses the upper-cased tag, e.g. fr reads language_FR.dat. A missing
	        // file counts as success with nothing loaded, unlike an empty tag.
	        if (!loc.exists())
	        	return true;
	
			// read file
	        fileContent = FileCache.readTextFile(loc.getAbsolutePath());
			if (fileContent != null && fileContent.length() != 0)
			{
				// format the text string before applying, to cater for certain special values
				fileContent = fileContent.replace("{[r]}", "\r");
				fileContent = fileContent.replace("{[n]}", "\n");
				fileContent = fileContent.replace("{[t]}", "\t");
				fileContent = fileContent.replace("{[q]}", "'");
				fileContent = fileContent.replace("{[qm]}", "?");
				fileContent = fileContent.replace("{[and]}", "&");
	
				parseLanguageFile(recordSeparator, fieldSeparator);
			}
		} catch (Exception t) {
    		Logger.logDebug("Load Language", "error: " + t.getMessage());
    		return false;
    	}
    	finally {
    		// fileContent is a static buffer shared by all loading calls; it is always reset to
    		// null when a call ends.
    		fileContent = null;
    	}
        return true;
	}
	
	private static String fileContent = null;
	

	/** Get the language revision/update from the language file.
	 * @param languagetag
	 * @param recordSeparator
	 * @param fieldSeparator
	 * @param root
	 * @return
	 */
	public static String getUpdated(String languagetag, String recordSeparator, String fieldSeparator, String root)
	{
		// __ keys are skipped by parseLanguageFile, so they can only be read here.
		return findTaggedValue(languagetag, recordSeparator, fieldSeparator, root, "__updated", "");
	}

	/** Get the language title for the given tag.
	 * @param languagetag
	 * @param recordSeparator
	 * @param fieldSeparator
	 * @param root
	 * @return
	 */
	public static String getNameTranslation(String languagetag, String recordSeparator, String fieldSeparator, String root)
	{
		// Falls back to the lower-cased tag, e.g. FR gives fr.
		return findTaggedValue(languagetag, recordSeparator, fieldSeparator, root, "__name", languagetag.toLowerCase());
	}

	/** Find the given tag in the language file.
	 *
	 * @param languagetag
	 * @param recordSeparator
	 * @param fieldSeparator
	 * @param root
	 * @param tag
	 * @param defaultValue
	 * @return
     */
	private static String findTaggedValue(String languagetag, String recordSeparator, String fieldSeparator, String root, String tag, String defaultValue)
	{
		try {

	        if (languagetag.length() == 0)
	        	return defaultValue;

	        tag = tag.toLowerCase();

			File loc = FileCache.getFile(root,
		        		"language_" + languagetag.toUpperCase() + ".dat");
			if (!loc.exists())
				return defaultValue;

			// read start of file
			fileContent = FileCache.readTextPrefix(loc.getAbsolutePath(), 300);

			// Only the file head fetched with a limit of 300 is searched, so __ keys must sit near
			// the start of the file.
			if (fileContent == null || fileContent.length() == 0)
				return defaultValue;

			// format the text string before applying, to cater for certain special values
			fileContent = fileContent.replace("{[r]}", "\r");
			fileContent = fileContent.replace("{[n]}", "\n");
			fileContent = fileContent.replace("{[t]}", "\t");
			fileContent = fileContent.replace("{[q]}", "'");
			fileContent = fileContent.replace("{[qm]}", "?");
			fileContent = fileContent.replace("{[and]}", "&");

			int datalen = fileContent.length();
			Logger.logDebug("Load Language Tag", fileContent);
			int markerlen = ("" + recordSeparator).length();

			// start at first data value - xml
			int f = 0;
			if (fileContent.startsWith("<?xml"))
			{
				// After an XML header, reading starts just past its first >.
				f = fileContent.indexOf(">") + 1;
			}
			// read each entry
			while (f < datalen)
			{
				// read next non-empty row
				int e = fileContent.indexOf(recordSeparator, f + 1);
				// The search starts at f + 1, so a separator at f stays inside the row and is then
				// dropped as a marker field; f then moves past the separator found.
				if (e < 0)
					e = datalen;
				String row = fileContent.substring(f, e).trim();
				f = e + markerlen;
				if (row.length() == 0)
					continue;

				// skip any invalid row without fieldSeparators or enough values
				String[] subrow = StringUtils.split(row, fieldSeparator);
				if (subrow.length < 3)
					continue;

				// ignore marker at start
				int tagpos = (subrow[0].equalsIgnoreCase(recordSeparator)) ? 1 : 0;
				// A leading field equal to either separator is a marker and is skipped, so the key
				// starts after it.
				if (subrow[tagpos].equalsIgnoreCase(fieldSeparator))
					tagpos++;

				// not enough fields
				if (subrow.length < tagpos + 3)
					continue;

				String key = subrow[tagpos].toLowerCase().trim();
				Logger.logDebug("Load Language Tag", key);
				// Matches by prefix, so __name also matches a longer key starting with it; the
				// value is the third field, after key and type.
				if (key.startsWith(tag))
				{
					tagpos += 2;
					String value = subrow[tagpos].trim();
					return value;
				}
			}
			
		} catch (Exception t) {
    		Logger.logDebug("Load Language Tag", "error: " + t.getMessage());
    	}
    	finally {
    		fileContent = null;
    	}
        return defaultValue;
	}


	/** Save string content to localisation file.
	 * 
	 * @param tag 
	 * @param content
	 * @param root
	 * @return
	 */
	public static boolean saveLanguage(String tag, String content, String root)
	{
		try {
	    	// save to localisation file
	        File loc = FileCache.getFile(root, 
	        		"language_" + tag.toUpperCase() + ".dat");
	        return FileCache.writeTextFile(loc.getAbsolutePath(), content);
		} 
		catch (Exception t) { 
    		Logger.logDebug("Save Language", "error: " + t.getMessage());
		}
		return false;
	}

	
	/**Process contents of fileContent.
	 * <p>Rows are split by the record separator, fields by the field separator;
	 * each row holds key, type and value fields.</p>
	 * <p>Populate language values from these rows in memory for use to translate text components.</p>
	 * @param recordSeparator
	 * @param fieldSeparator
	 */
	private static void parseLanguageFile(String recordSeparator, String fieldSeparator)
	{
		int dlen = fileContent.length();
		int mlen = ("" + recordSeparator).length();

		// read each entry
		int f = 0;
		// xml header
		if (fileContent.startsWith("<?xml"))
		{
			f = fileContent.indexOf(">") + 1;
		}
		// read data
		while (f < dlen)
		{
			// read next non-empty row
			int e = fileContent.indexOf(recordSeparator, f + 1);
			if (e < 0)
				e = dlen;
			String row = fileContent.substring(f, e).trim();
			f = e + mlen;
			if (row.length() == 0)
				continue;
			
			// skip any invalid row without fieldSeparators or enough values
			String[] subrow = StringUtils.split(row, fieldSeparator);
			if (subrow.length < 3)
				continue;

			// ignore marker at start
			int k = (subrow[0].equalsIgnoreCase(recordSeparator)) ? 1 : 0;
			if (subrow[k].equalsIgnoreCase(fieldSeparator))
				k++;
			
			// not enough fields
			if (subrow.length < k + 3)
				continue;
			
			// Keys are lower-cased and joined to the type with nothing between, e.g. key Colors
			// and type [2] give colors[2], the key getArray looks up for index 2.
			String key = subrow[k].toLowerCase().trim();
			k += 1;
			String type = subrow[k].trim();
			k += 1;
			String value = subrow[k].trim();
			// ignore __ prefixed keys
			if (!key.startsWith("__"))
			{
				// append type suffix if present
				if (type.length() > 0)
					key = key + type;
				
				// skip duplicates
				if (!localisation.containsKey(key))
				{
					// keep raw values
		    		localisation.put(key, value);
				}
			}
		}
}

    // retrieve item resource, or item name with given language
    public static String getString(Resources res, int id)
    {
        // Lookups use the lower-cased resource entry name, e.g. app_name; the resource text is
        // used only when no translation is loaded.
        String name = getCachedString(res, id);
        if (name != null)
            return name;
        return res.getString(id);
    }

    // retrieve string array value if available in localisation hashmap
    public static String[] getArray(Resources res, int id)
    {
        // Each element is replaced separately, so untranslated elements keep their resource text.
        String[] ids = res.getStringArray(id);
        String name = res.getResourceEntryName(id).toLowerCase();
        for (int a = 0; a < ids.length; a++)
        {
            String key = name + "[" + a + "]";
            if (localisation.containsKey(key))
                ids[a] = localisation.get(key);
        }
        return ids;
    }

    // apply translated text and hint to the view with the given id
    public static void applyTranslations(Activity activity, int resourceId, int hintId, int contentId)
    {
        // Looks the view up in the activity's own hierarchy.
        applyToView(activity, null, resourceId, hintId, contentId);
    }

    // apply given language strings to given views.
    public static void applyToView(Activity activity, View thisview, int viewId, int hintId, int contentId)
    {
        View v = null;
        if (thisview != null)
            v = thisview.findViewById(viewId);
        else
            v = activity.findViewById(viewId);
        if (v == null)
            return;
        // hintId feeds setText and contentId feeds setHint. Button and EditText are TextViews, so
        // this block already applies to them as well.
        if (v instanceof TextView)
        {
            if (hintId != 0)
                ((TextView) v).setText(getTranslation(activity, hintId));
            if (contentId != 0)
                ((TextView) v).setHint(getTranslation(activity, contentId));
        }
        if (v instanceof Button)
        {
            if (hintId != 0)
                ((Button) v).setText(getTranslation(activity, hintId));
            if (contentId != 0)
                ((Button) v).setHint(getTranslation(activity, contentId));
        }
        if (v instanceof EditText)
        {
            if (contentId != 0)
            {
                ((EditText) v).setHint(getTranslation(activity, contentId));
                ((EditText) v).setContentDescription(getTranslation(activity, contentId));
            }
        }
        if (v instanceof RatingBar)
        {
            if (contentId != 0)
            {
                ((RatingBar) v).setContentDescription(getTranslation(activity, contentId));
            }
        }
    }

    // retrieve string array value if available in localisation hashmap
    public static String[] getTranslationsArray(Context context, int id)
    {
        // Without a context, the placeholder ???? is returned instead of a lookup.
        if (context == null)
            return new String[] {"????"};
        return getArray(context.getResources(), id);
    }

    // retrieve string value, translated if available in localisation hashmap
    public static String getTranslation(Context context, int id)
    {
        if (context == null)
            return "????";
        return getString(context.getResources(), id);
    }

    // try to fetch string for given resource id from localisation hashmap
    private static String getCachedString(Resources res, int key)
    {
        // getResourceEntryName throws for an unknown id, so only real resource ids may be passed.
        String name = res.getResourceEntryName(key).toLowerCase();
        if (!localisation.containsKey(name))
            return null;
        return localisation.get(name);
    }

}
