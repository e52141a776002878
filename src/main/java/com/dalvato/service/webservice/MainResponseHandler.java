/*
 * Parses an element-based reply into a result code, a value string and an optional error, then
 * puts them on a reply Intent. startElement records which element is open, dataElement stores that
 * element's text, endElement clears the marker, and init restores the defaults before each parse.
 */
package com.dalvato.service.webservice;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Map;

public class MainResponseHandler extends BMainResponseHandler
{
    private static final String TAG = MainResponseHandler.class.getSimpleName() + " - ";

    /**
     * The defaults mean no answer: result -1, empty value and no error, and fillResponse sends
     * these if nothing was parsed.
     */
    public void init()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
        super.init();

        mResult = -1;
        mValue = "";

        mHasError = false;
        mErrorType = -1;
        mErrorSubType = -1;
        mErrorMessage = "";
    }

    @Override
    public void fillResponse(Intent a_Intent)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");
        }
        a_Intent.putExtra(IWsResponseHandler.RETPARAM_RESULT, mResult);
        a_Intent.putExtra(IWsResponseHandler.RETPARAM_VALUE, mValue);

        // The error details travel as a nested Bundle under RETPARAM_ERROR, filled by fillError.
        Bundle l_BError = new Bundle();
        fillError(l_BError);

        a_Intent.putExtra(IWsResponseHandler.RETPARAM_ERROR, l_BError);
    }

    public int getResult()
    {
        return mResult;
    }

    public void startElement(String a_Name, Map a_Attributes)
    {
        if ("result".equalsIgnoreCase(a_Name))
        {
            mCurrent = "result";
        }
        else if ("value".equalsIgnoreCase(a_Name))
        {
            mCurrent = "value";
        }
        else if ("error".equalsIgnoreCase(a_Name))
        {
            // Integer.parseInt throws NumberFormatException when the type or subtype attribute is
            // absent or not numeric.
            mHasError = true;
            mErrorType = Integer.parseInt((String) a_Attributes.get("type"));
            mErrorSubType = Integer.parseInt((String) a_Attributes.get("subtype"));
            mCurrent = "error";
        }
    }

    public void endElement(String a_Name)
    {
        mCurrent = null;
    }

    public void dataElement(String a_Data)
    {
        // mCurrent is compared by identity, which holds only because it is set to nothing but
        // these same literals.
        if ("result" == mCurrent)
        {
            mResult = Integer.parseInt(a_Data);
        }
        else if ("value" == mCurrent)
        {
            mValue = a_Data;
        }
        else if ("error" == mCurrent)
        {
            mErrorMessage = a_Data;
        }
    }
}
