package com.fenreria.fenreria.utility.search;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.SearchSuggestionsUpdatedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Keeps recent queries (type 1) and typeahead suggestions (type 0) in one provider table; writes
 * run on their own threads.
 */
public class SearchSuggestions {

    protected static final String LOG_TAG = "SearchSuggestions";

    private static class SuggestionColumns implements BaseColumns {
        /**
         * Icon resource ID for suggestion.
         */
        public static final String ICON = "icon";

        /**
         * Text to display in suggestion.
         */
        public static final String DISPLAY1 = "display1";

        /**
         * Text to display in suggestion. May be null.
         */
        public static final String DISPLAY2 = "display2";

        /**
         * Suggestion type: 1 = recent query, 0 = typeahead.
         */
        public static final String TYPE = "type";

        /**
         * Intent action.
         */
        public static final String ACTION = "action";

        /**
         * Date search was created. When inserting, this column must be provided as
         * a Long (Epoch time).
         */
        public static final String DATE = "date";

        /**
         * Data passed along with the intent action.
         */
        public static final String DATA = "data";

        /**
         * Ranking weight of the suggestion.
         */
        public static final String WEIGHT = "weight";

    }

    /**
     * Goes through String.format, so a literal percent sign in msg must be doubled.
     */
    protected static void Log(String msg, Object... args) {
        Log.i(LOG_TAG, String.format(msg, args));
    }

    /**
     * Provide an icon for the recent queries fly-out menu.
     */
    protected static final int RECENT_ICON_ID = R.drawable.ic_search_black_24dp;

    /**
     * Provide the autocomplete flyout menu an icon, too.
     */
    protected static final int TYPEAHEAD_ICON_ID = R.drawable.ic_chevron_right_black_24dp;

    /**
     * Number of recent queries kept.
     */
    protected static final int MAX_HISTORY_COUNT = 5;

    /**
     * Name of the suggestions table.
     */
    protected static final String TABLE_NAME = "suggestions";

    /**
     * For use with removeDuplicate.
     */
    private static final String QUERY_DUPLICATES = "_id IN (SELECT _id FROM %s WHERE %s = '%s' AND %s = '%d')";

    private final Context mContext;
    private final String mAuthority;
    private final Uri suggestUri;

    // Released once by each background write when it finishes; waitForSave
    // blocks on it.
    private static final Semaphore sWritesInProgress = new Semaphore(0);

    public SearchSuggestions(Context context, String authority) {
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mAuthority = new String(authority);
        suggestUri = Uri.parse(String.format("content://%s/%s", mAuthority, TABLE_NAME));
    }

    /**
     * Remove an existing entry with the same text and type before adding
     * a freshly created entry, so the suggestions stay tidy.
     *
     * @param text The text we are checking.
     * @param type Type ID 1 = validated query, 0 = autocomplete.
     */
    protected void removeDuplicate(String text, int type) {
        final ContentResolver cr = mContext.getContentResolver();
        try {
            // Escape single quotes so the text stays a literal inside the SQL.
            String escaped = text == null ? null : text.replace("'", "''");
            String delete = String.format(QUERY_DUPLICATES, TABLE_NAME,
                    SuggestionColumns.DISPLAY1, escaped, SuggestionColumns.TYPE, type);
            // Any failure is ignored; the caller goes on to insert regardless.
            cr.delete(suggestUri, delete, null);
        } catch (Exception e) {
            // Unable to delete
        }
    }

    /**
     * Blocks until at least one background write has finished, then drains any further
     * finished-write permits. The semaphore is static, so writes from every instance count; writes
     * still running afterwards are not awaited.
     */
    void waitForSave() {
        do {
            sWritesInProgress.acquireUninterruptibly();
        } while (sWritesInProgress.availablePermits() > 0);
    }

    /**
     * Saves the query as a recent search on a background thread. Only the
     * most recent entries are kept; older ones roll off.
     *
     * @param queryString The query phrase.
     * @param subText     secondary text stored with the suggestion.
     */
    public void saveRecentQuery(String queryString, String subText) {
        // Null or empty queries start no thread and release no permit.
        if (!TextUtils.isEmpty(queryString)) {
            new Thread("saveRecentQuery") {
                @Override
                public void run() {
                    saveRecentQueryBlocking(queryString, subText);
                    // Released only after the write, so waitForSave can't return before it
                    // finishes.
                    sWritesInProgress.release(); // Mark task as complete.
                }
            }.start();
        }
    }

