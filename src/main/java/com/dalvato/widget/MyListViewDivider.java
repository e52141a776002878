/*
 * Draws a divider as a line in one fixed color across its bounds, inset 6 px from the left and
 * right edges, ignoring alpha and color filters.
 */
package com.dalvato.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MyListViewDivider extends Drawable {

    private int mColor;
    private int OFFSET_LEFT = 6;
    private int OFFSET_RIGHT = 6;

    public MyListViewDivider(int a_Color) {
        mColor = a_Color;
    }

    @Override
    public void draw(Canvas a_Canvas) {
        Rect rect = getBounds();
        
        Paint paint = new Paint();
        paint.setColor(mColor);
        // Runs from the top-left to the bottom-right of the inset bounds, e.g. bounds
        // 0,100,480,101 give a line from (6,100) to (474,101).
        a_Canvas.drawLine(rect.left + OFFSET_LEFT,rect.top,rect.right - OFFSET_RIGHT,rect.bottom, paint);
    }

    @Override
    public int getOpacity() {
        // 0 equals PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public void setAlpha(int a_Alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter a_Cf) {
    }

    @Override
    public int getIntrinsicHeight() {
        // ListView uses this as the divider height when no height is set, giving a one-pixel row.
        return 1;
    }
}
