/*
 * Builds web-service requests as intents and posts them as broadcasts limited to this app's
 * package, each tagged with a connector name that selects the remote operation. Requests go out on
 * ACTION_CALL_WS, and answers come back on RESPONSE_CALL_WS; the base class learns both action
 * names through getActionCallWs and getResponseCallWs. When the matching AppConfig debug flag is
 * set, a request method skips the request and broadcasts a canned RESPONSE_CALL_WS answer built
 * from the DEBUG_WS_* constants. onCreate registers three receivers and onDestroy unregisters
 * them. The report and report-settings receivers both hear every RESPONSE_CALL_WS broadcast and
 * drop those whose connector is not theirs. The end-of-sync receiver refreshes report settings
 * when a sync finishes or cannot start.
 */
package com.dalvato.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.TServiceParametersTool;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ReportTools;

import java.util.Date;
import java.util.Map;

/**
 * Implements IWSActionResponse so that onCreate can pass this instance to setIWSActionResponse.
 * Most members are static request builders that need only a Context, so they can be called without
 * holding an instance.
 */
public class VodafoneWebServiceManager extends VoxWebServiceManager implements VoxWebServiceManager.IWSActionResponse
{
	/**
	 * Prefix for every log message in this class: the fully qualified class name followed by " -
	 * ".
	 */
	private static final String TAG = VodafoneWebServiceManager.class.getName() + " - ";
	
	/**
	 * Action of the result broadcast sent by GetReportSettingsBroadcastReceiver. RETPARAM_RESULT
	 * is true on success; on failure it is false and the server's "retparametererror" bundle is
	 * attached.
	 */
	public final static String ACTION_CALL_RESULT = VodafoneWebServiceManager.class.getName() + ".vodafoneaddressbookbackup.actioncallresult";
       
	// Result parameter
	public final static String RETPARAM_RESULT = "retparameterresult";
	// Action to call the web service
	public final static String ACTION_CALL_WS = VodafoneWebServiceManager.class.getName() + ".vodafoneaddressbookbackup.actioncallws";
	// Response on call
	public final static String RESPONSE_CALL_WS = VodafoneWebServiceManager.class.getName() + ".vodafoneaddressbookbackup.responsecallws";
	// Connector name
    public final static String CONNECTOR_VERSION = "version";
    /**
     * discover sends this connector, together with the msisdn extra, when wifiCheck is true. Its
     * debug path also reports this name, whatever wifiCheck is.
     */
    public final static String CONNECTOR_DISCOVER_WITH_MSISDN = "discoverwithmsisdn";
    /**
     * Sent by discover when wifiCheck is false; in that case the msisdn extra is omitted.
     */
    public final static String CONNECTOR_DISCOVER_NO_MSISDN = "discovernomsisdn";
    public final static String CONNECTOR_AB_AUTH = "abauth"; 
    /**
     * Each pair of plain and "onwifi" connectors is chosen at send time by
     * PhoneStateManager.isWifiNetWork. The wifi name goes out when that check is true, and the
     * plain name goes out otherwise.
     */
    public final static String CONNECTOR_SSO_AUTH = "ssoauth";
    public final static String CONNECTOR_SSO_AUTH_WIFI = "ssoauthonwifi"; 
    /**
     * Signup pair used by createAccount, selected by the same Wi-Fi check as the SSO pair above.
     */
    public final static String CONNECTOR_SIGNUP = "signup"; 
    public final static String CONNECTOR_SIGNUP_WIFI = "signuponwifi"; 
    /**
     * Connectors for the two password resets: abResetPassword sends only an email, while
     * ssoResetPassword sends a "type" extra of sms or email.
     */
    public final static String CONNECTOR_AB_RESET = "abreset"; 
    public final static String CONNECTOR_SSO_RESET = "ssoreset"; 
    public final static String CONNECTOR_PREPARE = "prepare"; 
    public final static String CONNECTOR_NOTIFYLOGIN = "notifylogin"; 
    public final static String CONNECTOR_VANILAMIGRATION = "migration"; 
    /**
     * GeneratePassword picks between this pair; OpcoAccountCall uses the OPCO_ACCOUNT pair below
     * with the same extras.
     */
    public final static String CONNECTOR_GENERATE_PASSWORD = "generatepassword";
    public final static String CONNECTOR_GENERATE_PASSWORD_WIFI = "generatepasswordonwifi";
    public final static String CONNECTOR_EMAIL = "addemail"; 
	public final static String CONNECTOR_PIN = "sendpin"; 
	public final static String CONNECTOR_OPCO_ACCOUNT = "opcoaccount";
	public final static String CONNECTOR_OPCO_ACCOUNT_WIFI = "opcoaccountonwifi";
	
    /**
     * The report receivers compare incoming connector names with these constants ignoring case, so
     * "GetReport" would match CONNECTOR_GET_REPORT.
     */
    public final static String CONNECTOR_VALIDATE = "validate"; 
    public final static String CONNECTOR_GET_REPORT = "getreport";
    public final static String CONNECTOR_GET_REPORTSETTINGS = "getreportsettings";
    public final static String CONNECTOR_SET_REPORTSETTINGS = "setreportsettings";
    
    /**
     * The DEBUG_WS_* values only fill the fake response intents sent when a debug flag in
     * AppConfig is on; they are never sent to the server.
     */
    public static final int DEBUG_WS_VERSION_RESULT = 0;
    public static final int DEBUG_WS_VERSION_UPDATE = 0;
	public static final boolean DEBUG_WS_VERSION_OPCOSUPPORTED = true;
    
    /**
     * Canned discover answer. The receiving side gets these under keys such as
     * "retparameterexists" and "retparameteropco".
     */
    public static final int DEBUG_WS_DISCOVER_RESULT = 0;
    public static final boolean DEBUG_WS_DISCOVER_EXISTS = true;
    public static final String DEBUG_WS_DISCOVER_OPCO = "DE";
    public static final boolean DEBUG_WS_DISCOVER_TC_ACCEPTED = false;
    public static final String DEBUG_WS_DISCOVER_USERNAME = "VFTEST";
    public static final int DEBUG_WS_DISCOVER_ACCOUNT_TYPE = 0;
    public static final boolean DEBUG_WS_DISCOVER_ACCOUNT_BLOCKED = false;
    public static final boolean DEBUG_WS_DISCOVER_PASSCODE_SENT = false;
    public static final String DEBUG_WS_DISCOVER_MSISDN = "4412344321";    
    
    public static final int DEBUG_WS_AB_AUTH_RESULT = 0;
    public static final int DEBUG_WS_SSO_AUTH_RESULT = 0;
    /**
     * Returned under "retparametervalue" by the debug path of ssoAuthenticate, in place of a token
     * from the server.
     */
    public static final String DEBUG_WS_SSO_AUTH_TOKEN = "jvjhGFHnbHFDSn35425134g";

