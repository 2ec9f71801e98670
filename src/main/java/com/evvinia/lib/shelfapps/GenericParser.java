/*
 * Fetches a lookup page for one configured site and pulls field values out of it with the site's
 * regex rules, then saves them through storeValue. fetchPage either downloads a direct uri held in
 * options.suffix or runs searchAndDownload, which follows a chain of search rules from page to
 * page and ends in downloadFinalPage. Both paths set pageText and baseUri, and parse must run
 * after them because it reads pageText. parse narrows the page with applyFilter, runs extractField
 * for the title, image, description and field rules, and hands each value to saveField, saveUri or
 * saveHtmlField. Those end in saveValue, which reshapes the value by flag and field type;
 * seriesCount, textValues and durations carry state between saves until saveSorted writes the
 * collected entries.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.CursorUtils;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.HtmlUtils;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic page parser
 */
public class GenericParser extends BaseParser {
    /**
     * Directory part of the most recently requested uri, ending in '/', set by setBaseUri.
     * toAbsoluteUrl resolves relative links against it, so it must be set before any link is
     * saved. It stays empty until a page has been requested.
     */
    public String baseUri = "";
    /**
     * Site configuration: its flags, its per-shelf search uris in values, and its settings with
     * the title, image, description, search, button and field rules.
     */
    public RecordLine site = null;
    /**
     * Running series index passed to LookupHelper.parseAndApply. The constructor and parse reset
     * it, and saveValue raises it once per series entry.
     */
    protected int seriesCount = 0;
    /**
     * Field type 25 values collected by saveValue, indexed by save number. parse sizes the array
     * to the descriptor's step plus one and numbers saves from 1, so index 0 is not filled by
     * parse.
     */
    protected String[] textValues = new String[]{};
    /**
     * Durations kept parallel to textValues with the same indexing, so saveSorted can keep each
     * pair at the same sorted position.
     */
    protected String[] durations = new String[]{};

    /**
     * Only stores the options and the site; nothing is fetched until fetchPage is called.
     */
    public GenericParser(SearchOptions options, RecordLine site) {
        this.options = options;
        this.site = site;
        seriesCount = 0;
    }

    /*
     * Fetch the page for the current options
     */
    public String fetchPage(int retrypage, String uristring, ServerSession session) {
        // Cleared so that a failed branch below cannot return a page left over from an earlier
        // call.
        pageText = "";
        String encoding = null;
        // A null encoding leaves the choice to the fetch code; only the #UTF8# flag forces UTF-8.
        if (site.hasFlag("#UTF8#")) {
            encoding = "UTF-8";
        }
        boolean linked = false;
        //if we have an identifier use it and be done
        if ((options.suffix != null) && (options.suffix.length() > 0)) { //have direct data
            Logger.logDebug("GENERIC PARSE", "Directed download: " + options.suffix);
            linked = downloadFinalPage(options.suffix, options.title + "||" + options.subtitle, "D", retrypage, encoding, session);
        } else {
            // Null title or subtitle becomes "" so the length and equalsIgnoreCase calls below
            // cannot throw.
            if(options.title==null)
                options.title="";
            if(options.subtitle==null)
                options.subtitle="";
            Logger.logDebug("GENERIC PARSE","code/title: " + options.title + "/" + options.subtitle);
            // The title is searched first with cache tag "C". The subtitle is searched only when
            // that failed and it differs from the title ignoring case. Example: title "" and
            // subtitle "Dune" run only the subtitle search.
            if (options.title.length() > 0) {
                linked = searchAndDownload(options.title, false, retrypage, encoding, session, uristring);
            }
            if (!linked && (options.subtitle.length() > 0) && !options.subtitle.equalsIgnoreCase(options.title)) {
                // #TITLEQT# wraps the subtitle in double quotes before it is put into the search
                // uri.
                if (site.hasFlag("#TITLEQT#")) {
                    linked = searchAndDownload("\"" + options.subtitle + "\"", true, retrypage, encoding, session, uristring);
                }
                else {
                    linked = searchAndDownload(options.subtitle, true, retrypage, encoding, session, uristring);
                }
            }
        }
        //check if we have author!
        if ((site.typeId == 69) && (pageText != null)) {
            for (FieldRule rule : site.settings.fieldRules) {
                if (rule.hasFlag("#CHECKAUTHOR#")) {
                    String author = extractField(rule, pageText);
                    if ((author == null) || (author.length() == 0)) {
                        pageText = pageText.replaceAll("[<]tr[^>]*[>]\\s*[<]td", "<tr><td> </td><td");
                    }
                    break;
                }
            }
        }
        // The page is returned only when the download reported success; otherwise the result is
        // "", even if pageText holds text.
        if (linked)
            return pageText;
        return "";
    }

