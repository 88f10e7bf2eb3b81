/*
 * Model of one tracking event of a package, linked to its Pack by package id. Like Pack, it is
 * built from a cursor row or written out as ContentValues. Status is stored as its ordinal, and
 * the date as epoch milliseconds, where 0 or NULL means no date. The package id is the only link
 * back to a package, because the history rows live in a separate database.
 */
package br.com.callanix.trackpack.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;

public class PackHistory implements BaseColumns {

    private Integer id;
    /**
     * Holds the _ID of the owning Pack row. No foreign key enforces it, because the two tables are
     * in different database files.
     */
    private Integer idPackage;
    private Status status;
    private String description;
    private String location;
    private Date date;
    private String trackingProvider;
    
    
    public static final Uri CONTENT_URI = Uri.parse("content://br.com.callanix.trackpack.provider.PackageHistoryProvider/packagehistory");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.trackpack.packagehistory";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trackpack.packagehistory";
    
    public static final String COLUMN_PACKAGE_ID = "package_id";
    public static final String COLUMN_TRACKINGPROVIDER = "tracking_provider";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_DATE = "date";
    
    /**
     * Only the package id is set, so setStatus must be called before getContentValues, which
     * dereferences status.
     */
    public PackHistory(final Integer pPackageId) {
        this.idPackage = pPackageId;
	}
	
	/**
	 * The cursor must already be positioned on a history row.
	 */
	public PackHistory(final Cursor pCursor) {
		final int idCol = pCursor.getColumnIndex(BaseColumns._ID);
		final int idPackCol = pCursor.getColumnIndex(COLUMN_PACKAGE_ID);
		final int statusCol = pCursor.getColumnIndex(COLUMN_STATUS);
		final int descriptionCol = pCursor.getColumnIndex(COLUMN_DESCRIPTION);
		final int locationCol = pCursor.getColumnIndex(COLUMN_LOCATION);
		final int dateCol = pCursor.getColumnIndex(COLUMN_DATE);
		final int trackingProviderCol = pCursor.getColumnIndex(COLUMN_TRACKINGPROVIDER);
		
		this.id = pCursor.getInt(idCol);
		this.idPackage = pCursor.getInt(idPackCol);
	    // Decodes the stored ordinal, so 0 gives Novo; a value outside the Status range throws
	    // ArrayIndexOutOfBoundsException.
	    this.status = Status.values()[pCursor.getInt(statusCol)];
	    this.description = pCursor.getString(descriptionCol);
	    this.location = pCursor.getString(locationCol);
	    this.trackingProvider = pCursor.getString(trackingProviderCol);
	    
	    // A NULL column reads as 0 and leaves the date null.
	    final Long dateLong = pCursor.getLong(dateCol);
	    if (dateLong != null && dateLong > 0) {
	    	this.date = new Date(dateLong);
	    }
	}

	/**
	 * The id is left out so inserts get a new _ID. A null date is omitted instead of being
	 * written.
	 */
	public ContentValues getContentValues() {
		final ContentValues pContentValues = new ContentValues();
		pContentValues.put(COLUMN_PACKAGE_ID, this.idPackage);
		pContentValues.put(COLUMN_STATUS, this.status.ordinal());
		pContentValues.put(COLUMN_DESCRIPTION, this.description);
		pContentValues.put(COLUMN_LOCATION, this.location);
		pContentValues.put(COLUMN_TRACKINGPROVIDER, this.trackingProvider);
		
		if (this.date != null) {
			pContentValues.put(COLUMN_DATE, this.date.getTime());
		}
		
	    return pContentValues;
	}
	
	public Integer getId() {
		return this.id;
	}

	public Integer getIdPackage() {
		return this.idPackage;
	}

	public void setIdPackage(final Integer pIdPackage) {
		this.idPackage = pIdPackage;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTrackingProvider() {
		return trackingProvider;
	}

	public void setTrackingProvider(String trackingProvider) {
		this.trackingProvider = trackingProvider;
	}

}
