package fr.torralio.android.cbs.dogvision;

import fr.torralio.android.cbs.common.CBVision;
import fr.torralio.android.cbs.common.Matrix3;
import fr.torralio.android.cbs.common.ProcessingMode;

/**
 * Dog vision simulator using a fixed color matrix
 *
 */
public final class DogVision extends CBVision {

	/**
	 * Color transformation matrix.
	 */
	private static Matrix3 dogMatrix = new Matrix3(
			0.5746734f,
			0.6013482f,
			0.05334961f,
			0.5540892f,
			0.6351651f,
			0.16215181f,
			0.12354084f,
			0.42041668f,
			0.59375167f);

	/**
	 * Default constructor
	 * 
	 * @param w
	 *            working image width
	 * @param h
	 *            working image height
	 */
	public DogVision(int w, int h) {
		// w and h come from DogVisionFactory.createVision. recompute supports only SIMULATE_ONLY,
		// which CBSMain.onComplete sets, and throws IllegalArgumentException otherwise.
		super(w, h);
	}

	/**
	 * @see fr.torralio.android.cbs.common.CBVision#recompute()
	 */
	@Override
	protected final void recompute() {

		// only simulation is supported
		if (mode == ProcessingMode.SIMULATE_ONLY) {
			// prepare simulation
			internalSetPoolParameters(this.nativePool, this.formatCode,
					this.width, this.height, this.edgeMode.getCode(),
					dogMatrix.getValues(), 0.0f, 0.0f, 0.0f,
					this.lowerThreshold, this.upperThreshold, (byte) 1, -1, -1,
					this.mode.getCode());
		}
		else {
			// report any other mode
			throw new IllegalArgumentException("Unsupported computation mode "
					+ mode.name());
		}
	}
}
