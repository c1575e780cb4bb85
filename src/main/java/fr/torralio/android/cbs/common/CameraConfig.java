/*
 * Picks and applies camera preview settings and tracks the resulting state. chooseResolution fills
 * previewSize, which setPreviewParameters then writes to the camera, so it must run first.
 * setPreviewParameters also records the format code (1 for NV21, 2 for NV16) that getPreviewFormat
 * returns, and turns the flash off. Flash changes go through applyFlash, which edits a Parameters
 * object and keeps flashOn in step with what it requested.
 */
package fr.torralio.android.cbs.common;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.regex.Pattern;

/**
 * Camera info.
 */
public final class CameraConfig {
	private static final Pattern SEPARATOR = Pattern.compile(",");

	// Chosen camera preview size
    private Point previewSize;
    private byte previewFormat;
    private Point wantedSize;
    private boolean flashOn;
    private QualityLevel quality = QualityLevel.MEDIUM;
    private final Context context;

	public CameraConfig(Context context) {
		this.flashOn = false;
		this.context = context;
	}

	/**
	 * Parses a comma list such as "640x480, 320x240" and returns the entry with the smallest
	 * summed width and height gap; for a wanted 400x240 that is 320x240 (gap 80) over 640x480 (gap
	 * 480). Entries without an 'x' or with bad numbers are skipped, ties keep the earlier entry,
	 * and null is returned when nothing valid was found.
	 */
	private static Point findClosestSize(CharSequence encodedSizes, Point wantedSize) {
		int bestDelta = Integer.MAX_VALUE;
		int bestWidth = 0, bestHeight = 0;
		for (String size : SEPARATOR.split(encodedSizes)) {
			size = size.trim();
			int dimPosition = size.indexOf('x');
			if (dimPosition >= 0) {
				int sizeWidth, sizeHeight;
				try {
					sizeWidth = Integer.parseInt(size.substring(0, dimPosition));
					sizeHeight = Integer.parseInt(size.substring(dimPosition + 1));
				} catch (NumberFormatException nfe) {
					Log.w("ACME_CBS","Bad preview-size: " + size);
					continue;
				}
				// This is just Manhattan distance:
				int delta = Math.abs(sizeWidth - wantedSize.x) + Math.abs(sizeHeight - wantedSize.y);
				// An exact match ends the scan at once, since no later entry can beat a zero gap.
				if (delta == 0) {
					// Exact resolution match. Stop here...
					bestWidth = sizeWidth;
					bestHeight = sizeHeight;
					break;
				}
				// Go on for other sizes maybe closer to wanted one.
				if (delta < bestDelta) {
					bestDelta = delta;
					bestWidth = sizeWidth;
					bestHeight = sizeHeight;
				}
			}
		}
		return bestWidth > 0 && bestHeight > 0 ? new Point(bestWidth, bestHeight) : null;
	}

	private void applyFlash(Camera.Parameters p, boolean onOff) {
		if (p == null) {
			Log.d("ACME_CBS","setFlash(p, null)");
			return;
		}
		if (onOff) {
			// Samsung ? 
			if (Build.MODEL.contains("Behold II")) {
				p.set("flash-value", 0);
			}
			// Check torch mode exists
			String modes = p.get("flash-mode-values");
			// Torch is used only when the camera lists it; otherwise the plain on mode is set.
			if (modes != null && modes.contains("torch")) {
				p.set("flash-mode", "torch");
			} else {
				p.set("flash-mode", "on");
			}
		} else {
			// Samsung ???
			if (Build.MODEL.contains("Behold II")) {
				p.set("flash-value", 1);
			}  else {
				p.set("flash-value", 2);
			}
			
			p.set("flash-mode", "off");
		}

		// Reached only with a non-null Parameters object; the value is what was requested, before
		// the camera has accepted it.
		flashOn = onOff;
	}
	
	public final Point getPreviewSize() {
		return previewSize;
	}
	
	/**
	 * Parses camera parameters and chooses the preview size closest to the screen size divided by the quality level.
	 * @param camera
	 */
	public final void chooseResolution(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenResolutionX = display.getWidth();
		int screenResolutionY = display.getHeight();

		Log.d("ACME_CBS","Screen resolution: "+screenResolutionX+"x"+screenResolutionY);

		// Wanted resolution: screen size reduced by the quality level.
		wantedSize = new Point(screenResolutionX / quality.getValue(), screenResolutionY / quality.getValue());

		Log.d("ACME_CBS","Wanted resolution (to match quality): " + wantedSize);

		Point bestSize = null;

		// Falls back to the single-value key when the list key is missing.
		String sizes = parameters.get("preview-size-values");
		if (sizes == null) {
			sizes = parameters.get("preview-size-value");
		}

		if (sizes != null) {
			bestSize = findClosestSize(sizes, wantedSize);
		}

		// Without a usable size list, the wanted size is rounded down to multiples of 8: a screen
		// of 854x480 at a quality divisor of 2 asks for 427x240, giving 424x240.
		previewSize = (bestSize != null) ? bestSize : new Point(
				(wantedSize.x >> 3) << 3, 
				(wantedSize.y >> 3) << 3);

		Log.d("ACME_CBS","Camera resolution: "+previewSize);
	}

	/**
	 * Toggle flash on camera (if any).
	 * @param camera camera to affect
	 * @param onOff new state
	 */
	public final void setFlash(Camera camera, boolean onOff) {
		if (camera == null) {
			Log.d("ACME_CBS","setFlash(c, null)");
			return;
		}
		
		// Reads, edits and writes back the whole parameter set, since Camera only applies changes
		// through setParameters.
		Camera.Parameters p = camera.getParameters();
		applyFlash(p, onOff);
		camera.setParameters(p);
	}

	public final void setQuality(QualityLevel quality) {
		this.quality = quality;
	}

	public final byte getPreviewFormat() {
		return previewFormat;
	}

	@SuppressWarnings("deprecation")
	public final void setPreviewParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		String previewFormatName = parameters.get("preview-format");
		int imageFormat = parameters.getPreviewFormat();
		
		Log.d("ACME_CBS","Default preview format: "+previewFormatName+" / "+imageFormat);

		Log.d("ACME_CBS","Setting preview size: "+previewSize);
		parameters.setPreviewSize(previewSize.x, previewSize.y);
		
		applyFlash(parameters, false);
		// FIXME: "set frame rate" must be optional:
		parameters.setPreviewFrameRate(15);
		// NV16 is kept when the camera already reports it by code or by name; every other default
		// is switched to NV21.
		if (imageFormat == ImageFormat.NV16 || "yuv422sp".equalsIgnoreCase(previewFormatName)) {
			previewFormat = 2;
			parameters.setPreviewFormat(ImageFormat.NV16);
		} else {
			previewFormat = 1;
			parameters.setPreviewFormat(ImageFormat.NV21);
		}
		// If the camera rejects the chosen format, the other one is tried once; a second rejection
		// propagates to the caller with previewFormat already set to the retried code.
		try {
			Log.d("ACME_CBS","Trying with preview format #"+previewFormat);
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.d("ACME_CBS","Error. Trying the other.", e);
			if (previewFormat == 2) {
				previewFormat = 1;
				parameters.setPreviewFormat(ImageFormat.NV21);
			} else {
				previewFormat = 2;
				parameters.setPreviewFormat(ImageFormat.NV16);
			}
			camera.setParameters(parameters);
		}
	}

	public final boolean isFlashOn() {
		return this.flashOn;
	}
	
	public final QualityLevel getQuality() {
		return quality;
	}

}
