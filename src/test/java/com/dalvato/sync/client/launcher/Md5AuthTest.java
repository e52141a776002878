package com.dalvato.sync.client.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BTransportParamsFactory;
import com.ixvoza.stubs.SyncMLServer;
import com.ixvoza.stubs.WebServiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A sync session with the MD5 credentials of OMA SyncML (the EnableAuthMD5 setting), against the
 * SyncML stand-in, which challenges with a nonce and checks the credential.
 */
@RunWith(RobolectricTestRunner.class)
public class Md5AuthTest {

    @Test
    public void sessionAuthenticatesWithMd5Credential() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d5a11ce5ed");
        SyncMLServer.start();
        String[] sync = WebServiceServer.addSubscriber("4915100000213");
        TVoxSyncAccount account = new TVoxSyncAccount(sync[0], sync[1], "http://127.0.0.1:18081/sync",
                "http://127.0.0.1:18081/sync", "./Address", false, true, false);
        account.Default = true;
        account.create(context);

        BSyncLauncher launcher = new BSyncLauncher(context, true, "AddressBook", "en", 2, null, null, false, 30000, false);
        BBasicTransportParams http = BTransportParamsFactory.create();
        http.setMaxSize(10000);
        http.setMaxSizeWifi(10000);
        http.setConnectionTimeout(30000);
        http.setConnectionTimeoutWifi(30000);
        http.setConnectionRetries(1);
        http.setMaxAuthAttempts(2);
        http.setLogin(account.Username);
        http.setPassword(account.Password);
        launcher.getSyncInfos().setHttpParams(http);
        int result = launcher.startSync(new int[0], new int[0], new Object[0], null, false, false, false, false,
                true, true, "WIFI", false, false, 10);
        assertEquals(0, result);
    }
}
