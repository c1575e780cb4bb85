/*
 * Drives the CBSMain activity through Launcher, which plays the window system and the camera, and
 * checks what the user sees and what lands in the CBSMain.Prefs preferences. The areas covered are
 * restored settings, turned frames, display mode, quality, flash, pause, share, status failures,
 * focus, help and about. Each test starts its own activity, acts through menus, clicks, key and
 * touch events, and then waits with Launcher.idle or Launcher.frame so the processing thread and
 * main looper have run before it asserts.
 */
package fr.torralio.android.cbs.dogvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.torralio.android.cbs.common.CBSView;
import fr.torralio.android.cbs.common.DisplayMode;
import fr.torralio.android.cbs.common.Launcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CBSMainTest {

	/**
	 * Each test sets this first, and every helper below reads the activity or view through it.
	 */
	private Launcher host;

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CBSMain.Prefs", Context.MODE_PRIVATE);
	}

	private <T extends View> T find(int id) {
		return host.activity.findViewById(id);
	}

	private String text(int id) {
		return this.<TextView>find(id).getText().toString();
	}

	private void menu(int id) {
		shadowOf(host.activity).clickMenuItem(id);
	}

	/**
	 * The 1x1 picture is scaled by nv21 to the preview size, so every pixel of the frame has the
	 * same colour.
	 */
	private byte[] frame(int color) {
		Bitmap picture = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		return host.nv21(picture);
	}

	/**
	 * Alpha is skipped, and a tolerance of 4 per channel covers the YUV round trip and the
	 * turning.
	 */
	private static void assertColor(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 4);
	}

	/**
	 * The chooser must wrap a SEND of a PNG content URI and offer first a SEND_MSG intent carrying
	 * the same URI. Once the share is done, the share button is enabled again and the status line
	 * is hidden.
	 */
	private void assertChooserStarted() {
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", picture.getScheme());
		Intent message = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("android.intent.action.SEND_MSG", message.getAction());
		assertEquals(picture, message.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(find(R.id.btn_share).isEnabled());
		assertEquals(View.INVISIBLE, find(R.id.txt_bottom).getVisibility());
	}

	@Test
	public void startRestoresTheSavedSettingsOnceTheSessionRuns() {
		// The stored value 1 must come back as Fullscreen, as 2 and 3 give Split and Replicated
		// below.
		prefs().edit().putInt("src", 1).commit();
		host = Launcher.start(CBSMain.class);

		for (int id : new int[] { R.id.btn_share, R.id.btn_pause, R.id.txt_right, R.id.txt_bottom })
			assertNotNull(find(id));
		assertTrue(this.<ViewGroup>find(R.id.ad_holder).getChildAt(0) instanceof AdView);
		// A quality of 2 is written at start even though none was stored; 1 is the high level in
		// the quality test.
		assertEquals(2, prefs().getInt("qual", 0));
		assertNotNull(host.view.getVision());
		assertEquals("Fullscreen", text(R.id.txt_right));
	}

	@Test
	public void framesReachLastBitmapTurnedByDogVision() {
		host = Launcher.start(CBSMain.class);
		// The touch point is given in the frame's pixels and is drawn as a ring on the second
		// surface.
		host.view.getVision().setTouchPoint(40, 200);
		byte[] blue = frame(0xFF2060A0);
		// the thread draws a frame on the second surface before it takes the next one
		host.frame(blue);
		Bitmap shown = host.frame(blue);

		// replicated: as it came on the left, turned on the right
		assertColor(0xFF2060A0, shown.getPixel(10, 10));
		assertColor(0xFF55698B, shown.getPixel(shown.getWidth() - 10, 10));
		// the touch point's ring on the second surface, where the picture stands centred
		float scale = (float) host.surface.getWidth() / shown.getWidth();
		int top = (host.surface.getHeight() - (int) (shown.getHeight() * scale)) / 2, x = (int) (40 * scale), first = -1, last = -1;
		assertTrue(top > 0);
		// The scan compares column x with the column 20 pixels to its left. Rows that differ mark
		// where the ring crosses x, and their midpoint must sit at the touch's y of 200 scaled and
		// offset by top, within 1.5 pixels.
		for (int y = 0; y < host.surface.getHeight(); y++) {
			if (host.surface.getPixel(x, y) != host.surface.getPixel(x - 20, y)) {
				first = first < 0 ? y : first;
				last = y;
			}
		}
		assertEquals(top + 200 * scale, (first + last) / 2f, 1.5f);
	}

	@Test
	public void displayModeFollowsTheMenuAndTheLabelAndIsSaved() {
		host = Launcher.start(CBSMain.class);

		// The menu, the label and the saved value must agree. Clicking the label then steps to the
		// next mode, Replicated, and saves 3.
		menu(R.id.split);
		assertEquals(DisplayMode.SPLIT, host.view.getVision().getEdgeMode());
		assertEquals("Split", text(R.id.txt_right));
		assertEquals(2, prefs().getInt("src", 0));
		find(R.id.txt_right).performClick();
		assertEquals(DisplayMode.REPLICATE, host.view.getVision().getEdgeMode());
		assertEquals("Replicated", text(R.id.txt_right));
		assertEquals(3, prefs().getInt("src", 0));
	}

	@Test
	@Config(qualifiers = "w640dp-h480dp")
	public void qualityRebuildsTheViewWithThePreviewSizeOfItsLevel() {
		host = Launcher.start(CBSMain.class);
		CBSView medium = host.view;
		assertEquals(320, host.camera().getParameters().getPreviewSize().width);

		menu(R.id.high);
		// Choosing high rebuilds the view, so the new view needs its surfaces handed to it again
		// before the camera is read.
		host.showSurfaces();
		assertNotSame(medium, host.view);
		assertEquals(640, host.camera().getParameters().getPreviewSize().width);
		assertEquals(1, prefs().getInt("qual", 0));
	}

	@Test
	public void flashMenuTogglesTheCameraLightAndIsSaved() {
		host = Launcher.start(CBSMain.class);

		menu(R.id.flash);
		assertEquals("on", host.camera().getParameters().get("flash-mode"));
		assertTrue(prefs().getBoolean("flash", false));
		menu(R.id.flash);
		assertEquals("off", host.camera().getParameters().get("flash-mode"));
		assertFalse(prefs().getBoolean("flash", true));

		// a camera that names no flash modes
		Camera.Parameters parameters = host.camera().getParameters();
		// With no supported flash modes listed, the toggle still goes from off to on.
		parameters.remove("flash-mode-values");
		host.camera().setParameters(parameters);
		menu(R.id.flash);
		assertEquals("on", host.camera().getParameters().get("flash-mode"));
	}

	@Test
	public void pauseFreezesTheProcessingAndSwapsItsIcon() {
		host = Launcher.start(CBSMain.class);
		byte[] frame = frame(0xFF00FF00);
		Bitmap frozen = host.frame(frame);
		ImageView pause = find(R.id.btn_pause);

		// While paused the icon becomes play, and a frame handed over must leave lastBitmap as it
		// was.
		pause.performClick();
		assertEquals(android.R.drawable.ic_media_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
		shadowOf(host.camera()).invokePreviewCallback(frame);
		Launcher.idle(100);
		assertSame(frozen, host.lastBitmap());

		pause.performClick();
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
		// Resuming lets the next frame produce a new bitmap.
		assertNotSame(frozen, host.frame(frame));

		// the view's own call: enabling the preview keeps it running
		host.view.setPreviewEnabled(true);
		assertFalse(host.view.isPaused());
	}

	@Test
	public void shareStoresTheNextFrameAndOffersItToAChooser() {
		host = Launcher.start(CBSMain.class);
		Camera camera = host.camera();
		// The pending focus callback is answered first, so the request checked after the click is
		// one made by sharing.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);

		find(R.id.btn_share).performClick();
		// While the capture waits, the status line shows a wait message and both the share button
		// and the Share menu item are disabled.
		assertEquals("Please wait…", text(R.id.txt_bottom));
		assertEquals(View.VISIBLE, find(R.id.txt_bottom).getVisibility());
		assertFalse(find(R.id.btn_share).isEnabled());
		Menu menu = new RoboMenu(host.activity);
		host.activity.onCreateOptionsMenu(menu);
		host.activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.share).isEnabled());
		// Running the looper lets the capture ask for focus. After the focus reply, the next frame
		// is stored and offered.
		Launcher.idle(0);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		host.frame(frame(0xFF00FF00));
		assertChooserStarted();

		// while paused, the Share item and the Enter key share the frozen frame at once
		find(R.id.btn_pause).performClick();
		menu(R.id.share);
		assertChooserStarted();
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertChooserStarted();
	}

	@Test
	public void aCaptureWithNothingToStoreShowsItsFailureInTheStatusLine() {
		host = Launcher.start(CBSMain.class);

		// paused before any frame: nothing to store
		find(R.id.btn_pause).performClick();
		find(R.id.btn_share).performClick();
		assertEquals(View.VISIBLE, find(R.id.txt_bottom).getVisibility());
		assertTrue(text(R.id.txt_bottom), text(R.id.txt_bottom).contains("null"));
		assertTrue(find(R.id.btn_share).isEnabled());

		// running, the view reports a failure while a capture waits: the share button comes back
		find(R.id.btn_pause).performClick();
		find(R.id.btn_share).performClick();
		((CBSMain) host.activity).onFailure(new RuntimeException("Camera lost"));
		assertEquals("Camera lost", text(R.id.txt_bottom));
		assertTrue(find(R.id.btn_share).isEnabled());
	}

	@Test
	public void touchingTheViewAsksTheCameraToFocus() {
		host = Launcher.start(CBSMain.class);
		Camera camera = host.camera();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);

		// The touch reaches the view through the activity, and the focus request appears only
		// after the looper has run.
		host.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 250, 0));
		Launcher.idle(0);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void helpShowsAtStartWhileItsBoxIsOn() {
		// first start: the box is on
		host = Launcher.start(CBSMain.class);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertTrue(((TextView) help.findViewById(R.id.txt)).getText().toString().startsWith("See the world as a dog sees it."));
		CheckBox box = help.findViewById(R.id.chk);
		assertTrue(box.isChecked());
		// Unchecking the box saves false. The Help item then opens a new dialog with the box
		// unchecked, and a fresh start opens none, so the latest dialog is still that one.
		box.performClick();
		assertFalse(prefs().getBoolean("show_help", true));

		menu(R.id.help);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(help, again);
		assertFalse(((CheckBox) again.findViewById(R.id.chk)).isChecked());
		Launcher.start(CBSMain.class);
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheTwoAddresses() {
		host = Launcher.start(CBSMain.class);

		menu(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The message begins with the name and version. The positive button opens one web page and
		// the neutral button a second, each by ACTION_VIEW once the looper has run.
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Dog Vision v1.0"));
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.idle(0);
		Intent web = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.org/dogvision", web.getDataString());
		about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Launcher.idle(0);
		assertEquals("https://example.org/dogvision/twitter", shadowOf(host.activity).getNextStartedActivity().getDataString());
	}
}
