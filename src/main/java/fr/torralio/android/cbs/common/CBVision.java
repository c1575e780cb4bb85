/*
 * Turns camera YUV frames into simulated or corrected ARGB pixels through a native pool, while the
 * Java side holds the processing parameters. Setters only store a value and raise the dirty flag.
 * The next compute call folds deficiency, mode and thresholds into one 3x3 matrix plus offsets and
 * pushes them to the pool once. Native code then fills a pixel buffer that is reused for every
 * frame. The pool is created in the constructor and released in finalize.
 */
package fr.torralio.android.cbs.common;

/**
 * Low-level processing engine.
 */
public class CBVision {
	
	protected static native void internalSetPoolParameters(long pool, byte fmtCode, int width, int height, byte edgeMode, float[] matrix, float oX, float oY, float oZ, float lower, float upper, byte deficiencyType, int x, int y, byte mode); 
	protected static native void internalCompute(long pool, int[] argb, byte[] yuv, CBSimulationUtils.ColorNameResult nameResult);
	protected static native long internalCreateStaticPool(); 
	protected static native void internalDeleteStaticPool(long pool);

	private static Matrix3 rgbToLms, xyzToLms;
	static {
		CBSimulationUtils.initLanguage();
		
		rgbToLms = new Matrix3(17.8824f,43.5161f,4.11935f,3.45565f,27.1554f,3.86714f,0.0299566f,0.184309f,1.46709f);
		xyzToLms = new Matrix3(0.08094445f,-0.13050441f,0.116721064f,-0.010248533f,0.05401933f,-0.11361471f,-0.00036529693f,-0.0041216146f,0.6935114f);
	}

	private int[] pixels = null;
	private CBSimulationUtils.ColorNameResult colorNameResult = new CBSimulationUtils.ColorNameResult();

	// Preview format code.
	protected byte formatCode;

	// Processing parameters.
	protected float 
		lowerThreshold, upperThreshold;

	// Reused work buffers.
	private Matrix3 workMatrix, correctionMatrix;
	private Vector3 offsets;

	private int touchY, touchX;

	/**
	 * Set by every setter and at construction; cleared only after recompute has pushed the new
	 * parameters to the native pool.
	 */
	private boolean dirty;
	private ColorBlindType deficiency;
	protected ProcessingMode mode;
	protected DisplayMode edgeMode;
	private int contrastPercent;

	protected int width, height;
	
	protected long nativePool;

	// Blind color simulation : protanopia
	private static Matrix3 protanopiaSimulation = new Matrix3(0f, 2.02344f, -2.52581f, 0, 1, 0, 0, 0, 1);
	// Blind color simulation : deuteranopia
	private static Matrix3 deuteranopiaSimulation = new Matrix3(1f, 0, 0, 0.494207f, 0, 1.24827f, 0, 0, 1);
	// Blind color simulation : tritanopia
	private static Matrix3 tritanopiaSimulation = new Matrix3(0.99292624f,-0.03921087f,1.0787472f,-0.0025059464f,0.98610914f,0.38215703f,0.006419901f,0.035586495f,0.020964593f);

	/**
	 * New renderer, custom values.
	 * @param width in pixels
	 * @param height in pixels
	 */
	public CBVision(int width, int height) {
		workMatrix = new Matrix3();
		correctionMatrix = new Matrix3();
		offsets = new Vector3();
		
		deficiency = ColorBlindType.PROTANOPIA;
		formatCode = 1;
		lowerThreshold = 0.4f;
		upperThreshold = 0.6f;
		// -1 marks no touch point, the same value the view sends when a selection is cleared.
		touchX = touchY = -1;
		mode = ProcessingMode.SIMULATE_ONLY;
		edgeMode = DisplayMode.REPLICATE;
		contrastPercent = 0;
		
		this.width = width;
		this.height = height;
		// Output buffer sized once from width and height; it is not reallocated afterwards.
		this.pixels = new int[width*height];
		
		dirty = true;
		
		nativePool = internalCreateStaticPool();
	}
	
