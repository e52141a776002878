package com.ixvoza.seclib.smapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.WsHost;
import com.ixvoza.stubs.AnalyticsServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The usage event of a web-service call, as the app's service makes the call and SecLib uploads
 * the event: the request body travels with the credentials masked, and the report type asked
 * for is told.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallEventsTest {

    @Test
    public void reportSettingsEventMasksThePasswordAndTellsTheReportType() throws Exception {
        AnalyticsServer.start();
        WsHost.open();
        Application app = RuntimeEnvironment.getApplication();
        SmapiLog.initSecLib(app);
        SmapiLog.saveCrid(app, "crid-0815");

        VodafoneWebServiceManager.setReportSettings(app, "ab4917012345", "Secret99", 3, 3);
        WsHost.waitFor(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        new SmapiLog().flush();
        String events = null;
        for (int i = 0; i < 100 && events == null; i++) {
            Thread.sleep(100);
            List<AnalyticsServer.Upload> uploads = AnalyticsServer.getUploads();
            for (AnalyticsServer.Upload upload : uploads) {
                if (upload.events.contains("vrpsetReportSettings")) {
                    events = upload.events;
                }
            }
        }
        assertTrue("no event", events != null);
        assertTrue(events, events.contains("reportType=NOTIF"));
        assertFalse(events, events.contains("Secret99"));
        assertTrue(events, events.contains("\"report-type\":\"ON\""));
    }
}
