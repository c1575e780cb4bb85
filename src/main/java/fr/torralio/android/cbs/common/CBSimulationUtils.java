package fr.torralio.android.cbs.common;

import java.util.Locale;

/**
 * Tools for native processing.
 */
public final class CBSimulationUtils {
	static {
		// Loaded once, on first use of this class; every native method here and in CBVision needs
		// it.
		System.loadLibrary("cbs");
		
		initLanguage();
	}

	/**
	 * Call to init library language. Selects French when the default locale language is French.
	 */
	public static final void initLanguage() {
		String lang = Locale.getDefault().getLanguage();
		// Only the language code "fr" passes true; every other locale passes false.
		boolean french = "fr".equals(lang);
		initJNI(french);
	}
	
	private static final native void initJNI(boolean french);
	
	/**
	 * Native YUV decoding into ARGB pixels. Be sure 'argb' dimensions match camera's actual preview size.
	 * @param fmtCode preview format code
	 * @param argb destination pixels
	 * @param nv source preview frame
	 * @param width in pixels
	 * @param height in pixels
	 */
	public static final native void decodeYUV(byte fmtCode, int argb[], byte[] nv, int width, int height);
	
	/**
	 * Retrieves name of the provided color, if known.
	 */
	public static final native void nameColor(int rgb, ColorNameResult dest);

	/**
	 * Returned data from CBSimulationUtils#nameColor(int, ColorNameResult)
	 */
	public static class ColorNameResult {
		/**
		 * Destination object handed to the native calls, which fill these fields.
		 */
		public int closerKnownColor;
		public int originalColor;
		public String colorName;
	}
}
