/*
 * Drives a progress notification from a count of items and, optionally, the bytes done within the
 * current file. Subclasses build the views and the notification through the abstract methods. The
 * public setLatestEventInfo stores the context, resets the counters, builds the views, then passes
 * the text on. setItemCount sets a total of items times PRECISION and works out how many progress
 * calls to skip between screen refreshes. setProgression and increaseProgression record the
 * current item and refresh the text, counter and bar only after enough calls or on the last item.
 */
package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

abstract public class MyNotificationProgressBar {
    private static final String TAG = "MyNotificationProgressBar - ";
	private static final int DEFAULT_INCREMENT_STEP = 5;
	private static final int DEFAULT_INCREMENT_STEP_RATIO = 10;
	/**
	 * Each item takes this many units of the bar, so progress within one file can be shown between
	 * whole items.
	 */
	private static final int PRECISION = 100;

    protected int mProgressTotal = 100;
    /**
     * Stays -1 until init or setItemCount resets it to 0.
     */
    protected int mCurrentProgressValue = -1;
    
    protected Context mContext;
    
    protected boolean mbIndeterminate = true;

    /**
     * -1 means no count yet; setProgression does nothing while it holds this value.
     */
    protected long mItemCount = -1;
    protected long mCurrentItemCounter = -1;
    protected long mTotalSize;
    /**
     * Number of setProgression calls allowed before a refresh; the refresh comes on the call after
     * this many.
     */
    protected int mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
    protected int mIncrementStepRatio = DEFAULT_INCREMENT_STEP_RATIO;
    protected int miStepIncrement = 0;
    protected boolean mEndCount = false;
    
    public MyNotificationProgressBar(Context a_Context) {
        mContext = a_Context;
    };
    
    public MyNotificationProgressBar(Context a_Context,
            int icon,
            CharSequence tickerText,
            long when) {
        
        mContext = a_Context;
    };
    
    /**
     * Leaves mItemCount alone, so a count set earlier survives.
     */
    private void init() {
        mCurrentProgressValue = 0;
        mCurrentItemCounter = 0;
        mProgressTotal = 100;
        mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
        mbIndeterminate = false;
        mEndCount = false;
        
        if (mContext != null) {
        	initViews();
		} else {
			if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP_SRV", TAG + "context NULL");
		}
    }
    
    protected abstract void initViews();
    
    public void setLatestEventInfo(
            Context context, CharSequence contentTitle, CharSequence contentText,
            PendingIntent contentIntent) {
        
        // Stored before init because init builds the views only when a context is present.
        mContext = context;
        
        init();
        
        setLatestEventInfo(contentTitle,contentText,contentIntent);
    }
    
    public long itemCount() {
    	return mItemCount;
    }
    
    public void setIncrementStepRatio(int a_Ratio) {
    	// Values of 1 or less are ignored, so the divisor in setItemCount is never 0.
    	if (a_Ratio > 1) {
    		mIncrementStepRatio = a_Ratio;
    	}    	
    }

    public void setItemCount(long a_ItemCount) {
    	mEndCount = false;
        mItemCount = a_ItemCount;
        
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "setItemCount mItemCount " + mItemCount);
        
        // E.g. 250 items give a total of 25000.
        mProgressTotal = (int)mItemCount * PRECISION;
        mCurrentProgressValue = 0;
        mCurrentItemCounter = 0;
        miStepIncrement = 0;
        // E.g. with the default ratio of 10: 250 items give 25, 30 items give 3 which is raised to
        // 5, and 3 items stay at 3.
        mStepLimitUpdateProgressBar = (int)(mItemCount / mIncrementStepRatio);

