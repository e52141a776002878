/*
 * Builds the SSO auto-provisioning request for an individual identified by an MSISDN, with a PIN
 * as the security token. init reads the "username" and "pin" names, and prepareCall reads the
 * MSISDN, PIN and id from Intent extras. buildBody wraps the MSISDN and the fixed service name in
 * XML. getCall adds the security token headers to the call from SsoConnector.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.IWsCall;

/**
 * Connector for auto-provisioning processus for OPCO.
 * Used to do SSO
 */
public class OpcoAccountConnector extends SsoConnector {
    private static final String TAG = OpcoAccountConnector.class.getSimpleName() + " - ";
    private static final String X_VOX_KEY = "x-vox-key";
    private static final String SERVICE_PARAM = "service";
    private static final String SERVICE_VALUE = "CONTACTS";
    private static final String SECURITY_TOKEN_VALUE = "vf-gig-security-token-value";
    private static final String SECURITY_TOKEN_TYPE = "vf-gig-security-token-type";
    private static final String PIN_PARAM = "PIN";
    protected static final String SERVICE_ID_VALUE = "/lifecycle/individual";
    protected static final String PARAM_SERVICE_ID = "vf-gig-ti-service-id";
    private String mMsisdnParam;
    private String mPinParam;

    private String mMsisdnValue;
    /**
     * Null when the "pin" extra is absent.
     */
    private String mPinValue;
    private String midValue;
    private String url;

    /** {@inheritDoc} */
    @Override
    public void init(IParameter param, IParameter globaleParam) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init(param, globaleParam);

        mMsisdnParam = param.getP("username")
                        .getString("username");
        mPinParam = param.getP("pin").getString("pin");
    }

    /** {@inheritDoc} */
    @Override
    public void prepareCall(Intent intent) {
        super.prepareCall(intent);
        mMsisdnValue = intent.getStringExtra("identifier");
        mPinValue = intent.getStringExtra("pin");
        midValue = intent.getStringExtra("id");
    }

    /** {@inheritDoc} */
    @Override
    public byte[] buildBody() {
        StringBuilder buf = new StringBuilder();
        // The MSISDN is nested in two msisdn element pairs, followed by the fixed service name.
        // For identifier "123" the body is
        // <individual><msisdns><msisdn><msisdn>123</msisdn></msisdn></msisdns><services><service><name>CONTACTS</name></service></services></individual>.
        buf.append("<individual>")
           .append("<msisdns><msisdn>")
           .append("<msisdn>")
           .append(mMsisdnValue)
           .append("</msisdn>")
           .append("</msisdn></msisdns>")
           .append("<services>")
           .append("<service><name>")
           .append(SERVICE_VALUE)
           .append("</name></service>")
           .append("</services>")
           .append("</individual>");
        return buf.toString().getBytes();
    }

    /** {@inheritDoc} */
    @Override
    public IWsCall getCall() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }

        IWsCall call = super.getCall();

        // The token type header is added on every call, even without a PIN; only the value header
        // depends on the PIN. An empty PIN therefore yields a request that declares a PIN token
        // type but carries no token value.
        call.addHeader(SECURITY_TOKEN_TYPE, PIN_PARAM);

        if (mPinValue != null && !TextUtils.isEmpty(mPinValue)) {
            call.addHeader(SECURITY_TOKEN_VALUE, mPinValue);
        }
        call.setConnectorName(getClassName());
        return call;
    }

    /** {@inheritDoc} */
    @Override
    public String getContentType() {
        // Matches the XML body from buildBody.
        return "application/xml";
    }

    /**
     * The runtime simple class name, which getCall stores as the connector name.
     */
    public String getClassName() {
        return this.getClass().getSimpleName();
    }


}
