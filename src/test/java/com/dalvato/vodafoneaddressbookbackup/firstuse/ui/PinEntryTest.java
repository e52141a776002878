package com.dalvato.vodafoneaddressbookbackup.firstuse.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixvoza.addressbook.R;
import com.dalvato.app.service.ws.controller.LoginFlowController;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The forgotten-password screen asks for the whole SMS code before it calls the server. */
@RunWith(RobolectricTestRunner.class)
public class PinEntryTest {

    @Test
    public void shortCodeShowsTheCodeMessage() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GenPwdOrOpcoCreateWizard.class)
                .putExtra(GenPwdOrOpcoCreateWizard.HEADER_TITLE, R.string.heading_forgot_password)
                .putExtra(GenPwdOrOpcoCreateWizard.HEADING, R.string.forget_password_txt)
                .putExtra(GenPwdOrOpcoCreateWizard.HEADING_MSISDN, "491701234567")
                .putExtra(GenPwdOrOpcoCreateWizard.REQUEST_CODE, LoginFlowController.REQUEST_CODE_GENERATE_PASSWORD_SCREEN);
        GenPwdOrOpcoCreateWizard screen = Robolectric.buildActivity(GenPwdOrOpcoCreateWizard.class, open).setup().get();
        ((EditText) screen.findViewById(R.id.pin1)).setText("4");
        ((EditText) screen.findViewById(R.id.pin2)).setText("7");
        ((EditText) screen.findViewById(R.id.pin3)).setText("1");
        screen.findViewById(R.id.one_button_next).performClick();

        Intent popup = shadowOf(screen).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(screen.getString(R.string.error_pin_not_valid), popup.getStringExtra(PopupActivity.INTENT_TEXT_STR));
    }
}
