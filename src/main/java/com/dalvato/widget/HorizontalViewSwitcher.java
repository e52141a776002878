/*
 * A horizontally paging container that lays its children side by side, each the full size of the
 * view, and scrolls between them one page at a time. onInterceptTouchEvent claims a gesture once a
 * horizontal move passes the touch slop. onTouchEvent then drags the scroll offset and, on
 * release, picks a page from fling speed or from the nearest page, and passes it to snapToScreen.
 * snapToScreen records mNextScreen and starts a Scroller animation; computeScroll steps that
 * animation and, when it ends, makes mNextScreen the current page and tells the ScrollNotifier. A
 * wallpaper bitmap, fitted in onMeasure, is drawn behind the pages with a parallax factor.
 */
package com.dalvato.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.dalvato.app.AppConfig;

/**
 * The workspace is a wide area with a wallpaper and a finite number of
 * screens.
 */
public class HorizontalViewSwitcher extends ViewGroup{
	
	/**
	 * Every log call uses this tag; TAG is prefixed to each message.
	 */
	private static final String LOG_TAG = "CLOUDBACKUP";

	private static final String TAG = "HorizontalViewSwitcher - ";

	/**
	 * Sentinel for mNextScreen meaning no snap is pending; dispatchDraw also uses it to choose the
	 * single-page drawing path.
	 */
	private static final int INVALID_SCREEN = -1;

	/**
	 * Compared with VelocityTracker output computed in units of 1000, that is, pixels per second.
	 */
	private static final int SNAP_VELOCITY = 1000;

	/**
	 * REST means the gesture is not a horizontal drag; SCROLLING means this view owns the gesture
	 * and moves the scroll offset itself.
	 */
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * Animates snaps; computeScroll polls it on each frame.
	 */
	private Scroller mScroller;

	/**
	 * Obtained on the first onTouchEvent and recycled only after an ACTION_UP that ended a drag.
	 */
	private VelocityTracker mVelocityTracker;

	/**
	 * The two adjacent pages dispatchDraw shows during a finger drag, chosen at the first drag
	 * step of a gesture.
	 */
	private int mScreen1;
	private int mScreen2;

	/**
	 * The settled page index; mNextScreen holds the snap target until computeScroll sees the
	 * animation finish.
	 */
	private int mCurrentScreen;
	private int mNextScreen = INVALID_SCREEN;

	/**
	 * Receives a direction of -1 or 1 when a drag starts, and the final page index when a snap
	 * settles.
	 */
	private ScrollNotifier mScrollNotifier;

	/*
	 * Wallpaper vars
	 */
	private Bitmap mWallpaper;
	private int mWallpaperWidth;
	private int mWallpaperHeight;
	/**
	 * Multiplies scrollX to give the wallpaper's x in dispatchDraw; set in onMeasure.
	 */
	private float mWallpaperOffset;
	/**
	 * Set by loadWallpaper so that the next qualifying onMeasure refits the bitmap once and then
	 * clears the flag.
	 */
	private boolean mWallpaperLoaded;
	/*
	 * End Wallpaper vars
	 */

	private Paint mPaint;

	private int mTouchState = TOUCH_STATE_REST;

	/**
	 * The intercept logic keeps the down point here for slop checks; onTouchEvent overwrites
	 * mLastMotionX on each drag step to compute deltas.
	 */
	private float mLastMotionX;
	private float mLastMotionY;

	/**
	 * While true, onInterceptTouchEvent never claims a gesture, so the children receive every
	 * touch.
	 */
	private boolean mLockScreen;

	/**
	 * Set by a down on an idle scroller and cleared by the first drag step, which uses it to pick
	 * mScreen1/mScreen2 and notify once.
	 */
	private boolean mStartScroll;

	/**
	 * Cleared by the first move past the slop, which also cancels the current page's long press.
	 */
	private boolean mAllowLongPress;
	/**
	 * Lets onMeasure jump straight to mCurrentScreen, without animation, once.
	 */
	private boolean mFirstLayout = true;

	/**
	 * Until onMeasure has run, showCurrentScreen ignores its calls.
	 */
	private boolean mOnMeasure;	

