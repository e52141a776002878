/*
 * Defines what a connector's response handler must provide. It is reset with init and receives the
 * HTTP status, headers, body stream or transport exception of a call. It then copies its outcome
 * into a reply Intent through fillResponse, and VoxWebServiceManager may afterwards call
 * callSmapiRequestEvents. The RETPARAM keys name the reply's extras and the entries of its error
 * Bundle.
 */
package com.dalvato.service.webservice;

import android.content.Context;
import android.content.Intent;

import com.ixvoza.lib.sec.Event;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BHttpException;

import java.io.InputStream;
import java.util.Map;

public interface IWsResponseHandler
{
    /**
     * Key for the integer result; VoxWebServiceManager writes -1 under it when no call is made.
     */
    public static final String RETPARAM_RESULT = "retparameterresult";
    public static final String RETPARAM_VALUE = "retparametervalue";
    public static final String RETPARAM_CRID = "retparametercrid";
    public static final String RETPARAM_TYPE = "retparametertype";
    public static final String RETPARAM_ERROR = "retparametererror";
    public static final String RETPARAM_ERROR_MESSAGE = "retparametererrormessage";
    public static final String RETPARAM_ERROR_TYPE = "retparametererrortype";
    public static final String RETPARAM_ERROR_SUBTYPE = "retparametererrorsubtype";
    
    public void init();
    
    public IWsResponse handleHttpCode(int a_HttpCode);
    public void handleHeaders(Map a_Headers);
    public void handleInput(InputStream a_InputStream);
    public IWsResponse handleHttpException(BHttpException a_EBHttpException);

    public void fillResponse(Intent a_Intent);
    
    public void smapiRequestEventValues(IWsCall a_IWsCall, Event a_Event, byte[] a_Message,
            BBasicTransportParams a_TransportParams, int a_ErrorType);
    public void callSmapiRequestEvents(Context a_Context);
}
