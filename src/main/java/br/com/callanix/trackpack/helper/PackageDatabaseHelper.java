/*
 * Creates and migrates the SQLite database that holds one row per tracked package, with column
 * names taken from Pack. A fresh install runs onCreate, which builds the whole current table at
 * once. An existing database runs onUpgrade instead, and each step adds the columns that appeared
 * after the stored version. Date columns are declared DATE but receive epoch-millisecond longs
 * from Pack.getContentValues.
 */
package br.com.callanix.trackpack.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import br.com.callanix.trackpack.model.Pack;

public class PackageDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Schema version in which each column first appeared; onUpgrade adds a column when the stored
	 * version is below its constant.
	 */
	private static final int FIRST_STATUS_VERSION = 3;
	private static final int EXTRA_INFO_VERSION = 5;
	private static final int ESTIMATED_DELIVERY_DATE_VERSION = 8;
	private static final int DATABASE_VERSION = 8;

	public static final String DATABASE_NAME = "Package_DB";
	public static final String TABLE_NAME = "Package";
    public static final String TAG = "PackageProvider";
	
	
	public PackageDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// New installs get every column here and never pass through onUpgrade, so this list must
		// include each column an upgrade step adds.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ BaseColumns._COUNT + " INT,"
				+ Pack.COLUMN_TRACKINGPROVIDER + " TEXT,"
				+ Pack.COLUMN_TRACKINGNUMBER + " TEXT,"
				+ Pack.COLUMN_EXTRA_INFO + " TEXT,"
				+ Pack.COLUMN_LABEL + " TEXT, "
				+ Pack.COLUMN_STATUS + " INT, "
				+ Pack.COLUMN_STATUSDESCRIPTION + " TEXT, "
				+ Pack.COLUMN_STATUSLOCATION + " TEXT, "
				+ Pack.COLUMN_FIRSTSTATUSDATE + " DATE, "
				+ Pack.COLUMN_LASTSTATUSDATE + " DATE, "
				+ Pack.COLUMN_ESTIMATEDDELIVERYDATE + " DATE "
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are separate ifs, not else-if, so they add up: a version 2 database runs all
		// three ALTERs in order, while a version 4 database runs only the last two.
		if (oldVersion < FIRST_STATUS_VERSION) {
		    db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD " + Pack.COLUMN_FIRSTSTATUSDATE + " DATE ");
		}
		if (oldVersion < EXTRA_INFO_VERSION) {
		    db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD " + Pack.COLUMN_EXTRA_INFO + " TEXT ");
		}
		if (oldVersion < ESTIMATED_DELIVERY_DATE_VERSION) {
			db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD " + Pack.COLUMN_ESTIMATEDDELIVERYDATE + " DATE ");
		}
	}

}
