/*
 * Builds the snapshot retrieval call, taking everything from WSActiontAuthConnector and only
 * tagging the call with this class's simple name.
 */
package com.dalvato.app.service.ws.connector;

import com.dalvato.service.webservice.IWsCall;
import com.dalvato.service.webservice.WSActiontAuthConnector;

/** Connector used to get Snapshot */
public class GetSnapShotConnector extends WSActiontAuthConnector {
    private static final String TAG = GetSnapShotConnector.class.getSimpleName() + " - ";

    @Override
    public IWsCall getCall() {
        IWsCall call = super.getCall();
        // The name comes from the runtime class, so a subclass would be tagged with its own name.
        call.setConnectorName(getClassName());
        return call;
    }

    public String getClassName() {
        return getClass().getSimpleName();
    }
}
