/*
 * Lets a ListView style its rows from XML attributes. When any of three background resources is
 * given, every child draw sets that child's background for its pressed, selected or default state,
 * optionally with extra padding. A divider color attribute becomes a MyListViewDivider. After each
 * full draw pass an optional Listener is told that drawing has finished.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.dalvato.app.AppResProxy;

public class MyListView extends ListView {

    private Listener mListener;
    /**
     * True when at least one of the three background attributes is present; it stays false for
     * views built in code.
     */
    private boolean mCustomBackground;
    private int mSelectedBackground;
    private int mPressedBackground;
    private int mDefaultBackground;
    private boolean isExtraPadding = false;
    
    public interface Listener {
        public void onFinishDrawing();
    }

    public MyListView(Context a_Context) {
        super(a_Context);
        init(null);
    }

    public MyListView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
        super(a_Context, a_Attrs, a_DefStyle);
        init(a_Attrs);
    }

    public MyListView(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
        init(a_Attrs);
    }
    
    public void setExtraPadding(boolean usePadding){
    	isExtraPadding = usePadding;
    }
    
    private void init(AttributeSet a_Attrs) {
        if (a_Attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_MyListView);
        
            if (typedArray != null) {
                // attribute indexes: 2 default, 3 selected, 4 pressed background, 5 divider color
                mDefaultBackground = typedArray.getResourceId(2,-1);
                // The default of -1 marks an attribute as absent.
                mSelectedBackground = typedArray.getResourceId(3,-1);
                mPressedBackground = typedArray.getResourceId(4,-1);
                // One present attribute is enough for custom mode; states without a resource are
                // painted black.
                if (mDefaultBackground != -1 || mSelectedBackground != -1 || mPressedBackground != -1) {
                    mCustomBackground = true;
                }
                // The color is read only when the attribute exists, so a list without it keeps
                // ListView's own divider.
                if (typedArray.hasValue(5)) {
                    MyListViewDivider divider = new MyListViewDivider(
                            typedArray.getColor(5,-1));
                    setDivider(divider);
                }
            }
            typedArray.recycle();     
        }
    }
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (mCustomBackground) {
        	// Adds 10 px left and right and 6 px top and bottom on every draw, but only in custom
        	// background mode.
        	if(isExtraPadding){
        		child.setPadding(10, 6, 10, 6);
        	}
            // Pressed is checked before selected, so a child that is both gets the pressed
            // background.
            if (child.isPressed()) {
                if (mPressedBackground != -1) {
                    child.setBackgroundResource(mPressedBackground);
                } else {
                    child.setBackgroundColor(Color.BLACK);    
                }
            } else if (child.isSelected()) {
                if (mSelectedBackground != -1) {
                    child.setBackgroundResource(mSelectedBackground);
                } else {
                    child.setBackgroundColor(Color.BLACK);
                }
            } else {
                if (mDefaultBackground != -1) {
                    child.setBackgroundResource(mDefaultBackground);
                } else {
                    child.setBackgroundColor(Color.BLACK);    
                }
            }
        }
        // The background is set before the child is drawn, so the change shows in the same frame.
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mListener != null) {
            // Runs after every child has been drawn, once for each draw pass of the list.
            mListener.onFinishDrawing();
        }
    }

    public void setListener(Listener a_Listener) {
        mListener = a_Listener;
    }
}