    public static final int DEBUG_WS_PREPARE_RESULT = 0;
    public static final String DEBUG_WS_PREPARE_USERNAME = "VFTEST";
    public static final String DEBUG_WS_PREPARE_PASSWORD = "VFTEST";
    /**
     * Sent as "retparameteremailmissing" by both prepareSyncClient debug paths.
     */
    public static final boolean DEBUG_WS_PREPARE_EMAIL_MISSING = true;
    
    public static final int DEBUG_WS_VALIDATE_RESULT = 0;
    
    public static final int DEBUG_WS_SENDPIN_RESULT = 0;
	
    public static final int DEBUG_WS_GENPWD_RESULT = 0;
	
    public static final int DEBUG_WS_REPORT_RESULT = 0;
    /**
     * Fake contact count and report type put into the debug getReport response.
     */
    public static final int DEBUG_WS_REPORT_NB_CONTACT = 10;
    public static final int DEBUG_WS_REPORT_REPORT_TYPE = 0;
    /**
     * ISO-8601 text that getReport's debug path converts to a millisecond timestamp. It does this
     * by removing every '-', ':' and '.', which gives "20010704T120856235Z", and then passing the
     * result to DateTools.UTCToDate.
     */
    public static final String DEBUG_WS_REPORT_LAST_SYNC_DATE = "2001-07-04T12:08:56.235Z";

    public static final int DEBUG_WS_REPORT_SETTINGS_RESULT = 0;
	
	// Error types
	public static final int ERROR_TYPE_VODA = 250000; 


	/**
	 * Each service error identifier maps to its own local int. The digits in a name do not predict
	 * its value (SVC2743 is 1000, SVC2741012 is 1010), so always go through the constant.
	 */
	public static final int ERROR_VODA_SVC2741001 = 1001;
    public static final int ERROR_VODA_SVC2741002 = 1002;
    public static final int ERROR_VODA_SVC2741003 = 1003;
    public static final int ERROR_VODA_SVC2741004 = 1004;
    public static final int ERROR_VODA_SVC2741005 = 1005;

    public static final int ERROR_VODA_SVC2740006 = 1006;
  
    public static final int ERROR_VODA_SVC2741007 = 1007;
    public static final int ERROR_VODA_SVC2741008 = 1008;
    public static final int ERROR_VODA_SVC2741009 = 1009;
    
    public static final int ERROR_VODA_SVC2741012 = 1010;
    public static final int ERROR_VODA_SVC2741013 = 1011;
    
    public static final int ERROR_VODA_SVC2743 = 1000;
    public static final int ERROR_VODA_SVC2743001 = 1012;

    public static final int ERROR_VODA_SVC0001 = 1013;
    public static final int ERROR_VODA_SVC0002 = 1014;

    public static final int ERROR_VODA_POL2740001 = 1015;
    public static final int ERROR_VODA_POL2740002 = 1016;
    public static final int ERROR_VODA_POL2742011 = 1017;
    public static final int ERROR_VODA_POL2742056 = 1018;
    public static final int ERROR_VODA_POL2742057 = 1019;
    public static final int ERROR_VODA_POL2742058 = 1020;
    public static final int ERROR_VODA_POL2742059 = 1021;

    public static final int ERROR_VODA_POL4112003 = 1022;
    /**
     * Two sub-variants of POL4112003. Their values lie outside the 1000 to 1040 range used by the
     * other codes, so they cannot collide with it.
     */
    public static final int ERROR_VODA_POL4112003_VANILLA = 10201;
    public static final int ERROR_VODA_POL4112003_WEB_FEDERATED = 10202;
    
    public static final int ERROR_VODA_POL4131005 = 1023;
    public static final int ERROR_VODA_POL4131006 = 1024;
    public static final int ERROR_VODA_POL4124 = 1025;

    public static final int ERROR_VODA_POL2746001 = 1026;
    public static final int ERROR_VODA_POL2741001 = 1027;

    public static final int ERROR_VODA_POL4123 = 1028;

    public static final int ERROR_VODA_POL4147 = 1029;

    public static final int ERROR_VODA_POL4150 = 1030;

    public static final int ERROR_VODA_POL5121 = 1031;
    
    public static final int ERROR_VODA_POL4151 = 1032;
    
    public static final int ERROR_VODA_POL4149 = 1033;

    public static final int ERROR_VODA_POL4153 = 1034;
    
    public static final int ERROR_VODA_POL4154 = 1035;
    
    public static final int ERROR_VODA__POL4152 = 1036;
    
    public static final int ERROR_VODA_POL4144 = 1037;
        
    public static final int ERROR_VODA_POL4134 = 1038;
    
    public static final int ERROR_VODA_POL2745007 = 1039;
        
    public static final int ERROR_VODA_POL1103 = 1040;


	// Error type labels
    public static final int ERROR_TYPE_CLIENT = 150000; 
    public static final int ERROR_TYPE_INTERNAL = 20000;  
    

	
	/**
	 * Order matters here: the base setup runs first, then this instance is installed as the
	 * response handler, then the config is read, and the receivers are registered last.
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParameters, Map a_ShareObjects)
	{
        super.onCreate(a_ServiceManager, a_ConfigParameters, a_ShareObjects);	
        
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate");
        }
        
        // Makes the base class deliver web-service action responses back to this object.
        this.setIWSActionResponse(this);
        
        // load parameters from config file
        mDebugMsisdn = TServiceParametersTool.getStructuredParameter(a_ConfigParameters).getP("DebugMsisdn").getString("");  
        // Store msisdn in SharedPreferences
        PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "WebServiceMsisdn", mDebugMsisdn);
        // register receivers
        registerEndSyncBroadcastReceiver(mContext);
        // The report-settings receiver is created on demand and registered only if its own flag
        // says it is not registered yet.
        registerGetReportSettingsBroadcastReceiver(mContext);
        // This also creates the static report receiver that getReport attaches its listener to.
        // Until an instance has run onCreate, getReport has no receiver to hand its listener to.
        registerGetReportBroadcastReceiver(mContext);
    }

	
    /**
     * Each receiver is released before the base teardown. The flag checks let onDestroy run twice
     * without a second unregisterReceiver call for the same receiver.
     */
    @Override
    public void onDestroy()
    {
        if (mVodafoneEndSyncBRRegistered)
        {
            // The flag is cleared before unregistering, so a later
            // registerEndSyncBroadcastReceiver call will register a new receiver.
            mVodafoneEndSyncBRRegistered = false;
            mContext.unregisterReceiver(mVodafoneEndSyncReceiver);
        }
        if (mVodafoneWebServiceGetReportSettingsReceiver != null) mVodafoneWebServiceGetReportSettingsReceiver.clear(mContext);        
        if (mGetReportBroadcastReceiver != null) mGetReportBroadcastReceiver.clear(mContext); 
        super.onDestroy();
    }      

  
    /**
     * The base class asks for the action name that carries outgoing requests; every request
     * builder below posts on this action.
     */
    @Override
    public String getActionCallWs()
    {
        return ACTION_CALL_WS;
    }

