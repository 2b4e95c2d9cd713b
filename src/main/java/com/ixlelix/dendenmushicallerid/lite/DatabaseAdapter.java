/*
 * Reads and writes two SQLite tables through one adapter object. The first holds ddm records, each
 * naming six part IDs (body, shell, eye, mouth, accessory, background); the second holds part
 * records keyed by part_id. A caller builds the adapter with a Context, calls openToRead or
 * openToWrite to get the database from DatabaseHelper, runs queries and updates against the shared
 * db field, then calls close. Both tables carry a locked flag: the unlock methods set it to 0, and
 * the three list queries filter on it. The joined queries turn each ddm's six part IDs into
 * ddmPart objects in a single SQL statement.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("javadoc")
public class DatabaseAdapter {

	/**
	 * Column names of the parts table. Records and unlock calls refer to a part by part_id, not by
	 * this table's own _id.
	 */
	private static String DDM_PARTS_TABLE = "ddm_parts";
	private static String DDM_PARTS_ID = "_id";
	private static String DDM_PARTS_LOCKED = "locked";
	private static String DDM_PARTS_PART_ID = "part_id";
	private static String DDM_PARTS_TYPE = "type";
	private static String DDM_PARTS_PIECES = "pieces";
	private static String DDM_PARTS_BODY_TYPE_1_COORDS = "body_type_1_coords";
	private static String DDM_PARTS_BODY_TYPE_2_COORDS = "body_type_2_coords";

	/**
	 * Column names of the ddm table. The six *_id columns hold part_id values from the parts
	 * table, which is how the joined queries below match them.
	 */
	private static String DDMS_TABLE = "ddms";
	private static String DDMS_ID = "_id";
	private static String DDMS_LOCKED = "locked";
	private static String DDMS_EDITABLE = "editable";
	private static String DDMS_NAME = "name";
	private static String DDMS_BODY_ID = "body_id";
	private static String DDMS_SHELL_ID = "shell_id";
	private static String DDMS_EYE_ID = "eye_id";
	private static String DDMS_MOUTH_ID = "mouth_id";
	private static String DDMS_ACCESSORY_ID = "accessory_id";
	private static String DDMS_BACKGROUND_ID = "background_id";

	/**
	 * Set by openToRead or openToWrite. Every query and update uses db, so one of those methods
	 * must run before any other call.
	 */
	private DatabaseHelper dbHelper;
	private Context context;
	private SQLiteDatabase db;

	public DatabaseAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Builds a new helper and replaces db on each call. It returns this so the open can be chained
	 * onto the constructor.
	 */
	public DatabaseAdapter openToRead() throws SQLException {
		this.dbHelper = new DatabaseHelper(context);
		this.db = this.dbHelper.getReadableDatabase();
		return this;
	}

	/**
	 * The writable database is needed for insertDDM, updateDDM, the unlock methods and deleteDDM.
	 */
	public DatabaseAdapter openToWrite() throws SQLException {
		this.dbHelper = new DatabaseHelper(context);
		this.db = this.dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes through the helper, which owns the database that db points to.
	 */
	public void close() {
		this.dbHelper.close();
	}

	/**
	 * Allocates the record ID from a counter kept in private preferences. When the stored value is
	 * 0 or absent, the first call uses 200. After that, each call adds one to the stored value:
	 * 201, 202 and so on.
	 */
	public long insertDDM(String name, String body_id, String shell_id,
			String eye_id, String mouth_id, String accessory_id,
			String background_id) {
		// 端末から新規データを作成した場合加算するＩＤを指定
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"ddmLitePrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		int idForInsert = mSharedPreferences.getInt("createdMushiID", 0);
		if (idForInsert == 0) {
			idForInsert = 200;
		} else {
			idForInsert = idForInsert + 1;
		}
		mEditor.putInt("createdMushiID", idForInsert);
		// commit writes the new counter synchronously before the insert runs, so the counter has
		// already advanced even if the insert later returns -1.
		mEditor.commit();

		// The ID passed here is never 0, so the overload always writes it into the _id column.
		return insertDDM(name, body_id, shell_id, eye_id, mouth_id,
				accessory_id, background_id, idForInsert);
	}

	/**
	 * Returns the row ID from SQLiteDatabase.insert, or -1 if the insert fails.
	 */
	public long insertDDM(String name, String body_id, String shell_id,
			String eye_id, String mouth_id, String accessory_id,
			String background_id, int _id) {
		ContentValues initialValues = new ContentValues();
		// Passing _id as 0 leaves the column out of the insert, so its value comes from the
		// table's own definition rather than from this code.
		if (_id != 0) { // 種類を一括インサートする場合のようにＩＤを指定する場合のみ
			initialValues.put(DDMS_ID, _id);
		}
		// Every record inserted here starts unlocked (0) and editable (1), whichever overload the
		// caller used.
		initialValues.put(DDMS_LOCKED, 0);
		initialValues.put(DDMS_EDITABLE, 1);
		initialValues.put(DDMS_NAME, name);
		initialValues.put(DDMS_BODY_ID, body_id);
		initialValues.put(DDMS_SHELL_ID, shell_id);
		initialValues.put(DDMS_EYE_ID, eye_id);
		initialValues.put(DDMS_MOUTH_ID, mouth_id);
		initialValues.put(DDMS_ACCESSORY_ID, accessory_id);
		initialValues.put(DDMS_BACKGROUND_ID, background_id);
		return this.db.insert(DDMS_TABLE, null, initialValues);
	}

	/**
	 * Rewrites the name and the six part IDs of one record and leaves locked and editable
	 * unchanged. It returns the number of rows changed, which is 0 when no record has ddm_id.
	 */
	public long updateDDM(int ddm_id, String name, String body_id,
			String shell_id, String eye_id, String mouth_id,
			String accessory_id, String background_id) {
		ContentValues args = new ContentValues();
		args.put(DDMS_NAME, name);
		args.put(DDMS_BODY_ID, body_id);
		args.put(DDMS_SHELL_ID, shell_id);
		args.put(DDMS_EYE_ID, eye_id);
		args.put(DDMS_MOUTH_ID, mouth_id);
		args.put(DDMS_ACCESSORY_ID, accessory_id);
		args.put(DDMS_BACKGROUND_ID, background_id);
		return this.db.update(DDMS_TABLE, args, DDMS_ID + "=" + ddm_id, null);
	}

	/**
	 * Unlocks a record together with the six parts it names.
	 */
	public long unlockDDM(String ddm_id, String body_id, String shell_id,
			String eye_id, String mouth_id, String accessory_id,
			String background_id) {
		// Each ID is quoted by sqlEscapeString, so body "b1" and shell "s2" become 'b1','s2',…
		// inside IN(…). A null ID turns into the text 'null' through String.valueOf.
		String parts = DatabaseUtils.sqlEscapeString(String.valueOf(body_id)) + ","
				+ DatabaseUtils.sqlEscapeString(String.valueOf(shell_id)) + ","
				+ DatabaseUtils.sqlEscapeString(String.valueOf(eye_id)) + ","
				+ DatabaseUtils.sqlEscapeString(String.valueOf(mouth_id)) + ","
				+ DatabaseUtils.sqlEscapeString(String.valueOf(accessory_id)) + ","
				+ DatabaseUtils.sqlEscapeString(String.valueOf(background_id));

		// パーツのロックを解除
		ContentValues argsParts = new ContentValues();
		argsParts.put(DDMS_LOCKED, 0);
		// The parts are unlocked first, then the record. The returned count covers only the ddm
		// row, not the parts.
		this.db.update(DDM_PARTS_TABLE, argsParts, DDM_PARTS_PART_ID + " IN("
				+ parts + ")", null);

		// デンデンムシのロックを解除
		ContentValues args = new ContentValues();
		args.put(DDMS_LOCKED, 0);
		return this.db.update(DDMS_TABLE, args, DDMS_ID + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(ddm_id)), null);
	}

	/**
	 * ddm_ids goes into IN(…) exactly as given, so the caller must pass a list that is already
	 * valid SQL, such as "3,7,12". The result is the number of records unlocked.
	 */
	public long unlockDDMs(String ddm_ids) {
		// デンデンムシのロックを解除
		ContentValues args = new ContentValues();
		args.put(DDMS_LOCKED, 0);
		return this.db.update(DDMS_TABLE, args, DDMS_ID + " IN(" + ddm_ids
				+ ")", null);
	}

	/**
	 * parts_ids goes into IN(…) exactly as given. The values must already be SQL literals that
	 * match part_id, separated by commas.
	 */
	public long unlockDDMsParts(String parts_ids) {
		// パーツのロックを解除
		ContentValues args = new ContentValues();
		args.put(DDMS_LOCKED, 0);
		return this.db.update(DDM_PARTS_TABLE, args, DDM_PARTS_PART_ID
				+ " IN(" + parts_ids + ")", null);
	}

	/**
	 * Deletes only the ddm row and returns how many rows were removed. The parts it named stay in
	 * the parts table.
	 */
	public long deleteDDM(int ddm_id) {
		return this.db.delete(DDMS_TABLE, DDMS_ID + "=" + ddm_id, null);
	}

	/**
	 * Lists ddm records without their parts, in one of three modes. login: locked records only,
	 * newest ID first. myListed: unlocked and editable records. Otherwise: all unlocked records,
	 * in ascending ID order.
	 */
	public ddm[] getDDMs(boolean login, boolean myListed) {
		String[] strary = { DDMS_ID, DDMS_LOCKED, DDMS_EDITABLE, DDMS_NAME,
				DDMS_BODY_ID, DDMS_SHELL_ID, DDMS_EYE_ID, DDMS_MOUTH_ID,
				DDMS_ACCESSORY_ID, DDMS_BACKGROUND_ID };

		String strQuery;
		String orderBy = DDMS_ID + " ASC";
		// login is checked first, so when both flags are true the myListed filter is ignored.
		if (login) {
			strQuery = DDMS_LOCKED + " = 1";
			orderBy = DDMS_ID + " DESC";
		} else if (myListed) {
			strQuery = DDMS_LOCKED + " = 0 AND " + DDMS_EDITABLE + " = 1";
		} else {
			strQuery = DDMS_LOCKED + " = 0";
		}

		Cursor c = this.db.query(DDMS_TABLE, strary, strQuery, null, null,
				null, orderBy);
		// The array is sized from the cursor's count and filled in cursor order, so its order
		// follows orderBy.
		ddm[] ddms = new ddm[c.getCount()];
		int i = 0;
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			ddm tempDDM = new ddm();
			tempDDM.id = c.getInt(c.getColumnIndex(DDMS_ID));
			tempDDM.name = c.getString(c.getColumnIndex(DDMS_NAME));
			tempDDM.editable = c.getInt(c.getColumnIndex(DDMS_EDITABLE)) > 0;
			tempDDM.body_id = c.getString(c.getColumnIndex(DDMS_BODY_ID));
			tempDDM.shell_id = c.getString(c.getColumnIndex(DDMS_SHELL_ID));
			tempDDM.eye_id = c.getString(c.getColumnIndex(DDMS_EYE_ID));
			tempDDM.mouth_id = c.getString(c.getColumnIndex(DDMS_MOUTH_ID));
			tempDDM.accessory_id = c
					.getString(c.getColumnIndex(DDMS_ACCESSORY_ID));
			tempDDM.background_id = c
					.getString(c.getColumnIndex(DDMS_BACKGROUND_ID));
			ddms[i] = tempDDM;
			i++;
			c.moveToNext();
		}
		c.close();
		// With no matching rows this returns null rather than an empty array, so callers must
		// check for null.
		if (i == 0) {
			ddms = null;
		}
		return ddms;
	}

	/**
	 * Same three modes as getDDMs, but every record comes back with its six parts filled in from a
	 * single joined query.
	 */
	public ddm[] getDDMsWithParts(boolean login, boolean myListed) {
		// Default order: non-editable records (0) before editable ones (1), then by name. Only the
		// login mode replaces this with descending ID.
		String orderBy = "ORDER BY " + "ddms." + DDMS_EDITABLE
				+ " ASC, " + "ddms." + DDMS_NAME + " ASC"; // publicアリストの場合
		String strQuery;
		// Login,My画面の場合は下記の条件追加
		if (login) {
			// Each filter begins with "AND" and ends with a space. This lets it be appended after
			// the join conditions and right before orderBy without extra separators.
			strQuery = "AND " + "ddms." + DDMS_LOCKED + " = 1 ";
			orderBy = "ORDER BY ddms." + DDMS_ID + " DESC";
		} else if (myListed) {
			strQuery = "AND " + "ddms." + DDMS_LOCKED + " = 0 " + "AND ddms."
					+ DDMS_EDITABLE + " = 1 ";
		} else {
			strQuery = "AND " + "ddms." + DDMS_LOCKED + " = 0 ";
		}

		// SQL実行
		Cursor c = this.db.rawQuery("SELECT ddms." + DDMS_ID
				+ ", ddms." + DDMS_EDITABLE
				+ ", ddms." + DDMS_NAME
				+ ", body." + DDM_PARTS_PART_ID + " AS body_id"
				+ ", body." + DDM_PARTS_PIECES + " AS body_pieces"
				+ ", body." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS body_1"
				+ ", body." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS body_2"
				+ ", shell." + DDM_PARTS_PART_ID + " AS shell_id"
				+ ", shell." + DDM_PARTS_PIECES + " AS shell_pieces"
				+ ", shell." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS shell_1"
				+ ", shell." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS shell_2"
				+ ", mouth." + DDM_PARTS_PART_ID + " AS mouth_id"
				+ ", mouth." + DDM_PARTS_PIECES + " AS mouth_pieces"
				+ ", mouth." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS mouth_1"
				+ ", mouth." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS mouth_2"
				+ ", eyes." + DDM_PARTS_PART_ID + " AS eyes_id"
				+ ", eyes." + DDM_PARTS_PIECES + " AS eyes_pieces"
				+ ", eyes." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS eyes_1"
				+ ", eyes." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS eyes_2"
				+ ", accessory." + DDM_PARTS_PART_ID + " AS accessory_id"
				+ ", accessory." + DDM_PARTS_PIECES + " AS accessory_pieces"
				+ ", accessory." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS accessory_1"
				+ ", accessory." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS accessory_2"
				+ ", background." + DDM_PARTS_PART_ID + " AS background_id"
				+ ", background." + DDM_PARTS_PIECES + " AS background_pieces"
				+ ", background." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS background_1"
				+ ", background." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS background_2"
				+ " FROM "
				+ DDMS_TABLE
				+ ", "
				+ DDM_PARTS_TABLE
				+ " AS body, "
				+ DDM_PARTS_TABLE
				+ " AS shell, "
				+ DDM_PARTS_TABLE
				+ " AS mouth, "
				+ DDM_PARTS_TABLE
				+ " AS eyes, "
				+ DDM_PARTS_TABLE
				+ " AS accessory, "
				+ DDM_PARTS_TABLE
				+ " AS background WHERE "
				+ " ddms." + DDMS_BODY_ID + " = body." + DDM_PARTS_PART_ID
				+ " AND ddms." + DDMS_SHELL_ID + " = shell." + DDM_PARTS_PART_ID
				+ " AND ddms." + DDMS_MOUTH_ID + " = mouth." + DDM_PARTS_PART_ID
				+ " AND ddms." + DDMS_EYE_ID + " = eyes." + DDM_PARTS_PART_ID
				+ " AND ddms." + DDMS_ACCESSORY_ID + " = accessory." + DDM_PARTS_PART_ID
				+ " AND ddms." + DDMS_BACKGROUND_ID + " = background." + DDM_PARTS_PART_ID
				+ " " + strQuery + orderBy, null);
		// The six aliases of the parts table are joined with plain WHERE equalities, which makes
		// this an inner join. A record whose part IDs do not all match a part row is left out. A
		// part_id that appears more than once in the parts table yields one row per match.
		ddm[] ddms = new ddm[c.getCount()];
		int i;
		try {
			i = 0;
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				ddm tempDDM = new ddm();
				// The selected column is ddms._id, and SQLite names it "_id" in the cursor, so it
				// is read by that bare name.
				tempDDM.id = c.getInt(c.getColumnIndex("_id"));
				tempDDM.name = c.getString(c.getColumnIndex(DDMS_NAME));
				tempDDM.editable = c.getInt(c.getColumnIndex(DDMS_EDITABLE)) > 0;

				ddmPart body = new ddmPart();
				body.part_type = "body";
				body.part_id = c.getString(c.getColumnIndex("body_id"));
				body.part_pieces = c.getInt(c.getColumnIndex("body_pieces"));
				body.body_type_1_coords = c
						.getInt(c.getColumnIndex("body_1"));
				body.body_type_2_coords = c
						.getInt(c.getColumnIndex("body_2"));
				tempDDM.body = body;

				ddmPart shell = new ddmPart();
				shell.part_type = "shell";
				shell.part_id = c.getString(c.getColumnIndex("shell_id"));
				shell.part_pieces = c.getInt(c.getColumnIndex("shell_pieces"));
				shell.body_type_1_coords = c.getInt(c
						.getColumnIndex("shell_1"));
				shell.body_type_2_coords = c.getInt(c
						.getColumnIndex("shell_2"));
				tempDDM.shell = shell;

				ddmPart eye = new ddmPart();
				eye.part_type = "eye";
				eye.part_id = c.getString(c.getColumnIndex("eyes_id"));
				eye.part_pieces = c.getInt(c.getColumnIndex("eyes_pieces"));
				eye.body_type_1_coords = c.getInt(c
						.getColumnIndex("eyes_1"));
				eye.body_type_2_coords = c.getInt(c
						.getColumnIndex("eyes_2"));
				tempDDM.eye = eye;

				ddmPart mouth = new ddmPart();
				mouth.part_type = "mouth";
				mouth.part_id = c.getString(c.getColumnIndex("mouth_id"));
				mouth.part_pieces = c.getInt(c.getColumnIndex("mouth_pieces"));
				mouth.body_type_1_coords = c.getInt(c
						.getColumnIndex("mouth_1"));
				mouth.body_type_2_coords = c.getInt(c
						.getColumnIndex("mouth_2"));
				tempDDM.mouth = mouth;

				ddmPart accessory = new ddmPart();
				accessory.part_type = "accessory";
				accessory.part_id = c
						.getString(c.getColumnIndex("accessory_id"));
				accessory.part_pieces = c.getInt(c
						.getColumnIndex("accessory_pieces"));
				accessory.body_type_1_coords = c.getInt(c
						.getColumnIndex("accessory_1"));
				accessory.body_type_2_coords = c.getInt(c
						.getColumnIndex("accessory_2"));
				tempDDM.accessory = accessory;

				ddmPart background = new ddmPart();
				background.part_type = "background";
				background.part_id = c.getString(c
						.getColumnIndex("background_id"));
				background.part_pieces = c.getInt(c
						.getColumnIndex("background_pieces"));
				background.body_type_1_coords = c.getInt(c
						.getColumnIndex("background_1"));
				background.body_type_2_coords = c.getInt(c
						.getColumnIndex("background_2"));
				tempDDM.background = background;

				ddms[i] = tempDDM;
				i++;
				c.moveToNext();
			}
		} finally {
			c.close();
		}
		// Returns null when nothing matched, as getDDMs does.
		if (i == 0) {
			ddms = null;
		}
		return ddms;
	}

	/**
	 * ddmのIDを指定するとddmパーツ全て取得できる
	 * 
	 */
	public ddm getDDMWithParts(String ddm_id) {
		// 条件分のselection
		String strQuery = "ddms." + DDMS_ID + " = ?";

		// SQL実行
		Cursor c = this.db
				.rawQuery(
						"SELECT ddms."
								+ DDMS_ID
								+ ", ddms." + DDMS_EDITABLE
								+ ", ddms." + DDMS_NAME
								+ ", body." + DDM_PARTS_PART_ID + " AS body_id"
								+ ", body." + DDM_PARTS_PIECES + " AS body_pieces"
								+ ", body." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS body_1"
								+ ", body." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS body_2"
								+ ", shell." + DDM_PARTS_PART_ID + " AS shell_id"
								+ ", shell." + DDM_PARTS_PIECES + " AS shell_pieces"
								+ ", shell." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS shell_1"
								+ ", shell." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS shell_2"
								+ ", mouth." + DDM_PARTS_PART_ID + " AS mouth_id"
								+ ", mouth." + DDM_PARTS_PIECES + " AS mouth_pieces"
								+ ", mouth." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS mouth_1"
								+ ", mouth." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS mouth_2"
								+ ", eyes." + DDM_PARTS_PART_ID + " AS eyes_id"
								+ ", eyes." + DDM_PARTS_PIECES + " AS eyes_pieces"
								+ ", eyes." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS eyes_1"
								+ ", eyes." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS eyes_2"
								+ ", accessory." + DDM_PARTS_PART_ID + " AS accessory_id"
								+ ", accessory." + DDM_PARTS_PIECES + " AS accessory_pieces"
								+ ", accessory." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS accessory_1"
								+ ", accessory." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS accessory_2"
								+ ", background." + DDM_PARTS_PART_ID + " AS background_id"
								+ ", background." + DDM_PARTS_PIECES + " AS background_pieces"
								+ ", background." + DDM_PARTS_BODY_TYPE_1_COORDS + " AS background_1"
								+ ", background." + DDM_PARTS_BODY_TYPE_2_COORDS + " AS background_2"
								+ " FROM "
								+ DDMS_TABLE
								+ ", "
								+ DDM_PARTS_TABLE
								+ " AS body, "
								+ DDM_PARTS_TABLE
								+ " AS shell, "
								+ DDM_PARTS_TABLE
								+ " AS mouth, "
								+ DDM_PARTS_TABLE
								+ " AS eyes, "
								+ DDM_PARTS_TABLE
								+ " AS accessory, "
								+ DDM_PARTS_TABLE
								+ " AS background WHERE "
								// 下記where条件は７となる
								+ " ddms."
								+ DDMS_BODY_ID
								+ " = body."
								+ DDM_PARTS_PART_ID
								+ " AND ddms."
								+ DDMS_SHELL_ID
								+ " = shell."
								+ DDM_PARTS_PART_ID
								+ " AND ddms."
								+ DDMS_MOUTH_ID
								+ " = mouth."
								+ DDM_PARTS_PART_ID
								+ " AND ddms."
								+ DDMS_EYE_ID
								+ " = eyes."
								+ DDM_PARTS_PART_ID
								+ " AND ddms."
								+ DDMS_ACCESSORY_ID
								+ " = accessory."
								+ DDM_PARTS_PART_ID
								+ " AND ddms."
								+ DDMS_BACKGROUND_ID
								+ " = background."
								+ DDM_PARTS_PART_ID
								+ " "
								+ "AND " + strQuery,
						new String[] { ddm_id });
		// ddm_id is passed as a bound argument to "?" rather than pasted into the SQL. No locked
		// or editable filter applies here. If no row matches, the fresh ddm is returned without
		// any field set by this method, not null.
		ddm selectedDDM = new ddm();
		try {
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				selectedDDM.id = c.getInt(c.getColumnIndex("_id"));
				selectedDDM.name = c.getString(c.getColumnIndex(DDMS_NAME));
				selectedDDM.editable = c.getInt(c
						.getColumnIndex(DDMS_EDITABLE)) > 0;

				ddmPart body = new ddmPart();
				body.part_type = "body";
				body.part_id = c.getString(c.getColumnIndex("body_id"));
				body.part_pieces = c.getInt(c.getColumnIndex("body_pieces"));
				body.body_type_1_coords = c
						.getInt(c.getColumnIndex("body_1"));
				body.body_type_2_coords = c
						.getInt(c.getColumnIndex("body_2"));
				selectedDDM.body = body;

				ddmPart shell = new ddmPart();
				shell.part_type = "shell";
				shell.part_id = c.getString(c.getColumnIndex("shell_id"));
				shell.part_pieces = c.getInt(c.getColumnIndex("shell_pieces"));
				shell.body_type_1_coords = c.getInt(c
						.getColumnIndex("shell_1"));
				shell.body_type_2_coords = c.getInt(c
						.getColumnIndex("shell_2"));
				selectedDDM.shell = shell;

				ddmPart eye = new ddmPart();
				eye.part_type = "eye";
				eye.part_id = c.getString(c.getColumnIndex("eyes_id"));
				eye.part_pieces = c.getInt(c.getColumnIndex("eyes_pieces"));
				eye.body_type_1_coords = c.getInt(c
						.getColumnIndex("eyes_1"));
				eye.body_type_2_coords = c.getInt(c
						.getColumnIndex("eyes_2"));
				selectedDDM.eye = eye;

				ddmPart mouth = new ddmPart();
				mouth.part_type = "mouth";
				mouth.part_id = c.getString(c.getColumnIndex("mouth_id"));
				mouth.part_pieces = c.getInt(c.getColumnIndex("mouth_pieces"));
				mouth.body_type_1_coords = c.getInt(c
						.getColumnIndex("mouth_1"));
				mouth.body_type_2_coords = c.getInt(c
						.getColumnIndex("mouth_2"));
				selectedDDM.mouth = mouth;

				ddmPart accessory = new ddmPart();
				accessory.part_type = "accessory";
				accessory.part_id = c
						.getString(c.getColumnIndex("accessory_id"));
				accessory.part_pieces = c.getInt(c
						.getColumnIndex("accessory_pieces"));
				accessory.body_type_1_coords = c.getInt(c
						.getColumnIndex("accessory_1"));
				accessory.body_type_2_coords = c.getInt(c
						.getColumnIndex("accessory_2"));
				selectedDDM.accessory = accessory;

				ddmPart background = new ddmPart();
				background.part_type = "background";
				background.part_id = c.getString(c
						.getColumnIndex("background_id"));
				background.part_pieces = c.getInt(c
						.getColumnIndex("background_pieces"));
				background.body_type_1_coords = c.getInt(c
						.getColumnIndex("background_1"));
				background.body_type_2_coords = c.getInt(c
						.getColumnIndex("background_2"));
				selectedDDM.background = background;

				// Only the first joined row is read, because the loop stops here after one pass.
				break;
			}
		} finally {
			c.close();
		}
		return selectedDDM;
	}

	/**
	 * Returns the unlocked parts of one type in ascending _id order. The type is quoted with
	 * sqlEscapeString before it goes into the WHERE clause.
	 */
	public ddmPart[] getParts(String partType) {
		String[] strary = { DDM_PARTS_ID, DDM_PARTS_PART_ID, DDM_PARTS_LOCKED,
				DDM_PARTS_TYPE, DDM_PARTS_PIECES, DDM_PARTS_BODY_TYPE_1_COORDS,
				DDM_PARTS_BODY_TYPE_2_COORDS };
		Cursor c = this.db.query(DDM_PARTS_TABLE, strary, DDM_PARTS_TYPE
				+ " = " + DatabaseUtils.sqlEscapeString(String.valueOf(partType))
				+ " AND " + DDM_PARTS_LOCKED + " = 0",
				null, null, null, DDM_PARTS_ID + " ASC");
		ddmPart[] ddmParts = new ddmPart[c.getCount()];
		int i = 0;
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			ddmPart tempDDMPart = new ddmPart();
			tempDDMPart.part_id = c.getString(c
					.getColumnIndex(DDM_PARTS_PART_ID));
			tempDDMPart.part_type = c.getString(c.getColumnIndex(DDM_PARTS_TYPE));
			tempDDMPart.part_pieces = c.getInt(c
					.getColumnIndex(DDM_PARTS_PIECES));
			tempDDMPart.body_type_1_coords = c.getInt(c
					.getColumnIndex(DDM_PARTS_BODY_TYPE_1_COORDS));
			tempDDMPart.body_type_2_coords = c.getInt(c
					.getColumnIndex(DDM_PARTS_BODY_TYPE_2_COORDS));
			ddmParts[i] = tempDDMPart;
			i++;
			c.moveToNext();
		}
		c.close();
		// Unlike getDDMs, an empty result here is a zero-length array, not null.
		return ddmParts;
	}

	/**
	 * Looks up one part by part_id regardless of its locked flag.
	 */
	public ddmPart getPart(String part_id) {
		String[] strary = { DDM_PARTS_ID, DDM_PARTS_PART_ID, DDM_PARTS_LOCKED,
				DDM_PARTS_TYPE, DDM_PARTS_PIECES, DDM_PARTS_BODY_TYPE_1_COORDS,
				DDM_PARTS_BODY_TYPE_2_COORDS };
		Cursor c = this.db.query(DDM_PARTS_TABLE, strary, DDM_PARTS_PART_ID
				+ " = " + DatabaseUtils.sqlEscapeString(String.valueOf(part_id)),
				null, null, null, null);
		ddmPart part = new ddmPart();
		// The query has no ORDER BY, so if several rows share part_id, SQLite decides which one is
		// read first.
		c.moveToFirst();
		part.part_id = c.getString(c.getColumnIndex(DDM_PARTS_PART_ID));
		part.part_type = c.getString(c.getColumnIndex(DDM_PARTS_TYPE));
		part.part_pieces = c.getInt(c.getColumnIndex(DDM_PARTS_PIECES));
		part.body_type_1_coords = c.getInt(c
				.getColumnIndex(DDM_PARTS_BODY_TYPE_1_COORDS));
		part.body_type_2_coords = c.getInt(c
				.getColumnIndex(DDM_PARTS_BODY_TYPE_2_COORDS));
		c.close();
		return part;
	}
}