    /*
     * Look if we have a filter and apply it
     */
    protected void applyFilter() {
        {
            FieldRule rule = null;
            // The first button rule flagged #FILTER# is used. Without one, or when its pattern is
            // null or empty, the page is left as fetched.
            for (int f = 0; f < site.settings.buttonRules.length; ++f) {
                if (site.settings.buttonRules[f].hasFlag("#FILTER#")) {
                    rule = site.settings.buttonRules[f];
                    break;
                }
            }
            if (rule == null) {
                return;
            }
            String filter = null;
            if (rule.pattern == null) {
                return;
            }
            if (rule.pattern.length() == 0) {
                return;
            }
            // Code placeholders become the title. Any braces group that contains "code", such as
            // "{prefix code}", collapses to the title too.
            filter = StringUtils.normalize(rule.pattern);
            filter = StringUtils.insertCode(filter, options.title, true);
            //replace code along with all combinations of additional text preceding
            filter = filter.replaceAll("[{].*?code.*?[}]", options.title);
            Logger.logDebug("GENERIC", "Filter for " + filter);
            String excludeFilter = null;
            // ">><<" splits the pattern into an exclude part and a keep-after part. Without it,
            // the rule runs as a normal extraction, and a non-empty result replaces the whole
            // page.
            int p = filter.indexOf(">><<");
            if (p < 0) {
                filter = extractFromPage(rule);
                if ((filter != null) && (filter.length() > 0)) {
                    pageText = filter;
                }
                return;
            }
            excludeFilter = filter.substring(0, p);
            // The +4 skips the four-character separator. Example: "MENU>><<RESULTS" gives exclude
            // "MENU" and filter "RESULTS".
            filter = filter.substring(p + 4);
            //if we have filters.. obey them..
            //first cut out everything from the excluded part on (ie. remove the 'menu' section)
            Pattern pattern;
            try {
                // #LBL# leaves out DOTALL, so '.' stops at line breaks and matches stay within one
                // line. extractField applies the same rule.
                if (site.hasFlag("#LBL#")) {
                    pattern = Pattern.compile(excludeFilter, Pattern.CASE_INSENSITIVE);
                }
                else {
                    pattern = Pattern.compile(excludeFilter, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                }
            } catch (Exception e) {
                Logger.logInfo("GENERIC PARSE", "Pattern compile failed:" + e.getMessage());
                return;
            }
            Matcher m = pattern.matcher(pageText);
            // The page is cut at the start of the first exclude match; that match and everything
            // after it are dropped.
            if (m.find()) {
                pageText = pageText.substring(0, m.start());
            }
            //now keep everything after the last match of the filter
            try {
                if (site.hasFlag("#LBL#")) {
                    pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
                }
                else {
                    pattern = Pattern.compile(filter, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                }
            } catch (Exception e) {
                Logger.logInfo("GENERIC PARSE", "Pattern compile failed:" + e.getMessage());
                return;
            }
            // The loop keeps the end of the last match, and only text after it survives. With no
            // match p stays 0 and the page is unchanged.
            m = pattern.matcher(pageText);
            p = 0;
            while (m.find()) {
                p = m.end();
            }
            if (p > 0) {
                pageText = pageText.substring(p);
            }
        }
    }

    /*
     * Extract and combine all links
     */
    final static protected Pattern linkPattern = Pattern.compile("[<]a[^>]*[>](.*?)[<][/]a", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Collects the inner text of each anchor element, cleans it with cleanField and joins the
     * results with "; ". Semicolons inside a link become commas so "; " stays the only separator.
     * Example: "<a>X;Y</a> <a>Z</a>" gives "X,Y; Z". A value without anchors gives "".
     */
    protected String extractLinks(FieldRule rule, String fieldValue) {
        String result = "";
        Matcher matcher = linkPattern.matcher(fieldValue);
        while (matcher.find()) {
            if (result.length() > 0)
                result += "; ";
            result += cleanField(rule, matcher.group(matcher.groupCount()).replace(";", ","));
        }
        return result;
    }

    /*
     * Determine the base uri of the given uri
     */
    protected void setBaseUri(String siteUri) {
        // The query is cut at the first '?' only when that '?' is not the first character.
        baseUri = StringUtils.normalize(siteUri);
        //remove query from uri
        int p = baseUri.indexOf('?');
        if (p > 0)
            baseUri = baseUri.substring(0, p);
        //remove page from uri
        p = baseUri.lastIndexOf('/');
        if (p > 7)
            baseUri = baseUri.substring(0, p + 1);
        Logger.logDebug("GENERIC PARSE", "Set base uri: " + baseUri + " from " + siteUri);
    }

    /**
     * Turns a comma-separated list into a "; "-separated one. Tags become spaces, #AND# and #>SV#
     * turn "and" or '>' into commas, whitespace collapses, empty items are dropped, and semicolons
     * inside an item become commas. Example with #AND#: "Smith and Jones, Lee" gives "Smith;
     * Jones; Lee".
     */
    protected String joinCsv(FieldRule rule, String fieldValue) {
        //remove all html tags
        fieldValue = fieldValue.replaceAll("[<].*?[>]", " ");
        String combinedValue = "";
        String[] items;
        if (rule.hasFlag("#AND#")) {
            fieldValue = fieldValue.replaceAll("\\s*(and|And|AND)\\s*", " , ");
        }
        if (rule.hasFlag("#>SV#")) {
            fieldValue = fieldValue.replaceAll("[>]", " , ");
        }
        fieldValue = fieldValue.replaceAll("\\s{1,}", " ").trim();
        items = fieldValue.split("[,]");
        for (int i = 0; i < items.length; ++i) {
            if (items[i].trim().length() > 0) {
                if (combinedValue.length() > 0) {
                    combinedValue += "; ";
                }
                combinedValue += items[i].replace(";", ",").trim();
            }
        }
        return combinedValue;
    }

    /*
     * Extract value for a field on the page
     */
    protected String extractField(final FieldRule rule,final String fieldValue) {
        // A missing rule or an empty pattern gives "". A pattern that fails to compile further
        // down gives null instead.
        if (rule == null)
            return "";
        if (rule.pattern == null)
            return "";
        if (rule.pattern.length() == 0)
            return "";
        String expression = StringUtils.normalize(rule.pattern);
        // Unless the rule has #COMBINE#, the button rule named by combineWith (1-based) wraps the
        // expression in place of {field} or {text}. This repeats until a rule has combineWith 0.
        // Example: "<b>(.*?)</b>" inside "<div id=x>{field}" gives "<div id=x><b>(.*?)</b>".
        FieldRule base = rule;
        // check if we need to combine with another rule
        //   resolve rules back until one has no combine reference
        while ((base.combineWith > 0) && !rule.hasFlag("#COMBINE#")) {
            base = site.settings.buttonRules[base.combineWith - 1];
            expression = StringUtils.normalize(base.pattern.replace("{field}", expression).replace("{text}", expression));
        }
        // Code placeholder replacement, done the same way as in applyFilter.
        expression = StringUtils.insertCode(expression, options.title, true);
        //replace code along with all combinations of additional text preceding
        expression = expression.replaceAll("[{].*?code.*?[}]", options.title);
        Logger.logDebug("GENERIC PARSE", "Check '" + rule.fieldType + "' using " + expression);
        String useValue = fieldValue;
        //divide label in two according to ~~~
        //the part after ~~~ first selects the text that the part before is matched against
        int p = expression.indexOf("~~~");
        Pattern extraPattern = null;
        if (p > 0) {
            extraPattern = Pattern.compile(expression.substring(p + "~~~".length()), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            expression = expression.substring(0, p);
            Matcher m = extraPattern.matcher(useValue);
            if (!m.find()) {
                return "";
            }
            //if the selecting part starts with .* use its last group, else the whole match
            int g = 0;
            if (extraPattern.pattern().startsWith(".*")) {
                g = m.groupCount();
            }
            useValue = m.group(g);
        }
        //build pattern (insensitive)
        Pattern pattern;
        try {
            if (site.hasFlag("#LBL#")) {
                pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            }
            else {
                pattern = Pattern.compile(expression, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            }
        } catch (Exception e) {
            Logger.logInfo("GENERIC PARSE", "Pattern compile failed:" + e.getMessage());
            return null;
        }
        // Branch order: #UPLOADED#, then #COMBINE#, then #REP#, then a single match. The first
        // branch that applies returns, so flags read only by later branches have no effect.
        Matcher m = pattern.matcher(useValue);
        // Each non-blank match is an uploaded table, which uploadTable parses and saves directly.
        // "" is returned so the caller has nothing left to save.
        if (rule.hasFlag("#UPLOADED#")) {
            //get uploaded link directly
            while (m.find()) {
                String data = groupOf(rule, m);
                if (data.trim().length() == 0) {
                    continue;
                }
                uploadTable(data);
            }
            return "";
        }
        int count = 0;
        if (rule.hasFlag("#COMBINE#")) {
            return combineMatches(rule, m, useValue);
        }
        // #REP# joins all matches with "; ". Each match goes through the list transforms and
        // cleanField, but not #DECODE#, #HTTPQ#, #!()# or #![]#. #MAX10# is checked after #MAX5#,
        // so it wins when both are set. Items emptied by cleanField are always dropped.
        if (rule.hasFlag("#REP#")) {
            int maxCount = -1;
            if (rule.hasFlag("#MAX5#")) {
                maxCount = 5;
            }
            if (rule.hasFlag("#MAX10#")) {
                maxCount = 10;
            }
            String value = "";
            while (m.find()) {
                String data = groupOf(rule, m);
                if ((data.trim().length() == 0) && !rule.hasFlag("#BLANKS#")) {
                    continue;
                }
                if (rule.hasFlag("#NO;#")) {
                    data = data.replaceAll("\\s*[;]\\s*", " & ");
                }
                if (rule.hasFlag("#ANC#")) {
                    data = extractLinks(rule, data);
                }
                if (rule.hasFlag("#BR#")) {
                    data = joinBreaks(rule, data);
                }
                if (rule.hasFlag("#AMP#")) {
                    data = joinAmpersands(rule, data);
                }
                if (rule.hasFlag("#CSV#")) {
                    data = joinCsv(rule, data);
                }
                data = cleanField(rule, data);
                if (data.length() <= 0)
                    continue;
                if (value.length() > 0) {
                    value += "; ";
                }
                value += data;
                ++count;
                // Only kept items count toward the limit. Example: #MAX5# with 7 non-blank matches
                // joins the first 5.
                if (maxCount > 0) {
                    if (count >= maxCount) {
                        break;
                    }
                }
            }
            if (value.length() == 0) {
                Logger.logDebug("GENERIC PARSE", "Multi Match failed");
            }
            return value;
        }
        // Without #REP# only the first match is used.
        if (!m.find()) {
            Logger.logDebug("GENERIC PARSE", "Match failed");
            return "";
        }
        String value = groupOf(rule, m);
        // Decoding runs before every other transform, so the later flags see decoded text.
        if (rule.hasFlag("#DECODE#")) {
            value = StringUtils.decode(value);
        }
        if (rule.hasFlag("#HTTPQ#")) {
            p = value.lastIndexOf("http");
            if (p > 0) {
                Logger.logDebug("GENERIC PARSE", "extract http from query " + value + " @ " + p);
                value = value.substring(p);
                p = value.indexOf("&");
                if (p > 0) {
                    value = value.substring(0, p);
                }
                value = StringUtils.decode(value);
            }
        }
        // The non-greedy patterns remove each parenthesised or bracketed pair separately, then
        // trim.
        if (rule.hasFlag("#!()#")) {
            value = value.replaceAll("[(].*?[)]", "").trim();
        }
        if (rule.hasFlag("#![]#")) {
            value = value.replaceAll("[\\[].*?[]]", "").trim();
        }
        if (rule.hasFlag("#NO;#")) {
            value = value.replaceAll("\\s*[;]\\s*", " & ");
        }
        if (rule.hasFlag("#ANC#")) {
            value = extractLinks(rule, value);
        }
        if (rule.hasFlag("#BR#")) {
            value = joinBreaks(rule, value);
        }
        if (rule.hasFlag("#AMP#")) {
            value = joinAmpersands(rule, value);
        }
        if (rule.hasFlag("#CSV#")) {
            value = joinCsv(rule, value);
        }
        return value;
    }

    /**
     * Copies AppInit.shelfTitles in the same order with all whitespace removed. findFieldId strips
     * whitespace from header names too, so "Release Date" matches the label "ReleaseDate".
     */
    protected String[] getCleanedLabels() {
        int count = AppInit.shelfTitles.length;
        String[] label = new String[count];
        for (int i = 0; i < count; ++i) {
            label[i] = AppInit.shelfTitles[i].replaceAll("\\s{1,}", "");
        }
        return label;
    }

    /*
     * Join all items in a brs list (while cleaning each item, or the whole thing)
     */
    protected String joinBreaks(FieldRule rule, String fieldValue) {
        // Any <br...> tag splits the text. Each non-blank piece gets semicolons turned to commas,
        // is trimmed and cleaned, and the pieces are joined with "; ". Example: "A<br/>B;C<br>"
        // gives "A; B,C".
        String[] items = fieldValue.split("[<]br[^>]*[>]");
        String combinedValue = "";
        for (int i = 0; i < items.length; ++i) {
            if (items[i].trim().length() > 0) {
                if (combinedValue.length() > 0) {
                    combinedValue += "; ";
                }
                combinedValue += cleanField(rule, items[i].replace(";", ",").trim());
            }
        }
        return combinedValue;
    }

    /**
     * Null or empty input is returned as it is. A uri that starts with "http", in any case, counts
     * as absolute.
     */
    protected String toAbsoluteUrl(String uri) {
        if ((uri == null) || (uri.length() == 0)) {
            return uri;
        }
        //make if absolute if needed
        if (!uri.toLowerCase().startsWith("http")) {
            if (uri.startsWith("/")) { //from root
                int p = baseUri.indexOf('/', 9);
                if (p > 0) {
                    uri = baseUri.substring(0, p) + uri;
                }
                else {
                    uri = baseUri + uri;
                }
            }
            else { //from current
                uri = baseUri + uri;
            }
        }
        return uri;
    }

    /*
     * Parse an uploaded tab separated table (header line and value line) and save its fields
     */
    private boolean uploadTable(String data) {
        // One scratch rule serves every column. Its pattern "(.*)" takes values whole, and its
        // flags are rebuilt for each column. #NOSER# keeps saves of field type 2 from building
        // series entries.
        FieldRule rule = new FieldRule();
        data = CloudSync.unescapeSyncField(data);
        if (data.length() == 0) {
            return false;
        }
        // Only the first two lines count: the tab-separated headers and values. Later lines are
        // ignored, and fewer than two lines gives false.
        String[] item = data.split("\n");
        if (item.length < 2) //give up
        {
            return false;
        }
        String[] header = item[0].split("\t");
        String[] value = item[1].split("\t");
        String[] label = getCleanedLabels();
        rule.pattern = "(.*)";
        rule.fieldType = 0;
        // Headers and values are paired by position. Surplus columns on the longer line and empty
        // values are skipped.
        for (int i = 0; (i < header.length) && (i < value.length); ++i) {
            if ((value[i] == null) || (value[i].length() == 0)) {
                continue;
            }
            String fieldName = header[i].trim();
            rule.flags = "";
            rule.flags += "#NOSER#";
            // A trailing '#' marks a numeric field, which saveValue stores under the signed
            // priority. Dots before the '#' are removed, then a ".N" suffix sets the save index.
            // Example: "Track.3#" gives name "Track", index 3 and #NUM#, and "Pages.#" gives
            // "Pages" with index 1.
            if (fieldName.endsWith("#")) {
                rule.flags += "#NUM#";
                fieldName = fieldName.substring(0, fieldName.length() - 1);
                while (fieldName.endsWith(".")) {
                    fieldName = fieldName.substring(0, fieldName.length() - 1);
                }
            }
            int p = fieldName.lastIndexOf('.');
            int index = 1;
            if (p > 0) {
                try {
                    // A suffix that is not a number, or is below 1, falls back to index 1.
                    index = Integer.parseInt(fieldName.substring(p + 1));
                } catch (Exception e) {
                    index = 1;
                }
                if (index < 1) {
                    index = 1;
                }
                fieldName = fieldName.substring(0, p);
            }
            // A header name that maps to no field id, or to a disabled or special field, skips the
            // column.
            int fieldType = findFieldId(fieldName, label);
            rule.fieldType = fieldType;
            if (fieldType <= 0) {
                Logger.logDebug("GENERIC PARSE", "Skip Upload field: " + fieldName);
                continue;
            }
            // Field type 5 is saved with saveUri at index 1, whatever the parsed index. It is
            // saved even in exact mode, where every other type is skipped.
            if (fieldType == 5) {
                saveUri(rule, 1, value[i]);
                continue;
            }
            if (options.exact) {
                continue; //skip fill if we only want those above
            }
            FieldDescriptor field = AppInit.getFieldDescriptor(fieldType);
            if (field == null) {
                continue;
            }
            switch (field.type) {
                case 0: //special
                    break;
                case 13: //html
                    // HTML columns go in with replace false, while regular text columns go in with
                    // replace true.
                    saveHtmlField(rule, index, value[i], false);
                    break;
                default: //regular text
                    saveField(rule, index, value[i], true);
                    break;
            }
        }
        // True means the header and value lines were present, even if no column was saved.
        return true;
    }

    /*
     * Do a search for the code/title and download the resulting html page
     */
    private boolean searchAndDownload(String code, boolean quote, int retrypage, String encoding, ServerSession session, String preloadResult) {
        String uristring, cacheSuffix;
        boolean delay4 = false, webview = false;
        // Also clears the static LookupHelper.urlPrefix, which then holds the first cleaned search
        // page so that a repeated uri can reuse it.
        pageText = "";
        LookupHelper.urlPrefix = "";
        // A site without settings or search uris fails before any request is made.
        if ((site == null) || (site.settings == null) || (site.values == null) || (site.values.length == 0)) {
            return false;
        }
        // The search tag goes into every cache key, so title ("C") and quoted subtitle ("T")
        // searches keep separate cached pages.
        String searchedFor = "C";
        if (quote) {
            searchedFor = "T";
        }
        //for each item entered in configuration...
        uristring = StringUtils.normalize(site.values[0]);
        if (site.values.length > 0) {
            if ((site.values.length > (AppPrefs.shelfType - 1))) {
                uristring = site.values[AppPrefs.shelfType - 1];
            }
            uristring = StringUtils.normalize(uristring);
        }
        // #BASE64# on the search rule swaps the {code} placeholder for {code64}, but only for the
        // unquoted title search.
        if (site.settings.searchRule.hasFlag("#BASE64#") && !quote) {
            uristring = uristring.replace("{code}", "{code64}");
        }
        if (uristring.contains("{u:")) {
            uristring = CloudSync.buildRequestUrl(0, uristring);
        }
        //parse requested base uri, needed in case search result includes relative uri's
        setBaseUri(uristring);
        // When a preloaded file name is given and the file has text, that text becomes pageText
        // and urlSuffix. true is then returned with no search and no final download.
        if (!StringUtils.isEmpty(preloadResult)) {
            Logger.logInfo("GENERIC PARSER", "using pre loaded html: " + preloadResult);
            pageText = FileCache.readTextFile(preloadResult);
            if (!StringUtils.isEmpty(pageText)) {
                LookupHelper.urlSuffix = pageText;
                return true;
            }
        }
        // ======== get info on searches ============
        if (site.hasFlag("#WEBVIEW#")) { //use webview code
            webview = SearchSourceConfig.enabled;
            Logger.logDebug("generic parse", "webview enabled " + webview + " / " + (session != null));
            delay4 = true;
        }
        if (site.hasFlag("#SLEEP#")) {
            delay4 = true;
        }
        //rules that are actually parts of a SEARCH
        ArrayList<FieldRule> search = new ArrayList<FieldRule>();
        search.add(site.settings.searchRule);
        FieldRule preSearch = null;
        ArrayList<String> headers = new ArrayList<String>();
        for (FieldRule rule : site.settings.buttonRules) {
            if (rule.hasFlag("#SEARCH#")) {
                search.add(rule);
            }
            if (rule.hasFlag("#PRESEARCH#")) {
                preSearch = rule;
            }
            if (rule.hasFlag("#HEADER#")) {
                headers.add(rule.pattern);
            }
        }
        if (preSearch != null) {
            //fetch site root and extract pre-session
            pageText = LookupHelper.fetchUrl("", uristring.substring(0, uristring.indexOf("/", 9)), "", false, 20, false, encoding, false, (webview ? session : null), headers);
            Logger.logDebug("Info", "pre-loaded page");
            String session2 = extractFromPage(preSearch);
            if ((session2 != null) && (session2.length() > 0)) {
                uristring = uristring + "&" + session2;
            }
            //if we get a session.. we should wait too
            delay4 = true;
        }
        //repeat search while we have more
        String lastUri = "";
        // Each step fetches the current uri, cleans the page and uses its rule to extract the next
        // uri. When the loop ends, uristring names the final page. Steps whose rule has an empty
        // pattern are skipped without a request.
        for (int count = 0; count < search.size(); ++count) {
            FieldRule rule = search.get(count);
            if ((rule.pattern == null) || (rule.pattern.length() <= 0)) {
                continue;
            }
            if (delay4 && !webview) {
                StringUtils.sleep(1000L);
            }
            //uristring cleanup each search
            uristring = uristring.replace("{page}", "" + retrypage);
            cacheSuffix = site.typeId + "_search_" + searchedFor + "_" + retrypage + "_" + count;
            if (rule.hasFlag("#WEBVIEW#")) { //use webview code
                webview = SearchSourceConfig.enabled;
                delay4 = true;
            }
            if (rule.hasFlag("#SLEEP#")) {
                delay4 = true;
            }
            // When a step asks for the uri just used, the stored first search page is reused
            // instead of fetching again. This happens after a #S-OPT# fallback.
            if (uristring.equals(lastUri)) {
                pageText = LookupHelper.urlPrefix;
            }
            else {
                pageText = LookupHelper.fetchUrl(code, uristring, cacheSuffix, 20, site.hasFlag("#LONGERTIMEOUT#"), encoding, options.visible, webview ? session : null);
            }
            lastUri = uristring;
            // Fewer than 100 characters counts as no result, and the whole search fails.
            if (pageText.length() < 100) {
                Logger.logInfo("GENERIC PARSE", "No Search returned for " + code + "," + uristring);
                return false;
            }
            pageText = HtmlUtils.cleanPage(pageText);
            if (StringUtils.isEmpty(LookupHelper.urlPrefix)) {
                LookupHelper.urlPrefix = pageText;
            }
            // The extracted link is made absolute and normalized. An empty result fails the search
            // unless the rule has #S-OPT#, in which case the next step gets the same uri again.
            uristring = StringUtils.normalize(toAbsoluteUrl(extractFromPage(rule)));
            if (uristring.length() == 0) {
                if (!rule.hasFlag("#S-OPT#")) {
                    Logger.logInfo("GENERIC PARSE", "No Search matched");
                    return false;
                }
                else { // off base search-> try page again
                    uristring = lastUri;
                }
            }
            //if there is a http in the uri (looks like redirect page sometimes)
            if (!lastUri.equals(uristring)) {
                int p = uristring.lastIndexOf("http");
                if (p > 7) {
                    Logger.logDebug("GENERIC PARSE", "extract http from " + uristring + " @ " + p);
                    uristring = StringUtils.decode(uristring.substring(p));
                }
                Logger.logDebug("GENERIC PARSE", "Search uri: " + uristring);
            }
            // Cleared because the intermediate search pages are not kept; only the final download
            // fills pageText.
            pageText = "";
        }
        if (delay4 && !webview) {
            StringUtils.sleep(1000L);
        }
        // The session is passed on only in webview mode, and downloadFinalPage drops it again when
        // SearchSourceConfig is disabled.
        return downloadFinalPage(uristring, code, searchedFor, retrypage, encoding, webview ? session : null);
    }

    /*
     * Join items separated by ampersands
     */
    protected String joinAmpersands(FieldRule rule, String fieldValue) {
        //remove all html tags
        fieldValue = fieldValue.replaceAll("[<].*?[>]", " ");
        //get all items
        String[] items;
        if (rule.hasFlag("#AND#")) {
            fieldValue = fieldValue.replaceAll("\\s*(and|And|AND)\\s*", " & ");
        }
        fieldValue = fieldValue.replaceAll("\\s{1,}", " ").trim();
        items = fieldValue.split("[&]");
        String combinedValue = "";
        for (int i = 0; i < items.length; ++i) {
            if (items[i].trim().length() > 0) {
                if (combinedValue.length() > 0) {
                    combinedValue += "; ";
                }
                combinedValue += items[i].replace(";", ",").trim();
            }
        }
        return combinedValue;
    }

    /*
     * Strip out all tags from within a string
     */
    protected String stripTags(String value) {
        // Tags become spaces. Then any span from the "\*" marker to the "*\" marker, both passed
        // through StringUtils.quoteRegex, is blanked, and whitespace collapses. Example:
        // "<b>Dune</b>  (1965)" gives "Dune (1965)".
        value = value.trim().replaceAll("[<][^>]*[>]", " ");
        value = value.replaceAll(StringUtils.quoteRegex("\\*") + "(.*?)" + StringUtils.quoteRegex("*\\"), " ");
        value = value.replaceAll("\\s{1,}", " ");
        return value.trim();
    }

    /*
     * Remove styles and html tags and clean white space from whitespace and brs)
     */
    protected void saveHtmlField(FieldRule rule, int index, String value, boolean replace) {
        if (rule.hasFlag("#NOSAVE#")) {
            return;
        }
        // Whitespace, including newlines from the source, collapses first, so line breaks come
        // only from <br>, <br/> or <br /> tags, which become CRLF. cleanField in saveField then
        // runs on the result.
        value = value.replaceAll("\\s{1,}", " ");
        value = value.replaceAll("[<]br\\s*[/]?[>]", "\r\n");
        saveField(rule, index, value, replace);
    }

    /*
     * Download the final page in a search, and do some last minute corrections
     */
    protected boolean downloadFinalPage(String uristring, String code, String basecode, int retrypage, String encoding, ServerSession session) {
        String cacheSuffix;
        // Without SearchSourceConfig enabled, the page is always fetched as plain data.
        if (!SearchSourceConfig.enabled) {
            session = null;
        }
        uristring = StringUtils.normalize(uristring);
        //replace remaining values
        uristring = uristring.replace("{app}", "" + AppPrefs.shelfType).replace("{appD}", "" + (AppPrefs.shelfType + (AppConfig.isAltApp ? 10 : 0))).replace("{page}", "" + retrypage);
        // The cache key holds the site type, the search tag (C, T or D) and the page, so each
        // source of a download is cached separately.
        cacheSuffix = site.typeId + "_" + basecode + "_" + retrypage + "_" + "page";
        Logger.logDebug("GENERIC PARSE", "final download: " + (session == null ? "data" : "web") + " " + uristring);
        pageText = LookupHelper.fetchUrl(code, uristring, cacheSuffix, site.hasFlag("#FIXF#"), 40, site.hasFlag("#LONGERTIMEOUT#"), encoding, options.visible, session);
        // Fewer than 40 characters counts as failure. pageText is set to null, which fetchPage
        // checks for.
        if (pageText.length() < 40) {
            pageText = null;
            Logger.logInfo("GENERIC PARSE", "No page returned for " + uristring);
            return false;
        }
        //parse requested base uri
        setBaseUri(uristring);
        pageText = HtmlUtils.cleanPage(pageText);
        // The cleaned final page is also published through the static LookupHelper.urlSuffix.
        LookupHelper.urlSuffix = pageText;
        return true;
    }

    /*
     * Parse the primary label, and then each combined one (ie labels using the primary label)
     */
    @Override
    public Exception parse() {
        //parse to a single page (eg. remove lines that would confuse the primary..)
        applyFilter();
        seriesCount = 0;
        String value;
        // The arrays take one slot per save index up to the descriptor's step. saveValue drops
        // type 25 values whose index falls outside them.
        FieldDescriptor shelfData = AppInit.getFieldDescriptor(25);
        textValues = new String[shelfData.step + 1];
        durations = new String[shelfData.step + 1];
        //get title
        value = extractFromPage(site.settings.titleRule);
        // A page with no title stops parsing before anything is saved. null is returned in this
        // case too, the same as on success.
        if (value.length() == 0) {
            Logger.logInfo("GENERIC PARSE", "No data found");
            return null; //error..
        }
        // Exact mode skips the title, the description and all field rules except type 5; the image
        // is still saved.
        if (!options.exact) {
            saveField(site.settings.titleRule, 1, value, false);
        }
        //download url
        value = extractFromPage(site.settings.imageRule);
        if (value.length() > 0) {
            saveUri(site.settings.imageRule, 1, value);
        }
        if (!options.exact) {
            //extract the html block
            value = extractFromPage(site.settings.descriptionRule);
            if (value.length() > 0) {
                saveHtmlField(site.settings.descriptionRule, 1, value, false);
            }
        }
        // Each field rule is handled on its own. An exception is logged and the loop moves on to
        // the next rule.
        for (int i = 0; i < site.settings.fieldRules.length; ++i) {
            try {
                FieldRule rule = site.settings.fieldRules[i];
                if (rule.fieldType <= 0) {
                    continue;
                }
                if (options.exact && (rule.fieldType != 5)) {
                    continue;
                }
                value = extractFromPage(rule);
                if (value.length() == 0) {
                    continue;
                }
                String[] values = {value};
                // #MULTI# splits on ';' and saves the parts at indexes 1, 2 and so on. Example:
                // "A; B" saves "A" at 1 and "B" at 2. Types 5 and 28 go through saveUri instead of
                // saveField.
                if (rule.hasFlag("#MULTI#")) {
                    values = value.split(";");
                }
                for (int j = 0; j < values.length; ++j) {
                    if ((rule.fieldType == 5) || (rule.fieldType == 28)) {
                        saveUri(rule, j + 1, values[j].trim());
                    }
                    else {
                        saveField(rule, j + 1, values[j].trim(), true);
                    }
                }
            } catch (Exception e) {
                Logger.logVerbose("PARSER", "Error: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Type 25 values were only collected during saveField; they are written here, in sorted
        // order and only outside exact mode.
        if (!options.exact) {
            saveSorted(shelfData, textValues, durations);
        }
        return null;
    }

    /*
     * Save the collected shelf values and durations in sorted order
     */
    protected void saveSorted(FieldDescriptor shelfData, String[] textValues, String[] durations) {
        // Entries of textValues, including unset ones, are ranked by
        // ShelfTextParser.sortedIndices. The i-th ranked entry is stored at index i + 1 under the
        // descriptor's priority, and its duration at the same index under the signed priority, so
        // each pair stays together.
        if (textValues.length > 0) {
            List<String> list = new ArrayList<String>();
            int i, k;
            for(k=0;k<textValues.length;++k) {
                list.add(textValues[k]);
            }
            Integer[] keys= ShelfTextParser.sortedIndices(list);

            for(i=0;i<keys.length;++i) {
                int j=(int)keys[i];
                String text = textValues[j];
                storeValue(shelfData.priority, i + 1, text, true,false);
                text = durations[j];
                storeValue(shelfData.getSignedPriority(), i + 1, text, true,false);
            }
        }
    }

    /*
     * Cleanup for field
     */
    protected String cleanField(FieldRule rule, String value) {
        // Default cleanup strips tags and ignores the rule; callers pass the rule so an override
        // can clean by rule.
        return stripTags(value);
    }

    /*
     * Clean up and save a uri value
     */
    protected void saveUri(FieldRule rule, int num, String dataUri) {
        if (rule.hasFlag("#NOSAVE#")) {
            return;
        }
        // #!DATA# drops a uri that contains "data:", "data=" or their percent-encoded forms
        // "data%2c" or "data%3a", in any case.
        if (rule.hasFlag("#!DATA#") && ((dataUri.toLowerCase().contains("data:"))||(dataUri.toLowerCase().contains("data=")) ||(dataUri.toLowerCase().contains("data%2c")) ||(dataUri.toLowerCase().contains("data%3a")))) {
            return;
        }
        // Double and single quotes are stripped before the uri is made absolute against baseUri.
        dataUri = StringUtils.stripChar(StringUtils.stripChar(dataUri, "\""), "'");
        dataUri = toAbsoluteUrl(dataUri);
        // For field type 5, a uri that CursorUtils.isPlaceholderImage matches against the rule
        // pattern is not saved.
        if ((rule.fieldType == 5) && (CursorUtils.isPlaceholderImage(dataUri, rule.getPattern()))) {
            return;
        }
        Logger.logDebug("GENERIC PARSE", "Save URI: " + rule.fieldType + "=" + dataUri);
        //list entries carry the source id
        if(site.hasFlag("#LIST")  && (rule.fieldType==28)) {
                dataUri=""+site.sourceId + "[|-V-|]" + dataUri;
            }
        Logger.logDebug("GENERIC PARSE", "Save Uri: " + rule.fieldType + "/" + num + "=" + dataUri);
        storeValue(rule.fieldType,num,dataUri,true,false);
    }

    /*
     * Get value according to rule a from pagetext
     */
    protected String extractFromPage(FieldRule rule) {
        // Runs against the current pageText, which is null after a failed final download.
        return extractField(rule, pageText);
    }

    /*
     * Combine each match with the value the combined rule extracts from the text up to the next match
     */
    private String combineMatches(FieldRule rule, Matcher m, String fieldValue) {
        // combineWith is a 1-based index into the button rules; 0 or a number past the end gives
        // "".
        int combined = rule.combineWith;
        if ((combined < 1) || (combined > site.settings.buttonRules.length)) {
            Logger.logDebug("Generic Parse", "combined base not set");
            return "";
        }
        FieldRule cbRule = site.settings.buttonRules[combined - 1];
        // With no match, #PARSE# still runs one pass over the whole text with prefix "<p>", which
        // stripTags reduces to nothing. Without #PARSE# the result is "".
        boolean isgood = m.find();
        if (!isgood && !rule.hasFlag("#PARSE#")) {
            return "";
        }
        String data;
        String finalValue = "";
        // Each match opens a section that runs to the start of the next match, or to the end of
        // the text. The combined rule is extracted inside that section and prefixed with the
        // match's group and "-". Example: "Disc 1" at 0 and "Disc 2" at 100 in 180 characters give
        // sections [0,100) and [100,180), which yield "Disc 1-Intro;Disc 2-Outro".
        while (true) {
            int start = 0;
            int end = fieldValue.length();
            if (isgood) {
                data = groupOf(rule, m);
                start = m.start();
                isgood = m.find();
                if (isgood) {
                    end = m.start();
                }
            }
            else {
                data = "<p>";
            }
            // A section whose group is empty or null is skipped unless #NOPREFIX# is set.
            if (((data == null) || (data.length() == 0)) && !rule.hasFlag("#NOPREFIX#")) {
                if (isgood) {
                    continue;
                }
                break;
            }
            data = stripTags(data);
            if (data.length() > 0)
                data += "-";
            // #NUM# or #NOPREFIX# leave out the prefix, so only the section values remain.
            if (rule.hasFlag("#NUM#"))
                data = "";
            if (rule.hasFlag("#NOPREFIX#"))
                data = "";
            String base = extractField(cbRule, fieldValue.substring(start, end));
            base = cleanField(cbRule, base);
            if ((base.length() > 0) || rule.hasFlag("#BLANKS#")) {
                // When the combined rule has #MULTI# or #REP#, its "; "-joined result is split
                // again and each item gets the prefix. #NO;# turns those semicolons into " & "
                // first, so the whole result stays one item.
                if (!cbRule.hasFlag("#MULTI#") && !cbRule.hasFlag("#REP#")) {
                    if (finalValue.length() > 0)
                        finalValue += ";";
                    finalValue += data + base.trim();
                }
                else {
                    if (rule.hasFlag("#NO;#")) {
                        base=base.replaceAll("\\s*[;]\\s*", " & ");
                    }
                    String[] items = base.split(";");
                    for (int i = 0; i < items.length; ++i) {
                        base = items[i].trim();
                        if ((base.length() > 0) || rule.hasFlag("#BLANKS#")) {
                            if (finalValue.length() > 0)
                                finalValue += ";";
                            finalValue += data + base;
                        }
                    }
                }
            }
            if (isgood) {
                continue;
            }
            break;
        }
        return finalValue;
    }

    /*
     * Get the field ID matching a specific label
     */
    protected int findFieldId(String text, String[] label) {
        int result = 0;
        if ((text == null) || (text.length() == 0)) {
            return 0;
        }
        //detect specific id's
        int index = 0;
        // "@N" names field id N directly. A value after '@' that is not a number leaves index 0
        // and falls through to the label lookup.
        if (text.startsWith("@")) {
            try {
                index = Integer.parseInt(text.substring(1));
            } catch (Exception e) {
                index = 0;
            }
        }
        // Whitespace is removed and one trailing 's' is dropped. The text is then compared,
        // ignoring case, with labels from index 1 on, both as it is and with an 's' added.
        // Example: "Authors" matches a label "Author" or "Authors".
        if (index <= 0) {
            text = text.replaceAll("\\s{1,}", "");
            //trim s off end if plural
            if (text.endsWith("s")) {
                text = text.substring(0, text.length() - 1);
            }
            //guess back from label
            for (int c = 1; c < label.length; ++c) {
                if (text.equalsIgnoreCase(label[c]) || (text + "s").equalsIgnoreCase(label[c])) {
                    index = AppInit.columnIds[c];
                    break;
                }
            }
        }
        //nothing found
        if (index < 0) {
            return 0;
        }
        // Only an enabled field whose descriptor type is not 0 is returned. An index of 0 from a
        // failed lookup also reaches this check.
        FieldDescriptor shelfField = AppInit.getFieldDescriptor(index);
        //bogus/inactive fields result in false
        if ((shelfField.type == 0) || !shelfField.enabled) {
            return 0;
        }
        result = index;
        return result;
    }

    /*
     * Get the group selected by the rule (counted from the end when not positive)
     */
    protected String groupOf(FieldRule rule, Matcher m) {
        // A positive group is used as it is; 0 or a negative number counts back from the last
        // group. Example: with 3 groups, 0 gives group 3 and -1 gives group 2.
        if (rule.group > 0) {
            return m.group(rule.group);
        }
        return m.group(m.groupCount() + rule.group);
    }

    /*
     * Save a field value
     */
    protected void saveField(FieldRule rule, int num, String value, boolean replace) {
        // Uses the rule's own field type. saveValue may still store extra values under other
        // types.
        saveValue(rule, rule.fieldType, num, value, replace);
    }

    protected void saveValue(FieldRule rule, int fieldType, int num, String value, boolean replace) {
        if (rule.hasFlag("#NOSAVE#")) {
            return;
        }
        // Cleanup comes first, then the flag transforms in this fixed order, each working on the
        // previous one's output.
        value = cleanField(rule, value);
        //check for extras to pull/cleanup
        if (rule.hasFlag("#CASE#")) { //capitalize the first letter in every word
            value = ShelfTextParser.formatName(value.toLowerCase());
        }
        if (rule.hasFlag("#NODQ#")) { //remove double quotes
            value = value.replace("\"", "");
        }
        if (rule.hasFlag("#NODASH#")) {
            // Every '-' is removed and the gaps it leaves collapse to single spaces.
            value = value.replace("-", "").replaceAll("\\s{1,}", " ").trim();
        }
        if (rule.hasFlag("#SEPS#")) {
            // Every character other than a letter, digit, underscore or hyphen becomes a space,
            // and runs of spaces collapse.
            value = value.replaceAll("[^a-zA-Z0-9_\\-]", " ").trim().replaceAll("\\s{1,}", " ").trim();
        }
        if (rule.hasFlag("#.#")) {
            // Trailing spaces and dots are cut. Example: "Vol. 3.." gives "Vol. 3".
            value = value.replaceAll("\\s*[.]*$", "").trim();
        }
        // For type 2 with #YOOPSIE#, authors, a date and a client name are cut out of a combined
        // title. Authors are saved as type 15 and the date as type 4 at the same index. A found
        // client becomes the value that continues as type 2.
        if((fieldType==2)&&(rule.hasFlag("#YOOPSIE#"))) {
            String client=null;
            String authors=null;
            String date=null;
            // Authors come from "[by: ...]" first, then from "by ... (Author)". An empty capture
            // is ignored and the text is left in place.
            Matcher m=Pattern.compile("\\[\\s*by[:]\\s*([^]]*)]",Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
            if(m.find()) {
                authors=m.group(m.groupCount()).trim();
                if(authors.length()>0)
                    value=m.replaceFirst("");
                else
                    authors=null;
            }
            if(authors==null) {
                m=Pattern.compile("by\\s*(.*?)\\s*\\(Author\\)",Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
                if(m.find()) {
                    authors=m.group(m.groupCount()).trim();
                    if(authors.length()>0)
                        value=m.replaceFirst("");
                    else
                        authors=null;
                }
            }
            // A value that starts with '(' gives the text up to the first ')' as the client.
            if(value.startsWith("(")) {
                int idx=value.indexOf(')');
                if(idx>0) {
                    client=value.substring(1,idx).trim();
                    value=value.substring(idx+1);
                }
            }
            // Otherwise the first "[...]" group with content is the client. Failing that, the text
            // before the first '(' is used, when that '(' is not the first character.
            if(client==null) {
                m=Pattern.compile("\\[([^]]*)]",Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
                if(m.find()) {
                    client=m.group(m.groupCount()).trim();
                    if(client.length()>0)
                        value=m.replaceFirst("");
                    else
                        client=null;
                }
            }
            if(client==null) {
                int idx=value.indexOf('(');
                if(idx>0) {
                    client=value.substring(0,idx).trim();
                    value=value.substring(idx);
                }
            }
            //Involvement (on 12-Feb-16, Role (as Narrator))
            m=Pattern.compile("on\\s*([0-9]*-[A-Za-z]*-[0-9]*)",Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
            if(m.find()) {
                date=m.group(m.groupCount()).trim();
                if(date.length()>0)
                    value=m.replaceFirst("");
                else
                    date=null;
            }
            // When no "on d-Mon-y" date was found, the first hyphen-joined letters-digits-digits
            // group is taken and removed.
            if(date==null) {
                m=Pattern.compile("\\s*([A-Za-z]*-[0-9]*-[0-9]*)",Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
                if(m.find()) {
                    date=m.group(m.groupCount()).trim();
                    if(date.length()>0)
                        value=m.replaceFirst("");
                    else
                        date=null;
                }
            }
            // With no client found, the value is cut before "mass market" or "paperb", in any
            // case, when either appears past the start. Example: "Dune Paperback" gives "Dune".
            if(client==null) {
                int idx=value.toLowerCase().indexOf("mass market");
                if(idx>0) {
                    value=value.substring(0,idx).trim();
                }
                idx=value.toLowerCase().indexOf("paperb");
                if(idx>0) {
                    value=value.substring(0,idx).trim();
                }
            }
            // These nested calls use field types 15 and 4, so they never enter this branch again.
            if(authors!=null) {
                saveValue(rule,15,num,authors,replace);
            }
            if(date!=null) {
                saveValue(rule,4,num,date,replace);
            }
            if(client!=null) {
                value=client;
            }
        }
        // Contributor names are swapped according to AppInit.reverseContributors; type 19 names
        // are swapped with false.
        if (fieldType == 15) {
            value = ShelfTextParser.swapCommaName(value, AppInit.reverseContributors);
        }
        if (fieldType == 19) {
            value = ShelfTextParser.swapCommaName(value, false);
        }
        // Each type 10 value raises seriesCount and goes only to parseAndApply; nothing is stored
        // directly. Flags are checked in order , : ; -, so the last one set wins, and with no flag
        // the separator is null.
        if (fieldType == 10) {
            ++seriesCount;
            String separator = null;
            if (rule.hasFlag("#SERIES,#")) {
                separator = ",";
            }
            if (rule.hasFlag("#SERIES:#")) {
                separator = ":";
            }
            if (rule.hasFlag("#SERIES;#")) {
                separator = ";";
            }
            if (rule.hasFlag("#SERIES-#")) {
                separator = "-";
            }
            LookupHelper.parseAndApply(this, seriesCount, value, true, true, separator);
            return;
        }
        //remap agerating
        if (fieldType == 14) {
            value = ShelfTextParser.mapAgeRating(value);
        }
        //cleanup tags
        if (fieldType == 16) {
            value = ShelfTextParser.trimSeparators(value);
        }
        //if title we also build series shelf..
        if (fieldType == 2) {
            // On site type 69, a title containing "(ss" is blanked.
            if (site.typeId == 69) {
                if (value.contains("(ss")) {
                    value = "";
                }
            }
            //knock out all
            value = value.replaceAll("[\\[](.*?)[]]", "").trim();
            value = value.replaceAll("[(](.*?)[)]", "").trim();
            boolean noSer=false;
            // Text from the last '(' onward becomes the series after " ~ ", with ')' stripped.
            if (rule.hasFlag("#SERIES(#")) { //extract series from last () part
                // <title> (<series>)  -->   <title> ~ <series>
                int t = value.lastIndexOf('(');
                if (t > 0) {
                    value = value.substring(0, t).trim() + " ~ " + StringUtils.stripChar(value.substring(t + 1).trim(), ")").trim();
                }
                // With no '#' after that point, a trailing number gets a '#'. Example: "Dune ~
                // Saga 1" becomes "Dune ~ Saga #1".
                if ((t > 0) && (value.indexOf('#', t + 1) < 0)) {
                    int p = value.lastIndexOf(' ');
                    if ((p > 0) && (value.substring(p).matches("\\s*[0-9]*"))) {
                        String number = value.substring(p).trim();
                        value = value.substring(0, p) + " #" + number;
                    }
                }
                noSer=true;
                // The flag is added to the shared rule itself, so every later save with this rule
                // also uses the '~' separator.
                if (!rule.hasFlag("#SERIES~#")) rule.flags+="#SERIES~#";
            }
            // "Series: Title" is reordered around the first colon. Example: "Foundation: Prelude"
            // becomes "Prelude ~ Foundation".
            if(!noSer && rule.hasFlag("#S:T I#")) { //[Sname: volT, action, N]
                int t = value.indexOf(':');
                if (t > 0) {
                    value = value.substring(t + 1).trim() + " ~ " + value.substring(0, t).trim();
                }
                if ((t > 0) && (value.indexOf('#', t + 1) < 0)) {
                    int p = value.lastIndexOf(' ');
                    if ((p > 0) && (value.substring(p).matches("\\s*[0-9]*"))) {
                        String number = value.substring(p).trim();
                        value = value.substring(0, p) + " #" + number;
                    }
                }
                noSer=true;
                if (!rule.hasFlag("#SERIES~#")) rule.flags+="#SERIES~#";
            }
            // The text is split at the first space after '#'. Example: "Saga #2 Title" becomes
            // "Title ~ Saga #2". #HASH# is also added to the rule.
            if(!noSer && rule.hasFlag("#S I T#")) { //[Sname #N.x: volT]
                int t = value.indexOf('#');
                if (t > 0) {
                    t = value.indexOf(' ', t);
                }
                if (t > 0) {
                    value = value.substring(t + 1).trim() + " ~ " + value.substring(0, t).trim();
                }
                if (!rule.hasFlag("#SERIES~#")) rule.flags+="#SERIES~#";
                if(!rule.hasFlag("#HASH#")) rule.flags+="#HASH#";
            }
            // parseAndApply returns the title left after the series part is taken out. When that
            // equals the value ignoring case, no series was found and the count is rolled back.
            // Later flag lines override earlier ones, so #SERIES~# always means '~', and '~' is
            // also the default.
            if(!rule.hasFlag("#NOSER#")) {
                ++seriesCount;
                String separator = "~";
                if(rule.hasFlag("#SERIES-#")) separator="-";
                if(rule.hasFlag("#SERIES-F#")) separator="-";
                if(rule.hasFlag("#SERIES,#")) separator=",";
                if(rule.hasFlag("#SERIES:#")) separator=":";
                if(rule.hasFlag("#SERIES~#")) separator="~";
                String result=LookupHelper.parseAndApply(this, seriesCount, value, separator, rule.hasFlag("#SERIES-F#"), false,true,rule.hasFlag("#HASH#"));
                if (result.equalsIgnoreCase(value)) {
                    seriesCount--;  //made no change so let's remove the count
                }
                value=result;
            }
            // The resulting title is also stored as one more series entry.
            if(rule.hasFlag("#SERIESCOPY#")) { //store title as series also
                ++seriesCount;
                LookupHelper.parseAndApply(this, seriesCount, value, true, true, false);
            }
        }
        // The first date flag set decides the layout. Parts are put in year-month-day order, the
        // month goes through DateFormats.normalizeMonth, and "20" is put in front of a two-digit
        // year. Example with #M/D/Y#: "3/7/21" gives "2021-" + normalizeMonth("03") + "-07". A
        // wrong part count leaves the value for normalizeDate.
        if (fieldType == 4) {
            boolean good = false;
            if (rule.hasFlag("#M/D/Y#")) {
                //if date encoded as m/d/y
                String[] date = value.split("[/]");
                if (date.length != 3) { //do nothing?
                }
                else {
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[0]) + "-" + date[1];
                    good = true;
                }
            }
            else if (rule.hasFlag("#D/M/Y#")) {
                //if date encoded as d/m/y
                String[] date = value.split("[/]");
                if (date.length != 3) { //do nothing?
                }
                else {
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[0];
                    good = true;
                }
            }
            else if (rule.hasFlag("#M-D-Y#")) {
                //if date encoded as m-d-y
                String[] date = value.split("[\\-]");
                if (date.length != 3) { //do nothing?
                }
                else {
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[0]) + "-" + date[1];
                    good = true;
                }
            }
            else if (rule.hasFlag("#Y-M-D#")) {
                //if date encoded as y-m-d
                String[] date = value.split("[\\-]");
                if (date.length != 3) { //do nothing?
                }
                else {
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    if (date[2].length() == 1) {
                        date[2] = "0" + date[2];
                    }
                    if (date[0].length() == 2) {
                        date[0] = "20" + date[0];
                    }
                    value = date[0] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[2];
                    good = true;
                }
            }
            else if (rule.hasFlag("#D-M-Y#")) {
                //if date encoded as d-m-y
                String[] date = value.split("[\\-]");
                if (date.length != 3) { //do nothing?
                }
                else {
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    if (date[2].length() == 1) {
                        date[2] = "0" + date[2];
                    }
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[0];
                    good = true;
                }
            }
            else if (rule.hasFlag("#D M Y#")) {
                //if date encoded as d m y
                String[] date = value.split("\\s{1,}");
                if (date.length < 3) { // do nothing
                }
                else {
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[0];
                    good = true;
                }
            }
            else if (rule.hasFlag("#MD,Y#")) {
                //if date encoded as m d, y
                String[] date = value.replace(",", " ").split("\\s{1,}");
                if (date.length < 3) { // do nothing
                }
                else {
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[0]) + "-" + date[1];
                    good = true;
                }
            }
            else if (rule.hasFlag("#D,MY#")) {
                //if date encoded as d, m y
                String[] date = value.replace(",", " ").split("\\s{1,}");
                if (date.length < 3) { // do nothing
                }
                else {
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[0];
                    good = true;
                }
            }
            else if (rule.hasFlag("#DM,Y#")) {
                //if date encoded as d m, y
                String[] date = value.replace(",", " ").split("\\s{1,}");
                if (date.length < 3) { // do nothing
                }
                else {
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[0];
                    good = true;
                }
            }
            else if (rule.hasFlag("#M-Y#")) {
                //if date encoded as m-y
                String[] date = value.replace(",", " ").split("[\\-]");
                if (date.length < 2) { // do nothing
                }
                else {
                    if (date[1].length() == 2) {
                        date[1] = "20" + date[1];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    value = date[1] + "-" + DateFormats.normalizeMonth(date[0]);
                    good = true;
                }
            }
            else if (rule.hasFlag("#Y-M#")) {
                //if date encoded as y-m
                String[] date = value.replace(",", " ").split("[\\-]");
                if (date.length < 2) { // do nothing
                }
                else {
                    if (date[0].length() == 2) {
                        date[0] = "20" + date[0];
                    }
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    value = date[0] + "-" + DateFormats.normalizeMonth(date[1]);
                    good = true;
                }
            }
            else if (rule.hasFlag("#M Y#")) {
                //if date encoded as m y
                String[] date = value.replace(",", " ").split("\\s{1,}");
                if (date.length < 2) { // do nothing
                }
                else {
                    if (date[1].length() == 2) {
                        date[1] = "20" + date[1];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    value = date[1] + "-" + DateFormats.normalizeMonth(date[0]);
                    good = true;
                }
            }
            else if (rule.hasFlag("#D.MY#")) {
                //if date encoded as d.m y
                String[] date = value.replace(".", " ").split("\\s{1,}");
                if (date.length < 3) { // do nothing
                }
                else {
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[0];
                    good = true;
                }
            }
            else if (rule.hasFlag("#D/M-Y#")) {
                //if date encoded as d/m-y
                String[] date = value.replace("/", "-").split("[\\-]");
                if (date.length < 3) { // do nothing
                }
                else {
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[0];
                    good = true;
                }
            }
            else if (rule.hasFlag("#D./M./Y#")) {
                //if date encoded as d./m./y
                String[] date = value.replace("/", ".").replace(".", " ").split("\\s{1,}");
                if (date.length < 3) { // do nothing
                }
                else {
                    if (date[2].length() == 2) {
                        date[2] = "20" + date[2];
                    }
                    if (date[0].length() == 1) {
                        date[0] = "0" + date[0];
                    }
                    if (date[1].length() == 1) {
                        date[1] = "0" + date[1];
                    }
                    value = date[2] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[0];
                    good = true;
                }
            }
            else if (rule.hasFlag("#YMD#")) {
                //if date encoded as ymd
                if (value.length() != 8) { // do nothing
                }
                else {
                    String[] date = new String[3];
                    date[0] = value.substring(0, 4);
                    date[1] = value.substring(4, 6);
                    date[2] = value.substring(6, 8);
                    value = date[0] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[2];
                    good = true;
                }
            }
            else if (rule.hasFlag("#MMMYYDD#")) {
                //if date encoded as mmmyydd
                if (value.length() != 7) { // do nothing
                }
                else {
                    String[] date = new String[3];
                    date[1] = value.substring(0, 3);
                    date[0] = value.substring(3, 5);
                    date[2] = value.substring(5, 7);
                    if (date[0].length() == 2) {
                        date[0] = "20" + date[0];
                    }
                    value = date[0] + "-" + DateFormats.normalizeMonth(date[1]) + "-" + date[2];
                    good = true;
                }
            }
            // Values that no flagged layout handled are left to DateFormats.normalizeDate.
            if (!good) {
                value = DateFormats.normalizeDate(value);
            }
        }
        // Type 25 values are only collected into textValues and durations for saveSorted. Values
        // with an index outside the arrays are dropped.
        if (fieldType == 25) {
            //audio
            if(rule.hasFlag("#(DUR)#")) {
                // The text inside the last "(...)" becomes the duration, and the value is cut one
                // character before that '('. Example: "Chapter 1 (12:30)" gives duration "12:30"
                // and value "Chapter 1".
                int p=value.lastIndexOf("(");
                if(p>1) {
                    String time=value.substring(p+1).replace(")","").trim();
                    int q=value.lastIndexOf(")");
                    if(q>p) {
                        time=value.substring(p+1,q).replace(")","").trim();
                    }
                    value=value.substring(0,p-1).trim();
                    if((time.length()>0) && (num < durations.length)) {
                        durations[num] = time;
                    }
                }
            }
            // The first number times 60 plus the second becomes the duration. Example: "3, 20"
            // gives 200. If either part fails to parse, the result is 0 and nothing is stored.
            if (rule.hasFlag("#H,M#")) { //get minutes as hours, minutes
                int p = value.indexOf(",");
                if (p > 1) {
                    String min = value.substring(0, p).trim();
                    String sec = value.substring(p + 1).replace(")", "").trim();
                    long m = 0;
                    try {
                        m = 60 * Integer.parseInt(min) + Integer.parseInt(sec);
                    } catch (Exception e) {

                    }
                    if ((m > 0) && (num < durations.length)) {
                        durations[num] = "" + m;
                    }
                }
            }
            // With #NUM# the value is a duration, used only if no duration is set for that index
            // yet. Otherwise the value is normalized by normalizeVolume, and only the first value
            // for an index is kept.
            if (rule.hasFlag("#NUM#")) {
                if ((num < durations.length) && ((durations[num] == null) || (durations[num].length() == 0))) {
                    durations[num] = value;
                }
            }
            else {
                value = ShelfTextParser.normalizeVolume(value);
                if ((num < textValues.length) && ((textValues[num] == null) || (textValues[num].length() == 0))) {
                    textValues[num] = value;
                }
            }
            //these values are saved sorted later
            return;
        }
        // Same minutes-and-seconds conversion as for type 25, but here the total replaces the
        // value itself.
        if (rule.hasFlag("#H,M#")) { //get minutes as hours, minutes
            int p = value.indexOf(",");
            if (p > 1) {
                String min = value.substring(0, p).trim();
                String sec = value.substring(p + 1).replace(")", "").trim();
                long m = 0;
                try {
                    m = 60 * Integer.parseInt(min) + Integer.parseInt(sec);
                } catch (Exception e) {

                }
                if (m > 0) {
                    value = "" + m;
                }
            }
        }
        // The word "unknown", in any case, is saved as blank.
        if(fieldType==11) {
            if(value.equalsIgnoreCase("unknown"))
                value="";
        }
        //numeric values are saved under the signed priority field
        if (rule.hasFlag("#NUM#")) {
            // The descriptor of the target type supplies the signed priority field, and the value
            // is stored there with the same index and replace flag.
            fieldType = AppInit.getFieldDescriptor(fieldType).getSignedPriority();
            Logger.logDebug("GENERIC PARSE", "Save Num Field: " + fieldType + "=" + value);
            storeValue(fieldType, num, value, replace,false);
        } else {
            Logger.logDebug("GENERIC PARSE", "Save Field: " + fieldType + "/" + num + "=" + value + " *" + replace);
            storeValue(fieldType, num, value, replace,false);
        }
    }
}
