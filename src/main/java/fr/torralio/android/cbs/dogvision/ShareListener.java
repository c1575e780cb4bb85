package fr.torralio.android.cbs.dogvision;

import android.view.View;

/**
 * Waits for clicks to capture current frame
 *
 */
final class ShareListener implements android.view.View.OnClickListener {
	private CBSMain activity;
	
	/**
	 * Default constructor
	 * 
	 * @param parent
	 */
	ShareListener(CBSMain parent) {
		activity = parent;
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public final void onClick(View v) {
		// Same path as the share menu entry and the center and enter keys.
		activity.requestCapture();
	}
}
