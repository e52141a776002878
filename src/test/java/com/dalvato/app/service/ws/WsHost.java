package com.dalvato.app.service.ws;

import android.app.Application;
import android.content.Intent;

import com.dalvato.app.service.IRemoteVodafoneAddressBookService;
import com.ixvoza.addressbook.Host;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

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
}
