package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;

/**
 * TabItem component
 */
public class TabItem extends TextView {
    // Statics
    private static final String TAG = "TabItem - ";
    /**
     * Pixel distance a touch may move between down and up and still count as a tap that selects.
     */
    protected static final int MAXMOVE = 5;

    // Background colors (reference on res)
    protected int mBckNormal;
    protected int mBckSelected;
    protected int mBckPressed;

    // Text colors
    protected int mTextNormal;
    protected int mTextSelected;
    protected int mTextPressed;

    // Margins
    protected int mLeftMargin;
    protected int mRightMargin;

    // Tag
    protected String mTag;

    // Activity to launch
    protected String mActivity;

    // Current selection
    protected boolean mSelected;

    // Touch position X and Y
    protected float x = -1;
    protected float y = -1;

    /**
     * Constructor
     *
     * @param a_Context Application context
     * @param a_Attrs   Attributes
     */
    public TabItem(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
        init(a_Attrs);
    }

    /**
     * Constructor
     *
     * @param a_Context  Application context
     * @param a_Attrs    Attributes
     * @param defStyle
     */
    public TabItem(Context a_Context, AttributeSet a_Attrs, int defStyle) {
        super(a_Context, a_Attrs, defStyle);
        init(a_Attrs);
    }

    /**
     * Initialize attributes
     *
     * @param a_Attrs {@link AttributeSet}
     */
    protected void init(AttributeSet a_Attrs) {
        // TODO Externalize attributes names
        // Get attributes values
        TypedArray vattrs = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_TabItem);
        // Indexes are positions in AppResProxy.styleable_TabItem and must follow its order;
        // colours default to 0, background ids to -1.
        mTextNormal = vattrs.getColor(3, 0);
        mTextSelected = vattrs.getColor(4, 0);
        mTextPressed = vattrs.getColor(5, 0);

        mLeftMargin = vattrs.getInt(7, 0);
        mRightMargin = vattrs.getInt(8, 0);

        mBckNormal = vattrs.getResourceId(0, -1);
        mBckPressed = vattrs.getResourceId(2, -1);
        mBckSelected = vattrs.getResourceId(1, -1);
        mTag = vattrs.getString(6);
        mActivity = vattrs.getString(9);
        // mSelected is read, but the initial look is always the normal one until setSelected is
        // called.
        mSelected = vattrs.getBoolean(10, false);
        vattrs.recycle();

        // Initialize
        setTextColor(mTextNormal);
        setBackgroundResource(mBckNormal);

    }

    /**
     * (non-Javadoc)
     *
     * @see android.view.View#setLayoutParams
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams a_Params) {

        if (a_Params != null) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // If it's a linear layout and the display is rotated, set margins
            if (display.getOrientation() == 1 && a_Params instanceof android.widget.LinearLayout.LayoutParams) {
                // Set margins programmatically
                android.widget.LinearLayout.LayoutParams lParams = (android.widget.LinearLayout.LayoutParams) a_Params;
                lParams.leftMargin = mLeftMargin;
                lParams.rightMargin = mRightMargin;

                super.setLayoutParams(lParams);

            } else {
                super.setLayoutParams(a_Params);
            }
        } else {
            super.setLayoutParams(a_Params);
        }
    }

    /**
     * Tag getter
     */
    public String getTag() {
        return mTag;
    }

    /**
     * Selection
     */
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Activity class name getter
     */
    public String getActivity() {
        return mActivity;
    }

    /**
     * Use to toggle item selection
     *
     * @param a_Selected True to select, false to unselect
     */
    @Override
    public void setSelected(boolean a_Selected) {

        mSelected = a_Selected;

        if (mSelected) {
            setTextColor(mTextSelected);
            setBackgroundResource(mBckSelected);
        } else {
            setTextColor(mTextNormal);
            setBackgroundResource(mBckNormal);
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent a_Event) {
        // Check if button enabled
        boolean result = true;
        if (isEnabled()) {
            // Following event type
            switch (a_Event.getAction()) {

                // On touche press, we change state and colors
                case MotionEvent.ACTION_DOWN:
                    if (mBckPressed != -1) {
                        setBackgroundResource(mBckPressed);
                    }
                    // Update text
                    setTextColor(mTextPressed);
                    x = a_Event.getX();
                    y = a_Event.getY();
                    result = super.onTouchEvent(a_Event);
                    break;

                // Touch up, do the iAction
                case MotionEvent.ACTION_UP:

                    // Moving more than MAXMOVE on either axis restores the current state instead
                    // of selecting the tab.
                    if (Math.abs(Math.abs(x) - Math.abs(a_Event.getX())) > TabItem.MAXMOVE) {
                        mSelected = isSelected();
                        setSelected(mSelected);
                        result = super.onTouchEvent(a_Event);
                    } else if (Math.abs(Math.abs(y) - Math.abs(a_Event.getY())) > TabItem.MAXMOVE) {
                        mSelected = isSelected();
                        setSelected(mSelected);
                        result = super.onTouchEvent(a_Event);
                    } else {
                        mSelected = true;
                        setSelected(mSelected);
                        result = super.onTouchEvent(a_Event);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // If move out of the button, we consider canceled
                    mSelected = false;
                    setSelected(mSelected);
                    result = super.onTouchEvent(a_Event);
                    break;

                default:
                    // If the touch reaches an edge, restore the current state
                    switch (a_Event.getEdgeFlags()) {
                        case MotionEvent.EDGE_BOTTOM:
                        case MotionEvent.EDGE_LEFT:
                        case MotionEvent.EDGE_RIGHT:
                        case MotionEvent.EDGE_TOP:
                            // Touching an edge redraws the stored state, undoing the pressed
                            // colours set on ACTION_DOWN.
                            setSelected(mSelected);
                            break;
                    }
                    result = super.onTouchEvent(a_Event);
                    break;
            }
        }
        // A disabled tab still returns true, consuming the touch without reacting.
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
        switch (a_KeyCode) {

            // En bouton centrale du clavier
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Si la vue contiens un background et une couleur d'écriture
                // "pressé" on change
                if (mBckPressed != -1) {
                    setTextColor(mTextPressed);
                    setBackgroundResource(mBckPressed);
                } else {
                    setSelected(mSelected);
                }
                break;
        }

        return super.onKeyDown(a_KeyCode, a_Event);
    }

    @Override
    public boolean onKeyUp(int a_KeyCode, KeyEvent a_Event) {
        switch (a_KeyCode) {

            // En bouton centrale du clavier
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Releasing the centre key always unselects the tab.
                mSelected = false;
                setSelected(mSelected);
                break;
        }

        return super.onKeyUp(a_KeyCode, a_Event);
    }
}
