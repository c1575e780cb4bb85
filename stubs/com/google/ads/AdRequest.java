/*
 * Stand-in for the ad SDK's ad request (keywords and extras), which is not rebuilt here.
 */
package com.google.ads;

public class AdRequest {

	/**
	 * Adds a keyword to the request.
	 */
	public void addKeyword(String keyword) {
	}

	/**
	 * Adds an extra parameter to the request.
	 */
	public void addExtra(String key, Object value) {
	}
}
