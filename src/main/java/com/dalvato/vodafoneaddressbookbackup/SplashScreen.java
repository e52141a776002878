/*
 * Shows the splash layout, logs start events when SMAPI is enabled, and after a short delay hands
 * control to SplashScreenFlowController. The controller decides where the user goes next by
 * calling back one of this activity's goTo methods. Each goTo method either opens a new screen and
 * finishes the splash, or starts a child activity with a request code. The child's result then
 * comes back through onActivityResult to the controller. A debug switch skips the controller and
 * jumps straight to the main screen.
 */
package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.ixvoza.setupwizard.AutoLogin;
import com.dalvato.activity_ex.FactorySequencerActivity;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.IRemoteVodafoneAddressBookService;
import com.dalvato.app.service.ws.controller.SplashScreenFlowController;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.WelcomeWizard;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.util.HashMap;

public class SplashScreen extends Activity implements SplashScreenFlowController.IFirstUseUI {
	/** Debug tag. */
    private static final String TAG = SplashScreen.class.getSimpleName() + " - ";

    /** Splash Screen flow controller. */
    private SplashScreenFlowController mSplashScreenFlowController;

    /** The context. */
    protected Context mContext;

    /** Message flow. */
    protected static final int MESSAGE_START = 1;
    
    /** Intent extra that indicates that user does not have valid registration status. */
    public static final String NO_REGISTRATION = "no_registration";

    // -------------------- Android LifeCycle -------------------- //

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        mContext = getApplicationContext();
        // The controller gets the application context and this activity twice. Its pause, destroy
        // and activity-result hooks are all reached through this field, so it must exist before
        // any of them run.
        mSplashScreenFlowController = new SplashScreenFlowController(mContext, this, this);

        // Must come before setContentView, or the framework throws; the window gets no title bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        setContentView(R.layout.splash);

        AutoLogin.setupWizardIntentCall = false;
        if (AppConfig.ENABLE_SMAPI) {
        	ApplicationEx.smapiActualContext = "client-welcome";
        	SmapiLog.initSecLib(mContext);
        	// send CRID to SecLib
            SmapiLog.setCridInSecLib(mContext);
            HashMap<String, String> eventMap = new HashMap<String, String>();
            eventMap.put("intent-referer", getApplicationName());
            String eventTag = "";
            // eventTag stays empty unless SmapiLog.checkFirstStart is false, in which case the
            // start is logged as "first-start". onResume applies the same rule to its screen-show
            // event.
            if (!SmapiLog.checkFirstStart) {
                eventTag = "first-start";
            }
            
        	SmapiLog.createClientLog("client-start", "client-welcome", eventTag, "client-welcome", true, eventMap);
        }
        final String serviceName = mContext.getString(R.string.app_name);

        loading_Text = (TextView) this.findViewById(R.id.loading_text);
        // The loading text resource is formatted with the app name as its argument.
        loading_Text.setText(mContext.getString(R.string.loading_text, serviceName));

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate - version " + VersionTools.getVersionName(mContext));
        
