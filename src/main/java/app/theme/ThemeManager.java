/*
 * Tracks the current theme as an index into parallel arrays of names, style resources and dark
 * flags, and answers theme queries from them. When the index falls outside the arrays, it reads
 * the context's theme attributes instead. A state object passed in records which index was last
 * applied, and applyThemeIfChanged re-sets the context's style only when the global index has
 * moved. A theme switch restarts the activity from its own intent, and an optional bundle and one
 * in-memory state object per activity class carry over the restart.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import java.util.HashMap;

import com.evvinia.lib.utility.Logger;

/** Keeps track of the selected theme and restarts activities so that a theme change takes effect. */
public class ThemeManager {
        
	/**
	 * Keyed by activity class name, so two instances of the same class share one slot; entries
	 * stay until they are cleared or overwritten.
	 */
	private static HashMap<String, Object> activityStates = new HashMap<String, Object>();
	public static final String[] themeNames = {"Light", "Dark"};
	private static final int[] themeStyles = {R.style.MyTheme_Light, R.style.MyTheme_Dark};
	private static final boolean[] themeDarkFlags = {false, true};
	/**
	 * setTheme updates themeIndex and themeName together; assigning themeIndex directly leaves
	 * themeName unchanged.
	 */
	public static int themeIndex = 0;
	public static String themeName = themeNames[0];
	
	public static boolean isDarkTheme(Context ctx) {
		boolean ret;
		// An index beyond the known themes falls back to inspecting the background color; black is
		// used when that cannot be resolved, and black counts as dark.
		if (themeIndex >= themeDarkFlags.length) {
			ret = isDarkColor(resolveColor(ctx, android.R.attr.colorBackground, Color.BLACK));
		}
		else {
			ret = themeDarkFlags[themeIndex];
		}
		return ret;
	}
	
	/**
	 * Without a context, an unknown index is treated as light.
	 */
	public static boolean isDarkTheme() {
		if (themeIndex >= themeDarkFlags.length) {
			return false;
		}
		return themeDarkFlags[themeIndex];
	}
	
	/**
	 * Any channel above 180 makes the color light; otherwise the channel mean decides, and alpha
	 * is ignored. Example: 0xFF303030 gives r=g=b=48, mean 48 <= 100, so dark; 0xFF2040C8 has blue
	 * 200, so light.
	 */
	private static boolean isDarkColor(int color) {
		boolean ret = false;
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;

		if (b > 180 || r > 180 || g > 180) {
			ret = false;
		}
		else {
			int avg = (r + g + b) / 3;
			ret = avg <= 100;			
		}
		return ret;
	}
	
