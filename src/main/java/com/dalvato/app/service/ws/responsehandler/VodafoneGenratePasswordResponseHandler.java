package com.dalvato.app.service.ws.responsehandler;

import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.http.BHttpException;
import com.dalvato.service.webservice.IWsResponse;
import com.dalvato.service.webservice.SimpleResponse;

import java.util.Map;

/**
 * Maps the code text of an error reply to error type ERROR_TYPE_VODA plus a subtype; codes not listed keep
 * whatever subtype the base class set.
 */
public class VodafoneGenratePasswordResponseHandler extends GenratePasswordResponseHandler {

    /** The error element */
    private static final String ERROR_ELEMENT = "code";

    /** SVC2741001 */
    private static String ERROR_SVC2741001 = "SVC2741001";
    /** SVC2741002 */
    private static String ERROR_SVC2741002 = "SVC2741002";
    /** SVC2741003 */
    private static String ERROR_SVC2741003 = "SVC2741003";
    /** SVC2741005 */
    private static String ERROR_SVC2741005 = "SVC2741005";
    /** SVC2741006 */
    private static String ERROR_SVC2741006 = "SVC2741006";
    /** SVC2741007 */
    private static String ERROR_SVC2741007 = "SVC2741007";
    /** SVC2741013 */
    private static String ERROR_SVC2741013 = "SVC2741013";
    /** SVC0001 */
    private static String ERROR_SVC0001 = "SVC0001";
    /** SVC0002 */
    private static String ERROR_SVC0002 = "SVC0002";
    /** SVC2743 */
    private static String ERROR_SVC2743 = "SVC2743";

    /** POL2741|POL2741001 */
    private static String ERROR_POL2741001 = "POL2741|POL2741001";
    /** POL2746|2746001 */
    private static String ERROR_POL2746001 = "POL2746|2746001";
    /** POL4152 */
    private static String ERROR_POL4152 = "POL4152";
    /** POL4144 */
    private static String ERROR_POL4144 = "POL4144";
    /** POL4134 */
    private static String ERROR_POL4134 = "POL4134";
    /** POL4153 */
    private static String ERROR_POL4153 = "POL4153";
    /** POL4151 */
    private static String ERROR_POL4151 = "POL4151";
    /** POL4150 */
    private static String ERROR_POL4150 = "POL4150";
    /** POL5121 */
    private static String ERROR_POL5121 = "POL5121";
    /** POL4154 */
    private static String ERROR_POL4154 = "POL4154";
    /** POL2745|2745007 */
    private static String ERROR_POL2745007 = "POL2745|2745007";

    /**
     * @param a_Name
     *            tag name
     * @param a_Attributes
     *            attributes list
     */
    @Override
    public void startElement(final String a_Name, final Map a_Attributes) {
        // The base class runs first, so this override has the last word on mHasError and mCurrent
        // for a code element.
        super.startElement(a_Name, a_Attributes);

        if(ERROR_ELEMENT.equalsIgnoreCase(a_Name)) {
            mHasError = true;
            mCurrent = ERROR_ELEMENT;
        }
    }

    /**
     * @param a_Name
     *            tag name
     */
    @Override
    public void endElement(final String a_Name) {
        super.endElement(a_Name);
        // Cleared after the base call so that text outside a code element is never taken as an
        // error code.
        mCurrent = null;
    }

    /**
     * @param a_Data
     *            data of the current tag
     */
    @Override
    public void dataElement(final String a_Data) {
        super.dataElement(a_Data);

        // Reference comparison holds because mCurrent is set from the same constant just above.
        if(ERROR_ELEMENT == mCurrent) {
            findError(a_Data);
        }
    }

    /**
     * @param a_Error
     *            error
     */
    @Override
    protected void findError(final String a_Error) {
        super.findError(a_Error);

        // Every code lands in this type, even one that matches no branch below.
        mErrorType = VodafoneWebServiceManager.ERROR_TYPE_VODA;

        // Matching ignores case, and the first match wins; for example "svc2741006" gives the
        // subtype of SVC2741005.
        if(a_Error.equalsIgnoreCase(ERROR_SVC2741001)) {
            // Parameter missing or wrong
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741001;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741002)) {
            // Invalid Number Of Params
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741002;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741003)) {
            // Invalid Provisioning
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741003;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741005) || a_Error.equalsIgnoreCase(ERROR_SVC2741006)) {
            // Wrong Provider Name
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741005;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741007)) {
            // Provisioning Failed
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741007;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741013)) {
            // Wrong pin code, as in sign-up
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741013;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC0001)) {
            // Number Does Not Exist - Can not Generate password
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC0001;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC0002)) {
            // Number Already Activated - password already generated
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC0002;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2743)) {
            // Bad syntax
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2743;
        }
        // To be discussed
        else if(a_Error.equalsIgnoreCase(ERROR_POL2741001)) {
            // File already exists
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2741001;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2746001)) {
            // SMS could not be sent
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2746001;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4150)) {
            // Phone number already registered
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4150;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL5121)) {
            // Wrong country code
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL5121;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4151)) {
            // User does not exist
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4151;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4154)) {
            // User already exist
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4154;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4153)) {
            // User already validated
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4153;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4152)) {
            // User must be validated
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA__POL4152;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4144)) {
            // No phone number in reset password case
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4144;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4134)) {
            // No phone number in validation password case
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4134;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2745007)) {
            // Invalid country code length
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2745007;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWsResponse handleHttpException(final BHttpException a_Exception) {
        IWsResponse ret = null;

        final int l_StatusCode = a_Exception.getStatusCode();
        // 400, 401 and 500 all carry an error body to parse; any other status falls to the base
        // class.
        if((400 == l_StatusCode) || //
                (500 == l_StatusCode) || //
                (401 == l_StatusCode)) {

            // The body is stored before it is parsed, keeping it available whatever the parse
            // outcome.
            setHttpExceptionResponseBody(a_Exception);

            mHasError = true;

            // Parse the response body
            handleInput(a_Exception.getMessage());

            // The reply is always KO here, even when no known code was found; the detail is left
            // in the error fields.
            ret = SimpleResponse.getKoResponse();

        } else {
            ret = super.handleHttpException(a_Exception);
        }

        return ret;
    }

    /**
     * @return has error
     */
    public boolean hasError() {
        // True after any code element or a 400, 401 or 500 reply.
        return mHasError;
    }

}
