/*
 * Checks DatabaseAdapter's listing queries against the seeded rows. getDDMs(true, false) lists the
 * locked characters 104 to 106, highest id first, and getDDMs(false, false) the ready ones.
 * Queries with no matching rows return null rather than an empty array. Two inserted characters
 * get ids from 200. Unlocking 104 moves it into the ready list and adds its body_4 as a fourth
 * body part.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DatabaseAdapterTest {

	/**
	 * Joins the ids with spaces so that a whole ordering is compared in one assertion.
	 */
	private static String ids(ddm[] ddms) {
		StringBuilder ids = new StringBuilder();
		for (ddm one : ddms) {
			ids.append(one.id).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void filtersOrdersAndUnlocks() {
		DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication()).openToWrite();
		assertEquals("106 105 104", ids(db.getDDMs(true, false)));
		assertEquals("106 105 104", ids(db.getDDMsWithParts(true, true)));
		assertEquals("101 102 103", ids(db.getDDMs(false, false)));
		assertNull(db.getDDMs(false, true));
		assertNull(db.getDDMsWithParts(false, true));
		assertEquals(3, db.getParts("body").length);

		db.insertDDM("Zed", "body_1", "shell_1", "eye_1", "mouth_1", "accessory_1", "background_1");
		db.insertDDM("Abe", "body_4", "shell_1", "eye_1", "mouth_1", "accessory_1", "background_1");
		assertEquals("200 201", ids(db.getDDMs(false, true)));
		// ready ones first, then editable ones, each by name
		assertEquals("101 102 103 201 200", ids(db.getDDMsWithParts(false, false)));
		db.unlockDDM("104", "body_4", "shell_1", "eye_1", "mouth_1", "accessory_1", "background_4");
		assertEquals("104 101 102 103 201 200", ids(db.getDDMsWithParts(false, false)));
		assertEquals("106 105", ids(db.getDDMs(true, false)));
		assertEquals("body_4", db.getParts("body")[3].part_id);
		db.close();
	}
}
