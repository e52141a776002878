package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
 * Screen shown to a non admin user.
 */
public class NonAdminuserActivity extends Activity {

    /** The Constant TAG. */
    private static final String TAG = "NonAdminuserActivity - ";

    // ---------------------------------------------------------------------------

    /** The mContext. */
    private Context mContext;

    Button mClose;

    private TextView mnote;
    private TextView mTitle;

    // ---------------------------------------------------------------------------

    /**
     * Called when the activity is starting: sets up the non admin user
     * message and the close button.
     * 
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     *            null.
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
        // requestWindowFeature above must come before setContentView, or it throws.
        this.setContentView(R.layout.nonvodafone_user_activity);

        /*****************************************************************************************************************************/
        /*********************************************************************************************************************
         * Initiate the message text views for the NonAdminuser
         */

        // Get the ApplicationContext.
        mContext = this.getApplicationContext();

        mnote = (TextView) findViewById(R.id.textView1);
        // The layout is shared with NonVFActivity; the texts below are what mark this as the non
        // admin screen.
        mTitle = (TextView) findViewById(R.id.textView2);

        // Change the text in the text view
        mnote.setText(R.string.detail_text_nonadmin);
        // Centres the lines of the text inside the view; the view itself keeps its layout
        // position.
        mnote.setGravity(Gravity.CENTER_HORIZONTAL);
        mTitle.setText(R.string.title_text_nonadmin);

        // Quit activity
        mClose = (Button) findViewById(R.id.close_nonVF);
        mClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The caller always sees RESULT_CANCELED, since close is the only way out.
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

        // Unlike NonVFActivity, resume sends no screen event here; screenshowEventSmapi is not
        // called.
        super.onResume();

    }

    /**
     * SMAPI Screen show event
     */
    protected void screenshowEventSmapi() {

        if (AppConfig.ENABLE_SMAPI) {
            // SMAPI Log column payload

            HashMap<String, String> eventMap = new HashMap<String, String>();

            // The first-start tag is added only while SmapiLog.checkFirstStart is false.
            if (!SmapiLog.checkFirstStart) {
                eventMap.put("event-tags", "first-start");
            }
            eventMap.put("event-action", "client-novfsim");

            // Sends the same no Vodafone SIM description and action as NonVFActivity.
            SmapiLog.createInternalEvent(getString(R.string.des_wel_client_novfsim),
                    "client-welcome", false, eventMap);
        }

    }

}
