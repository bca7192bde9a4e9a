/*
 * Robolectric checks of the app's SQLite storage. DBHelper must create twelve named tables, each
 * with _id as its first column and primary key. GameDownloadDataHelper must insert, query, update
 * and delete download rows keyed by package name.
 */
package com.prilanor.pujia.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prilanor.pujia.App;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	@Test
	public void everyUpgradeStepCreatesItsTablesWithAnIdKey() {
		// Opening for write builds the database from scratch in the test sandbox, so the tables
		// read next come from that run.
		SQLiteDatabase db = new DBHelper(App.getContext()).getWritableDatabase();
		Set<String> tables = new HashSet<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		for (String t : new String[] { "gamedetaillist", "bbslist", "bbstopic", "gamecomment", "gamedetail", "tagtable",
				"gametag2list", "bellepicture", "game3list", "cartoonpicture", "ikonpicture", "picture" }) {
			assertTrue(t, tables.contains(t));
			Cursor cols = db.rawQuery("PRAGMA table_info(" + t + ")", null);
			cols.moveToFirst();
			assertEquals("_id", cols.getString(cols.getColumnIndex("name")));
			assertEquals(1, cols.getInt(cols.getColumnIndex("pk")));
			cols.close();
		}
	}

	@Test
	public void downloadRowsGoInAndOutThroughTheProvider() {
		GameDownloadDataHelper helper = new GameDownloadDataHelper(App.getContext());
		helper.insert(row("com.a.game", 2));
		helper.insert(row("com.a.game", 3));
		helper.insert(row("com.b.game", 3));

		// After inserts with finish 2 and then 3 for com.a.game, query still reports 2. A second
		// insert for the same package does not change what query returns.
		assertEquals(2, helper.query("com.a.game").getFinish());
		assertEquals(1, helper.queryAll(2).size());
		assertEquals("com.b.game", helper.queryAll(3).get(0).getPack());

		// Sets finish to 4 for com.a.game, after which exactly one row has finish 4.
		helper.update(4, "com.a.game");
		assertEquals(1, helper.queryAll(4).size());
		helper.delete("com.a.game");
		assertNull(helper.query("com.a.game"));
		// Only com.b.game remains after com.a.game is deleted, so deleteAll reports one row.
		assertEquals(1, helper.deleteAll());
	}

	private static GameDownload row(String pack, int finish) {
		GameDownload d = new GameDownload();
		d.setPack(pack);
		d.setFinish(finish);
		d.setName(pack);
		d.setApk_path("/sdcard/" + pack + ".apk");
		// obb_path is set to an empty string, not left null.
		d.setObb_path("");
		return d;
	}
}
