/*
 * Drives the ranking screen, the name popup and the news popup through their views, checking what
 * each tab shows, what is saved to the preferences and which screen opens next. The helpers read a
 * TextView's text and a ranking row's name and bounty cells. ranking() logs in and saves a name,
 * and that name then appears on the user's own row. Tests that click a tab call idle() before
 * asserting, because the new rows only appear after that.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

public class RankingNewsTest extends AppTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The name and bounty of a ranking row; row 0 is the header. */
	private static String row(ActivityRanking ranking, int row) {
		// Only cells 1 (name) and 3 (bounty) of a row are read, joined by a space. For example,
		// row 1 of the first tab reads "Red Hair 120 Beri".
		LinearLayout line = (LinearLayout) ((LinearLayout) ranking.findViewById(R.id.llRanksSpace)).getChildAt(row);
		return ((TextView) line.getChildAt(1)).getText() + " " + ((TextView) line.getChildAt(3)).getText();
	}

	private ActivityRanking ranking() {
		login();
		// The name is saved before the screen starts, so the user's row (row 5 below) shows
		// "Navigator".
		prefs.edit().putString("user_name", "Navigator").commit();
		return start(ActivityRanking.class);
	}

	@Test
	public void rankingTabsFromTheServer() {
		ActivityRanking ranking = ranking();
		// The first tab is already loaded on start. There are six children: the header and five
		// rows, made of four players and the user last with 0 Beri. So the rank reads 5.
		assertEquals(View.VISIBLE, ranking.findViewById(R.id.svRanks).getVisibility());
		assertEquals(6, ((LinearLayout) ranking.findViewById(R.id.llRanksSpace)).getChildCount());
		assertEquals("Red Hair 120 Beri", row(ranking, 1));
		LinearLayout first = (LinearLayout) ((LinearLayout) ranking.findViewById(R.id.llRanksSpace)).getChildAt(1);
		// Index 2 of getCompoundDrawables() is the right-hand drawable. The first-place name
		// carries one there.
		assertNotNull(((TextView) first.getChildAt(1)).getCompoundDrawables()[2]);
		assertEquals("Navigator 0 Beri", row(ranking, 5));
		assertEquals("5", text(ranking, R.id.tvRankValue));
		assertEquals("0 Beri", text(ranking, R.id.tvBountyValue));

		// Each tab click loads new rows, so idle() must run before they are read. Bounties use a
		// thousands separator, so 3100 shows as "3,100".
		ranking.findViewById(R.id.bWeeklyTop).performClick();
		idle();
		assertEquals("Straw Hat 950 Beri", row(ranking, 1));
		ranking.findViewById(R.id.bMonthlyTop).performClick();
		idle();
		assertEquals("Straw Hat 3,100 Beri", row(ranking, 1));
		ranking.findViewById(R.id.bTotalBounty).performClick();
		idle();
		assertEquals("Red Hair 9,100 Beri", row(ranking, 1));
		// Switching tabs replaces the rows rather than adding to them, so the count stays at six.
		assertEquals(6, ((LinearLayout) ranking.findViewById(R.id.llRanksSpace)).getChildCount());
		// The height is 100dp converted to pixels and rounded. At density 0.75 that is (int)(75 +
		// 0.5) = 75.
		assertEquals((int) (100 * ranking.getResources().getDisplayMetrics().density + 0.5f),
				ranking.findViewById(R.id.bTotalBounty).getLayoutParams().height);
	}

	@Test
	public void rankingFailuresToast() {
		// An unknown hash makes the load fail. The list stays hidden and the toast shows the same
		// message as when the server is stopped below.
		prefs.edit().putString("user_hash", "nobody").commit();
		ActivityRanking ranking = start(ActivityRanking.class);
		assertEquals(View.GONE, ranking.findViewById(R.id.svRanks).getVisibility());
		assertEquals(app.getString(R.string.activity_ranking_message_failed_connection), ShadowToast.getTextOfLatestToast());
		// Clearing the toast record means the next assertion can only pass on a toast raised after
		// this point.
		ShadowToast.reset();
		service.stop();
		ranking.findViewById(R.id.bWeeklyTop).performClick();
		idle();
		assertEquals(app.getString(R.string.activity_ranking_message_failed_connection), ShadowToast.getTextOfLatestToast());

		// A full lifecycle down to destroy must leave the private loading dialog dismissed.
		// ReflectionHelpers reads it.
		ranking = Robolectric.buildActivity(ActivityRanking.class).create().start().resume().pause().stop().destroy().get();
		assertFalse(((Dialog) ReflectionHelpers.getField(ranking, "loading")).isShowing());
		idle();
	}

	@Test
	public void editNameKeepsFiveToTenCharacters() {
		ActivityRanking ranking = ranking();
		ranking.findViewById(R.id.ibEditName).performClick();
		// next() returns the intent the button sent. The popup is then started by hand with that
		// intent.
		Intent edit = next(ranking);
		PopupEditName popup = start(PopupEditName.class, edit);
		assertEquals(app.getString(R.string.popup_ranking_edit_name_title), text(popup, R.id.tvEditNameTitle));
		EditText name = (EditText) popup.findViewById(R.id.etEditName);
		assertEquals("Navigator", name.getText().toString());
		// Four and eleven characters are both refused, and the popup stays open. "Swordsman" (nine
		// characters) is accepted.
		for (String refused : new String[] { "Zoro", "Swordsmen11" }) {
			name.setText(refused);
			popup.findViewById(R.id.bOK).performClick();
			assertFalse(refused, popup.isFinishing());
		}
		name.setText("Swordsman");
		popup.findViewById(R.id.bOK).performClick();
		assertTrue(popup.isFinishing());
		// Editing from the ranking only closes the popup. No new ranking is opened, unlike the
		// first-name path tested next.
		assertFalse(opened(popup, "ActivityRanking"));
		assertEquals("Swordsman", prefs.getString("user_name", ""));

		// A fresh ranking screen shows the saved name on the user's row.
		ranking = start(ActivityRanking.class);
		assertEquals("Swordsman 0 Beri", row(ranking, 5));
	}

	@Test
	public void newNameFromMainOpensTheRanking() {
		MainActivity main = login();
		// Without a saved name, the main screen's ranking button asks for one first, using the
		// new-name title instead of the edit title. Confirming saves the name and goes on to the
		// ranking.
		main.findViewById(R.id.bRanking).performClick();
		PopupEditName popup = start(PopupEditName.class, next(main));
		assertEquals(app.getString(R.string.popup_ranking_new_name_title), text(popup, R.id.tvEditNameTitle));
		((EditText) popup.findViewById(R.id.etEditName)).setText("Navigator");
		popup.findViewById(R.id.bOK).performClick();
		assertEquals("ActivityRanking", nextScreen(popup));
		assertEquals("Navigator", prefs.getString("user_name", ""));
	}

	@Test
	public void newsTabsGreyTheReadOnes() {
		// Ids up to 3 count as read. Opening the popup stores the newest id, 5, as asserted below.
		prefs.edit().putInt("last_msg_id", 3).commit();
		PopupNews news = start(PopupNews.class);
		LinearLayout space = (LinearLayout) news.findViewById(R.id.llNewsSpace);
		assertEquals(View.VISIBLE, news.findViewById(R.id.svNews).getVisibility());
		// Each message takes three views, so five messages give 15 children, and messages start at
		// 0, 3 and 6. Those are ids 5, 4 and 3, and only id 3, already read, is grey (#666666).
		assertEquals(15, space.getChildCount());
		TextView newest = (TextView) space.getChildAt(0);
		assertEquals("New characters", newest.getText().toString());
		assertFalse(newest.getCurrentTextColor() == Color.parseColor("#666666"));
		assertFalse(((TextView) space.getChildAt(3)).getCurrentTextColor() == Color.parseColor("#666666"));
		assertEquals(Color.parseColor("#666666"), ((TextView) space.getChildAt(6)).getCurrentTextColor());
		assertEquals(5, prefs.getInt("last_msg_id", 0));

		int[] tabs = { R.id.bEventsNews, R.id.bGiftNews, R.id.bOtherNews, R.id.bAllNews };
		// Counts are three views per message: 1 event, 2 gifts, 2 others, 5 in all. The chosen
		// tab's button is disabled.
		int[] views = { 3, 6, 6, 15 };
		for (int i = 0; i < tabs.length; i++) {
			news.findViewById(tabs[i]).performClick();
			idle();
			assertEquals(views[i], space.getChildCount());
			assertFalse(news.findViewById(tabs[i]).isEnabled());
		}
		news.findViewById(R.id.bEventsNews).performClick();
		idle();
		assertEquals("Double coins weekend", ((TextView) space.getChildAt(0)).getText().toString());
	}

	@Test
	public void newsButtonsClearTheUnreadCount() {
		login();
		// Login reports five unread messages. The news button on either screen must reset the
		// count to 0. The -1 default makes a missing key fail the test.
		assertEquals(5, prefs.getInt("total_new_msgs", 0));
		ActivityDDMUnlock shop = start(ActivityDDMUnlock.class);
		shop.findViewById(R.id.ibNews).performClick();
		assertEquals("PopupNews", nextScreen(shop));
		assertEquals(0, prefs.getInt("total_new_msgs", -1));

		// The count is raised again to show that the ranking's news button clears it too.
		prefs.edit().putInt("total_new_msgs", 2).putString("user_name", "Navigator").commit();
		ActivityRanking ranking = start(ActivityRanking.class);
		ranking.findViewById(R.id.ibNews).performClick();
		assertEquals("PopupNews", nextScreen(ranking));
		assertEquals(0, prefs.getInt("total_new_msgs", -1));
	}
}
