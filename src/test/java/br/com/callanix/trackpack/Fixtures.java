/*
 * Builds test data by writing packages and their history through the app's content resolver, so
 * tests read back the same rows the app's providers hold. pack and history insert new rows, save
 * rewrites an existing row and stored reads it back. Each helper addresses a package by the id
 * that pack copies from the URI its insert returns. A Pack therefore has to come from pack, or
 * carry an id set some other way, before save, stored or history can use it.
 */
package br.com.callanix.trackpack;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.model.Status;

import java.util.Date;

/** Rows written through the app's own providers. */
public class Fixtures {

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	public static Pack pack(String provider, String number, String label, Status status, String description) {
		Pack pack = new Pack();
		pack.setTrackingProvider(provider);
		pack.setTrackingNumber(number);
		pack.setLabel(label);
		pack.setStatus(status);
		pack.setStatusDescription(description);
		Uri uri = resolver().insert(Pack.CONTENT_URI, pack.getContentValues());
		pack.setId(uri.getLastPathSegment());
		return pack;
	}

	public static void history(Pack pack, Status status, String description, Date date, String location) {
		PackHistory history = new PackHistory(pack.getId());
		history.setStatus(status);
		history.setDescription(description);
		history.setDate(date);
		history.setLocation(location);
		// The carrier name is copied from the package, so history rows made here always have one,
		// unlike a PackHistory inserted directly.
		history.setTrackingProvider(pack.getTrackingProvider());
		resolver().insert(PackHistory.CONTENT_URI, history.getContentValues());
	}

	/** Writes the package's fields to its row. */
	public static void save(Pack pack) {
		resolver().update(Uri.parse(Pack.CONTENT_URI + "/" + pack.getId()), pack.getContentValues(), null, null);
	}

	/** The package as its row holds it now, or null when the row is gone. */
	public static Pack stored(Pack pack) {
		Cursor c = resolver().query(Uri.parse(Pack.CONTENT_URI + "/" + pack.getId()), null, null, null, null);
		// An empty cursor means no row has that id, which is how tests check that a package was
		// deleted.
		Pack result = c.moveToFirst() ? new Pack(c) : null;
		c.close();
		return result;
	}
}
