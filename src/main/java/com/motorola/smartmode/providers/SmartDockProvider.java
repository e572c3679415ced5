/*
 * Serves the app's SQLite tables through content URIs. A UriMatcher registers each table name both
 * on its own and with a numeric id, and every query, insert, update and delete takes the table
 * from the URI's first path segment. match rejects any URI that was not registered. where turns a
 * row URI into an _id filter merged with the caller's selection, so row and table URIs share one
 * code path. Inserts are accepted on table URIs only and answer with the new row's URI.
 */
package com.motorola.smartmode.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.motorola.smartmode.services.weather.provider.Weather;
import com.motorola.smartmode.weather.utils.DatabaseContentProvider;

/**
 * The provider of authority com.motorola.smartmode: the tables of the older bedside weather
 * (services/weather/provider/Weather: location, forecast, the current-location forecast and the
 * location-forecast join) and the SmartDockSettings table. The first path segment is the table
 * expression; a second, numeric one picks a row by _id.
 */
public class SmartDockProvider extends DatabaseContentProvider {

    /**
     * These two codes are shared by every table, so the code only tells row from table; the table
     * itself is always read from the path.
     */
    private static final int MATCH_TABLE = 1;
    private static final int MATCH_ROW = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The join's entry is its content URI's first segment, so that segment is what queries on
        // it hand to SQLite as the table.
        String[] tables = {
                Weather.Location.TABLE_NAME,
                Weather.Forecast.TABLE_NAME,
                Weather.Forecast.CURRENT_LOCATION_FORECAST_TABLE_NAME,
                Weather.Location.LOCATIONFORECAST_CONTENTURI.getPathSegments().get(0),
                SmartDockSettings.TABLE_NAME
        };
        for (String table : tables) {
            sUriMatcher.addURI(Weather.AUTHORITY, table, MATCH_TABLE);
            // The # wildcard matches one numeric segment only, so .../location/7 is a row URI,
            // while .../location/abc matches nothing and makes match throw.
            sUriMatcher.addURI(Weather.AUTHORITY, table + "/#", MATCH_ROW);
        }
    }

    public SmartDockProvider() {
        super("smartmode.db", 1);
    }

    @Override
    public void bootstrapDatabase(SQLiteDatabase db) {
        // Creates the four stored tables; the location-forecast entry registered above gets no
        // create statement here.
        db.execSQL(Weather.Forecast.CREATE_STATEMENT);
        db.execSQL(Weather.Forecast.CREATE_STATEMENT_CURRENT_FORECAST);
        db.execSQL(Weather.Location.CREATE_STATEMENT);
        db.execSQL(SmartDockSettings.CREATE_STATEMENT);
    }

    @Override
    protected boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // match runs first, so an unknown URI throws here instead of getting a null type; null
        // comes back only for registered tables other than location and forecast.
        boolean row = match(uri) == MATCH_ROW;
        String table = uri.getPathSegments().get(0);
        if (Weather.Location.TABLE_NAME.equals(table)) {
            return row ? Weather.Location.CONTENT_ITEM_TYPE : Weather.Location.CONTENT_TYPE;
        }
        if (Weather.Forecast.TABLE_NAME.equals(table)) {
            return row ? Weather.Forecast.CONTENT_ITEM_TYPE : Weather.Forecast.CONTENT_TYPE;
        }
        return null;
    }

    @Override
    protected Cursor queryInternal(SQLiteDatabase db, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // where adds the _id filter for row URIs; group-by and having are always null.
        return db.query(uri.getPathSegments().get(0), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    protected Uri insertInternal(SQLiteDatabase db, Uri uri, ContentValues values) {
        if (match(uri) != MATCH_TABLE) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // On the settings table a second insert under the same name replaces the old row, since
        // name is unique with ON CONFLICT REPLACE. SQLiteDatabase.insert gives -1 on failure,
        // which comes back as a null URI.
        long rowId = db.insert(uri.getPathSegments().get(0), null, values);
        return rowId > 0 ? ContentUris.withAppendedId(uri, rowId) : null;
    }

    @Override
    protected int updateInternal(SQLiteDatabase db, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection),
                selectionArgs);
    }

    @Override
    protected int deleteInternal(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), selectionArgs);
    }

    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return match;
    }

    /** For a row uri, the row's _id joined to the caller's selection. */
    private static String where(Uri uri, String selection) {
        if (match(uri) != MATCH_ROW) {
            return selection;
        }
        // Example: .../location/5 with selection "city=?" gives "_id=5 AND (city=?)"; the
        // parentheses keep an OR in the caller's selection from escaping the id filter.
        String where = "_id=" + ContentUris.parseId(uri);
        return selection == null || selection.length() == 0 ? where
                : where + " AND (" + selection + ")";
    }
}
