package fr.torralio.android.cbs.common;

/**
 * Set on CBSView through setProcessListener.
 */
public interface ProcessListener {
	/**
	 * Called when processing terminates successfully.
	 */
	public void onComplete();
	/**
	 * Called when processing terminates abruptly.
	 */
	public void onFailure(Exception e);
}
