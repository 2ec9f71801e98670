package com.evvinia.lib.centraldata;

import java.util.regex.Pattern;

/**
 * Addresses of the app's server. Every URL is built from one base URL, the preference
 * "pref_server_url" (PREF_SERVER_URL) in the app's default preferences, read by AppPrefs.loadPrefs,
 * for example "http://127.0.0.1:8080/". No address is written in the code: while the preference
 * is unset the URLs are relative and every request fails as when offline.
 * Index 0/1 of the arrays is CloudSync.buildRequestUrl's webVer; both come from the same base.
 * A reply is "#OK#status#" followed by records joined by "$@R$", or "#ERR#error text".
 */
public class ServerConfig {
    public static final String PREF_SERVER_URL = "pref_server_url";

    public static String[] rootUrls;
    public static String[] controlUrls;
    public static String[] connectUrls;
    public static String[] helpUrls;
    public static final String[] fileTypes = {"php", "php"};
    public static final String helpMenuUrl = "{u:help}index.{u:type}?app={app}&mobile=1&ver={ver}";

    public static final Pattern errorPattern = Pattern.compile("^#ERR#(.*)", Pattern.DOTALL);
    public static final Pattern resultPattern = Pattern.compile("#OK#(\\w*)#");

    static {
        setBaseUrl("");
    }

    public static void setBaseUrl(String baseUrl) {
        String base = baseUrl == null ? "" : baseUrl.trim();
        if (base.length() > 0 && !base.endsWith("/")) {
            base += "/";
        }
        rootUrls = new String[]{base, base};
        controlUrls = new String[]{base, base};
        connectUrls = new String[]{base, base};
        helpUrls = new String[]{base + "help/{u:folder}", base + "help/{u:folder}"};
    }
}
