package com.dalvato.app.service.ws.responsehandler;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.http.BHttpException;
import com.dalvato.service.webservice.IWsResponse;
import com.dalvato.service.webservice.SimpleResponse;

import java.util.Map;

/**
 * SignUp response handler
 *
 */
public class VodafoneSignUpResponseHandler extends SignUpResponseHandler {
    /** The error element */
    private static final String ERROR_ELEMENT = "code";
    /** SVC2741001 */
    private static String ERROR_SVC2741001 = "SVC2741001";
    /** SVC2741002 */
    private static String ERROR_SVC2741002 = "SVC2741002";
    /** SVC2741003 */
    private static String ERROR_SVC2741003 = "SVC2741003";
    /** SVC2741004 */
    private static String ERROR_SVC2741004 = "SVC2741004";
    /** SVC2741005 */
    private static String ERROR_SVC2741005 = "SVC2741005";
    /** SVC2740006 */
    private static String ERROR_SVC2740006 = "SVC2740006";
    /** SVC2741007 */
    private static String ERROR_SVC2741007 = "SVC2741007";
    /** SVC2741008 */
    private static String ERROR_SVC2741008 = "SVC2741008";
    /** SVC2741009 */
    private static String ERROR_SVC2741009 = "SVC2741009";
    /** SVC2741012 */
    private static String ERROR_SVC2741012 = "SVC2741012";
    /** SVC2741013 */
    private static String ERROR_SVC2741013 = "SVC2741013";
    /** SVC0001 */
    private static String ERROR_SVC0001 = "SVC0001";
    /** SVC0002 */
    private static String ERROR_SVC0002 = "SVC0002";

    /** POL2740|POL2740001 */
    private static String ERROR_POL2740001 = "POL2740|POL2740001";
    /** POL2740|POL2740002 */
    private static String ERROR_POL2740002 = "POL2740|POL2740002";
    /** POL2742|POL2742011 */
    private static String ERROR_POL2742011 = "POL2742|POL2742011";
    /** POL2742|POL2742056 */
    private static String ERROR_POL2742056 = "POL2742|POL2742056";
    /** POL2742|POL2742057 */
    private static String ERROR_POL2742057 = "POL2742|POL2742057";
    /** POL2742|POL2742059 */
    private static String ERROR_POL2742059 = "POL2742|POL2742059";

    /** POL4123 */
    private static String ERROR_POL4123 = "POL4123";
    /** POL4147 */
    private static String ERROR_POL4147 = "POL4147";
    /** POL4150 */
    private static String ERROR_POL4150 = "POL4150";
    /** POL5121 */
    private static String ERROR_POL5121 = "POL5121";
    /** POL4151 */
    private static String ERROR_POL4151 = "POL4151";
    /** POL4149 */
    private static String ERROR_POL4149 = "POL4149";
    /** POL4153 */
    private static String ERROR_POL4153 = "POL4153";
    /** POL4154 */
    private static String ERROR_POL4154 = "POL4154";
    /** POL2746|2746001 */
    private static String ERROR_POL2746001 = "POL2746|2746001";
    /** POL1103 */
    private static String ERROR_POL1103 = "POL1103";
    /** POL2742|POL2742058 */
    private static String ERROR_POL2742058 = "POL2742|POL2742058";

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
        // Unlike the sibling handlers, mCurrent is left to the base class to clear.
        super.endElement(a_Name);
        // mCurrent is not reset here: the super class end element resets it,
        // just after the error set...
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
        // The raw code is logged only in debug builds.
        super.findError(a_Error);

        if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "Signup ERROR LOG " + a_Error);

        // Every code lands in this type, even one that matches no branch below.
        mErrorType = VodafoneWebServiceManager.ERROR_TYPE_VODA;

        // Matching ignores case, and the first match wins.
        if(a_Error.equalsIgnoreCase(ERROR_SVC2741001)) {
            // Parameter missing or wrong
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741001;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741002)) {
            // Invalid Number Of Params
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741002;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741003)) {
            // Invalid Provisioning
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741003;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741004)) {
            // Invalid Profile
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741004;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741005)) {
            // Wrong Provider Name
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741005;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2740006)) {
            // Code sent successfully hortly
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2740006;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741007)) {
            // Provisioning Failed
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741007;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741008)) {
            // Number Did Not Activate
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741008;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741009)) {
            // Wrong Request Code Length
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741009;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741012)) {
            // Maxinum Number Of Pin Retries Reached - 5 MW migrées
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741012;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC2741013)) {
            // Wrong pin code - MW migrée
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC2741013;
        }
        // TO BE DISCUSSED
        else if(a_Error.equalsIgnoreCase(ERROR_POL2740001)) {
            // User already validated
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2740001;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2740002)) {
            // Wrong validation code
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2740002;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2742056)) {
            // Invalid MSISDN for username
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2742056;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2742057)) {
            // Invalid MSISDN for PhoneNumber
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2742057;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2742011)) {
            // Invalid Operator Code
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2742011;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2742059)) {
            // User limit reached
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2742059;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2742058)) {
            // Invalid MSISDN for group - Utilisé pour les tests surtement...
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2742058;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4123)) {
            // User already validated
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4123;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4147)) {
            // Wrong Country Prefix
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4147;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4150)) {
            // Phone number already registered
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4150;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL5121)) {
            // Wrong country code
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL5121;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4151)) {
            // User does not exist
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4151;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL5121)) {
            // Wrong country code
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL5121;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4149)) {
            // User already exist
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4149;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4153)) {
            // Validation failed cause user already validate
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4153;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL4154)) {
            // User already exist
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL4154;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL2746001)) {
            // SMS could not be sent
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL2746001;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC0001)) {
            // Number Does Not Exist - ERROR_SVC0001 - 8 -
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC0001;
        } else if(a_Error.equalsIgnoreCase(ERROR_SVC0002)) {
            // Number Already Activated - ERROR_SVC0002 -
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_SVC0002;
        } else if(a_Error.equalsIgnoreCase(ERROR_POL1103)) {
            // Number Already Activated on Other Profile - ERROR_POL1103 -
            mErrorSubType = VodafoneWebServiceManager.ERROR_VODA_POL1103;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWsResponse handleHttpException(final BHttpException a_Exception) {
        IWsResponse ret = null;

        final int l_StatusCode = a_Exception.getStatusCode();
        // 403 is also parsed here, in addition to the 400, 401 and 500 handled by the sibling
        // handlers.
        if((400 == l_StatusCode) || // 
                (500 == l_StatusCode) || //
                (401 == l_StatusCode) || (403 == l_StatusCode)) {

            // The body is stored before it is parsed, keeping it available whatever the parse
            // outcome.
            setHttpExceptionResponseBody(a_Exception);

            mHasError = true;

            // Parse the response body
            handleInput(a_Exception.getMessage());

            // The reply is always KO here; the caller reads the subtype to tell the cases apart.
            ret = SimpleResponse.getKoResponse();
        } else {
            ret = super.handleHttpException(a_Exception);
        }

        return ret;
    }
}
