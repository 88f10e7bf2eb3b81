/*
 * Checks the package and history content providers through a ContentResolver: which MIME type each
 * URI shape reports, which item URIs are refused, and that an item URI's update, query and delete
 * reach only its own row while every write notifies observers of the package directory.
 */
package br.com.callanix.trackpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.model.Status;

import org.junit.Test;

/** The providers every screen and job reads and writes through. */
public class ProvidersTest extends AppTest {

	/**
	 * Appends the id as the last path segment, so item(Pack.CONTENT_URI, 7) is the directory URI
	 * plus "/7".
	 */
	private static Uri item(Uri dir, Object id) {
		return Uri.parse(dir + "/" + id);
	}

	@Test
	public void typesForDirectoryAndItemAndNoOtherUri() {
		ContentResolver resolver = Fixtures.resolver();
		assertEquals(Pack.CONTENT_TYPE, resolver.getType(Pack.CONTENT_URI));
		assertEquals(Pack.CONTENT_ITEM_TYPE, resolver.getType(item(Pack.CONTENT_URI, 7)));
		assertEquals(PackHistory.CONTENT_ITEM_TYPE, resolver.getType(item(PackHistory.CONTENT_URI, 7)));
		try {
			// A non-numeric id matches no URI shape, so the query throws instead of returning an
			// empty cursor.
			resolver.query(item(Pack.CONTENT_URI, "x"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.insert(item(Pack.CONTENT_URI, 7), new ContentValues());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void itemUrisReachOnlyTheirRowAndEveryChangeIsTold() {
		final int[] changes = new int[1];
		// Watches descendants too, so notifications on item URIs are counted.
		Fixtures.resolver().registerContentObserver(Pack.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		Pack book = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Novo, null);
		Pack pen = Fixtures.pack("CORREIOS", "RB123456789BR", "Pen", Status.Novo, null);
		assertEquals(2, changes[0]);

		ContentValues label = new ContentValues();
		label.put(Pack.COLUMN_LABEL, "Novel");
		assertEquals(1, Fixtures.resolver().update(item(Pack.CONTENT_URI, book.getId()), label, null, null));
		// The item id is combined with the selection, so once the book reads "Novel" this matches
		// nothing and returns 0 without touching the pen.
		assertEquals(0, Fixtures.resolver().update(item(Pack.CONTENT_URI, book.getId()), label, "label = ?", new String[] { "Pen" }));
		Cursor c = Fixtures.resolver().query(item(Pack.CONTENT_URI, pen.getId()), null, null, null, null);
		c.moveToFirst();
		assertEquals("Pen", new Pack(c).getLabel());
		c.close();
		// Two updates and a query bring the count from 2 to exactly 4, so a missing or extra
		// notification fails here.
		assertEquals(4, changes[0]);

		assertEquals(1, Fixtures.resolver().delete(item(Pack.CONTENT_URI, book.getId()), null, null));
		assertNull(Fixtures.stored(book));
		assertEquals("Pen", Fixtures.stored(pen).getLabel());
		assertEquals(5, changes[0]);
	}
}
