/*
 * Answers every query with one row built from the requested columns: _id gets ID, number gets
 * NUMBER and any other column gets NAME. The exception is a phone_lookup whose last path segment
 * is not NUMBER, which gets no rows. Inserts are kept in the static inserted field so tests can
 * read them back. install() registers the class under both the contacts and the media store
 * authorities.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's contacts and media store for tests: one contact with one phone number, and a media
 * store that takes a file path as a target-22 app gives it (Robolectric's own refuses _data).
 */
public class DeviceProvider extends ContentProvider {

	static final long ID = 7;
	static final String NAME = "Nami";
	static final String NUMBER = "5550100";

	/**
	 * Holds the values of the last insert; tests set it to null first to show that a failed save
	 * inserted nothing.
	 */
	static ContentValues inserted;

	static void install() {
		Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// A lookup for any other number returns an empty cursor, so that number matches no
		// contact.
		if (!uri.getPath().contains("phone_lookup") || uri.getLastPathSegment().equals(NUMBER)) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = projection[i].equals("_id") ? (Object) ID : projection[i].equals("number") ? NUMBER : NAME;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		inserted = values;
		// Appends row id 1 so the caller gets back a usable item uri.
		return ContentUris.withAppendedId(uri, 1);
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
