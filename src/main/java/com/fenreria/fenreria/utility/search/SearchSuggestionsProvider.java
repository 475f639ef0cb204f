/*
 * Stores search suggestions in a local SQLite table and serves them through a content provider.
 * The constructor builds the URI matcher and the column projection from the authority, and
 * onCreate then creates the database helper, so the query, insert and delete methods rely on both
 * having run first. Queries on the search-suggest path return at most five rows, renamed to the
 * SearchManager column names and matched on the typed text anywhere in either display column.
 * Queries, inserts and deletes on the table path act on the raw rows. Inserts and deletes notify
 * observers of the affected URI, and a schema version change drops and recreates the table.
 */
package com.fenreria.fenreria.utility.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * A {@link android.content.ContentProvider} used for search suggestions
 */
public class SearchSuggestionsProvider extends ContentProvider {

    /**
     * The authority is the class's fully qualified name, and setupSuggestions registers both
     * matcher patterns under it.
     */
    public static final String AUTHORITY = SearchSuggestionsProvider.class.getName();

    /**
     * Values stored in the type column; because ORDER_BY sorts type ascending, autocomplete rows
     * (0) are listed before recent rows (1).
     */
    public static final int TYPE_AUTOCOMPLETE = 0;
    public static final int TYPE_RECENT = 1;
    protected static final String TAG = "SearchSuggestions";
    protected static final String SUGGESTIONS_DB_NAME = "fenreriaSuggestions.db";
    private static final int DATABASE_VERSION = 4;

    /**
     * Formats the message with String.format and logs it at info level under TAG; debugDump uses
     * it for each row.
     */
    protected static final void Log(String msg, Object... args) {
        Log.i(TAG, String.format(msg, args));
    }

    private static final int URI_MATCH_SUGGEST = 1;
    private static final int URI_MATCH_INSERT = 2;
    /**
     * Passed to insert as the null-column hack, so an empty ContentValues still produces a valid
     * INSERT with data set to null.
     */
    private static final String NULL_COLUMN = "data";

    protected String authority;
    private UriMatcher uriMatcher;
    private Uri suggestUri;
    private String[] suggestionProjection;

    private String deployQuery;
    private String recentQuery;
    protected SQLiteOpenHelper openHelper;

    /* columns */
    protected static final String COL_ID = "_id";
    public static final String COL_TEXT_1 = "display1";
    public static final String COL_TEXT_2 = "display2";
    public static final String COL_ICON = "icon";
    public static final String COL_ACTION = "action";
    public static final String COL_DATA = "data";
    public static final String COL_DATE = "date";
    public static final String COL_WEIGHT = "weight";
    public static final String COL_TYPE = "type";

    /* DB Tables and Schema */
    public static final String TABLE_NAME = "suggestions";
    /**
     * The _id column is an INTEGER PRIMARY KEY, so it aliases SQLite's rowid and the id returned
     * by insert is the new row's _id.
     */
    protected static final String ALL_COLUMNS = COL_ID + " INTEGER PRIMARY KEY, "
                                                + COL_TEXT_1 + " TEXT, "
                                                + COL_TEXT_2 + " TEXT, "
                                                + COL_ICON + " INTEGER, "
                                                + COL_ACTION + " TEXT, "
                                                + COL_DATA + " TEXT, "
                                                + COL_DATE + " LONG, "
                                                + COL_WEIGHT + " INTEGER, "
                                                + COL_TYPE + " INTEGER";

    protected static final String CREATE_TABLE_STATEMENT = "CREATE TABLE " + TABLE_NAME + " ("
                                                           + ALL_COLUMNS
                                                           + ");";

    protected static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS "
                                                         + TABLE_NAME;

    /**
     * For example, an autocomplete row of weight 3 comes before one of weight 1, and both come
     * before any recent row; equal weights fall back to newest date, then alphabetical display
     * text.
     */
    protected static final String ORDER_BY = COL_TYPE + " ASC, " + COL_WEIGHT + " DESC, "
                                             + COL_DATE + " DESC, " + COL_TEXT_1 + " ASC";
    /**
     * Both placeholders receive the same pattern, so a row matches if either display column
     * contains the text.
     */
    protected static final String SUGGEST_SELECTION_CLAUSE = COL_TEXT_1 + " LIKE ? OR "
                                                             + COL_TEXT_2 + " LIKE ?";

    /**
     * Constructor
     */
    public SearchSuggestionsProvider() {
        // Runs at construction so the matcher and projection exist before the framework calls
        // onCreate.
        setupSuggestions(AUTHORITY);
    }

