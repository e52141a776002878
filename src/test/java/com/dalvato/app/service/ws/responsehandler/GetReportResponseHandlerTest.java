package com.dalvato.app.service.ws.responsehandler;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The last backup date of the report, as the server sends it (ISO 8601, UTC, milliseconds).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GetReportResponseHandlerTest {

    @Test
    public void lastSyncDateIsReadAsUtcTime() {
        // the phone's own time zone plays no part
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            GetReportResponseHandler handler = new GetReportResponseHandler();
            handler.init();
            handler.handleInput("<?xml version=\"1.0\" encoding=\"UTF-8\"?><report><result>0</result>"
                    + "<nbContacts>12</nbContacts><lastSyncDate>2001-07-04T12:08:56.235Z</lastSyncDate></report>");
            Intent response = new Intent();
            handler.fillResponse(response);
            assertEquals(12, response.getIntExtra("retparameternbcontact", -1));
            assertEquals(994248536235L, response.getLongExtra("retparameterlastsyncdate", 0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
