/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the host
 * lacks. It answers the queries the speakerphone dock makes: a contact by its URI (display name
 * and _id) and the phone rows of a contact (number and type, selected by contact_id). The
 * contacts are read from contacts.txt on the class path into an in-memory SQLite database.
 */
package com.motorola.smartmode.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int PHONES = 3;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        mMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        mMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        mDb = SQLiteDatabase.create(null);
        // Contacts carry only _id and display_name, and phones only their four columns, so
        // projecting any other column the contacts provider offers, or querying any URI beyond the
        // three above, fails here.
        mDb.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
                + Contacts.DISPLAY_NAME + " TEXT UNIQUE)");
        mDb.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, "
                + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER)");
        load();
        return true;
    }

    /** Each line of contacts.txt is "display name|phone type|number"; # starts a comment. */
    private void load() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ContactsProvider.class.getResourceAsStream("/contacts.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|");
                mDb.execSQL("INSERT OR IGNORE INTO contacts (" + Contacts.DISPLAY_NAME + ") VALUES (?)",
                        new Object[] { f[0] });
                mDb.execSQL("INSERT INTO phones (" + Phone.CONTACT_ID + ", " + Phone.TYPE + ", " + Phone.NUMBER
                        + ") SELECT " + Contacts._ID + ", ?, ? FROM contacts WHERE " + Contacts.DISPLAY_NAME + " = ?",
                        new Object[] { Integer.parseInt(f[1]), f[2], f[0] });
            }
        } catch (IOException e) {
            throw new IllegalStateException("contacts.txt", e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        switch (mMatcher.match(uri)) {
            case CONTACT:
                selection = DatabaseUtils.concatenateWhere(selection, Contacts._ID + " = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { Long.toString(ContentUris.parseId(uri)) });
                // fall through
            case CONTACTS:
                table = "contacts";
                break;
            case PHONES:
                table = "phones";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        switch (mMatcher.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACT:
                return Contacts.CONTENT_ITEM_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes of any kind throw here, while the contacts provider accepts inserts, updates and
        // deletes.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
