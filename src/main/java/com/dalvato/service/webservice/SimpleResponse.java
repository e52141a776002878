/*
 * An immutable call outcome: a success flag plus a message that stays empty unless one is given,
 * built through the static getOkResponse and getKoResponse factories.
 */
package com.dalvato.service.webservice;

public class SimpleResponse implements IWsResponse
{

    private boolean isOK;
    private String m_sError_message;

    public SimpleResponse(boolean isOk)
    {
        isOK = isOk;
        m_sError_message = "";
    }

    public SimpleResponse(boolean isOk, String e_message)
    {
        isOK = isOk;
        m_sError_message = e_message;
    }

    public boolean isOK()
    {
        return isOK;
    }

    public static IWsResponse getOkResponse()
    {
        return new SimpleResponse(true);
    }

    public static IWsResponse getKoResponse()
    {
        return new SimpleResponse(false);
    }

    /**
     * Only this factory gives a failure a non-empty message; the others leave the message empty.
     */
    public static IWsResponse getKoResponse(String e_message)
    {
        return new SimpleResponse(false, e_message);
    }

    public String getMessage()
    {
        return m_sError_message;
    }
}
