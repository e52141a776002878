/*
 * Turns an error type and sub code from the web service layer into a popup message and button
 * labels, then launches PopupActivity with them. The four-argument overload forwards to the
 * five-argument one with an empty extra string. The five-argument overload starts from a generic
 * "service not available" message with an OK button and no second label. It narrows that with a
 * switch on the error type and a nested switch on the sub code, then applies extra rules when the
 * caller passes the SIGNUP screen code. A case either picks a string resource id or builds a
 * finished text with format arguments, and the finished text, when present, is shown instead of
 * the id.
 */
package com.dalvato.vodafoneaddressbookbackup.tools;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

/**
 *  This class is used to factorise the mechanism to display the error 
 *  by passing the error code as argument. The function showError computes
 *  the appropriate string and displays it in a pop up.
 */
public class ErrorDisplayTool {
    private static final String TAG = "ErrorDisplayTool - ";
    
    /**
     * Codes the caller passes as anActivityCode to say which screen raised the error; of these,
     * only SIGNUP changes the result of showError.
     */
    public static final int SPLASH = 0;
    public static final int LOGIN = 1;
    public static final int SIGNUP = 2;
    public static final int PREPARE = 3;
    public static final int SNAPSHOT = 4;
    public static final int SETTINGS = 4;
    
    /**
     * Convenience overload passing an empty extra string, which is harmless unless sub code
     * ERROR_EMAIL_NOT_FOUND uses it as a format argument.
     */
    public static void showError(Activity anActivity, int anErrorCode, int anErrorSubCode,
    		int anActivityCode) {
    	showError(anActivity, anErrorCode, anErrorSubCode, "", anActivityCode);
    }
    
    /**
     * This function computes the appropriate string for an error code
     * and display the message to the user.
     * 
     * @param anActivity Reference to the current context. 
     * @param anErrorCode error code.
     * @param anErrorSubCode error sub code.
     * @param anExtraDataForString data to set in the string.
     * @param anActivityCode activity code.
     */
    public static void showError(final Activity anActivity, final int anErrorCode,
    		int anErrorSubCode, final String anExtraDataForString, final int anActivityCode) {
    	// Logs only in debug builds and has no effect on which popup is shown.
    	if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "showError type : " + anErrorCode + ", subType : " + anErrorSubCode);
    	// These three defaults survive for any error type or sub code that no case below handles,
    	// so an unknown error still produces a popup with the "service not available" message and
    	// an OK button.
    	int mErrorStringId = R.string.error_service_not_available;
    	int mButton1Label = R.string.button_ok;
    	// Stays 0 unless a case needs a second choice; the sub code cases that set it offer a
    	// login or signup action next to quit.
    	int mButton2Label = 0;
    	
    	// set only for "server not responding" errors
    	boolean isEndAction = false;
		// When a case fills this with a preformatted text, the popup shows that text and ignores
		// mErrorStringId. Cases that only need a plain resource leave it null.
		String mExtraString = null;

