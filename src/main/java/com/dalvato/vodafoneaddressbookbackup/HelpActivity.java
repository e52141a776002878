package com.dalvato.vodafoneaddressbookbackup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.util.HashMap;

/**
 * The Class HelpActivity.
 * 
 */
public class HelpActivity extends Activity {

    /** The Constant TAG. */
    private static final String TAG = HelpActivity.class.getSimpleName() + " - ";

    /** The help1. */
    private TextView help1;

    /** The help2. */
    private TextView help2;

    /** The help3. */
    private TextView help3;

    /** The mTitle. */
    private TextView mTitle;

    /**
     * The request codes only label results; onActivityResult is not overridden here.
     */
    private static final int REQUEST_CODE_SHOW_TC = 100;

    private static final int REQUEST_CODE_SHOW_FAQ = 101;

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate");

        // Create a call to requestWindowFeature() before setting the content
        // view
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.help_activity);
        help1 = (TextView) findViewById(R.id.help_text1);
        help2 = (TextView) findViewById(R.id.help_text2);
        help3 = (TextView) findViewById(R.id.help_text3);
        mTitle = (TextView) findViewById(R.id.main_help_title);

        initFont();

    }

    /**
     * Initializes the font.
     */
    private void initFont() {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "initFont");

        int[] a_ViewIds = {R.id.help_text1, R.id.help_text2, R.id.help_text3, R.id.main_help_title};

        Utilities.setNormalFontFace(this, a_ViewIds);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Smapi
        screenshowEventSmapi();
    }

    /**
     * Logs the SMAPI screen show event for the help screen.
     */
    protected void screenshowEventSmapi() {

        // Tagged with the FAQ context even though this is the help screen.
        if (AppConfig.ENABLE_SMAPI) {
            // SMAPI Log column context1
            ApplicationEx.smapiActualContext = "client-faq";

            // SMAPI Log column payload

            HashMap<String, String> eventMap = new HashMap<String, String>();
            eventMap.put("event-tags", "view-FAQ");
            eventMap.put("event-action", "show-screen-faq");

            SmapiLog.createInternalEvent(getString(R.string.des_faq_screen_show_faq),
                    "client-faq", false, eventMap);

        }

    }

    /** Called when a view has been clicked(View FAQs button). */
    public void showFAQs(final View v) {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "showFAQs");

        // The client log is written before the FAQ screen opens, so it is recorded even if
        // launching fails.
        if (AppConfig.ENABLE_SMAPI) {
            // Generate log, save into SmapiLog db
            SmapiLog.createClientLog("click-faq-list", "client-faq", "View FAQ",
                    "client-faq", false, null);
        }

        startActivityForResult(new Intent(this, FAQActivity.class), REQUEST_CODE_SHOW_FAQ);
    }

    /** Called when a view has been clicked(Termes & Conditions button). */
    public void showTerms(final View v) {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "showTerms");

        if (AppConfig.ENABLE_SMAPI) {
            // Generate log, save into SmapiLog db
            SmapiLog.createClientLog("click-terms-conditions", "client-faq", "view-T&C",
                    "client-tcs", true, null);
        }

        startActivityForResult(new Intent(this, TermsConditionsActivity.class),
                REQUEST_CODE_SHOW_TC);
    }

    /** Called when a view has been clicked (More Information weblink). */
    public void faqLink(final View v) {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "faqLink");

        // Generate log, save into SmapiLog db
        if (AppConfig.ENABLE_SMAPI) {
            SmapiLog.createClientLog("click-more-information", "client-faq", null,
                    "client-faq", false, null);

        }

        // Get String ressource.
        String url = getString(R.string.faq_view_vodafone_url);

        // Add http to the url if there is no protocol.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }

        // Create intent with action View.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Dispatch the intent to call OS to choose the right activity (Mainly a
        // Web navigator) for
        // doing the intent :)
        startActivity(browserIntent);
    }
}
