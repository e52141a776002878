/*
 * Builds service components from the configuration list returned by the service manager,
 * instantiating each enabled class by reflection and keeping it in a map keyed by its configured
 * name. open must run first: for each component it calls onCreate, runs onUpgrade when the version
 * stored in preferences differs from getServiceVersion, optionally calls onStart, and collects its
 * ShareObject into a map that is also passed to every onCreate. It then saves the new version.
 * startComponent, startAllComponent and onBind look components up in that map, and close destroys
 * every component and empties it.
 */
package com.dalvato.service;

import android.content.Context;

import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceFactory {

    private final IServiceManager _ServiceManager;

    /**
     * Maps the configured service name to its live IServiceComponent; a second entry with the same
     * name replaces the first.
     */
    private Map _ServiceComponents;

    /**
     * Constructor.
     * 
     * @param a_ServiceManager
     */
    public ServiceFactory(IServiceManager a_ServiceManager) {
        _ServiceManager = a_ServiceManager;

        _ServiceComponents = new HashMap();
    }

    /**
     * Returns false only when the configuration list is null or empty, and true otherwise, even if
     * every entry was disabled or failed to instantiate.
     */
    public boolean open(Context a_Context) {
        boolean ret = false;

        // The cast requires loadConfig to return an ArrayList of TServiceComponentClass entries;
        // any other List type fails with ClassCastException.
        ArrayList serviceClasses = (ArrayList)_ServiceManager.loadConfig();

        Map shareObjectsMap = new HashMap();

        /* Get version. */
        int versionCode = PreferencesManager.getInt(a_Context, "coreservice",
                "versionCode", -1);

        // Holds each component's current version, compared with the stored one to decide on an
        // upgrade.
        int serviceVersion;

        // With no configured services nothing is created and the map stays empty.
        if (null != serviceClasses && serviceClasses.size() > 0) {
            ServiceParserConfig.TServiceComponentClass componentClass;
            IServiceComponent component;

            for (int i = 0; i < serviceClasses.size(); i++) {
                componentClass = (ServiceParserConfig.TServiceComponentClass)serviceClasses.get(i);

                _ServiceManager.debug("newComponent - onCreate, name = " + componentClass._name
                        + ", enable = " + componentClass._enable + ", class = " + componentClass._class
                        + ", autostart = " + componentClass._autoStart + ", parameters = " + componentClass._parameters);

                /* Test if the component is enabled. */
                if (componentClass._enable) {

                    /* Create service. */
                    component = newServiceComponent(componentClass._class);

                    /* test if the component is create correctly. */
                    if (null != component) {
                        // The preference key under which this service's last version is stored is
                        // the alias when one is given, otherwise the class name, so two services
                        // sharing a class can keep separate versions by using aliases.
                        String servicePrefKey;
                        
                        if (componentClass._alias != null) {
                            servicePrefKey = componentClass._alias;
                        } else {
                            servicePrefKey = componentClass._class;
                        }
                        
                        int serviceVersion_old = PreferencesManager.getInt(a_Context,
                                PreferencesManager.PREFS_SRV_NAME, servicePrefKey, -1);
                        
                        
                        // For example, a service with no stored version on a device whose core
                        // versionCode is 3 is treated as version 3; if neither is stored the old
                        // version stays -1, so onUpgrade(-1, v) is called.
                        if (serviceVersion_old == -1) {
                            // No version stored for the service, fall back to the core version.
                            serviceVersion_old = versionCode;
                        }

                        serviceVersion = component.getServiceVersion();
                        
                        /* Create the component. */
                        component.onCreate(_ServiceManager, componentClass._parameters,
                                shareObjectsMap);

                        // onUpgrade runs after onCreate, so the component already has its
                        // parameters and shared objects when it migrates; for example, stored 3
                        // and getServiceVersion 5 gives onUpgrade(3, 5).
                        if (serviceVersion_old != serviceVersion) {
                            // Upgrade the service.
                            component.onUpgrade(serviceVersion_old, serviceVersion);
                        }

                        /* Start the service. */
                        if (componentClass._autoStart) {
                            // Auto-start calls onStart directly with a null intent instead of
                            // going through the service manager's startComponent.
                            component.onStart(null);
                        }

                        /* get the shareObject. */
                        ShareObject shareObject = component.getShareObject();

                        /* test if the shareObject is correctly create. */
                        if (null != shareObject && shareObject.getName() != null
                                && null != shareObject.getShareObject()) {

                            // One map instance is passed to every onCreate in configuration order,
                            // so a component created later finds the share objects of earlier
                            // ones; a repeated name replaces the earlier entry.
                            shareObjectsMap.put(shareObject.getName(), shareObject);
                        }

                        // Disabled components and classes that failed to instantiate never reach
                        // this map, so later lookups by their name fail.
                        _ServiceComponents.put(componentClass._name, component);

                        if (serviceVersion_old != serviceVersion) {
                            // The new version is saved only after onCreate, onUpgrade and onStart
                            // return; if any of them throws, nothing is saved and the upgrade is
                            // attempted again on the next open.
                            PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_SRV_NAME,
                                    servicePrefKey, serviceVersion);
                        }
                    } else {
                        _ServiceManager.error("newComponent - impossible to create component" //$NON-NLS-1$
                                + " be sure that a default constructor exist in " + componentClass._name); //$NON-NLS-1$
                    }

                } else {
                    _ServiceManager.debug("component disable, name = " + componentClass._name); //$NON-NLS-1$
                }
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Close all service.
     */
    public void close() {
        // If an onDestroy throws, the remaining components are not destroyed and the map is not
        // cleared.
        if (_ServiceComponents != null) {
            Iterator iterator = (_ServiceComponents.values()).iterator();

            while (iterator.hasNext()) {
                IServiceComponent component = ((IServiceComponent)iterator.next());

                component.onDestroy();
            }
            // Clearing after the loop means that later startComponent or onBind calls find no
            // component until open runs again.
            _ServiceComponents.clear();
        }
    }

    /**
     * Create the component.
     * 
     * @param clazz The class name of the Service to create.
     * @return the service create or null value if error is occur.
     */
    private IServiceComponent newServiceComponent(String clazz) {
        // Needs a public no-argument constructor; reflection failures are logged as warnings and
        // give null. A class that does not implement IServiceComponent raises a ClassCastException
        // here, which is not caught and propagates out of open.
        IServiceComponent ret = null;
        try {
            ret = (IServiceComponent)Class.forName(clazz).newInstance();
        } catch (IllegalAccessException iae) {
            _ServiceManager.warning("IllegalAccessException" + " : " + iae.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (InstantiationException ie) {
            _ServiceManager.warning("InstantiationException" + " : " + ie.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (ClassNotFoundException cnfe) {
            _ServiceManager.warning("ClassNotFoundException" + " : " + cnfe.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ret;
    }

    /**
     * Returns true only when the named component exists and was not yet started, in which case the
     * start is delegated to the service manager; a null name, an unknown name or an already
     * started component all give false.
     */
    public boolean startComponent(Object intent, String serviceName) {
        boolean ret = false;

        _ServiceManager.debug("start component serviceName " + serviceName); //$NON-NLS-1$
        if (serviceName != null) {
            IServiceComponent component = (IServiceComponent)_ServiceComponents.get(serviceName);
            if (component == null) {
                _ServiceManager.error("start component serviceName not found" //$NON-NLS-1$
                        + serviceName);
            } else {
                if (!component.isStarted()) {
                    _ServiceManager.debug("start component " + component.getClass().getName()); //$NON-NLS-1$

                    _ServiceManager.startComponent(intent, component);
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Iterates in HashMap order, not configuration order, so components start in no defined
     * sequence.
     */
    public void startAllComponent(Object intent) {
        IServiceComponent component;

        Iterator iterator = _ServiceComponents.values().iterator();

        while (iterator.hasNext()) {
            component = (IServiceComponent)iterator.next();

            if (!component.isStarted()) {
                _ServiceManager.debug("start component " + component.getClass().getName()); //$NON-NLS-1$
                // The intent argument is passed on to every start here.
                _ServiceManager.startComponent(intent, component);
            }
        }
    }

    /**
     * On on bind receive from the application.
     * 
     * @param intent The intent.
     * @param serviceName The service name where the send the onBind(). This parameter is optional
     *        and if the target serviceName is null the intent is sent to each service until one
     *        returns a non-null object.
     * @return The object.
     */
    public Object onBind(Object intent, String serviceName) {
        // Returns null when the map is null, when no component answers the intent, or when the
        // named component is unknown.
        Object ret = null;

        if (_ServiceComponents != null) {
            _ServiceManager.debug("onBind component serviceName " + serviceName); //$NON-NLS-1$
            // Without a name the first component, in HashMap iteration order, that returns a
            // non-null object wins; the others are not asked.
            if (serviceName == null) {
                Iterator iterator = _ServiceComponents.values().iterator();

                IServiceComponent component;

                while (iterator.hasNext()) {
                    component = (IServiceComponent)iterator.next();
                    ret = component.onBind(intent);

                    if (null != ret) {
                        _ServiceManager.debug("onBind with component " //$NON-NLS-1$
                                + component.getClass().getName());
                        break;
                    }
                }
            } else {
                IServiceComponent component = (IServiceComponent)_ServiceComponents.get(serviceName);
                if (component == null) {
                    _ServiceManager.error("onBind component serviceName not found" //$NON-NLS-1$
                            + serviceName);
                } else {
                    // A named bind first starts a stopped component through onStartComponent,
                    // unlike startComponent, which uses the manager's startComponent, so that
                    // onBind reaches a started component.
                    if (!component.isStarted()) {
                        _ServiceManager.debug("start component " + component.getClass().getName()); //$NON-NLS-1$
                        _ServiceManager.onStartComponent(
                                intent, component);
                    }

                    ret = component.onBind(intent);
                }
            }
        }

        return ret;
    }
}
