package com.alvoria.mili;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's address book as its contacts provider serves it (Robolectric hosts none): the
 * contacts that have a phone number, and their numbers.
 */
public class HostContacts extends ContentProvider {
	private static final List<String[]> people = new ArrayList<String[]>();

	/** Puts these contacts, each {name, number...}, in the device's address book. */
	public static void install(String[]... contacts) {
		people.clear();
		for (String[] c : contacts)
			people.add(c);
		Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
		for (int id = 0; id < people.size(); id++) {
			String[] c = people.get(id);
			for (int n = 1; n < c.length; n++) {
				if (!phones && n > 1)
					break;
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					String column = projection[i];
					row[i] = column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? c[0]
							: column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? c[n]
									: column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER) ? "1"
											: column.equals(ContactsContract.CommonDataKinds.Phone.TYPE) ? "2" : String.valueOf(id + 1);
				}
				cursor.addRow(row);
			}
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
