package com.dalvato.widget;

/**
 * Swipe and double tap directions reported to a SimpleGestureListener.
 */
public class SimpleGestureFilter {

	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	/**
	 * Receives the gestures of a screen: a swipe in one of the SWIPE_* directions, or a double tap.
	 */
	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}
}