    /**
     * Sets the database identifier that will be used to index the content storage
     * @param authority  {@link String} a database identifier
     */
    protected void setupSuggestions(String authority) {
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException();
        }
        this.authority = new String(authority);
        suggestUri = Uri.parse(String.format("content://%s/%s", authority, TABLE_NAME));
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The suggest path is the one the search framework queries; the table path is the one used
        // for bulk inserts.
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, URI_MATCH_SUGGEST);
        uriMatcher.addURI(authority, TABLE_NAME, URI_MATCH_INSERT);

        // Each stored column is renamed to the column the search UI reads, and the leading literal
        // puts a constant 0 in the format column of every row. The _id alias is needed because
        // Android's CursorAdapter requires an _id column.
        suggestionProjection = new String[] { "0 AS " + SearchManager.SUGGEST_COLUMN_FORMAT,
                                              COL_ICON + " AS " + SearchManager.SUGGEST_COLUMN_ICON_1,
                                              COL_TEXT_1 + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                                              COL_TEXT_2 + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                                              COL_ACTION + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                                              COL_DATA + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                                              COL_TYPE + " AS " + SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
                                              COL_ID + " AS " + BaseColumns._ID
        };
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the bare table URI is accepted, so item URIs such as suggestions/7 are rejected,
        // and callers pick rows with the selection; a null selection removes every row.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        if (!isValidUri(uri)) {
            throw new IllegalArgumentException("Unknown Uri");
        }
        int deleted;
        String base;
        // The first path segment is the table name that isValidUri just checked.
        base = uri.getPathSegments().get(0);
        deleted = SQLiteInstrumentation.delete(db, base, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // The suggest path returns the search framework's suggestion MIME type; every other URI
        // must pass the table checks below.
        int match = uriMatcher.match(uri);
        String type;
        if (match == URI_MATCH_SUGGEST) {
            type = SearchManager.SUGGEST_MIME_TYPE;
        } else {
            int segmentCount = uri.getPathSegments().size();
            if ( segmentCount < 1 || !isValidUri(uri) ) {
                throw new IllegalArgumentException("Unknown Uri");
            }
            if (segmentCount == 1) {
                type = "vnd.android.cursor.dir/suggestion";
            } else if (segmentCount == 2) {
                type = "vnd.android.cursor.item/suggestion";
            } else {
                throw new IllegalArgumentException("Unknown Uri");
            }
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int segmentCount = uri.getPathSegments().size();
        if ( segmentCount < 1 ) {
            throw new IllegalArgumentException("Unknown Uri");
        }
        String base;
        // Stays -1 unless an insert is attempted; SQLiteDatabase.insert also returns -1 when the
        // insert fails, so both cases reach the exception below.
        long rowID = -1;
        base = uri.getPathSegments().get(0);
        Uri newUri = null;

        // Only the bare table URI accepts inserts.
        if (isValidUri(uri) && segmentCount == 1) {
            rowID = SQLiteInstrumentation.insert(db, base, NULL_COLUMN, values);
            if (rowID > 0) {
                newUri = Uri.withAppendedPath(uri, String.valueOf(rowID));
            }
        }

        if ( rowID < 0 ) {
            throw new IllegalArgumentException("Unknown Uri");
        }
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public boolean onCreate() {
        // The constructor has already set the authority, so this check only fails if that setup
        // was skipped.
        if (authority == null) {
            throw new IllegalArgumentException("Provider not configured");
        }
        final int mWorkingDbVersion =4;
        // Creating the helper does not open the database file; it is opened on the first call to
        // getReadableDatabase or getWritableDatabase.
        openHelper = new DatabaseHelper(getContext(), mWorkingDbVersion );
        return true;
    }

    /**
     * Performs a multi section insertion on the content provider
     * @param uri  The uri to the content provider
     * @param values  Values pairs to set the database content
     * @return  the number of rows inserted
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int insertCount = 0;
        try {
            int uriType = uriMatcher.match(uri);
            SQLiteDatabase sqlDB = openHelper.getWritableDatabase();

            switch (uriType) {
                case URI_MATCH_INSERT:

                    try {
                        // Wrapping the loop in one transaction commits all of the inserts together
                        // instead of once per row.
                        sqlDB.beginTransaction();
                        for (ContentValues value : values) {

                            long _id = SQLiteInstrumentation.insert(sqlDB, TABLE_NAME, null, value);
                            // Only rows that receive a positive id are counted.
                            if (_id > 0) {
                                insertCount++;
                            }
                        }
                        // endTransaction commits only when this flag has been set; otherwise it
                        // rolls the transaction back.
                        sqlDB.setTransactionSuccessful();
                    } catch (Exception e) {
                        Log.e(TAG, String.format("ERROR attempting bulk insert: %s", e.getMessage()));
                    } finally {
                        sqlDB.endTransaction();
                    }
                    break;
                default:
                    // The outer catch absorbs this exception, so an unmatched URI yields a count
                    // of 0.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch (Exception e) {
        }

        return insertCount;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {

        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor;
        if (uriMatcher.match(uri) == URI_MATCH_SUGGEST) {
            String mySelection = null;
            String[] myArgs = null;
            // For a suggest query, the first selection argument is the text the user has typed.
            if (!TextUtils.isEmpty(selectionArgs[0])) {
                // For example, typing "cof" gives "%cof%", which matches "coffee" in either
                // display column. Empty text leaves the selection null, so the five top-ranked
                // rows are returned.
                String queryString = "%" + selectionArgs[0] + "%";
                myArgs = new String[]{queryString, queryString};
                mySelection = SUGGEST_SELECTION_CLAUSE;
            }
            // The final argument caps the result at five rows.
            cursor = SQLiteInstrumentation.query(db, TABLE_NAME, suggestionProjection, mySelection, myArgs, null, null,
                    ORDER_BY, "5");

            // Registering the request URI lets the cursor refresh when a later insert or delete
            // notifies on it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            int length = uri.getPathSegments().size();
            if ( length != 1 && length != 2 ) {
                throw new IllegalArgumentException("Unknown Uri");
            }
            String base = uri.getPathSegments().get(0);
            if ( !TABLE_NAME.equals(base) ) {
                throw new IllegalArgumentException("Unknown Uri");
            }
            String[] useProjection = null;
            // The caller's columns get an _id alias appended; a null or empty projection stays
            // null, which selects every column.
            if (projection != null && projection.length > 0) {
                useProjection = new String[projection.length + 1];
                System.arraycopy(projection, 0, useProjection, 0, projection.length);
                useProjection[projection.length] = COL_ID + " AS " + BaseColumns._ID;
            }
            StringBuilder whereClause = new StringBuilder(256);
            // A two-segment URI selects one row, for example suggestions/7 becomes "(_id = 7)". A
            // non-numeric id makes parseLong throw NumberFormatException.
            if (length == 2) {
                whereClause.append("(") .append(COL_ID).append(" = ")
                           .append(Long.parseLong(uri.getPathSegments().get(1))).append(")");
            }

            // Add the where clause filter
            if ( selection != null && selection.length() > 0) {
                // With both parts the filter reads, for example, "(_id = 7) AND (type = ?)", and
                // the caller's selectionArgs fill the placeholders.
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append('(') .append(selection).append(')');
            }

            // An empty string here means the query has no WHERE clause.
            String where = whereClause.toString();
            cursor = SQLiteInstrumentation.query(db, base, useProjection, where, selectionArgs, null, null, sortOrder, null);

            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No rows are changed, and every call returns 0.
        return 0;
    }

    protected boolean isValidUri(Uri uri) {
        int length = uri.getPathSegments().size();
        // For example, "suggestions" is valid, while "suggestions/3" and "other" are not.
        return length == 1 && (uri.getPathSegments().get(0)).equals(TABLE_NAME);
    }

    /**
     * Logs the first suggestion text of every stored row
     */
    protected void debugDump() {
        // Reads every row through the suggestion projection in ORDER_BY order, so each stored
        // display1 value is read under its SearchManager alias.
        final SQLiteDatabase db = openHelper.getReadableDatabase();
        String mySelection = null;
        String[] myArgs = null;
        Cursor cursor = SQLiteInstrumentation.query(db, TABLE_NAME, suggestionProjection, mySelection, myArgs,
                null, null, ORDER_BY);

        // The loop advances once per row, starting from the first, until it has visited getCount()
        // rows.
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            Log("Row %d: %s", i, cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            cursor.moveToNext();
        }
        cursor.close();
    }



    /**
     * A helper class to manage database creation and version management.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {


        /**
         * Instantiates a new database helper.
         *
         * @param context the context
         * @param newVersion the new version of the database
         */
        public DatabaseHelper(Context context, final int newVersion) {
            // Opens or creates the suggestions database file at the version given by the provider.
            super(context, SUGGESTIONS_DB_NAME, null, newVersion);
            mNewVersion = newVersion;
        }

        private final int mNewVersion;


        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist.
            SQLiteInstrumentation.execSQL(db,CREATE_TABLE_STATEMENT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG,
                  "Upgrading database from version " + oldVersion + " to "
                  + newVersion + ", which will destroy all old data");

            // Every stored suggestion is dropped whenever the version rises, and onCreate then
            // rebuilds an empty table.
            SQLiteInstrumentation.execSQL(db,DROP_TABLE_STATEMENT);
            onCreate(db);
        }

    }
}
