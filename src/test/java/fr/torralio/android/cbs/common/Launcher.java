package fr.torralio.android.cbs.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import fr.torralio.android.cbs.dogvision.CBSMain;
import fr.torralio.android.cbs.dogvision.R;

/**
 * Starts the program on Robolectric, which plays Android, and plays the host's part around it: the
 * window system (the SurfaceHolder callbacks of CBSView's two surfaces) and the camera (NV21 frames
 * handed to Robolectric's camera). The tests reuse it.
 * <p>
 * Run: {@code mvn -B test -Dtest=Launcher [-Dpicture=in.png] [-Dscreen=screen.png]}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public Activity activity;
	public CBSView view;
	/** What the second surface shows: the ProcessingThread draws here. */
	public Bitmap surface;

	/** Builds the activity as Android does and gives its CBSView its surfaces. */
	public static Launcher start(Class<? extends Activity> type) {
		Launcher host = new Launcher();
		host.activity = Robolectric.buildActivity(type).setup().get();
		host.showSurfaces();
		return host;
	}

	/** Plays the window system for the activity's current CBSView: both surfaces are created and sized. */
	public void showSurfaces() {
		idle(0);
		view = (CBSView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		SurfaceView first = (SurfaceView) view.getChildAt(0);
		create(first, shadowOf(first).getFakeSurfaceHolder(), 2, 2);
		if (view.secondSurface != null) {
			surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			create(view.secondSurface, (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
					new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> "lockCanvas".equals(method.getName())
							? new Canvas(surface) : "toString".equals(method.getName()) ? "launcher surface" : null),
					surface.getWidth(), surface.getHeight());
		}
		// message 2 (processing started) comes 100 ms later
		idle(200);
	}

	private static void create(SurfaceView surfaceView, SurfaceHolder holder, int width, int height) {
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/** Runs the main looper for that much of its time, after the other threads had a moment. */
	public static void idle(long millis) {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	public Camera camera() {
		return view.camera;
	}

	public Bitmap lastBitmap() {
		return view.lastBitmap;
	}

	/** Plays the camera: hands the frame over and waits until a processed frame reaches lastBitmap. */
	public Bitmap frame(byte[] nv21) {
		Bitmap last = view.lastBitmap;
		shadowOf(view.camera).invokePreviewCallback(nv21);
		for (int i = 0; i < 250 && view.lastBitmap == last; i++)
			idle(0);
		return view.lastBitmap;
	}

	/** The picture as an NV21 frame of the camera's preview size. */
	public byte[] nv21(Bitmap picture) {
		Point size = view.cameraConfig.getPreviewSize();
		int w = size.x, h = size.y;
		int[] argb = new int[w * h];
		Bitmap.createScaledBitmap(picture, w, h, false).getPixels(argb, 0, w, 0, 0, w, h);
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = argb[j * w + i], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				yuv[j * w + i] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
				if (((i | j) & 1) == 0) {
					int k = w * h + (j / 2) * w + i;
					yuv[k] = (byte) Math.min(255, Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128));
					yuv[k + 1] = (byte) Math.min(255, Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128));
				}
			}
		}
		return yuv;
	}

	/** The screen: the window's views, with the second surface's picture under the overlay. */
	public Bitmap screenshot() {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		decor.draw(canvas);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		canvas.drawBitmap(surface, at[0], at[1], null);
		View overlay = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		overlay.getLocationInWindow(at);
		canvas.translate(at[0], at[1]);
		overlay.draw(canvas);
		return shot;
	}

	@Test
	public void run() throws Exception {
		Launcher host = start(CBSMain.class);
		String in = System.getProperty("picture");
		Bitmap picture;
		if (in != null) {
			picture = BitmapFactory.decodeFile(in);
		} else {
			// six bands of colour
			picture = Bitmap.createBitmap(6, 1, Bitmap.Config.ARGB_8888);
			picture.setPixels(new int[] { Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF8000FF },
					0, 6, 0, 0, 6, 1);
		}
		byte[] frame = host.nv21(picture);
		for (int i = 0; i < 3; i++)
			host.frame(frame);
		String out = System.getProperty("screen", "target/screen.png");
		try (FileOutputStream file = new FileOutputStream(out)) {
			host.screenshot().compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("mode label: " + ((TextView) host.activity.findViewById(R.id.txt_right)).getText());
		TextView status = (TextView) host.activity.findViewById(R.id.txt_bottom);
		System.out.println("status line: " + (status.getVisibility() == View.VISIBLE ? status.getText() : ""));
		System.out.println("screen written to " + out);
	}
}
