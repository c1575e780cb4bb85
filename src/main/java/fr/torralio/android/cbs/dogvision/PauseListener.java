package fr.torralio.android.cbs.dogvision;

import android.view.View;

/**
 * Maintains pause state
 *
 */
final class PauseListener implements android.view.View.OnClickListener {

	private CBSMain activity;
	
	/**
	 * @param parent
	 */
	PauseListener(CBSMain parent) {
		activity = parent ;
	}
	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public final void onClick(View v) {
		if (activity.cbsView != null) {
			// isPaused decides the direction. A paused view gets its preview enabled again;
			// otherwise the preview is disabled, and each branch sets its own icon.
			if (activity.cbsView.isPaused()) {
				activity.cbsView.setPreviewEnabled(true);
				activity.pauseButton.setImageResource(android.R.drawable.ic_media_pause);
			} else {
				activity.cbsView.setPreviewEnabled(false);
				activity.pauseButton.setImageResource(android.R.drawable.ic_media_play);
			}
		}
	}
}