	protected void recompute() {
		int deficiencyCode;
		Matrix3 ret;

		offsets.x = offsets.y = offsets.z = 0;
		workMatrix.copyFrom(xyzToLms);

		// Any deficiency other than protanopia or deuteranopia takes the tritanopia matrix and
		// native code 3.
		switch (deficiency) {
		case PROTANOPIA :
			deficiencyCode = 1;
			ret = workMatrix.times(protanopiaSimulation);
			break;
		case DEUTERANOPIA :
			deficiencyCode = 2;
			ret = workMatrix.times(deuteranopiaSimulation);
			break;
		default : 
			deficiencyCode = 3;
			ret = workMatrix.times(tritanopiaSimulation);
		}

		ret.multiply(rgbToLms, workMatrix);

		// Correction mode treats identity minus the simulated matrix as the colour error, combines
		// it through correctionMatrix built from the two thresholds, then adds the identity back.
		switch (mode) {
		case CORRECT_IMAGE :
			switch (deficiency) {
			case PROTANOPIA :
				correctionMatrix.set(0, 0, 0, lowerThreshold, 1, 0, upperThreshold, 0, 1);
				break;
			case DEUTERANOPIA : 
				correctionMatrix.set(1, lowerThreshold, 0, 0, 0, 0, 0, upperThreshold, 1);
				break;
			default :
				correctionMatrix.set(1, 0, lowerThreshold, 0, 1, upperThreshold, 0, 0, 0);
			}
			ret.copyFrom(Matrix3.IDENTITY).subtract(workMatrix);
			correctionMatrix.multiply(ret, workMatrix);
			workMatrix.add(Matrix3.IDENTITY);
			break;
		case CORRECT_IMAGE_WITH_THRESHOLD :
		case SHOW_EDGES :
		case SHOW_AREAS :
			// Threshold, edge and area modes hand native code only the error matrix, identity
			// minus simulation; the thresholds still travel separately in the parameter call.
			ret.copyFrom(Matrix3.IDENTITY).subtract(workMatrix);
			workMatrix.copyFrom(ret);
			break;
		default:
			break;
		}
		
		// Contrast adjustment only applies to mode code 0.
		if (contrastPercent != 0 && mode.getCode() == 0) {
			// The factor is the squared ratio and the shift keeps mid-grey fixed: at 20 percent,
			// 1.2 squared is 1.44 and the shift is 127.5 - 183.6 = -56.1, so 127.5 still maps to
			// 127.5.
			float contrastFactor = (100f+contrastPercent)/100;
			contrastFactor *= contrastFactor;
			// Scale coefficients.
			workMatrix.scale(contrastFactor);
			// Apply uniform shift
			float newShift = contrastFactor * -127.5f + 127.5f;
			offsets.x += newShift; offsets.y += newShift; offsets.z += newShift;
		}
		
		// Touch point and mode travel in this same call, so moving the touch point also needs this
		// rebuild.
		internalSetPoolParameters(nativePool, formatCode, width, height, edgeMode.getCode(), workMatrix.getValues(), offsets.x, offsets.y, offsets.z, lowerThreshold, upperThreshold, (byte)deficiencyCode, touchX, touchY, mode.getCode());
	}

	public final void setFormatCode(byte formatCode) {
		this.formatCode = formatCode;
		dirty = true;
	}
	
	public final void setTouchPoint(int x, int y) {
		touchX = x;
		touchY = y;
		dirty = true;
	}

	public final void setMode(ProcessingMode newMode) {
		mode = newMode;
		dirty = true;
	}

	public final void setDeficiency(ColorBlindType type) {
		deficiency = type;
		dirty = true;
	}
	
	public final void setEdgeMode(DisplayMode newMode) {
		edgeMode = newMode;
		dirty = true;
	}
	
	/**
	 * Rebuilds native parameters at most once per frame, however many setters ran since the last
	 * one; the returned array is the same instance each call and is overwritten by the next frame.
	 */
	public final int[] compute(byte[] yuv420) {
		if (dirty) {
			recompute();
			dirty = false;
		}
		
		internalCompute(nativePool, pixels, yuv420, colorNameResult);
		
		return pixels;
	}
	
	public final int[] computeWithoutFrame() {
		// Runs the same pipeline with an empty frame instead of camera data.
		return compute(new byte[0]);
	}

	public final int[] getPixels() {
		return pixels;
	}

	public final int getTouchX() {
		return touchX;
	}

	public final int getTouchY() {
		return touchY;
	}

	public final ColorBlindType getDeficiency() {
		return deficiency;
	}
	
	@Override
	protected void finalize() {
		// Frees the pool allocated in the constructor when the object is collected.
		internalDeleteStaticPool(nativePool);
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}
	
	public final DisplayMode getEdgeMode() {
		return edgeMode;
	}
}
