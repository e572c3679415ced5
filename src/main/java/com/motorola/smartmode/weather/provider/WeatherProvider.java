/*
 * Serves three SQLite tables (forecast, settings, AppForcast) in the "smartdock" database through
 * content URIs. A static UriMatcher turns each URI into a code. getTable and getSelection then
 * turn that code into the table name and the where clause shared by query, update and delete.
 * Inserts accept only collection URIs and return the new row's URI. Every insert, update or delete
 * that changes rows notifies observers of the URI it was given.
 */
package com.motorola.smartmode.weather.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.motorola.smartmode.weather.utils.DatabaseContentProvider;
import com.motorola.smartmode.weather.utils.Logger;

public class WeatherProvider extends DatabaseContentProvider {

    private static final String TAG = WeatherProvider.class.getSimpleName();
    /**
     * Built with NO_MATCH, so an unknown URI yields -1, which getTable maps to a null table name.
     */
    private static UriMatcher sUriMatcher;

    private static final int MATCH_FORECASTS = 2;
    private static final int MATCH_FORECAST = 4;
    private static final int MATCH_SETTING = 5;
    private static final int MATCH_APPFORCASTS = 6;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.motorola.smartmode.weather", "forecast", MATCH_FORECASTS);
        // "#" matches only a numeric segment, so forecast/abc is not matched.
        sUriMatcher.addURI("com.motorola.smartmode.weather", "forecast/#", MATCH_FORECAST);
        sUriMatcher.addURI("com.motorola.smartmode.weather", "settings", MATCH_SETTING);
        sUriMatcher.addURI("com.motorola.smartmode.weather", "AppForcast", MATCH_APPFORCASTS);
    }

    /**
     * Only the two forecast patterns get a MIME type, and settings, AppForcast and unknown URIs
     * return null.
     */
    @Override
    public String getType(Uri uri) {
        // de-reference uri
        String type = null;
        int matchedUri = sUriMatcher.match(uri);
        switch (matchedUri) {
            case MATCH_FORECAST:
                type = "vnd.android.cursor.item/vnd.motorola.smartmode.weather.forecast";
                break;
            case MATCH_FORECASTS:
                type = "vnd.android.cursor.dir/vnd.motorola.smartmode.weather.forecast";
                break;
        }

        return type;
    }

    @Override
    protected int deleteInternal(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        // Check if URL is supported
        int match = sUriMatcher.match(uri);
        String tableName = getTable(uri, match);
        // For forecast/# the id is ANDed with the caller's selection, e.g. forecast/7 with
        // "city=?" becomes "_id = 7 AND (city=?)". With neither one, the empty result matches
        // every row.
        selection = getSelection(selection, match, uri);

        int numRowsDeleted = db.delete(tableName, selection, selectionArgs);
        // Observers are notified only when at least one row was removed.
        if (numRowsDeleted != 0) {
            // Notify all listeners of the change
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numRowsDeleted;
    }

    @Override
    public void bootstrapDatabase(SQLiteDatabase db) {
        Logger.i(TAG, "*bootstrapDatabase*");
        // The logged text repeats the statement built below, and editing one does not change the
        // other.
        Logger.i(TAG, "create table if not exists forecast("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "location_code TEXT NOT NULL UNIQUE, "
                + "city TEXT, "
                + "state TEXT, "
                + "forecast_json TEXT NOT NULL, "
                + "last_update INTEGER NOT NULL, "
                + "last_partial_update INTEGER NOT NULL, "
                + "is_current_location INTEGER DEFAULT 0,"
                + "display_order INTEGER," + "current_top INTEGER DEFAULT 0, "
                + "error INTEGER DEFAULT 0 " + ");");

        // location_code is UNIQUE, so inserting a second row with the same code fails, and
        // insertInternal then returns null.
        String table = "create table if not exists forecast("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "location_code TEXT NOT NULL UNIQUE, "
                + "city TEXT, "
                + "state TEXT, "
                + "forecast_json TEXT NOT NULL, "
                + "last_update INTEGER NOT NULL, "
                + "last_partial_update INTEGER NOT NULL, "
                + "is_current_location INTEGER DEFAULT 0,"
                + "display_order INTEGER,"
                + "current_top INTEGER DEFAULT 0, "
                + "error INTEGER DEFAULT 0 "
                + ");";
        db.execSQL(table);

        db.execSQL(Weather.AppSettings.CREATE_STATEMENT);

        // Links a settings row to a forecast row by their ids; no foreign key is declared, so
        // deleting either side leaves the link row in place.
        table = "create table if not exists AppForcast("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "settings_id INTEGER NOT NULL, "
                + "forcast_id INTEGER NOT NULL "
                + ");";
        db.execSQL(table);
    }

    @Override
    protected boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d(TAG, "upgradeDatabase oldVersion: ", oldVersion, " newVersion: ", newVersion);
        // Any database older than version 200 is rebuilt empty, for example 150 → all three tables
        // dropped and recreated, while 200 or later is left untouched.
        if (oldVersion < 200) {
            db.execSQL("DROP TABLE IF EXISTS forecast");
            db.execSQL("DROP TABLE IF EXISTS AppForcast");
            db.execSQL("DROP TABLE IF EXISTS settings");
            bootstrapDatabase(db);
        }
        return false;
    }

    public WeatherProvider() {
        // Version 200 must stay in step with the threshold checked in upgradeDatabase.
        super("smartdock", 200);
    }

    @Override
    protected Uri insertInternal(SQLiteDatabase db, Uri uri, ContentValues values) {
        String tableName = null;
        Uri baseUri = null;
        Uri resultUri = null;

        // forecast/# is rejected here, so inserts must target a collection URI.
        switch (sUriMatcher.match(uri)) {
            case MATCH_FORECASTS:
                tableName = "forecast";
                baseUri = Weather.Forecast.CONTENT_URI;
                break;
            case MATCH_APPFORCASTS:
	            tableName = "AppForcast";
	            baseUri = Weather.AppForcast.CONTENT_URI;
	            break;
            case MATCH_SETTING:
	            tableName = "settings";
	            baseUri = Weather.AppSettings.CONTENT_URI;
	            break;
            default:
                throw new IllegalArgumentException("Encountered unsupported uri, " + uri);
        }

        // do the insert
        long rowId = db.insert(tableName, null, values);
        // db.insert returns -1 on failure, such as a duplicate location_code, and then no
        // notification is sent and null is returned.
        if (rowId > 0) {
            // notify all observers that there's an update
            getContext().getContentResolver().notifyChange(uri, null);
            resultUri = ContentUris.withAppendedId(baseUri, rowId);
        }

        return resultUri;
    }

    @Override
    protected Cursor queryInternal(SQLiteDatabase db, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sUriMatcher.match(uri);
        qb.setTables(getTable(uri, match));
        switch (sUriMatcher.match(uri)) {
            case MATCH_FORECAST:
                // append the specific id to the end too
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
        }

        Cursor cursor = qb.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI, so the notifyChange calls made by insert, update and delete
        // reach its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    protected int updateInternal(SQLiteDatabase db, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        // Check if URL is supported
        int match = sUriMatcher.match(uri);
        String tableName = getTable(uri, match);
        // Same where rules as delete, so a collection URI with no selection updates every row of
        // the table.
        selection = getSelection(selection, match, uri);

        int numRowsChanged = db.update(tableName, values, selection, selectionArgs);
        // Observers are notified only when at least one row changed.
        if (numRowsChanged > 0) {
            // Notify all listeners of the change
            Logger.d(TAG, "Successfully updated, " + uri);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numRowsChanged;
    }

    /**
     * Returns the where for the query
     */
    private static String getSelection(String selection, int match, Uri uri) {
        // Setup the where clause
        StringBuilder whereClauseBuilder = new StringBuilder();
        // Only the single-item URI adds an id term, and every other code starts with an empty
        // clause.
        switch (match) {
            case MATCH_FORECAST:
                whereClauseBuilder.append("_id = " + ContentUris.parseId(uri));
                break;
        }
        if (selection != null && selection.length() > 0) {
            if (whereClauseBuilder.length() > 0) {
                whereClauseBuilder.append(" AND ");
            }
            // The parentheses stop an OR in the caller's text from escaping the id term, e.g. "a
            // OR b" on forecast/7 becomes "_id = 7 AND (a OR b)".
            whereClauseBuilder.append('(').append(selection).append(')');
        }
        return whereClauseBuilder.toString();
    }

    /**
     * Determines the table name to modify from the uri
     */
    private static String getTable(Uri uri, int match) {
        // Stays null for any code not listed, including NO_MATCH.
        String tableName = null;
        switch (match) {
            case WeatherProvider.MATCH_FORECASTS:
            case WeatherProvider.MATCH_FORECAST:
                tableName = "forecast";
                break;
            case MATCH_APPFORCASTS:
	            tableName = "AppForcast";
	            break;
            case MATCH_SETTING:
	            tableName = "settings";
	            break;
        }
        return tableName;
    }

}
