/*
 * Creates and migrates the SQLite database of package history events, with column names taken from
 * PackHistory. It lives in its own database file, apart from the package table, so package_id is a
 * plain INT with no foreign key. onCreate builds the current table, and onUpgrade adds the
 * tracking provider column to databases older than version 4.
 */
package br.com.callanix.trackpack.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import br.com.callanix.trackpack.model.PackHistory;

public class PackageHistoryDatabaseHelper extends SQLiteOpenHelper {
	private static final int PROVIDER_IN_HISTORY_VERSION = 4;
	private static final int DATABASE_VERSION = 4;

	public static final String DATABASE_NAME = "PackageHistory_DB";
	public static final String TABLE_NAME = "PackageHistory";
    public static final String TAG = "PackageHistoryProvider";
	
	
	public PackageHistoryDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Status is stored as an INT holding the Status ordinal, and the date as an
		// epoch-millisecond long.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ BaseColumns._COUNT + " INT,"
				+ PackHistory.COLUMN_PACKAGE_ID + " INT,"
				+ PackHistory.COLUMN_TRACKINGPROVIDER + " TEXT,"
				+ PackHistory.COLUMN_STATUS + " INT, "
				+ PackHistory.COLUMN_DESCRIPTION + " TEXT, "
				+ PackHistory.COLUMN_LOCATION + " TEXT, "
				+ PackHistory.COLUMN_DATE + " DATE "
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database at version 1, 2 or 3 gets the tracking_provider column here, while a fresh
		// version 4 database already has it from onCreate.
		if (oldVersion < PROVIDER_IN_HISTORY_VERSION) {
		    db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD " + PackHistory.COLUMN_TRACKINGPROVIDER + " TEXT ");
		}
	}

}
