/*
 * Checks the colour pipeline on frames of a few pixels under Robolectric: DogVision turning an
 * NV21 frame in each display mode, CBVision's matrix and loss modes on ARGB pixels, and
 * CBSimulationUtils' YUV decoding and colour naming. The helpers build opaque ARGB values and copy
 * pixels into a CBVision sized from the pixel count. Results are compared with a tolerance of one
 * per channel, so rounding in the conversions still passes.
 */
package fr.torralio.android.cbs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.torralio.android.cbs.dogvision.DogVision;

@RunWith(RobolectricTestRunner.class)
public class CBVisionTest {

	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, GREY = 0xFF808080;

	/**
	 * Shift binds tighter than OR, so each channel lands in its own byte under full alpha. Values
	 * above 255 would spill into the next channel. For example, rgb(25, 27, 23) gives 0xFF191B17.
	 */
	private static int rgb(int r, int g, int b) {
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	private static int grey(int y) {
		return rgb(y, y, y);
	}

	/** Each channel within 1 of the expected one. */
	private static void assertPixels(int[] expected, int[] actual) {
		// Alpha is compared too, and the unsigned shift reads the top byte of a negative int as 0
		// to 255. Only expected.length pixels are checked, so any pixels of actual past that are
		// ignored.
		for (int i = 0; i < expected.length; i++)
			for (int shift = 0; shift < 32; shift += 8)
				assertTrue("pixel " + i + ": " + Integer.toHexString(actual[i]),
						Math.abs((expected[i] >>> shift & 255) - (actual[i] >>> shift & 255)) <= 1);
	}

	/** The pixels turned in place by a CBVision over the whole frame. */
	private static int[] turn(ColorBlindType type, ProcessingMode mode, int width, int... pixels) {
		// The height is the integer quotient: for example, 8 pixels at width 4 make a 4x2 frame.
		CBVision vision = new CBVision(width, pixels.length / width);
		vision.setDeficiency(type);
		vision.setMode(mode);
		// FULLSCREEN makes the whole frame turned rather than one half.
		vision.setEdgeMode(DisplayMode.FULLSCREEN);
		// computeWithoutFrame works on the buffer the vision owns, so the input must be copied
		// into getPixels first.
		System.arraycopy(pixels, 0, vision.getPixels(), 0, pixels.length);
		return vision.computeWithoutFrame();
	}

	/**
	 * The frame holds 8 Y bytes, then 4 chroma bytes at 128, which carry no colour. Each grey
	 * therefore stays grey until it is turned.
	 */
	@Test
	public void dogVisionTurnsTheHalvesThatTheDisplayModeNames() {
		// 4x2 NV21 greys: Y 20, 100, 200, 240 in each row, no colour
		byte[] frame = { 20, 100, (byte) 200, (byte) 240, 20, 100, (byte) 200, (byte) 240, (byte) 128, (byte) 128,
				(byte) 128, (byte) 128 };
		// Each grey turns into its own tinted colour, and 240 clips to white.
		int t20 = rgb(25, 27, 23), t100 = rgb(123, 135, 114), t200 = rgb(246, 255, 228), t240 = grey(255);
		DogVision vision = new DogVision(4, 2);

		vision.setEdgeMode(DisplayMode.FULLSCREEN);
		assertPixels(new int[] { t20, t100, t200, t240, t20, t100, t200, t240 }, vision.compute(frame));
		vision.setEdgeMode(DisplayMode.SPLIT);
		// Only the first row's four pixels are checked. In SPLIT the left half keeps its grey and
		// the right half is turned.
		assertPixels(new int[] { grey(20), grey(100), t200, t240 }, vision.compute(frame));
		vision.setEdgeMode(DisplayMode.REPLICATE);
		// REPLICATE shows the middle columns, 100 and 200, as they came on the left and turned on
		// the right.
		assertPixels(new int[] { grey(100), grey(200), t100, t200 }, vision.compute(frame));
	}

	@Test
	public void matrixModesSimulateAndCorrectTheDeficiency() {
		// Simulated protanopia folds red and green into a dark and a bright yellow, while blue and
		// grey pass unchanged.
		assertPixels(new int[] { rgb(29, 29, 1), rgb(226, 226, 0), BLUE, GREY },
				turn(ColorBlindType.PROTANOPIA, ProcessingMode.SIMULATE_ONLY, 4, RED, GREEN, BLUE, GREY));
		// Correction moves red towards pink and darkens green. Grey stays a fixed point, as in
		// simulation.
		assertPixels(new int[] { rgb(255, 62, 135), GREY, rgb(0, 193, 0) },
				turn(ColorBlindType.PROTANOPIA, ProcessingMode.CORRECT_IMAGE, 3, RED, GREY, GREEN));
	}

	@Test
	public void lossModesMarkWhatTheDeficiencyLoses() {
		// areas: lost colours stay, the rest turns to its luma
		assertPixels(new int[] { RED, grey(29), GREY },
				turn(ColorBlindType.PROTANOPIA, ProcessingMode.SHOW_AREAS, 3, RED, BLUE, GREY));
		// edges: the luma, white where the lost area ends on the right or below
		assertPixels(new int[] { grey(76), grey(255), GREY, GREY, grey(255), GREY, GREY, GREY },
				turn(ColorBlindType.PROTANOPIA, ProcessingMode.SHOW_EDGES, 4, RED, RED, GREY, GREY, RED, GREY, GREY, GREY));
		// threshold: the lost colour added back, none below 0.4, in part between, whole above 0.6
		assertPixels(new int[] { RED, rgb(3, 0, 153), rgb(25, 0, 255) },
				turn(ColorBlindType.TRITANOPIA, ProcessingMode.CORRECT_IMAGE_WITH_THRESHOLD, 3, RED, rgb(0, 0, 128), BLUE));
	}

	@Test
	public void decodeYUVReadsNV21AndNV16AndSkipsShortFrames() {
		// red is Y 76, U 85, V 255
		int[] argb = new int[4];
		// The NV21 frame is four Y bytes, then one V,U pair shared by the 2x2 block. The first
		// argument, 1 here and 2 below, picks the layout. Rounding in the conversion yields 254
		// rather than 255.
		CBSimulationUtils.decodeYUV((byte) 1, argb, new byte[] { 76, 76, 76, 76, (byte) 255, 85 }, 2, 2);
		assertPixels(new int[] { rgb(254, 0, 0), rgb(254, 0, 0), rgb(254, 0, 0), rgb(254, 0, 0) }, argb);
		int[] nv16 = new int[2];
		// In this 2x1 frame the chroma bytes come in the order 85 then 255, the reverse of the
		// NV21 array above, and they still decode to red.
		CBSimulationUtils.decodeYUV((byte) 2, nv16, new byte[] { 76, 76, 85, (byte) 255 }, 2, 1);
		assertPixels(new int[] { rgb(254, 0, 0), rgb(254, 0, 0) }, nv16);
		int[] untouched = { GREY, GREY, GREY, GREY };
		// Five bytes is one short of 2 × 2 × 3 / 2 = 6, so the array must be left as it was.
		CBSimulationUtils.decodeYUV((byte) 1, untouched, new byte[] { 76, 76, 76, 76, (byte) 255 }, 2, 2);
		assertPixels(new int[] { GREY, GREY, GREY, GREY }, untouched);
	}

	@Test
	public void nameColorNamesTheNearestBasicColourInTheLocaleLanguage() {
		// One result object is reused as the output of both calls.
		CBSimulationUtils.ColorNameResult result = new CBSimulationUtils.ColorNameResult();
		CBSimulationUtils.nameColor(0xFFE01010, result);
		assertEquals("red", result.colorName);
		assertEquals(0xFFFF0000, result.closerKnownColor);
		assertEquals(0xFFE01010, result.originalColor);

		// The locale is saved and initLanguage is called after each change so that nameColor picks
		// its words from that locale. The finally block restores both for later tests.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.FRANCE);
			CBSimulationUtils.initLanguage();
			CBSimulationUtils.nameColor(0xFF1020F0, result);
			assertEquals("bleu", result.colorName);
		} finally {
			Locale.setDefault(locale);
			CBSimulationUtils.initLanguage();
		}
	}
}
