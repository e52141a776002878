package com.dalvato.app.service.ws.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalvato.app.service.SnapShotWebServiceManager;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.WsHost;
import com.dalvato.app.service.ws.connector.SsoConnector;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ReportTools;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.ixvoza.stubs.WebServiceServer;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The web-service jobs through their controllers, with the app's service running against the
 * web-service stand-in: version check and number discovery, sign-up with the SMS PIN, log-in and
 * its lock, forgotten password, operator account, missing email, snapshots and report settings.
 * Each answer the controllers act on is computed by the stand-in from what was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceFlowsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private final String msisdn = "49170" + (1000000 + new Random().nextInt(8999999));

    @Before
    public void setUp() throws Exception {
        WsHost.open();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void waitFor(final UiRecorder ui, final String call) throws Exception {
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ui.called(call);
            }
        });
    }

    private int nextPopup() throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        final ShadowActivity.IntentForResult[] popup = new ShadowActivity.IntentForResult[1];
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                popup[0] = shadow.getNextStartedActivityForResult();
                return popup[0] != null;
            }
        });
        return popup[0].requestCode;
    }

    /** The version check of the splash screen: the stand-in's answer for the SIM's MCC/MNC */
    private void checkVersion() throws Exception {
        checkVersion("26202");
    }

    private void checkVersion(String simMccMnc) throws Exception {
        SsoConnector.mBasicAuthLogin = null;
        new SplashScreenFlowController(app, activity, UiRecorder.create(SplashScreenFlowController.IFirstUseUI.class,
                new UiRecorder())).checkVersion(simMccMnc);
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SsoConnector.mBasicAuthLogin != null;
            }
        });
    }

    /** Number discovery on wifi (the number typed) or on the mobile network (the network's number) */
    private UiRecorder discover(String typedNumber) throws Exception {
        PreferencesManager.setString(app, PreferencesManager.PREFS_UI_NAME, "token", null);
        UiRecorder ui = new UiRecorder();
        new WelcomeFlowController(app, activity, UiRecorder.create(WelcomeFlowController.IWelcomUseUI.class, ui))
                .onNextClick(typedNumber);
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferencesManager.getString(app, PreferencesManager.PREFS_UI_NAME, "token", null) != null;
            }
        });
        return ui;
    }

    /** Signs the number up on wifi, with the PIN the stand-in sent by SMS */
    private void signUpOnWifi(String email, String password) throws Exception {
        onWifi();
        checkVersion();
        discover("0" + msisdn.substring(2));
        assertEquals(2, nextPopup()); // "code sent"
        UiRecorder ui = new UiRecorder();
        new SignUpFlowController(app, null, UiRecorder.create(SignUpFlowController.ISignupUI.class, ui), activity)
                .onNextClick(email, password, password, WebServiceServer.getSentPin(msisdn), true);
        waitFor(ui, "signupComplete");
    }

    @Test
    public void versionCheckThenDiscoveryOfTheNetworkNumber() throws Exception {
        WebServiceServer.setNetworkMsisdn(msisdn);
        checkVersion();
        assertEquals("49", PreferencesManager.getString(app, PreferencesManager.PREFS_UI_NAME, "countryCode", null));

        UiRecorder welcome = discover("");
        waitFor(welcome, "gotoSignup");
        VodafoneAccount account = VodafoneAccount.getVodafoneAccount(app);
        assertEquals(msisdn, account.getMsisdn());
        assertEquals("DE", account.getOpCo());

        // another operator's SIM: the country code of the first one is not kept
        checkVersion("90101");
        assertEquals("", PreferencesManager.getString(app, PreferencesManager.PREFS_UI_NAME, "countryCode", null));
    }

    @Test
    public void newNumberDiscoveredAfterARegisteredOneHasNoAccountId() throws Exception {
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        waitFor(discover("0" + msisdn.substring(2)), "goToLogin");
        assertFalse(PreferencesManager.getString(app, PreferencesManager.PREFS_UI_NAME, "id", "").isEmpty());

        String other = "49171" + msisdn.substring(5);
        discover("0" + other.substring(2));
        assertEquals(2, nextPopup()); // "code sent"
        assertEquals("", PreferencesManager.getString(app, PreferencesManager.PREFS_UI_NAME, "id", ""));
    }

    @Test
    public void signUpWithTheSmsPinAfterAResend() throws Exception {
        onWifi();
        checkVersion();
        discover("0" + msisdn.substring(2));
        assertEquals(2, nextPopup()); // "code sent"
        assertNotNull(WebServiceServer.getSentPin(msisdn));

        UiRecorder ui = new UiRecorder();
        SignUpFlowController signUp = new SignUpFlowController(app, null,
                UiRecorder.create(SignUpFlowController.ISignupUI.class, ui), activity);
        signUp.resendPin();
        assertEquals(SignUpFlowController.REQUEST_CODE_SEND_PIN, nextPopup());
        String pin = WebServiceServer.getSentPin(msisdn);

        signUp.onNextClick(msisdn + "@example.org", "Secret12", "Secret12", pin, true);
        waitFor(ui, "signupComplete");
        TVoxSyncAccount sync = TVoxSyncAccount.getDefault(app, 0);
        assertEquals("ab" + msisdn, sync.Username);
        assertEquals(WebServiceServer.getPassword(msisdn), "Secret12");
    }

    @Test
    public void logInThenThreeWrongPasswordsLockTheAccount() throws Exception {
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        waitFor(discover("0" + msisdn.substring(2)), "goToLogin");

        UiRecorder ui = new UiRecorder();
        LoginFlowController login = login(ui);
        login.onNextClick("Secret12", true);
        waitFor(ui, "loginComplete");

        for (int attempt = 0; attempt < 3; attempt++) {
            login.onNextClick("Wrong999", true);
            assertEquals(1022, nextPopup());
        }
        login.onNextClick("Secret12", true);
        assertEquals(99801, nextPopup());
    }

    private LoginFlowController login(UiRecorder ui) {
        LoginFlowController login = new LoginFlowController(app, null, activity,
                UiRecorder.create(LoginFlowController.ILoginUI.class, ui));
        login.initSyncAccount();
        return login;
    }

    @Test
    public void numberIsDiscoveredAgainWhenTheLogInErrorPopupCloses() throws Exception {
        onWifi();
        checkVersion();
        discover("0" + msisdn.substring(2));
        assertEquals(2, nextPopup()); // "code sent"
        final UiRecorder ui = new UiRecorder();
        LoginFlowController login = login(ui);
        login.resendPin();
        // the answer: this number does not match the current one
        Bundle error = new Bundle();
        error.putInt("retparametererrortype", 150000);
        error.putInt("retparametererrorsubtype", 65);
        app.sendBroadcast(new Intent(VodafoneWebServiceManager.RESPONSE_CALL_WS).setPackage(app.getPackageName())
                .putExtra("connectorName", "sendpin").putExtra("retparameterresult", -1)
                .putExtra("retparametererror", error));
        assertEquals(65, nextPopup());

        ui.calls.clear();
        login.onActivityResult(65, Activity.RESULT_OK, null);
        // the screen is released once the discovery answers
        waitFor(ui, "freezeUI[false]");
    }

    @Test
    public void forgottenPasswordIsReplacedAfterTheSmsPin() throws Exception {
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        waitFor(discover("0" + msisdn.substring(2)), "goToLogin");
        UiRecorder ui = new UiRecorder();
        LoginFlowController login = login(ui);

        login.forgotPassword();
        assertEquals(LoginFlowController.REQUEST_CODE_SEND_PIN, nextPopup());
        login.callGeneratePasswordApi(WebServiceServer.getSentPin(msisdn));
        assertEquals(LoginFlowController.REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS, nextPopup());
        String password = WebServiceServer.getPassword(msisdn);
        assertFalse("Secret12".equals(password));

        login.onNextClick(password, true);
        waitFor(ui, "loginComplete");
    }

    @Test
    public void operatorAccountIsCreatedForANewNumberAfterTheSmsPin() throws Exception {
        onWifi();
        checkVersion();
        discover("0" + msisdn.substring(2));
        assertEquals(2, nextPopup()); // "code sent"
        LoginFlowController login = login(new UiRecorder());

        login.callCreateOpcoAccountApi(WebServiceServer.getSentPin(msisdn));
        assertEquals(LoginFlowController.REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS, nextPopup());
        assertNotNull(WebServiceServer.getPassword(msisdn));
    }

    @Test
    public void missingEmailIsAddedUnlessAnotherAccountUsesIt() throws Exception {
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        String other = "49171" + msisdn.substring(5);
        discover("0" + other.substring(2));
        assertEquals(2, nextPopup()); // "code sent"
        login(new UiRecorder()).callCreateOpcoAccountApi(WebServiceServer.getSentPin(other));
        assertEquals(LoginFlowController.REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS, nextPopup());

        login(new UiRecorder()).onNextClick(WebServiceServer.getPassword(other), true);
        assertEquals(LoginFlowController.REQUEST_CODE_EMAIL_MISSING, nextPopup());

        SplashScreenFlowController email = new SplashScreenFlowController(app, activity,
                UiRecorder.create(SplashScreenFlowController.EmailNeededUI.class, new UiRecorder()));
        email.checkForEmail("no address");
        assertEquals(2006, nextPopup());
        email.checkForEmail(msisdn + "@example.org");
        assertEquals(112, nextPopup());
        email.checkForEmail(other + "@example.org");
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void snapshotCreatedIsListedThenRestored() throws Exception {
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        WebServiceServer.recordSync(msisdn, 7);
        final UiRecorder ui = new UiRecorder();
        SnapShotController snapshots = new SnapShotController(app, null, activity,
                UiRecorder.create(SnapShotController.ISnapShotUI.class, ui));
        waitFor(ui, "populateList");
        assertTrue(ui.calls.toString(), ui.calls.contains("populateList[null]"));

        snapshots.prepareSnapshotCreation();
        assertEquals(SnapShotController.REQUEST_CODE_CREATE_SNAP_SHOT, nextPopup());
        ui.calls.clear();
        snapshots.populateSnapShotList();
        waitFor(ui, "populateList");
        Intent list = WsHost.waitForBroadcast(SnapShotWebServiceManager.RESPONSE_CALL_WS, "getsnapshot");
        String[] ids = list.getStringArrayExtra("retparametersnapshotid");
        assertEquals(1, ids.length);
        assertEquals("[7]", Arrays.toString(list.getStringArrayExtra("retparametersnapshotcontacts")));
        assertEquals("[MANUAL]", Arrays.toString(list.getStringArrayExtra("retparametersnapshottype")));

        snapshots.onListItemClick(ids[0], list.getStringArrayExtra("retparametersnapshotdate")[0]);
        assertEquals(SnapShotController.REQUEST_CODE_CONFIRM_RESTORE_SNAPSHOT, nextPopup());
        snapshots.onActivityResult(SnapShotController.REQUEST_CODE_CONFIRM_RESTORE_SNAPSHOT, Activity.RESULT_OK, null);
        // the restore runs as a sync of the contacts in mode 201 (restore from the server)
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    // (the sync manager moves the one mode of a contacts sync into SYNC_SERVICE_MODE)
                    if (SyncManager.ACTION_START_SYNC.equals(sent.getAction())
                            && ("[201]".equals(Arrays.toString(sent.getIntArrayExtra(SyncManager.SYNC_SERVICE_MODES)))
                                    || sent.getIntExtra(SyncManager.SYNC_SERVICE_MODE, -1) == 201)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void reportSettingsSetAreReadBack() throws Exception {
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        VodafoneWebServiceManager.setReportSettings(app, 3, 3);
        WsHost.waitForBroadcast(VodafoneWebServiceManager.RESPONSE_CALL_WS, VodafoneWebServiceManager.CONNECTOR_SET_REPORTSETTINGS);

        VodafoneWebServiceManager.getReportSettings(app);
        assertTrue(WsHost.waitForBroadcast(VodafoneWebServiceManager.ACTION_CALL_RESULT, null)
                .getBooleanExtra("retparameterresult", false));
        assertEquals(3, ReportTools.getReportType(app, -1));
    }
}
