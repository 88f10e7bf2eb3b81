/*
 * Runs queries, inserts, updates and deletes for one SQLite table behind a content URI. The
 * constructor registers the directory path and its numeric child with a UriMatcher. Every
 * operation goes through isItem, which rejects unknown URIs, and for item URIs, where and
 * whereArgs add the row id to the caller's filter. helper stays null until onCreate asks the
 * subclass for it.
 */
package br.com.callanix.trackpack.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A ContentProvider over one table: the directory URI and its /{id} items, with change
 * notifications on the directory URI so that lists and observers of it hear every change.
 */
abstract class TableProvider extends ContentProvider {

	private static final int ROWS = 1;
	private static final int ROW = 2;

	private final Uri contentUri;
	private final String table;
	private final String dirType;
	private final String itemType;
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper helper;

	TableProvider(Uri contentUri, String table, String dirType, String itemType) {
		this.contentUri = contentUri;
		this.table = table;
		this.dirType = dirType;
		this.itemType = itemType;
		// getPath starts with a slash, which UriMatcher paths must not carry. The "#" in the
		// second pattern matches one numeric segment.
		String path = contentUri.getPath().substring(1);
		matcher.addURI(contentUri.getAuthority(), path, ROWS);
		matcher.addURI(contentUri.getAuthority(), path + "/#", ROW);
	}

	abstract SQLiteOpenHelper createHelper();

	@Override
	public boolean onCreate() {
		helper = createHelper();
		return true;
	}

	private boolean isItem(Uri uri) {
		int match = matcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match == ROW;
	}

	@Override
	public String getType(Uri uri) {
		return isItem(uri) ? itemType : dirType;
	}

	/**
	 * For an item URI, adds "_id = ?" to the caller's selection and the id to their arguments.
	 */
	private String where(Uri uri, String selection) {
		if (!isItem(uri)) {
			return selection;
		}
		String byId = BaseColumns._ID + " = ?";
		// The id test comes first so that its "?" takes the first argument, which whereArgs puts
		// at index 0. The caller's selection is wrapped in parentheses so that an OR inside it
		// stays within the AND.
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isItem(uri)) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// Example: a uri ending in /5, with selection "state = ?" and arguments ["3"], gives "_id
		// = ? AND (state = ?)" with ["5", "3"].
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(table, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Cursors watch the directory URI, whichever URI they were queried through.
		c.setNotificationUri(getContext().getContentResolver(), contentUri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (isItem(uri)) {
			throw new IllegalArgumentException("Insert into " + uri);
		}
		long id = helper.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no change is
		// notified.
		if (id < 0) {
			return null;
		}
		Uri row = ContentUris.withAppendedId(contentUri, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		// Notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
