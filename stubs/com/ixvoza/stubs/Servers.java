/*
 * Not a stand-in itself: the start shared by the stand-in servers of stubs/. It binds the
 * stand-in's port on 127.0.0.1 and serves it with the stand-in's handler; when a stand-in already
 * serves that port (started by another class loader, a Robolectric sandbox, or another process),
 * that one is used while it runs.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;

final class Servers {

    private Servers() {
    }

    /** The server started on the port, or null when another one already serves it */
    static HttpServer start(int port, HttpHandler handler) {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", handler);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                return server;
            } catch (BindException e) {
                try (Socket served = new Socket("127.0.0.1", port)) {
                    return null;
                } catch (IOException gone) {
                    // the port is still held by a server going away
                    if (attempt >= 50) {
                        throw new IllegalStateException("Port " + port + " busy", gone);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot serve on " + port, e);
            }
        }
    }
}
