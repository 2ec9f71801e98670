/*
 * Looks up item details on configured web sources and collects every parsed value as a row of
 * field id, index and text in a MatrixCursor. buildCursor builds the wanted-field tokens for the
 * search mode, gets an ordered source list from selectParsers, and runs each source through the
 * generic page parser or a specialized fetch-and-parse helper, dropping fields from the wanted
 * list as they are found. startListUpdate walks stored items on a background thread and passes
 * each one to ShelfDialogs.saveItemFields. The static lookupId is shared by all of these: starting
 * a request increments it, and running loops stop once their callback's requestId no longer
 * matches. Every network read goes through fetchUrl, which keeps one cached response per cache id
 * in the static webCache.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.Html;

import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.NetUtils;
import com.evvinia.lib.utility.PathUtils;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class LookupHelper {

	  public static boolean verbose = false;

	  /**
	   * Id of the newest request; background loops compare their callback's requestId with it, and
	   * a requestId of 0 in buildCursor or runGenericLookup is never treated as cancelled.
	   */
	  public static long lookupId = 0;

	  // cache of fetched web pages
	  private static boolean webCacheEnabled = false;
	  /**
	   * Maps a cache id to {stamp, body}, read and written only by fetchUrl from whatever thread
	   * calls it; each id holds one response, so fetching a new code under the same id replaces
	   * the old body.
	   */
	  public static HashMap<String, String[]> webCache = new HashMap<String, String[]>();

	  public static String urlPrefix = "";
	  public static String urlSuffix = "";

	  /**
	   * Picks the items to refresh on the calling thread and does the lookups on a new thread,
	   * reporting progress through callback; returns without notifying when context or items is
	   * null.
	   */
	  public static void startListUpdate(final Context context, final ImageLoader imageHelper,
	      long listId, Cursor items, final boolean forceAllItems, final SyncCallback callback,
	      final boolean fullUpdate, final ServerSession session) {

	    if (context == null) {
	      return;
	    }
	    if (items == null) {
	      return;
	    }

	    imageHelper.ordered = true;
	    AppInit.setLookupActive(false);

	    // Taking a fresh id here also makes any earlier list update, or any buildCursor whose
	    // filter carries a positive requestId, stop at its next check.
	    callback.requestId = ++lookupId;
	    callback.errorMessage = null;

	    // Offline: the listener is told once with a translated message and no thread is started.
	    if (!AndroidHelper.isOnline(context)) {
	      callback.message =
	          Language.getTranslation(context, ShelfAppResourceIds.error_no_connection);
	      callback.notifyListener();
	      return;
	    }

	    int colUniqueId = items.getColumnIndex("_id");
	    int colCode = items.getColumnIndex("code");
	    int colTitle = items.getColumnIndex("_title");

	    final ArrayList<Long> lstLongs = new ArrayList<Long>();
	    final ArrayList<String> lstStrings = new ArrayList<String>();
	    final ArrayList<String> lstStrings2 = new ArrayList<String>();

	    // Values are copied into three parallel lists so the thread never reads the cursor; index
	    // i of each list describes the same item.
	    boolean eof = !items.moveToFirst();
	    while (!eof) {
	      String code = items.getString(colCode);
	      String title = items.getString(colTitle);

	      // "empty ones": a title that is still the code, or one without a letter or digit
	      boolean canProcess = (forceAllItems || title.equalsIgnoreCase(code) || !StringUtils.hasText(title));
	      if (canProcess) {
	        lstLongs.add(items.getLong(colUniqueId));
	        lstStrings.add(code);
	        lstStrings2.add(title);
	      }
	      eof = !items.moveToNext();
	    }

	    // The thread works only on the copied lists, so the caller may close items once this
	    // method returns.
	    new Thread(new Runnable() {

	      public void run() {
	        // Saved so the finally block can put back the caller's code after each item has set it
	        // to 10151.
	        final int progress = callback.code;
	        try {
	          Logger.logDebug("LOOKUP LIST", "start");
	          for (int i = 0; i < lstLongs.size(); i++) {
	            // Checked before every item; returning here still runs the finally block, so the
	            // listener gets a last notification with the code restored.
	            if (callback.requestId != lookupId) {
	              Logger.logDebug("LOOKUP LIST", "stopping, calling id mismatch");
	              return;
	            }
	            Long id = lstLongs.get(i);
	            String code = lstStrings.get(i);
	            // Items whose code is null, empty or "0" are skipped without a progress notice.
	            if (code == null || code.length() == 0 || code.equalsIgnoreCase("0")) {
	              continue;
	            }
	            String title = lstStrings2.get(i);

	            Logger.logDebug("LOOKUP LIST", id + ": " + code);

	            Uri itemToChange = ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);

	            // A fresh callback per item collects that item's lookup result, which clearCursor
	            // releases once the item is saved.
	            SyncCallback subCallback = new SyncCallback(0, 0, code, null);
	            callback.text = title;
	            callback.code = 10151;
	            callback.notifyListener();

	            ShelfDialogs.saveItemFields(
	                context,
	                imageHelper,
	                code,
	                title,
	                itemToChange,
	                true,
	                subCallback,
	                false,
	                id,
	                fullUpdate,
	                session);

	            clearCursor(subCallback);

	          }
	        } catch (Exception e) {
	          callback.errorMessage = e.getMessage();
	          Logger.logDebug("LOOKUP LIST", "general error: " + e.getMessage());
	        } finally {
	          Logger.logDebug("LOOKUP LIST", "finish");
	          callback.code = progress;
	          callback.notifyListener();
	        }
	      }
	    }, "Async List Update").start();

	  }

	  /**
	   * Runs buildCursor on a new thread; the listener finds the result in filter.data, which
	   * buildCursor sets.
	   */
	  public static void lookupInBackground(SearchOptions search) {
	    final SearchOptions searchData = search;
	    new Thread(new Runnable() {

	      public void run() {
	        LookupHelper.buildCursor(searchData);
	        // filter can still be null here when buildCursor returned early for a search without
	        // code, title or suffix.
	        if (searchData.filter != null) {
	          searchData.filter.notifyListener();
	        }
	      }
	    }, "Lookup Info: " + search.title).start();

	  }

	  /**
	   * Returns a cursor of (column_id = field id, column_index = index, value_text = text) rows;
	   * the same cursor is also placed in search.filter.data.
	   */
	  public static MatrixCursor buildCursor(SearchOptions search) {

	    AppInit.setLookupActive(false);
	    MatrixCursor cursor = new MatrixCursor(new String[] { "column_id", "column_index", "value_text" });

	    if (search.title == null || search.title.equalsIgnoreCase("0")) {
	      search.title = "";
	    }
	    if (search.subtitle == null) {
	      search.subtitle = "";
	    }

	    // must have either code or title
	    if (search.title.length() == 0 && search.subtitle.length() == 0) {
	      if (search.suffix == null || search.suffix.length() == 0) {
	        Logger.logInfo("INFO", "no code/title");
	        return cursor;
	      }
	    }

	    // While the flag is false, visible is forced off, and the specialized helpers below
	    // receive it as canUseCache, so they skip the web cache.
	    if (!webCacheEnabled) {
	      search.visible = false;
	    }

	    search.title = search.title.trim().toLowerCase();
	    search.subtitle = search.subtitle.trim();

	    // An empty title after trimming means a title-only lookup, which makes selectParsers keep
	    // only sources flagged for title search.
	    boolean nocodeLookup = search.title.length() == 0;
	    String query = PathUtils.sanitize(search.title, true);

	    // Without a caller callback a local one with requestId 0 is used, so the cancellation
	    // checks never fire and hidden is cleared, so no progress notifications are sent. With
	    // one, enabled takes a new id and cancels older requests; otherwise the callback joins the
	    // current id.
	    if (search.filter == null) {
	      search.filter = new SyncCallback(0, 0, null, null);
	      search.filter.requestId = 0;
	      search.hidden = false;
	    } else {
	      if (search.enabled) {
	        ++lookupId;
	      }
	      search.filter.requestId = lookupId;
	    }
	    if (search.filter.text == null || search.filter.text.length() == 0) {
	      search.filter.text = search.title;
	    }
	    search.filter.message = null;
	    search.filter.data = cursor;

	    // The progress code is set to 10151 during the loop when hidden is true; this value is put
	    // back before returning.
	    int startProgressHandling = search.filter.code;

	    // provide descriptive instructions to parse site
	    String flag = "";
	    List<String> wantedFields = new ArrayList<String>();
	    // Exactly one mode applies, checked in this order: ascending, exact, isMarked, then the
	    // default. flag is used by selectParsers to drop generic sources whose flagText lacks it;
	    // wantedFields holds the "#COL=n#" tokens that sources must offer.
	    if (search.ascending) {
	      flag = "#ISBNLOOKUP#";
	      wantedFields.clear();
	      wantedFields.add("#COL={col}#".replace("{col}", "11"));
	    } else if (search.exact) {
	      // images
	      flag = "#COL={col}#".replace("{col}", "5");
	      wantedFields.clear();
	      wantedFields.add("#COL={col}#".replace("{col}", "5"));
	      // Unless locked, "#MULIMAGES#" makes setField accept only field 5 and overwrite earlier
	      // values of it.
	      if (!search.locked) {
	        wantedFields.add("#MULIMAGES#");
	      }
	    }

	    else if (search.isMarked) {
	      flag = "#LIST";
	      wantedFields.clear();
	      wantedFields.add("#COL={col}#".replace("{col}", "2"));
	      wantedFields.add("#COL={col}#".replace("{col}", "5"));
	      wantedFields.add("#COL={col}#".replace("{col}", "10"));
	      wantedFields.add("#COL={col}#".replace("{col}", "15"));
	      wantedFields.add("#COL={col}#".replace("{col}", "17"));
	      wantedFields.add("#COL={col}#".replace("{col}", "11"));
	      wantedFields.add("#COL={col}#".replace("{col}", "28"));
	    } else {
	      // fields
	      for (Integer iF : FieldIds.allFieldIds) {
	        FieldDescriptor srcField = AppInit.getFieldDescriptor(iF);
	        if (srcField.enabled) {
	          // Example: with selectedIds containing 2, "#COL=2#" is left out, so no source is
	          // asked for field 2.
	          if (search.selectedIds == null || !search.selectedIds.contains(iF)) {
	            wantedFields.add("#COL={col}#".replace("{col}", "" + iF));
	          }
	        }
	      }
	    }

	    // In the default mode with nothing wanted, "::" is stored as the message; the loop still
	    // runs, but generic sources are then skipped because no token matches.
	    if (wantedFields.size() == 0) {
	      if (!search.ascending && !search.exact && !search.isMarked) {
	        search.filter.message = "::";
	      }
	    }

	    // targets keeps every field id found across sources; found is filled by the parsers
	    // through setField and is cleared only in ascending mode.
	    ArrayList<Integer> targets = new ArrayList<Integer>();
	    ArrayList<Integer> found = new ArrayList<Integer>();

	    ArrayList<RecordLine> parsers = selectParsers(search, nocodeLookup, flag, wantedFields);

	    Logger.logDebug("INFO", "checking parse * " + parsers.size());
	    boolean canProcess = true;
	    for (RecordLine parser : parsers) {
	      // Sources from selectParsers were already filtered on pcDelete, except search.owner,
	      // which is returned as given.
	      if (parser.pcDelete) {
	        continue;
	      }

	      // callback task listener has been cancelled
	      if (search.filter.requestId > 0 && search.filter.requestId != lookupId) {
	        Logger.logDebug("lookup stopping", "callback changed");
	        break;
	      }
	      // In the default and list modes, a source marked showIfNothing runs only while nothing
	      // has been found yet.
	      if (!search.ascending && !search.exact) {
	        if (parser.showIfNothing && found.size() > 0)
	          continue;
	      }
	      if (search.exact && search.locked && wantedFields.size() == 0) {
	        break;
	      }

	      // only lookup wanted fields for the targetType
	      List<String> fields = new ArrayList<String>();
	      // Non-generic sources always run; a generic one needs a wanted token inside its
	      // flagText. The closing "#" of each token keeps "#COL=1#" from matching inside
	      // "#COL=15#".
	      boolean canLookup = !parser.generic;
	      for (String s : wantedFields) {
	        fields.add(s);
	        // field specified in config
	        if (parser.flagText.contains(s)) {
	          canLookup = true;
	        }
	      }
	      if (!canLookup) {
	        Logger.logVerbose("INFO",
	            "skip parser: " + parser.displayType + " = (no fields to check)");
	        continue;
	      }

	      try {
	        canProcess = true;
	        if (search.ascending) {
	          Logger.logInfo("INFO", "Start isbn lookup: " + parser.displayType);
	          // found is reset per source here, so after the removal loop below only fields from
	          // this source count; once "#COL=11#" is found the wanted list is empty and the loop
	          // stops.
	          found.clear();
	          GenericParser genericParser = new GenericParser(search, parser);
	          canProcess = runGenericLookup(genericParser, cursor, found, fields);
	        }

	        // direct search for media
	        else {
	          Logger.logInfo("INFO", "Start lookup: " + parser.displayType);
	          if (parser.generic) {
	            GenericParser genericParser = new GenericParser(search, parser);
	            canProcess = runGenericLookup(genericParser, cursor, found, fields);
	          }
	          // specialized parsers
	          else {
	            // Type ids 3, 4, 11 and 13 go to the helpers below using the source's first value
	            // as the URL; any other non-generic type gets canProcess false, which is only
	            // logged.
	            if (parser.typeId == 3) {// goodreads xml lookup
	              canProcess = lookupGoodreads(query, cursor, found, fields, StringUtils.cleanUrl(parser.values[0]), search.visible);
	            } else if (parser.typeId == 4) {// gg books
	              canProcess = lookupGgBooks(query, cursor, found, fields, StringUtils.cleanUrl(parser.values[0]), parser.hasColorFive, search.visible);
	            } else if (parser.typeId == 11) {// book deposit
	              canProcess = lookupBookDeposit(query, cursor, found, fields, StringUtils.cleanUrl(parser.values[0]), search.visible);
	            } else if (parser.typeId == 13) {// polstore html
	              canProcess = lookupPolStore(query, cursor, found, fields, StringUtils.cleanUrl(parser.values[0]), search.visible);
	            } else {
	              canProcess = false;
	            }
	          }
	        }

	        if (!canProcess) {
	          Logger.logVerbose("INFO", "lookup Failed: " + parser.displayType);
	        }
	        if (search.hidden) {
	          search.filter.code = 10151;
	          search.filter.notifyListener();
	        }
	        // direct search - continue to next site if the following fields are unresolved
	        if (search.isMarked || search.exact) {
	          continue;
	        }
	        // remove parsed fields from the wanted list
	        for (int j = 0; j < found.size(); j++) {
	          Integer targ = found.get(j);
	          if (!targets.contains(targ)) {
	            targets.add(targ);
	          }

	          // after high priority field is found, target the following priorities
	          FieldDescriptor targField = AppInit.getFieldDescriptor(targ);
	          if (targField != null) {
	            if (targField.isNumberType()) {
	              if (!targets.contains(targField.getSignedPriority())) {
	                continue;
	              }
	            }
	          }
	          wantedFields.remove("#COL={col}#".replace("{col}", "" + targ));
	        }

	        if (wantedFields.size() == 0) {
	          Logger.logInfo("INFO", "end lookup: all fields located");
	          break;
	        }
	      } catch (Exception e) {
	        Logger.logVerbose("INFO", "lookup Error: " + parser.displayType + " # " + lookupId
	            + " :: " + search.filter.requestId + " " + e.getMessage());
	        if (search.filter.message == null) {
	          search.filter.message = e.getMessage();
	        }
	      }

	    }

	    // Runs at most once because of the break: when cancelled, the message is replaced with the
	    // cancellation text.
	    while (search.filter.requestId > 0
	        && search.filter.requestId != lookupId) {
	      search.filter.message = AppInit.searchCancelledMessage;
	      break;
	    }

	    search.filter.code = startProgressHandling;

	    return cursor;
	  }

	  /**
	   * Fetches with cache id "3", UTF-8, and a minimum size of 0, so any non-empty response is
	   * cached when allowed; a response starting with "<html" counts as no data. Returns true in
	   * every case, with parse errors only logged.
	   */
	  private static boolean lookupGoodreads(String query, MatrixCursor cursor, List<Integer> found, List<String> fields, String siteLink, boolean canUseCache) {
	    String cData = fetchUrl(query, siteLink, "3", 0, false, "UTF-8", canUseCache);
	    if (cData.length() == 0 || cData.startsWith("<html")) {
	      Logger.logInfo("DATA ERROR", "No goodreads xml data returned");
	      return true;
	    }

	    BaseCursorXmlHandler configXmlHandler = new GoodreadsParser(query);
	    configXmlHandler.ids = found;
	    configXmlHandler.wantedFields = fields;
	    configXmlHandler.cursor = cursor;
	    String errorText = configXmlHandler.parseXml(cData);
	    if (errorText != null) {
	      Logger.logInfo("XML ERROR", "Goodreads xml parse error: " + errorText);
	    }
	    return true;
	  }

	  /**
	   * data is detached before closing, so the callback never holds a closed cursor; any error,
	   * including data that is not a MatrixCursor, is swallowed.
	   */
	  public static void clearCursor(SyncCallback callback) {
	    // close and release the callback's result cursor
	    try {
	      if (callback != null && callback.data != null) {
	        MatrixCursor cursor = (MatrixCursor) callback.data;
	        callback.data = null;
	        closeCursor(cursor);
	      }
	    } catch (Exception ex) {
	    }
	  }

	  /**
	   * Closes only open cursors, swallows errors and returns null in every case, so a caller can
	   * assign the result back to its own reference.
	   */
	  public static Object closeCursor(MatrixCursor cursor) {
	    try {
	      if (cursor != null && !cursor.isClosed()) {
	        cursor.close();
	      }
	    } catch (Exception e) {
	    }
	    return null;
	  }

	  public static MatrixCursor lookup(SearchOptions search) {
	    return buildCursor(search);
	  }

	  
	  /**
	   * Returns sources in lookup order: grouped by locale in the order of the locale list, with
	   * "#INDEPTH#" sources after all others. With owner set, a list entry whose rawType matches
	   * owner's makes the result contain owner alone; without a match the result is empty. With
	   * prefix set, the first list entry of that rawType is returned alone, without the type and
	   * flag checks.
	   */
	  private static ArrayList<RecordLine> selectParsers(SearchOptions search, boolean isTitle, String flag, List<String> wantedFields) {

	    ArrayList<RecordLine> primaryParsers = new ArrayList<RecordLine>();
	    ArrayList<RecordLine> secondaryParsers = new ArrayList<RecordLine>();
	    
	    // The search's separator overrides the app's locale list; an empty result falls back to
	    // "*", which every source matches.
	    String localeType = (search.separator != null && search.separator.length() > 0 ? search.separator : AppInit.localesList);
	    if (localeType == null || localeType.length() == 0) {
	      localeType = "*";
	    }

	    String[] arrLocal = localeType.split(Pattern.quote(","));
	    // Two insertion points per locale: slots 0..n-1 end the normal group of each locale, slots
	    // n..2n-1 end the in-depth groups.
	    int localCount = 2 * arrLocal.length;
	    int[] localeGroupIndex = new int[localCount];

	    Logger.logDebug("Parsers", "*" + AppInit.codeLookupLinks.size() + " loc=" + localeType
	        + " < " + "type=" + search.defaultIds + ", force=" + search.owner + ", lst="
	        + search.isMarked + ", " + "title=" + isTitle + ", img=" + search.exact + ", req="
	        + flag + ", " + "fields*" + wantedFields.size() + ", wv=" + SearchSourceConfig.enabled);

	    // lead parsers to the top
	    for (int i = 0; i < AppInit.codeLookupLinks.size(); i++) {
	      RecordLine parser = AppInit.codeLookupLinks.get(i);
	      if (parser.pcDelete) {
	        continue;
	      }
	      if (search.owner != null) {// one specific config
	        if (parser.rawType.equalsIgnoreCase(search.owner.rawType)) {
	          Logger.logDebug("Parsers", "provided source " + parser.rawType);
	          primaryParsers.add(search.owner);
	          return primaryParsers;
	        }
	        continue;
	      }
	      if (search.prefix != null && !search.prefix.isEmpty()) {// one specific config
	        if (!parser.rawType.equalsIgnoreCase(search.prefix)) {
	          continue;
	        }
	        Logger.logDebug("Parsers", "single source " + parser.rawType);
	        primaryParsers.add(parser);
	        return primaryParsers;
	      }

	      // The remaining checks drop a source that lacks the search's item type, that does not
	      // match list mode through "#LIST", that lacks a title flag in a title lookup, that is
	      // generic without imageOnly in image mode, or that is generic and offers neither the
	      // mode flag nor a wanted field.
	      if (!parser.containsAnyType(search.defaultIds)) {
	        Logger.logDebug("parsers", "skip " + parser.rawType + parser.displayType + " not for type");
	        continue;
	      }

	      if (search.isMarked) {
	        if (!parser.hasFlag("#LIST")) {
	          continue;
	        }
	      } else {
	        if (parser.hasFlag("#LIST")) {
	          Logger.logDebug("parsers", "skip " + parser.rawType + parser.displayType + " list lookup not for normal lookup");
	          continue;
	        }
	      }

	      // new lookup - title to id
	      if (isTitle && !parser.hasFlag("#TITLE#") && !parser.hasFlag("#TITLEQT#")) {
	        Logger.logDebug("parsers", "skip " + parser.rawType + parser.displayType + " not for title lookup");
	        continue;
	      }

	      if (search.exact && !parser.imageOnly && parser.generic) {
	        Logger.logDebug("parsers", "skip " + parser.rawType + parser.displayType + " not for images");
	        continue;

	      }

	      if (flag.length() > 0 && !parser.flagText.contains(flag) && parser.generic) {
	        Logger.logDebug("parsers", "skip " + parser.rawType + parser.displayType + " not for wanted fields " + parser.flagText);
	        continue;
	      }

	      boolean canLookup = !parser.generic;
	      for (String s : wantedFields) {
	        if (parser.flagText.contains(s)) {
	          canLookup = true;
	          break;
	        }
	      }
	      if (!canLookup) {
	        Logger.logDebug("parsers", "skip " + parser.rawType + parser.displayType + " not for wanted fields " + parser.flagText);
	        continue;
	      }

	      int typeIdx = -1;
	      // The first locale in the list that is "*" or is named by a "#L-xx#" flag on the source
	      // decides its group, since the loop ends once typeIdx is set.
	      for (int j = 0; j < arrLocal.length && typeIdx < 0; j++) {
	        String sType = arrLocal[j];
	        if (sType.equals("*")) {
	          typeIdx = j;
	        }
	        if (parser.hasFlag("#L-?#".replace("?", sType))) {
	          typeIdx = j;
	        }
	      }

	      // Sources outside the selected locales are kept as fallbacks: all of them in list mode,
	      // otherwise only the first; they are used only when no source matched a locale.
	      if (typeIdx < 0) {// not in selected regions
	        Logger.logDebug("parsers", "skip " + parser.rawType + parser.displayType + " not for locale" + parser.flagText);
	        if (search.isMarked || secondaryParsers.size() == 0) {
	          secondaryParsers.add(parser);
	        }
	        continue;
	      }
	      if (parser.hasFlag("#INDEPTH#")) {
	        typeIdx += arrLocal.length;
	      }
	      if (parser.hasFlag(FieldIds.primaryFlag)) {
	        typeIdx = 0;
	      }
	      // lookup priority
	      int rIdx = localeGroupIndex[typeIdx];
	      if (parser.hasFlag("#INDEPTH#")) {
	        // Adding the current size makes rIdx at least the list length, so an in-depth source
	        // is always appended at the end.
	        rIdx += primaryParsers.size();
	      }
	      if (rIdx < primaryParsers.size()) {
	        primaryParsers.add(rIdx, parser);
	      } else {
	        primaryParsers.add(parser);
	      }

	      // increment remainder after insert
	      for (int j = typeIdx; j < localCount; j++) {
	        localeGroupIndex[j]++;
	      }
	    }

	    if (primaryParsers.size() == 0) {
	      Logger.logDebug("Parsers", "no main sources - using alt sources *" + secondaryParsers.size());
	      primaryParsers.addAll(secondaryParsers);
	    }
	    Logger.logDebug("Parsers", "matched sources *" + primaryParsers.size());
	    for (int i = 0; i < primaryParsers.size(); i++) {
	      RecordLine parser = primaryParsers.get(i);
	      Logger.logDebug("Parsers", parser.rawType + parser.displayType);
	    }

	    return primaryParsers;
	  }

	  // store detailed info for use in further lookups
	  public static String parseAndApply(BaseParser parser, int priority, String parsedTitle, String modif, boolean resetName, boolean nextNameIsCapped, boolean forceIgnoreSeries, boolean reverseTitleAndSubtitle) {
	    String[] arrParseTitle = ShelfTextParser.splitTitleAndSubtitle(parsedTitle, modif, resetName, nextNameIsCapped, forceIgnoreSeries);

	    String val = arrParseTitle[1];
	    if (val != null && val.length() > 0) {
	      parseAndApply(parser, priority, val, forceIgnoreSeries, true, false);
	    } else if (reverseTitleAndSubtitle && arrParseTitle[0].contains("#")) {
	      // use alternative title
	      parseAndApply(parser, priority, arrParseTitle[0], forceIgnoreSeries, true, false);
	    }

	    return arrParseTitle[0]; // without series info
	  }

	  /**
	   * forceIgnoreSeries only chooses the separator: "," when true, null otherwise.
	   */
	  public static String parseAndApply(BaseParser parser, int priority, String parsedSeries, boolean resetName, boolean nextNameIsCapped, boolean forceIgnoreSeries) {
	    return parseAndApply(parser, priority, parsedSeries, resetName, nextNameIsCapped, forceIgnoreSeries ? "," : null);
	  }

	  /**
	   * Reads the series name and number from parsedSeries using field 10's descriptor. The number
	   * is stored under the field's signed priority and the name, formatted, under its priority;
	   * the method returns the unformatted name, which is empty when none was found.
	   */
	  public static String parseAndApply(BaseParser parser, int priority, String parsedSeries, boolean resetName, boolean nextNameIsCapped, String commaSeparator) {
	    String val = ShelfTextParser.fixSeriesName(parsedSeries);
	    FieldDescriptor seriesField = AppInit.getFieldDescriptor(10);
	    String[] arr = ShelfTextParser.parseSeriesAndNumber(seriesField, val, resetName, nextNameIsCapped, commaSeparator);

	    String series = arr[0];
	    final String position = arr[1];
	    if (position.length() > 0) {
	      parser.storeValue(seriesField.getSignedPriority(), priority, position, priority > 1, false);
	    }
	    if (series.length() > 0) {
	      series = ShelfTextParser.removeIgnoredWords(series);
	    }
	    if (series.length() > 0) {
	      String seriesVal = ShelfTextParser.formatTitle(series, AppInit.cleanCapsSeries, false, false, AppInit.cleanEndText);
	      parser.storeValue(seriesField.priority, priority, seriesVal, true, true);
	    }

	    return series;
	  }

	  // add a parsed field value to the lookup cursor
	  public static void setField(MatrixCursor cursor, List<Integer> found, List<String> wantedFields, Integer fieldId, int index, String value, boolean forceSet, boolean allowRepeat) {
	    // Field id 0 and null or blank values are ignored; Html.fromHtml strips tags and decodes
	    // entities before any check.
	    if (fieldId.intValue() != 0 && value != null && value.trim().length() > 0) {
	      String text = Html.fromHtml(value).toString();
	      if (wantedFields != null && wantedFields.contains("#MULIMAGES#")) {
	        if (fieldId.intValue() != 5) {
	          Logger.logDebug("INFO", "Not Set Field " + fieldId + "_" + index + " = (images only)");
	          return;
	        }
	        forceSet = true;
	      }
	      FieldDescriptor field = AppInit.getFieldDescriptor(fieldId.intValue());
	      // A value is dropped as a repeat when neither forceSet nor allowRepeat is set and the
	      // field is already in found. For a number-type field its signed-priority field must also
	      // be in found.
	      if (!forceSet && !allowRepeat && found.contains(fieldId) && (!field.isNumberType() || found.contains(field.getSignedPriority()))) {
	        Logger.logDebug("INFO", "Not Set Field " + fieldId + "_" + index + " = " + text + " (already set)");
	      } else {
	        int fieldType = field.type;
	        if (fieldId.intValue() == 2) {
	          text = ShelfTextParser.normalizeTitle(text);
	        }
	        if (fieldId.intValue() == 10 && text.length() > 0) {
	          text = ShelfTextParser.formatTitle(ShelfTextParser.removeIgnoredWords(text), AppInit.cleanCapsSeries, false, false, AppInit.cleanEndText);
	        }
	        if (fieldId.intValue() == 25) {
	          // When text ends in a number, that part is parsed as minutes and added as a separate
	          // row under the field's signed priority with the same index; the rest of the text
	          // continues below.
	          String numberPart = ShelfTextParser.splitTrailingNumber(text, true);
	          if (numberPart != null && numberPart.length() > 0) {
	            text = ShelfTextParser.splitTrailingNumber(text, false);
	            String numberText = "" + ShelfTextParser.parseMinutes(numberPart);
	            cursor.addRow(new Object[] { Integer.valueOf(field.getSignedPriority()), Integer.valueOf(index), numberText });
	          }
	          text = ShelfTextParser.normalizeVolume(text);
	        }
	        if (fieldId.intValue() == 15) {
	          text = ShelfTextParser.trimNonPrintable(text);
	          if (AppInit.reverseContributors) {
	            text = ShelfTextParser.swapCommaName(text, true);
	          }
	        }
	        // Field types 4 and 5 are normalized as URLs.
	        if (fieldType == 4 || fieldType == 5) {
	          text = NetUtils.normalizeUrl(text);
	        }
	        if (fieldId.intValue() == 17 || fieldType == 13) {
	          // replace the 0xC2 0x92 quote sequence with an apostrophe
	          byte[] bytes = text.getBytes();
	          for (int i = 0; i < bytes.length - 1; i++) {
	            if (bytes[i] == -62) {
	              int next = i + 1;
	              if (bytes[next] == -110) {
	                bytes[i] = 39;
	                bytes[next] = 39;
	              }
	            }
	          }
	          text = new String(bytes).replace("''", "'");
	        }
	        String trimmed = text.trim();
	        if (trimmed.length() > 0) {
	          cursor.addRow(new Object[] { fieldId, Integer.valueOf(index), trimmed });
	          Logger.logDebug("INFO", "Set Field " + fieldId + "_" + index + " = " + trimmed);
	          // found gets each field id at most once, even when several rows are added for it.
	          if (!found.contains(fieldId)) {
	            found.add(fieldId);
	          }
	        } else {
	          Logger.logDebug("INFO", "Not Set Field " + fieldId + "_" + index + " = (blank)");
	        }
	      }
	    }
	  }

	  /**
	   * Uses cache id "13" with a minimum size of 100, so responses of 100 characters or fewer are
	   * never cached.
	   */
	  private static boolean lookupPolStore(String query, MatrixCursor cursor, List<Integer> found, List<String> fields, String siteLink, boolean canUseCache) {
	    String html = fetchUrl(query, siteLink, "13", 100, false, canUseCache);
	    if (html.length() == 0) {
	      Logger.logInfo("DATA ERROR", "No PolStore html data returned");
	      return true;
	    }

	    // The product page base is the search URL without its query and last path segment.
	    // Example: "x/search/find?q=1" becomes "x/search/".
	    String productSiteLink = siteLink;
	    int ix = productSiteLink.indexOf('?');
	    if (ix > 0) {
	      productSiteLink = productSiteLink.substring(0, ix);
	    }
	    int lastSlash = productSiteLink.lastIndexOf('/');
	    if (lastSlash > 0) {
	      productSiteLink = productSiteLink.substring(0, lastSlash + 1);
	    }

	    BaseParser configHandler = new ProductPageParser(new SearchOptions(query, canUseCache), productSiteLink);
	    configHandler.ids = found;
	    configHandler.wantedFields = fields;
	    configHandler.cursor = cursor;
	    Exception ex = configHandler.parseHtml(html);
	    if (ex != null) {
	      Logger.logInfo("XML ERROR", "PolStore html parse error: " + ex.getMessage());
	    }
	    return true;
	  }

	  /**
	   * The shorter overloads all forward here in turn, with isWeekly false and a null encoding,
	   * session or params where they don't take one.
	   */
	  public static String fetchUrl(String code, String siteLink, String cacheId, int reqSize, boolean updateCookies, boolean canUseCache) {
	    return fetchUrl(code, siteLink, cacheId, false, reqSize, updateCookies, null, canUseCache, null);
	  }

	  public static String fetchUrl(String code, String siteLink, String cacheId, int reqSize, boolean updateCookies, String encoding, boolean canUseCache) {
	    return fetchUrl(code, siteLink, cacheId, false, reqSize, updateCookies, encoding, canUseCache, null);
	  }

	  public static String fetchUrl(String code, String siteLink, String cacheId, int reqSize, boolean updateCookies, String encoding, boolean canUseCache, ServerSession session) {
	    return fetchUrl(code, siteLink, cacheId, false, reqSize, updateCookies, encoding, canUseCache, session);
	  }

	  // Note: String NOT withdrawn from cache, will bloat mem usage
	  public static String fetchUrl(String code, String siteLink, String cacheId, boolean isWeekly, int reqSize, boolean updateCookies, String encoding, boolean canUseCache, ServerSession session) {
	    return fetchUrl(code, siteLink, cacheId, isWeekly, reqSize, updateCookies, encoding, canUseCache, session, null);
	  }

	  /**
	   * Returns the response body, or "" after a failure; the result is never null. Without
	   * canUseCache or isWeekly the cache is neither read nor written.
	   */
	  public static String fetchUrl(String code, String siteLink, String cacheId, boolean isWeekly, int reqSize, boolean updateCookies, String encoding, boolean canUseCache, ServerSession session, List<String> params) {
	    String html = null;
	    siteLink = StringUtils.cleanUrl(siteLink);

	    boolean canCache = (canUseCache || isWeekly);
	    if (!canCache) {
	      cacheId = null;
	    }

	    String[] cacheData = null;
	    Date today = new Date();

	    // The stamp stored with a cached body is the code for normal fetches, so a hit needs the
	    // same code, compared ignoring case, under the same cache id.
	    String todayTime = code;
	    if (cacheId != null && cacheId.length() > 0) {
	      cacheData = LookupHelper.webCache.get(cacheId);
	    }

	    // Timed entries are stamped with the formatted current time and are reused only while that
	    // stamp is later than five minutes ago; formatting or parsing errors just fall through to
	    // a fresh fetch.
	    if (isWeekly) {
	      todayTime = DateFormats.dateFormat.format(today);
	      if (cacheData != null && cacheData.length >= 2) {
	        try {
	          Calendar lastDateTime = Calendar.getInstance();
	          lastDateTime.setTime(today);
	          lastDateTime.add(Calendar.MINUTE, -5); // previous 5 minutes
	          String compareTime = DateFormats.dateFormat.format(lastDateTime.getTime());

	          boolean cacheExpired = !(todayTime.length() == cacheData[0].length() && compareTime
	              .compareTo(cacheData[0]) < 0);
	          if (!cacheExpired) {
	            return cacheData[1];
	          }
	        } catch (Exception ex) {
	        }
	      }
	    }

	    if (cacheData != null && cacheData[0] != null && cacheData[0].equalsIgnoreCase(todayTime)) {
	      Logger.logDebug("INFO", "Load From Cache " + cacheId + " " + todayTime);
	      return cacheData[1];
	    }
	    if (cacheId != null && cacheId.length() > 0) {
	      Logger.logDebug("INFO", "Add to web cache " + cacheId + " " + code + " " + todayTime);
	      // On a miss the old body is released before fetching; if the new response is not cached,
	      // the id then maps to null and counts as a miss.
	      if (cacheData != null) {
	        LookupHelper.webCache.put(cacheId, null);
	      }
	    }

	    try {
	      // A "{u:" placeholder is expanded by CloudSync before the code is put into the link; the
	      // request goes through session when one is given, otherwise through NetUtils with
	      // params.
	      if (siteLink.contains("{u:")) {
	        siteLink = CloudSync.buildRequestUrl(0, siteLink);
	      }
	      String urlLink = StringUtils.cleanUrl(StringUtils.resolveUrl(siteLink, code));
	      if (session != null) {
	        html = session.fetchUrl(urlLink, updateCookies, encoding);
	      }
	      else {
	        html = NetUtils.fetch(urlLink, updateCookies, encoding, params);
	      }
	    } catch (Exception e) {
	      Logger.logVerbose("INFO", "load string from web error: " + e.getMessage());
	    }
	    if (html == null) {
	      html = "";
	    }

	    // dont cache very small responses
	    if ((html.length() > reqSize || html.trim().equalsIgnoreCase("[]"))
	        && cacheId != null && cacheId.length() > 0 && canCache) {
	      String[] cacheArr = new String[2];
	      cacheArr[0] = todayTime;
	      cacheArr[1] = html;

	      LookupHelper.webCache.put(cacheId, cacheArr);
	    }
	    return html;
	  }

	  /**
	   * Hands the shared found list, wanted tokens and cursor to the parser, fetches one or more
	   * pages, and parses each into the cursor; returns true in every case.
	   */
	  private static boolean runGenericLookup(GenericParser parser, MatrixCursor cursor, List<Integer> found, List<String> fields) {

	    parser.ids = found;
	    parser.wantedFields = fields;
	    parser.cursor = cursor;

	    int pageCt = 1;

	    // lists parse only limited pages
	    if (parser.site.hasFlag("#LIST")) {
	      parser.pageSize = 50;
	      pageCt = parser.site.hasFlag("#P5#") ? 4 : 1;
	      if (parser.site.hasFlag("#P10#")) {
	        pageCt = 3;
	      }
	      if (parser.site.hasFlag("#P1#")) {
	        pageCt = 1;
	      }
	    }
	    int pageStart = 1;
	    for (int i = pageStart; i <= pageCt; i++) {
	      // Cancellation is checked before each page; the rows already added stay in the cursor.
	      if (parser.options.filter != null && parser.options.filter.requestId > 0 && parser.options.filter.requestId != lookupId) {
	        return true; // fail silently
	      }

	      String funcName = parser.options.defaultLabel;
	      ServerSession sortName = parser.options.sortOrder;

	      String html = parser.fetchPage(i, funcName, sortName);
	      if (html == null || html.length() == 0) {
	        Logger.logInfo("DATA ERROR", "No Generic html data returned");
	        continue;
	      }

	      // list lookups record the source type in the cursor
	      if (parser.site.hasFlag("#LIST")) {
	        Object[] arrArgs = new Object[3];
	        arrArgs[0] = 99;
	        arrArgs[1] = 0;
	        arrArgs[2] = parser.site.typeId;
	        cursor.addRow(arrArgs);
	      }

	      Exception ex = parser.parseHtml(html);
	      if (ex != null) {
	        Logger.logInfo("XML ERROR", "Generic html parse error: " + ex.getMessage());
	      }
	    }
	    return true;
	  }

	  /**
	   * Uses cache id "4" with a minimum size of 0; hasColorFive is passed to the parser as
	   * identicalTitle. Returns true in every case.
	   */
	  private static boolean lookupGgBooks(String query, MatrixCursor cursor, List<Integer> found, List<String> fields, String siteLink, boolean identicalTitle, boolean canUseCache) {
	    String cData = fetchUrl(query, siteLink, "4", 0, false, canUseCache);
	    if (cData.length() == 0) {
	      Logger.logInfo("DATA ERROR", "No gg books xml data returned");
	      return true;
	    }
	    BaseCursorXmlHandler configXmlHandler = new GgBooksParser(query, identicalTitle);
	    configXmlHandler.ids = found;
	    configXmlHandler.wantedFields = fields;
	    configXmlHandler.cursor = cursor;
	    String errorText = configXmlHandler.parseXml(cData);
	    if (errorText != null) {
	      Logger.logInfo("XML ERROR", "gg books xml parse error: " + errorText);
	    }
	    return true;
	  }

	  /**
	   * The normalized code is used only to build the URL; the handler gets the code as given.
	   * Uses cache id "11" and returns true in every case.
	   */
	  private static boolean lookupBookDeposit(String code, MatrixCursor cursor, List<Integer> found, List<String> fields, String siteLink, boolean canUseCache) {
	    String cData = fetchUrl(StringUtils.normalizeCode(code), siteLink, "11", 0, false, canUseCache);
	    if (cData.length() == 0) {
	      Logger.logInfo("DATA ERROR", "No book deposit xml data returned");
	      return true;
	    }
	    BaseCursorXmlHandler configXmlHandler = new BookXmlHandler(code);
	    configXmlHandler.ids = found;
	    configXmlHandler.wantedFields = fields;
	    configXmlHandler.cursor = cursor;
	    String errorText = configXmlHandler.parseXml(cData);
	    if (errorText != null) {
	      Logger.logInfo("XML ERROR", "Books Deposit xml parse error: " + errorText);
	    }
	    return true;
	  }
	}
