/*
 * Host that ServiceFactory relies on for the context, debug, warning and error logging, starting
 * components, and loading the list of configured service classes.
 */
package com.dalvato.service;

import java.util.List;

public interface IServiceManager {

    public Object getContext();

    public void debug(String text);

    public void warning(String text);

    public void error(String text);

    public void onStartComponent(Object intent, IServiceComponent component);

    public void startComponent(Object intent, IServiceComponent component);

    public List loadConfig();
}