	/******
	 * Constructor
	 *******/

	public HorizontalViewSwitcher(Context context) {
		super(context, null, 0);
		initWorkspace();
	}
	/******
	 * end Constructor
	 *******/

	/**
	 * Initializes the workspace scroller, paint, set defaults
	 */
	private void initWorkspace() {
		setFocusableInTouchMode(true);
		// Children are offered focus before this group takes it itself.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		mScroller = new Scroller(getContext());
		mPaint = new Paint();
		mPaint.setDither(false);
		mOnMeasure = false;
	}

	/**
	 * Sets the wallpaper; it is fitted to the view size at the next measure.
	 * @param bitmap : Bitmap
	 */
	public void loadWallpaper(Bitmap bitmap) {
		mWallpaper = bitmap;
		// fitted to the current screen in onMeasure
		mWallpaperLoaded = true;
		// requestLayout is needed because the bitmap is only fitted during onMeasure.
		requestLayout();
		invalidate();
	}

	public void setScrollNotifier(ScrollNotifier a_ScrollNotifier) {
		mScrollNotifier = a_ScrollNotifier;
	}

	public void lockScreen(boolean a_Lock) {
		mLockScreen = a_Lock;
	}

	/**
	 * @param a_CurrentView View
	 */
	public void setCurrentView(View a_CurrentView) {
		// Matches the child by identity; if it is not a child, mCurrentScreen stays unchanged. The
		// scroll offset is not moved here.
		int count = getChildCount();
		if(AppConfig.VERBOSE)
			Log.d(LOG_TAG, TAG + "setCurrentView, count = " + count);
		for(int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if(view == a_CurrentView) {
				if(AppConfig.VERBOSE)
					Log.d(LOG_TAG, TAG + "setCurrentView, screen = " + i);
				mCurrentScreen = i;
				break;
			}
		}
	}

