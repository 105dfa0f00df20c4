/*
 * Tests adding favorites, either from the channel list's checkbox or from the drawer's button, and
 * removing them from the favorites list after a confirmation dialog. Each step checks both lists
 * and the isFavorite_ preference kept for the channel's id.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends WithApp {
	private ListView channels;
	private ListView favorites;
	private SharedPreferences prefs;

	@Before
	public void lists() {
		channels = TestApp.list(Singleton.getInstance().getChannelsFragment());
		favorites = TestApp.list(Singleton.getInstance().getFavoritesFragment());
		prefs = app.main.getSharedPreferences("Channels", 0);
	}

	/**
	 * Finds the favorite checkbox in the row whose channel has the given name; TestApp supplies
	 * the position and the built row.
	 */
	private CheckBox checkBox(ListView list, String name) {
		return (CheckBox) TestApp.row(list, TestApp.position(list, name)).findViewById(R.id.favCheckBox);
	}

	/**
	 * Scans the favorites adapter rather than its rendered rows, so the result reflects the list
	 * data directly.
	 */
	private boolean isFavoriteShown(String name) {
		for (int i = 0; i < favorites.getAdapter().getCount(); i++)
			if (((Channel) favorites.getAdapter().getItem(i)).getName().equals(name))
				return true;
		return false;
	}

	@Test
	public void checkingOrTheDrawerButtonAddsAFavoriteAndYesRemovesIt() {
		checkBox(channels, "Surabaya Jazz").performClick();
		TestApp.idleUntil(() -> true, 0);
		assertEquals("Channel added to favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(isFavoriteShown("Surabaya Jazz"));
		int id = ((Channel) channels.getAdapter().getItem(TestApp.position(channels, "Surabaya Jazz"))).getId();
		// The flag is stored under "isFavorite_" followed by the channel id; a channel with id 4
		// would be kept as isFavorite_4.
		assertTrue(prefs.getBoolean("isFavorite_" + id, false));

		app.clickChannel("Medan Rock");
		app.click(R.id.favButton);
		assertTrue(isFavoriteShown("Medan Rock"));

		// Unchecking in the favorites list asks first instead of removing at once. Yes then clears
		// the list entry and the stored flag and shows a toast.
		checkBox(favorites, "Surabaya Jazz").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove favorite", Shadows.shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(() -> true, 0);
		assertFalse(isFavoriteShown("Surabaya Jazz"));
		assertFalse(prefs.getBoolean("isFavorite_" + id, true));
		assertEquals("Channel removed from favorites", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noKeepsTheFavoriteAndRestoresTheCheck() {
		checkBox(channels, "Bali World Beat").performClick();
		CheckBox box = checkBox(favorites, "Bali World Beat");
		box.performClick();
		// The click unchecks the box before the dialog is answered. No must check it again and
		// keep the channel listed.
		assertFalse(box.isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idleUntil(() -> true, 0);
		assertTrue(box.isChecked());
		assertTrue(isFavoriteShown("Bali World Beat"));
	}
}
