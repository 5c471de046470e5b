package com.jalvonex.tabletize.commons;

/**
 * Simplified callbacks for swipes, with a direction code, and for double taps.
 */
public interface SimpleGestureListener {
	public void onSwipe(int direction);
	public void onDoubleTap();
}
