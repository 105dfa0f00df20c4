/*
 * Checks the Timer tab: a countdown shown as hh:mm:ss, stopping playback when it reaches zero,
 * cancel resetting it, and a countdown surviving activity recreation. Time passes through idleFor,
 * which moves the paused main-looper clock forward and runs the tasks that fall due, so an hour
 * takes no real time.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerTest extends WithApp {
	private View page;

	private void openTimer() {
		app.main.getSupportActionBar().getTabAt(2).select();
		// One idle pass so the tab switch finishes before the fragment's view is read.
		TestApp.idleUntil(() -> true, 0);
		page = Singleton.getInstance().getTimerFragment().getView();
	}

	private String counter() {
		return ((TextView) page.findViewById(R.id.counter)).getText().toString();
	}

	private void idleFor(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void setCountsDownFromTheDefaultAndStopsPlaybackAtZeroWhileCancelResets() {
		app.main.getSupportActionBar().getTabAt(0).select();
		app.play("Surabaya Jazz");
		openTimer();
		// A non-zero height shows that the button was laid out, not merely present.
		assertTrue(page.findViewById(R.id.setButton).getHeight() > 0);
		page.findViewById(R.id.setButton).performClick();
		idleFor(1);
		// The default of 45:00 minus one second gives 00:44:59.
		assertEquals("00:44:59", counter());
		page.findViewById(R.id.cancelButton).performClick();
		assertEquals("00:00:00", counter());
		// An hour after cancel playback still runs, so the countdown really stopped.
		idleFor(3600);
		assertEquals("Surabaya Jazz", app.display());

		page.findViewById(R.id.setButton).performClick();
		idleFor(45 * 60);
		assertEquals("00:00:00", counter());
		// Reaching zero stops the player, and the display then adds the stopped suffix.
		assertEquals("Surabaya Jazz...click to play", app.display());
	}

	@Test
	public void theCounterShowsHoursMinutesAndSeconds() {
		openTimer();
		TimePicker picker = (TimePicker) page.findViewById(R.id.timePicker);
		picker.setCurrentHour(1);
		picker.setCurrentMinute(30);
		page.findViewById(R.id.setButton).performClick();
		idleFor(61);
		// 1:30:00 is 5400 s; minus 61 s leaves 5339 s, which is 01:28:59.
		assertEquals("01:28:59", counter());
	}

	@Test
	public void aCountdownGoesOnInTheRecreatedScreenAndItsCancelStopsIt() {
		app.main.getSupportActionBar().getTabAt(0).select();
		app.play("Surabaya Jazz");
		openTimer();
		page.findViewById(R.id.setButton).performClick();
		// recreate yields a new activity instance and the old fragment view is gone, so both
		// references are rebound before reading the counter.
		app.main = app.mainController.recreate().get();
		page = app.main.findViewById(android.R.id.content);
		idleFor(1);
		// The prefix allows for a second of drift across recreation; the message shows the actual
		// text.
		assertTrue(counter(), counter().startsWith("00:44:5"));
		page.findViewById(R.id.cancelButton).performClick();
		idleFor(3600);
		TestApp.idleUntil(() -> app.display().equals("Surabaya Jazz"), 10000);
	}
}
