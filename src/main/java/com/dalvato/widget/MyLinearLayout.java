/*
 * Passes each size change of a LinearLayout to one optional ISizeChanged listener, then lets
 * LinearLayout handle it.
 */
package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.dalvato.app.AppConfig;

/**
 * Linear layout that reports its size changes to a listener
 */
public class MyLinearLayout extends LinearLayout {

    /**
     * Constructor
     * @param a_Context
     */
    public MyLinearLayout(Context a_Context) {        
        super(a_Context);        
    }

    public MyLinearLayout(Context a_Context, AttributeSet a_Attrs) {        
        super(a_Context,a_Attrs);
    }
    
    /**
     * Holds one listener; setting another replaces it, and null stops the callbacks.
     */
    private ISizeChanged mListener;
    
    public void setListener(ISizeChanged a_Listener) {
        mListener = a_Listener;
    }
    
    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP","MyLinearLayout - onSizeChanged, w = "+w+", h = "+h+", oldw = "+oldw+", oldh =  "+oldh);
        if (mListener != null) {
            // Called before super.onSizeChanged, so the listener runs before the base class
            // handles the new size.
            mListener.onMyLinearLayoutSizeChanged(w,h,oldw,oldh);
        }
        super.onSizeChanged(w,h,oldw,oldh);                
    }
    
    /**
     * The MyLinearLayout size changed listener interface
     *
     */
    public interface ISizeChanged {
        public void onMyLinearLayoutSizeChanged(int w, int h, int oldw, int oldh);
    }
}
