/*
 * Sends each message through writeLog to up to three places: logcat when its level is at or below
 * logLevel, the shared listener callback at any level, and a per-day text file when fileLogging is
 * on and the caller did not ask to skip it. The show* methods first log the text, then show it as
 * a toast, long for notices and short otherwise, turning resource ids into text through Language.
 * Exceptions inside logging are caught, not thrown.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

/** Logging class.
 * <p>Logs to logcat, callback (for use by other log listeners) and file.</p>
 * 
 */

public class Logger
{

    /**
     * A call reaches logcat only if its level is at most this value: at the default 0 only verbose
     * and error calls get through, at 5 info and warning join them, and debug (10) needs 10 or
     * more.
     */
    static public int logLevel = 0;
    static public boolean fileLogging = false;
    static public SyncCallback listener = null;

    static public void logVerbose(String t, String m) {writeLog(t,m,0, false);}
    static public void logDebug(String t, String m) {writeLog(t, m, 10, false);}
    /**
     * Same level as logDebug, but kept out of the log file; logcat and the listener still see it.
     */
    static public void logDebugNoFile(String t, String m) {writeLog(t, m, 10, true);}
    static public void logInfo(String t, String m) {writeLog(t, m, 5, false);}
    static public void logWarning(String t, String m) {writeLog(t, m, 5, false);}
    static public void logError(String t, String m) {writeLog(t, m, 0, false);}

    private static void logToLogcat(String t, String m)
    {
    	try {
    		// Lines go out at debug priority whatever their level, under AppConfig.tag, or "DAH"
    		// when that is null.
    		String tg = AppConfig.tag == null ? "DAH" : AppConfig.tag;
    		Log.d(tg, t.toLowerCase() + " - " + m);
    	} catch (Exception ex) {
    	}
    }

    private static void logToFile(String t, String m)
    {
    	try {
    		
	    	// check external storage is writable
	        if (!FileCache.isExternalWritable())
	        	return;
	
	    	// check proceed with log to file
	    	if (AppConfig.tag == null)
	    		return;
	
	    	// get date and time
	    	Calendar cal = Calendar.getInstance();
	    	String date = "" + DateFormats.formatDate(cal);
	    	String time = "" + DateFormats.formatTime(cal);
	    	
	    	// format values as messagelog line
	    	String apptag = AppConfig.tag.toLowerCase().replace(" ", "");
	    	// One file per day: tag "My App" gives the folder myapp/logs under the external dir
	    	// and a file named by formatDate, and each line is time, tab, lowercased tag, tab,
	    	// message.
	    	String path = FileCache.getExternalDir() + apptag + File.separator + "logs" + File.separator;
	    	String logfile = (path + date + ".txt");
	    	String msg = time + "\t" + t.toLowerCase() + "\t" + m ;
	    	msg += "\n";
	
	    	FileCache.appendTextFile(logfile, msg);
    	
    	} catch (Exception t1) {
    	}
    }

    public static void writeLog(String t, String m, int level, boolean supressfilelog)
    {
    	
    	// log to logcat - if level allowed
    	if (level <= logLevel)
        {
            logToLogcat(t,m);
        }
    	
    	// log to callback (e.g. Views)
    	try {
	    	// The one shared listener has its level and message overwritten before each notify,
	    	// and it hears every call whatever logLevel is.
	    	if (listener != null)
	    	{
	    		listener.level = level;
	    		listener.message = t.toLowerCase() + " - " + m;
                listener.notifyListener();
	    	}
    	} catch (Exception p) { logToLogcat(t, "log callback error: " + p.getMessage()); }
    	
    	// log to file - if enabled
    	if (fileLogging && !supressfilelog)
    	{
	        logToFile(t, m);
    	}
    }

    public static void showToastForResource(Context context, int messageresource)
    {
        showMessageResource(context, messageresource, false);
    }

    public static void showToastForText(Context context, String msg)
    {
        showMessage(context, msg, false);
    }

    public static void showActivityToast(Activity activity, String msg)
    {
        showMessage(activity, msg, false);
    }

    public static void showActivityToastResource(Activity activity, int messageresource)
    {
        showMessageResource(activity, messageresource, false);
    }

    public static void showNoticeResource(Context context, int messageresource)
    {
        showMessageResource(context, messageresource, true);
    }

    public static void showNoticeText(Context context, String msg)
    {
        showMessage(context, msg, true);
    }

	private static void showMessageResource(Context context, int messageresource, final boolean big)
	{
		final String ostr = Language.getTranslation(context, messageresource);
        showMessage(context, ostr, big);
	}

    private static void showMessage(Context context, final String ostr, final boolean big)
    {
        // Shown messages are logged at level 0, so they reach logcat at any non-negative logLevel.
        writeLog("Message", ostr, 0, false);
        try {
            // An Activity posts the toast to its UI thread; any other context builds it on the
            // calling thread, preparing a Looper there first if that thread has none.
            if (context instanceof Activity)
            {
                Activity activity = (Activity)context;
                final Context cx = context;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        if (!big) {
                            Toast.makeText(cx, ostr, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(cx, ostr, Toast.LENGTH_LONG).show();
                        }
                    }

                });
            }
            else
            {
                // a thread may only prepare a looper once
                if (Looper.myLooper() == null)
                    Looper.prepare();
                if (!big) {
                    Toast.makeText(context, ostr, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(context, ostr, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception t) {
            Logger.logDebug("message", "error: " + t.getMessage());
        }
    }
}
