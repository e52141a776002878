package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

public class WidgetOverlay extends Handler {

    /** Tag to identify in LogCat **/
    private static final String TAG = "WidgetOverlay - ";
    
    /** Time to display the notifications 5 minutes **/
    private static final long WIDGET_OVERLAY_DURATION = (5 * 60) * 1000;
    
    /** Display of notifications in overlay popup Window refresh interval */
    private static final long WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL = 3400;
    
    /** Handler Id used to add a notification **/
    private static final int ADD_NOTIFICATION = 5;
   
    /** Handler Id used to stop the notification display **/
    private static final int DELETE_NOTIFICATION = 7;
    
    /** Handler Id used to refresh the notification display **/
    private static final int REFRESH_NOTIFICATION = 9;
    
    /** Context of the calling activity**/
    private Context mContext = null;
    
    /**Toast is to show the transient notifications*/
    private Toast mToast = null;
    
    /** The view container to store the notification views **/
    private LinearLayout mNudgeNotificationView = null;
    
    /** Is set when there are no notifications to display**/
    private boolean mStopNotification = false;
    
    /** The layout in which you want to include the popup**/
    private View mPopupParent = null;
    
    /** layout id of the notifications */
    private int mIdres = -1;

    /** Inflater service allowing to instantiate the layout xml file into its corresponding View objects. */
    private LayoutInflater mInflater;
 
    /**
     * Constructor.
     * @param a_Context the calling activity
     */
    public WidgetOverlay (Context a_Context, int a_IdRes){
        mContext = a_Context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIdres = a_IdRes;
    }
    
    /**
     * Constructor.
     * @param a_Context the calling activity
     * @param a_PopupParent the layout in which you want to attach the popup
     */
    public WidgetOverlay (Context a_Context, View a_PopupParent,int a_IdRes){
        mContext = a_Context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopupParent = a_PopupParent;
        mIdres = a_IdRes;
    }

    /**
     * Add a notification 
     * @param a_StrId the name to notify
     */
    public void addNotification(String a_StrId) {
        final Message msg = Message.obtain();
        msg.obj = a_StrId;
        msg.what = ADD_NOTIFICATION;
        sendMessage(msg);
    }

    /** Dismiss the notifications */
    public void dismissNotifications() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "dismissNotifications");

        // Cancelling clears the toast and container, so the next ADD_NOTIFICATION builds new ones;
        // the delete and refresh messages still queued for the old ones are dropped.
        removeMessages(DELETE_NOTIFICATION);
        removeMessages(REFRESH_NOTIFICATION);
        if (mToast != null) {
            if (AppConfig.DEBUG)Log.d("VODAFONEBACKUP", TAG + "dismiss popup window");
            mToast.cancel();
            mToast = null;
            mNudgeNotificationView = null;
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "dispatchMessage");

        switch (msg.what) {
            case ADD_NOTIFICATION:
                if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "ADD_RECEIVE_NOTIFICATION");

                // First time this message is received, create the containing view
                if (mNudgeNotificationView == null) {
                    // One container holds every notification view shown by the single toast.
                    mNudgeNotificationView = new LinearLayout(mContext);
                }
                // Inflate a view from layout
                final View view = mInflater.inflate(mIdres, null, false);
                // add the notification in the container
                mNudgeNotificationView.addView(view);

                
                // An empty click listener makes the view clickable, so touches on it are consumed
                // and do nothing.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });

                // Message to remove the notification after some delay
                final Message delete_msg = Message.obtain();
                delete_msg.obj = view;
                delete_msg.what = DELETE_NOTIFICATION;
                // Each notification schedules its own removal, keyed by its view in obj.
                sendMessageDelayed(delete_msg, WIDGET_OVERLAY_DURATION);
                

                // Only the first notification creates and shows the toast and starts the refresh
                // loop; later ones are added to the visible container.
                if (mToast == null) {
                    mToast = new Toast(mContext);
                    mToast.setDuration(Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
                    mToast.setView(mNudgeNotificationView);
                    mToast.show();
                    sendEmptyMessageDelayed(REFRESH_NOTIFICATION, WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL);
                }
                // A new notification resets the stop flag set when the last one expired.
                mStopNotification = false;

                break;
            case REFRESH_NOTIFICATION:
                if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "REFRESH_RECEIVE_NOTIFICATION");

                // The loop re-shows the toast only while notifications remain; otherwise the toast
                // and container are dropped and no further refresh is scheduled.
                if ((mToast != null)
                        && (!mStopNotification) && (mNudgeNotificationView != null)
                        && (mNudgeNotificationView.getChildCount() > 0)) {
                    
                	mToast.show();
                    sendEmptyMessageDelayed(REFRESH_NOTIFICATION, WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL);
                } else {
                    mToast = null;
                    mNudgeNotificationView = null;
                }

                break;

            case DELETE_NOTIFICATION:
                if (AppConfig.DEBUG)Log.d("VODAFONEBACKUP", TAG + "DELETE_RECEIVE_NOTIFICATION");

                if (mNudgeNotificationView != null) {
                    // The expired view is removed; when it is the last one, the stop flag also ends
                    // the refresh loop, which then releases the whole container.
                    if (mNudgeNotificationView.getChildCount() == 1) {
                        // Flag is used to stop the notification when received again.
                        mStopNotification = true;
                    }
                    mNudgeNotificationView.removeView((View) (msg.obj));
                }
                break;
        }
    }

}
