/*
 * Keeps a progress notification as one android.app.Notification whose content view is a
 * RemoteViews built from the notification_progress_bar layout, with title, body text, icon,
 * counter text and progress bar. Setters write into that RemoteViews or into Notification fields,
 * and most then store the RemoteViews back as contentView. Progress and counter values come from
 * fields inherited from MyNotificationProgressBar. initViews must have run with a non-null context
 * before updateText(String), updateProgressBar, refreshCounter or setItemProgression, which use
 * mNmView directly.
 */
package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;

public class MyNotificationProgressBar20 extends MyNotificationProgressBar {

	private static final String TAG = "MyNotificationProgressBar20 - ";

	/**
	 * Single Notification instance that every setter mutates in place and getNotification returns.
	 */
	private Notification mNotification;
	/**
	 * Custom layout shared by all update methods; stays null until initViews gets a non-null
	 * context, and until then the guarded methods only log.
	 */
	private RemoteViews mNmView;


	public MyNotificationProgressBar20 (Context a_Context) {
		super(a_Context);
		mNotification = new Notification();
	}

	public MyNotificationProgressBar20 (Context a_Context, int icon, CharSequence tickerText, long when) {
		super(a_Context, icon, tickerText, when);
		mNotification = new Notification(icon, tickerText, when);
	}

	@Override
	protected void initViews() {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "initViews");
		}
		if (mContext != null) {
			// Default content intent: an immutable activity PendingIntent around an empty Intent
			// with request code 0, which setLatestEventInfo replaces.
			mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
			mNmView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress_bar);
			setLedOff();
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "context NULL");
			}
		}
	}

	@Override
	public void setLedOff() {
		mNotification.ledOffMS = 0;
		mNotification.ledOnMS = 0;
	}

	@Override
	public void setLedOn(int iDuration) {
		// Same value for both phases, so 500 gives a blink of 500 ms on and 500 ms off; setLedOff
		// uses 0 for both.
		mNotification.ledOffMS = iDuration;
		mNotification.ledOnMS = iDuration;
	}

	@Override
	protected void setItemProgression (long itemProgress) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "setItemProgression");
		}
		// Counter text is refreshed before the bar, which is redrawn from the inherited total,
		// current value and indeterminate flag.
		refreshCounter ();
		mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
	}

	@Override
	public void updateTickerText(CharSequence tickerTxt) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "showNotification updateTickerText " + tickerTxt);
		}
		if (mNmView != null) {
			mNotification.tickerText = tickerTxt;
			// Storing the RemoteViews as contentView is what attaches the layout to the
			// Notification; each guarded setter repeats it after its change.
			mNotification.contentView = mNmView;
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
		if (mNmView != null) {
			mNmView.setTextViewText(R.id.title, titleTxt);	
			mNotification.contentView = mNmView;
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
		if (mNmView != null) {
			mNmView.setTextViewText(R.id.textnotification, titleTxt);
			mNotification.contentView = mNmView;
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
		if (mNmView != null) {
			// The icon goes to two places: the Notification's status-bar icon and the icon image
			// view inside the layout.
			mNotification.icon = iResIcon;	
			mNmView.setImageViewResource(R.id.icon, iResIcon);
			mNotification.contentView = mNmView;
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
		mNmView.setTextViewText(R.id.textnotification, displayTxt);
	}

	@Override
	protected void updateProgressBar() {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "updateProgressBar " +
					" miStepIncrement " + miStepIncrement +
					" mItemCount " + mItemCount +
					" mCurrentItemCounter " + mCurrentItemCounter);
		}
		mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
		mNotification.contentView = mNmView;
	}

	@Override
	protected void refreshCounter () {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "refreshCounter");
		}
		// Counter shows current/total, e.g. item 3 of 10 gives "3/10"; with no items or a negative
		// counter the text is cleared.
		if (mItemCount > 0 && mCurrentItemCounter >= 0) {
			mNmView.setTextViewText(R.id.time, mCurrentItemCounter + "/" + mItemCount); 
		} else { 
			mNmView.setTextViewText(R.id.time, "");
		}
	}


	@Override
	protected void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
		if (AppConfig.DEBUG) {
			Log.d("CARRIERBACKUP_SRV", TAG + "setLatestEventInfo contentTitle" + contentTitle + "contentText" + contentText);
		}
		if (mNmView != null) {
			// Update Ticker
			// Update Progression
			mNotification.tickerText = contentText;
			// contentText serves as both ticker and body text, and the bar is redrawn from the
			// current inherited values.
			mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
			// update title
			mNmView.setTextViewText(R.id.title, contentTitle);
			// update text
			mNmView.setTextViewText(R.id.textnotification, contentText);

			mNotification.contentView = mNmView;
			mNotification.contentIntent = contentIntent;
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
		if (mNmView != null) {
			// Only a positive resource id replaces the icon, so 0 keeps the current one.
			if (iResIcon > 0) {
				mNotification.icon = iResIcon;	
			}
			mNotification.tickerText = tickerTxt;
			mNmView.setTextViewText(R.id.textnotification, displayTxt);
			mNotification.contentView = mNmView;
		} else {
			if (AppConfig.DEBUG) {
				Log.e("CARRIERBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
			}
		}
	}

	@Override
	public Notification getNotification() {
		return mNotification;
	}

	@Override
	public void setTime(long a_Time) {
		mNotification.when = a_Time;
	}

	@Override
	public void addFlags(int a_Flag) {
		// Bitwise OR keeps flags added earlier: adding FLAG_ONGOING_EVENT then FLAG_AUTO_CANCEL
		// leaves both set, and nothing here clears a flag.
		mNotification.flags |= a_Flag;
	}
}
