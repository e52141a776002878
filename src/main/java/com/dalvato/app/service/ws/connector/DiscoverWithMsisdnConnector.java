/*
 * Extends the no-MSISDN discover call with headers for MSISDN, language and Wi-Fi state, and
 * declares an XML content type. init reads the three header names from configuration, and
 * prepareCall reads the values from the Intent. getCall then adds the headers to the call built by
 * the parent.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;

import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.IWsCall;

/**
 * Discover call sending MSISDN, language and wifi state in headers
 */
public class DiscoverWithMsisdnConnector extends DiscoverNoMsisdnConnector {
    private static final String TAG = DiscoverWithMsisdnConnector.class.getSimpleName() + " - ";

    private String mMsisdnParam;
    private String mLanguageParam;
    private String mWifiParam;

    private String mMsisdnValue;
    private String mLanguageValue;
    /**
     * Defaults to false when the "wifi" extra is absent.
     */
    private boolean mIsWifi;

    @Override
    public void init(IParameter param, IParameter globaleParam) {
        super.init(param, globaleParam);

        mMsisdnParam = param.getP("x-global-msisdn")
                        .getString("x-global-msisdn");
        mLanguageParam = param.getP("x-language")
                        .getString("x-language");
        mWifiParam = param.getP("x-wifi")
                        .getString("x-wifi");
    }

    @Override
    public void prepareCall(Intent intent) {
        super.prepareCall(intent);
        mMsisdnValue = intent.getStringExtra("msisdn");
        mLanguageValue = intent.getStringExtra("language");
        mIsWifi = intent.getBooleanExtra("wifi", false);
    }

    @Override
    public IWsCall getCall() {
        IWsCall call = super.getCall();

        if (mIsWifi) {
            // Add MSISDN in header only if it is a wifi request
            call.addHeader(mMsisdnParam, mMsisdnValue);
        }
        // This header is sent on every call, as the text "true" or "false". Without the "wifi"
        // extra, the call gets the Wi-Fi header "false" and the language header, but no MSISDN
        // header.
        call.addHeader(mWifiParam, new Boolean(mIsWifi).toString());

        call.addHeader(mLanguageParam, mLanguageValue);
        // The runtime simple class name from getClassName.
        call.setConnectorName(getClassName());
        return call;
    }

    @Override
    public String getContentType() {
        return "application/xml";
    }

    public String getClassName() {
        return getClass().getSimpleName();
    }
}
