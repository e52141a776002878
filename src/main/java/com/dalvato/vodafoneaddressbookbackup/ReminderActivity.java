package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ReminderTools;
import com.dalvato.widget.Utilities;

/**
 * Screen displaying the backup reminder. It proposes two actions: back up
 * (accept) or cancel (decline), and lets the user disable future reminders.
 */
public class ReminderActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Label for tag for this activity used in debug logs.
	 */
	private static final String TAG = "ReminderActivity - ";

	/**
	 * Name of the intent extra holding the sync action.
	 */
	public static final String INTENT_SYNC_ACTION = "synaction";

	/**
	 * Delay of 30 days in days.
	 */
	private static final int DELAY_OF_30_DAYS = 30;

	/**
	 * Delay of 15 days in days.
	 */
	private static final int DELAY_OF_15_DAYS = 15;

	/**
	 * TextView holding the sync request title.
	 */
	private TextView mRemTitle1;

	/**
	 * TextView holding the &quot;don't show again&quot; message.
	 */
	private TextView mRemTitle2;

	/**
	 * Accept button that redirects to the next step.
	 */
	private Button mButtonBackup;

	/**
	 * Decline button that simply closes this activity.
	 */
	private Button mButtonCancel;

	/**
	 * Checkbox allowing to disable this dialog for future use.
	 */
	private CheckBox mCheckBoxDoNotShowAgain;

	/**
	 * boolean to indicate if user checked the checkbox to disable this dialog
	 * in future.
	 */
	private boolean mIsDoNotShowAgainEnabled = false;

	/**
	 * Reminder delay (in days) in force when this activity is launched.
	 */
	private int mReminderDelay;

	/**
	 * {@inheritDoc}
	 * <p>
	 * Beyond standard activity behavior, this method hides the reminder
	 * notification and detects if this is the application&apos;s first
	 * launch. If that&apos;s the case, the splash screen is launched and this
	 * activity is finished. Otherwise it displays the reminder.
	 * 
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onCreate");
		}

		super.onCreate(icicle);

		// Removes existing notification
		sendBroadcast(new Intent(
				"com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.hidenotification"));

		// A missing "firstLaunch" preference counts as a first launch, so a fresh install always
		// goes to the splash screen instead of the reminder.
		if (PreferencesManager.getBoolean(this, PreferencesManager.PREFS_NAME,
				"firstLaunch", true)) {
			// We simply go to the splash screen
			startActivity(new Intent(getApplicationContext(),
					SplashScreen.class));
			// Finishing here keeps the reminder off the back stack, so leaving the splash screen
			// does not return to an empty reminder.
			finish();
		} else {
			// The title feature must be requested before setContentView, or Android throws an
			// exception.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.reminder_activity);

			mCheckBoxDoNotShowAgain = (CheckBox) findViewById(R.id.do_not_show_again_checkbox);
			mCheckBoxDoNotShowAgain.setOnClickListener(this);
			mButtonBackup = (Button) findViewById(R.id.button_accept);
			mButtonBackup.setOnClickListener(this);
			mButtonCancel = (Button) findViewById(R.id.button_decline);
			mButtonCancel.setOnClickListener(this);
			TextView header = (TextView) findViewById(R.id.header_text2);
			TextView mBackupTextView = (TextView) findViewById(R.id.backup_reminder_text);
			mRemTitle1 = (TextView) findViewById(R.id.sync_request_title);
			mRemTitle2 = (TextView) findViewById(R.id.do_not_show_again_text);
			header.setText(R.string.sync_reminder_header);

			// When no delay is stored, 30 days is assumed.
			mReminderDelay = ReminderTools.getReminderDelay(
					getApplicationContext(), DELAY_OF_30_DAYS);
			// Only a delay of exactly 15 shows the two-weeks wording. Every other value, including
			// 0 or any unexpected number, falls through to the one-month wording.
			switch (mReminderDelay) {
			case DELAY_OF_15_DAYS:
				mBackupTextView
						.setText(
								Html.fromHtml(getString(
										R.string.sync_reminder_text,
										getString(R.string.sync_reminder_two_weeks))),
								TextView.BufferType.SPANNABLE);
				break;
			default:
				mBackupTextView
						.setText(
								Html.fromHtml(getString(
										R.string.sync_reminder_text,
										getString(R.string.sync_reminder_a_month))),
								TextView.BufferType.SPANNABLE);
				break;
			}
			initFont();
		}
	}

	/**
	 * Forces font on Scrollable TextView, titles, checkbox and buttons labels
	 */
	private void initFont() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "initFont");
		}

		// Every id here must exist in reminder_activity, because the font helpers look them up in
		// this activity's view tree.
		final int[] boldable = { R.id.button_accept, R.id.button_decline,
				R.id.backup_reminder_text };
		final int[] normalable = { R.id.header_text2, R.id.sync_request_title,
				R.id.do_not_show_again_text };

		Utilities.setBoldFontFace(this, boldable);
		Utilities.setNormalFontFace(this, normalable);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Behavior is the following :
	 * <ul>
	 * <li>If &quot;Do not show again&quot; checkbox is clicked, the boolean
	 * regarding checkbox state is set (true if &quot;checked&quot; and vice
	 * versa)</li>
	 * <li>If &quot;Backup&quot; button is clicked (i.e next step), &quot;do not
	 * show again&quot; status is recorded if necessary and next step occurs</li>
	 * <li>If &quot;Cancel&quot; button is clicked, &quot;do not show
	 * again&quot; status is recorded if necessary and the activity is
	 * closed</li>
	 * </ul>
	 * </p>
	 */
	@Override
	public void onClick(View v) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onClick");
		}

		switch (v.getId()) {
		case R.id.do_not_show_again_checkbox:
			// The flag is synced only on checkbox clicks. It starts false, so an untouched
			// checkbox never disables reminders.
			mIsDoNotShowAgainEnabled = mCheckBoxDoNotShowAgain.isChecked();
			break;
		case R.id.button_decline:
			// The choice is saved only when a button is pressed. Leaving with the back key
			// discards the checkbox state.
			if (mIsDoNotShowAgainEnabled) {
				doNotShowAgain();
			}
			// No result is set here, so the caller receives RESULT_CANCELED, unlike the accept
			// path.
			doPreviewStep();
			break;
		case R.id.button_accept:
			if (mIsDoNotShowAgainEnabled) {
				doNotShowAgain();
			}
			doNextStep();
			break;
		default:
			// Unknown action, do nothing
			break;
		}
	}

	/**
	 * Removes future reminders by setting the reminder delay to 0, and resets
	 * the schedule when the stored backup mode is 1.
	 */
	private void doNotShowAgain() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "doNotShowAgain");
		}

		// Clearing the delay to 0 must happen before the schedule reset below, so that the reset
		// sees reminders as disabled.
		ReminderTools.setReminderDelay(getApplicationContext(), 0);

		SharedPreferences sharedPreference = getSharedPreferences(
				PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE);
		// A missing "backupmode" value is treated as mode 1, so the schedule is reset by default.
		int backupMode = sharedPreference.getInt("backupmode", 1);

		if (backupMode == 1) {
			SyncScheduleManager.resetSchedule(this, false);
		}
	}

	/**
	 * Sends a RESULT_OK to the calling activity and closes this one.
	 */
	private void doNextStep() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "doNextStep");
		}
		// The result is set before finish() so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Closes this activity without setting a result.
	 */
	private void doPreviewStep() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "doPreviewStep");
		}
		finish();
	}

}
