/*
 * Runs one step of a multi-step wizard. It reads optional display values and an auto-advance
 * timeout from the launching intent, wires up to three forward buttons and one back button, and
 * ends the step by setting a numeric result on the parent activity and finishing it. Button
 * clicks, the back and enter keys, swipes and the timeout all lead to a goToX method or directly
 * to next. Each goToX method first notifies mIWizardActionClick and then, only while mEndActivity
 * is true, finishes with that path's result code. The timeout is a Runnable posted on a Handler
 * when the step resumes, removed when it pauses, and discarded by clean before each finish.
 */
package com.dalvato.activity_ex;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.widget.SimpleGestureFilter;

public class WizardActivity extends Activity implements View.OnKeyListener, SimpleGestureFilter.SimpleGestureListener , IWizardActionClick {
    private static final String TAG = "WizardActivity - ";

    /**
     * Data intent passed to setResult with every result code; it stays null unless a subclass
     * assigns it, in which case the caller receives no data.
     */
    public Intent mIntentResult = null;

    public Drawable mBackground;   
    
    public String mText;
    
    public String mIndexDisplay;
    
    public String mNbSlide;
    
    /**
     * Navigation views a subclass assigns before calling activeButtons; any left null gets no
     * click listener, and mButtonNext is also the view the timeout clicks.
     */
    public View mButtonNext;
    
    public View mButtonNext2;
    
    public View mButtonNext3;
    
    public View mButtonPrev;

    /**
     * Activity whose resources are read and which receives setResult and finish; it is this
     * activity by default, but the four-argument onCreate lets another activity be passed in.
     */
    private android.app.Activity mParent;
    
    protected IWizardActionClick mIWizardActionClick;

