/*
 * Parses a reply carrying an integer result and an optional error element, and sends both through
 * an Intent. init puts every field back to its default first, so a reused handler starts from
 * result -1 with no error. mCurrent carries the open element name from startElement to dataElement
 * and is cleared on each closing tag.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;

import java.util.Map;

public class RestoreSnapShotResponseHandler extends BMainResponseHandler {

    private static final String TAG = RestoreSnapShotResponseHandler.class.getName() + " - ";

    @Override
    public void init() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init();
        // -1 marks that no result element was parsed, and fillResponse sends it unchanged in that
        // case.
        mResult = -1;
        mHasError = false;
        mErrorType = -1;
        mErrorSubType = -1;
        // The message is empty rather than null, so it is a usable string when no error element
        // arrives.
        mErrorMessage = "";
    }

    @Override
    public void startElement(String a_Name, Map a_Attributes) {
        if ("result".equalsIgnoreCase(a_Name)) {
            mCurrent = "result";
        } else if ("error".equalsIgnoreCase(a_Name)) {
            mCurrent = "error";
            mHasError = true;
            // A missing or non-numeric type or subtype attribute throws NumberFormatException from
            // Integer.parseInt.
            mErrorType = Integer.parseInt((String) a_Attributes
                    .get("type"));
            mErrorSubType = Integer.parseInt((String) a_Attributes
                    .get("subtype"));
        }
    }

    @Override
    public void endElement(String a_Name) {
        // Resetting here means stray text after a closing tag is ignored by dataElement.
        mCurrent = null;
    }

    @Override
    public void dataElement(String a_Data) {
        // mCurrent holds only the interned literals set in startElement, so identity comparison
        // matches them. Non-numeric result text throws.
        if ("error" == mCurrent) {
            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "dataElement error : " + a_Data);
            mErrorMessage = a_Data;
        } else if ("result" == mCurrent) {
            mResult = Integer.parseInt(a_Data);
        }
    }

    @Override
    public void fillResponse(Intent intent) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");

        intent.putExtra("retparameterresult", mResult);

        Bundle b = new Bundle();
        fillError(b);
        intent.putExtra("retparametererror", b);
    }
}
