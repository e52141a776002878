package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.widget.Utilities;

import java.util.HashMap;

/**
 * The Class NonVFActivity.
 */
public class NonVFActivity extends Activity {

    /** The Constant TAG. */
    private static final String TAG = "NonVFActivity - ";

    // ---------------------------------------------------------------------------

    /** The mContext. */
    private Context mContext;

    /**
     * Package-visible, unlike the other views.
     */
    Button mClose;

    // ---------------------------------------------------------------------------

    /**
     * Variable to indicate if the current device is Non Admin user.
     */
    public boolean isNonAdminUser = false;

    private TextView mnote;
    private TextView mTitle;

    // ---------------------------------------------------------------------------

    /**
     * Called when the activity is starting: sets up the message views and the
     * close button.
     * 
     * @param savedInstanceState If the activity is being re-initialized after
     *            previously being shut down then this Bundle contains the data
     *            it most recently supplied in onSaveInstanceState(Bundle).
     *            Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate");

        // Call to the Super
        super.onCreate(savedInstanceState);

        /*****************************************************************************************************************************/
        /*********************************************************************************************************************
         * This Activity View features.
         */

        // Set the main layout for this activity
        // Create a call to requestWindowFeature() before setting the content
        // view
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same layout as NonAdminuserActivity, but the texts are left as the XML defines them.
        this.setContentView(R.layout.nonvodafone_user_activity);

        /*****************************************************************************************************************************/
        /*********************************************************************************************************************
         * Initiate the message text views for the NON-Vodafone User
         */

        // Get the ApplicationContext.
        mContext = this.getApplicationContext();

        mnote = (TextView) findViewById(R.id.textView1);
        mTitle = (TextView) findViewById(R.id.textView2);

        // Quit activity
        mClose = (Button) findViewById(R.id.close_nonVF);
        mClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Closing always reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        initFont();

    }

    /** Init the font. */
    private void initFont() {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "initFont");

        int[] a_ViewIds = {R.id.close_nonVF};

        Utilities.setBoldFontFace(this, a_ViewIds);

        int[] a_ViewIds_us = {R.id.textView1, R.id.textView2};

        Utilities.setNormalFontFace(this, a_ViewIds_us);
    }

    @Override
    protected void onResume() {

        // The screen event fires on every resume, including a return from another screen.
        super.onResume();

        // Smapi
        screenshowEventSmapi();
    }

    /**
     * SMAPI Screen show event
     */
    protected void screenshowEventSmapi() {

        if (AppConfig.ENABLE_SMAPI) {
            // SMAPI Log column payload

            HashMap<String, String> eventMap = new HashMap<String, String>();

            // The first-start tag goes in only while SmapiLog.checkFirstStart is false; this
            // method does not change that flag.
            if (!SmapiLog.checkFirstStart) {
                eventMap.put("event-tags", "first-start");
            }
            eventMap.put("event-action", "client-novfsim");

            SmapiLog.createInternalEvent(getString(R.string.des_wel_client_novfsim),
                    "client-welcome", false, eventMap);
        }

    }

}
