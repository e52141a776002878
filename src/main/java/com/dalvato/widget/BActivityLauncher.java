package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;

/**
 * Delegate starting new activities and listen to result instead Activity class.
 * It is meant to received result in class different from Activity.
 * For incapsulating result Object IActivityResult should be used.
 * 
 */
public class BActivityLauncher {
    /**
     * class IActivityResult
     */
    public interface IActivityResult {
        /**
         * @param a_ResultCode 
         * @param a_Data 
         */
        void onActivityResult(int a_ResultCode, Intent a_Data);

        int getRequestCode();

        /**
         * Called before getRequestCode, so the result object can derive its code from the minimum.
         */
        void setMinRequestCode(int code);
    }

    private Activity mActivity;
    private IActivityResult mCurrentActivity;
    private int mMinRequestCode;

    /**
     * @param a_Activity Activity for delegation
     * @param a_MinRequestCode minimal request code for delegated activities
     */
    public BActivityLauncher(Activity a_Activity, int a_MinRequestCode) {
        mActivity = a_Activity;
        mMinRequestCode = a_MinRequestCode;
    }

    public void startActivity(Intent a_Intent) {
        mActivity.startActivity(a_Intent);
    }

    /**
     * Starts only if the code is at or above the minimum, otherwise silently does nothing. Only
     * one pending result is tracked, so a new start replaces the previous one.
     */
    public void startActivityForResult(Intent a_Intent, IActivityResult a_ActivityResult) {
        a_ActivityResult.setMinRequestCode(mMinRequestCode);
        if (a_ActivityResult.getRequestCode() >= mMinRequestCode) {
            mCurrentActivity = a_ActivityResult;
            mActivity.startActivityForResult(a_Intent, a_ActivityResult.getRequestCode());
        }
    }

    /**
     * The host activity must forward its own onActivityResult here; codes that do not match the
     * current result are dropped.
     */
    public void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if (mCurrentActivity != null && mCurrentActivity.getRequestCode() == a_RequestCode) {
            mCurrentActivity.onActivityResult(a_ResultCode, a_Data);
        }
    }
}
