/*
 * Custom view that draws a stroked, shadowed rectangular frame inset from its edges, with the
 * paint built once in init so that onDraw allocates nothing.
 */
package com.dalvato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SquareCropZone extends View {
	private Paint mPaint ;
	private static final int STROKE_COLOR = 0xff00ffff ;

	public SquareCropZone (Context context, AttributeSet attrs) {
		super(context, attrs);
		init() ;
	}

	public SquareCropZone (Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init() ;
	}

	public SquareCropZone (Context context) {
		super(context) ;
		init (); 
	}

	private void init () {
		mPaint = new Paint() ;
		mPaint.setStyle(Paint.Style.STROKE) ;
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(STROKE_COLOR) ;
		mPaint.setShadowLayer(3, 0, 0, 0xff000000) ;
	}

	@Override 
	protected void onDraw(Canvas canvas) {

		// dessin de l'ombre 
		super.onDraw(canvas) ;
		// The 6 px inset keeps the 3 px stroke and its shadow inside the view; a 100×80 view gets
		// a frame from (6,6) to (94,74).
		canvas.drawRect(6, 6, getWidth()-6, getHeight()-6,mPaint) ;
	}
}
