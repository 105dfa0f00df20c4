package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service's banner view (the ad service is not rebuilt here). It shows
 * nothing and fetches nothing; it only logs the calls the app makes, under the tag "AdView".
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd");
	}

	public void stopLoading() {
		Log.i("AdView", "stopLoading");
	}
}
