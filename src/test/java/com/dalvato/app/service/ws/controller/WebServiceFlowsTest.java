package com.dalvato.app.service.ws.controller;

import static com.dalvato.app.service.ws.controller.UiRecorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.service.ReportScheduleManager;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.WsHost;
import com.dalvato.app.service.ws.connector.SsoConnector;
import com.dalvato.service.sync.Handset;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.MainActivity;
import com.dalvato.vodafoneaddressbookbackup.SettingsActivity;
import com.dalvato.vodafoneaddressbookbackup.SnapShotActivity;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.GenPwdOrOpcoCreateWizard;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SyncAccountStatusWizard;
import com.dalvato.vodafoneaddressbookbackup.tools.ReportTools;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;
import com.ixvoza.addressbook.Host;
import com.ixvoza.addressbook.R;
import com.ixvoza.stubs.SyncMLServer;
import com.ixvoza.stubs.WebServiceServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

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
    private String popupText;
    private final String msisdn = "49170" + (1000000 + new Random().nextInt(8999999));
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        WsHost.open();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int nextPopup() throws Exception {
        return popup(activity).requestCode;
    }

    /** The next popup the screen opens */
    private ShadowActivity.IntentForResult popup(Activity screen) throws Exception {
        ShadowActivity.IntentForResult popup = WsHost.waitForPopup(screen);
        popupText = popup.intent.getStringExtra(PopupActivity.INTENT_TEXT_STR);
        return popup;
    }

    /** A PIN other than the one the stand-in sent by SMS */
    private String wrongPin() {
        return String.format(Locale.ROOT, "%04d", (Integer.parseInt(WebServiceServer.getSentPin(msisdn)) + 1) % 10000);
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

    /** On wifi, the number discovered: the stand-in sends its PIN by SMS */
    private void codeSentOnWifi() throws Exception {
        onWifi();
        checkVersion();
        discover("0" + msisdn.substring(2));
        assertEquals(2, nextPopup()); // "code sent"
    }

    /** Signs the number up on wifi, with the PIN the stand-in sent by SMS */
    private void signUpOnWifi(String email, String password) throws Exception {
        codeSentOnWifi();
        UiRecorder ui = new UiRecorder();
        new SignUpFlowController(app, null, UiRecorder.create(SignUpFlowController.ISignupUI.class, ui), activity)
                .onNextClick(email, password, password, WebServiceServer.getSentPin(msisdn), true);
        waitFor(ui, "signupComplete");
    }

    @Test
    public void signedUpUserBacksUp() throws Exception {
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        // the wizard's last screen after the sign-up: "sync now"
        Intent end = backUp(Robolectric.buildActivity(SyncAccountStatusWizard.class).setup().get().findViewById(R.id.db_status_sync_now));
        assertTrue(end.getBooleanExtra(SyncManager.SYNC_OK, false));
    }

    @Test
    public void laterLeavesTheChangesToBackUpNow() throws Exception {
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        // the wizard's last screen: "later", and its popup "automatic backup is off"
        SyncAccountStatusWizard accounts = Robolectric.buildActivity(SyncAccountStatusWizard.class).setup().get();
        accounts.findViewById(R.id.db_status_sync_later).performClick();
        shadowOf(accounts).receiveResult(popup(accounts).intent, Activity.RESULT_OK, null);
        Host.settle();
        Handset.addContact(new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        ShadowSystemClock.advanceBy(Duration.ofSeconds(35));
        Host.settle();
        assertTrue(SyncMLServer.store("ab" + msisdn).isEmpty());

        backUp(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.start_sync));
        assertEquals(1, SyncMLServer.store("ab" + msisdn).size());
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
        codeSentOnWifi();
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
    public void wrongSmsCodeIsToldOnTheSignUpAndForgottenPasswordScreens() throws Exception {
        codeSentOnWifi();
        UiRecorder ui = new UiRecorder();
        SignUpFlowController signUp = new SignUpFlowController(app, null,
                UiRecorder.create(SignUpFlowController.ISignupUI.class, ui), activity);
        signUp.onNextClick(msisdn + "@example.org", "Secret12", "Secret12", wrongPin(), true);
        assertEquals(VodafoneWebServiceManager.ERROR_VODA_SVC2741013, nextPopup());
        signUp.onActivityResult(VodafoneWebServiceManager.ERROR_VODA_SVC2741013, Activity.RESULT_OK, null);
        assertFalse(ui.called("cancelExit"));
        signUp.onNextClick(msisdn + "@example.org", "Secret12", "Secret12", WebServiceServer.getSentPin(msisdn), true);
        waitFor(ui, "signupComplete");

        waitFor(discover("0" + msisdn.substring(2)), "goToLogin");
        LoginFlowController login = login(new UiRecorder());
        login.forgotPassword();
        assertEquals(LoginFlowController.REQUEST_CODE_SEND_PIN, nextPopup());
        login.onActivityResult(LoginFlowController.REQUEST_CODE_SEND_PIN, Activity.RESULT_OK, null);
        GenPwdOrOpcoCreateWizard forgotten = Robolectric.buildActivity(GenPwdOrOpcoCreateWizard.class,
                popup(activity).intent).setup().get();
        typePin(forgotten, wrongPin());
        assertEquals(VodafoneWebServiceManager.ERROR_VODA_SVC2741013, nextPopup());
        assertFalse(forgotten.isFinishing());
        assertEquals("Secret12", WebServiceServer.getPassword(msisdn));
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
            assertEquals("The email address, mobile number or password is not correct. Please try again.", popupText);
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
        codeSentOnWifi();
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
        codeSentOnWifi();
        LoginFlowController login = login(new UiRecorder());

        login.callCreateOpcoAccountApi(WebServiceServer.getSentPin(msisdn));
        assertEquals(LoginFlowController.REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS, nextPopup());
        assertNotNull(WebServiceServer.getPassword(msisdn));
    }

    @Test
    public void accountMadeOnTheOperatorsPortalOpensTheOperatorAccountScreen() throws Exception {
        WebServiceServer.createPortalAccount(msisdn, "Portal12");
        onWifi();
        checkVersion();
        waitFor(discover("0" + msisdn.substring(2)), "goToLogin");
        LoginFlowController login = login(new UiRecorder());

        login.clickOnSignUpLink();
        assertEquals(LoginFlowController.REQUEST_CODE_SEND_PIN, nextPopup());
        login.onActivityResult(LoginFlowController.REQUEST_CODE_SEND_PIN, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult screen = popup(activity);
        assertEquals(GenPwdOrOpcoCreateWizard.class.getName(), screen.intent.getComponent().getClassName());
        assertEquals(LoginFlowController.REQUEST_CODE_LAUNCH_CREATE_OPCO_SCREEN, screen.requestCode);

        // the SMS code typed on the screen: a wrong one is told, the right one gets a new password sent
        GenPwdOrOpcoCreateWizard opco = Robolectric.buildActivity(GenPwdOrOpcoCreateWizard.class, screen.intent).setup().get();
        typePin(opco, wrongPin());
        nextPopup();
        assertEquals("The code is not correct. Please check it and try again.", popupText);
        typePin(opco, WebServiceServer.getSentPin(msisdn));
        assertEquals(LoginFlowController.REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS, nextPopup());
        String password = WebServiceServer.getPassword(msisdn);
        assertFalse("Portal12".equals(password));
        login.onNextClick(password, true);
        assertEquals(LoginFlowController.REQUEST_CODE_EMAIL_MISSING, nextPopup()); // logged in; the portal account has no email
    }

    /** Types the PIN on the SMS-code screen and taps Next */
    private void typePin(GenPwdOrOpcoCreateWizard screen, String pin) {
        int[] fields = { R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4 };
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
        screen.findViewById(R.id.one_button_next).performClick();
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

    /** The backup's end, after a tap on the button that starts it */
    private Intent backUp(View button) throws Exception {
        shadowOf(app).clearBroadcastIntents();
        button.performClick();
        return WsHost.waitForBroadcast(SyncManager.ACTION_SYNC_TERMINATED, null);
    }

    private List<String> namesOnThePhone() {
        Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.DATA1},
                RawContacts.DELETED + "=0 AND " + Data.MIMETYPE + "=?", new String[] {StructuredName.CONTENT_ITEM_TYPE}, null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        Collections.sort(names);
        return names;
    }

    @Test
    public void snapshotRestoredBringsBackItsContactsAndTheReportCountsThem() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // a phone outside UTC
        signUpOnWifi(msisdn + "@example.org", "Secret12");
        Handset.addContact(new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        long bob = Handset.addContact(new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Bob"});
        backUp(Robolectric.buildActivity(SyncAccountStatusWizard.class).setup().get().findViewById(R.id.db_status_sync_now));

        SnapShotActivity screen = Robolectric.buildActivity(SnapShotActivity.class).setup().get();
        long created = System.currentTimeMillis();
        screen.findViewById(R.id.backup_snap).performClick();
        shadowOf(screen).receiveResult(popup(screen).intent, Activity.RESULT_OK, null); // "snapshot created"
        final ListView list = (ListView) screen.findViewById(R.id.listSnapshot);
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.snaphistorytext)).getText().toString().startsWith("2 "));
        String date = ((TextView) row.findViewById(R.id.snaphistorydate)).getText().toString();
        assertTrue(date, date.endsWith(" " + DateTools.getFormattedDate(created))
                || date.endsWith(" " + DateTools.getFormattedDate(System.currentTimeMillis())));

        app.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] {String.valueOf(bob)});
        Handset.addContact(new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Carol"});
        backUp(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.start_sync));
        assertEquals(Arrays.asList("Ada", "Carol"), namesOnThePhone());

        list.performItemClick(row, 0, 0);
        shadowOf(screen).receiveResult(popup(screen).intent, Activity.RESULT_OK, null); // "restore the snapshot of ...?"
        assertEquals(SnapShotController.REQUEST_CODE_RESTORE_SNAP_SHOT_FINISHED, popup(screen).requestCode);
        assertEquals(Arrays.asList("Ada", "Bob"), namesOnThePhone());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final TextView line = (TextView) settings.findViewById(R.id.snapshot_text_sub);
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return line.length() > 0;
            }
        });
        // the same time as the snapshot screen shows
        assertEquals(app.getString(R.string.settings_snapshot_text_last_snapshot_datetime) + " "
                + date.substring(app.getString(R.string.restore_snapshot).length() + 1) + " "
                + app.getString(R.string.settings_snapshot_manual_backup), line.getText().toString());
        settings.findViewById(R.id.settings_report_notification).performClick();
        WsHost.waitForBroadcast(VodafoneWebServiceManager.RESPONSE_CALL_WS, VodafoneWebServiceManager.CONNECTOR_SET_REPORTSETTINGS);
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(ReportScheduleManager.ACTION_REMINDER_ALARM)); // the report's alarm
        assertEquals(2, WsHost.waitForBroadcast(VodafoneWebServiceManager.RESPONSE_CALL_WS,
                VodafoneWebServiceManager.CONNECTOR_GET_REPORT).getIntExtra("retparameternbcontact", -1));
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
