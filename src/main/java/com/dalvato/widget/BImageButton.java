package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalvato.app.AppResProxy;

/*
 * 	   Change the source image details the target picture with the status
 * 	of the button (focused / selected for example).
 * 
 * @see ImageView
 */
public class BImageButton extends ImageView implements View.OnFocusChangeListener {


	
	/*
	 * 	Interface definition for a callback to be invoked when a
	 * 	BImageButton is clicked.
	 */
	public interface OnButtonClickListener {
		/*
		 * 	Called when a BImageButton has been clicked.
		 */
		void onClick(View a_View,int a_iParameter,Object a_oParameter);		
	}
	
	
	/**
	 * Holds the image last given through setImageBitmap; read only while _resId is -2.
	 */
	private Bitmap _bitmap;
	/**
	 * -1 means the button still shows its on/off/click state images; any other value means a
	 * caller has set a fixed image and the key, touch and focus handlers stop swapping it.
	 */
	private int _resId=-1;
	private int _resIdOn;
	private int _resIdOff;
	private int _resIdClick;
	private int _srcIdOn,_srcIdOff,_srcIdClick;
	private int _srcIdOnChecked,_srcIdOffChecked,_srcIdClickChecked;
	
  private String _text;
	
	private boolean _checked=false;



	
	/*
	 *		Simple constructor to use when creating a view from code.
	 */
	public BImageButton(Context a_Context) {
		super(a_Context);
		setOnFocusChangeListener(this);
	}
	

