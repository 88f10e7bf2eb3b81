/*
 * Serves the package-history table through TableProvider. That class takes the URI, table name and
 * MIME types given here and does all routing and change notification.
 */
package br.com.callanix.trackpack.provider;

import android.database.sqlite.SQLiteOpenHelper;

import br.com.callanix.trackpack.helper.PackageHistoryDatabaseHelper;
import br.com.callanix.trackpack.model.PackHistory;

/**
 * The packages' history rows, behind PackHistory.CONTENT_URI.
 */
public class PackageHistoryProvider extends TableProvider {

	public PackageHistoryProvider() {
		super(PackHistory.CONTENT_URI, PackageHistoryDatabaseHelper.TABLE_NAME, PackHistory.CONTENT_TYPE,
				PackHistory.CONTENT_ITEM_TYPE);
	}

	@Override
	SQLiteOpenHelper createHelper() {
		return new PackageHistoryDatabaseHelper(getContext());
	}
}
