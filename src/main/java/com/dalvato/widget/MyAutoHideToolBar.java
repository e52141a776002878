/*
 * Shows a horizontal bar of buttons that hides itself after a delay. The constructor inflates the
 * given layout into the bar, looks up each listed id as a MyTabItem, and sends the tab's selection
 * on to one OnAutoHideToolBarClickListener. It then adds the bar, centred horizontally, to the
 * given parent and hides it. show makes the bar visible and posts a Runnable on mHandler that
 * calls hide after mHideAfterDelay milliseconds. Every show removes the pending hide before
 * posting a new one, so repeated shows restart the countdown.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvato.app.AppConfig;

public class MyAutoHideToolBar extends LinearLayout implements MyTabItem.OnMyTabItemListener {

	private static final String TAG = "MyAutoHideToolBar - ";	

	public interface OnAutoHideToolBarClickListener {
		public void onAutoHideToolBarClick(int a_id);
	}

	/**
	 * Null until setFloatingButtonListener is called; tab selections are dropped while it is null.
	 */
	protected OnAutoHideToolBarClickListener _listener;
	
	// time in msec after which the bar is hidden
	public int mHideAfterDelay = 5000;
	
	// the transition milliseconds
	public int mDurationAnimation = 1000;
	
	/**
	 * Created on the first show and reused, so removeCallbacks can match the instance that was
	 * posted earlier.
	 */
	Runnable mDismissOnScreenFloatingButtonBarRunnable;

	/**
	 * The constructor replaces this with an array sized to the number of button ids.
	 */
	protected MyTabItem[] _tabitems = new MyTabItem[5];
	
	protected boolean _bUseFading = false;
	 
	/**
	 * Used only to post and remove the delayed hide; messages sent to it are ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
		}
	};
	
	public MyAutoHideToolBar(Context context, ViewGroup Parent, int a_layoutId, int[] a_buttonsIds) {
		this(context, null, Parent, a_layoutId, a_buttonsIds);
	}
	
	public MyAutoHideToolBar(Context context, AttributeSet attrs, ViewGroup Parent, int a_layoutId, int[] a_buttonsIds) {
		super(context, attrs);
		
		setFocusable(false);
				
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "MyAutoHideToolBar()");
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this bar makes the layout's views its children, so findViewById below finds
		// the buttons.
		inflater.inflate(a_layoutId, this, true);
		
		LinearLayout layoutTab = this;
		
		WindowManager winManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = winManager .getDefaultDisplay().getWidth();
			
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		_tabitems = new MyTabItem[a_buttonsIds.length];
		
		for (int i = 0; i < a_buttonsIds.length; i++) {			
			// Each id must name a MyTabItem in the inflated layout; any other view type throws
			// ClassCastException, and an id not found gives a NullPointerException on the next
			// line.
			_tabitems[i] = (MyTabItem)findViewById(a_buttonsIds[i]);
			_tabitems[i].setMyTabItemListener(this);
			// Each button gets a fifth of the display width whatever the button count, e.g. 96 px
			// each on a 480 px display.
			_tabitems[i].setWidth(screenWidth/5);
		}
		
		
		// Without a parent the bar is not attached to any layout and only an error is logged.
		if (Parent != null) {
			Parent.addView(layoutTab, p);
		} else {
			Log.e("VODAFONEBACKUP", TAG + "MyAutoHideToolBar() root not defined in layout.");
		}
			
		// hide bar at start
		hide();
		
	}
	
	public void setFloatingButtonListener(OnAutoHideToolBarClickListener a_listener) {
		_listener = a_listener;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "dispatchTouchEvent() action = " + ev.getAction());
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onTouchEvent() action = " + event.getAction());
		
		// Returning true consumes touches that reach the bar itself, so they do not pass to views
		// underneath.
		return true;
	}
	
	@Override
	public void onMyTabItemSelected(int a_id) {
		
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onMyTabItemSelected()");
		
		if (_listener != null) {
			_listener.onAutoHideToolBarClick(a_id);
		}
	}
	
	
	public void toggleDisplay() {
		// Toggle the visibility of the floating button bar
		if(this.getVisibility() == View.VISIBLE) {
			hide();
		}
		else {
			show();
		}
	}
	
	
	// Displays the floating button bar.
	public void show() {
		if (mDismissOnScreenFloatingButtonBarRunnable == null) {
			mDismissOnScreenFloatingButtonBarRunnable = new Runnable() {
            	@Override
            	public void run() {
                	hide();
            	}
            };		
		}	
		fade(View.VISIBLE, 0.0f, 1.0f);
		scheduleDismissOnScreenControls();
	}
	
	// Hides the floating button bar	
	public void hide() {
		fade(View.GONE, 1.0f, 0.0f);
	}
	
	// Set the time in msec after which the tool bar is hidden
	public void setHideAfterDelay(int a_iHideAfterDelay) {
		// Delays of 500 ms or less are ignored, e.g. 300 keeps the previous value.
		if (a_iHideAfterDelay > 500) {
			mHideAfterDelay = a_iHideAfterDelay;
		}
	}
	
	// Set the time in msec the transition from full hidden to full displayed takes
	public void setDurationAnimation(int a_iDurationAnimation) {
		// Zero or negative durations are ignored.
		if (a_iDurationAnimation > 0) {
			mDurationAnimation = a_iDurationAnimation;
		}
	}
	
	
	private void fade(int a_nVisibility, float a_fFrom, float a_fTo) {
		// _bUseFading is false by default and nothing in this class changes it, so visibility
		// normally changes with no animation.
		if (_bUseFading) {
			AlphaAnimation anim = new AlphaAnimation(a_fFrom, a_fTo);
			anim.setDuration(mDurationAnimation);
			startAnimation(anim);
		}
		setVisibility(a_nVisibility);
	}
	// Schedules the timer to hide the floating button bar
	private void scheduleDismissOnScreenControls() {
		// Removing first keeps at most one delayed hide pending.
		mHandler.removeCallbacks(mDismissOnScreenFloatingButtonBarRunnable);
		mHandler.postDelayed(mDismissOnScreenFloatingButtonBarRunnable, mHideAfterDelay);
	}

}
