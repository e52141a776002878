package com.ixvoza.addressbook.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvoza.stubs.OpcoListServer;
import com.ixvoza.addressbook.provider.ContactsProvider;
import com.ixvoza.addressbook.provider.Tables;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

/** The operator list in ContactsProvider: loaded from the asset at start, refreshed from the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private JSONObject asset() throws Exception {
        try (InputStream in = app.getAssets().open("enabled_opcos.json")) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static Set<String> opcos(JSONObject list) {
        Set<String> set = new TreeSet<>();
        JSONArray array = list.optJSONArray("enabled_opcos");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            set.add(o.optString("mcc") + "/" + o.optString("mnc") + "/" + o.optString("country") + "/" + o.optString("name"));
        }
        return set;
    }

    private Set<String> provider() {
        Set<String> set = new TreeSet<>();
        try (Cursor c = app.getContentResolver().query(ContactsProvider.OPCO_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                set.add(column(c, Tables.Opco.MCC) + "/" + column(c, Tables.Opco.MNC) + "/" + column(c, Tables.Opco.COUNTRY) + "/" + column(c, Tables.Opco.NAME));
            }
        }
        return set;
    }

    /** A column's text, "" when it holds none (as optString gives for a missing field). */
    private static String column(Cursor c, String name) {
        String value = c.getString(c.getColumnIndexOrThrow(name));
        return value == null ? "" : value;
    }

    private static void serve(JSONObject list) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + OpcoListServer.PORT + "/").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(list.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @After
    public void serveAssetAgain() throws Exception {
        OpcoListServer.start();
        serve(asset());
    }

    @Test
    public void listLoadedFromAssetsAtStart() throws Exception {
        assertEquals(opcos(asset()), provider());
    }

    @Test
    public void listRefreshedFromServerNotifiesNewlyEnabledOperator() throws Exception {
        OpcoListServer.start();
        JSONObject served = new JSONObject().put("enabled_opcos", new JSONArray()
                .put(new JSONObject().put("name", "Test operator").put("country", "xx").put("mcc", "999").put("mnc", "042"))
                // an entry without an mnc takes none from the entry before it
                .put(new JSONObject().put("name", "Other operator").put("country", "yy").put("mcc", "998")));
        serve(served);
        assertNotEquals(opcos(served), provider());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("99942");

        ContactsService.requestNetworkLoadEnableOpco(app);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ContactsService.class, intent).create().startCommand(0, 1);
        // The request runs on the service's and Volley's threads; the answer comes back on the main looper.
        Instant deadline = Instant.now().plusSeconds(30);
        while (!opcos(served).equals(provider()) && Instant.now().isBefore(deadline)) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(opcos(served), provider());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
