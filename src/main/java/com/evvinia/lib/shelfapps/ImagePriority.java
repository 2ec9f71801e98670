package com.evvinia.lib.shelfapps;

/** The priority the latest ordered image request got; ImageRequestTracker serves the highest first. */
public class ImagePriority {
	public static int counter = 0;
}
