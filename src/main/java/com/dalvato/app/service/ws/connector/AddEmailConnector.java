/*
 * Builds a form-encoded request that adds an email to an account, authenticated by a token, a
 * login, a password and an x-vox-key header. init takes the four field names from configuration,
 * and prepareCall takes the four values and the header value from Intent extras. buildBody joins
 * the fields into a URL-encoded body, and getCall adds the header and the connector name. Both
 * buildBody and getCall depend on fields set by init and prepareCall.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;

import java.net.URLEncoder;

/**
 * Connector used to add an email to the account
 */
public class AddEmailConnector extends AWsConnector {
    private static final String TAG = AddEmailConnector.class.getName() + " - ";

    private static final String X_VOX_KEY = "x-vox-key";
    private String mEmailParam;
    private String mLoginParam;
    private String mPasswordParam;
    private String mTokenParam;
    private String mEmailValue;
    private String mloginValue;
    private String mPasswordValue;
    private String mTokenValue;
    /**
     * Header value taken from the "xvoxkey" extra; unlike the other values it is never part of the
     * body.
     */
    private String mXVoxKey;

    /** {@inheritDoc} */
    @Override
    public void init(IParameter param, IParameter globaleParam) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init(param, globaleParam);
        mEmailParam = param.getP("email").getString("email");
        mLoginParam = param.getP("login").getString("login");
        mPasswordParam = param.getP("password").getString("password");
        mTokenParam = param.getP("token").getString("token");
    }

    @Override
    public void prepareCall(Intent intent) {
        super.prepareCall(intent);
        mEmailValue = intent.getStringExtra("email");
        mloginValue = intent.getStringExtra("login");
        mPasswordValue = intent.getStringExtra("password");
        mTokenValue = intent.getStringExtra("token");
        mXVoxKey = intent.getStringExtra("xvoxkey");
    }

    /** {@inheritDoc} */
    @Override
    public byte[] buildBody() {
        StringBuilder buf = new StringBuilder();
        buf.append(mEmailParam).append("=").append(URLEncoder.encode(mEmailValue));
        buf.append("&");
        buf.append(mTokenParam).append("=").append(URLEncoder.encode(mTokenValue));
        buf.append("&");
        buf.append(mLoginParam).append("=").append(URLEncoder.encode(mloginValue));
        buf.append("&");
        buf.append(mPasswordParam).append("=").append(URLEncoder.encode(mPasswordValue));
        return buf.toString().getBytes();
    }

    /** {@inheritDoc} */
    @Override
    public IWsCall getCall() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        // addHeader and setConnectorName both return the call, which lets them chain.
        IWsCall call = super.getCall().addHeader(X_VOX_KEY, mXVoxKey).setConnectorName(getClassName());
        return call;
    }

    /** {@inheritDoc} */
    @Override
    public String getContentType() {
        // Matches the name=value&... encoding that buildBody produces.
        return "application/x-www-form-urlencoded";
    }

    public String getClassName() {
        return this.getClass().getSimpleName();
    }

}
