package fr.torralio.android.cbs.dogvision;

import android.os.Handler;
import android.os.Message;

/**
 * Manages incoming messages.
 *
 */
final class MainHandler extends Handler {
	private CBSMain activity;

	/**
	 * Default constructor 
	 * @param parent
	 */
	MainHandler(CBSMain parent) {
		// The default constructor binds to the looper of the thread that builds the activity, so
		// showHelp runs on that thread.
		super();
		activity = parent;
	}

	/**
	 * @see android.os.Handler#handleMessage(Message)
	 */
	@Override
	public final void handleMessage(Message msg) {
		// switch on message processor code
		switch (msg.what) {
		// Code 1 is the message onCreate posts, with a 200 ms delay, when help is to be shown.
		// Other codes do nothing here.
		case 1:
			// shows the help dialog
			activity.showHelp();
			break;
		}
		// pass to superclass
		super.handleMessage(msg);
	}

}
