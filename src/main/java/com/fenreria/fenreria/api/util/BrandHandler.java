/*
 * Keeps brand names in a local SQLite table and hands them back as cursors for type-ahead
 * filtering. addBrands writes on a new background thread inside one transaction, while getBrands
 * reads synchronously on the caller's thread. Both go through one DatabaseHelper. The helper
 * creates the table on first open and drops and recreates it when the stored version is older than
 * DB_VERSION.
 */
package com.fenreria.fenreria.api.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.cloudinary.utils.StringUtils;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

public class BrandHandler {

    public static final String COL_BRAND = "brand";
    public static final String COL_SELECTED = "selected";
    private static final String DB_NAME = "database";
    private static final String TABLE_NAME = "brand";
    /**
     * The filter is bound as a ? argument rather than concatenated into the SQL.
     */
    private static final String FILTER_CLAUSE = COL_BRAND + " like ?";
    private static final String ORDER_BY = COL_BRAND + " collate nocase asc";
    private static final int DB_VERSION = 3;
    /**
     * Because brand is unique and not null, replacing an existing name deletes the old row and
     * inserts a new one, which resets selected to false and assigns a new _ID.
     */
    private static final String CREATE_DATABASE_COMMAND =
            " CREATE TABLE IF NOT EXISTS " +
                 TABLE_NAME + " (" +
                 BaseColumns._ID + " integer primary key autoincrement, " +
                 COL_BRAND + " varchar(50) unique not null, " +
                 COL_SELECTED + " bool);";

    private DatabaseHelper mDatabaseHelper;
    private Context mContext;
    private String LOG_TAG = BrandHandler.class.getSimpleName();

    public BrandHandler(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(mContext);
    }

    /**
     * Returns at once, with no completion signal or error reported to the caller, so a getBrands
     * issued right afterwards may not yet see the new names.
     */
    public void addBrands(final List<String> brands) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                        // One ContentValues is reused, and each iteration overwrites both keys
                        // before the write.
                        ContentValues values = new ContentValues();

                        // Insert the brands via a transaction
                        try {
                            db.beginTransaction();
                            for (String brand: brands) {
                                values.put(COL_BRAND, brand);
                                values.put(COL_SELECTED, false);
                                // db is declared as SQLiteDatabase, so for any non-null db this
                                // check is false and the SQLiteInstrumentation branch runs; both
                                // branches perform the same replace.
                                if(!(db instanceof SQLiteDatabase))
                                    db.replace(TABLE_NAME,
                                            null,
                                            values);
                                else
                                    SQLiteInstrumentation.replace((SQLiteDatabase)db, TABLE_NAME,
                                            null,
                                            values);
                            }
                            // Reached only if the loop finishes; if anything throws, this is
                            // skipped and endTransaction in finally rolls back every row written
                            // by this call.
                            db.setTransactionSuccessful();
                        }
                        catch (Exception e)
                        {
                            Log.d(LOG_TAG, String.format("Error when attempting to add brands: %s",e.toString()));
                        }
                        finally {
                            db.endTransaction();
                        }
                    }
                }).start();
    }

    /**
     * A null, empty or whitespace-only filter leaves selection and args null, so every row is
     * returned. Otherwise the filter becomes a substring match: "ik" is bound as "%ik%" and
     * matches "Nike". Rows are always sorted by brand without regard to case. The caller owns the
     * returned cursor and must close it.
     */
    public Cursor getBrands(String filter) {

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        String suggestSelection = null;
        String[] myArgs = null;

        if (StringUtils.isNotBlank(filter)) {
            suggestSelection = FILTER_CLAUSE;
            myArgs = new String[]{
                    "%" + filter + "%"
            };
        }
        return (!(db instanceof SQLiteDatabase)) ? db.query(TABLE_NAME, null, suggestSelection,
                myArgs, null, null, ORDER_BY) : SQLiteInstrumentation.query((SQLiteDatabase)db, TABLE_NAME, null, suggestSelection,
                myArgs, null, null, ORDER_BY);
    }

    public Cursor getBrands()
    {
        // An empty string counts as blank, so this returns all brands.
        return getBrands("");
    }

    /**
     * Database helper class
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        private Context mContext;

        /**
         * Opens the database named DB_NAME at version DB_VERSION.
         */
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if(!(db instanceof SQLiteDatabase))
                db.execSQL(CREATE_DATABASE_COMMAND);
            else
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, CREATE_DATABASE_COMMAND);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion,
                              int newVersion) {
            // An upgrade discards every stored brand and selection; onCreate then rebuilds an
            // empty table.
            if(!(db instanceof SQLiteDatabase))
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            else
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
