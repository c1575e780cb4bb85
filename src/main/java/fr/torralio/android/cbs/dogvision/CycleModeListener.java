package fr.torralio.android.cbs.dogvision;

import android.view.View;

/**
 * Cycles through the display modes
 *
 */
final class CycleModeListener implements android.view.View.OnClickListener {
	
	private CBSMain activity;
	
	/**
	 * Default constructor 
	 * @param parent
	 */
	CycleModeListener(CBSMain parent) {
		this.activity = parent;
	}
	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public final void onClick(View v) {
		// Does nothing before a view exists. The next mode is shown and then stored along with the
		// other non-quality settings.
		if (activity.cbsView != null) {
			// switch to the next display mode
			activity.cbsView.setEdgeMode(activity.cbsView.getEdgeMode().next());
			// re-render
			activity.updateModeLabel();
			// and remember it
			activity.saveSettings(false);
		}
	}
}
