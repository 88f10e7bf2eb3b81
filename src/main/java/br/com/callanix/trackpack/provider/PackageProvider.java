/*
 * Serves the packages table through TableProvider; only the URI, table, MIME types and database
 * helper are chosen here.
 */
package br.com.callanix.trackpack.provider;

import android.database.sqlite.SQLiteOpenHelper;

import br.com.callanix.trackpack.helper.PackageDatabaseHelper;
import br.com.callanix.trackpack.model.Pack;

/**
 * The packages, behind Pack.CONTENT_URI.
 */
public class PackageProvider extends TableProvider {

	public PackageProvider() {
		super(Pack.CONTENT_URI, PackageDatabaseHelper.TABLE_NAME, Pack.CONTENT_TYPE, Pack.CONTENT_ITEM_TYPE);
	}

	@Override
	SQLiteOpenHelper createHelper() {
		return new PackageDatabaseHelper(getContext());
	}
}
