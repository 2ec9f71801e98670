package com.evvinia.lib.centraldata;

import android.content.Context;

/**
 * The work the scheduled alarm runs (AppActionService.runAlarmActions); true when it ran.
 */
public interface ActionHandler {
    boolean runAction(Context context);
}
