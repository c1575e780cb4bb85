package fr.torralio.android.cbs.dogvision;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Manages web site button clicks (from About box)
 *
 */
final class WebsiteListener implements
		android.content.DialogInterface.OnClickListener {
	private CBSMain activity;
	
	/**
	 * Default constructor 
	 * @param parent
	 */
	WebsiteListener(CBSMain parent) {
		activity = parent;
	}

	/**
	 * @see android.content.DialogInterface.OnClickListener#onClick(DialogInterface,
	 *      int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// display the web page
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(activity
				.getString(R.string.website)));
		// The page URI comes from a string resource. startActivity throws
		// ActivityNotFoundException when nothing handles ACTION_VIEW for it.
		activity.startActivity(web);
	}
}
