/*
 * Checks DAO against a Robolectric application context. It writes a wifi password and an image
 * record and reads them back under the keys they were stored with. A second test swaps DAO's
 * database for one that records every cursor it opens and then checks that each lookup closes its
 * cursor.
 */
package com.pellarel.rain.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellarel.rain.bean.ImageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** DAO inserts by position: DBHelper's columns must come in the order DAO's inserts give them. */
@RunWith(RobolectricTestRunner.class)
public class DAOTest {

	@Test
	public void positionalInsertsLandInTheNamedColumns() {
		DAO dao = new DAO(RuntimeEnvironment.getApplication());
		dao.addWifi("home", "secret");
		assertEquals("secret", dao.getPassword("home"));
		ImageInfo info = new ImageInfo();
		info.setTag("thum");
		info.setCurrUser("ann");
		info.setdId("5100000001");
		info.setTime("20261216_101010");
		info.setdName("Hall");
		dao.addImage(info);
		// The lookup uses the user and device id given to addImage. Getting exactly one match,
		// with time and name in their own fields, shows the positional insert put each value in
		// its column.
		List<ImageInfo> videos = dao.selectVideoImage("ann", "5100000001");
		assertEquals(1, videos.size());
		assertEquals("20261216_101010", videos.get(0).getTime());
		assertEquals("Hall", videos.get(0).getdName());
	}

	/** Every lookup closes the cursor it opens. */
	@Test
	public void lookupsCloseTheirCursors() {
		DAO dao = new DAO(RuntimeEnvironment.getApplication());
		// Reads DAO's private db field only to learn the path of the database file it uses.
		SQLiteDatabase db = ReflectionHelpers.getField(dao, "db");
		List<Cursor> opened = new ArrayList<Cursor>();
		// The same database file, opened so that the test sees each cursor that a query opens.
		ReflectionHelpers.setField(dao, "db", SQLiteDatabase.openDatabase(db.getPath(), (d, driver, table, query) -> {
			// Builds the default SQLiteCursor and records it; closing it is left entirely to DAO.
			Cursor c = new SQLiteCursor(driver, table, query);
			opened.add(c);
			return c;
		}, SQLiteDatabase.OPEN_READWRITE));
		dao.addWifi("home", "secret");
		dao.ifWifiExist("home");
		dao.getPassword("home");
		dao.selectAllImage();
		dao.selectVideoImage("ann", "5100000001");
		// Four cursors for four lookups: the count expects one cursor per lookup and none from
		// addWifi.
		assertEquals(4, opened.size());
		// Any cursor a lookup left open fails here.
		for (Cursor c : opened) {
			assertTrue(c.isClosed());
		}
	}
}