	public static int getDefaultTextColor(Context ctx) {
		return isDarkTheme(ctx) ? Color.WHITE : Color.BLACK;
	}

	
	/**
	 * Matching ignores case, so "dark" gives 1; a name that matches nothing, or null, gives 0, the
	 * first theme.
	 */
	public static int indexOfThemeName(String name) {
		int ret = 0;
		for (int i = 0; i < themeNames.length; i++) {
			if (themeNames[i].equalsIgnoreCase(name)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	public static int getThemeResource() {
		// An index past the style array falls back to the first style.
		return themeIndex >= themeStyles.length ? themeStyles[0] : themeStyles[themeIndex];
	}
	
	public static int resolveResourceId(Context ctx, int attr, int defaultResourceId) {		
		return resolveThemeResourceId(ctx.getTheme(), attr, defaultResourceId);
	}
	
	public static int resolveThemeResourceId(Resources.Theme ctx, int attr, int defaultResourceId) {
		TypedArray a = null;
		int resId = defaultResourceId;
		try {
			// The typed array is recycled in finally whether or not the lookup succeeds; on any
			// exception the default id is returned.
			a = ctx.obtainStyledAttributes(new int[] { attr });			
			resId = a.getResourceId(0, defaultResourceId);
		}
		catch (Exception ex) {
			Logger.logVerbose("get draw error", ex.getMessage());
			ex.printStackTrace();
		}
		finally {
			if (a != null) {
				a.recycle();
			}
		}
		return resId;
	}
	
	/**
	 * An out-of-range index throws when themeNames is read, before themeIndex is assigned, so both
	 * fields stay as they were.
	 */
	public static void setTheme(int themeIndex) {		
		themeName = themeNames[themeIndex];		
		ThemeManager.themeIndex = themeIndex;
		
		Logger.logVerbose("Theme", "set theme: " + themeName);
	} 
	    
    private static void saveState(Activity activity, Object state) {
    	clearSavedState(activity);
    	String key = activity.getClass().getName();            
        activityStates.put(key, state);
    }
    
    public static void clearSavedState(Activity activity) {
    	String key = activity.getClass().getName();
        if (activityStates.containsKey(key)) {         
            activityStates.remove(key);
        }
    }
    
    public static Object getSavedState(Activity activity) {
    	String key = activity.getClass().getName();
        if (activityStates.containsKey(key)) {         
        	return activityStates.get(key);
        }
        return null;
    }
    
    /**
     * The caller's bundle is nested under "theme_bundle_key" so that resolveBundleExtra can find
     * it in the restarted activity's intent. The state object is kept in memory, replacing any
     * earlier one for this activity class, and is read back with getSavedState.
     */
    public static void restartWithState(Activity activity, Bundle bundle, Object state) {
    	Bundle wrapper = new Bundle();                
        wrapper.putBundle("theme_bundle_key", bundle);
        saveState(activity , state);
        restartActivity(activity, wrapper);
    }
    
    public static void recreate(Activity activity) {        
    	restartActivity(activity, null);
    }
    
    public static Bundle resolveBundleExtra(Intent intent, Bundle bundle) {
        // A non-null bundle passed in, such as one the system saved, takes precedence over the one
        // carried in the intent.
        if (bundle == null && intent.hasExtra("theme_bundle_key")) {
            bundle = intent.getBundleExtra("theme_bundle_key");
        }
        return bundle;
    }
    
    public static void restartActivity(Activity activity, Bundle bundle) {   	    	    
    	
    	// Reuses the activity's current intent, so the restarted instance gets the same extras
    	// plus any added here.
    	Intent intent = activity.getIntent();
    	if (bundle != null) {
    		intent.putExtras(bundle);
    	}
    	    	    	
    	// Transitions are suppressed both before and after finish, and the intent carries the
    	// no-animation flag, so the restart shows no animation.
    	activity.overridePendingTransition(0, 0);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	activity.finish();
    	activity.overridePendingTransition(0, 0);
        
        activity.startActivity(intent);
    }
    
    public static Drawable getThemeDrawable(Context ctx, int attr, int resId) {
    	return getThemeDrawableFromTheme(ctx.getTheme(), attr, resId);
    }
    
    public static Drawable getThemeDrawableFromTheme(Resources.Theme ctx, int attr, int resId) {
    	Drawable drawable = null;
    	TypedArray a = null;
		try {
			a = ctx.obtainStyledAttributes(new int[] { attr });			
			// An attribute that resolves to nothing gives a null drawable, and that null is
			// returned; the resId fallback below is tried only when an exception is thrown.
			drawable = a.getDrawable(0);
		}
		catch (Exception ex) {
			Logger.logVerbose("get draw error", ex.getMessage());
			ex.printStackTrace();
			
			//if there is a fall back try it
			if (resId != 0) {
				drawable = ctx.getDrawable(resId);
			}
		}
		finally {
			if (a != null) {
				a.recycle();
			}
		}
    	return drawable;
    }
    
    public static int resolveColor(Context context, int colorAttr, int fallbackColorResId) {
        Resources.Theme theme = context.getTheme();        
        return resolveThemeColor(theme, colorAttr, fallbackColorResId);
    }
       
    public static int resolveThemeColor(Resources.Theme theme, int colorAttr, int fallbackColorResId) {
    	TypedArray a = null;
		try {
			a = theme.obtainStyledAttributes(new int[] { colorAttr });
			// The fallback is passed to getColor as a color value, not looked up as a resource;
			// the array is recycled after the return value is computed.
			return a.getColor(0, fallbackColorResId);
		}
		catch (Exception e) {
			return fallbackColorResId;
		}
		finally {
			if (a != null) {
				a.recycle();
			}
		}
        
    }

	public static boolean applyThemeIfChanged(ContextThemeWrapper activityThemeContext, ThemeState state) {
		boolean ret = false;
		// Returns true only when the global index differs from the one recorded in state, after
		// recording the new index and setting the context's style.
		if (state.appliedIndex != themeIndex) {
			ThemeManager.markThemeApplied(activityThemeContext, state);
			ret = true;
		
			Logger.logVerbose("Theme", "theme change detected");
		}
		return ret;
	}

	public static void markThemeApplied(ContextThemeWrapper activityThemeContext, ThemeState state) {
		state.appliedIndex = themeIndex;
		
		// With a null context, only the index is recorded.
		if (activityThemeContext != null) {
			activityThemeContext.setTheme(ThemeManager.getThemeResource());
		}		
	}	
}
