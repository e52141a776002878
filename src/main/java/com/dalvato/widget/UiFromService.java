package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

/**
 * This class will receive message from threads and post them on the UI thread.
 * As Toast message are not allowed from thread
 *
 */
public class UiFromService extends Handler {
    /** DEBUG **/
    private static final String TAG = "UiFromService - ";

  /** Handler. Actions identifiers. **/
    private static final int ACTION_TOAST_MAKETEXT = 1;

    /** Calling context. **/
    private Context mContext = null;

    /**
     * Constructor.
     *
     * @param a_Context Calling context.
     */
    public UiFromService(Context a_Context) {
        mContext = a_Context;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "dispatchMessage");
        // Only ACTION_TOAST_MAKETEXT is handled; any other what value is ignored.
        switch (msg.what) {
        case ACTION_TOAST_MAKETEXT:
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "ACTION_TOAST_MAKETEXT (CharSequence) msg.obj " + (CharSequence) msg.obj);
            // Runs on the looper this handler was created on, so the toast appears on that thread;
            // arg1 carries the toast duration.
            Toast.makeText(mContext, (CharSequence) msg.obj, msg.arg1).show();
            break;
        }
    }

    /**
     * Since called from a service, we need to send a message to the handler on an Activity to show the toast.
     *
     * @param a_context Application context
     * @param a_resId The resource id of the string resource to use. <br>
     *            Can be formatted text.
     * @param a_duration How long to display the message. Either LENGTH_SHORT or LENGTH_LONG.
     */
    public void makeText(Context a_context, int a_resId, int a_duration) {
        // The resource is resolved on the caller's thread before posting, so only the resolved
        // text travels in the message.
        makeText(a_context, a_context.getResources().getString(a_resId), a_duration);
    }

    /**
     * Since called from a service, we need to send a message to the handler on an Activity to show the toast.
     *
     * @param a_context Application context
     * @param a_text The text to show. Can be formatted text.
     * @param a_duration How long to display the message. Either LENGTH_SHORT or LENGTH_LONG.
     */
    public void makeText(Context a_context, CharSequence a_text, int a_duration) {
        // A null context or null or empty text is logged and dropped; nothing is posted.
        if (a_context == null || TextUtils.isEmpty(a_text)) {
            Log.e("VODAFONEBACKUP_SRV", TAG + "makeText a_text null");
        }else {
            // Message.obtain reuses a pooled message; the text goes in obj and the duration in
            // arg1 for dispatchMessage.
            Message msg = Message.obtain();
            msg.obj = a_text;
            msg.arg1 = a_duration;
            msg.what = ACTION_TOAST_MAKETEXT;
            sendMessage(msg);
        }
    }

}
