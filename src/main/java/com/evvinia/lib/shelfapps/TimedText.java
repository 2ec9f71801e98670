/*
 * Pairs a text with start and end times, both zero until set.
 */
package com.evvinia.lib.shelfapps;

public class TimedText {
   public String text = "";
   public long startTime = 0L;
   public long endTime = 0L;
}