		// The outer switch selects on the error type and the inner switches on the sub code.
		// Because Java rejects duplicate case labels, the named type constants here cannot equal
		// the literal 0 or 1 that also appear as cases.
		switch (anErrorCode) {
		case VodafoneWebServiceManager.ERROR_TYPE_CLIENT:
		// An error type of 0 is handled exactly like ERROR_TYPE_CLIENT, so callers that leave the
		// type unset still get the client sub code messages.
		case 0:
    		switch(anErrorSubCode) {
    			case 0:
    			// Sub code 0 is treated like ERROR_SERVER_NO_RESPONSE, so a missing sub code shows
    			// the "server not responding" message.
    			case VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE:
    				// Builds the text by inserting the app name into the "server not responding"
    				// string. It also marks the error as a network failure that needs the SIGNUP
    				// handling further down.
    				mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_server_not_responding), anActivity.getString(R.string.app_name));
    				isEndAction = true;
    				break;
    			case VoxWebServiceManager.ERROR_SYSTEM:
    				mErrorStringId = R.string.error_system;
    				break;
    			// Offers a login action next to quit, steering the user from signup to login when
    			// the number already has an account.
    			case VoxWebServiceManager.ERROR_MSISDN_ACCOUNT_EXIST:
    				mErrorStringId = R.string.error_account_msisdn_exist;
    				mButton1Label = R.string.welcome_login;
    				mButton2Label = R.string.button_quit;
    				break;
    			case VoxWebServiceManager.ERROR_EMAIL_ALREADY_IN_USE:
    				mErrorStringId = R.string.error_email_already_in_use;
    				break;
    			case VoxWebServiceManager.ERROR_LOGIN_PASSWORD_IDENTICAL:
    				mErrorStringId = R.string.error_login_password_identical;
    				break;
    			case VoxWebServiceManager.ERROR_PASSWD_RULES:
    				mErrorStringId = R.string.error_password_rule_2;
    				break;
    			case VoxWebServiceManager.ERROR_PINCODE_RULES:
    				mErrorStringId = R.string.error_pin_not_valid;
    				break;
    			// Mirror of the case above: an unregistered number on login gets a signup action
    			// next to quit.
    			case VoxWebServiceManager.ERROR_LOGIN_MSISDN_NOT_REGISTERED:
    				mErrorStringId = R.string.error_login_msisdn_not_registered;
    				mButton1Label = R.string.welcome_signup;
    				mButton2Label = R.string.button_quit;
    				break;
    			case VoxWebServiceManager.ERROR_EMAIL_NOT_FOUND:
    				mErrorStringId = R.string.error_email_not_found;
    				// This is the one client case that uses anExtraDataForString, passed as the
    				// format argument of the resource. With the short overload it is the empty
    				// string, so the inserted part is blank.
    				mExtraString = anActivity.getString(mErrorStringId, anExtraDataForString);
    				break;
    			case VoxWebServiceManager.ERROR_LOGIN_NOT_FOUND:
    				mErrorStringId = R.string.error_login_not_found;
    				break;
    			case VoxWebServiceManager.ERROR_LOGIN_MSISDN_DONT_MATCH:
    				mErrorStringId = R.string.error_login_msisdn_dont_match;
    				break;
    			case VoxWebServiceManager.ERROR_MSISDN_DONT_MATCH_CURRENT:
    				mErrorStringId = R.string.error_msisdn_dont_match_current;
    				break;
    			case VoxWebServiceManager.ERROR_EMAIL_PASSWORD_MISMATCH:
    				mErrorStringId = R.string.error_email_password_mismatch;
    				break;
    			case VoxWebServiceManager.ERROR_EMAIL_NOT_VERIFIED:
    				mErrorStringId = R.string.error_email_not_verify;
    				break;
    			case VoxWebServiceManager.ERROR_INVALID_TOKEN:
    				mErrorStringId = R.string.error_invalid_token;
    				break;
    			case VoxWebServiceManager.ERROR_TOKEN_EXPIRE:
    				mErrorStringId = R.string.error_expire_token;
    				break;
    			case VoxWebServiceManager.ERROR_USERNAME_EMPTY:
    				mErrorStringId = R.string.error_username_empty;
    				break;
    			case VoxWebServiceManager.ERROR_PASSWD_EMPTY:
    				mErrorStringId = R.string.error_password_empty;
    				break;
    			case VoxWebServiceManager.ERROR_NO_EMAIL:
    				mErrorStringId = R.string.error_no_email;
    				break;
    			case VoxWebServiceManager.ERROR_NO_VALIDATED_EMAIL:
    				mErrorStringId = R.string.error_no_validated_email;
    				break;
    			case VoxWebServiceManager.ERROR_CONTACTING_REMOTE:
    				mErrorStringId = R.string.error_contacting_remote;
    				break;
    			case VoxWebServiceManager.ERROR_SNAPSHOT_NOT_FOUND:
    				mErrorStringId = R.string.error_snapshot_not_found;
    				break;
    			case VoxWebServiceManager.ERROR_CREATING_SNAPSHOT:
    				mErrorStringId = R.string.error_creating_snapshot;
    				break;
    			// Like the "server not responding" text, these two messages need the app name
    			// inserted, so they go through mExtraString rather than a plain resource id.
    			case VoxWebServiceManager.ERROR_MSISDN_NOT_VF:
    				mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_msisdn_not_vf), anActivity.getString(R.string.app_name));
    				break;
    			case VoxWebServiceManager.ERROR_TC_NOT_CHECKED:
    				mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_tc_not_checked), anActivity.getString(R.string.app_name));
    				break;
    			case VoxWebServiceManager.ERROR_PASSWD_NOT_SAME:
    				mErrorStringId = R.string.error_password_not_same;
    				break;
    			case VoxWebServiceManager.ERROR_BLANK_EMAIL:
    				mErrorStringId = R.string.error_blank_email;
    				break;
    			case VoxWebServiceManager.ERROR_EMAIL_NOT_VALID:
    				mErrorStringId = R.string.error_email_not_valid;
    				break;
    			// A client sub code not listed above keeps the generic defaults from the top of
    			// the method.
    			default:
    				break;
    		}
		    break;
		// For communication errors, every sub code gets a formatted text containing the app name.
		// Unlike the client branch, isEndAction is never set here, so the SIGNUP quit button and
		// the preference flag below do not apply.
		case VoxWebServiceManager.ERROR_TYPE_COMMUNICATION:
			switch(anErrorSubCode) {
				case VoxWebServiceManager.ERROR_NO_CERTIFICATE:
					mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_no_certificate), anActivity.getString(R.string.app_name));
					break;
				case VoxWebServiceManager.ERROR_FORBIDDEN:
				case VoxWebServiceManager.ERROR_PRECONDITION_FAILED:
					// Forbidden and precondition-failed responses share one "service unavailable"
					// text. It is read through getResources().getText and cast to String before
					// formatting.
					mExtraString = PlatformLib.String.format((String) anActivity.getResources().getText(R.string.service_unavailable), anActivity.getString(R.string.app_name));
					break;
				default:
					// Any other communication sub code, including 0, falls back to the "server not
					// responding" text.
					mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_server_not_responding), anActivity.getString(R.string.app_name));
					break;
			}
			break;
		case VoxWebServiceManager.ERROR_TYPE_LOCK:
			switch(anErrorSubCode) {
				// After a login lockout, the popup gives only a quit button. Other lock sub codes
				// show the generic default.
				case VoxWebServiceManager.ERROR_LOGIN_NO_RETRY:
					mErrorStringId = R.string.error_email_password_mismatch_no_retry;
					mButton1Label = R.string.button_quit;
					break;
				default:
					break;
			}
			break;
		case VodafoneWebServiceManager.ERROR_TYPE_INTERNAL:
			switch(anErrorSubCode) {
				case VoxWebServiceManager.ERROR_SYSTEM:
					mErrorStringId = R.string.error_system;
					break;
				case VoxWebServiceManager.ERROR_MISSING_PARAMETER:
					mErrorStringId = R.string.error_missing_parameter;
					break;
				case VoxWebServiceManager.ERROR_WRONG_PARAMETER:
					mErrorStringId = R.string.error_wrong_parameter;
					break;
				case VoxWebServiceManager.ERROR_OBJECT_NOT_FOUND:
					mErrorStringId = R.string.error_object_not_found;
					break;
				case VoxWebServiceManager.ERROR_INVALID_SESSION:
					mErrorStringId = R.string.error_invalid_session;
					break;
				case VoxWebServiceManager.ERROR_NO_USER_IN_SESSION:
					mErrorStringId = R.string.error_no_user_in_session;
					break;
				case VoxWebServiceManager.ERROR_WS_NO_CONNECTOR:
					// Outside debug builds, a missing connector keeps the generic "service not
					// available" message rather than this more technical one.
					if (AppConfig.DEBUG)
						mErrorStringId = R.string.error_web_service_no_connector;
					break;
				default:
					break;
			}
			break;
		
		// Operator-specific sub codes, most of them mapped one to one to a string resource of the
		// same code.
		case VodafoneWebServiceManager.ERROR_TYPE_VODA:
			switch(anErrorSubCode) {
			/* SVC WEB */
			case VodafoneWebServiceManager.ERROR_VODA_SVC2743:
				mErrorStringId = R.string.error_voda_SVC2743;	// connection error
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741001:
				mErrorStringId = R.string.error_voda_SVC2741001;	//  This phone number is not a Vodafone number
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741002:
				mErrorStringId = R.string.error_voda_SVC2741002;	//  Incorrect IMSI
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741003:
				mErrorStringId = R.string.error_voda_SVC2741003;	//  Voice mailbox not activated
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741004:
				mErrorStringId = R.string.error_voda_SVC2741004;	//  Invalid country or operator
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741005:
				mErrorStringId = R.string.error_voda_SVC2741005;	//  Private user number
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2740006:
				mErrorStringId = R.string.error_voda_SVC2740006;	//  Unknown user
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741007:
				mErrorStringId = R.string.error_voda_SVC2741007;	//  Temporary failure at the service platform
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741008:
				mErrorStringId = R.string.error_voda_SVC2741008;	//  Error while checking user profile
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741009:
				mErrorStringId = R.string.error_voda_SVC2741009;	//  Error while waiting for authentication
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741012:
				mErrorStringId = R.string.error_voda_SVC2741012;	//  Internal service platform error
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2741013:
				mErrorStringId = R.string.error_voda_SVC2741013;	//  Wrong pin code
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC2743001:
				mErrorStringId = R.string.error_voda_SVC2743001;	//  Master mode not allowed
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC0001:
				mErrorStringId = R.string.error_voda_SVC0001;	//  Error while charging a session
				break;
			case VodafoneWebServiceManager.ERROR_VODA_SVC0002:
				mErrorStringId = R.string.error_voda_SVC0002;	//  Error while  crediting a session
				break;
				
			/* POL WEB */
			case VodafoneWebServiceManager.ERROR_VODA_POL2740001:
				mErrorStringId = R.string.error_voda_POL2740001;	//  Access has been denied by policy restrictions
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2740002:
				mErrorStringId = R.string.error_voda_POL2740002;	//  Session has been aborted
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2742011:
				mErrorStringId = R.string.error_voda_POL2742011;	//  Call not completed due to network failure
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2742056:
				mErrorStringId = R.string.error_voda_POL2742056;	//  Call not completed due to network failure
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2742057:
				mErrorStringId = R.string.error_voda_POL2742057;	//  Call is deflected
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2742058:
				mErrorStringId = R.string.error_voda_POL2742058;	//  Called subscriber refused the call
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2742059:
				mErrorStringId = R.string.error_voda_POL2742059;	//  Call not completed due to network failure
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4112003:
				mErrorStringId = R.string.error_voda_POL4112003;	//  Wrong credentials
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4124:
				// Unlike its neighbours, this code reuses the generic account-blocked popup text
				// instead of a resource named after the code.
				mErrorStringId = R.string.popup_account_blocked;
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4131005:
				mErrorStringId = R.string.error_voda_POL4131005;	//  low balance required 
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4131006:
				// Shares the message of ERROR_VODA_POL4131005.
				mErrorStringId = R.string.error_voda_POL4131005;
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2746001:
				mErrorStringId = R.string.error_voda_POL2746001;	//  Activation failed
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2741001:
				mErrorStringId = R.string.error_voda_POL2741001;	//  This phone number is not currently a Vodafone number
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4123:
				mErrorStringId = R.string.error_voda_POL4123;	//  ValidityDate is before effective date
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4147:
				mErrorStringId = R.string.error_voda_POL4147;	//  Transfer Plus is not available on this network
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4150:
				mErrorStringId = R.string.error_voda_POL4150;	//  User MSISDN does not exist for this user
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL5121:
				mErrorStringId = R.string.error_voda_POL5121;	//  Invalid Serial Number
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4151:
				// This case and the other POL cases that use mExtraString insert the web signup
				// address into the message, so their text is built here and not looked up by id.
				mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_voda_POL4151), anActivity.getString(R.string.welcome_signup_web_url));
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4149:
				mErrorStringId = R.string.error_voda_POL4149;	//  The recipient is not Vodafone subscriber
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4153:
				mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_voda_POL4153), anActivity.getString(R.string.welcome_signup_web_url));
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4154:
				mErrorStringId = R.string.error_voda_POL4154;	//  All top up credit has been exchanged resulting in intra-OpCo transfer limit being reached
				break;
			case VodafoneWebServiceManager.ERROR_VODA__POL4152:
				mErrorStringId = R.string.error_voda_POL4152;	//  Insufficient funds for intra-OpCo transfer
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4144:
				mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_voda_POL4144), anActivity.getString(R.string.welcome_signup_web_url));
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4134:
				mExtraString = PlatformLib.String.format(anActivity.getString(R.string.error_voda_POL4134), anActivity.getString(R.string.welcome_signup_web_url));
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL2745007:
				mErrorStringId = R.string.error_voda_POL2745007;	//  "Temporary failure in connection
				break;
				
			// Reuses the client message for an email already in use, so both error paths show the
			// same text.
			case VodafoneWebServiceManager.ERROR_VODA_POL1103:
				mErrorStringId = R.string.error_email_already_in_use;
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4112003_VANILLA:
				mErrorStringId = R.string.error_voda_POL4112003_vanilla;	//  Wrong credentials
				break;
			case VodafoneWebServiceManager.ERROR_VODA_POL4112003_WEB_FEDERATED:
				mErrorStringId = R.string.error_voda_POL4112003_web_federated;	//  Wrong credentials
				break;
			default:
				break;
			}
			break;
		// Error type 1 always swaps the OK button for quit. A missing MSISDN gets its own message,
		// and every other sub code shows the system error.
		case 1:
			switch(anErrorSubCode) {
				case VoxWebServiceManager.ERROR_SYSTEM_MSISDN_MISSING:
					mErrorStringId = R.string.error_system_msisdn_missing;
					mButton1Label = R.string.button_quit;
					break;
				default:
					mErrorStringId = R.string.error_system;
					mButton1Label = R.string.button_quit;
					break;
			}
			break;
		// An unknown error type keeps all three defaults.
		default:
			break;
		}
		
		// Applies only on the signup screen after the "server not responding" client case. That
		// means an error type of ERROR_TYPE_CLIENT or 0 with sub code 0 or
		// ERROR_SERVER_NO_RESPONSE. The button becomes quit, and the "networkerrorflag" boolean is
		// stored as true in the PREFS_NAME preferences for other code to read.
		if (isEndAction && anActivityCode == SIGNUP) {
			mButton1Label = R.string.button_quit;
			// Normalises a sub code of 0 to ERROR_SERVER_NO_RESPONSE, so the popup receives a real
			// code rather than the placeholder that selected this message.
			if (anErrorSubCode <= 0 ) {
				anErrorSubCode = VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE;
			}
			PreferencesManager.setBoolean(anActivity.getBaseContext(), PreferencesManager.PREFS_NAME, "networkerrorflag", true);
		}
		
		// Runs for every error type on the signup screen, not just after the check above. For
		// example, type ERROR_TYPE_COMMUNICATION with sub code 0 shows "server not responding"
		// with an OK button but still passes ERROR_SERVER_NO_RESPONSE to the popup.
		if (anActivityCode == SIGNUP && anErrorSubCode <= 0) {
			anErrorSubCode = VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE;
		}
		
		// TextUtils.isEmpty treats both null and "" as empty, so a case that formats text always
		// wins over the resource id. Cases that leave it null use mErrorStringId.
		if (TextUtils.isEmpty(mExtraString)) {
			// Both branches pass the possibly normalised sub code last, so the popup gets the same
			// code whichever form the message takes.
			PopupActivity.launchPopupNoTitle(anActivity, mErrorStringId, mButton1Label, mButton2Label, anErrorSubCode);
		} else {
			PopupActivity.launchPopupNoTitle(anActivity, mExtraString, mButton1Label, mButton2Label, anErrorSubCode);
		}
    }
}
