package com.dalvato.app.service.ws.controller;

import com.dalvato.app.service.ws.WsHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: a screen interface of a controller that records the calls the controller makes */
final class UiRecorder implements InvocationHandler {

    final List<String> calls = new ArrayList<String>();

    static <T> T create(Class<T> ui, UiRecorder recorder) {
        return ui.cast(Proxy.newProxyInstance(ui.getClassLoader(), new Class<?>[] { ui }, recorder));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "UI";
        }
        calls.add(args == null ? method.getName() : method.getName() + Arrays.toString(args));
        return null;
    }

    synchronized boolean called(String name) {
        for (String call : calls) {
            if (call.equals(name) || call.startsWith(name + "[")) {
                return true;
            }
        }
        return false;
    }

    /** Runs the app until the controller has made the call */
    static void waitFor(final UiRecorder ui, final String call) throws Exception {
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ui.called(call);
            }
        });
    }
}
