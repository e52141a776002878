/*
 * Builds the account reset call, which carries a single email parameter. init takes the parameter
 * name from the connector configuration and prepareCall takes the value from the Intent's "email"
 * extra. getCall then adds that pair to the call from the superclass, so it must run after both.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;
import com.dalvato.service.webservice.SimpleParameter;

/**
 * Connector used to reset AB account
 */
public class AbResetConnector extends AWsConnector {
    private static final String TAG = AbResetConnector.class.getSimpleName() + " - ";

    private String mEmailParam;
    private String mEmailValue;

    /** {@inheritDoc} */
    @Override
    public void init(IParameter param, IParameter globalParam) {
        if (AppConfig.DEBUG) {
            android.util.Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
        super.init(param, globalParam);

        // Read once per connector; the same name serves every later request.
        mEmailParam = param.getP("email").getString("email");
    }

    /** {@inheritDoc} */
    @Override
    public void prepareCall(Intent intent) {
        if (AppConfig.DEBUG) {
            android.util.Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
        }
        super.prepareCall(intent);

        // A missing extra leaves the value null, and getCall passes that null on unchanged.
        mEmailValue = intent.getStringExtra("email");
    }

    /** {@inheritDoc} */
    @Override
    public IWsCall getCall() {
        if (AppConfig.DEBUG) {
            android.util.Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }
        IWsCall call = super.getCall().addParameter(SimpleParameter.get(mEmailParam, mEmailValue));
        return call;
    }
}
