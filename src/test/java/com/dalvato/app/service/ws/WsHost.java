package com.dalvato.app.service.ws;

import android.app.Application;
import android.provider.Settings;

import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.ixvoza.stubs.AnalyticsServer;
import com.ixvoza.stubs.WebServiceServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: opens, as DeviceService does from servicefactory.xml, the service components that
 * the web-service flows use (the sync manager for its shared state, the two web-service managers),
 * with the stand-in servers started, and waits for the answers of their calls.
 */
public final class WsHost {

    private static final List<String> COMPONENTS = Arrays.asList("SyncManager", "VodafoneWebServiceManager",
            "SnapShotWebServiceManager");

    private WsHost() {
    }

    public static void open() throws Exception {
        WebServiceServer.start();
        AnalyticsServer.start();
        final Application app = RuntimeEnvironment.getApplication();
        // a phone has a device id; Robolectric's settings hold none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1d2e3f4a5b6c7d");
        IServiceManager manager = new IServiceManager() {
            public Object getContext() {
                return app;
            }

            public void debug(String text) {
            }

            public void warning(String text) {
            }

            public void error(String text) {
            }

            public void onStartComponent(Object intent, IServiceComponent component) {
            }

            public void startComponent(Object intent, IServiceComponent component) {
                component.onStart(intent);
            }

            public List loadConfig() {
                return null;
            }
        };
        DeviceServiceParserConfig config = new DeviceServiceParserConfig();
        config.loadAndParse(app.getResources());
        Map<String, ShareObject> shares = new HashMap<String, ShareObject>();
        for (Object o : config.getServiceComponents()) {
            ServiceParserConfig.TServiceComponentClass c = (ServiceParserConfig.TServiceComponentClass) o;
            if (COMPONENTS.contains(c._name)) {
                IServiceComponent component = (IServiceComponent) Class.forName(c._class).newInstance();
                component.onCreate(manager, c._parameters, shares);
                component.onStart(null);
                ShareObject share = component.getShareObject();
                if (share != null && share.getName() != null) {
                    shares.put(share.getName(), share);
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (the web services answer on other threads) */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
