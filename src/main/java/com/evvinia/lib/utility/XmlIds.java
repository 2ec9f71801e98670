/*
 * Resource ids for the two XML files, copied from R.xml.
 */
package com.evvinia.lib.utility;

public final class XmlIds {
    public static final int preferences = R.xml.preferences;
    public static final int provider_paths = R.xml.provider_paths;
}
