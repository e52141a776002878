/*
 * Toggle button that draws its own on and off labels. The constructor captures the labels from the
 * attributes and blanks the built-in ones, and onDraw paints the label for the current state at a
 * position that depends on that state.
 */
package com.dalvato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ToggleButton;

public class SwitcherButton extends ToggleButton implements Checkable {
    // Attributes
    private Paint mPaint = new Paint();
    /**
     * Field initializers run after the superclass constructor, so this reads the on label set from
     * the attributes.
     */
    private String mTextOn = getTextOn().toString();
    private String mTextOff;

    public SwitcherButton(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
        // We set Text On to non visible
        // because we need the instance value
        // to get text, but we want to hide it.
        setTextOn("");
        mTextOff = getTextOff().toString();
        setTextOff("");
        mPaint.setColor(0xffffffff);
        mPaint.setTextSize(getTextSize());
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setFakeBoldText(true);
    }

    @Override
    protected void onDraw(Canvas a_Canvas) {
        super.onDraw(a_Canvas);
        // Draw different text depends on the toggle
        String currentText;
        if (isChecked()) {
            currentText = mTextOn;
        } else {
            currentText = mTextOff;
        }

        if (currentText != null) {
            float widthText = mPaint.measureText(currentText);
            float widthComponent = (float) getWidth();
            float heightComponent = (float) getHeight();
            float x;
            float y;
            // Calculate positions
            y = heightComponent / 2f + (mPaint.getTextSize() / 2f - 1);
            if (isChecked()) {
                // Checked text is placed left and unchecked text right; with width 120 and text 30
                // wide, x is 25 when checked and 75 when unchecked.
                x = widthComponent / 3f - widthText / 2f;

            } else {
                x = widthComponent / 4f * 3f - widthText / 2f;
            }

            a_Canvas.drawText(currentText, x, y, mPaint);

        }
    }

}
