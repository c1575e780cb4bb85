/*
 * When the about dialog's neutral button is pressed, opens the link held in the twitter string
 * resource through an ACTION_VIEW intent.
 */
package fr.torralio.android.cbs.dogvision;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Handles Twitter clicks
 *
 */
final class TwitterListener implements
		android.content.DialogInterface.OnClickListener {
	
	private CBSMain activity;
	
	/**
	 * Default constructor
	 * 
	 * @param parent
	 */
	TwitterListener(CBSMain parent) {
		activity = parent;
	}
	
	/**
	 * @see android.content.DialogInterface.OnClickListener#onClick(DialogInterface,
	 *      int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The address comes from resources, so changing the target needs no code edit; the system
		// picks the app that handles it.
		Intent tw = new Intent(Intent.ACTION_VIEW, Uri.parse(activity
				.getString(R.string.twitter)));
		activity.startActivity(tw);
	}
}
