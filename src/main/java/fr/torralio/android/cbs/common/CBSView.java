package fr.torralio.android.cbs.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Combines display of live Camera view, and real-time simulation blind color-rendering.
 * Call {@link #takePicture(PictureCallback)} to obtain an equivalent picture.
 */
public class CBSView extends FrameLayout implements Camera.AutoFocusCallback, Camera.PreviewCallback {

	private SurfaceView surface = null;
	SurfaceView secondSurface = null;
		
	private boolean focusRetry;
	/**
	 * Camera object, if open.
	 */
	Camera camera;
	/**
	 * Camera info.
	 */
	CameraConfig cameraConfig;
	
	/**
	 * "Paused" image beyond the preview surface, if any.
	 */
	Bitmap lastBitmap;
	
	/**
	 * Listener to camera process asynchronous notifications.
	 */
	ProcessListener processListener = null;
	
	/**
	 * Capture state: 0 = idle, 1 = waiting for focus, 2 = waiting for picture, 3 = waiting for processed picture.
	 */
	short captureState = 0;
	
	/**
	 * Pending picture callback.
	 */
	PictureCallback pictureCallback = null;
	
	private boolean tapToFocus = false;
	
	/**
	 * Makes the vision of each processing session.
	 */
	VisionFactory visionFactory;

	/**
	 * Rendering screen orientation.
	 */
	byte rotation;
	
	/**
	 * Internal message processing loop.
	 */
	Handler handler;
	
	/**
	 * Processing thread of the second surface, if started.
	 */
	ProcessingThread session = null;
	
	/**
	 * All three constructors do the same setup in the same order; keep them in step when changing
	 * one.
	 */
	public CBSView(Context context) {
		super(context);
		visionFactory = new DefaultVisionFactory(this);
		handler = new ViewHandler(this);
		initView(context);
	}

	public CBSView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		visionFactory = new DefaultVisionFactory(this);
		handler = new ViewHandler(this);
		initView(context);
	}

	public CBSView(Context context, AttributeSet attrs) {
		super(context, attrs);
		visionFactory = new DefaultVisionFactory(this);
		handler = new ViewHandler(this);
		initView(context);
	}

	// Marker margin (6dp), in pixels.
	static float markerMargin = -1f;
	
	/**
	 * markerMargin is static, so it is converted from the first view's display density only and
	 * reused by every later instance.
	 */
	private void initView(Context context) {
		if (markerMargin < 0) {
			markerMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
		}
		focusRetry = false;
		cameraConfig = new CameraConfig(context);

		setKeepScreenOn(true);

		surface = new SurfaceView(context);
		// Push buffers are the holder type camera preview needs on old platform versions; newer
		// versions ignore this setting.
		surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surface.getHolder().addCallback(new PreviewSurfaceCallback(this, context));

		// Minimal size: the raw camera preview surface is not meant to be seen.
		addView(surface, 2, 2);
	}

	/**
	 * Removes the frame callback before stopping, so no onPreviewFrame arrives during release.
	 * Errors are only logged, and camera is cleared either way, so later calls do nothing.
	 */
	final void stopCamera() {  
		if (camera != null) {
			try {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			} catch (Throwable t) {
				Log.d("ACME_CBS","stopCamera", t);
			}
			camera = null;
		}
	}

	/**
	 * Manually triggers auto-focus in the center of the preview surface.
	 */
	public final void triggerAutoFocus() {
		// Message code 1 is the focus request. onAutoFocus reposts the same code when retrying.
		Message m = handler.obtainMessage(1);
		m.sendToTarget();
	}
	
	/**
	 * Takes a "still" picture which will be returned to the specified callback.
	 * @param callback listener to receive the picture
	 */
	public final void takePicture(PictureCallback callback) {
		Log.d("ACME_CBS","takePicture");
		// The request is ignored without a callback, camera or session, or while a capture is
		// already in progress.
		if (callback != null && camera != null && session != null && captureState == 0) {
			if (session.getPaused()) {
				// When paused, the callback runs at once with the frozen image, which may be null
				// if none was kept.
				callback.onPictureTaken(lastBitmap);
			} else {
				Log.d("ACME_CBS","sate=wait_focus");
				pictureCallback = callback;
				// State 1 here; onAutoFocus moves it to 2, and the next preview frame moves it to
				// 3.
				captureState = 1;
				triggerAutoFocus();
			}
		}
	}

	/**
	 * Sets the listener notified of processing completion or failure.
	 * @param listener
	 */
	public final void setProcessListener(ProcessListener listener) {
		this.processListener = listener;
	}

	public final void setVisionFactory(VisionFactory factory) {
		this.visionFactory = factory;
	}

	public final void setQuality(QualityLevel quality) {
		cameraConfig.setQuality(quality);
	}

	public final void setColorBlindType(ColorBlindType type)
	{
		if (session != null) {
			session.vision.setDeficiency(type);
		}
	}

	public final void setEdgeMode(DisplayMode newMode) {
		if (session != null) {
			session.vision.setEdgeMode(newMode);
		}
	}

	public final void setFlash(boolean flash) {
		if (camera != null) {
			cameraConfig.setFlash(camera, flash);
		}
	}

	public final DisplayMode getEdgeMode() {
		// These defaults match CBVision's initial values, used before a session exists.
		return (null != session) ? session.vision.getEdgeMode() : DisplayMode.REPLICATE;
	}

	public final void setPreviewEnabled(boolean enable) {
		if (session != null) {
			session.setPaused(!enable);
		}
	}

	public final boolean isFlashOn() {
		return cameraConfig.isFlashOn();
	}

	public final QualityLevel getQuality() {
		return cameraConfig.getQuality();
	}

	public final ColorBlindType getColorBlindType() {
		return (session != null) ? session.vision.getDeficiency() : ColorBlindType.PROTANOPIA;
	}

	public final CBVision getVision() {
		return (session != null) ? session.vision : null;
	}

	/**
	 * The session is stopped before the camera is released. Once both are null, further calls do
	 * nothing.
	 */
	public final void releaseAll() {
		if (session != null) {
			session.terminate();
			session = null;
		}
		stopCamera();
	}

	/**
	 * Ends the capture: back to idle, so that the next capture can start.
	 */
	final void disableCapture() {
		captureState = 0;
	}

	public final boolean isPaused() {
		if (session != null) {
			return session.getPaused();
		} else {
			return false;
		}
	}

	public final void clearSelection() {
		tapToFocus = false;
		if (session != null) {
			session.vision.setTouchPoint(-1, -1);
		}
	}

	/**
	 * The capture advances whether or not focus succeeded. While focusRetry is true, focus is
	 * requested again every 1500 ms with no limit.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// FIXME: retry max ?

		if (captureState == 1) {
			captureState = 2;
			Log.d("ACME_CBS","sate=wait_pic");
		}

		if (focusRetry) {
			Message m = handler.obtainMessage(1);
			handler.sendMessageDelayed(m, 1500);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames arriving before a session exists, or after releaseAll, are dropped.
		if (data == null || session == null) {
			return;
		}

		// The first frame after focus is tagged as the capture frame but is offered like any
		// other.
		if (captureState == 2) {
			captureState = 3;
			Log.d("ACME_CBS","sate=wait_proc_pic");
		}

		session.offerFrame(data);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN : {
			triggerAutoFocus();
			return true;
		}
        case MotionEvent.ACTION_MOVE: 
        case MotionEvent.ACTION_UP: {
        	if (tapToFocus) {
	        	if (session != null && session.destRect != null) {
		        	float x, y;
		        	// View to image coordinates: with destRect.left 40 and scale 2, a touch at x=240
		        	// becomes 100; y likewise from destRect.top.
		        	x = (event.getX() - session.destRect.left);
		        	y = (event.getY() - session.destRect.top);
		        	x /= session.scale;
		        	y /= session.scale;
		        	session.vision.setTouchPoint((int)x, (int)y);
	        	}
        	}
        	return true;
        }
		default:
			// Nothing special
		}
		// Other actions are not consumed.
		return false;
	}
}
