package com.dalvato.app.service.ws.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvato.app.service.ws.WsHost;
import com.dalvato.app.service.ws.connector.SsoConnector;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.ixvoza.stubs.WebServiceServer;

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
 * The first-use, sign-up and log-in flows through their controllers, against the web-service
 * stand-in: each answer the controllers act on is computed by the stand-in from what was sent.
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
        SsoConnector.mBasicAuthLogin = null;
        new SplashScreenFlowController(app, activity, UiRecorder.create(SplashScreenFlowController.IFirstUseUI.class,
                new UiRecorder())).checkVersion("26202");
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SsoConnector.mBasicAuthLogin != null;
            }
        });
    }

    /** Number discovery on wifi (the number typed) or on the mobile network (the network's number) */
    private UiRecorder discover(String typedNumber) throws Exception {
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

    private UiRecorder signUp(String email, String password, String pin) throws Exception {
        UiRecorder ui = new UiRecorder();
        SignUpFlowController signUp = new SignUpFlowController(app, null,
                UiRecorder.create(SignUpFlowController.ISignupUI.class, ui), activity);
        signUp.onNextClick(email, password, password, pin, true);
        return ui;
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
    }

    @Test
    public void signUpWithTheSmsPinAfterAResend() throws Exception {
        onWifi();
        checkVersion();
        discover("0" + msisdn.substring(2));
        assertEquals(WelcomeFlowController.REQUEST_CODE_PIN_SEND, nextPopup());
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
}
