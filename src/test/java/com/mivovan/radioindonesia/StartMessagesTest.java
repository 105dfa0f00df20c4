/*
 * Tests the dialogs the main screen may show as it opens: the internet warning when offline, and
 * the rate prompt, which depends on isFirstRun, rateStatus and the checkTime2 time in the Channels
 * preferences. start() seeds those values, opens MainActivity and returns the newest dialog, and
 * @After closes the app each test opened.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartMessagesTest {
	/**
	 * One day in milliseconds, 86400000. The L suffix makes the products with day counts long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private SharedPreferences prefs;
	private TestApp app;

	@Before
	public void prefs() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Channels", 0);
	}

	@After
	public void close() {
		app.close();
	}

	/**
	 * Marks the app as run before, sets rateStatus, and places the last check daysSinceCheck days
	 * back; 3 puts it 259200000 ms ago. Returns null when no dialog was shown.
	 */
	private AlertDialog start(long daysSinceCheck, int rateStatus) {
		prefs.edit().putBoolean("isFirstRun", false).putInt("rateStatus", rateStatus)
				.putLong("checkTime2", System.currentTimeMillis() - daysSinceCheck * DAY).commit();
		app = TestApp.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void offlineTheInternetDialogShows() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, the connection dialog is the latest one shown, even with three days passed
		// since the check.
		assertEquals("Internet Connection", title(start(3, 0)));
	}

	@Test
	public void twoDaysOnYesOpensTheMarketAndStopsThePrompts() {
		AlertDialog dialog = start(3, 0);
		assertEquals("Rate the application", title(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(() -> true, 0);
		Intent market = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Yes opens the app's store page through a market URI and sets rateStatus to 1, so the
		// prompt does not return.
		assertEquals("market://details?id=com.mivovan.radioindonesia", market.getDataString());
		assertEquals(1, prefs.getInt("rateStatus", 0));
	}

	@Test
	public void noToastsAndStopsThePromptsWhileLaterPostpones() {
		AlertDialog dialog = start(3, 0);
		// No shows a thank-you toast and sets rateStatus to 1. Later, in the second run, leaves it
		// at 0 and moves checkTime2 to now, so the wait starts again.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idleUntil(() -> true, 0);
		assertEquals("Thank you, you will not be asked again.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, prefs.getInt("rateStatus", 0));
		app.close();

		// Resetting makes the latest dialog come from the second start, not the first.
		ShadowAlertDialog.reset();
		dialog = start(3, 0);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(0, prefs.getInt("rateStatus", 0));
		assertTrue(prefs.getLong("checkTime2", 0) > System.currentTimeMillis() - DAY);
	}

	@Test
	public void thePromptWaitsTwoDaysFromTheFirstRunAndNeverReturnsOnceAnswered() {
		// A first run with nothing stored shows no prompt and records checkTime2 as the current
		// time.
		app = TestApp.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(prefs.getLong("checkTime2", 0) > System.currentTimeMillis() - DAY);
		app.close();

		// One day since the check is too soon, and rateStatus 1 suppresses the prompt even after
		// three days.
		assertNull(start(1, 0));
		app.close();
		assertNull(start(3, 1));
	}
}
