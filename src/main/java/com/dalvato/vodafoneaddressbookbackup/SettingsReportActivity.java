/*
 * Lets the user choose how backup reports are delivered (notification, e-mail, both or neither)
 * and sends the choice to the server. The choice is a bit mask with 1 for notification and 2 for
 * e-mail. onCreate reads the current mask from ReportTools, defaulting to 0, and checks the
 * matching boxes. Checkboxes toggle themselves and a label tap checks its box; nothing is sent
 * until OK is pressed. setReportTypeOnServer rebuilds the mask from the box states and passes it,
 * along with the stored report frequency, to VodafoneWebServiceManager.setReportSettings, then
 * finishes with RESULT_OK.
 */
package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ReportTools;

public class SettingsReportActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "SettingsReportActivity - ";

    CheckBox mButtonNotification;
    TextView mButtonNotificationText;
    CheckBox mButtonEmail;
    TextView mButtonEmailText;
    Button mButtonOk;

    // Bit mask: 1 = notification, 2 = e-mail
    private int mReportType;

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        }

        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_report_activity);

        // With the default 0, both boxes start unchecked when no report type has been stored.
        mReportType = ReportTools.getReportType(getApplicationContext(), 0);

        // Find the views
        mButtonNotification = (CheckBox) findViewById(R.id.settings_report_notification);
        mButtonNotificationText = (TextView) findViewById(R.id.settings_report_notification_text);
        mButtonEmail = (CheckBox) findViewById(R.id.settings_report_email);
        mButtonEmailText = (TextView) findViewById(R.id.settings_report_email_text);

        // Set listeners
        mButtonNotification.setOnClickListener(this);
        mButtonNotificationText.setOnClickListener(this);
        mButtonEmail.setOnClickListener(this);
        mButtonEmailText.setOnClickListener(this);

        mButtonOk = (Button) findViewById(R.id.settings_report_buttonok);
        mButtonOk.setOnClickListener(this);

        // A mask of 3 is 1 plus 2, so both boxes are checked. Any value other than 1, 2 or 3
        // leaves both boxes unchecked.
        if (mReportType == 1) {
            mButtonNotification.setChecked(true);
        }

        if (mReportType == 2) {
            mButtonEmail.setChecked(true);
        }

        if (mReportType == 3) {
            mButtonNotification.setChecked(true);
            mButtonEmail.setChecked(true);
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onClick");
        }

        // Clicks on the checkboxes themselves fall to the default case: the box has already
        // toggled its own state, and nothing else happens until OK.
        switch (v.getId()) {
        // A label tap only sets its box to checked. Tapping the label again does not clear the
        // box.
        case R.id.settings_report_notification_text:
            mButtonNotification.setChecked(true);
            break;
        case R.id.settings_report_email_text:
            mButtonEmail.setChecked(true);
            break;

        case R.id.settings_report_buttonok:
            setReportTypeOnServer();
            break;

        default:
            return;
        }
    }

    /**
     * Send the selected report type to the server and exit this activity
     */
    private void setReportTypeOnServer() {

        Context a_Ctx = getApplicationContext();

        // The mask is rebuilt from scratch so it reflects only the current box states. For
        // example, both boxes checked gives 0 + 1 + 2 = 3.
        mReportType = 0;

        if (mButtonNotification.isChecked()) {
            mReportType += 1;
        }
        if (mButtonEmail.isChecked()) {
            mReportType += 2;
        }

        // The screen finishes right after this call returns.
        VodafoneWebServiceManager.setReportSettings(a_Ctx, getReportType(a_Ctx), ReportTools.getReportFrequency(a_Ctx));

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Tests bit 2, then bit 1, and adds them, so the result is always in 0..3. For example, mask 3
     * gives 2 + 1 = 3, and any higher bits are dropped.
     */
    private int getReportType(Context ctx) {
        int rep = 0;
        if ((mReportType & 2) == 2)
            rep += 2;
        if ((mReportType & 1) == 1)
            rep += 1;
        return rep;
    }
}
