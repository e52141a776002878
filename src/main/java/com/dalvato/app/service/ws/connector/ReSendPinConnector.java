/*
 * Sends a resend-PIN request as a form-encoded body holding a language and a token. init reads the
 * wire names of both fields from the connector configuration, and prepareCall reads their values
 * from the Intent extras "language" and "token". buildBody then joins names and values, so both
 * methods must have run before it. getCall only tags the base call with the class's simple name.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;

import java.net.URLEncoder;

public class ReSendPinConnector extends AWsConnector {

    private static final String TAG = ReSendPinConnector.class.getSimpleName() + " - ";

    /**
     * Field names sent on the wire, set in init; the matching value fields come from the Intent in
     * prepareCall.
     */
    private String mTokenParam;
    private String mToken;
    private String mLanguage;
    private String mLanguageParam;

    @Override
    public void prepareCall(Intent intent) {
        super.prepareCall(intent);
        mToken = intent.getStringExtra("token");
        mLanguage = intent.getStringExtra("language");
    }

    @Override
    public void init(IParameter connector, IParameter ws) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
        super.init(connector, ws);
        mTokenParam = connector.getP("token").getString("token");
        mLanguageParam = connector.getP("language").getString(
                "language");
    }

    @Override
    public IWsCall getCall() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }
        final IWsCall call = super.getCall().setConnectorName(getClassName());

        return call;
    }

    @Override
    public byte[] buildBody() {

        final StringBuilder builder = new StringBuilder();

        // Language goes first, then token, e.g. "lang=en&tok=abc" for configured names lang and
        // tok. The one-argument URLEncoder.encode uses the platform default charset and throws
        // NullPointerException if the extra was missing.
        builder.append(mLanguageParam).append("=").append(URLEncoder.encode(mLanguage));

        builder.append("&");

        builder.append(mTokenParam).append("=").append(URLEncoder.encode(mToken));

        // getBytes also uses the platform default charset.
        return builder.toString().getBytes();
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    public String getClassName() {
        return this.getClass().getSimpleName();
    }

}