    private void saveRecentQueryBlocking(String queryString, String subText) {
        final ContentResolver cr = mContext.getContentResolver();
        final long now = System.currentTimeMillis();
        // Truncation below runs even when the insert fails.
        try {
            // Remove duplicate entries in the search table.
            removeDuplicate(queryString, 1);
            // Deleting first leaves the new row, with a fresh date, as the only one for this text.
            ContentValues values = new ContentValues();
            values.put(SuggestionColumns.ICON, RECENT_ICON_ID);
            values.put(SuggestionColumns.DISPLAY1, queryString);
            values.put(SuggestionColumns.DISPLAY2, subText);
            values.put(SuggestionColumns.ACTION, "com.fenreria.fenreria.ACTION_RECENT_SEARCH");
            values.put(SuggestionColumns.DATA, queryString);
            // Truncation orders by this value, newest first.
            values.put(SuggestionColumns.DATE, now);
            values.put(SuggestionColumns.TYPE, 1);
            cr.insert(suggestUri, values);
        } catch (RuntimeException e) {
            Log.e("SearchSuggestions", "saveRecentQuery", e);
        }
        // Keep ONLY most recent N entries so the record won't grow too large.
        truncateRecentQueries(cr, MAX_HISTORY_COUNT);
    }

    /**
     * Remove everything from the suggestions table. Use carefully.
     */
    public void clearRecentQueries() {
        final ContentResolver cr = mContext.getContentResolver();
        // Trim 0 leaves the where clause null, deleting every row, typeahead ones included.
        truncateRecentQueries(cr, 0);
    }

    /**
     * This trims the oldest recent search suggestions beyond the given
     * number of entries.
     *
     * @param cr   A content resolver handed in by controlling method.
     * @param trim The amount of content we are allowed to retain. 0 completely
     *             truncates.
     */
    protected void truncateRecentQueries(ContentResolver cr, int trim) {
        if (trim < 0) {
            throw new IllegalArgumentException();
        }
        String sep = null;
        try {
            if (trim > 0) {
                // Keeps the newest trim recent queries: with trim 5 and 8 rows, OFFSET 5 skips the
                // newest 5 and LIMIT -1 selects the other 3 for deletion. Typeahead rows are
                // untouched.
                sep = String.format(
                        "_id IN (SELECT _id FROM %s WHERE %s = %s ORDER BY %s DESC LIMIT -1 OFFSET %s)",
                        TABLE_NAME, SuggestionColumns.TYPE,
                        String.valueOf(1),
                        SuggestionColumns.DATE,
                        String.valueOf(trim));
            }
            // Assemble the statement and attempt to fire it off.
            cr.delete(suggestUri, sep, null);
        } catch (RuntimeException e) {
            Log.e("SearchSuggestions", "truncateRecentQueries", e);
        }
    }

    /**
     * Replaces the typeahead suggestions with the given ones on a background thread.
     */
    public void addAutocompleteSuggestions(List<AutocompleteSuggestion> suggestions) {
        // Make a defensive copy of this list to avoid concurrent modifications.
        final List<AutocompleteSuggestion> finalSuggestions = new ArrayList<AutocompleteSuggestion>();
        // A null list throws here, on the caller's thread, before any thread starts.
        finalSuggestions.addAll(suggestions);
        new Thread("addAutocompleteSuggestion") {
            @Override
            public void run() {
                // Clearing first leaves only this batch; the event follows both steps, so
                // listeners see the new rows.
                clearTypeaheadSuggestions();
                addTypeaheadSuggestionsBlocking(finalSuggestions);
                EventManager.getInstance().postEvent(new SearchSuggestionsUpdatedEvent());
                sWritesInProgress.release(); // Mark task as complete.
            }
        }.start();
    }

    public void clearTypeaheadSuggestions() {
        // Deletes only type 0 rows; recent queries survive.
        String sep = String.format("_id IN (SELECT _id FROM %s where %s = %s)", TABLE_NAME,
                SuggestionColumns.TYPE, 0);
        final ContentResolver cr = mContext.getContentResolver();
        cr.delete(suggestUri, sep, null);
    }

    protected void addTypeaheadSuggestionsBlocking(List<AutocompleteSuggestion> suggestions) {
        final ContentResolver cr = mContext.getContentResolver();
        final ContentValues[] allRows = new ContentValues[suggestions.size()];
        // One timestamp for the whole batch, so every row shares a date.
        final long now = System.currentTimeMillis();
        for (int i = 0; i < allRows.length; i++) {
            AutocompleteSuggestion suggestion = suggestions.get(i);
            final ContentValues row = new ContentValues();
            row.put(SuggestionColumns.DISPLAY1, suggestion.getText());
            row.put(SuggestionColumns.ICON, TYPEAHEAD_ICON_ID);
            row.put(SuggestionColumns.TYPE, 0); // Query type.
            row.put(SuggestionColumns.ACTION, "com.fenreria.fenreria.ACTION_TYPEAHEAD_SEARCH");
            row.put(SuggestionColumns.DATA, suggestion.getText());
            row.put(SuggestionColumns.WEIGHT, suggestion.getScore());
            row.put(SuggestionColumns.DATE, now);
            allRows[i] = row;
        }
        // One bulk call inserts every row; an empty list passes an empty array.
        cr.bulkInsert(suggestUri, allRows);
    }
}