        // Debug path: starts the service and opens the main screen without the controller's
        // service check or any first-use flow.
        if (AppConfig.DEBUG_NO_FIRST_USE) {
            this.startService(new Intent(IRemoteVodafoneAddressBookService.class.getName()).setPackage(getPackageName()));
            goToMain();
        } else {
        	final String action = getIntent().getAction();
        	if (AppConfig.DEBUG)
        	    Log.d("VODAFONEBACKUP", TAG + "onCreate - "+action);
            // When launched with the EDIT_LOGIN action, compared case-insensitively, the sync
            // notification is hidden first.
            if(!TextUtils.isEmpty(action) && action.equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.EDIT_LOGIN")){
            	SyncManager.hideNotification(mContext, true);
            }
            
            // A fresh launch waits 300 ms on a background thread, then posts MESSAGE_START so the
            // service check runs through mHandler. An interrupted sleep still sends the message.
            // When the activity is being recreated from saved state, it closes instead of
            // restarting the flow.
            if (icicle == null) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(300);
                        } catch (InterruptedException e) {
                        }
                        mHandler.sendEmptyMessage(MESSAGE_START);
                    }
                }.start();
            } else {
                cancelExit();
            }
        }
        initFont();
    }

    private void initFont() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "initFont");
        int a_ViewIds[] = { R.id.loading_text };
        Utilities.setNormalFontFace(this, a_ViewIds);
    }

    private TextView loading_Text;

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onResume");
        
        if (AppConfig.ENABLE_SMAPI) {
            SmapiLog.createClientLog("screen-show-splash", "client-welcome", SmapiLog.checkFirstStart ? "" : "first-start", "client-welcome", false, null);        
        }
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onPause");
        // The controller is notified before the superclass call, here and in onDestroy.
        mSplashScreenFlowController.onPause();
        super.onPause();
    }
    
    @Override
	protected void onDestroy() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onDestroy");
        mSplashScreenFlowController.onDestroy();
		super.onDestroy();
	}

    
    @Override
	public void onBackPressed() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onBackPressed");

        // Gives the caller the controller's CANCEL_BUTTON code, not RESULT_CANCELED, before
        // closing.
        setResult(SplashScreenFlowController.CANCEL_BUTTON);
        finish();
		super.onBackPressed();
	}

    @Override
    public void onActivityResult(final int a_RequestCode, final int a_ResultCode, final Intent a_Data) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + a_RequestCode + ", res : " + a_ResultCode);
        // Results from every child started here with a request code (101, 106, 121, 122, 123, 124)
        // are passed unchanged to the controller, which decides what follows.
        mSplashScreenFlowController.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
    }

    // -------------------- /Android LifeCycle -------------------- //

    @Override
    public void cancelExit() {
        // Closes with RESULT_CANCELED. With SMAPI on, it logs the close under the current screen
        // context and sets the first-start preference back to true.
        setResult(RESULT_CANCELED);
        finish();
        
        if (AppConfig.ENABLE_SMAPI) {
            SmapiLog.createClientLog("client-closed", ApplicationEx.smapiActualContext,  null, ApplicationEx.smapiActualContext , false, null);
            // re-set the first start flag to true
            PreferencesManager.setBoolean(mContext, SmapiLog.PREFS_SMAPI, SmapiLog.PREFS_FIRST_START, true);
        }
        
    }

    @Override
    public void goToMain(final boolean a_bStartSync) {
        // The sync flag is ignored; both overloads behave the same.
        goToMain();
    }

    @Override
    public void goToMain() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "goToMain");
        // Both preference flags are set to false before MainActivity opens and the splash
        // finishes.
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstuseR3", false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    
    @Override
    public void goToATour() {
        // The tour opens with noButton set to true, and the splash finishes so back does not
        // return here.
        startActivity(new Intent(this, WelcomeWizard.class).putExtra("noButton", true));
        finish();
    };

    @Override
    public void goToEmail() {
        // Not used
    };

    @Override
    public void goToNonVf() {
        // Request codes 121 here and 122 below route the non-VF and non-admin results back to the
        // controller.
        startActivityForResult(new Intent(this, NonVFActivity.class), 121);

    };
    
    @Override
    public void goToNonAdminUser() {
        startActivityForResult(new Intent(this, NonAdminuserActivity.class), 122);
    };

    @Override
    public void goToExit() {
        cancelExit();
    };

    @Override
    public void goToFirstUse() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "goToFirstUse");
        // The controller's three state flags are copied into the UI preferences before the
        // first-use sequence starts with request code 101.
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "accountExist", mSplashScreenFlowController.mAccountExist);
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "tcAccepted", mSplashScreenFlowController.mTcAccepted);
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "passcodeSent", mSplashScreenFlowController.mPasscodeSent);

        startActivityForResult(new Intent(this, FactorySequencerActivity.class), 101);
    };

    @Override
    public void goToFailedLogin() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "goToFailedLogin");
        // Uses the same sequencer as first use, but driven by the auto-login-failed XML resource
        // and request code 106.
        startActivityForResult(new Intent(this, FactorySequencerActivity.class).putExtra("xmlressourceid", R.xml.auto_login_failed_factory),
                106);
    };

    @Override
    public void goToSettings() {
        // Opens the system wireless settings; the splash stays open behind it.
        startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
    }

    // -------------------- Service startup -------------------- //

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // mHandler is created as a field while the activity is constructed, so messages are
            // handled on that thread's looper. Only MESSAGE_START does anything.
            switch (msg.what) {
            case MESSAGE_START:
            	// give an order to the SplashScreenFlowController
                mSplashScreenFlowController.checkService();
                // Starts the service explicitly by package, using the AIDL interface's class name
                // as the intent action.
                SplashScreen.this.startService(new Intent(IRemoteVodafoneAddressBookService.class.getName()).setPackage(getPackageName()));
                break;

            default:
                break;
            }
        }
    };
    
    // -------------------- error management -------------------- //

    @Override
    public void setErrorType(int errortype) {
        // not used
    }
    
    /**
     * Gets the name of the current application.
     * @return
     *     name of the current application
     */
    public String getApplicationName() {
        PackageManager packageManager = this.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    this.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // Falls back to "(unknown)" when the package lookup fails, so the intent-referer value is
        // never null.
        final String mName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo): "(unknown)");
        
        return mName;
    }

    @Override
    public void goToTagShutdownUser() {
        // No extra is passed, so TagOpcoActivity shows its shutdown text. The splash finishes
        // right after launching it.
        startActivityForResult(new Intent(this, TagOpcoActivity.class),
                123);
        
        this.finish();
    }

    @Override
    public void goToTagNoRegisterUser() {
        // RESULT_OK is set for the splash's own caller before TagOpcoActivity opens in
        // no-registration mode with request code 124. The splash itself is not finished here.
        setResult(RESULT_OK);
        startActivityForResult(new Intent(this, TagOpcoActivity.class)
                .putExtra(NO_REGISTRATION, true), 124);
    }

}
