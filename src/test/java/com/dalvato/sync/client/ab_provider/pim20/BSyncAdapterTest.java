package com.dalvato.sync.client.ab_provider.pim20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;

import com.dalvato.app.service.VodafoneAdressBookService;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.ab_provider.SyncAdapterFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.ContactsProviderStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Android account and sync adapter of the backup app. */
@RunWith(RobolectricTestRunner.class)
public class BSyncAdapterTest {
    private static final String TYPE = "com.dalvato.vodafoneaddressbookbackup.voxsyncadapter";

    private final CountDownLatch mSyncStarted = new CountDownLatch(1);
    private String mSyncAuthority;
    private Context mContext;
    private ISyncAdapterInterfaces mAdapter;

    @Before
    public void setUp() {
        ContactsProviderStub.register();
        mContext = RuntimeEnvironment.getApplication();
        mAdapter = SyncAdapterFactory.getInstance(mContext, new IABSyncLauncher() {
            @Override
            public void startSync(String a_Authority, Bundle a_Extras) {
                mSyncAuthority = a_Authority;
                mSyncStarted.countDown();
            }

            @Override
            public int stopSync() {
                return 0;
            }
        }, false);
    }

    @Test
    public void serviceStartAddsTheSyncAccountOnce() throws Exception {
        Host.startStandIns();
        // the app's service creates and starts SyncManager, which opens the sync adapter
        Robolectric.buildService(VodafoneAdressBookService.class).create();
        assertEquals(1, AccountManager.get(mContext).getAccountsByType(TYPE).length);
        // opened again at the next start of the service
        SyncAdapterFactory.getInstance(mContext, null, false).open(mContext);

        Account[] accounts = AccountManager.get(mContext).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        // contacts of the account without a group are shown
        Cursor c = mContext.getContentResolver().query(ContactsContract.Settings.CONTENT_URI,
                new String[] { ContactsContract.Settings.UNGROUPED_VISIBLE },
                ContactsContract.Settings.ACCOUNT_NAME + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?",
                new String[] { accounts[0].name, TYPE }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void systemStartedSyncReachesTheLauncher() throws Exception {
        mAdapter.open(mContext);
        Account account = AccountManager.get(mContext).getAccountsByType(TYPE)[0];
        ISyncAdapter binder = ISyncAdapter.Stub.asInterface(
                mAdapter.getBinder(new Intent("android.content.SyncAdapter")));
        // the system's sync manager calls the adapter
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        binder.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        assertTrue(mSyncStarted.await(10, TimeUnit.SECONDS));
        assertEquals(ContactsContract.AUTHORITY, mSyncAuthority);
    }

    @Test
    public void addingTheAccountFromSettingsOpensLoginActivity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // the app's provider starts on the main thread, as when the app is launched
        TVoxSyncAccount.getDefault(mContext, 1);
        final Bundle[] result = new Bundle[1];
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                mAdapter.getBinder(new Intent("android.accounts.AccountAuthenticator")));
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, TYPE, null, null, new Bundle());
        Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // the login task adds the account in the background, then closes the activity
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
        assertEquals(1, AccountManager.get(mContext).getAccountsByType(TYPE).length);
    }

    @Test
    public void loginDoneWhileTheUserIsAwayClosesTheActivityOnReturn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        TVoxSyncAccount.getDefault(mContext, 1);
        final List<Runnable> tasks = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup().pause();
        // the login task ends while the user is on another screen
        tasks.get(0).run();
        ShadowLooper.idleMainLooper();
        login.resume();
        assertTrue(login.get().isFinishing());
        assertEquals(1, AccountManager.get(mContext).getAccountsByType(TYPE).length);
    }
}
