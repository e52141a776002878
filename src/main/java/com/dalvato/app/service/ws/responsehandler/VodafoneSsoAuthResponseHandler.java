/*
 * Interprets a web service authentication response by extending the SSO response handler's element
 * callbacks. startElement marks the response as failed when a code element opens and remembers it
 * as the current element. dataElement passes that element's text to findError, and endElement
 * clears the marker, so only text inside a code element is mapped. findError turns the code into
 * VodafoneWebServiceManager error type and sub-type constants. HTTP failures with status 400, 401,
 * 403 or 500 go through the same handling and are answered with a KO response; other statuses go
 * to the base handler.
 */
package com.dalvato.app.service.ws.responsehandler;

import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.http.BHttpException;
import com.dalvato.service.webservice.IWsResponse;
import com.dalvato.service.webservice.SimpleResponse;

import java.util.Map;

/**
 * SSO Webservice Response Handler
 */
public class VodafoneSsoAuthResponseHandler extends SsoAuthResponseHandler {

    /**
     * Element name matched case-insensitively in startElement; this exact reference is also what
     * dataElement compares mCurrent against.
     */
    private static final String ERROR_ELEMENT = "code";

    private static String ERROR_SVC2741001 = "SVC2741001";

    private static String ERROR_SVC2741002 = "SVC2741002";

    private static String ERROR_SVC2741003 = "SVC2741003";

    private static String ERROR_SVC2741005 = "SVC2741005";

    private static String ERROR_SVC2741006 = "SVC2741006";

    private static String ERROR_SVC2741007 = "SVC2741007";

    private static String ERROR_SVC2743001 = "SVC2743001";

    private static String ERROR_SVC0001 = "SVC0001";

    private static String ERROR_SVC0002 = "SVC0002";

    private static String ERROR_SVC2743 = "SVC2743";

    private static String ERROR_POL4112003 = "POL4112|POL4112003";

    private static String ERROR_POL4124 = "POL4124";

    private static String ERROR_POL4150 = "POL4150";

    private static String ERROR_POL5121 = "POL5121";

    private static String ERROR_POL4151 = "POL4151";

    private static String ERROR_POL4149 = "POL4149";

    private static String ERROR_POL4153 = "POL4153";

    /**
     * Interface method.
     * 
     * @param a_Name the reference of the element to compare with the pattern
     * @param a_Attributes the attribute list of the element
     */
    public void startElement(String a_Name, Map a_Attributes) {
        // The base handler still receives every element; this override only adds tracking of code
        // elements.
        super.startElement(a_Name, a_Attributes);

        if (ERROR_ELEMENT.equalsIgnoreCase(a_Name)) {
            mHasError = true;
            mCurrent = ERROR_ELEMENT;
        }
    }

    /**
     * Interface method.
     * 
     * @param a_Name the reference of the end element to compare with the pattern
     */
    public void endElement(String a_Name) {
        super.endElement(a_Name);

        // Any closing tag clears the marker, so text that follows the code element is not passed
        // to findError.
        mCurrent = null;
    }

    /**
     * Interface method.
     * 
     * @param a_Data Data to process
     */
    public void dataElement(String a_Data) {
        super.dataElement(a_Data);

        // Reference comparison works because startElement stores the ERROR_ELEMENT constant itself
        // rather than a_Name; storing the parsed name instead would make this test fail for every
        // element.
        if (ERROR_ELEMENT == mCurrent) {
            findError(a_Data);
        }
    }

    /**
     * Called for the text of each code element; the error type is always set to ERROR_TYPE_VODA, and a code
     * matching none of the branches leaves the sub-type as the superclass set it.
     */
    protected void findError(String a_Error) {
        super.findError(a_Error);

        // Assigned after the superclass call, so it replaces any type the base findError set.
        mErrorType = VodafoneWebServiceManager.ERROR_TYPE_VODA;
        // Each code is compared whole and case-insensitively: "svc0001" matches SVC0001, but a
        // longer code never matches a shorter constant. a_Error must be non-null since it is
        // dereferenced here.
        if (a_Error.equalsIgnoreCase(ERROR_SVC2741001)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741001;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC2741002)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741002;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC2741003)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741003;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC2741005)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741005;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC2741006)) {
            // SVC2741006 is mapped to the same sub-type as SVC2741005, so callers cannot
            // tell the two apart.
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741005;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC2741007)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741007;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC2743001)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2743001;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC0001)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC0001;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC0002)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC0002;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_SVC2743)) {
            // Because matches are whole-string, "SVC2743001" is caught by its own branch above and
            // only the bare "SVC2743" reaches this one.
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2743;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_POL4112003)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4112003;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_POL4124)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4124;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_POL4150)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4150;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_POL5121)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL5121;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_POL4151)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4151;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_POL4149)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4149;
        }
        else if (a_Error.equalsIgnoreCase(ERROR_POL4153)) {
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4153;
        }
    }

    /**
     * Only these four statuses have their error content handled here; a 404, for example, goes to
     * the base handler unchanged.
     */
    public IWsResponse handleHttpException(BHttpException a_Exception) {
        IWsResponse oWsReponse;
        int iStatus = a_Exception.getStatusCode();

        // handle 400/401/403/500 here
        if ((400 == iStatus) || (500 == iStatus) || (401 == iStatus)
                || (403 == iStatus)) {

            // set header & body from exception
            setHttpExceptionResponseBody(a_Exception);
            // Set directly rather than left to a code element, so these statuses count as errors
            // even when the message holds no code.
            mHasError = true;

            handleInput(a_Exception.getMessage());
            // The result is KO whatever the message contained; callers read the detail through
            // hasError and the error type fields.
            oWsReponse = SimpleResponse.getKoResponse();
        }
        else {
            // base behavior
            oWsReponse = super.handleHttpException(a_Exception);
        }

        return oWsReponse;
    }

    /**
     * True after a code element was seen or after one of the four handled HTTP statuses.
     */
    public boolean hasError() {
        return mHasError;
    }

}
