/*
 * Records the help dialog's checkbox under the "show_help" preference, which CBSMain reads in
 * onCreate to decide whether to post the delayed help message and in showHelp to restore the
 * checkbox.
 */
package fr.torralio.android.cbs.dogvision;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Handles help display option
 *
 */
final class HelpCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
	
	private CBSMain activity;
	
	/**
	 * Default constructor 
	 * 
	 * @param parent
	 */
	HelpCheckListener(CBSMain parent) {
		activity = parent;
	}
	
	/**
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(CompoundButton,
	 *      boolean)
	 */
	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// The file name must match "CBSMain.Prefs" used by CBSMain, or the flag would land where
		// it is never read.
		SharedPreferences prefs = activity.getSharedPreferences(
				"CBSMain.Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("show_help", isChecked);
		editor.commit();
	}
}
