/*
 * Offers the same progress-notification operations as the RemoteViews variant but keeps all state
 * in one Notification.Builder, so the platform's standard layout shows title, text, progress bar
 * and counter. Each setter writes one or more builder properties, and progress and counter values
 * come from fields inherited from MyNotificationProgressBar. getNotification builds a new
 * Notification from the builder on each call, so later setter calls only reach notifications built
 * afterwards. Flags are mapped to builder calls rather than stored as bits.
 */
package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Progress bar notification built with Notification.Builder.
 */
public class MyNotificationProgressBar40 extends MyNotificationProgressBar {

	private static final String TAG = "MyNotificationProgressBar40 - ";

	/**
	 * Only state this class holds; created in both constructors.
	 */
	private Notification.Builder mNotificationBuilder;


	public MyNotificationProgressBar40 (Context a_Context) {
		super(a_Context);
		mNotificationBuilder = new Notification.Builder(a_Context);
	}

	public MyNotificationProgressBar40 (Context a_Context, int icon, CharSequence tickerText, long when) {
		super(a_Context, icon, tickerText, when);
		mNotificationBuilder = new Notification.Builder(a_Context);
		mNotificationBuilder.setSmallIcon(icon);
		mNotificationBuilder.setTicker(tickerText);
		mNotificationBuilder.setWhen(when);
		// Ongoing and auto-cancel start false here, and addFlags can only switch them on.
		mNotificationBuilder.setOngoing(false);
		mNotificationBuilder.setAutoCancel(false);
	}

	@Override
	protected void initViews() {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "initViews");
		}
		if (mContext != null) {
			// Default content intent: an immutable activity PendingIntent around an empty Intent
			// with request code 0, which setLatestEventInfo replaces.
			mNotificationBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			setLedOff();
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "context NULL");
			}
		}
	}

	@Override
	public void setLedOff() {
		// setLights takes a color, an on time and an off time in milliseconds; all three are zero
		// here.
		this.mNotificationBuilder.setLights(0, 0, 0);
	}

	@Override
	public void setLedOn(int iDuration) {
		// Color stays 0 while on and off times both take iDuration, e.g. 500 gives 500 ms on and
		// 500 ms off.
		this.mNotificationBuilder.setLights(0, iDuration, iDuration);
	}

	@Override
	protected void setItemProgression (long itemProgress) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "setItemProgression " + itemProgress);
		}
		refreshCounter ();
		// Counter info is refreshed first, then the bar takes the inherited total, current value
		// and indeterminate flag.
		mNotificationBuilder.setProgress(mProgressTotal, mCurrentProgressValue, mbIndeterminate);
	}

	@Override
	public void updateTickerText(CharSequence tickerTxt) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "showNotification updateTickerText " + tickerTxt);
		}
		if (mNotificationBuilder != null) {
			mNotificationBuilder.setTicker(tickerTxt);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
			}
		}
	}

	@Override
	public void updateTitleText(CharSequence titleTxt) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "showNotification updateTitleText " + titleTxt);
		}
		if (mNotificationBuilder != null) {
			// The builder's content title takes the place of the title view used by the
			// RemoteViews variant.
			mNotificationBuilder.setContentTitle(titleTxt);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
			}
		}
	}

	@Override
	public void updateText(CharSequence titleTxt) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "showNotification updateText " + titleTxt);
		}
		if (mNotificationBuilder != null) {
			mNotificationBuilder.setContentText(titleTxt); 
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
			}
		}
	}

	@Override
	public void updateIcon(int iResIcon) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "showNotification updateIcon " + iResIcon);
		}
		if (mNotificationBuilder != null) {
			mNotificationBuilder.setSmallIcon(iResIcon);	
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
			}
		}
	}

	@Override
	protected void updateText(String displayTxt) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "updateText a_CurrentItem " + displayTxt);
		}
		// A String argument selects this overload; it sets the same content text as the
		// CharSequence one.
		mNotificationBuilder.setContentText(displayTxt);
	}

	@Override
	protected void updateProgressBar() {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "updateProgressBar " +
					" miStepIncrement " + miStepIncrement +
					" mItemCount " + mItemCount +
					" mCurrentItemCounter " + mCurrentItemCounter);
		}
		mNotificationBuilder.setProgress(mProgressTotal, mCurrentProgressValue, mbIndeterminate);
	}

	@Override
	protected void refreshCounter () {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "refreshCounter");
		}
		if (mItemCount > 0 && mCurrentItemCounter >= 0) {
			// Content info shows current/total, e.g. item 3 of 10 gives "3/10"; with no items or a
			// negative counter it is set to an empty string.
			mNotificationBuilder.setContentInfo(mCurrentItemCounter + "/" + mItemCount); 
		} else { 
			mNotificationBuilder.setContentInfo("");
		}
	}


	@Override
	protected void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "setLatestEventInfo contentTitle" + contentTitle + "contentText" + contentText);
		}
		if (mNotificationBuilder != null) {
			// Update Ticker
			// Update Progression
			mNotificationBuilder.setTicker(contentText);
			mNotificationBuilder.setProgress(mProgressTotal, mCurrentProgressValue, mbIndeterminate);
			
			// update title
			mNotificationBuilder.setContentTitle(contentTitle);
			// update text
			mNotificationBuilder.setContentText(contentText); 
			// Replaces the default empty-Intent content intent set in initViews.
			mNotificationBuilder.setContentIntent(contentIntent);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
			}
		}
	}

	@Override
	protected void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "showNotification " + displayTxt);
		}
		if (mNotificationBuilder != null) {
			// Only a positive resource id replaces the small icon, so 0 keeps the current one.
			if (iResIcon > 0) {
				mNotificationBuilder.setSmallIcon(iResIcon);	
			}
			mNotificationBuilder.setTicker(tickerTxt);
			mNotificationBuilder.setContentText(displayTxt);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
			}
		}
	}

	@Override
	public Notification getNotification() {
		// Builds a new Notification from the builder's state at call time.
		return mNotificationBuilder.getNotification();
	}

	@Override
	public void setTime(long a_Time) {
		mNotificationBuilder.setWhen(a_Time);
	}

	@Override
	public void addFlags(int a_Flag) {
		// Only an exact match of one of these two flags has any effect; a combined value such as
		// FLAG_ONGOING_EVENT | FLAG_AUTO_CANCEL matches neither and is ignored, as is any other
		// flag.
		if (a_Flag == Notification.FLAG_ONGOING_EVENT) {
			mNotificationBuilder.setOngoing(true);
		} else if (a_Flag == Notification.FLAG_AUTO_CANCEL) {
			mNotificationBuilder.setAutoCancel(true);
		}
	}
}
