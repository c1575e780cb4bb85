/*
 * Stand-in for the ad SDK's banner view, which is not rebuilt here: it takes its place in the
 * layout and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		// no ad to show, so the banner takes no room
		setVisibility(GONE);
	}

	/**
	 * Would load an ad for the request; the stand-in loads nothing.
	 */
	public void loadAd(AdRequest request) {
	}
}
