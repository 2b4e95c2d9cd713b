/*
 * Sizes here carry no width or height, unlike AdMob's.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's banner sizes (an ad service, not rebuilt): the sizes the app picks from.
 */
public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();
	public static final AdSize LEADERBOARD = new AdSize();
	public static final AdSize FULL_BANNER = new AdSize();
	public static final AdSize LARGE_BANNER = new AdSize();
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
