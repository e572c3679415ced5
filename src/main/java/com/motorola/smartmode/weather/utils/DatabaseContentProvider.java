package com.motorola.smartmode.weather.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite database. Subclasses name the database and its version,
 * create the schema in bootstrapDatabase and do the work in the Internal methods, which get the
 * open database.
 */
public abstract class DatabaseContentProvider extends ContentProvider {

	private final String mDatabaseName;
	private final int mDatabaseVersion;
	private SQLiteOpenHelper mOpenHelper;

	public DatabaseContentProvider(String databaseName, int databaseVersion) {
		mDatabaseName = databaseName;
		mDatabaseVersion = databaseVersion;
	}

	/** Creates the tables of a new database. */
	public abstract void bootstrapDatabase(SQLiteDatabase db);

	/**
	 * Moves an existing database from oldVersion to newVersion. Returning true drops nothing and
	 * bootstraps the schema anew on top.
	 */
	protected abstract boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

	protected abstract Cursor queryInternal(SQLiteDatabase db, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder);

	protected abstract Uri insertInternal(SQLiteDatabase db, Uri uri, ContentValues values);

	protected abstract int updateInternal(SQLiteDatabase db, Uri uri, ContentValues values,
			String selection, String[] selectionArgs);

	protected abstract int deleteInternal(SQLiteDatabase db, Uri uri, String selection,
			String[] selectionArgs);

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	protected SQLiteDatabase getDatabase() {
		return mOpenHelper.getWritableDatabase();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return queryInternal(mOpenHelper.getReadableDatabase(), uri, projection, selection,
				selectionArgs, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return insertInternal(getDatabase(), uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return updateInternal(getDatabase(), uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return deleteInternal(getDatabase(), uri, selection, selectionArgs);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, mDatabaseName, null, mDatabaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			bootstrapDatabase(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (upgradeDatabase(db, oldVersion, newVersion)) {
				bootstrapDatabase(db);
			}
		}
	}
}
