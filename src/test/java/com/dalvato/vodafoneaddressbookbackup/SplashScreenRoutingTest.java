package com.dalvato.vodafoneaddressbookbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixvoza.addressbook.R;
import com.dalvato.activity_ex.FactorySequencerActivity;
import com.dalvato.app.service.ws.controller.SplashScreenFlowController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Results of the screens the splash screen opens, as SplashScreenFlowController routes them: a
 * finished first-use or log-in sequence opens the main screen, anything else leaves the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenRoutingTest {

    private SplashScreen splash() {
        // Created only: the delayed start message of onCreate is then never run, so only the results below route.
        return Robolectric.buildActivity(SplashScreen.class).create().get();
    }

    private static Intent started(SplashScreen splash, Class<?> screen) {
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        assertEquals(request.intent, shadowOf(splash).getNextStartedActivity());
        return request.intent;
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
}
