/*
 * Builds the SSO request that creates a credential for an individual identified by an MSISDN.
 * prepareCall takes the MSISDN, an optional PIN and an id from the Intent. buildBody places the
 * MSISDN and the fixed service name in an XML document, and getUrlPostString supplies the id-based
 * path for SsoConnector. getCall adds PIN security headers when a PIN is given.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.IWsCall;

/** Connector used to generate a password */
public class GenratePasswordConnector extends SsoConnector {
    private static final String TAG = GenratePasswordConnector.class.getName() + " - ";
    private static final String X_VOX_KEY = "x-vox-key";
    private static final String SERVICE_PARAM = "service";
    private static final String SERVICE_VALUE = "CONTACTS";
    private static final String SECURITY_TOKEN_VALUE = "vf-gig-security-token-value";
    private static final String SECURITY_TOKEN_TYPE = "vf-gig-security-token-type";
    private static final String PIN_PARAM = "PIN";
    protected static final String SERVICE_ID_VALUE = "/lifecycle/individual";
    protected static final String PARAM_SERVICE_ID = "vf-gig-ti-service-id";

    private String mMsisdnParam;
    private String mMsisdnValue;
    /**
     * PIN from the "pin" extra; null or empty means no PIN headers are sent.
     */
    private String mPinValue;
    private String midValue;

    @Override
    public void init(IParameter param, IParameter globaleParam) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init(param, globaleParam);

        mMsisdnParam = param.getP("username")
                        .getString("username");
    }

    @Override
    public void prepareCall(Intent intent) {
        super.prepareCall(intent);
        mMsisdnValue = intent.getStringExtra("identifier");
        mPinValue = intent.getStringExtra("pin");
        midValue = intent.getStringExtra("id");
    }

    @Override
    public byte[] buildBody() {
        StringBuilder buf = new StringBuilder();
        // The MSISDN sits between msisdn tags nested inside another msisdn pair, followed by the
        // fixed service name. For identifier "123" the body is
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

    /**
     * Used to get the request URL @see SsoConnector
     */
    @Override
    public String getUrlPostString() {
        // The path is built from the "id" extra; id "42" gives "42/credential/".
        String url = midValue + "/credential/";
        return url;
    }

    @Override
    public IWsCall getCall() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }

        IWsCall call = super.getCall();

        // The token type and token value headers are added together, only for a non-empty PIN;
        // without one the call carries neither.
        if (mPinValue != null && !TextUtils.isEmpty(mPinValue)) {
            call.addHeader(SECURITY_TOKEN_TYPE, PIN_PARAM);
            call.addHeader(SECURITY_TOKEN_VALUE, mPinValue);
        }
        call.setConnectorName(getClassName());
        return call;
    }

    @Override
    public String getContentType() {
        // Matches the XML body from buildBody.
        return "application/xml";
    }

    public String getClassName() {
        return this.getClass().getSimpleName();
    }

}
