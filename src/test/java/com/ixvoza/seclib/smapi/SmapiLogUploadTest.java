package com.ixvoza.seclib.smapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvoza.stubs.AnalyticsServer;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Usage events logged through SmapiLog are stored by SecLib and uploaded to the analytics server
 * of the configured environment, with the user's cr_id as subject.
 */
@RunWith(RobolectricTestRunner.class)
public class SmapiLogUploadTest {

    @Test
    public void clientEventIsStoredThenUploadedWithTheCrid() throws Exception {
        AnalyticsServer.start();
        Application app = RuntimeEnvironment.getApplication();
        int before = AnalyticsServer.getUploads().size();

        SmapiLog.initSecLib(app);
        SmapiLog.saveCrid(app, "crid-4711");
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("intent-referer", "test");
        SmapiLog.createClientLog("client-start", "client-welcome", "first-start", "client-welcome", true, payload);
        new SmapiLog().flush();

        List<AnalyticsServer.Upload> uploads = AnalyticsServer.getUploads();
        for (int i = 0; i < 100 && uploads.size() == before; i++) {
            Thread.sleep(100);
            uploads = AnalyticsServer.getUploads();
        }
        assertTrue("no upload", uploads.size() > before);
        AnalyticsServer.Upload upload = uploads.get(uploads.size() - 1);
        assertEquals("cr_id:crid-4711", upload.subject);
        assertTrue(upload.events, upload.events.contains("\"event-action\":\"client-start\""));
        assertTrue(upload.events, upload.events.contains("\"intent-referer\":\"test\""));
    }
}
