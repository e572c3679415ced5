/*
 * Host stand-in for the system media store (authority "media"), which the dock's music bar asks
 * how many music files the phone holds. It counts the songs of the stand-in music player's
 * library (music_library.txt), all of them music. install() puts it in place.
 */
package com.motorola.smartmode.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers the count(_id) query over the audio files: one row with the number of songs. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(new Object[] { MusicPlayerService.readLibrary().size() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
