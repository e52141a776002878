package com.ixvoza.addressbook;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.provider.Settings;

import com.ixvoza.stubs.AnalyticsServer;
import com.ixvoza.stubs.ContactsProviderStub;
import com.ixvoza.stubs.OpcoListServer;
import com.ixvoza.stubs.SyncMLServer;
import com.ixvoza.stubs.WebServiceServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * What the phone does that Robolectric leaves to the test: the stand-ins of stubs/ (servers and the
 * contacts provider), and the services that the app starts, created once and handed each start.
 */
public final class Host {
    private static final long QUIET_MS = 300;
    /** How long the phone's sync manager waits after a local change before its upload sync. */
    private static final long LOCAL_SYNC_DELAY_MS = 30000;
    private static Application sApplication;
    private static int sStartId;
    private static final Map<String, Integer> sSyncRequests = new HashMap<>();
    private static int sChangesSeen;
    /** Authorities with a local change, and when their upload sync is due (SystemClock.elapsedRealtime). */
    private static final Map<String, Long> sLocalSyncs = new HashMap<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();

    private Host() {
    }

    /**
     * The stand-ins, and what a phone has and Robolectric's lacks: its ANDROID_ID, its SIM, and the
     * sync adapters and authenticators that the system lists (this app's own, from its manifest).
     */
    public static void startStandIns() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e68");
        SyncMLServer.start();
        WebServiceServer.start();
        OpcoListServer.start();
        AnalyticsServer.start();
        ContactsProviderStub.register();
        registerSyncAdapters();
        // a phone's auto-sync setting, on as phones come
        ContentResolver.setMasterSyncAutomatically(true);
        insertSim();
    }

    /** A phone with an operator's SIM in it (MCC 262, of the operators the web-service stand-in serves). */
    private static void insertSim() {
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSimOperator("26202");
        phone.setSimCountryIso("de");
        phone.setSimSerialNumber("89490200001234567890");
        phone.setNetworkOperator("26202");
        phone.setNetworkCountryIso("de");
    }

    /** As the phone does at install: the sync adapters and account authenticators the manifest declares. */
    private static void registerSyncAdapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ns = "http://schemas.android.com/apk/res/android";
        List<SyncAdapterType> types = new ArrayList<>();
        for (XmlResourceParser parser : metaData(app, "android.content.SyncAdapter")) {
            types.add(new SyncAdapterType(parser.getAttributeValue(ns, "contentAuthority"),
                    parser.getAttributeValue(ns, "accountType"),
                    !"false".equals(parser.getAttributeValue(ns, "userVisible")),
                    !"false".equals(parser.getAttributeValue(ns, "supportsUploading"))));
        }
        ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[0]));
        for (SyncAdapterType type : types) {
            app.getContentResolver().registerContentObserver(Uri.parse("content://" + type.authority), true,
                    new ContentObserver(null) {
                        @Override
                        public void onChange(boolean selfChange) {
                            noteLocalChanges(RuntimeEnvironment.getApplication());
                        }
                    });
        }
        for (XmlResourceParser parser : metaData(app, "android.accounts.AccountAuthenticator")) {
            shadowOf(AccountManager.get(app)).addAuthenticator(new AuthenticatorDescription(
                    parser.getAttributeValue(ns, "accountType"), app.getPackageName(),
                    parser.getAttributeResourceValue(ns, "label", 0), parser.getAttributeResourceValue(ns, "icon", 0),
                    parser.getAttributeResourceValue(ns, "smallIcon", 0), 0));
        }
    }

    private static List<XmlResourceParser> metaData(Application app, String action) throws Exception {
        List<XmlResourceParser> parsers = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            int xml = info.serviceInfo.metaData == null ? 0 : info.serviceInfo.metaData.getInt(action);
            if (xml != 0) {
                XmlResourceParser parser = app.getResources().getXml(xml);
                while (parser.next() != XmlPullParser.START_TAG) {
                }
                parsers.add(parser);
            }
        }
        return parsers;
    }

    /** Forgets what it held of the application of an earlier test. */
    private static synchronized void follow(Application app) {
        if (app != sApplication) {
            sApplication = app;
            sServices.clear();
            sSyncRequests.clear();
            sChangesSeen = 0;
            sLocalSyncs.clear();
        }
    }

    /**
     * Runs the main looper and each service started meanwhile, until nothing has been left to do for
     * a moment (work of the app's own threads, such as server calls, posts back to the main looper).
     */
    public static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        follow(app);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            boolean busy = !main.isIdle();
            main.idle();
            Intent intent = shadowOf(app).getNextStartedService();
            ResolveInfo info = intent == null ? null : app.getPackageManager().resolveService(intent, 0);
            if (info != null) {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                ServiceController<? extends Service> service = sServices.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    sServices.put(type, service);
                }
                service.withIntent(intent).startCommand(0, ++sStartId);
            }
            busy |= runRequestedSyncs(app);
            busy |= runLocalChangeSyncs(app);
            if (busy || intent != null) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(10);
            }
        }
    }

    /**
     * As the phone's sync manager: a sync requested (ContentResolver.requestSync) for an account of a
     * listed sync adapter binds that adapter's service and starts the sync there, once a request.
     */
    private static boolean runRequestedSyncs(Application app) throws Exception {
        boolean ran = false;
        SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType type : types == null ? new SyncAdapterType[0] : types) {
            for (Account account : AccountManager.get(app).getAccountsByType(type.accountType)) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, type.authority, false);
                String key = account + "/" + type.authority;
                Integer done = sSyncRequests.get(key);
                if (status == null || status.syncRequests <= (done == null ? 0 : done)) {
                    continue;
                }
                sSyncRequests.put(key, status.syncRequests);
                startSync(app, type.authority, account, status.syncExtras == null ? new Bundle() : new Bundle(status.syncExtras));
                ran = true;
            }
        }
        return ran;
    }

    /**
     * As the phone's sync manager, told by the system of each change that a provider reports with
     * sync-to-network (a write by other than a sync adapter): an upload sync of that authority
     * becomes due a while later, unless one is already due (the changes meanwhile join it).
     */
    private static synchronized void noteLocalChanges(Application app) {
        follow(app);
        long now = SystemClock.elapsedRealtime();
        // the app's threads add to this list too: a copy, where an entry not yet seen is null until later
        Object[] changes = shadowOf(app.getContentResolver()).getNotifiedUris().toArray();
        for (; sChangesSeen < changes.length && changes[sChangesSeen] != null; sChangesSeen++) {
            ShadowContentResolver.NotifiedUri change = (ShadowContentResolver.NotifiedUri) changes[sChangesSeen];
            if (change.syncToNetwork && !sLocalSyncs.containsKey(change.uri.getAuthority())) {
                sLocalSyncs.put(change.uri.getAuthority(), now + LOCAL_SYNC_DELAY_MS);
            }
        }
    }

    /**
     * As the phone's sync manager: a due upload sync runs in each uploading sync adapter of its
     * authority whose account syncs automatically.
     */
    private static boolean runLocalChangeSyncs(Application app) throws Exception {
        long now = SystemClock.elapsedRealtime();
        Map<String, Long> due;
        synchronized (Host.class) {
            due = new HashMap<>(sLocalSyncs);
            sLocalSyncs.values().removeIf(time -> time <= now);
        }
        boolean ran = false;
        SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType type : types == null ? new SyncAdapterType[0] : types) {
            Long time = due.get(type.authority);
            if (time == null || time > now || !type.supportsUploading()
                    || !ContentResolver.getMasterSyncAutomatically()) {
                continue;
            }
            for (Account account : AccountManager.get(app).getAccountsByType(type.accountType)) {
                if (ContentResolver.getSyncAutomatically(account, type.authority)) {
                    Bundle extras = new Bundle();
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
                    startSync(app, type.authority, account, extras);
                    ran = true;
                }
            }
        }
        return ran;
    }

    /** Binds the sync adapter's service, as the sync manager does, and starts the sync there. */
    private static void startSync(Application app, String authority, Account account, Bundle extras) throws Exception {
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        Class<? extends Service> serviceType = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        ServiceController<? extends Service> service = sServices.get(serviceType);
        if (service == null) {
            service = Robolectric.buildService(serviceType, bind).create();
            sServices.put(serviceType, service);
        }
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.get().onBind(bind));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        }, authority, account, extras);
        ShadowBinder.reset();
    }

    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> service = sServices.get(type);
        return service == null ? null : service.get();
    }
}
