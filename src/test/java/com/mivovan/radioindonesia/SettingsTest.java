/*
 * Checks that the Settings tab's checkbox starts checked, writes isNotification to the Channels
 * preferences, and decides the icon of the next foreground playback notification.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithApp {

	@Test
	public void theSettingsTabTogglesThePlaybackNotification() {
		app.main.getSupportActionBar().getTabAt(3).select();
		TestApp.idleUntil(() -> true, 0);
		CheckBox box = (CheckBox) Singleton.getInstance().getSettingsFragment().getView()
				.findViewById(R.id.notificationCheckBox);
		assertTrue(box.isChecked());

		box.performClick();
		assertFalse(app.main.getSharedPreferences("Channels", 0).getBoolean("isNotification", true));
		app.play("Surabaya Jazz");
		// With the setting off, the notification's icon is 0. With it on, the icon is logo2.
		assertEquals(0, shadowOf(app.decoder).getLastForegroundNotification().icon);

		box.performClick();
		assertTrue(app.main.getSharedPreferences("Channels", 0).getBoolean("isNotification", false));
		app.play("Medan Rock");
		assertEquals(R.drawable.logo2, shadowOf(app.decoder).getLastForegroundNotification().icon);
	}
}
