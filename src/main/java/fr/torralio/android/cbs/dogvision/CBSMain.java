package fr.torralio.android.cbs.dogvision;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import fr.torralio.android.cbs.common.CBSView;
import fr.torralio.android.cbs.common.CBVision;
import fr.torralio.android.cbs.common.ColorBlindType;
import fr.torralio.android.cbs.common.DisplayMode;
import fr.torralio.android.cbs.common.PictureCallback;
import fr.torralio.android.cbs.common.ProcessListener;
import fr.torralio.android.cbs.common.ProcessingMode;
import fr.torralio.android.cbs.common.QualityLevel;

/**
 * Main activity of the dog vision simulator.
 */
public class CBSMain extends Activity implements PictureCallback,
		ProcessListener {

	// the view that takes the room.
	CBSView cbsView = null;

	// overlay layout holding the buttons, the labels and the ads
	private View rootView = null;

	// share button
	private View shareButton;

	// pause button
	ImageView pauseButton;

	// display mode label at top right
	private TextView modeLabel;

	// error / status message
	private TextView statusText;

	// handler used to show the help dialog after a delay
	private Handler messageHandler = new MainHandler(this);

	// most recent color-blindness simulator
	private CBVision vision = null;

	/**
	 * Creates the view with the specified quality and attaches the overlay
	 * 
	 * @param quality
	 */
	private void createView(QualityLevel quality) {

		// release all
		if (cbsView != null) {
			// createView runs at startup, when cbsView is still null, and again on every quality
			// change. The old view is released before a new one replaces it.
			cbsView.releaseAll();
		}

		// retrieve current settings
		SharedPreferences prefs = this.getSharedPreferences("CBSMain.Prefs",
				MODE_PRIVATE);
		// select or use specified quality
		QualityLevel qualityLevel = quality == null ? QualityLevel
				.fromValue(prefs.getInt("qual", QualityLevel.MEDIUM.getValue()))
				: quality;

		// create a new content view
		this.setContentView(cbsView = new CBSView(this));
		// and set it up
		cbsView.setProcessListener(this);
		// saveSettings(true) below reads cbsView.getQuality(), so the quality must be set first.
		cbsView.setQuality(qualityLevel);
		cbsView.setVisionFactory(new DogVisionFactory(this));
		// save current quality
		this.saveSettings(true);

		// don't forget the overlay with the advertisement
		// setContentView drops every view, so the overlay has to be added back after it each time.
		this.addContentView(rootView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Requests a full size picture and initiates handling once the frame has
	 * been received.
	 */
	final void requestCapture() {

		// Does nothing until a view exists.
		if (cbsView != null) {
			// show status label
			statusText.setText(R.string.wait);
			statusText.setVisibility(TextView.VISIBLE);
			// avoid double call by disabling the share button
			// The share button stays disabled until the finally block of onPictureTaken, or
			// onFailure, enables it again. onPrepareOptionsMenu gives the share menu entry the same
			// state.
			shareButton.setEnabled(false);

			// this method responds on its own
			cbsView.takePicture(this);
		}
	}

	/**
	 * Updates the mode label in the top right corner
	 */
	final void updateModeLabel() {
		// modeLabel is null until onCreate has found it. Only the three listed modes change the
		// text; any other value leaves it as it was.
		if (cbsView != null && modeLabel != null) {
		switch(cbsView.getEdgeMode())
		{
		case FULLSCREEN: modeLabel.setText(R.string.fullscreen);
			break;
		case SPLIT: modeLabel.setText(R.string.split);
			break;
		case REPLICATE: modeLabel.setText(R.string.replicated);
			break;
		}
		}
	}

	/**
	 * Retrieves package information
	 * 
	 * @return package info
	 */
	private PackageInfo getPackageInfo() {

		// Stays null when the package lookup fails.
		PackageInfo packageInfo = null;

		try {
			// get app component name
			ComponentName us = new ComponentName(this, getClass());
			// and retrieve package info
			packageInfo = getPackageManager().getPackageInfo(
					us.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			// this is not supposed to happen
		}

		return packageInfo;
	}

	/**
	 * Retrieves the vision once ready and applies the saved settings to it.
	 * 
	 * @see fr.torralio.android.cbs.common.ProcessListener#onComplete()
	 */
	@Override
	public final void onComplete() {

		// Any exception here, from the view or from the saved values, goes to onFailure instead of
		// propagating.
		try {
			// retrieve the vision
			vision = cbsView.getVision();
			// DogVision.recompute accepts only this mode and throws for any other.
			vision.setMode(ProcessingMode.SIMULATE_ONLY);

			// retrieve current settings & set them up
			SharedPreferences prefs = this.getSharedPreferences(
					"CBSMain.Prefs", MODE_PRIVATE);
			
			// The keys "mode", "flash" and "src" must match the ones saveSettings(false) writes.
			// The stored ints are cut to a byte. PROTANOPIA and REPLICATE are the defaults when
			// nothing has been saved.
			cbsView
					.setColorBlindType(ColorBlindType
							.fromCode((byte) prefs.getInt("mode",
									ColorBlindType.PROTANOPIA.getCode())));
			cbsView.setFlash(prefs.getBoolean("flash", false));
			cbsView.setEdgeMode(DisplayMode.fromCode((byte) prefs.getInt("src",
					DisplayMode.REPLICATE.getCode())));
			// draws changes
			cbsView.clearSelection();
			// Called after the edge mode is restored, so the label shows the saved mode.
			updateModeLabel();
		}
		catch (Exception e) {
			this.onFailure(e);
		}
	}

	/**
	 * @see fr.torralio.android.cbs.common.PictureCallback#onPictureTaken(Bitmap)
	 */
	@Override
	public final void onPictureTaken(Bitmap frame) {

		// Any exception here, including from a null frame, goes to onFailure. The finally block
		// enables the share button again in every case.
		try {
			// show debug infos
			Log.d("ACME_CBS", "new picture " + frame + " " + frame.getWidth()
					+ "x" + frame.getHeight());

			// save the received picture to the media store
			String uri = MediaStore.Images.Media.insertImage(getContentResolver(),
					frame, getString(R.string.shot_name), null);

			// show debug infos
			Log.d("ACME_CBS", "saved to " + uri);

			// parse the previously generated uri
			Uri bmpUri = Uri.parse(uri);

			// base intent for sharing
			Intent intent = new Intent(Intent.ACTION_SEND);
			// add extra data
			intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
			// Both intents carry the same stream URI and declare image/png.
			intent.setType("image/png");

			// to which we add short messaging
			Intent shortMessage = new Intent("android.intent.action.SEND_MSG");
			shortMessage.setType("image/png");
			shortMessage.putExtra(Intent.EXTRA_STREAM, bmpUri);

			// now has an intent selector
			Intent chooser = Intent.createChooser(intent, getString(R.string.share_title));
			// with these intents
			// The chooser shows this extra action as an initial entry, next to the ACTION_SEND
			// targets.
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Intent[] { shortMessage });
			// and start it
			startActivity(chooser);

			// hide status label
			statusText.setVisibility(TextView.INVISIBLE);
		}
		catch (Exception e) {
			this.onFailure(e);
		}
		finally {
			// re-enable share button
			shareButton.setEnabled(true);
		}
	}

	/**
	 * @see fr.torralio.android.cbs.common.PictureCallback#onFailure(Exception)
	 */
	@Override
	public final void onFailure(Exception e) {
		// Catch blocks elsewhere call this method, so a failure inside it is only logged and never
		// rethrown.
		try {
			// show debug infos
			Log.d("ACME_CBS", "onException", e);
			// display the exception localized message
			if (statusText != null) {
				// Skipped while statusText is null, which is the case before onCreate has found
				// it.
				statusText.setText(e.getLocalizedMessage());
				statusText.setVisibility(TextView.VISIBLE);
				// a capture that failed gives the share button back
				shareButton.setEnabled(true);
			}
		}
		catch (Exception ex) {
			// onException::catch
			Log.d("ACME_CBS", "onException::catch", ex);
		}
	}

	/**
	 * Saves the current settings in internal preferences, either of view or
	 * persistent settings
	 * 
	 * @param viewOnly if true, only the quality setting is stored
	 */
	protected final void saveSettings(boolean viewOnly) {

		// Does nothing without a view. viewOnly=true stores only "qual"; false stores the other
		// three keys.
		if (cbsView != null) {
			// retrieve our settings
			SharedPreferences prefs = this.getSharedPreferences(
					"CBSMain.Prefs", MODE_PRIVATE);
			// prepare the editor
			SharedPreferences.Editor editor = prefs.edit();

			// save values
			if (viewOnly) {
				// save current quality
				editor.putInt("qual", cbsView.getQuality().getValue());
			} else {
				// other settings
				// "mode", "flash" and "src" are read back in onComplete, so the names and
				// encodings must stay in step with it.
				editor.putInt("mode", cbsView.getColorBlindType().getCode());
				editor.putBoolean("flash", cbsView.isFlashOn());
				editor.putInt("src", cbsView.getEdgeMode().getCode());
			}

			// commit writes synchronously before returning.
			editor.commit();
		}
	}

	/**
	 * Shows the help dialog
	 */
	public final void showHelp() {
		// retrieve our settings
		final SharedPreferences prefs = this.getSharedPreferences(
				"CBSMain.Prefs", MODE_PRIVATE);

		// inflate the alert box
		View alert = getLayoutInflater().inflate(R.layout.help_dlg, null);
		// referencing his elements
		CheckBox chk = (CheckBox) alert.findViewById(R.id.chk);
		TextView text = (TextView) alert.findViewById(R.id.txt);

		// attach listener that will save option changes
		// The listener is attached before the initial value is set. Restoring a checked state can
		// therefore fire it and write the same value back.
		chk.setOnCheckedChangeListener(new HelpCheckListener(this));
		// and initial value
		chk.setChecked(prefs.getBoolean("show_help", true));
		// set this help dialog text using HTML if possible
		text.setText(Html.fromHtml(getString(R.string.help_txt)));

		// create the alert accordingly
		AlertDialog.Builder help_dlg = new AlertDialog.Builder(this);
		help_dlg.setTitle(R.string.app_name).setIcon(
				android.R.drawable.ic_menu_help).setView(alert);
		help_dlg.create().show();
	}

	// ------------------------------------------------------------------------
	// Android specifics
	// ------------------------------------------------------------------------

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// rootView must be inflated before createView runs, because createView adds it as the
		// overlay.
		final LayoutInflater inflater = getLayoutInflater();
		// create root view to which we'll add a dynamic content view
		rootView = inflater.inflate(R.layout.main, null);

		// get ready to capture and share the picture
		shareButton = rootView.findViewById(R.id.btn_share);
		shareButton.setOnClickListener(new ShareListener(this));

		// find mode label
		modeLabel = (TextView) rootView.findViewById(R.id.txt_right);

		// find status label
		statusText = (TextView) rootView.findViewById(R.id.txt_bottom);
		// hidden until needed
		statusText.setVisibility(TextView.INVISIBLE);

		pauseButton = (ImageView) rootView.findViewById(R.id.btn_pause);
		pauseButton.setOnClickListener(new PauseListener(this));
		
		// mode cycling
		modeLabel.setOnClickListener(new CycleModeListener(this));
		
		// add the advertisement banner
		try {
			// Any failure while building the banner is only logged, so createView still runs.
			LinearLayout adLayout = (LinearLayout) this.rootView
					.findViewById(R.id.ad_holder);
			AdRequest adRequest = new AdRequest();
			String[] keywords = getResources().getStringArray(R.array.ad_kw);
			for (String keyword : keywords) {
				adRequest.addKeyword(keyword);
			}
			adRequest.addExtra("color_text", "FFFFFF");
			adRequest.addExtra("color_bg", "000000");
			adRequest.addExtra("color_link", "CCCCCC");
			AdView adView = new AdView(this, AdSize.BANNER,
					getString(R.string.ADMOB_PUBLISHER_ID));
			adView.setBackgroundColor(Color.BLACK);
			adView.loadAd(adRequest);
			adLayout.addView(adView);
		}
		catch (Exception e) {
			Log.w("ACME_DICO", "AdCreator::addAdToAdLayout()", e);
		}

		// create the camera view with the saved quality
		this.createView(null);

		// retrieve our settings
		SharedPreferences prefs = this.getSharedPreferences("CBSMain.Prefs",
				MODE_PRIVATE);
		// if the help dialog is required
		if (prefs.getBoolean("show_help", true)) {
			// show it
			messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1),
					200);
		}
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate options
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_mnu, menu);
		return true;
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// default reaction
		boolean consumed = false;

		// if the key-code is recognized
		switch (keyCode) {
		// trackball or enter key is pressed
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// The center and enter keys capture exactly like the share button. Every other key goes
			// to the superclass.
			this.requestCapture();
			consumed = true;
			break;
		default:
			// pass to super
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// menu stuff
		boolean consumed = false;

		// switch according to the menu item id.
		// The display mode, flash, share, help and about cases all break to the label update and
		// saveSettings(false) at the end.
		switch (item.getItemId()) {
		// one of display modes ?
		case R.id.fullscreen:
			cbsView.setEdgeMode(DisplayMode.FULLSCREEN);
			consumed = true;
			break;
		case R.id.split:
			cbsView.setEdgeMode(DisplayMode.SPLIT);
			consumed = true;
			break;
		case R.id.replicated:
			cbsView.setEdgeMode(DisplayMode.REPLICATE);
			consumed = true;
			break;
		// one of quality settings ?
		case R.id.high:
			// The quality cases return early and skip saveSettings(false). createView has already
			// stored the quality through saveSettings(true).
			createView(QualityLevel.HIGH);
			return true;
		case R.id.med:
			createView(QualityLevel.MEDIUM);
			return true;
		case R.id.low:
			createView(QualityLevel.LOW);
			return true;
		case R.id.lowest:
			createView(QualityLevel.LOWEST);
			return true;
		// toggle flash ?
		case R.id.flash:
			// The new flash state is saved below together with the mode settings.
			cbsView.setFlash(!cbsView.isFlashOn());
			consumed = true;
			break;
		case R.id.share:
			this.requestCapture();
			consumed = true;
			break;
		case R.id.help:
			// display help
			this.showHelp();
			consumed = true;
			break;
		case R.id.about:
			// base text
			StringBuffer buffer = new StringBuffer();
			// build the 'about' message
			// The about text starts with versionName from getPackageInfo.
			buffer.append(getResources().getString(R.string.app_name)).append(
					" v").append(this.getPackageInfo().versionName).append(
					"<br>").append(getResources().getString(R.string.about_txt));

			// and display it
			AlertDialog.Builder about_dlg = new AlertDialog.Builder(this);
			// using provided icon
			about_dlg.setMessage(
					Html.fromHtml(buffer.toString())).setTitle(
					R.string.app_name).setIcon(R.drawable.icon);
			// with visit website link :-)
			about_dlg.setPositiveButton(getString(R.string.visit_website),
					new WebsiteListener(this));
			about_dlg.setNeutralButton(getString(R.string.our_twitter),
					new TwitterListener(this));
			about_dlg.create().show();
			consumed = true;
			break;
		default:
			// let the parent handle it
			return super.onOptionsItemSelected(item);

		}
		
		// request border mode update
		updateModeLabel();
		// Writes "mode", "flash" and "src" after every item that falls through, not only after
		// display changes.
		this.saveSettings(false);
		
		return consumed;
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// share is available only when the share button is
		menu.findItem(R.id.share).setEnabled(shareButton.isEnabled());
		// manages menu accordingly
		return super.onPrepareOptionsMenu(menu);
	}
}
