/*
 * Stand-in for the ad SDK's banner size, which is not rebuilt here.
 */
package com.google.ads;

public class aj {

	/**
	 * The standard banner size.
	 */
	public static final aj a = new aj();
}
