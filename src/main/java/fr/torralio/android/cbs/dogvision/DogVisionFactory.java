/*
 * Supplies the CBSView with a DogVision simulator for the working size it asks for; CBSMain
 * registers it through setVisionFactory.
 */
package fr.torralio.android.cbs.dogvision;

import fr.torralio.android.cbs.common.CBVision;
import fr.torralio.android.cbs.common.VisionFactory;

/**
 * Creates DogVision simulators
 *
 */
final class DogVisionFactory implements VisionFactory {
	
	private CBSMain activity;
	
	/**
	 * Default constructor
	 *  
	 * @param parent
	 */
	DogVisionFactory(CBSMain parent) {
		this.activity = parent;
	}
	
	@Override
	public final CBVision createVision(int w, int h) {
		// Every call builds a new simulator, so each size change gets its own matrix-based
		// instance.
		return new DogVision(w, h);
	}
}
