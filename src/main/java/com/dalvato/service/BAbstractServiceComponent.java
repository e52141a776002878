/*
 * Gives service components default lifecycle behavior: the parameter-block form of onCreate
 * flattens the configuration into a name-to-value map and passes it to the map form, which is
 * empty here so subclasses can override it. The other hooks report started and return null for
 * shared objects, database components and bindings, plus a fixed service version.
 */
package com.dalvato.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BAbstractServiceComponent implements IServiceComponent {
	
	protected static final int DEFAULT_SERVICE_VERSION = 5000;
	
	public void onCreate(final IServiceManager a_ServiceManager,
            final Map a_ConfigParams, Map a_ShareObjects) {
		//Do nothing
	}

	/**
	 * Each parameter is a map of its own, and only its "value" entry is kept. Parameters with no
	 * map or no value are dropped. A null block reaches the map form as null, not as an empty map.
	 */
	public void onCreate(final IServiceManager a_ServiceManager,
            final ServiceParserConfig.TServiceParameters a_ConfigParams, final Map a_ShareObjects) {
		// Flatten each parameter to its "value" entry
		Map configParams = null;
        if (a_ConfigParams != null) {
            configParams = new HashMap(a_ConfigParams._parameters.size());
            for (Iterator it = a_ConfigParams._parameters.keySet()
                    .iterator(); it.hasNext();) {
                final String name = (String) it.next();
                final Map value = (Map) a_ConfigParams._parameters
                        .get(name);
                if ((value != null) && (value.get("value") != null))
                    configParams.put(name, value.get("value"));
            }
        }
        onCreate(a_ServiceManager, configParams, a_ShareObjects);
	}

	public void onStart(Object a_Context) {
		//Do nothing
	}
	
	public boolean isStarted() {
		return true;
	}

	public ShareObject getShareObject() {
		//Do nothing
		return null;
	}

	public List getDatabaseComponents() {
		//Do nothing
		return null;
	}

	public int getServiceVersion() {
		return DEFAULT_SERVICE_VERSION;
	}

	public Object onBind(Object a_Intent) {
		//Do nothing
		return null;
	}

}
