/*
 * Tests the character editor: a new character starts from random parts, its background cycles with
 * buttons and flings, a popup picks single parts, and saving inserts once and then updates the
 * same row. ActivityDDMCreate keeps the character being drawn in a private previewDDM field, which
 * the tests read by reflection. stored() reads the saved row back through DatabaseAdapter for
 * comparison. Edit mode is entered from the choose screen, so the intent carries the edit flag and
 * id that screen builds.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CreateTest extends AppTest {

	private static ddm preview(ActivityDDMCreate create) {
		return ReflectionHelpers.getField(create, "previewDDM");
	}

	private ddm stored(int id) {
		DatabaseAdapter db = new DatabaseAdapter(app).openToRead();
		// The id is passed as a string; an id with no row yields a ddm whose body is null, as the
		// check for 201 relies on.
		ddm stored = db.getDDMWithParts(id + "");
		db.close();
		return stored;
	}

	@Test
	public void createWithRandomPartsBackgroundsAndSave() {
		ActivityDDMCreate create = start(ActivityDDMCreate.class);
		EditText name = (EditText) create.findViewById(R.id.etDDMName);
		assertEquals("My Den Den Mushi", name.getText().toString());
		assertTrue(((FrameLayout) create.findViewById(R.id.canvasContainer)).getChildAt(0) instanceof ddmGraphicView);

		// Background ids are "background_" followed by a number, which is parsed so the next one
		// can be computed.
		int shown = Integer.parseInt(preview(create).background.part_id.substring("background_".length()));
		create.findViewById(R.id.bShuffle).performClick();
		create.findViewById(R.id.bNext).performClick();
		String chosen = preview(create).background.part_id;
		// The shuffle leaves the background as it was, and bNext moves one on with five
		// backgrounds wrapping round: background_2 gives background_3 and background_5 gives
		// background_1.
		assertEquals("background_" + (shown % 5 + 1), chosen);
		create.findViewById(R.id.bNext).performClick();
		assertNotEquals(chosen, preview(create).background.part_id);
		create.findViewById(R.id.bPrevious).performClick();
		assertEquals(chosen, preview(create).background.part_id);
		// A fling from x 300 to x 200 moves forward like bNext, and the reverse fling on the next
		// line moves back.
		create.simpleOnGestureListener.onFling(MotionEvent.obtain(0, 0, 2, 300, 0, 0), MotionEvent.obtain(0, 0, 2, 200, 0, 0), 0, 0);
		assertNotEquals(chosen, preview(create).background.part_id);
		create.simpleOnGestureListener.onFling(MotionEvent.obtain(0, 0, 2, 200, 0, 0), MotionEvent.obtain(0, 0, 2, 300, 0, 0), 0, 0);
		assertEquals(chosen, preview(create).background.part_id);

		name.setText("Lookout");
		create.findViewById(R.id.bSave).performClick();
		assertEquals(app.getString(R.string.activity_create_message_saved_ddm), ShadowToast.getTextOfLatestToast());
		// The first save inserts the first user-made row, id 200; the second save updates that row
		// instead of inserting 201.
		ddm saved = stored(200);
		assertEquals("Lookout", saved.name);
		assertEquals(chosen, saved.background.part_id);
		assertEquals(preview(create).body.part_id, saved.body.part_id);
		name.setText("Watch");
		create.findViewById(R.id.bSave).performClick();
		assertEquals(app.getString(R.string.activity_create_message_updated_ddm), ShadowToast.getTextOfLatestToast());
		assertEquals("Watch", stored(200).name);
		assertNull(stored(201).body);
	}

	@Test
	public void pickOnePartInThePopup() {
		ActivityDDMCreate create = start(ActivityDDMCreate.class);
		create.findViewById(R.id.bBody).performClick();
		Intent pick = next(create);
		assertEquals("body", pick.getStringExtra("part"));
		assertEquals(preview(create).body.part_id, pick.getStringExtra("body_id"));

		PopupSelectPart popup = start(PopupSelectPart.class, pick);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.llPopupLayout).getVisibility());
		assertEquals(app.getString(R.string.activity_create_select_body), ((TextView) popup.findViewById(R.id.tvSelectPart)).getText().toString());
		popup.findViewById(R.id.bNext).performClick();
		popup.findViewById(R.id.bNext).performClick();
		popup.findViewById(R.id.bNext).performClick();
		// Paging with bNext and then pressing back returns the body the popup opened with, not the
		// one paged to.
		popup.onBackPressed();
		Intent result = shadowOf(popup).getResultIntent();
		assertEquals(pick.getStringExtra("body_id"), result.getStringExtra("part_id"));

		popup = start(PopupSelectPart.class, pick);
		popup.findViewById(R.id.bPrevious).performClick();
		// One step back followed by back returns that new part, which the editor applies once the
		// result is handed to it.
		popup.onBackPressed();
		result = shadowOf(popup).getResultIntent();
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, result);
		assertEquals(result.getStringExtra("part_id"), preview(create).body.part_id);
		assertNotEquals(pick.getStringExtra("body_id"), preview(create).body.part_id);

		// Running the whole lifecycle at once must leave the loading dialog closed, and after
		// idling the popup's layout is hidden.
		popup = Robolectric.buildActivity(PopupSelectPart.class, pick).create().start().resume().pause().stop().destroy().get();
		assertFalse(((Dialog) ReflectionHelpers.getField(popup, "loading")).isShowing());
		idle();
		assertEquals(View.GONE, popup.findViewById(R.id.llPopupLayout).getVisibility());
	}

	@Test
	public void editShowsTheStoredCharacterAndSaveKeepsItsName() {
		DatabaseAdapter db = new DatabaseAdapter(app).openToWrite();
		int id = (int) db.insertDDM("Lookout", "body_3", "shell_2", "eye_1", "mouth_2", "accessory_1", "background_4");
		db.close();
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		choose.findViewById(R.id.bPrevious).performClick();
		// Stepping back from the first built-in character reaches the inserted one, which offers
		// edit.
		choose.findViewById(R.id.bEdit).performClick();
		Intent edit = next(choose);
		assertTrue(edit.getBooleanExtra("edit", false));
		assertEquals(id, edit.getIntExtra("ddm_id", 0));

		ActivityDDMCreate create = start(ActivityDDMCreate.class, edit);
		assertEquals("Lookout", ((EditText) create.findViewById(R.id.etDDMName)).getText().toString());
		assertEquals("body_3", preview(create).body.part_id);
		create.findViewById(R.id.bPrevious).performClick();
		// One step back from the stored background_4 gives background_3.
		assertEquals("background_3", preview(create).background.part_id);
		create.findViewById(R.id.bSave).performClick();
		assertEquals(app.getString(R.string.activity_create_message_updated_ddm), ShadowToast.getTextOfLatestToast());
		// In edit mode the save updates the existing row, keeping the stored name and taking the
		// new background.
		assertEquals("Lookout", stored(id).name);
		assertEquals(preview(create).background.part_id, stored(id).background.part_id);
	}
}