        // increment step is at least 5, or the item count when there are fewer items
        if (mStepLimitUpdateProgressBar < DEFAULT_INCREMENT_STEP) {
        	if(mItemCount < DEFAULT_INCREMENT_STEP) {
        		mStepLimitUpdateProgressBar = (int)mItemCount;
        	}else {
        		mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
        	}
        }
        
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "setItemCount mStepLimitUpdateProgressBar " + mStepLimitUpdateProgressBar);
        
        // Hands the count itself to the subclass.
        setItemProgression(a_ItemCount); 
    }
    
    public void setStepLimitUpdateProgressBar(int stepLimitUpdateProgressBar) {
        mStepLimitUpdateProgressBar = stepLimitUpdateProgressBar;
    }
    
    public void updateDisplayText(CharSequence displayTxt) {
        // Passes -1 as the icon and null as the ticker; what these mean is left to the subclass.
        showNotification(-1, null, displayTxt);
    }
    
    public void showNotification(int iResIcon, CharSequence displayTxt) {
        showNotification(iResIcon, displayTxt, displayTxt);
    }
    
    public boolean setProgression(CharSequence displayTxt, long a_CurrentItem) {
        
    	return setProgression(displayTxt, a_CurrentItem, 0, 0);
    }
    
    public boolean setProgression(CharSequence displayTxt, long a_CurrentItem, long a_CurrentSize, long a_TotalSize) {
        
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "setProgression a_CurrentItem " + a_CurrentItem + " miStepIncrement " + miStepIncrement + " mItemCount " + mItemCount + " mCurrentItemCounter " + mCurrentItemCounter);
        
    	boolean bRet = false;

        // protection against call of increaseProgression with not valid item count
        if (mItemCount != -1) {
        	
        	// Kept so that a move to a new item can be detected below.
        	long previousItem = mCurrentItemCounter; 
        	
        	mCurrentItemCounter = a_CurrentItem;
        	// Clamped so the bar never passes its total.
        	if (mCurrentItemCounter > mItemCount) {
        		mCurrentItemCounter = mItemCount;
        	}
        	// A total larger than the current size switches on file mode; a new item that comes
        	// without size data clears it, while a repeat call for the same item keeps it.
        	if (a_TotalSize > a_CurrentSize) {
        		mTotalSize = a_TotalSize;
        	} else {
        		if (mCurrentItemCounter != previousItem) {
        			mTotalSize = 0;
        		}
        	}
        	// Counts calls since the last refresh.
        	miStepIncrement++;

	        // update progress bar view
        	mProgressTotal = (int)mItemCount * PRECISION;
        	
        	boolean bIsFiles = (mTotalSize != 0);
        	
        	if (bIsFiles) {
        		// In file mode the limit is forced back to 5, so the bar refreshes on every sixth
        		// call.
        		mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
        	}
        	
        	if (!mEndCount) {
		        // E.g. with a limit of 25, calls 1 to 25 are skipped and the 26th refreshes,
		        // unless the last item is reached first in count mode.
		        if (		(		miStepIncrement > mStepLimitUpdateProgressBar
		        				)
		        		||	(	 	(mCurrentItemCounter == mItemCount)
		        				&&  !bIsFiles
		        				)
		        	) {
		        		
		        		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "setProgression update remoteview");
		        		
		        		if (displayTxt != null) {
		        			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "setProgression displayTxt " + displayTxt);
		        			updateText(displayTxt);
		        		}
		        		refreshCounter();
		        		miStepIncrement = 0;
		        		if (bIsFiles) {
		        			// E.g. 3 items, item 2, 50 of 200 bytes: (2-1)*100 + 100*50/200 = 150
		        			// out of 300.
		        			mCurrentProgressValue = (((int) mCurrentItemCounter - 1) * PRECISION) + (int)((PRECISION * a_CurrentSize) / mTotalSize);  
		        		} else {
		        			// E.g. item 2 of 3 gives 200 out of 300.
		        			mCurrentProgressValue = (int)mCurrentItemCounter * PRECISION;
		        		}
		        		updateProgressBar();
		                // Tests the raw argument, not the clamped counter, so only a call past the
		                // count sets mEndCount; after that nothing refreshes until setItemCount
		                // runs again.
		                if (a_CurrentItem > mItemCount) {
		                	mEndCount = true;
		                }
		        		bRet = true;
		        	}
	        	}
        }
        
        return bRet;
    }
    
    public boolean increaseProgression(CharSequence displayTxt) {
    	
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "increaseProgression mCurrentProgressValue " + mCurrentProgressValue);
    	
        // Moving to the next item with no size data puts the call in count mode.
        return setProgression(displayTxt, mCurrentItemCounter + 1, 0, 0);
    }
    
    protected abstract void setLatestEventInfo(
    		CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent);
            
    protected abstract void setItemProgression(long a_CurrentItem);

    protected abstract void refreshCounter();
    
    protected abstract void showNotification(int iResIcon, CharSequence displayTxt, CharSequence tickerTxt);

    protected abstract void updateProgressBar();
    
    public abstract void updateTickerText(CharSequence tickerText);
    
    public abstract void updateIcon(int iResIcon);

    public abstract void updateText(CharSequence displayTxt);
    
    public abstract void updateTitleText(CharSequence titleText);
     
    /**
     * A call with an argument of type String picks this protected overload, as it is more
     * specific; setProgression passes a CharSequence and so reaches the public one.
     */
    protected abstract void updateText(String displayTxt);

    public abstract Notification getNotification();
    
    public abstract void addFlags(int flags);
    
    public abstract void setLedOn(int a_Color);

    public abstract void setLedOff();
    
    public abstract void setTime(long when);
}