    /**
     * When false, navigation only notifies mIWizardActionClick and leaves the step open; the back
     * and enter keys set it back to true.
     */
    protected boolean mEndActivity = true;    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreate(this, this, getIntent(), savedInstanceState);
    }

    /**
     * Setup is kept apart from the framework callback so a caller can supply a different parent,
     * listener and intent.
     */
    protected void onCreate(android.app.Activity parent, IWizardActionClick iWizardActionClick, Intent intent, Bundle savedInstanceState) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate");
        
        mParent = parent;
        
        mIWizardActionClick = iWizardActionClick;
        
        if (intent != null) {
            Bundle extra = intent.getExtras();
            
            if (extra != null) {
                // A timeout extra is the only thing that creates the handler and runnable; without
                // it onResume never schedules an auto-advance.
                if (extra.containsKey("timeout")) {
                    mHandler = new Handler();

                    mProcessTimeOutManager = new TimeOutManager();

                    // Treated as milliseconds because postDelayed reads it that way, e.g. 5000
                    // advances five seconds after resume; zero or a negative value disables
                    // scheduling in onResume.
                    mTimeOut = extra.getLong("timeout");
                }
                if (extra.containsKey("background")) {
                    // The background and text extras hold resource ids resolved through the
                    // parent's resources, while indexdisplay and nbslide are taken as plain
                    // strings.
                    mBackground = mParent.getResources().getDrawable(extra.getInt("background"));
                }
                if (extra.containsKey("text")) {
                    mText = mParent.getResources().getString(extra.getInt("text"));                   
                }
                if (extra.containsKey("indexdisplay")) {
                    mIndexDisplay = extra.getString("indexdisplay");                   
                }
                if (extra.containsKey("nbslide")) {
                    mNbSlide = extra.getString("nbslide");                   
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onPause");

        super.onPause();

        // Stops a pending timeout so it cannot fire while the step is in the background.
        if (mHandler != null) {
            mHandler.removeCallbacks(mProcessTimeOutManager);
        }
    }

    @Override
    protected void onResume() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onResume");

        super.onResume();

        if (mHandler != null 
                && mProcessTimeOutManager != null
                && mTimeOut > 0) {
            // Removing first keeps at most one runnable pending; each resume restarts the full
            // delay rather than continuing the remaining time.
            mHandler.removeCallbacks(mProcessTimeOutManager);

            mHandler.postDelayed(mProcessTimeOutManager, mTimeOut);
        }
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onDestroy");

        super.onDestroy();

        // Drops any pending timeout so it cannot run after the activity is destroyed.
        clean();
    }
        
    /**
     * Must run after the button fields are set; each non-null button gets a listener that calls
     * the matching goToX method.
     */
    public void activeButtons() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "activeButtons");
        
        if ( mButtonNext != null ) {      
            mButtonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "NEXT1 Clicked");                    
                                   
                    goToNext ();
                }
            });        
        }
        if ( mButtonNext2 != null ) {        
            mButtonNext2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "NEXT2 Clicked");
                    
                    goToNext2 ();
                }
            });        

        }
        if ( mButtonNext3 != null ) {        
            mButtonNext3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "NEXT3 Clicked");
                    
                    goToNext3 ();
                }
            });        

        }
        if ( mButtonPrev != null ) {        
            mButtonPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "PREV Clicked");
                    
                    goToPrev();
                }
            });
        }
    }
    
    /**
     * Notifies the listener first, then finishes; with the default listener (this) the callback is
     * empty, and prev ends the step with result code 3.
     */
    protected void goToPrev() {
        if ( mIWizardActionClick != null ) {
            mIWizardActionClick.onPrevClick();
        }
        if ( mEndActivity )
            prev();
    }
    
    /**
     * Ends through next with result code 2; goToNext2 and goToNext3 use codes 4 and 5.
     */
    protected void goToNext() {
        if ( mIWizardActionClick != null ) {
            mIWizardActionClick.onNextClick();
        }
        if ( mEndActivity ) 
             next();
    }
    
    protected void goToNext2() {
        if ( mIWizardActionClick != null ) {
            mIWizardActionClick.onNext2Click();
        }
        if ( mEndActivity ) 
             next2();
    }
    
    protected void goToNext3() {
        if ( mIWizardActionClick != null ) {
            mIWizardActionClick.onNext3Click();
        }
        if ( mEndActivity ) 
             next3();
    }
    
    /**
     * goToNext4 and goToNext5 end with codes 7 and 8; activeButtons attaches no view to either of
     * them.
     */
    protected void goToNext4() {
        if ( mIWizardActionClick != null ) {
            mIWizardActionClick.onNext4Click();
        }
        if ( mEndActivity ) 
             next4();
    }
    
    protected void goToNext5() {
        if ( mIWizardActionClick != null ) {
            mIWizardActionClick.onNext5Click();
        }
        if ( mEndActivity ) 
             next5();
    }
    
    /**
     * Nulling the handler means a later onResume will not reschedule, so after clean the timeout
     * is gone for this instance.
     */
    public void clean() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mProcessTimeOutManager);    

            mHandler = null;
        }        
        
        if (mProcessTimeOutManager != null) {
            mProcessTimeOutManager = null;
        }
    }    
    
    /**
     * Uses result code 1, which differs from every code the navigation methods set.
     */
    protected void finishFactory() {
        finishFactory(1);
    }

    protected void finishFactory(int resultCode) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "finishFactory " + resultCode);

        // clean runs before finishing so a timeout that is still pending cannot trigger a second
        // finish with a different code.
        clean();

        mParent.setResult(resultCode, mIntentResult);
        mParent.finish();
    }

    private void next() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "do next");

        clean();

        mParent.setResult(2, mIntentResult);
        mParent.finish();
    }

    private void next2() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "do next2");

        clean();

        mParent.setResult(4, mIntentResult);
        mParent.finish();
    }

    private void next3() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "do next3");

        clean();

        mParent.setResult(5, mIntentResult);
        mParent.finish();
    }

    private void next4() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "do next4");

        clean();

        mParent.setResult(7, mIntentResult);
        mParent.finish();
    }

    private void next5() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "do next5");

        clean();

        mParent.setResult(8, mIntentResult);
        mParent.finish();
    }

    private void prev() {       
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "do prev");

        clean();

        mParent.setResult(3, mIntentResult);
        mParent.finish();    
    }
    
    public void setEndActivity (boolean endActivity) {
        mEndActivity = endActivity;
    }

    /**
     * Moves to the next step when the configured timeout expires.
     */
    private class TimeOutManager implements Runnable {

        /**
         * Clicking mButtonNext goes through its click listener (goToNext, if activeButtons set
         * it), so the action listener and mEndActivity apply; without that button, next finishes
         * directly with code 2 and skips both.
         */
        public void run() {
            if (mButtonNext != null) {
                if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "TimeOutManager, do next");
                
                mButtonNext.performClick();
            } else {
                next();
            }
        }

    }
    
    protected TimeOutManager mProcessTimeOutManager;;

    protected Handler mHandler;

    private long mTimeOut;
    
    /**
     * Returns false, so key events delivered to views are never consumed here.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {        
        
        return false;
    }     
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts; repeated back events, like any other key, return false
        // as unhandled.
        if (   ( keyCode == KeyEvent.KEYCODE_BACK )  
           && ( event.getRepeatCount()   == 0)) 
        {
            // Set to true so the key always finishes the step, even if navigation was switched to
            // notify-only.
            setEndActivity(true);
            goToPrev();
        
        } else if ( keyCode == KeyEvent.KEYCODE_ENTER)
        {
            setEndActivity(true);
            goToNext();
        }
        else
        {
             return false;
        }
        return true;        
    }
    
    private ContactAccess mContactAccess;
    /**
     * Created from the parent on the first call and cached, so every later call returns the same
     * instance.
     */
    public ContactAccess getContactAccess() {
        if (mContactAccess == null) {
            mContactAccess = ContactAccessFactory.create(mParent);
        }
        return mContactAccess;
    }

    /**
     * Empty defaults, so that with this activity as the listener, navigation only finishes the
     * step; a subclass overrides them to act before finishing.
     */
    @Override
    public void onNextClick() {
       
    }

    @Override
    public void onNext2Click() {
       
    }

    @Override
    public void onNext3Click() {
       
    }

    @Override
    public void onNext4Click() {
       
    }

    @Override
    public void onNext5Click() {
       
    }

    @Override
    public void onPrevClick() {
       
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
         return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSwipe(int direction) {
        // A left swipe moves forward and a right swipe moves back, through the same goToX paths as
        // the buttons; other directions do nothing.
        switch (direction) {
    
        // The log texts are swapped relative to what each case actually does.
        case SimpleGestureFilter.SWIPE_LEFT :
            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "PREV Clicked");
            
            goToNext();
            break;
        case SimpleGestureFilter.SWIPE_RIGHT :
            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "NEXT1 Clicked");                    
                           
            goToPrev();
            break;
        default:
            break;

        }
    }

    @Override
    public void onDoubleTap() {
    }
}
