package com.dalvato.app.service.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dalvato.app.service.IRemoteVodafoneAddressBookService;
import com.ixvoza.addressbook.Host;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helper: the stand-ins and the app's service started, as the splash screen starts it, and a
 * wait for the answers of the web services, which come back on other threads.
 */
public final class WsHost {

    private WsHost() {
    }

    public static void open() throws Exception {
        Host.startStandIns();
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(IRemoteVodafoneAddressBookService.class.getName()).setPackage(app.getPackageName()));
        Host.settle();
    }

    /** Runs the app (main looper, services started) until the condition holds */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Host.settle();
        }
    }

    /** Waits for the last broadcast of the action (and of the connector, when one is named) that the app sent. */
    public static Intent waitForBroadcast(final String action, final String connector) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    if (action.equals(sent.getAction())
                            && (connector == null || connector.equals(sent.getStringExtra("connectorName")))) {
                        found[0] = sent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for the next activity (a popup) the screen starts for a result. */
    public static ShadowActivity.IntentForResult waitForPopup(Activity screen) throws Exception {
        final ShadowActivity shadow = shadowOf(screen);
        final ShadowActivity.IntentForResult[] popup = new ShadowActivity.IntentForResult[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                popup[0] = shadow.getNextStartedActivityForResult();
                return popup[0] != null;
            }
        });
        return popup[0];
    }
}
