/*
 * Model of one tracked package row, carried between a database cursor and ContentValues. A Pack is
 * built empty, starting in status Novo, or from the cursor row it currently points to.
 * getContentValues turns it back into column values. Dates are stored as epoch milliseconds, and a
 * stored 0 or NULL is read back as no date. Status is stored by ordinal, so the order of the
 * Status constants is part of the stored format. reset clears the id and status data so the same
 * tracking data can be saved again as a new item.
 */
package br.com.callanix.trackpack.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import br.com.callanix.trackpack.util.DateUtils;

import java.io.Serializable;
import java.util.Date;

public class Pack implements BaseColumns, Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = -8299585313946017913L;
	
    /**
     * URI and directory/item MIME types for addressing package rows through a ContentResolver.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://br.com.callanix.trackpack.provider.PackageProvider/package");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.trackpack.package";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trackpack.package";
    
    /**
     * PackageDatabaseHelper builds its CREATE and ALTER statements from these names, so changing
     * one renames the column only for newly created databases.
     */
    public static final String COLUMN_TRACKINGPROVIDER = "tracking_provider";
	public static final String COLUMN_TRACKINGNUMBER = "tracking_number";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_LASTSTATUSDATE = "last_status";
	public static final String COLUMN_FIRSTSTATUSDATE = "first_status";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_STATUSDESCRIPTION = "status_description";
	public static final String COLUMN_STATUSLOCATION = "status_location";
	public static final String COLUMN_EXTRA_INFO = "extra_info";
	public static final String COLUMN_ESTIMATEDDELIVERYDATE = "estimated_delivery_date";
    
	private Integer id;
	private String trackingProvider;
	private String trackingNumber;
	private String label;
	private Date firstStatusDate;
	private Date lastStatusDate;
	private Status status;
	private String statusDescription;
	private String statusLocation;
	private String extraInfo;
	private Date estimatedDeliveryDate;
	
	/**
	 * Starting at Novo gives a new instance a status to write; getContentValues calls
	 * status.ordinal() and would throw on null.
	 */
	public Pack() {
		this.status = Status.Novo;
	}

	/**
	 * Reads the row the cursor currently points to, so the cursor must already be moved onto a
	 * row.
	 */
	public Pack(Cursor cursor) {
		final int idCol = cursor.getColumnIndex(BaseColumns._ID);
		final int labelCol = cursor.getColumnIndex(COLUMN_LABEL);
		final int trackingProviderCol = cursor.getColumnIndex(COLUMN_TRACKINGPROVIDER);
		final int trackingNumberCol = cursor.getColumnIndex(COLUMN_TRACKINGNUMBER);
		final int extraInfoCol = cursor.getColumnIndex(COLUMN_EXTRA_INFO);
		final int firstUpdateCol = cursor.getColumnIndex(COLUMN_FIRSTSTATUSDATE);
		final int lastUpdateCol = cursor.getColumnIndex(COLUMN_LASTSTATUSDATE);
		final int estimatedDeliveryCol = cursor.getColumnIndex(COLUMN_ESTIMATEDDELIVERYDATE);
		
		final int statusDescriptionCol = cursor.getColumnIndex(COLUMN_STATUSDESCRIPTION);
	    final int statusCol = cursor.getColumnIndex(COLUMN_STATUS);
	    final int statusLocationCol = cursor.getColumnIndex(COLUMN_STATUSLOCATION);
	    
	    this.id = cursor.getInt(idCol);
	    this.trackingProvider = cursor.getString(trackingProviderCol);
	    this.trackingNumber = cursor.getString(trackingNumberCol);
	    this.extraInfo = cursor.getString(extraInfoCol);
	    this.label = cursor.getString(labelCol);
	    
	    // getLong reads a NULL column as 0, so a missing date fails the > 0 test and the field
	    // stays null.
	    Long dateLong = cursor.getLong(lastUpdateCol);
	    if (dateLong != null && dateLong > 0) {
	    	this.lastStatusDate = new Date(dateLong);
	    }

	    Long firstdateLong = cursor.getLong(firstUpdateCol);
	    if (firstdateLong != null && firstdateLong > 0) {
	    	this.firstStatusDate = new Date(firstdateLong);
	    }

	    Long estimatedDeliveryDateLong = cursor.getLong(estimatedDeliveryCol);
	    if (estimatedDeliveryDateLong != null && estimatedDeliveryDateLong > 0) {
	    	this.estimatedDeliveryDate = new Date(estimatedDeliveryDateLong);
	    }
	    
	    // This decodes the ordinal written by getContentValues, so 3 becomes Entregue; a stored
	    // value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
	    this.status = Status.values()[cursor.getInt(statusCol)];
	    this.statusDescription = cursor.getString(statusDescriptionCol);
	    this.statusLocation = cursor.getString(statusLocationCol);
	}

	/**
	 * _ID is not put here, so the row id is never written through these values.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TRACKINGPROVIDER, this.trackingProvider);
		values.put(COLUMN_TRACKINGNUMBER, this.trackingNumber);
		values.put(COLUMN_EXTRA_INFO, this.extraInfo);
		values.put(COLUMN_LABEL, this.label);
		values.put(COLUMN_STATUS, this.status.ordinal());
		values.put(COLUMN_STATUSDESCRIPTION, this.statusDescription);
		values.put(COLUMN_STATUSLOCATION, this.statusLocation);
		
		// A null date is left out of the map, so nothing is written for that column.
		if (this.lastStatusDate != null) {
			values.put(COLUMN_LASTSTATUSDATE, this.lastStatusDate.getTime());
		}

		if (this.firstStatusDate != null) {
			values.put(COLUMN_FIRSTSTATUSDATE, this.firstStatusDate.getTime());
		}
		
		if (this.estimatedDeliveryDate != null) {
			values.put(COLUMN_ESTIMATEDDELIVERYDATE, this.estimatedDeliveryDate.getTime());
		}
		
	    return values;
	}

	public Integer getId() {
		return id;
	}

	public String getTrackingProvider() {
		return trackingProvider;
	}
	
	public String getTrackingNumber() {
		return trackingNumber;
	}

	public String getLabel() {
		return this.label;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	/**
	 * Parses text such as "42" into the id. A null argument keeps the current id, and non-numeric
	 * text throws NumberFormatException.
	 */
	public void setId(String id) {
		if (id != null) {
			this.id = Integer.parseInt(id);
		}
	}

	public void setTrackingProvider(String trackingProvider) {
		this.trackingProvider = trackingProvider;
	}
	

	public void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Date getLastStatusDate() {
		return lastStatusDate;
	}

	public void setLastStatusDate(Date lastUpdatedDate) {
		this.lastStatusDate = lastUpdatedDate;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getStatusLocation() {
		return statusLocation;
	}

	public void setStatusLocation(String statusLocation) {
		this.statusLocation = statusLocation;
	}
	
	
	/**
	 * Limpa o id e todas as infos de status, voltando o status para Novo
	 */
	public void reset() {
		// The cast picks setId(Integer); a bare null would match both overloads. Provider, number,
		// label, extra info and estimated delivery date are kept.
		this.setId((Integer) null);
		this.setFirstStatusDate(null);
		this.setLastStatusDate(null);
		this.setStatus(Status.Novo);
		this.setStatusDescription(null);
		this.setStatusLocation(null);
	}
	
	/**
	 * True for both delivered states, automatic and manual.
	 */
	public boolean isEntregue() {
		return this.status == Status.Entregue || this.status == Status.EntregueManual; 
	}

	public Date getFirstStatusDate() {
		return firstStatusDate;
	}

	public void setFirstStatusDate(Date firstStatusDate) {
		this.firstStatusDate = firstStatusDate;
	}

    /**
     * Returns null when there is no first status date. Otherwise it measures from that date to the
     * current time, and calls the three-argument DateUtils.dateDiff when usarDiasUteis is true.
     */
    public Long getDaysSinceFirstStatus(final boolean usarDiasUteis) {
        return this.firstStatusDate == null ? null : usarDiasUteis ? DateUtils.
                dateDiff(this.firstStatusDate, new Date(), true) :
                DateUtils.dateDiff(this.firstStatusDate, new Date());
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

	public Date getEstimatedDeliveryDate() {
		return estimatedDeliveryDate;
	}

	public void setEstimatedDeliveryDate(Date estimatedDeliveryDate) {
		this.estimatedDeliveryDate = estimatedDeliveryDate;
	}
	
}
