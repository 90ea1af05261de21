/*
 * Tests a key-value store that saves typed values to a file under the directory getdatabasepath
 * returns. The Db subclass points that directory into a fresh JUnit temporary folder. The first
 * test writes one value of each kind, saves, and reads them back through a second instance after
 * reload. The second covers missing keys, type mismatches, remove, clear, reload dropping unsaved
 * changes, and delete.
 */
package com.zaltelio.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BugDatabaseTest {

	@TempDir
	File dir;

	/**
	 * An inner, non-static class so it can read the test's dir field; the store file is
	 * dir/data/settings.db.
	 */
	class Db extends BugDatabase {
		Db () throws Throwable {
			super("settings.db");
		}

		@Override
		public String getdatabasepath () {
			return new File(dir, "data").getPath();
		}
	}

	@Test
	void valuesSurviveSaveAndReopen() throws Throwable {
		Db db = new Db();
		db.putString("s", "text");
		db.putInt("i", -5);
		// 1L << 33 is beyond int range, so it only survives if it is stored as a long.
		db.putLong("l", 1L << 33);
		db.putFloat("f", 1.5f);
		db.putDouble("d", -2.25);
		db.putBoolean("b", true);
		db.putObject("o", new int[]{1, 2});
		db.save();
		assertTrue(new File(dir, "data/settings.db").length() > 0);

		Db again = new Db();
		again.reload();
		assertEquals("text", again.getString("s"));
		assertEquals(-5, again.getInt("i"));
		assertEquals(1L << 33, again.getLong("l"));
		assertEquals(1.5f, again.getFloat("f"));
		assertEquals(-2.25, again.getDouble("d"));
		assertTrue(again.getBoolean("b"));
		assertArrayEquals(new int[]{1, 2}, (int[]) again.getObject("o"));
		String[] keys = again.keylist();
		Arrays.sort(keys);
		assertArrayEquals(new String[]{"b", "d", "f", "i", "l", "o", "s"}, keys);
	}

	@Test
	void removeClearReloadAndDelete() throws Throwable {
		Db db = new Db();
		RuntimeException e = assertThrows(RuntimeException.class, () -> db.getObject("missing"));
		assertEquals("Key Does Not Exist.", e.getMessage());
		db.putInt("a", 1);
		// A value keeps its stored type: reading an int as a String throws rather than converting.
		assertThrows(ClassCastException.class, () -> db.getString("a"));

		db.putString("b", "2");
		db.remove("a");
		assertFalse(db.containsKey("a"));
		assertTrue(db.containsKey("b"));
		db.save();

		// Unsaved changes are dropped by reload.
		db.putString("c", "3");
		db.clear();
		assertEquals(0, db.keylist().length);
		db.reload();
		// After clear, reload brings back the saved state, which holds only "b"; "c" was never
		// saved.
		assertArrayEquals(new String[]{"b"}, db.keylist());

		assertTrue(db.delete());
		assertFalse(new File(dir, "data/settings.db").exists());
		// The next call starts a new, empty file.
		assertFalse(db.containsKey("b"));
		assertTrue(new File(dir, "data/settings.db").exists());
	}
}
