/*
 * Builds the SQLite schema on first open and fills it with fixed seed rows. Any version change
 * drops both tables and rebuilds them, so stored rows do not survive an upgrade. onCreate runs the
 * two CREATE statements before the inserts, and each insert goes through a helper that packs one
 * row into ContentValues. Den den mushi rows name their parts by the part_id text, not by the
 * parts' numeric _id.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the parts and den den mushi tables that DatabaseAdapter reads, with their seed rows.
 * Ready den den mushis take ids below 200, where insertDDM starts numbering new ones; the locked
 * ones (104 to 106) are those the web service prices.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ddm_lite.db";
	/**
	 * Raising this makes onUpgrade run, which wipes both tables and reseeds them.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each part has a locked flag and two coordinate columns, one per body type. The seed rows
		// fill these from the insertPart arguments.
		db.execSQL("CREATE TABLE ddm_parts (_id INTEGER PRIMARY KEY AUTOINCREMENT, locked INTEGER NOT NULL DEFAULT 0, "
				+ "part_id TEXT NOT NULL, type TEXT NOT NULL, pieces INTEGER NOT NULL DEFAULT 1, "
				+ "body_type_1_coords INTEGER NOT NULL DEFAULT 0, body_type_2_coords INTEGER NOT NULL DEFAULT 0)");
		// editable defaults to 1, but insertDDM sets it to 0 for every seed row, so the shipped
		// den den mushis are the rows with 0.
		db.execSQL("CREATE TABLE ddms (_id INTEGER PRIMARY KEY AUTOINCREMENT, locked INTEGER NOT NULL DEFAULT 0, "
				+ "editable INTEGER NOT NULL DEFAULT 1, name TEXT, body_id TEXT, shell_id TEXT, eye_id TEXT, "
				+ "mouth_id TEXT, accessory_id TEXT, background_id TEXT)");

		// part_id, type, pieces, body type 1 and body type 2 coordinates, locked
		insertPart(db, "body_1", "body", 1, 55, 0, 0);
		insertPart(db, "body_2", "body", 1, 55, 0, 0);
		insertPart(db, "body_3", "body", 1, 70, 0, 0);
		// Each part seeded as locked (body_4, shell_3, eye_3, mouth_3, accessory_35) is used only
		// by the locked rows 104 to 106. MainActivity.syncDatabase therefore frees such a part by
		// unlocking a den den mushi that uses it.
		insertPart(db, "body_4", "body", 1, 55, 0, 1);
		insertPart(db, "shell_1", "shell", 1, 30, 45, 0);
		insertPart(db, "shell_2", "shell", 1, 30, 45, 0);
		insertPart(db, "shell_3", "shell", 1, 30, 45, 1);
		insertPart(db, "eye_1", "eye", 3, 237, 255, 0);
		insertPart(db, "eye_2", "eye", 5, 237, 255, 0);
		insertPart(db, "eye_3", "eye", 2, 237, 255, 1);
		insertPart(db, "mouth_1", "mouth", 3, 70, 85, 0);
		insertPart(db, "mouth_2", "mouth", 5, 70, 85, 0);
		insertPart(db, "mouth_3", "mouth", 2, 70, 85, 1);
		insertPart(db, "accessory_1", "accessory", 1, 89, 105, 0);
		insertPart(db, "accessory_34", "accessory", 1, 89, 105, 0);
		insertPart(db, "accessory_35", "accessory", 1, 89, 105, 1);
		// Backgrounds 1 to 5 all start unlocked and have 0 in both coordinate columns.
		for (int i = 1; i <= 5; i++) {
			insertPart(db, "background_" + i, "background", 1, 0, 0, 0);
		}

		// id, locked, name, body, shell, eye, mouth, accessory, background
		insertDDM(db, 101, 0, "Green Caller", "body_1", "shell_1", "eye_1", "mouth_1", "accessory_1", "background_1");
		insertDDM(db, 102, 0, "Night Caller", "body_2", "shell_2", "eye_2", "mouth_2", "accessory_34", "background_2");
		insertDDM(db, 103, 0, "Tall Caller", "body_3", "shell_1", "eye_2", "mouth_1", "accessory_1", "background_3");
		insertDDM(db, 104, 1, "Golden Caller", "body_4", "shell_1", "eye_1", "mouth_1", "accessory_1", "background_4");
		insertDDM(db, 105, 1, "Sea Caller", "body_1", "shell_3", "eye_3", "mouth_2", "accessory_34", "background_5");
		insertDDM(db, 106, 1, "Party Caller", "body_2", "shell_2", "eye_1", "mouth_3", "accessory_35", "background_1");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables are dropped without copying any rows, so an upgrade loses all unlocks and
		// added den den mushis and restores only the seed rows.
		db.execSQL("DROP TABLE IF EXISTS ddm_parts");
		db.execSQL("DROP TABLE IF EXISTS ddms");
		onCreate(db);
	}

	/**
	 * The argument order differs from the column order: locked comes last here but second in the
	 * table.
	 */
	private void insertPart(SQLiteDatabase db, String part_id, String type, int pieces,
			int body_type_1_coords, int body_type_2_coords, int locked) {
		ContentValues values = new ContentValues();
		values.put("part_id", part_id);
		values.put("type", type);
		values.put("pieces", pieces);
		values.put("body_type_1_coords", body_type_1_coords);
		values.put("body_type_2_coords", body_type_2_coords);
		values.put("locked", locked);
		db.insert("ddm_parts", null, values);
	}

	private void insertDDM(SQLiteDatabase db, int id, int locked, String name, String body_id,
			String shell_id, String eye_id, String mouth_id, String accessory_id, String background_id) {
		ContentValues values = new ContentValues();
		// Setting _id explicitly keeps the seed ids fixed at 101 to 106, which are the ids the
		// unlocked list in syncDatabase refers to.
		values.put("_id", id);
		values.put("locked", locked);
		// Every seed row sets editable to 0, overriding the table default of 1.
		values.put("editable", 0);
		values.put("name", name);
		values.put("body_id", body_id);
		values.put("shell_id", shell_id);
		values.put("eye_id", eye_id);
		values.put("mouth_id", mouth_id);
		values.put("accessory_id", accessory_id);
		values.put("background_id", background_id);
		db.insert("ddms", null, values);
	}
}
