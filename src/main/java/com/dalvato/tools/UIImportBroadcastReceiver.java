package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Class handling UI update broadcast from the service import 
 *
 */

public class UIImportBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Log TAG
	 */
	private final static String TAG = "UIImportBroadcastReceiver - ";

	/**
	 * a static prefix to all action and message name
	 */
	public static final String PREFIX = "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.";

	/**
	 * broadcast to indicate that the import is end
	 */
	public static final String ACTION_END = PREFIX + "action.importend";

	/**
	 * key string to know if this broadcast unregister the broadcast receiver
	 * default is true
	 */
	public static final String EXTRA_UNREGISTERRECEIVER = PREFIX + "msg.unregisterReciever";

	/**
	 * extra key string for the number of items imported
	 */
	public static final String MSG_IMPORT_SEND_COUNT = PREFIX + "msg.sendcount";

	/**
	 * extra key string for the name of the current item
	 */
	public static final String MSG_IMPORT_UPDATE_ITEM_NAME = PREFIX + "msg.updateitemname";

	/**
	 * extra key string for the progress increment
	 */
	public static final String MSG_IMPORT_UPDATE_PROGRESS = PREFIX + "msg.updateprogress";

	/**
	 * broadcast action to send the number of items
	 */
	public static final String ACTION_SEND_COUNT = PREFIX + "action.sendcount";

	/**
	 * broadcast action to update the current item
	 */
	public static final String ACTION_UPDATE_ITEM_NAME = PREFIX + "action.updateitemname";

	/**
	 * broadcast action to update the progress bar
	 */
	public static final String ACTION_UPDATE_PROGRESS = PREFIX + "action.updateprogress";

	/**
	 * extra key string for the text resource id
	 */
	public static final String MSG_IMPORT_UPDATE_TEXT = PREFIX + "msg.updatetext";

	/**
	 * broadcast action to update the displayed text
	 */
	public static final String ACTION_UPDATE_TEXT = PREFIX + "action.updatetext";

	/**
	 * broadcast to indicate that a step of import is finished
	 */
	public static final String ACTION_IMPORT_STEP = PREFIX + "action.importstep";

	/**
	 * import ui listener interface
	 */
	private BImportAbstract.IImportUIListener mListener;

	/**
	 * class context
	 */
	private Context mContext;

	/**
	 * to know if it subscribed to a receiver
	 */
	private boolean mRegistered = false;

	/**
	 * Construstor
	 * 
	 * @param a_Context
	 *            : The context used to register the receiver
	 * @param a_Listener
	 *            : The listener notified of the import UI updates
	 */
	public UIImportBroadcastReceiver(Context a_Context, BImportAbstract.IImportUIListener a_Listener) {
		// The constructor registers immediately, so a receiver built with a null context never
		// listens and close() does nothing.
		mContext = a_Context;
		mListener = a_Listener;
		open();
	}

	/**
	 * open the broadcast
	 */
	public void open() {
		registerBroadcast(mContext);
	}

	/**
	 * close the broadcast
	 */
	public void close() {
		unregisterBroadcast(mContext);
	}

	/**
	 * Unregister the Broadcast receiver
	 * 
	 * @param a_Context
	 */
	private void unregisterBroadcast(Context a_Context) {
		if (a_Context != null) {

			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "unregisterBroadcast()");
			}
			// Unregistering a receiver that is not registered throws, so the flag guards both
			// close() and the unregister done on the end broadcast.
			if (mRegistered) {
				a_Context.unregisterReceiver(this);
				mRegistered = false;
			}
		}
	}

	/**
	 * register a broadcast
	 * 
	 * @param a_Context
	 */
	private void registerBroadcast(Context a_Context) {
		if (a_Context != null) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "registerBroadcast()");
			}
			// The flag is set before registering so that close(), or the end broadcast, can
			// unregister later; open() called twice registers again without a matching second
			// unregister.
			mRegistered = true;
			IntentFilter intentFilter = new IntentFilter(UIImportBroadcastReceiver.ACTION_END);
			intentFilter.addAction(UIImportBroadcastReceiver.ACTION_UPDATE_PROGRESS);
			intentFilter.addAction(UIImportBroadcastReceiver.ACTION_UPDATE_TEXT);
			intentFilter.addAction(UIImportBroadcastReceiver.ACTION_UPDATE_ITEM_NAME);
			intentFilter.addAction(UIImportBroadcastReceiver.ACTION_SEND_COUNT);
			intentFilter.addAction(UIImportBroadcastReceiver.ACTION_IMPORT_STEP);
			a_Context.registerReceiver(this, intentFilter, AppConfig.PERMISSION_BROADCAST, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onReceive(): a_Intent " + a_Intent.toString());
		}

		// Actions are compared ignoring case, and an intent with no action would throw here;
		// unknown actions are ignored.
		if (a_Intent.getAction().equalsIgnoreCase(UIImportBroadcastReceiver.ACTION_END)) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "onReceive(): action import end");
			}
			// The end broadcast reuses the send-count extra as the result, defaulting to 0 when
			// absent.
			int integerResult = a_Intent.getIntExtra(UIImportBroadcastReceiver.MSG_IMPORT_SEND_COUNT, 0);
			if (mListener != null) {
				mListener.ImportEnd(integerResult);
				// Unregistering happens only when a listener is set; without a listener the
				// receiver stays registered after the end broadcast.
				boolean bUnregister = a_Intent.getBooleanExtra(UIImportBroadcastReceiver.EXTRA_UNREGISTERRECEIVER, true);
				if (bUnregister) {
					// unregister the broadcast receiver
					if (AppConfig.DEBUG) {
						Log.d("VODAFONEBACKUP", TAG + "onReceive(): unregisterBroadcast");
					}
					// The stored context is used rather than the one passed to onReceive, because
					// registration was made on it.
					unregisterBroadcast(mContext);
				}
			}
		} else if (a_Intent.getAction().equalsIgnoreCase(UIImportBroadcastReceiver.ACTION_UPDATE_ITEM_NAME)) {
			String message = a_Intent.getStringExtra(UIImportBroadcastReceiver.MSG_IMPORT_UPDATE_ITEM_NAME);
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "onReceive(): action update item name");
			}
			if (mListener != null) {
				mListener.ImportsetItemName(message);
			}

		} else if (a_Intent.getAction().equalsIgnoreCase(UIImportBroadcastReceiver.ACTION_UPDATE_TEXT)) {
			int res = a_Intent.getIntExtra(UIImportBroadcastReceiver.MSG_IMPORT_UPDATE_TEXT, 0);
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "onReceive(): action update text");
			}
			// A missing extra reads as 0, so a text update without a resource id is dropped
			// instead of passed on.
			if ((mListener != null) && (res > 0)) {
				mListener.ImportsetText(res);
			}

		} else if (a_Intent.getAction().equalsIgnoreCase(UIImportBroadcastReceiver.ACTION_UPDATE_PROGRESS)) {
			int progress = a_Intent.getIntExtra(UIImportBroadcastReceiver.MSG_IMPORT_UPDATE_PROGRESS, 0);
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "onReceive(): action update progress");
			}
			// Only positive increments reach the listener; zero or negative values are ignored.
			if ((mListener != null) && (progress > 0)) {
				mListener.ImportIncrementProgressBy(progress);
			}

		} else if (a_Intent.getAction().equalsIgnoreCase(UIImportBroadcastReceiver.ACTION_SEND_COUNT)) {
			int count = a_Intent.getIntExtra(UIImportBroadcastReceiver.MSG_IMPORT_SEND_COUNT, 0);
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "onReceive(): action send count");
			}
			// A count of 0 or less is ignored, so the listener's total is never reset to zero by
			// this broadcast.
			if ((mListener != null) && (count > 0)) {
				mListener.ImportsetCount(count);
			}
		} else if (a_Intent.getAction().equalsIgnoreCase(UIImportBroadcastReceiver.ACTION_IMPORT_STEP)) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "onReceive(): action import step");
			}
			if (mListener != null) {
				mListener.ImportStep();
			}
		}
	}
}