	/*	
	 *		Constructor that is called when inflating a view from XML.
	 */
	public BImageButton(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		
		TypedArray a = a_Context.obtainStyledAttributes(a_Attrs,AppResProxy.styleable_BImageButton);
		// Attribute indexes 0 to 5 follow the order of AppResProxy.styleable_BImageButton; a
		// missing attribute yields -1.
		_srcIdOn=a.getResourceId(0,-1);
		_srcIdOff=a.getResourceId(1,-1);
		_srcIdClick=a.getResourceId(2,-1);
		_srcIdOnChecked=a.getResourceId(3,-1);
		_srcIdOffChecked=a.getResourceId(4,-1);
		_srcIdClickChecked=a.getResourceId(5,-1);
		// Shows the off image on inflation, since a view being inflated does not yet hold focus.
		setRes(_srcIdOn,_srcIdOff,_srcIdClick);
		setOnFocusChangeListener(this);
		a.recycle();
		
		_checked=false;
		// Only when a checked "on" image is declared does a click toggle the checked state; this
		// listener is replaced if setOnButtonClickListener is called later.
		if (_srcIdOnChecked!=-1) {
			super.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View a_View) {
					if (_checked)
						setChecked(false);
					else
						setChecked(true);
				}
			});
		}
	}


	/*	
	 *		Perform inflation from XML and apply a class-specific a_BaseStyle from a
	 *	theme attribute or style resource.
	 */
	public BImageButton(Context a_Context, AttributeSet a_Attrs, int a_BaseStyle) {
		super(a_Context, a_Attrs, a_BaseStyle);
		
		TypedArray a = a_Context.obtainStyledAttributes(a_Attrs,AppResProxy.styleable_BImageButton);
		_srcIdOn=a.getResourceId(0,-1);
		_srcIdOff=a.getResourceId(1,-1);
		_srcIdClick=a.getResourceId(2,-1);
		_srcIdOnChecked=a.getResourceId(3,-1);
		_srcIdOffChecked=a.getResourceId(4,-1);
		_srcIdClickChecked=a.getResourceId(5,-1);
		setRes(_srcIdOn,_srcIdOff,_srcIdClick);
		a.recycle();
		
		_checked=false;
		if (_srcIdOnChecked!=-1) {
			super.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View a_View) {
					if (_checked)
						setChecked(false);
					else
						setChecked(true);
				}
			});
		}
	}

	
	/*
	 *		Sets the Drawable displayed, from the application's resources.
	 */
	@Override
	public void setImageResource(int a_ResId)		{ _resId=a_ResId; super.setImageResource(a_ResId); }


	/*
	 *		Sets a Bitmap as the content of this ImageView.
	 */
	public void setImageBitmap(Bitmap a_Bitmap)		{ _resId=-2; _bitmap=a_Bitmap; super.setImageBitmap(a_Bitmap); }
	/**
	 * Returns the set bitmap for -2, null for -1 with no bitmap, and otherwise decodes a fresh
	 * Bitmap on every call.
	 */
	public Bitmap getResBitmap()					
	{
		if (_resId<0) 
		{
			if ( _bitmap!=null )
				return _bitmap;
			else
				return null;
		}
		return BitmapFactory.decodeResource(getContext().getResources(),_resId); 
	}

	
	/*	
	 *		Affect all resources by default
	 */
	private void setRes(int a_ResIdOn,int a_ResIdOff,int a_resIdClick) {
		_resIdOn=a_ResIdOn;
		_resIdOff=a_ResIdOff;
		_resIdClick=a_resIdClick;
		// Picks the image for the current focus, so swapping the resource set while focused does
		// not briefly show the unfocused image.
		if (hasFocus())
			super.setImageResource(_resIdOn);
		else
			super.setImageResource(_resIdOff);
	}


	/*	
	 *		Set resources
	 */
	public void setRessources(int a_ResIdOn,int a_ResIdOff,int a_resIdClick) {
		setRes(a_ResIdOn,a_ResIdOff,a_resIdClick);
		setOnFocusChangeListener(this);
	}


	/**
	 * 	Change checked status
	 */
	public void setChecked(boolean a_Checked) {
		// Without a declared checked "on" image this is a no-op and isChecked stays false.
		if (_srcIdOnChecked!=-1) {
			if (a_Checked) {
				_checked=true;
				setRes(_srcIdOnChecked,_srcIdOffChecked,_srcIdClickChecked);
			} else {
				_checked=false;
				setRes(_srcIdOn,_srcIdOff,_srcIdClick);
			}
		}
	}


	/**
	 * 	Permet de mettre à jour le drawable en fonction
	 * 	de la source affectée si le focus est sur la 
	 * 	vue ou pas.
	 **/
	@Override
	public void onFocusChange(View a_View, boolean a_HasFocus) {
		// Only swaps images while no fixed image or bitmap has been set.
		if (_resId==-1) {
			if (a_HasFocus) 
				super.setImageResource(_resIdOn);
			else
				super.setImageResource(_resIdOff);
		}
	}


	/*
	 *		Called when a key down event has occurred
	 */
	@Override
	public boolean onKeyDown(int a_KeyCode,KeyEvent a_Event) {
		// Shows the pressed image while the centre or enter key is held; key up restores the "on"
		// image, as the button holds focus while it receives keys.
		if (_resId==-1 && (a_KeyCode==KeyEvent.KEYCODE_DPAD_CENTER || a_KeyCode==KeyEvent.KEYCODE_ENTER)) {
			super.setImageResource(_resIdClick);
			invalidate();
		}
		return super.onKeyDown(a_KeyCode,a_Event);
	}


	/*	
	 *		Called when a key up event has occurred.
	 */
	@Override
	public boolean onKeyUp(int a_KeyCode,KeyEvent a_Event) {
		if (_resId==-1 && (a_KeyCode==KeyEvent.KEYCODE_DPAD_CENTER || a_KeyCode==KeyEvent.KEYCODE_ENTER)) {
			super.setImageResource(_resIdOn);
			invalidate();
		}
		return super.onKeyUp(a_KeyCode,a_Event);
	}


	/*
	 *		Implement this method to handle touch screen motion events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent a_Event) {
		if (_resId==-1) {
			if (a_Event.getAction()==MotionEvent.ACTION_DOWN) {
				// The pressed image stays until ACTION_UP; ACTION_CANCEL is not handled here.
				super.setImageResource(_resIdClick);
				invalidate();
			}  else if (a_Event.getAction()==MotionEvent.ACTION_UP) {
				if (hasFocus()) 
					super.setImageResource(_resIdOn);
				else 
					super.setImageResource(_resIdOff);
				invalidate();
			}
		}
		return super.onTouchEvent(a_Event);
	}


	/*
	 *		Register a callback to be invoked when the button is clicked.
	 */
	public void setOnButtonClickListener(final OnButtonClickListener a_Listener) {
		// Replaces any listener set before, including the checked-toggle listener from the XML
		// constructors.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View a_View) {
				// Passes whatever the parameter fields hold at click time, not at registration
				// time.
				a_Listener.onClick(a_View,_iParameter,_oParameter);
			}
		});
	}


	private Object _oParameter;
	public void setObjectParameter(Object a_Parameter)	{ _oParameter=a_Parameter; }
	public Object getObjectParameter()					{ return _oParameter; }
	private int _iParameter;
	public void setIntParameter(int a_Parameter)		{ _iParameter=a_Parameter; }
	public int getIntParameter()						{ return _iParameter; }


	/**		Return check status 
	 **/
	public boolean isChecked() { 
		return _checked; 
	}
	
	public void setText(String a_Text) {
	  _text=a_Text;
	}
	
	@Override
	protected void onDraw (Canvas a_Canvas) {
	  super.onDraw(a_Canvas);
	  if (_text!=null) {
  	  Paint paint=new Paint();
  	  paint.setColor(Color.WHITE);
  	  paint.setTextSize(15);
  	  paint.setStyle(Paint.Style.FILL);
  	  float width=paint.measureText(_text);
  	  // Centres the text on a 9-pixel-wide area starting at x=43; e.g. a 25-pixel-wide string
  	  // gives offset -8 and is drawn from x=35. The baseline sits at y=15.
  	  float offset=(9-width)/2;
  	  a_Canvas.drawText(_text, offset+43, 15, paint);
	  }
    
	}
	
}
