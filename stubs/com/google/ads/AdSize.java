/*
 * Stand-in for the ad SDK's banner size, which is not rebuilt here.
 */
package com.google.ads;

public class AdSize {

	/**
	 * The standard banner size.
	 */
	public static final AdSize BANNER = new AdSize();
}
