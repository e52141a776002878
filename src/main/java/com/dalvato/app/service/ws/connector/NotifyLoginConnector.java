/*
 * Builds the call that reports the outcome of a login, carrying an encrypted MSISDN and a status
 * word. init reads the two parameter names from configuration. prepareCall reads the MSISDN,
 * encrypts it with BlowFishTool, and turns the boolean "status" extra into "success" or "failure".
 * getCall attaches both pairs to the call from AWsActionConnector, so it must come after the other
 * two.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsActionConnector;
import com.dalvato.service.webservice.IWsCall;
import com.dalvato.service.webservice.SimpleParameter;
import com.dalvato.tools.encryption.BlowFishTool;

/**
 * Connector for notify login request
 */
public class NotifyLoginConnector extends AWsActionConnector {
    private static final String TAG = NotifyLoginConnector.class.getSimpleName() + " - ";

    /* Mapping values */
    public static final String MAPPING_ACTION_NAME = "action";
    public static final String MAPPING_STATUS_PARAMETER = "status";

    /* Status values */
    public static final String STATUS_VALUE_SUCCESS = "success";
    /**
     * These two strings are the only status values this connector sends.
     */
    public static final String STATUS_VALUE_FAILURE = "failure";

    private String mMsisdnParam;
    private String mStatusParam;

    private String mMsisdnValue;
    /**
     * After prepareCall this holds the BlowFishTool output, or null when the extra is absent.
     */
    private String mStatusValue;

    /* used to map the parameter */
    private boolean mbStatusValue;

    /** {@inheritDoc} */
    @Override
    public void prepareCall(Intent intent) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
        }
        super.prepareCall(intent);

        mMsisdnValue = intent.getStringExtra("msisdn");

        // Encrypt MSISDN value
        if (mMsisdnValue != null) {
            // Only a null MSISDN skips encryption; an empty string is still passed to
            // BlowFishTool.
            mMsisdnValue = BlowFishTool.encrypt(mMsisdnValue, AppConfig.BLOWFISH_PRIVATE_KEY);
        }

        // A missing "status" extra counts as false, so the call reports "failure"; true gives
        // "success".
        mbStatusValue = intent.getBooleanExtra("status", false);
        if (mbStatusValue) {
            mStatusValue = STATUS_VALUE_SUCCESS;
        } else {
            mStatusValue = STATUS_VALUE_FAILURE;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void init(IParameter param, IParameter globalParam) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
        super.init(param, globalParam);

        mMsisdnParam = param.getP("msisdn").getString("msisdn");
        mStatusParam = param.getP("status").getString("status");
    }

    /** {@inheritDoc} */
    @Override
    public String getContentType() {
        return "application/xml";
    }

    /** {@inheritDoc} */
    @Override
    public IWsCall getCall() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }
        IWsCall call = super.getCall()
                        .addParameter(SimpleParameter.get(mMsisdnParam, mMsisdnValue))
                        .addParameter(SimpleParameter.get(mStatusParam, mStatusValue));
        // Parameters are added in the order MSISDN, then status.
        return call;
    }
}
