package com.dalvato.vodafoneaddressbookbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixvoza.addressbook.R;
import com.dalvato.activity_ex.FactorySequencerActivity;
import com.dalvato.app.service.ws.WsHost;
import com.dalvato.app.service.ws.controller.SplashScreenFlowController;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.WebServiceServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Results of the screens the splash screen opens, as SplashScreenFlowController routes them: a
 * finished first-use or log-in sequence opens the main screen, anything else leaves the app. And
 * the screens the operator's version check opens from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenRoutingTest {

    private SplashScreen splash() {
        // Created only: the delayed start message of onCreate runs after the test, so only the results below route.
        return Robolectric.buildActivity(SplashScreen.class).create().get();
    }

    @After
    public void runTheDelayedStart() throws InterruptedException {
        // here, where no service answers, rather than in the next test
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(SplashScreen splash, Class<?> screen) {
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        assertEquals(request.intent, shadowOf(splash).getNextStartedActivity());
        return request.intent;
    }

    /** The splash screen started from the launcher, run until it opens a screen */
    private static SplashScreen launch() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        return splash;
    }

    private static void assertMainOpened(SplashScreen splash) {
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static void assertLeft(SplashScreen splash) {
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
    }

    @Test
    public void firstUseDoneOpensMainElseLeaves() {
        SplashScreen splash = splash();
        splash.goToFirstUse();
        shadowOf(splash).receiveResult(started(splash, FactorySequencerActivity.class), FactorySequencerActivity.REQUEST_FACTORY_DONE, null);
        assertMainOpened(splash);

        splash = splash();
        splash.goToFirstUse();
        shadowOf(splash).receiveResult(started(splash, FactorySequencerActivity.class), FactorySequencerActivity.REQUEST_FACTORY_CANCEL, null);
        assertLeft(splash);
    }

    @Test
    public void failedAutoLoginRunsItsOwnSequence() {
        SplashScreen splash = splash();
        splash.goToFailedLogin();
        Intent sequence = started(splash, FactorySequencerActivity.class);
        assertEquals(R.xml.auto_login_failed_factory, sequence.getIntExtra(FactorySequencerActivity.XML_RESSOURCE_ID, -1));
        shadowOf(splash).receiveResult(sequence, FactorySequencerActivity.REQUEST_FACTORY_DONE, null);
        assertMainOpened(splash);
    }

    @Test
    public void nonOperatorSimAndClosedRegistrationLeave() {
        SplashScreen splash = splash();
        splash.goToNonVf();
        shadowOf(splash).receiveResult(started(splash, NonVFActivity.class), Activity.RESULT_CANCELED, null);
        assertLeft(splash);

        splash = splash();
        splash.goToTagNoRegisterUser();
        Intent tag = started(splash, TagOpcoActivity.class);
        assertTrue(tag.getBooleanExtra(SplashScreen.NO_REGISTRATION, false));
        assertFalse(splash.isFinishing());
        shadowOf(splash).receiveResult(tag, SplashScreenFlowController.CANCEL_BUTTON, null);
        assertLeft(splash);
    }

    @Test
    public void versionCheckForcesAnUpdateOrClosesTheOperatorOrItsRegistration() throws Exception {
        Host.startStandIns();
        try {
            WebServiceServer.setVersionCheck("2.0", true, false, false);
            SplashScreen splash = launch();
            Intent update = started(splash, PopupActivity.class);
            assertEquals(splash.getString(R.string.update_critical_text, "A new version is available"),
                    update.getStringExtra(PopupActivity.INTENT_TEXT_STR));
            // the update is mandatory: declining it leaves the app
            shadowOf(splash).receiveResult(update, Activity.RESULT_CANCELED, null);
            assertLeft(splash);

            WebServiceServer.setVersionCheck("1.0", false, true, false);
            splash = launch();
            assertFalse(started(splash, TagOpcoActivity.class).hasExtra(SplashScreen.NO_REGISTRATION));

            WebServiceServer.setVersionCheck("1.0", false, false, true);
            splash = launch();
            Intent closed = started(splash, PopupActivity.class);
            assertEquals(splash.getString(R.string.closepopuptext), closed.getStringExtra(PopupActivity.INTENT_TEXT_STR));
            shadowOf(splash).receiveResult(closed, Activity.RESULT_OK, null);
            assertTrue(started(splash, TagOpcoActivity.class).getBooleanExtra(SplashScreen.NO_REGISTRATION, false));
        } finally {
            WebServiceServer.setVersionCheck("1.0", false, false, false);
        }
    }
}
