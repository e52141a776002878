/*
 * Builds the form-encoded request that obtains a valid token, sending locale, MSISDN, an
 * email-needed flag and a current token, plus an x-vox-key header. init reads the four field names
 * from configuration, and prepareCall reads the values and the header from Intent extras.
 * buildBody joins the fields into a URL-encoded body, and getCall adds the header and the
 * connector name. Both builders rely on init and prepareCall having run.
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
 * Connector for prepare processus to get a valid token
 */
public class PrepareConnector extends AWsConnector {
    private static final String TAG = PrepareConnector.class.getSimpleName() + " - ";

    private static final String X_VOX_KEY = "x-vox-key";
    private String mTokenParam;
    private String mMsisdnParam;
    private String mEmailNeededParam;
    private String mLocaleParam;

    private String mMsisdnValue;
    /**
     * False when the "emailNeeded" extra is absent.
     */
    private boolean mEmailNeededValue;
    private String mTokenValue;
    private String mLocaleValue;
    /**
     * Taken from the "xvoxkey" extra and sent only as a header, never in the body.
     */
    private String mXVoxKey;

    @Override
    public void prepareCall(Intent intent) {
        super.prepareCall(intent);
        mTokenValue = intent.getStringExtra("token");
        mMsisdnValue = intent.getStringExtra("msisdn");
        mEmailNeededValue = intent.getBooleanExtra("emailNeeded", false);
        mLocaleValue = intent.getStringExtra("locale");
        mXVoxKey = intent.getStringExtra("xvoxkey");
    }

    @Override
    public void init(IParameter param, IParameter globaleParam) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init(param, globaleParam);

        mTokenParam = param.getP("token").getString(
                        "token");
        mMsisdnParam = param.getP("msisdn").getString(
                        "msisdn");
        mEmailNeededParam = param.getP("emailNeeded").getString(
                        "emailNeeded");
        mLocaleParam = param.getP("locale").getString(
                        "locale");
    }

    @Override
    public IWsCall getCall() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        IWsCall call = super.getCall().addHeader(X_VOX_KEY, mXVoxKey);
        call.setConnectorName(getClassName());
        return call;
    }

    @Override
    public byte[] buildBody() {
        StringBuilder buf = new StringBuilder();
        // Fields go in the fixed order locale, msisdn, emailNeeded, token, and only the values are
        // URL-encoded. The flag becomes the text "true" or "false": with the configured name
        // "emailNeeded" and no such extra, that field reads emailNeeded=false. The string values
        // must be non-null, since URLEncoder.encode throws NullPointerException on null.
        buf.append(mLocaleParam).append("=").append(URLEncoder.encode(mLocaleValue))
                .append("&").append(mMsisdnParam).append("=").append(URLEncoder.encode((mMsisdnValue)))
                .append("&").append(mEmailNeededParam).append("=")
                .append(URLEncoder.encode(new Boolean(mEmailNeededValue).toString()))
                .append("&").append(mTokenParam).append("=").append(URLEncoder.encode(mTokenValue));
        return buf.toString().getBytes();
    }

    @Override
    public String getContentType() {
        // Matches the name=value&... body from buildBody.
        return "application/x-www-form-urlencoded";
    }

    public String getClassName() {
        return this.getClass().getSimpleName();
    }
}
