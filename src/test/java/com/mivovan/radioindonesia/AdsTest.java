/*
 * Robolectric tests for the ad view's load and stop calls across pause and resume, and for the
 * stored ads flag. Both run against the app field inherited from WithApp.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends WithApp {

	/**
	 * Collects the messages logged under the AdView tag in order, so each assertion compares the
	 * whole call history so far.
	 */
	private static List<String> adCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView"))
			calls.add(item.msg);
		return calls;
	}

	@Test
	public void theAdLoadsOnResumeAndStopsOnPause() {
		// The launch has already resumed the main screen once, so exactly one loadAd is logged
		// before the test does anything.
		assertEquals(List.of("loadAd"), adCalls());
		app.mainController.pause();
		assertEquals(List.of("loadAd", "stopLoading"), adCalls());
		app.mainController.resume();
		assertEquals(List.of("loadAd", "stopLoading", "loadAd"), adCalls());
	}

	@Test
	public void theAdsFlagPersistsAndReadsBack() {
		// setIsAds writes to the Channels preferences at once, and pullIsAds reads the stored
		// value back. The edits in between bypass the Singleton, which proves the read comes from
		// storage.
		Singleton singleton = Singleton.getInstance();
		SharedPreferences prefs = app.main.getSharedPreferences("Channels", 0);
		singleton.setIsAds(true);
		assertTrue(prefs.getBoolean("isAds", false));
		prefs.edit().putBoolean("isAds", false).commit();
		singleton.pullIsAds();
		assertFalse(singleton.isAds());
		prefs.edit().putBoolean("isAds", true).commit();
		singleton.pullIsAds();
		assertTrue(singleton.isAds());
	}
}
