/*
 * Walks the unlock shop: listing locked characters with their prices and discounts, paying through
 * the confirm popup, the failures, and the way to the coins screen. Popups are started by hand
 * from the intent the shop sent. Their results are handed back with receiveResult, as a real
 * return would. One logged-in account is followed throughout: 1,100 Beri before the first unlock
 * and 650 after paying 450.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UnlockTest extends AppTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the shop on its first entry, Party Caller (id 106, 500 Beri at -10%), and taps Unlock. */
	private Intent unlockFirst(ActivityDDMUnlock shop) {
		shop.findViewById(R.id.bUnlock).performClick();
		return next(shop);
	}

	@Test
	public void shopListsLockedCharactersWithServerPrices() {
		login();
		ActivityDDMUnlock shop = start(ActivityDDMUnlock.class);
		// Totals use a thousands separator. The discount line shows the list price less its
		// percentage, so 500 less 10% is 450 and 2,000 less 20% is 1,600.
		assertEquals("1,100", text(shop, R.id.tvTotalBeries));
		assertEquals("Party Caller", text(shop, R.id.tvDDMName));
		assertEquals("500 Beri", text(shop, R.id.tvDDMPrice));
		assertEquals("-10% for 5 hours\n450 Beri", text(shop, R.id.tvDiscount));

		// Next and Previous wrap around the three characters. Next from the last returns to the
		// first, and Previous from the first goes to the last. A character with no discount hides
		// the discount line.
		shop.findViewById(R.id.bNext).performClick();
		assertEquals("Sea Caller", text(shop, R.id.tvDDMName));
		assertEquals("-20% for 2 days\n1,600 Beri", text(shop, R.id.tvDiscount));
		shop.findViewById(R.id.bNext).performClick();
		assertEquals("Golden Caller", text(shop, R.id.tvDDMName));
		assertEquals(View.GONE, shop.findViewById(R.id.tvDiscount).getVisibility());
		shop.findViewById(R.id.bNext).performClick();
		assertEquals("Party Caller", text(shop, R.id.tvDDMName));
		shop.findViewById(R.id.bPrevious).performClick();
		assertEquals("Golden Caller", text(shop, R.id.tvDDMName));

		shop.findViewById(R.id.bList).performClick();
		Intent list = next(shop);
		// Each list label puts a bullet line under the name. It holds the discounted price with
		// its percentage, or only the price when there is no discount.
		String[] names = list.getStringArrayExtra("ddm_names");
		assertEquals("Party Caller\n\u2022 450 Beri (-10%)", names[0]);
		assertEquals("Golden Caller\n\u2022 1,000 Beri", names[2]);
		PopupDDMList popup = start(PopupDDMList.class, list);
		// Picking row 1 and passing the popup's result back moves the shop to that character.
		shadowOf((ListView) popup.findViewById(R.id.lvDDMs)).performItemClick(1);
		shadowOf(shop).receiveResult(list, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		assertEquals("Sea Caller", text(shop, R.id.tvDDMName));
	}

	@Test
	public void shopClosesWhenThePricesFail() {
		// Without the server, the shop cannot load prices, so it closes itself and leaves a toast.
		service.stop();
		ActivityDDMUnlock shop = start(ActivityDDMUnlock.class);
		assertTrue(shop.isFinishing());
		assertEquals(app.getString(R.string.activity_unlock_message_failed_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unlockPaysAndUnlocksTheCharacterAndItsParts() {
		login();
		ActivityDDMUnlock shop = start(ActivityDDMUnlock.class);
		Intent unlock = unlockFirst(shop);
		// The intent carries the discounted 450, not the list price of 500.
		assertEquals(106, unlock.getIntExtra("ddm_id", 0));
		assertEquals(450, unlock.getIntExtra("ddm_price", 0));

		PopupUnlocking popup = start(PopupUnlocking.class, unlock);
		// The confirm text works out the balance in advance: 1,100 − 450 = 650.
		assertEquals("You have 1,100 Beri. After unlocking you will have 650 Beri. Unlock this character?", text(popup, R.id.tvUnlockingTxt));
		popup.findViewById(R.id.bOK).performClick();
		idle();
		assertTrue(popup.isFinishing());
		assertEquals(650, prefs.getInt("total_coins", 0));
		// On success, the balance and the unlocked id list go to the preferences. The character's
		// parts are added to the database, becoming the third mouth and accessory entries.
		assertEquals("106", prefs.getString("unlocked_ddms", ""));
		DatabaseAdapter db = new DatabaseAdapter(app).openToRead();
		assertEquals(4, db.getDDMs(false, false).length);
		assertEquals("mouth_3", db.getParts("mouth")[2].part_id);
		assertEquals("accessory_35", db.getParts("accessory")[2].part_id);
		db.close();

		// The shop refreshes from the popup's result: the balance reads 650, Sea Caller comes
		// first, and two characters remain.
		shadowOf(shop).receiveResult(unlock, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		idle();
		assertEquals("650", text(shop, R.id.tvTotalBeries));
		assertEquals("Sea Caller", text(shop, R.id.tvDDMName));
		shop.findViewById(R.id.bList).performClick();
		assertEquals(2, next(shop).getStringArrayExtra("ddm_names").length);
	}

	@Test
	public void unlockErrors() {
		login();
		ActivityDDMUnlock shop = start(ActivityDDMUnlock.class);
		Intent unlock = unlockFirst(shop);
		// The first unlock succeeds. The same intent is then replayed to reach the
		// already-unlocked case.
		start(PopupUnlocking.class, unlock).findViewById(R.id.bOK).performClick();
		idle();

		// already unlocked on the server: the balance is kept
		PopupUnlocking again = start(PopupUnlocking.class, unlock);
		again.findViewById(R.id.bOK).performClick();
		idle();
		assertEquals(650, shadowOf(again).getResultIntent().getIntExtra("total_coins", 0));
		// The "x" default makes a missing key fail the test. The key must be present and hold an
		// empty string.
		assertEquals("", prefs.getString("unlocked_ddms", "x"));

		// more coins here than on the server: the server refuses and the error popup opens
		prefs.edit().putInt("total_coins", 5000).commit();
		// Sea Caller at its discounted 1,600 is requested directly. The local 5,000 lets the popup
		// go ahead, and 105 must stay out of the stored list.
		Intent costly = new Intent(app, PopupUnlocking.class).putExtra("ddm_id", 105).putExtra("ddm_price", 1600).putExtra("ddm_name", "Sea Caller");
		PopupUnlocking refused = start(PopupUnlocking.class, costly);
		refused.findViewById(R.id.bOK).performClick();
		idle();
		assertEquals("PopupUnlockingError", nextScreen(refused));
		assertTrue(refused.isFinishing());
		assertFalse(prefs.getString("unlocked_ddms", "").contains("105"));

		// unknown user
		prefs.edit().putString("user_hash", "nobody").commit();
		PopupUnlocking unknown = start(PopupUnlocking.class, costly);
		unknown.findViewById(R.id.bOK).performClick();
		idle();
		assertFalse(unknown.isFinishing());
		assertEquals(app.getString(R.string.activity_unlock_message_unlocked_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tooFewCoinsOpensTheErrorPopupThenTheCoinsScreen() {
		// Without login(), Unlock leads to the error popup instead of the confirm popup.
		ActivityDDMUnlock shop = start(ActivityDDMUnlock.class);
		Intent error = unlockFirst(shop);
		// getShortClassName() starts with a dot for a class in the app's package, hence
		// substring(1).
		assertEquals("PopupUnlockingError", error.getComponent().getShortClassName().substring(1));

		PopupUnlockingError popup = start(PopupUnlockingError.class, error);
		popup.findViewById(R.id.ibEarnBeri).performClick();
		assertEquals("ActivityGetBeries", nextScreen(popup));
		// Handing the error popup's result back to the shop closes the shop as well.
		shadowOf(shop).receiveResult(error, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		assertTrue(shop.isFinishing());

		popup = start(PopupUnlockingError.class, error);
		// Cancel only closes the popup and starts no other screen, so next() gives null.
		popup.findViewById(R.id.bCancel).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(null, next(popup));
	}

	@Test
	public void coinsScreenFromShopAndRanking() {
		login();
		ActivityDDMUnlock shop = start(ActivityDDMUnlock.class);
		// The shop hands over to the coins screen and finishes itself. That screen shows the same
		// balance with a Beri suffix.
		shop.findViewById(R.id.ibGetBeries).performClick();
		Intent coins = next(shop);
		assertTrue(shop.isFinishing());
		ActivityGetBeries screen = start(ActivityGetBeries.class, coins);
		assertEquals("1,100 Beri", text(screen, R.id.tvTotalBeries));

		prefs.edit().putString("user_name", "Navigator").commit();
		ActivityRanking ranking = start(ActivityRanking.class);
		ranking.findViewById(R.id.ibGetBeries).performClick();
		assertEquals("ActivityGetBeries", nextScreen(ranking));
	}
}