    /**
     * Action name on which responses arrive. Debug paths broadcast directly on it, which simulates
     * an answer from the server.
     */
    @Override
    public String getResponseCallWs()
    {
        return RESPONSE_CALL_WS;
    }

    /**
     * Sends the broadcast to the receivers of this application only
     */
    private static void sendAppBroadcast(Context context, Intent intent)
    {
        // Setting the package restricts delivery to receivers in this application, so the request
        // and response intents are not delivered to other apps.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    /**
     * Read from the "DebugMsisdn" config parameter, defaulting to an empty string when it is
     * absent, and copied to preferences under "WebServiceMsisdn".
     */
    protected String mDebugMsisdn;
    /**
     * True between registerEndSyncBroadcastReceiver and onDestroy. It keeps a second registration
     * from replacing the receiver that is already registered.
     */
    public boolean mVodafoneEndSyncBRRegistered;
    public EndSyncBroadcastReceiver mVodafoneEndSyncReceiver = null;
	/**
	 * One per instance, unlike the static report receiver. It is released in onDestroy through
	 * clear, which consults its own registered flag.
	 */
	private GetReportSettingsBroadcastReceiver mVodafoneWebServiceGetReportSettingsReceiver = null;

	/**
	 * Values of the "type" extra in ssoResetPassword: sms is the default, and email is used when
	 * isEmailRequest is true.
	 */
	private static final String RESET_PASSWORD_TYPE_SMS = "sms";
	private static final String RESET_PASSWORD_TYPE_EMAIL = "email";
    

	/**
	 * Performs the version check call to the ws
	 */
    public static void checkVersion(Context context, String MccMncCode, String Language)
    {
    	// The debug path sends a fake success with update flag, basic-auth login and password, and
    	// opco support, all taken from the DEBUG_WS_* constants, so nothing leaves the device.
    	if (AppConfig.DEBUG_WS_CHECK_VERSION) // debug
    	{
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "checkVersion (debug mode)");
            }
            
            // The literal key "retparameterresult" is the same string as RETPARAM_RESULT, so
            // readers using the constant still find it.
            Intent cIntent = new Intent(RESPONSE_CALL_WS);
            cIntent.putExtra("retparameterresult", DEBUG_WS_VERSION_RESULT);
            cIntent.putExtra("retparametervalue", DEBUG_WS_VERSION_UPDATE);
            cIntent.putExtra("retparameterbasicauthlogin", DEBUG_WS_DISCOVER_USERNAME);
            cIntent.putExtra("retparameterbasicauthpassword", DEBUG_WS_PREPARE_PASSWORD);
            cIntent.putExtra("retparameteropcosupported", DEBUG_WS_VERSION_OPCOSUPPORTED);
            cIntent.putExtra("connectorName", CONNECTOR_VERSION);
            sendAppBroadcast(context, cIntent);
    	}
    	else
    	{
            if (AppConfig.DEBUG)
            {
            	Log.d("VODAFONEBACKUP_SRV", TAG + "checkVersion");
            }
            // The real request carries the language and the MCCMNC code; the server's answer comes
            // back later on RESPONSE_CALL_WS.
            Intent cIntent = new Intent(ACTION_CALL_WS)
            	.putExtra("xvoxkey", "")
                .putExtra("connectorName", CONNECTOR_VERSION)
                .putExtra("language", Language)
    			.putExtra("MCCMNC", MccMncCode);
    		sendAppBroadcast(context, cIntent);
    	}
    }	
			
	/**
	 * Performs the Validate call to the ws
	 * 
	 */
    public static void validateCall(Context context, String username, String password)
    { 
    	// The debug flag returns DEBUG_WS_VALIDATE_RESULT at once; otherwise the login and
    	// password are sent for checking.
    	if(AppConfig.DEBUG_WS_VALIDATE) // debug
    	{ 
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "validateCall (debug mode)");
            }
        	Intent intent = new Intent(RESPONSE_CALL_WS)
    			.putExtra(RETPARAM_RESULT, DEBUG_WS_VALIDATE_RESULT)
    			.putExtra("connectorName", CONNECTOR_VALIDATE);
        	sendAppBroadcast(context, intent);
    	}
    	else
    	{ 
            if (AppConfig.DEBUG)
            {
            	Log.d("VODAFONEBACKUP_SRV", TAG + "validateCall");
            }
        	Intent intent = new Intent(ACTION_CALL_WS)
				.putExtra("connectorName", CONNECTOR_VALIDATE)
				.putExtra("login", username)
				.putExtra("password", password);
        	sendAppBroadcast(context, intent);
    	}
    }	

	/**
	 * Performs the Discover call to the ws
	 * 
	 */
    public static void discover(Context context, String msisdn, String language, boolean wifiCheck)
    {
		// The debug answer always names CONNECTOR_DISCOVER_WITH_MSISDN and includes the fake
		// msisdn, even when wifiCheck is false.
		if (AppConfig.DEBUG_WS_DISCOVER) // debug
		{
	    	if (AppConfig.DEBUG)
	        {
	    		Log.w("VODAFONEBACKUP_SRV", TAG + "discover (debug mode)");
	        }
	    	
	    	Intent intent = new Intent(RESPONSE_CALL_WS)
				.putExtra(RETPARAM_RESULT, DEBUG_WS_DISCOVER_RESULT)
				.putExtra("retparameterexists", DEBUG_WS_DISCOVER_EXISTS)
				.putExtra("retparametermsisdn", DEBUG_WS_DISCOVER_MSISDN)
				.putExtra("retparameteropco", DEBUG_WS_DISCOVER_OPCO)
				.putExtra("retparametertcaccpted", DEBUG_WS_DISCOVER_TC_ACCEPTED)
				.putExtra("retparameterusername", DEBUG_WS_DISCOVER_USERNAME)
				.putExtra("retparametertype", DEBUG_WS_DISCOVER_ACCOUNT_TYPE)
				.putExtra("retparameteraccountblocked", DEBUG_WS_DISCOVER_ACCOUNT_BLOCKED)
				.putExtra("retparameterpasscodesent", DEBUG_WS_DISCOVER_PASSCODE_SENT)
			
	        	.putExtra("connectorName", CONNECTOR_DISCOVER_WITH_MSISDN);
			sendAppBroadcast(context, intent);
		}
		else
		{
			Intent intent = new Intent(ACTION_CALL_WS);
	
	    	// With wifiCheck true, the caller's msisdn is sent; with false, the no-msisdn
	    	// connector is used and the msisdn extra is left out. Either way, language and the
	    	// wifi flag are included.
	    	if (wifiCheck) // wifi
	    	{
	    		intent.putExtra("connectorName", CONNECTOR_DISCOVER_WITH_MSISDN);
		    	intent.putExtra("msisdn", msisdn);
	    	}
	    	else // mobile
	    	{
	    		intent.putExtra("connectorName", CONNECTOR_DISCOVER_NO_MSISDN);
	    	}
			
	    	intent.putExtra("language", language);
			intent.putExtra("wifi", wifiCheck);
			
	        if (AppConfig.DEBUG)
	        {
	        	// Logs the msisdn argument even on the branch that did not put it into the
	        	// request.
	        	Log.d("VODAFONEBACKUP_SRV", TAG + "discover msisdn = " + msisdn);
	        }
	        
	    	sendAppBroadcast(context, intent);
		}
	}
    

	/**
	 * Uses the capitalised keys SyncUsername, SyncPwd, MSISDN and OpCo, the same set
	 * vanilaMigration uses. They differ from the lower-case keys of the SSO calls and must match
	 * what the connector reads.
	 */
	public static void abAuthenticate(Context context, String SyncUserName,
			String password, String msisdn, String OpCo) {
        if(AppConfig.DEBUG_WS_LOGIN)   // debug
        {
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "abAuthenticate (debug mode)");
            }
            Intent cIntent = new Intent(RESPONSE_CALL_WS)
                .putExtra(RETPARAM_RESULT, DEBUG_WS_AB_AUTH_RESULT)
                .putExtra("connectorName",  CONNECTOR_AB_AUTH);
            sendAppBroadcast(context, cIntent);
        }
        else
        { 
            if (AppConfig.DEBUG)
            {
            	Log.d("VODAFONEBACKUP_SRV", TAG + "abAuthenticate");
            }
            Intent cIntent = new Intent(ACTION_CALL_WS)
                .putExtra("SyncUsername", SyncUserName)
                .putExtra("SyncPwd", password)
                .putExtra("MSISDN", msisdn)
                .putExtra("OpCo", OpCo)
                .putExtra("connectorName",  CONNECTOR_AB_AUTH);
            sendAppBroadcast(context, cIntent);
        }		
	}


	/**
	 * Performs the SSOAuthenticate call to the ws
	 * 
	 */
    public static void ssoAuthenticate(Context context, String username, String password, String opCo, String identifier, String service)
    {
        // In debug mode the result is success plus DEBUG_WS_SSO_AUTH_TOKEN as the value; in normal
        // mode, credentials, opco, service and identifier are sent.
        if (AppConfig.DEBUG_WS_AUTH) // debug
        {
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "ssoAuthenticate (debug mode)");
            }
            
            Intent cIntent = new Intent(RESPONSE_CALL_WS)
            	.putExtra(RETPARAM_RESULT, DEBUG_WS_SSO_AUTH_RESULT)
            	.putExtra("retparametervalue", DEBUG_WS_SSO_AUTH_TOKEN)
            	.putExtra("connectorName",  CONNECTOR_SSO_AUTH);
            sendAppBroadcast(context, cIntent);
        }
        else // normal mode
        {
            if (AppConfig.DEBUG)
            {
            	Log.d("VODAFONEBACKUP_SRV", TAG + "ssoAuthenticate");
            }
            Intent intent = new Intent(ACTION_CALL_WS)
            	.putExtra("username", username)
            	.putExtra("password", password)
            	.putExtra("opco", opCo)
            	.putExtra("service", service)
            	.putExtra("identifier", identifier);
            // The network type is checked when the request is built. If the connection changes
            // before the call runs, the connector choice does not follow it.
            if (PhoneStateManager.isWifiNetWork(context))
            {
            	intent.putExtra("connectorName",  CONNECTOR_SSO_AUTH_WIFI);
            }
            else
            {
            	intent.putExtra("connectorName",  CONNECTOR_SSO_AUTH);
            }
	        sendAppBroadcast(context, intent);
        }
    }

    /**
     * Performs the createAccount call to the ws
     * 
     */
    public static void createAccount(Context context, String email, String password, String msisdn, String opCo, String locale, String pin)
    {
        // Has no debug path, so a request is always broadcast. The msisdn argument travels under
        // the "identifier" key.
        if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV", TAG + "createAccount");
        }
        Intent intent = new Intent(ACTION_CALL_WS)
        	.putExtra("email", email)
        	.putExtra("password", password)
        	.putExtra("opco", opCo)
        	.putExtra("locale", locale)
        	.putExtra("pin", pin)
        	.putExtra("identifier", msisdn);
        if (PhoneStateManager.isWifiNetWork(context))
        {
        	intent.putExtra("connectorName",  CONNECTOR_SIGNUP_WIFI);
        }
        else
        { 
        	intent.putExtra("connectorName",  CONNECTOR_SIGNUP);
        }
    	sendAppBroadcast(context, intent);
    }
    


	/**
	 *  Requests a new password to AB
	 *  
	 */
	public static void abResetPassword(Context context, String email) 
	{
		if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV", TAG + "abResetPassword");
        }
        // Only the email address is sent; the response comes back on RESPONSE_CALL_WS under
        // CONNECTOR_AB_RESET.
        Intent intent = new Intent(ACTION_CALL_WS)
        	.putExtra("email", email)
        	.putExtra("connectorName",  CONNECTOR_AB_RESET);
    	sendAppBroadcast(context, intent);
	}
	
	public static void ssoResetPassword(Context context, String mMsisdn, 
			String mUserName, String mPassword, String mIdentifier, boolean isEmailRequest) {
        if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV", TAG + "ssoResetPassword");
        }
        // Defaults to the sms reset type and switches to email only when isEmailRequest is true.
        String mType = RESET_PASSWORD_TYPE_SMS;
        if(isEmailRequest)
        {
        	mType = RESET_PASSWORD_TYPE_EMAIL;
        }
        Intent intent = new Intent(ACTION_CALL_WS)
        	.putExtra("msisdn", mMsisdn)
        	.putExtra("connectorName",  CONNECTOR_SSO_RESET)
        	.putExtra("username", mUserName)
        	.putExtra("password", mPassword)
        	.putExtra("identifier", mIdentifier)
        	.putExtra("type", mType);
    	sendAppBroadcast(context, intent);
	}
    /**
     * Performs the prepareSyncClient call to the ws
     * 
     */
    public static void prepareSyncClient(Context context, String token, String msisdn, String email, String locale, boolean registration)
    {
        if (AppConfig.DEBUG_WS_PREPARE) // debug
        {
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG +  "prepareSyncClient (debug mode)");
            }
            
            Intent cIntent = new Intent(RESPONSE_CALL_WS);
            cIntent.putExtra(RETPARAM_RESULT, DEBUG_WS_PREPARE_RESULT);
            cIntent.putExtra("retparameterusername", DEBUG_WS_PREPARE_USERNAME);
            cIntent.putExtra("retparameterpassword", DEBUG_WS_PREPARE_PASSWORD);
            cIntent.putExtra("retparameteremailmissing", DEBUG_WS_PREPARE_EMAIL_MISSING);
            cIntent.putExtra("connectorName", CONNECTOR_PREPARE);
            sendAppBroadcast(context, cIntent);
        }
        else
        {
            if (AppConfig.DEBUG)
            {
            	Log.d("VODAFONEBACKUP_SRV",TAG + "prepareSyncClient");
            }
            Intent cIntent = new Intent(ACTION_CALL_WS)
            	.putExtra("xvoxkey", "")
                .putExtra("token", token)
                .putExtra("msisdn", msisdn)
                .putExtra("email", email)
                .putExtra("locale", locale)
                .putExtra("purpose", registration)
                .putExtra("connectorName", CONNECTOR_PREPARE);       
            sendAppBroadcast(context, cIntent);
        }
    }
    
    
    /**
     * This overload sends no email and puts the flag under "emailNeeded" instead. It shares the
     * same debug answer as the other overload.
     */
    public static void prepareSyncClient(Context context, String token, String msisdn, String locale, boolean emailneeded)
    {
        if (AppConfig.DEBUG_WS_PREPARE) // debug
        {
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG +  "prepareSyncClient (debug mode)");
            }
            
            Intent cIntent = new Intent(RESPONSE_CALL_WS);
            cIntent.putExtra(RETPARAM_RESULT, DEBUG_WS_PREPARE_RESULT);
            cIntent.putExtra("retparameterusername", DEBUG_WS_PREPARE_USERNAME);
            cIntent.putExtra("retparameterpassword", DEBUG_WS_PREPARE_PASSWORD);
            cIntent.putExtra("retparameteremailmissing", DEBUG_WS_PREPARE_EMAIL_MISSING);
            cIntent.putExtra("connectorName", CONNECTOR_PREPARE);
            sendAppBroadcast(context, cIntent);
        }
        else
        {
            if (AppConfig.DEBUG)
            {
            	Log.d("VODAFONEBACKUP_SRV",TAG + "prepareSyncClient");
            }
            Intent cIntent = new Intent(ACTION_CALL_WS)
                .putExtra("connectorName",  CONNECTOR_PREPARE)
            	.putExtra("xvoxkey", "") 
                .putExtra("token", token)
                .putExtra("msisdn", msisdn)
                .putExtra("locale", locale)
                .putExtra("emailNeeded", emailneeded);       
            sendAppBroadcast(context, cIntent);
        }
    }
    
    

    /**
     * Performs the migration call to the ws
     * 
     */
    public static void vanilaMigration(Context context, String SyncUserName, String password, String msisdn, String OpCo)
    {
        // Always sends a request, since there is no debug flag here. The extras use the same
        // capitalised keys as abAuthenticate.
        if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV",TAG + "vanilaMigrationClient");
        }
        Intent cIntent = new Intent(ACTION_CALL_WS)
        	.putExtra("connectorName", CONNECTOR_VANILAMIGRATION) 
            .putExtra("SyncUsername", SyncUserName)
            .putExtra("SyncPwd", password)
            .putExtra("MSISDN", msisdn)
            .putExtra("OpCo", OpCo);       
        sendAppBroadcast(context, cIntent);
    }
    
    
    
    /**
     * Performs the SendPin call to the ws
     * 
     */
    public static void sendPinCall(Context context, String language, String token)
    {
        // The debug path answers with DEBUG_WS_SENDPIN_RESULT; the real path sends the token and
        // the language.
        if(AppConfig.DEBUG_WS_SENDPIN)   // debug
        {
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "sendPinCall (debug mode)");
            }
            
            Intent intent = new Intent(RESPONSE_CALL_WS)
                .putExtra(RETPARAM_RESULT, DEBUG_WS_SENDPIN_RESULT)
                .putExtra("connectorName",  CONNECTOR_PIN);
            sendAppBroadcast(context, intent);
        }
        else
        {
            if (AppConfig.DEBUG)
            {
            	Log.d("VODAFONEBACKUP_SRV", TAG + "sendPinCall");
            }
            Intent intent = new Intent(ACTION_CALL_WS)
                .putExtra("connectorName",  CONNECTOR_PIN)
                .putExtra("token", token)
                .putExtra("language", language);

            sendAppBroadcast(context, intent);
        }
    }


    /**
     * Performs the AddEmail call to the ws
     * 
     */
    public static void AddEmail(Context context, String email, String login, String password, String token)
    { 
        if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV", TAG + "EmailNeeded");
        }
        // Sends the email together with login, password and token, so the server can attach the
        // email to that account.
        Intent intent = new Intent(ACTION_CALL_WS)
        	.putExtra("connectorName",  CONNECTOR_EMAIL)
        	.putExtra("email", email)
        	.putExtra("login", login)
        	.putExtra("password", password)
        	.putExtra("token", token);
    	sendAppBroadcast(context, intent);
    }
    


	/**
	 * Performs the OpcoAccountCall call to the ws
	 * 
	 */
    public static void OpcoAccountCall(Context context, String msisdn, String id, String pin)
    {
        if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV", TAG + "OpcoAccountCall");
        }
        // Same extras as GeneratePassword, with msisdn under "identifier". The two methods differ
        // only in their connector pair and in GeneratePassword having a debug path.
        Intent intent = new Intent(ACTION_CALL_WS)
            .putExtra("identifier", msisdn)
        	.putExtra("id", id)
        	.putExtra("pin", pin);
        if (PhoneStateManager.isWifiNetWork(context))
        {
        	intent.putExtra("connectorName",  CONNECTOR_OPCO_ACCOUNT_WIFI);
        }
        else
        {
	    	intent.putExtra("connectorName",  CONNECTOR_OPCO_ACCOUNT);
        }
		
    	sendAppBroadcast(context, intent);
    }


	/**
	 * Performs the GeneratePassword call to the ws
	 * 
	 */
    public static void GeneratePassword(Context context, String msisdn, String id, String pin)
    {
    	// The debug answer carries only the result code, with no further values.
    	if (AppConfig.DEBUG_WS_GENERATEPWD) // debug
        {
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "GeneratePassword (debug mode)");
            }
            
            Intent cIntent = new Intent(RESPONSE_CALL_WS);
            cIntent.putExtra(RETPARAM_RESULT, DEBUG_WS_GENPWD_RESULT);
            cIntent.putExtra("connectorName", CONNECTOR_GENERATE_PASSWORD);
            sendAppBroadcast(context, cIntent);
        }
    	else // normal mode
    	{
			if (AppConfig.DEBUG)
	        {
	        	Log.d("VODAFONEBACKUP_SRV", TAG + "GeneratePassword");
	        }
	
			Intent intent = new Intent(ACTION_CALL_WS)
	        	.putExtra("identifier", msisdn)
	        	.putExtra("id", id)
	        	.putExtra("pin", pin);
	        if (PhoneStateManager.isWifiNetWork(context))
	        {
	        	intent.putExtra("connectorName",  CONNECTOR_GENERATE_PASSWORD_WIFI);
	        }
	        else
	        {
		    	intent.putExtra("connectorName",  CONNECTOR_GENERATE_PASSWORD);
	        }
	        
	    	sendAppBroadcast(context, intent);
    	}
    }
    
   
    /**
	 * Call the WS to get the Report
	 * See IReport.updateReport for the return values.
	 * @param context
	 * @param a_IReport
	 */
    public static void getReport(Context context, IReport a_IReport)
    {    	
    	// Default account (index 0)
    	TVoxSyncAccount cAccount = TVoxSyncAccount.getDefault(context, 0);
    	
    	// The listener is stored on the static receiver before any request goes out, so the answer
    	// finds it. If no instance has created that receiver, the listener is dropped and
    	// updateReport is never called.
    	if (mGetReportBroadcastReceiver != null) mGetReportBroadcastReceiver.setIReport(a_IReport);

    	if (AppConfig.DEBUG_WS_REPORT) // debug
        {
            if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "getReport (debug mode)");
            }
            // convert date from iso 8601 to timestamp		
            String dateBeforeReplace = new String(DEBUG_WS_REPORT_LAST_SYNC_DATE);
    		if (AppConfig.DEBUG)
            {
    			Log.d("VODAFONEBACKUP_SRV", TAG + "getReport: date before replace = "  + dateBeforeReplace);
            }
    		// Removes every '-', ':' and '.', turning "2001-07-04T12:08:56.235Z" into
    		// "20010704T120856235Z", which is the shape passed to DateTools.UTCToDate.
    		String dateAfterReplace = dateBeforeReplace.replaceAll("[-:.]", ""); 
    		if (AppConfig.DEBUG)
            {
    			Log.d("VODAFONEBACKUP_SRV", TAG + "getReport: date after replace = "  + dateAfterReplace);
            }
    		// The parsed Date is sent as epoch milliseconds, which matches the getLongExtra read
    		// of "retparameterlastsyncdate" in GetReportBroadcastReceiver.
    		Date date = DateTools.UTCToDate(dateAfterReplace);
    		if (AppConfig.DEBUG)
            {
    			Log.d("VODAFONEBACKUP_SRV", TAG + "getReport: date = "  + date.toString());
            }
            Intent intent = new Intent(RESPONSE_CALL_WS)
            	.putExtra(RETPARAM_RESULT, DEBUG_WS_REPORT_RESULT)
            	.putExtra("retparameternbcontact", DEBUG_WS_REPORT_NB_CONTACT)
            	.putExtra("retparameterreporttype", DEBUG_WS_REPORT_REPORT_TYPE)
            	.putExtra("retparameterlastsyncdate", date.getTime())
            	.putExtra("connectorName",  CONNECTOR_GET_REPORT);
            sendAppBroadcast(context, intent);
        }
		else if (cAccount != null) // normal mode
		{
	        Intent intent = new Intent(ACTION_CALL_WS)
	    		.putExtra("login", cAccount.Username)
	    		.putExtra("password", cAccount.Password)
	    		.putExtra("connectorName", CONNECTOR_GET_REPORT);
	    	sendAppBroadcast(context, intent);
		}
    }
    
    /**
     * Call the WS to get the ReportSettings from Username and Password stored by TVoxSyncAccount
     * @param context
     */
    public static void getReportSettings(Context context)
    {
    	// Default account (index 0)
    	TVoxSyncAccount cAccount = TVoxSyncAccount.getDefault(context, 0);
    	// Without a default account, no request and no ACTION_CALL_RESULT broadcast follow, so
    	// callers waiting for a result get none.
    	if (cAccount != null)
    	{
    		getReportSettings(context, cAccount.Username, cAccount.Password);
    	}
    }
    
    
    /**
     * Call the WS to get the ReportSettings from a_Login and a_Password
     * @param context
     * @param a_Login
     * @param a_Password
     */
    public static void getReportSettings(Context context, String a_Login, String a_Password)
    {
    	if (AppConfig.DEBUG_WS_REPORT_SETTINGS) // debug
    	{
    		if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "getReportSettings (debug mode)");
            }
    		
            // The fake answer is frequency 3 and report type 2. When the settings receiver
            // processes it, type 2 turns the report schedule off.
            Intent intent = new Intent(RESPONSE_CALL_WS)
            	.putExtra(RETPARAM_RESULT, DEBUG_WS_REPORT_SETTINGS_RESULT)
            	.putExtra("retparameterfrequency", 3)
            	.putExtra("retparameterreporttype", 2)
            	.putExtra("connectorName",  CONNECTOR_GET_REPORTSETTINGS);
            sendAppBroadcast(context, intent);
    	}
    	else // normal mode
		{
			Intent intent = new Intent(ACTION_CALL_WS)
				.putExtra("login", a_Login)
				.putExtra("password", a_Password)
				.putExtra("connectorName",  CONNECTOR_GET_REPORTSETTINGS);
			sendAppBroadcast(context, intent);
		}
    }
    
    /**
     * Call the WS to set the ReportSettings with Username and Password stored by TVoxSyncAccount
     * @param context
     */
    public static void setReportSettings(Context context, int a_ReportType, int a_Frequency)
    {
    	// Only this overload checks the network; the login and password overload below sends
    	// regardless.
    	if (PhoneStateManager.isNetworkConnected(context))
    	{
	    	// Default account (index 0)
	    	TVoxSyncAccount cAccount = TVoxSyncAccount.getDefault(context, 0);
	    	
	    	if (cAccount != null) setReportSettings(context, cAccount.Username, cAccount.Password, a_ReportType, a_Frequency );
    	}
    	else // no network, no ws call, display message to the user
    	{
    	      if (AppConfig.DEBUG)
    	        {
    	        	Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate can't run setReportSettings due to no network");
    	        }
    	       // Offline, the user sees the network-issue toast, and the stored settings and
    	       // schedule are left unchanged.
    	       Toast.makeText(context, R.string.popup_network_issue, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Call the WS to set the ReportSettings with a_Login and a_Password
     * @param context
     * @param a_Login
     * @param a_Password
     * @param a_ReportType
     * @param a_Frequency
     */
    public static void setReportSettings(Context context, String a_Login, String a_Password, int a_ReportType, int a_Frequency)
    { 
        if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV", TAG + "setReportSettings a_Login " + a_Login);
        }
        
		// Program alarm to enable/disable ABR automatically 
		boolean reportNotificationEnabled = true;
		// Report types 0 and 2 turn the scheduled notification off, and any other type turns it
		// on. For example, type 1 enables it with the delay that ReportTools derives from
		// a_Frequency.
		if (a_ReportType == 0 || a_ReportType == 2)
		{
			reportNotificationEnabled = false; 
		}
		
		// Local settings and the alarm are updated before the request is sent, so they change even
		// if the server later rejects the call.
		ReportTools.setReportTypeFrequency(context, a_ReportType, a_Frequency);
		ReportScheduleManager.setScheduleOnOff(context, reportNotificationEnabled, ReportTools.getFrequencyDelay(context, a_Frequency));

    	if (AppConfig.DEBUG_WS_REPORT_SETTINGS) // debug
    	{
    		if (AppConfig.DEBUG)
            {
            	Log.w("VODAFONEBACKUP_SRV", TAG + "setReportSettings (debug mode)");
            }
    		
            Intent intent = new Intent(RESPONSE_CALL_WS)
            	.putExtra(RETPARAM_RESULT, DEBUG_WS_REPORT_SETTINGS_RESULT)
            	.putExtra("connectorName",  CONNECTOR_SET_REPORTSETTINGS);
            sendAppBroadcast(context, intent);
    	}
    	else // no debug
		{
			// Only the report type goes to the server; the frequency is kept locally, through
			// ReportTools, and is not part of the request.
			Intent intent = new Intent(ACTION_CALL_WS)
				.putExtra("login", a_Login)
				.putExtra("password", a_Password)
				.putExtra("reportType", a_ReportType)
				.putExtra("connectorName",  CONNECTOR_SET_REPORTSETTINGS);
			
			sendAppBroadcast(context, intent);
		}
    } 
    
    /**
     * The interface to return the getReport's result.
     *
     */
    public interface IReport
    {
    	/**
    	 * a_LastSyncDate is already formatted by DateTools.getFormattedDate, and the same string
    	 * is stored in preferences as "LastSyncDate".
    	 */
    	void updateReport(int a_NbContact, String a_LastSyncDate);
    }
    
    /**
     * Static so that the static getReport can hand it a listener. It is created and registered
     * through an instance's onCreate.
     */
    private static GetReportBroadcastReceiver mGetReportBroadcastReceiver = null; 
    public static class GetReportBroadcastReceiver extends BroadcastReceiver
    {
    	/**
    	 * Set by each getReport call, so only the most recent caller's listener receives the next
    	 * report.
    	 */
    	private IReport mIReport = null;
    	
    	public void setIReport(IReport a_IReport)
    	{
    		mIReport = a_IReport;
    	}
    	
    	/**
    	 * Tracks registration so that clear calls unregisterReceiver only while the receiver is
    	 * registered.
    	 */
    	private boolean broadcastReceiverRegistered = false;

    	public void setBroadcastReceiverRegistered(boolean a_registered)
    	{
    		broadcastReceiverRegistered = a_registered;
    	}

    	public boolean isBroadcastReceiverRegistered()
    	{
    		return broadcastReceiverRegistered;
    	}

    	public void clear(Context context)
    	{
    		if (isBroadcastReceiverRegistered()) 
    		{
    			context.unregisterReceiver(this);
    			setBroadcastReceiverRegistered(false);
    		}
    	}

    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		// The action is checked again even though the filter already allows only
    		// RESPONSE_CALL_WS.
    		if (RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction()))
    		{	
    			if (AppConfig.DEBUG)
    			{
    				Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive : " + intent.getAction());
    			}
    			
    			// A response with no connectorName extra, or a null one, is not filtered out and
    			// is treated as a report answer.
    			if (intent.hasExtra("connectorName"))
    			{
    				String connectorName = intent.getStringExtra("connectorName");
    				if (connectorName != null 
    						&& !connectorName.equalsIgnoreCase(VodafoneWebServiceManager.CONNECTOR_GET_REPORT))
    				{
    					if (AppConfig.DEBUG)
    					{
    						Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorName);
    					}
    					return; 
    				}
    			}
    			
    			// A missing result extra reads as 0 and goes down the success path; only a
    			// negative value counts as an error.
    			int nResult = intent.getIntExtra(RETPARAM_RESULT, 0);
    			if (0 > nResult) // error
    			{ 
    				if (AppConfig.DEBUG)
                    {
                    	Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive: failed");
                    }
    			} 
    			else
    			{
    				// When the extras are absent, the count defaults to -1 and the timestamp to 0,
    				// and both would still be stored below.
    				int reportNbContact = intent.getIntExtra("retparameternbcontact", -1);
    				long reportLastSyncDate = intent.getLongExtra("retparameterlastsyncdate", 0);
    				
    				if (AppConfig.DEBUG)
                    {
                    	Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive: success reportNbContact = "  + reportNbContact + "reportLastSyncDate " + reportLastSyncDate);
                    }
    				// Preferences are written only when a listener is set. With none set, a
    				// successful report is dropped without being saved.
    				if (mIReport != null)
    				{
    					PreferencesManager.setInt(context, PreferencesManager.PREFS_NAME, "LastSyncNbContact",reportNbContact);
    					String reportLastSyncDateFormat = DateTools.getFormattedDate(reportLastSyncDate);
    					PreferencesManager.setString(context, PreferencesManager.PREFS_NAME, "LastSyncDate",reportLastSyncDateFormat);
    					mIReport.updateReport(reportNbContact, reportLastSyncDateFormat);
    				}
    			}
    		}
    	}
    }

   
    /**
     * Register the receiver for the getReportSettings connector for a given context
     * @param a_Context Context
     */
    private void registerGetReportSettingsBroadcastReceiver(Context a_Context)
    {
    	// Created once per instance. The registered flag then prevents a second registerReceiver
    	// call for the same object.
    	if (mVodafoneWebServiceGetReportSettingsReceiver == null) mVodafoneWebServiceGetReportSettingsReceiver = new GetReportSettingsBroadcastReceiver();
    	if (mVodafoneWebServiceGetReportSettingsReceiver != null) 
    	{
    		if (!mVodafoneWebServiceGetReportSettingsReceiver.isBroadcastReceiverRegistered())
    		{
    			IntentFilter cFilter = new IntentFilter(RESPONSE_CALL_WS);
    			// Passing AppConfig.PERMISSION_BROADCAST means only broadcasters holding that
    			// permission can reach this receiver.
    			a_Context.registerReceiver(mVodafoneWebServiceGetReportSettingsReceiver, cFilter, AppConfig.PERMISSION_BROADCAST, null);
    			mVodafoneWebServiceGetReportSettingsReceiver.setBroadcastReceiverRegistered(true);
    		}
    	}
    }
     
    /**
     * Register the receiver for the getReport connector for a given context
     * @param a_Context Context
     */
    private void registerGetReportBroadcastReceiver(Context a_Context)
    {
    	// Reuses the static receiver if one exists, registers it with the current context and
    	// marks it registered, so that clear in onDestroy will unregister it.
    	if (mGetReportBroadcastReceiver == null) mGetReportBroadcastReceiver = new GetReportBroadcastReceiver();

		IntentFilter cFilter = new IntentFilter(RESPONSE_CALL_WS);
		a_Context.registerReceiver(mGetReportBroadcastReceiver, cFilter, AppConfig.PERMISSION_BROADCAST, null);
		mGetReportBroadcastReceiver.setBroadcastReceiverRegistered(true);
    }
     

    /**
     * Reacts to both the sync-terminated and the sync-cannot-start actions by requesting fresh
     * report settings, so the schedule follows what the server holds.
     */
    private static class EndSyncBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent)
        {
            if ("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated".equalsIgnoreCase(a_Intent.getAction())
                    || "com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart".equalsIgnoreCase(a_Intent.getAction()))
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive : " + a_Intent.getAction());
                }
                // Offline, the refresh is only logged and skipped; nothing retries it later.
                if (PhoneStateManager.isNetworkConnected(a_Context))
                {                    
                    getReportSettings(a_Context);
                }
                else // no network
                {
	                if (AppConfig.DEBUG)
	                {
	                	Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive can't run getReportSettings due to no network");
	                }
                }
            }
        }
    };

    /**
     * Register the receiver for the endsynch action for a given context
     * @param a_Context Context
     */
    private void registerEndSyncBroadcastReceiver(Context a_Context)
    {
        if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV", TAG + "registerEndSyncBroadcastReceiver");
        }
        // The flag is set before registering, so a repeated call while registered creates no
        // second receiver.
        if (!mVodafoneEndSyncBRRegistered)
        {
            mVodafoneEndSyncBRRegistered = true;
            mVodafoneEndSyncReceiver = new EndSyncBroadcastReceiver();
            // The filter lists the same two actions that onReceive checks, ignoring case.
            IntentFilter cFilter = new IntentFilter("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated");
            cFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart");
            a_Context.registerReceiver(mVodafoneEndSyncReceiver, cFilter, AppConfig.PERMISSION_BROADCAST, null);
        }
    }
    
    /**
     * Receiver for the getReportSettings connector response
     */
    public class GetReportSettingsBroadcastReceiver extends BroadcastReceiver
    {
    	/**
    	 * The same registration bookkeeping as in the static report receiver, kept separately for
    	 * this instance's receiver.
    	 */
    	private boolean broadcastReceiverRegistered = false;
    	 
    	public void setBroadcastReceiverRegistered(boolean a_registered)
    	{
    		broadcastReceiverRegistered = a_registered;
    	}
    
    	public boolean isBroadcastReceiverRegistered()
    	{
    		return broadcastReceiverRegistered;
    	}
     
    	public void clear(Context context)
    	{
    		if (isBroadcastReceiverRegistered()) 
    		{
    			context.unregisterReceiver(this);
    			setBroadcastReceiverRegistered(false);
    		}
    	}
       
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		// Every RESPONSE_CALL_WS broadcast arrives here; anything whose connector is not
    		// get-report-settings is dropped below.
    		if (RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction()))
    		{	
    			if (AppConfig.DEBUG)
    			{
    				Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive : " + intent.getAction());
    			}
    			
    			if (intent.hasExtra("connectorName"))
    			{
    				String connectorName = intent.getStringExtra("connectorName");
    				// As in the report receiver, a null or absent connector name passes this
    				// filter.
    				if (connectorName != null 
    						&& !connectorName.equalsIgnoreCase(VodafoneWebServiceManager.CONNECTOR_GET_REPORTSETTINGS))
    				{
    					if (AppConfig.DEBUG)
    					{
    						Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorName);
    					}
    					return; 
    				}
    			}
    			
                  
                 
    			int nResult = intent.getIntExtra(RETPARAM_RESULT, 0);
    			// On a negative result, ACTION_CALL_RESULT is broadcast with false and the
    			// server's error bundle, so the caller can show the failure.
    			if (0 > nResult) // error
    			{
    				if (AppConfig.DEBUG)
    	            {
    	                Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive: failed");
    	            }
    				
    				// Send Broadcast
    				Intent intentResult = new Intent(VodafoneWebServiceManager.ACTION_CALL_RESULT)
    					.putExtra(RETPARAM_RESULT,false)
    					.putExtra("retparametererror",intent.getBundleExtra("retparametererror"));
    				context.sendBroadcast(intentResult);
    			} 
    			else
    			{
    				int reportType = intent.getIntExtra("retparameterreporttype", 0);
    				// Missing extras default to type 0 and frequency 30. Type 0 turns the schedule
    				// off, with the delay that ReportTools derives from 30.
    				int reportFrequency = intent.getIntExtra("retparameterfrequency", 30);
    			// Program alarm to enable/disable ABR automatically
    				boolean reportNotificationEnabled = true;
    				// The same rule as setReportSettings: types 0 and 2 disable the report
    				// notification, and every other type enables it.
    				if (reportType == 0 || reportType == 2)
    					{
    					reportNotificationEnabled = false; 
    					}
    				
    				if (AppConfig.DEBUG)
                    {
                    	Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive: success reporttype = "  + reportType + "reportFrequency " + reportFrequency);
                    }
					
					
					// The server's values overwrite the local report settings and reschedule the
					// alarm before success is announced.
					ReportTools.setReportTypeFrequency(context, reportType, reportFrequency);
					ReportScheduleManager.setScheduleOnOff(context, reportNotificationEnabled, ReportTools.getFrequencyDelay(context, reportFrequency));
					
					// Send Broadcast
					Intent intentResult = new Intent(VodafoneWebServiceManager.ACTION_CALL_RESULT)
						.putExtra(RETPARAM_RESULT,true);
					context.sendBroadcast(intentResult);
    			}
    		}
    	}
    }

	
	/**
	 * Performs the notifyLogin call to the ws
	 * 
	 */
    public static void notifyLogin(Context context, String msisdn, boolean a_bSuccess)
    {
        if (AppConfig.DEBUG)
        {
        	Log.d("VODAFONEBACKUP_SRV", TAG + "notifyLogin");
        }
        // Reports whether a login succeeded, under the "status" key, together with the msisdn.
        // There is no debug path, so a request is always broadcast.
        Intent intent = new Intent(ACTION_CALL_WS)
        	.putExtra("connectorName", CONNECTOR_NOTIFYLOGIN)
        	.putExtra("msisdn", msisdn)
        	.putExtra("status", a_bSuccess);
    	sendAppBroadcast(context, intent);
    }    

	
}
