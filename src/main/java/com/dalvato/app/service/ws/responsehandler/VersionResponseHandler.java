/*
 * Parses a version-check reply. Body elements give a status code, flags for a mandatory update,
 * operator support, shutdown and closed registration, a description, a version, a country code and
 * a list of operator entries, while an encrypted header gives a login and a password. getResult
 * folds the status and the mandatory flag into one code, and fillResponse writes it into the
 * Intent together with every other field. init restores the parsed fields to their defaults so a
 * reused handler does not carry values from an earlier reply. mCurrent links startElement to
 * dataElement and is cleared on each closing tag.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BHttpException;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.service.webservice.IWsResponse;
import com.dalvato.tools.encryption.BlowFishTool;
import com.dalvato.util.PlatformLib;
import com.dalvato.utils.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VersionResponseHandler extends BMainResponseHandler {

    private static final String TAG = VersionResponseHandler.class.getSimpleName() + " - ";

    private static final String X_VOX_AUTH_HEADER = "x-vox-auth";

    private String _login;
    private String _password;

    public static final String RETPARAM_BASIC_AUTH_LOGIN  = "retparameterbasicauthlogin";
    public static final String RETPARAM_BASIC_AUTH_PASSWORD  = "retparameterbasicauthpassword";

    private static final String STATUS_ELEMENT = "status";
    private static final String MANDATORY_ELEMENT = "mandatory";
    private static final String OPCO_SUPPORTED="opcosupported";
    private static final String SHUTDOWN="shutdown";
    private static final String CLOSE_REGISTARATION="close-registration";
    private static final String DESCRIPTION="description";
    private static final String VERSION="version";
    private static final String COUNTRYCODE = "cc";
    private static final String OPCOLIST  = "oplist";
    private static final String OPCO = "opco";


    /**
     * The status stays NO_RESPONSE (-1) until a status element is parsed, and getResult then falls
     * back to mResult.
     */
    private int mStatus = NO_RESPONSE;

    /**
     * true if the version is mandatory (code 210).
     */
    private boolean mMandatory = false;

    /**
     * true if OpCo is supported
     */
    private boolean mOpCoSupported = true;

    private String description ="";
    private String version="";
    private String countryCode="";
    private String opco="";
    /**
     * The list grows by one entry per opco element, in document order.
     */
    private List opcoList = new ArrayList();

    private boolean mShutdown = false;
    private boolean mCloseRegistration=false;

    /**
     * These status values are the ones getResult compares against mStatus.
     */
    public static final int NO_RESPONSE         = -1;
    public static final int IDENTIFIED_NO_UPDATE = 200;
    public static final int NOT_IDENTIFIED      = 404;
    public static final int IDENTIFIED_UPDATE   = 210;


    public static final String RETPARAM_VERSION  = "retparameterversion";
    public static final String RETPARAM_SHUTDOWN  = "retparametershutdown";
    public static final String RETPARAM_CLOSE_REGISTARATION  = "retparametercloseregistration";
    public static final String RETPARAM_DESCRIPTION  = "retparameterdescription";
    public static final String RETPARAM_MANDATORY  = "retparametermandatory";
    public static final String RETPARAM_OPCO_SUPPORTED  = "retparameteropcosupported";
    public static final String RETPARAM_COUNTRY_CODE = "retparametercc";
    public static final String RETPARAM_OPCO_LIST = "retparameteropcolist";
    public static final String RETPARAM_ERROR_RESULT = "retparametererrorresult";

    /**
     * This stays 0 unless handleHttpException runs, which sets it to NO_RESPONSE (-1).
     */
    private int mErrorResult = 0;

    public VersionResponseHandler() {

    }

    @Override
    public void handleHeaders(Map a_headers) {
        // a_headers must not be null, because it is dereferenced here without a check.
        Iterator iter = a_headers.keySet().iterator();
        boolean done = false;
        while (iter.hasNext() && !done) {
            String key = (String) iter.next();
			/*
			 * Look for x-vox-auth token (TOKEN identifier)
			 */
            if (X_VOX_AUTH_HEADER.equalsIgnoreCase(key)) {
                // If the matching header's value is null, done stays false and the loop keeps
                // scanning the remaining keys.
                String auth = (String) a_headers.get(key);

                if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "x-vox-auth received");

                if (auth != null) {
						/*
						 * decrypt and decode with Base64
						 */
                    String authDecrypted = BlowFishTool.decrypt(auth, AppConfig.BLOWFISH_PRIVATE_KEY);
                    String authDecrypted1 = new String(Base64.decodeBase64(authDecrypted.getBytes()));

                    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "x-vox-auth (DECRYPTED & DECODED)");

							/*
							 * Retrieve the username and the password.
							 */
                    int idx = authDecrypted1.indexOf(':');
                    if (idx > 0) {
                        _login = authDecrypted1.substring(0, idx);
                        if (idx < authDecrypted1.length()) {
                            _password = authDecrypted1.substring(idx + 1, authDecrypted1.length());
                        }
                    }

                    // done is set even when no colon was found, so later keys are not examined.
                    done = true;
                }
            }
        }
    }

    @Override
    public void init() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init();
        mStatus = NO_RESPONSE;
        mMandatory = false;
        mOpCoSupported = true;
        description = "";
        version = "";
        countryCode = "";
        opco = "";
        // A new list drops the operator entries collected during the previous reply.
        opcoList = new ArrayList();
        mShutdown = false;
        mCloseRegistration = false;
        // Clears any transport-failure mark left from an earlier request.
        mErrorResult = 0;
    }

    @Override
    public void fillResponse(Intent intent) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse ");
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "result " + getResult());

        // The value extra holds the code derived by getResult, not mStatus or mResult directly.
        intent.putExtra("retparametervalue", getResult());
        // Login and password are null until a usable header is decoded, and init leaves them
        // unchanged.
        intent.putExtra(RETPARAM_BASIC_AUTH_LOGIN, _login);
        intent.putExtra(RETPARAM_BASIC_AUTH_PASSWORD, _password);

        intent.putExtra(RETPARAM_OPCO_SUPPORTED, mOpCoSupported);

        intent.putExtra(RETPARAM_CLOSE_REGISTARATION, mCloseRegistration);
        intent.putExtra(RETPARAM_SHUTDOWN, mShutdown);
        intent.putExtra(RETPARAM_DESCRIPTION, description);
        intent.putExtra(RETPARAM_VERSION, version);
        intent.putExtra(RETPARAM_COUNTRY_CODE, countryCode);
        intent.putExtra(RETPARAM_ERROR_RESULT, mErrorResult);
        // The list is copied into a String[] in order for the Intent. An empty list gives an empty
        // array.
        String[] arrayofStr = (String[]) opcoList.toArray(new String[opcoList.size()]);
        intent.putExtra(RETPARAM_OPCO_LIST, arrayofStr);

        Bundle b = new Bundle();
        fillError(b);
        intent.putExtra("retparametererror", b);
    }

    @Override
    public int getResult() {
        // 200 or 404 === resposeCode=0
        int responseCode = IDENTIFIED_NO_UPDATE == mStatus || NOT_IDENTIFIED == mStatus ? 0 : IDENTIFIED_UPDATE == mStatus ? (mMandatory ? 1 : 2) : mResult;
        return responseCode;
    }

    @Override
    public IWsResponse handleHttpException(BHttpException a_Exception) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "handleHttpException");
        // This records a transport failure apart from the status, so receivers read -1 under
        // RETPARAM_ERROR_RESULT.
        mErrorResult = NO_RESPONSE;
        return super.handleHttpException(a_Exception);
    }

    @Override
    public void startElement(String a_Name, Map a_Attributes) {
        if ("error".equalsIgnoreCase(a_Name)) {
            mCurrent = "error";
            mHasError = true;
            // A missing or non-numeric type or subtype attribute throws NumberFormatException.
            mErrorType = Integer.parseInt((String) a_Attributes
                    .get("type"));
            mErrorSubType = Integer.parseInt((String) a_Attributes
                    .get("subtype"));
        } else if (STATUS_ELEMENT.equalsIgnoreCase(a_Name)) {
            mCurrent = STATUS_ELEMENT;
        } else if (MANDATORY_ELEMENT.equalsIgnoreCase(a_Name)) {
            mCurrent = MANDATORY_ELEMENT;
        } else if (OPCO_SUPPORTED.equalsIgnoreCase(a_Name)) {
            mCurrent = OPCO_SUPPORTED;
        }  else if (SHUTDOWN.equalsIgnoreCase(a_Name)) {
            mCurrent = SHUTDOWN;
        }  else if (CLOSE_REGISTARATION.equalsIgnoreCase(a_Name)) {
            mCurrent = CLOSE_REGISTARATION;
        }  else if (DESCRIPTION.equalsIgnoreCase(a_Name)) {
            mCurrent = DESCRIPTION;
        }  else if (VERSION.equalsIgnoreCase(a_Name)) {
            mCurrent = VERSION;
        }  else if (COUNTRYCODE.equalsIgnoreCase(a_Name)) {
            mCurrent = COUNTRYCODE;
        } else if (OPCOLIST.equalsIgnoreCase(a_Name)){
            // dataElement has no branch for oplist, so text directly inside the list is ignored
            // and only nested opco text is kept.
            mCurrent = OPCOLIST;
        } else if (OPCO.equalsIgnoreCase(a_Name)){
            mCurrent = OPCO;
        }
    }

    @Override
    public void endElement(String a_Name) {
        // Because this resets on every closing tag, text between opco entries is not added to the
        // list.
        mCurrent = null;
    }

    @Override
    public void dataElement(String a_Data) {
        if (STATUS_ELEMENT == mCurrent) {
            // Identity comparison matches because mCurrent holds these same constant references.
            // Non-numeric status text throws NumberFormatException.
            mStatus = Integer.parseInt(a_Data);
        } else if (MANDATORY_ELEMENT == mCurrent) {
            mMandatory = PlatformLib.Boolean.parseBoolean(a_Data);
        } else if (OPCO_SUPPORTED == mCurrent) {
            mOpCoSupported = PlatformLib.Boolean.parseBoolean(a_Data);
        } else if (CLOSE_REGISTARATION == mCurrent) {
            mCloseRegistration = PlatformLib.Boolean.parseBoolean(a_Data);
        } else if (SHUTDOWN == mCurrent) {
            mShutdown = PlatformLib.Boolean.parseBoolean(a_Data);
        } else if (DESCRIPTION == mCurrent) {
            description = a_Data;
        } else if (VERSION == mCurrent) {
            version = a_Data;
        } else if (COUNTRYCODE == mCurrent) {
            countryCode = a_Data;
        } else if ( OPCO == mCurrent) {
            opco = a_Data;
            // Each opco element appends one entry, while opco itself keeps only the latest one.
            opcoList.add(opco);
        } else if ("error" == mCurrent) {
            // Each error text overwrites the previous one, so the last error element wins.
            mErrorMessage = a_Data;
        }
    }
}
