package com.dalvato.activity_ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.LoginWizard;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SignUpWizard;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SyncAccountStatusWizard;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.WelcomeWizard;
import com.ixvoza.addressbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The first-use sequences of activityfactory.xml and auto_login_failed_factory.xml, as
 * FactorySequencerActivity runs them from the result codes the wizards return.
 */
@RunWith(RobolectricTestRunner.class)
public class FactorySequencerActivityTest {

    private static Intent step(ShadowActivity a_Sequencer, Class<?> a_Expected) {
        Intent started = a_Sequencer.getNextStartedActivityForResult().intent;
        assertEquals(a_Expected.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void firstUseRoutesBetweenTheWizards() {
        FactorySequencerActivity sequencer = Robolectric.buildActivity(FactorySequencerActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(sequencer);
        Intent welcome = step(shadow, WelcomeWizard.class);
        shadow.receiveResult(welcome, FactorySequencerActivity.REQUEST_NEXT4, new Intent());
        Intent signUp = step(shadow, SignUpWizard.class);
        // account already there: log in
        shadow.receiveResult(signUp, FactorySequencerActivity.REQUEST_NEXT2, new Intent());
        Intent login = step(shadow, LoginWizard.class);
        // back goes to the welcome screen, not to the step before in the list
        shadow.receiveResult(login, FactorySequencerActivity.REQUEST_PREV, new Intent());
        welcome = step(shadow, WelcomeWizard.class);
        shadow.receiveResult(welcome, FactorySequencerActivity.REQUEST_NEXT5, new Intent());
        Intent accounts = step(shadow, SyncAccountStatusWizard.class);
        shadow.receiveResult(accounts, FactorySequencerActivity.REQUEST_NEXT, new Intent());
        assertTrue(sequencer.isFinishing());
        assertEquals(FactorySequencerActivity.REQUEST_FACTORY_DONE, shadow.getResultCode());
    }

    @Test
    public void autoLoginFailedEndsAfterLoginOrLeavesOnBack() {
        Intent intent = new Intent().putExtra(FactorySequencerActivity.XML_RESSOURCE_ID, R.xml.auto_login_failed_factory);
        FactorySequencerActivity sequencer = Robolectric.buildActivity(FactorySequencerActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(sequencer);
        shadow.receiveResult(step(shadow, LoginWizard.class), FactorySequencerActivity.REQUEST_NEXT, new Intent());
        assertEquals(FactorySequencerActivity.REQUEST_FACTORY_DONE, shadow.getResultCode());

        sequencer = Robolectric.buildActivity(FactorySequencerActivity.class, intent).setup().get();
        shadow = shadowOf(sequencer);
        shadow.receiveResult(step(shadow, LoginWizard.class), Activity.RESULT_CANCELED, new Intent());
        assertTrue(sequencer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }
}
