/*
 * A tab item that shows its state with a top compound drawable and text style instead of a
 * background. Selecting sets the selected colour, drawable and bold type and reports the view id
 * to an optional listener, while deselecting restores the normal look. Touch and D-pad center show
 * the pressed drawable, and the item never takes focus.
 */
package com.dalvato.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MyTabItem extends TabItem
{

	private static final String TAG = "MyTabItem - ";

	public interface OnMyTabItemListener
	{
		void onMyTabItemSelected(int a_ItemId);
	}

	/**
	 * Optional; when null, selections are not reported.
	 */
	protected OnMyTabItemListener	_listener	= null;

	public MyTabItem(Context a_Context, AttributeSet a_Attrs)
	{
		super(a_Context, a_Attrs);
		init();
	}

	public MyTabItem(Context a_Context, AttributeSet a_Attrs, int a_DefStyle)
	{
		super(a_Context, a_Attrs, a_DefStyle);
		init();
	}

	private void init()
	{
		setBackgroundDrawable(null);
		setCompoundDrawablesWithIntrinsicBounds(0, mBckNormal, 0, 0);
	}

	public void setMyTabItemListener(OnMyTabItemListener a_listener)
	{
		_listener = a_listener;
	}

	@Override
	public void setSelected(boolean a_Selected)
	{
		mSelected = a_Selected;

		if (mSelected)
		{
			setTextColor(mTextSelected);
			setCompoundDrawablesWithIntrinsicBounds(0, mBckSelected, 0, 0);
			setTypeface(Typeface.DEFAULT_BOLD);

			// Called on every setSelected(true), even if already selected, and never on
			// deselection.
			if (_listener != null)
			{
				_listener.onMyTabItemSelected(getId());
			}
		}
		else
		{
			setTextColor(mTextNormal);
			setTypeface(Typeface.DEFAULT);
			setCompoundDrawablesWithIntrinsicBounds(0, mBckNormal, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent a_Event)
	{
		// Stays true, so every touch event is consumed, even when the item is disabled.
		boolean val = true;

		if (isEnabled())
		{
			super.onTouchEvent(a_Event);

			switch (a_Event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					setBackgroundDrawable(null);
					setCompoundDrawablesWithIntrinsicBounds(0, mBckPressed, 0, 0);
					break;

				case MotionEvent.ACTION_UP:
					if (mActivity == null)
					{
						setSelected(false);
					}
					break;

				default:
					break;
			}
		}
		return val;
	}

	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
	{
		if (a_KeyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			// -1 means no pressed drawable, so the current selected or normal look is redrawn
			// instead.
			if (mBckPressed != -1)
			{
				setCompoundDrawablesWithIntrinsicBounds(0, mBckPressed, 0, 0);
			}
			else
			{
				setSelected(mSelected);
			}
		}
		
		return super.onKeyDown(a_KeyCode, a_Event);
	}

	/**
	 * Tab items never take focus.
	 */
	@Override
	public void setFocusable(boolean focusable)
	{
		super.setFocusable(false);
	}
}
