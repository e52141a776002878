/*
 * Builds the authentication web-service call from an email, a password and an MSISDN. init reads
 * the request parameter names from the connector configuration, and prepareCall reads the matching
 * values from the Intent extras, encrypting the MSISDN with BlowFishTool when a key is configured.
 * getCall then attaches all three name/value pairs to the call built by the superclass. hasFailed
 * judges the outcome from the numeric result held by the response handler. getCall relies on init
 * and prepareCall having run first, since until then the names and values are null.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;
import com.dalvato.service.webservice.MainResponseHandler;
import com.dalvato.service.webservice.SimpleParameter;
import com.dalvato.tools.encryption.BlowFishTool;

/**
 * AbAuth Connector class
 */
public class AbAuthConnector extends AWsConnector {
    private static final String TAG = AbAuthConnector.class.getSimpleName() + " - ";

    /**
     * Parameter names as configured for the service; init fills them once and later requests reuse
     * them.
     */
    private String mEmailParam;
    private String mPasswordParam;
    private String mMsisdnParam;

    /**
     * Values for the current request; each prepareCall replaces them.
     */
    private String mEmailValue;
    private String mPasswordValue;
    private String mMsisdnValue;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(IParameter param, IParameter globalParam) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
        super.init(param, globalParam);

        mEmailParam = param.getP("email").getString("email");
        mPasswordParam = param.getP("password").getString("password");
        mMsisdnParam = param.getP("msisdn").getString("msisdn");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareCall(Intent intent) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
        }
        super.prepareCall(intent);
        mEmailValue = intent.getStringExtra("email");
        mPasswordValue = intent.getStringExtra("password");
        mMsisdnValue = intent.getStringExtra("msisdn");

        // Encrypt MSISDN value before sending it
        if (!TextUtils.isEmpty(mMsisdnValue) && !TextUtils.isEmpty(AppConfig.BLOWFISH_PRIVATE_KEY)) {
            // Encrypt the msisdn to get the msisdnToken
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "encrypting msisdn " + mMsisdnValue + " before AB Authentification");
            }
            // The encrypted result overwrites the plain value, so getCall sends the token.
            // prepareCall reads the extra again before encrypting, so calling it twice still
            // encrypts only once. When either the MSISDN or the key is empty the value is sent
            // unchanged, which is null if the extra is absent.
            mMsisdnValue = BlowFishTool.encrypt(mMsisdnValue, AppConfig.BLOWFISH_PRIVATE_KEY);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWsCall getCall() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }
        IWsCall call = super.getCall().addParameter(SimpleParameter.get(mEmailParam, mEmailValue))
                .addParameter(SimpleParameter.get(mPasswordParam, mPasswordValue))
                .addParameter(SimpleParameter.get(mMsisdnParam, mMsisdnValue));
        call.setConnectorName(getClassName());
        return call;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasFailed() {
        boolean hasFailed = false;
        // A negative result counts as failure, and zero or any positive value as success: -1 gives
        // true, 0 gives false. The cast requires the response handler to be a MainResponseHandler;
        // any other type throws ClassCastException.
        if (((MainResponseHandler) mResponseHandler).getResult() < 0) {
            hasFailed = true;
        }

        return hasFailed;
    }

    /**
     * Returns only the simple class name
     */
    public String getClassName() {
        // getClass returns the runtime class, so a subclass reports its own simple name, which
        // getCall stores as the connector name.
        return getClass().getSimpleName();
    }
}