	/**
	 * Removes all pages and resets touch and page state; the wallpaper, the listener and
	 * mFirstLayout keep their values.
	 */
	public void clear() {
		if(AppConfig.DEBUG)	Log.d(LOG_TAG, TAG + "clear");
		removeAllViews();
		mLockScreen = mStartScroll = mAllowLongPress = false;
		mOnMeasure = false;
		mNextScreen = INVALID_SCREEN;
		mTouchState = TOUCH_STATE_REST;
		mScreen1 = mScreen2 = mCurrentScreen = 0;
		mLastMotionX = mLastMotionY = 0;
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, its position is applied and another frame is requested; the
		// first call after it finishes commits the pending page.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			if(AppConfig.VERBOSE)
				Log.d(LOG_TAG, TAG + "computeScroll, end");
			mCurrentScreen = mNextScreen;
			// mNextScreen is reset before endScroll runs, so any redraw from the listener takes
			// the single-page path.
			mNextScreen = INVALID_SCREEN;
			if(mScrollNotifier != null)
				mScrollNotifier.endScroll(mCurrentScreen);
		}
	}

	/**
	 * Returns the part of the wallpaper behind the current screen.
	 * @return Bitmap
	 */
	public Bitmap getCurrentWallPaper(int a_Width, int a_Height) {
		if(AppConfig.DEBUG)
			Log.d(LOG_TAG, TAG + "getCurrentWallPaper - dispatchDraw, currentScreen = " + mCurrentScreen);
		if(AppConfig.DEBUG)
			Log.d(LOG_TAG, TAG + "getCurrentWallPaper - dispatchDraw, width = " + a_Width + ", height = " + a_Height);
		if(AppConfig.DEBUG)
			Log.d(LOG_TAG, TAG + "getCurrentWallPaper - dispatchDraw, ori.width = " + mWallpaperWidth + ", ori.height = " + mWallpaperHeight);
		// Both sizes are 0 until onMeasure has fitted a wallpaper, so the display size stands in.
		if(mWallpaperWidth == 0 && mWallpaperHeight == 0) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			mWallpaperWidth = wm.getDefaultDisplay().getWidth();
			mWallpaperHeight = wm.getDefaultDisplay().getHeight();
		}
		int offset = mWallpaperWidth;
		// Spreading the spare width over (pages - 1) steps places the last page's crop flush with
		// the wallpaper's right edge.
		if(this.getChildCount() > 1)
			offset = (mWallpaperWidth - a_Width) / (this.getChildCount() - 1);
		float x = (mWallpaperWidth <= a_Width) ? 0 : (mCurrentScreen * offset);
		float y = 0;
		int height = a_Height;
		if(mWallpaperHeight <= a_Height)
			height = mWallpaperHeight;
		else
			y = (mWallpaperHeight - a_Height) / 2;
		Bitmap bitmap = Bitmap.createBitmap(mWallpaper, (int) x, (int) y, a_Width, height);
		return bitmap;
	}

	@Override
	protected void dispatchDraw(Canvas a_Canvas) {
		if (AppConfig.VERBOSE)
			Log.v(LOG_TAG, TAG + "dispatchDraw");

		// Wallpaper drawing
		if (mWallpaper != null) {
			// The canvas is already shifted by the scroll offset, so a factor below 1 makes the
			// wallpaper trail the pages. With 3 pages 320 wide and a 640 wallpaper the factor is
			// 0.5; at scrollX 640, x is 320, so the wallpaper's right edge meets the view's right
			// edge.
			float x = getScrollX() * mWallpaperOffset;
			// If the wallpaper's right edge at this x would fall short of the view width, x is
			// pinned so that edge lands on the view width.
			if(mWallpaperWidth + x < getRight() - getLeft()) {
				x = getRight() - getLeft() - mWallpaperWidth;
			}
			if (AppConfig.VERBOSE)
				Log.v(LOG_TAG, TAG + "dispatchDraw, x = "
						+ x + ", currentScreen = " + mCurrentScreen + ", nextScreen = " + mNextScreen);
			// Centered vertically; a taller wallpaper gives a negative y and is cropped equally at
			// top and bottom.
			a_Canvas.drawBitmap(mWallpaper, x,
					(getBottom() - getTop() - mWallpaperHeight) / 2, mPaint);
		}

		// When idle, only the current page is drawn; the bounds check covers an empty group.
		final boolean fastDraw = mTouchState != TOUCH_STATE_SCROLLING && mNextScreen == INVALID_SCREEN;
		if (fastDraw) {
			if (AppConfig.VERBOSE)
				Log.v(LOG_TAG, TAG + "dispatchDraw, fastDraw = " + mCurrentScreen);
			if (mCurrentScreen < getChildCount())
				drawChild(a_Canvas, getChildAt(mCurrentScreen), getDrawingTime());
		} else {
			final long drawingTime = getDrawingTime();
			// A snap to a direct neighbour draws both pages; any other case falls back to the pair
			// chosen by the last drag, which stays at 0 and 0 until a drag sets it.
			if (mNextScreen >= 0 && mNextScreen < getChildCount()
					&& Math.abs(mCurrentScreen - mNextScreen) == 1) {
				if (AppConfig.VERBOSE)
					Log.v(LOG_TAG, TAG + "dispatchDraw, flinging");
				drawChild(a_Canvas, getChildAt(mCurrentScreen), drawingTime);
				drawChild(a_Canvas, getChildAt(mNextScreen), drawingTime);
			} else {
				if (AppConfig.VERBOSE)
					Log.v(LOG_TAG, TAG + "dispatchDraw, screen1 = " + mScreen1 + ", screen2 = " + mScreen2);
				drawChild(a_Canvas, getChildAt(mScreen1), drawingTime);
				drawChild(a_Canvas, getChildAt(mScreen2), drawingTime);
			}
		}
	}

	/**
	 * Measures the children with the given specs and fits the wallpaper
	 * to the view size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (AppConfig.VERBOSE)
			Log.v(LOG_TAG, TAG + "onMeasure, " + this + ", widthMeasureSpec = " + widthMeasureSpec + ", heightMeasureSpec = " + heightMeasureSpec);
		// super records the measured size from the specs; both modes must then be EXACTLY or an
		// exception is thrown.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mOnMeasure = true;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
		}
		int count = getChildCount();
		if(AppConfig.VERBOSE)
			Log.d(LOG_TAG, TAG + "onMeasure, count = " + count + ", width = " + width);
		// Every child gets the same exact specs, so each page is as large as this view; onLayout
		// and the page arithmetic rely on page width equalling view width.
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// The context is cast to ListMyActivity to read the display orientation. In the two
		// mismatch cases only a log line is written, and fitting, offset and first scroll are
		// skipped for this pass.
		if ( ((ListMyActivity) getContext()).getWindowManager().getDefaultDisplay().getOrientation() == 1 && width != 480) {
			if(AppConfig.DEBUG)
				Log.d(LOG_TAG, TAG + "Landscape mode, and width = " + width);	
		}	
		else if ( ((ListMyActivity) getContext()).getWindowManager().getDefaultDisplay().getOrientation() == 0 && width != 320) {
			if(AppConfig.DEBUG)
				Log.d(LOG_TAG, TAG + "Portrait mode, and width = " + width);
		}
		else {
			if(mWallpaperLoaded) {
				mWallpaperLoaded = false;

				// Fitted once per loadWallpaper; the result replaces mWallpaper and supplies the
				// sizes used for drawing and cropping.
				mWallpaper = Utilities.centerToFit(mWallpaper, width, MeasureSpec.getSize(heightMeasureSpec),getContext());
				mWallpaperWidth = mWallpaper.getWidth();
				mWallpaperHeight = mWallpaper.getHeight();
			}
			// Example: 3 pages 320 wide and a 640 wallpaper give (960-640)/(2*320) = 0.5. A
			// narrower wallpaper or a single page gives 1, so the wallpaper moves with the pages.
			if (mWallpaperWidth > width && count > 1) {
				// scroll the wallpaper slower than the screens
				mWallpaperOffset = (count * width - mWallpaperWidth) / ((float) (count - 1) * width);
			} else {
				mWallpaperOffset = 1;
			}
			if (mFirstLayout) {
				// For example, page 2 at width 320 starts at scrollX 640.
				scrollTo(mCurrentScreen * width, 0);
				mFirstLayout = false;
			}
		}
	}

	/**
	 * Lays out the visible children side by side horizontally.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (AppConfig.VERBOSE)
			Log.v(LOG_TAG, TAG + "onLayout");
		// Children sit left to right at their measured widths, all at top 0; GONE children take no
		// space, which shifts later pages away from index times width.
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				if (AppConfig.VERBOSE)
					Log.v(LOG_TAG, TAG + "onLayout, childWidth = " + child.getMeasuredWidth());
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			} else {
				if (AppConfig.VERBOSE)
					Log.v(LOG_TAG, TAG + "onLayout, view is gone, " + i);
			}
		}
	}

	/*
	 * From ViewGroup
	 */
	@Override
	public boolean requestChildRectangleOnScreen(View a_Child, Rect a_Rectangle, boolean a_Immediate) {
		// A child asking to be shown snaps to its page; true is also returned while an animation
		// is still running.
		int screen = indexOfChild(a_Child);
		if (screen != mCurrentScreen || !mScroller.isFinished()) {
			snapToScreen(screen);
			return true;
		}
		return false;
	}

	/*
	 * From ViewGroup
	 */
	@Override
	public boolean dispatchUnhandledMove(View a_Focused, int a_Direction) {
		if(AppConfig.VERBOSE)
			Log.d(LOG_TAG, TAG + "dispatchUnhandledMove, currentScreen = " + mCurrentScreen);
		// Left and right focus moves that leave the page flip to a neighbour if one exists; at
		// either end the current page, then the default handling, gets the move.
		if (a_Direction == View.FOCUS_LEFT) {
			if (mCurrentScreen > 0) {
				snapToScreen(mCurrentScreen - 1);
				return true;
			}
		} else if (a_Direction == View.FOCUS_RIGHT) {
			if (mCurrentScreen < getChildCount() - 1) {
				snapToScreen(mCurrentScreen + 1);
				return true;
			}
		}
		if(AppConfig.VERBOSE)
			Log.d(LOG_TAG, TAG + "dispatchUnhandledMove not consumed");
		// let the current screen consume it first
		boolean res = getChildAt(mCurrentScreen).dispatchUnhandledMove(a_Focused, a_Direction);
		if( res ) {
			return res;
		}
		return super.dispatchUnhandledMove(a_Focused, a_Direction);
	}

	/*
	 * From ViewGroup
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent a_Event) {
		if(AppConfig.VERBOSE)
			Log.v(LOG_TAG, TAG + "onInterceptTouchEvent");
		if(mLockScreen) {
			if(AppConfig.VERBOSE)
				Log.v(LOG_TAG, TAG + "screen is locked");
		} else {
			/*
			 * This method JUST determines whether we want to intercept the
			 * motion. If we return true, onTouchEvent will be called and we do
			 * the actual scrolling there.
			 */

			/*
			 * Shortcut the most recurring case: the user is in the dragging
			 * state and he is moving his finger. We want to intercept this
			 * motion.
			 */
			final int action = a_Event.getAction();
			// Once dragging, every move is claimed without repeating the checks.
			if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
				return true;
			}

			final float x = a_Event.getX();
			final float y = a_Event.getY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				/*
				 * Remember location of down touch.
				 */
				mLastMotionX = x;
				mLastMotionY = y;
				mAllowLongPress = true;
				// A down during a running snap counts as a drag at once, so the user can catch the
				// moving page; only a down on an idle scroller sets mStartScroll.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST	: TOUCH_STATE_SCROLLING;
				if(mTouchState == TOUCH_STATE_REST) {
					mStartScroll = true;
				}

				if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "onInterceptTouchEvent  ACTION_DOWN");

				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Release the drag
				mTouchState = TOUCH_STATE_REST;
				mStartScroll = false;
				mAllowLongPress = false;

				if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "onInterceptTouchEvent  ACTION_CANCEL, ACTION_UP");

				break;

			case MotionEvent.ACTION_MOVE:
				/*
				 * mTouchState is set to TOUCH_STATE_SCROLLING once the finger
				 * moved horizontally beyond the touch slop
				 */
				final int xDiff = (int) Math.abs(x - mLastMotionX);
				final int yDiff = (int) Math.abs(y - mLastMotionY);
				final int touchSlop = ViewConfiguration.getTouchSlop();
				boolean xPaged = xDiff > touchSlop;
				boolean yPaged = yDiff > touchSlop;

				if (xPaged || yPaged) {
					if (xPaged) {
						/* We start scrolling in the Horizontal axis */
						mTouchState = TOUCH_STATE_SCROLLING;
					}

					if (mAllowLongPress) {
						mAllowLongPress = false;
						View currentScreen = getChildAt(mCurrentScreen);
						currentScreen.cancelLongPress();
					}

				}

				if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "onInterceptTouchEvent  ACTION_MOVE");

				break;
			}
			if (AppConfig.DEBUG)
				Log.d(LOG_TAG, TAG + "onInterceptTouchEvent = " + (mTouchState != TOUCH_STATE_REST));
			/*
			 * The only time we want to intercept motion events is if we are in
			 * the drag mode.
			 */
			return mTouchState != TOUCH_STATE_REST;
		}
		// A locked screen never intercepts.
		return false;
	}

	/*
	 * From View
	 */
	@Override
	public boolean onTouchEvent(MotionEvent a_Event) {
		if(AppConfig.VERBOSE) Log.d(LOG_TAG, TAG + "onTouchEvent");
		// Every event feeds the tracker; returning true keeps the rest of the gesture coming here.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(a_Event);

		final int action = a_Event.getAction();
		final float x = a_Event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			/*
			 * If being flinged and user touches, stop the fling. isFinished
			 * will be false if being flinged.
			 */
			if (!mScroller.isFinished()) {
				// abortAnimation marks the scroller finished, so the next computeScroll commits
				// mNextScreen without a further scrollTo.
				mScroller.abortAnimation();
			}

			// Remember where the motion event started
			mLastMotionX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING)  {
				// deltaX is negative when the finger moves right, toward lower pages. The clamp
				// stops at 0: with scrollX 100 and deltaX -150, the scroll moves by -100.
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				if (deltaX < 0) {  // to left
					if (getScrollX() > 0) {
						// Picks the drawn pair and notifies the direction once per gesture, on the
						// first drag step.
						if(mStartScroll) {
							mStartScroll = false;
							if(mCurrentScreen > 0) {
								mScrollNotifier.startScroll(-1);
								mScreen1 = mCurrentScreen - 1;
								mScreen2 = mCurrentScreen;
							}
						}
						scrollBy(Math.max(-getScrollX(), deltaX), 0);
					}	
				}
				else if (deltaX > 0) { // to right
					// The distance until the last child's right edge meets the view's right edge;
					// for example 960 - 500 - 320 = 140, which caps deltaX.
					final int availableToScroll =
						getChildAt(getChildCount() - 1).getRight() - getScrollX() - getWidth();
					if (availableToScroll > 0) {
						if(mStartScroll) {
							mStartScroll = false;
							if(mCurrentScreen < getChildCount() - 1) {
								mScrollNotifier.startScroll(1);
								mScreen1 = mCurrentScreen;
								mScreen2 = mCurrentScreen + 1;
							}
						}
						if(AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "scrollBy availableToScroll: " +availableToScroll );
						if(AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "scrollBy deltaX: " +deltaX );

						scrollBy(Math.min(availableToScroll, deltaX), 0);
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				// A positive velocity means the finger moved right, toward the previous page. A
				// fast fling moves one page if a neighbour exists; otherwise the nearest page is
				// chosen.
				velocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) velocityTracker.getXVelocity();

				if (velocityX > SNAP_VELOCITY
						&& mCurrentScreen > 0) {
					// Fling hard enough to move left
					snapToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY
						&& mCurrentScreen < getChildCount() - 1) {
					// Fling hard enough to move right
					snapToScreen(mCurrentScreen + 1);
				} else {
					snapToDestination();
				}

				// The tracker is released only when a drag ends here.
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState  =  TOUCH_STATE_REST;
			break;
		}

		return true;
	}

	/**
	 * Rounds to the nearest page: with width 320 and scrollX 500, (500+160)/320 = 2.
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		snapToScreen(whichScreen);
	}

	/**
	 * Animates to a page without setting mNextScreen, so mCurrentScreen is not updated and
	 * endScroll is not called; any focused child loses focus.
	 */
	public void showCurrentScreen(int a_Screen) {
		if(mOnMeasure) {
			mNextScreen = INVALID_SCREEN;
			mTouchState = TOUCH_STATE_REST;
			View focusedChild = getFocusedChild();
			if (focusedChild != null) {
				focusedChild.clearFocus();
			}
			final int newX = a_Screen * getWidth();
			final int delta = newX - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
	}

	/**
	 * The target is recorded before the animation starts. Duration is 2 ms per pixel: from scrollX
	 * 100 to page 1 at width 320, the delta is 220 and the snap takes 440 ms.
	 */
	public void snapToScreen(int whichScreen) {
		final boolean changingScreenFocus = whichScreen != mCurrentScreen;
		if(AppConfig.DEBUG)	Log.d(LOG_TAG, TAG + "snapToScreen, mCurrentScreen = " + mCurrentScreen + ", mNextScreen = " + mNextScreen);
		mNextScreen = whichScreen;
		View focusedChild = getFocusedChild();
		if (focusedChild != null &&
				changingScreenFocus &&
				focusedChild == getChildAt(mCurrentScreen)) {
			focusedChild.clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}


	/**
	 * Only the superclass state is saved; no page index is kept.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable a_State) {
		super.onRestoreInstanceState(a_State);
	}

	/**
	 * startScroll is called only when a drag begins toward an existing neighbour; endScroll only
	 * after snaps made through snapToScreen.
	 */
	public interface ScrollNotifier {
		public void startScroll(int a_Direction);
		public void endScroll(int a_Screen);
	}
}
