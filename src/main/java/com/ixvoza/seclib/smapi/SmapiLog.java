/*
 * Builds analytics events for SecLib. It starts SecLib, keeps the cr_id that SecLib and the
 * connectors report, and turns connector names into a description, use case and payload before
 * each event is logged. A request event is made in two steps: createRequestEventforId builds it
 * from the URL and a filtered copy of the request body, and createRequestEvent later adds masked
 * headers, response data and the per-connector payload, then logs it. Both steps reset and refill
 * the static fields _description, _body, _request, _userCase, _userCaseValue and eventMapPayload,
 * which every caller shares. initSecLib should run first, because it sets the opco and the
 * checkFirstStart flag that the first-start tag depends on.
 */
package com.ixvoza.seclib.smapi;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.SecLib;
import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.sync.client.engine.engineclient.BSyncManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.SettingsActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Everything is static except flush() and the two private reflection helpers, so an instance is
 * only needed to call flush().
 */
public class SmapiLog {

	// ---------------------------------------------------------------------
	// CONSTANTS
	// ---------------------------------------------------------------------
	private static final String TAG = "SmapiLog -";
	/**
	 * Passed as the destination of every request event that createRequestEventforId builds.
	 */
	public static final String TRACE_DESTINATION = "vf-contacts-client-android";
	/**
	 * Passed as the protocol of every request event, whatever the connector.
	 */
	public static final String HTTP1_1 = "HTTP/1.1";
	/**
	 * Default method. createRequestEvent never changes it, so its debug log always shows GET;
	 * createRequestEventforId replaces it with the caller's methodType.
	 */
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	/**
	 * Header name under which both request-event methods record the event's own transaction id.
	 */
	protected static final String PARAM_SMAPI_TRACE_TRANSACTION_ID = "x-vf-trace-transaction-id";
	/**
	 * Result names that getResponsetype appends to a numeric result code; each is used by exactly
	 * one case there.
	 */
	public static final String OK = "OK";
	public static final String BASE = "BASE";
	public static final String INTERNAL = "INTERNAL";
	public static final String NOT_ENOUGH_MEMORY = "NOT_ENOUGH_MEMORY";
	public static final String COMMUNICATION = "COMMUNICATION";
	public static final String STOPPED = "STOPPED";
	public static final String INFORMATION_MISSING = "INFORMATION_MISSING";
	public static final String BAD_REQUEST = "BAD_REQUEST";
	public static final String COMMAND_FAILED = "COMMAND_FAILED";
	public static final String DATABASE_NOT_FOUND = "DATABASE_NOT_FOUND";
	public static final String LOGIN_MISSING = "LOGIN_MISSING";
	public static final String PWD_MISSING = "PWD_MISSING";
	public static final String URL_MISSING = "URL_MISSING";
	public static final String BAD_URL = "BAD_URL";
	public static final String FORBIDDEN = "FORBIDDEN";
	public static final String NO_REVISION_DATE = "NO_REVISION_DATE";
	public static final String USER_DEACTIVATED = "USER_DEACTIVATED";
	public static final String BAD_AUTHENTICATION = "BAD_AUTHENTICATION";
	public static final String UNKNOWN_DEVICE = "UNKNOWN_DEVICE";
	public static final String NO_RESPONSE = "NO_RESPONSE";
	public static final String DATABASE_CLIENT_FULL = "DATABASE_CLIENT_FULL";
	public static final String SERVER = "SERVER";
	public static final String NO_ITEM = "NO_ITEM";
	public static final String NEW_CRITICAL_VERSION = "NEW_CRITICAL_VERSION";
	public static final String NETWORK_ROAMING = "NETWORK_ROAMING";
	public static final String NETWORK_WIFI = "NETWORK_WIFI";
	public static final String NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";
	public static final String SYNC_ALREADY_STARTED = "SYNC_ALREADY_STARTED";
	public static final String ROAMING_NOT_ALLOWED = "ROAMING_NOT_ALLOWED";
	public static final String SIM_SWAP_FORBIDDEN = "SIM_SWAP_FORBIDDEN";
	public static final String SKIPPED_FILES = "SKIPPED_FILES";
	public static final String NOT_ALLOWED = "NOT_ALLOWED";
	/**
	 * The constant name differs from its value, so getResponsetype prints CONTACT_LIMIT_REACHED
	 * for code 8224.
	 */
	public static final String DATABASE_SERVER_FULL = "CONTACT_LIMIT_REACHED";
	public static final String PARTIAL_SYNC = "PARTIAL_SYNC";

	/**
	 * Tag values. setValueForRequestEvents puts the EV_TAG_VALUE_ forms under EVENT_TAG, except
	 * ValidateConnector, which puts EV_TAG_USER_VALIDATION.
	 */
	public static final String EV_TAG_SYNC = "Sync";
	public static final String EV_TAG_VALUE_SYNC = "sync";
	public static final String EV_TAG_REGISTRATION = "Registration";
	public static final String EV_TAG_VALUE_REGISTRATION = "registration";
	public static final String EV_TAG_LOGIN = "Login";
	public static final String EV_TAG_VALUE_LOGIN = "login";
	public static final String EV_TAG_VALUE_VIEW_TC = "view-T&C";
	public static final String EV_TAG_RESET_PASSWORD = "Reset password";
	public static final String EV_TAG_VALUE_RESET_PWD = "reset-password";
	public static final String EV_TAG_VALUE_SNAPSHOT = "Snapshot";
	public static final String EV_TAG_SNAPSHOT_CREATE = "Snapshot create";
	public static final String EV_TAG_VALUE_SNAPSHOT_CREATE = "snapshot-create";
	public static final String EV_TAG_SNAPSHOT_RESTORE = "Snapshot restore";
	public static final String EV_TAG_USER_VALIDATION = "User Validation";
	public static final String EV_TAG_VALUE_USER_VALIDATION = "user-validation";
	public static final String EVENT_TAG_REMINDER_ITEM_CLICKED = "item-clicked";
	public static final String EVENT_TAG_REMINDER_ITEM_CLICKED_ID = "item-clicked-id";
	public static final String EVENT_TAG_REMINDER_TIME_FRAME = "reminder-time-frame";
	public static final String EV_TAG_VALUE_SETTINGS_RESTORE = "settings-restore";
	public static final String EV_TAG_VALUE_SETTINGS_CREATE = "settings-create";
	public static final String EV_TAG_VALUE_SETTINGS = "Settings";

	public static final String EV_TAG_VALUE_FIRST_START = "first-start";
	public static final String EV_TAG_VALUE_VIEW_FAQ = "view-FAQ";
	public static final String EV_TAG_VIEW_FAQ = "View FAQ";
	public static final String EVENT_TAG_AUTO_SYNC_VALUE = "automatic-sync-value";
	public static final String EVENT_TAG_REPORT_TYPE = "report-type";

	public static final String EV_TAG_FIRST_START = "first-start";
	public static final String EV_TAG_LOGIN_REGISTRATION = "Login Registration";
	public static final String EV_TAG_VALUE_LOGIN_REGISTRATION = "login-registration";
	public static final String EVENT_TAG_TYPE_OF_SYNC = "type-of-Sync";

	/**
	 * Payload keys. setValueForRequestEvents files context, action and tag under these three, and
	 * error details under the response-code keys below.
	 */
	public static final String EVENT_TAG = "event-tags";
	public static final String EVENT_ACTION = "event-action";
	public static final String EVENT_CONTEXT = "event-context";
	public static final String EV_TAG_RESPONSE_CODE = "response-code";
	public static final String EV_TAG_RESPONSE_CODE_SUBTYPE = "response-code-subtype";
	public static final String EV_TAG_RESPONSE_CODE_DESCRIPTION = "response-code-description";
	public static final String EV_TAG_RESPONSE_CODE_BODY = "response-body";
	/**
	 * Sync keys that no method shown here writes; callers that pass their own payload to
	 * createClientLog or createInternalEvent choose which keys to use.
	 */
	public static final String EVENT_TAG_SYNC_DURATION = "sync-duration";
	public static final String EVENT_TAG_SYNC_RECONNECTS = "sync-reconnects";
	public static final String EVENT_TAG_SYNC_RESPONSE = "sync-response";
	public static final String EVENT_TAG_SYNC_RESULT = "sync-result";
	public static final String EVENT_TAG_SYNC_CLIENT_CONTACT_ADD = "sync-client-contacts-add";
	public static final String EVENT_TAG_SYNC_CLIENT_CONTACT_CHANGE = "sync-client-contacts-changed";
	public static final String EVENT_TAG_SYNC_CLIENT_CONTACT_REMOVE = "sync-client-contacts-remove";
	public static final String EVENT_TAG_SYNC_SERVER_CONTACT_ADD = "sync-server-contacts-add";
	public static final String EVENT_TAG_SYNC_SERVER_CONTACT_CHANGE = "sync-server-contacts-changed";
	public static final String EVENT_TAG_SYNC_SERVER_CONTACT_REMOVE = "sync-server-contacts-remove";

	// Event context values
	public static final String EV_CTXT_AUTH = "client-authentication"; // eg. login, registration, reset-password
	/**
	 * Context values. setValueForRequestEvents also copies the chosen one into _userCase, so an
	 * event's use case and its event-context entry normally match; SetReportSettingsConnector sets
	 * only the use case.
	 */
	public static final String EV_CTXT_SETTING = "client-settings";
	public static final String EV_CTXT_SNAPSHOT = "client-snapshot";
	public static final String EV_CTXT_SYNC = "client-sync";
	public static final String EV_CTXT_WELCOME = "client-welcome";
	public static final String EV_CTXT_TCS = "client-tcs";
	public static final String EV_CTXT_FAQ = "client-faq";
	public static final String EV_CTXT_SETUP_WIZARD = "setup-wizard";

	// Event Action values user-actions
	public static final String EV_ACT_CLICK_CONTINUE = "click-continue";
	public static final String EV_ACT_CLICK_TERM_CONDITIONS = "click-terms-conditions";
	public static final String EV_ACT_SPLASH_SHOW = "screen-show-splash";
	public static final String EV_ACT_SHOW_WELCOME_SCR = "show-welcome-screen";
	public static final String EV_ACT_SHOW_FAQ_LIST_SCR = "show-screen-faq-list";
	public static final String EV_ACT_SHOW_FAQ_SCR = "show-screen-faq";
	public static final String EV_ACT_SHOW_ENTER_MSISDN = "show-screen-enter-msisdn";
	public static final String EV_ACT_SHOW_SIGNUP_SCREEN = "show-screen-signup";
	public static final String EV_ACT_SHOW_LOGGED_IN_SCR = "show-screen-logged-in";
	public static final String EV_ACT_SHOW_SNAPSHOT_SCR = "show-screen-snapshots";
	public static final String EV_ACT_SHOW_SETTINGS_SCR = "show-screen-settings";
	public static final String EV_ACT_SHOW_TELL_ME_MORE = "show-tellmemore-screen";
	public static final String EV_ACT_SHOW_LOGIN_SCREEN = "show-login-screen";
	public static final String EV_ACT_CLICK_VIEW_TC = "click-view-tc";
	public static final String EV_ACT_CLICK_SHOW_PASSWORD = "click-show-password";
	public static final String EV_ACT_CLICK_SIGNUP = "click-signup";
	public static final String EV_ACT_CLICK_LOGIN = "click-login";
	public static final String EV_ACT_CLICK_FORGOT_PASSWORD = "click-forgot-password";
	public static final String EV_ACT_CLICK_FORGOT_PASSWORD_SEND = "click-forgot-password-send";
	public static final String EV_ACT_CLICK_FORGOT_PASSWORD_CANCEL = "click-forgot-password-cancel";
	public static final String EV_ACT_CLICK_SEND_PIN = "click-send-pin";
	public static final String EV_ACT_CLICK_ADD_EMAIL = "click-add-email";
	public static final String EV_ACT_VALIDATION_LOGIN_CRDTS_FAIL = "validation-login-credentials-failed";
	public static final String EV_ACT_VALIDATION_SIGN_UP_FAIL = "validation-signup-credentials-failed";
	public static final String EV_ACT_VALIDATION_PROV_MSISDN = "validation-provided-msisdn";
	public static final String EV_ACT_CLICK_TELL_MORE = "click-tell-more";
	public static final String EV_ACT_CLICK_TELL_ME_MORE_CONTINUE = "click-tell-more-continue";
	public static final String EV_ACT_CLICK_SEND_MSISDN = "click-send-msisdn";

	public static final String EV_ACT_CLICK_RESTORE_SNAPSHOTLIST = "click-restore-snapshot";
	public static final String EV_ACT_CLICK_CREATE_SNAPSHOTLIST = "click-create-snapshot";
	public static final String EV_ACT_CLICK_SETTINGS = "click-settings";
	public static final String EV_ACT_CLICK_STARTSYNC = "click-start-sync";
	public static final String EV_ACT_CLICK_STOPSYNC = "click-stop-sync";
	public static final String EV_ACT_CLICK_SYNC_CONTEXT = "click-sync-context";
	public static final String EV_ACT_CLICK_AUTO_SYNC = "click-automatic-sync";
	public static final String EV_ACT_AUTO_SYNC = "auto-sync-trigger";
	public static final String EV_ACT_CLICK_FAQ_ITEM = "click-faq-item";
	public static final String EV_ACT_CLICK_FAQ_CONTEXT = "click-faq-context";
	public static final String EV_ACT_CLICK_FAQ_LIST = "click-faq-list";

	public static final String EV_ACT_VALIDATE_USER_FAIL = "validation-user-fail";
	public static final String EV_ACT_CLICK_REMINDER_ENABLE = "click-reminder-enabled";
	public static final String EV_ACT_CLICK_REMINDER_INT_SUBCTXT = "click-reminder-interval-subcontext";
	public static final String EV_ACT_SHOW_REMINDER_SCR = "screen-show-interval-reminder";

	public static final String EV_ACT_CLICK_REMINDER_INTERVAL = "click-reminder-interval";

	public static final String EV_ACT_CLICK_UPDATE_MADATORY = "click-update-madatory";
	public static final String EV_ACT_CLICK_UPDATE_OPTIONAL = "click-update-optional";
	public static final String EV_ACT_CLICK_UPDATE_OPTIONAL_SKIPPED = "click-update-optional-skipped";
	public static final String EV_ACT_CLICK_STOPSYNC_CONFIRM = "click-stop-sync-confirm";
	public static final String EV_ACT_CLICK_STOPSYNC_CANCEL = "click-stop-sync-cancel";
	public static final String EV_ACT_CLICK_MORE_INFORMATION = "click-more-information";

	// Event Action values Server calls
	public static final String EV_ACT_CALL_CREATE_SNAPSHOTS = "call-create-snapshot";
	public static final String EV_ACT_CALL_MIGRATE_ACCOUNT = "call-migrate-account";
	public static final String EV_ACT_CALL_GET_RESTORE_SNAPSHOTS = "call-restore-snapshot";
	public static final String EV_ACT_CALL_GET_SNAPSHOTS = "call-get-snapshots";
	public static final String EV_ACT_CALL_SET_REMINDER = "call-set-reminder";
	public static final String EV_ACT_CALL_CHECK_VERSION = "call-check-version";
	public static final String EV_ACT_CALL_DISCOVER_USER = "call-discover-user";
	public static final String EV_ACT_CALL_VALIDATE_USER = "call-validate-user";
	public static final String EV_ACT_CALL_LOGIN = "call-login";
	public static final String EV_ACT_CALL_ADD_EMAIL = "call-add-email";
	public static final String EV_ACT_CALL_SIGN_UP = "call-signup";
	public static final String EV_ACT_CALL_SIGN_UP_OPCO = "call-signup-opco";
	public static final String EV_ACT_CALL_SEND_PIN = "call-send-pin";
	public static final String EV_ACT_CALL_PREPARE_ACCOUNT = "call-prepare-account";
	public static final String EV_ACT_CALL_FORGOT_PASSWORD = "call-forgot-password";
	public static final String EV_ACT_CALL_SYNC_AUTH = "call-sync-authentication";

	// User values
	public static final String EV_TAG_VALUE_USER_DEACTIVATE = "user-blocked";
	public static final String EV_TAG_VALUE_BAD_AUTHENTICATION = "bad-authentication";
	public static final String EV_TAG_VALUE_FORBIDDEN = "sync-forbidden";
	public static final String EV_TAG_VALUE_SIM_CHANGED = "sim_changed";

	// Internal events
	public static final String EV_ACT_CLIENT_START = "client-start";
	public static final String EV_ACT_CLIENT_RESUME = "client-resume";
	public static final String EV_ACT_CLIENT_FINISH_SYNC = "client-finish-sync";
	public static final String EV_ACT_CLIENT_NETWORK_AVAIL = "client-network-unavailability";
	public static final String EV_ACT_CLIENT_LOCKED = "client-locked";
	public static final String EV_ACT_CLIENT_MINIMIZED = "client-minimized";
	public static final String EV_ACT_CLIENT_CLOSED = "client-closed";
	public static final String EV_ACT_CLIENT_CLEANED = "client-cleaned";
	public static final String EV_ACT_SW_START = "sw-start";
	public static final String EV_ACT_SW_FINISH = "sw-finish";

	public static final String EV_ACT_CLIENT_SYNC_SUMMARY = "sync-summary";

	public static final String EV_ACT_CLIENT_NO_SUP_OPCO = "client-not-supported-opco";
	public static final String EV_ACT_CLIENT_NOSIM = "client-nosim";
	public static final String EV_ACT_CLIENT_NO_VF_SIM = "client-novfsim";

	// Migration tag values
	public static final String EV_TAG_VALUE_MIGRATION = "migration";
	public static final String EV_TAG_VALUE_MIGRATION_CRID_MISMATCH = "migration-crid-mismatch";

	// ---------------------------------------------------------------------
	// Request event state
	// ---------------------------------------------------------------------
	public static boolean checkFirstStart;
	/**
	 * Class-wide state for the request event being built. init() resets it and the setValueFor...
	 * methods fill it, so each call's values last only until the next init().
	 */
	public static String _description;
	public static String _body;
	public static String _request;
	public static String _userCase;
	public static boolean _userCaseValue;
	/**
	 * Payload that createRequestEvent copies into the request event. init() swaps in a new map
	 * instead of clearing the old one, so a map taken earlier keeps its entries.
	 */
	public static HashMap<String, String> eventMapPayload = new HashMap<String, String>();

	// ---------------------------------------------------------------------
	// Public variables
	// ---------------------------------------------------------------------
	public static String PREFS_SMAPI = "SMAPISettings";
	public static String PREFS_FIRST_START = "checkFirstStart";

	/**
	 * Known connector names. Both setValueFor... methods look up the caller's string with valueOf,
	 * so a name not listed here throws, the exception is caught, and the fields stay as init()
	 * left them. NotifyLoginConnector, GetReportSettingsConnector and GetReportConnector have no
	 * case in either switch and fall to default.
	 */
	private enum Connectors {
		SignupConnector,
		AbAuthConnector,
		VanilaMigrationConnector,
		SsoAuthConnector,
		DiscoverWithMsisdnConnector,
		ReSendPinConnector,
		VersionConnector,
		ValidateConnector,
		PrepareConnector,
		AddEmailConnector,
		OpcoAccountConnector,
		GenratePasswordConnector,
		NotifyLoginConnector,
		GetReportSettingsConnector,
		SetReportSettingsConnector,
		GetReportConnector,
		CreateSnapShotConnector,
		GetSnapShotConnector,
		RestoreSnapShotConnector,
		SyncFirstAuthRequest,
	}

	public SmapiLog() {}

	/**
	 * Resets the shared request state to empty strings, false and a fresh payload map. Both
	 * request-event methods call it before filling the state, so nothing carries over from the
	 * previous connector.
	 */
	public static void init() {
		_description = "";
		_body = "";
		_request = "";
		_userCase = "";
		_userCaseValue = false;
		eventMapPayload = new HashMap<String, String>();
	}

	/**
	 * Initializes SecLib with client context
	 * 
	 * Reads the first-start flag and sets the opco from the SIM's MCC.
	 * 
	 * @param mContext
	 *            reference to context
	 */
	public static void initSecLib(final Context mContext) {
		// The debug log and the environment choice below both depend on AppConfig.DEBUG.
		if (AppConfig.DEBUG) {
			Log.w("VODAFONEBACKUP_SRV", TAG + "-- initSecLib --");
		}

		// Debug builds use the reference environment with roaming allowed. Other builds use
		// production with roaming disabled.
		if (AppConfig.DEBUG) {
			SecLib.init(mContext, Configuration.Env.REFERENCE, true, true);
			SecLib.setRoamingEnabled(true);
		} else {
			SecLib.init(mContext, Configuration.Env.PROD, false, true);
			SecLib.setRoamingEnabled(false);
		}

		// Opco taken from the SIM card's MCC
		AWsConnector.mOpco = getSimMCC(mContext);
		// getSimMCC is called again instead of reusing the value above. Both fields are null when
		// no SIM is ready, and they could differ only if the SIM state changed between the two
		// calls.
		BSyncManager.mOpco = getSimMCC(mContext);

		// Set Region.
		SecLib.setRegion(AWsConnector.mOpco);

		// Check the value of shared preference for first start...
		checkFirstStart = PreferencesManager.getBoolean(mContext, PREFS_SMAPI, PREFS_FIRST_START, false);
		// checkFirstStart is read once here; later changes to the preference are not seen until
		// initSecLib runs again.
		if (AppConfig.DEBUG) {
			Log.w("VODAFONEBACKUP_SRV", TAG + "-- checkFirstStart " + checkFirstStart);
		}
	}

	/**
	 * Sets cr_id in SecLib.
	 * 
	 * @param _crid
	 *            the cr_id
	 */
	public static void setCrid(String _crid) {
		if (AppConfig.DEBUG) {
			Log.w("VODAFONEBACKUP_SRV", TAG + "-- setCrid --");
		}
		// The key is always cr_id. An empty value is passed through as is, which is what
		// setCridInSecLib sends when no cr_id is stored.
		SecLib.setUser("cr_id", _crid);
	}

	/**
	 * Saves cr_id and sets it in SecLib.
	 * 
	 * @param mContext
	 *            reference to context
	 * @param mCrId
	 *            the cr_id
	 */
	public static void saveCrid(final Context mContext, String mCrId) {
		// Any exception, from storage or from SecLib, is caught and logged only in debug builds,
		// so the caller cannot tell that the save failed.
		try {

			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "-- crid :: --" + mCrId);
			}

			// A new account is created only when none is stored and the new cr_id is non-empty. An
			// existing account is overwritten only by a non-empty value, so an empty or null mCrId
			// never clears a stored cr_id.
			CridAccount m_cridAccount = CridAccount.retrieveCrid(mContext);
			if (m_cridAccount == null && !TextUtils.isEmpty(mCrId)) {
				m_cridAccount = new CridAccount(mCrId);
				m_cridAccount.create(mContext);

			} else if (!TextUtils.isEmpty(mCrId)) {
				m_cridAccount.crid = mCrId;
				m_cridAccount.save(mContext);
			}
			// Runs after every storage branch, including the one that stores nothing, so the
			// connectors and SecLib get whatever cr_id storage now holds.
			setCridInSecLib(mContext);
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.e("VODAFONEBACKUP_SRV", TAG + "-- saveCrid --" + e.getMessage());
			}
		}

	}

	// Retrieves the crid and sets it in SecLib
	public static void setCridInSecLib(final Context mContext) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "-- setCridInSecLib --");
		}
		try {
			// Reads storage instead of taking a parameter, so it can also be called at startup to
			// push a cr_id saved in an earlier run.
			CridAccount m_cridAccount = CridAccount.retrieveCrid(mContext);
			// With no stored account the empty string is used, so the connectors and SecLib get an
			// empty cr_id and never null.
			String _crId = (m_cridAccount != null ? m_cridAccount.crid : "");
			AWsConnector.mCrid = _crId;
			BSyncManager.mCrid = _crId;
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV", TAG + "-- setCridInSecLib  cr-id value-- " + _crId);
			}
			setCrid(_crId); // sets the cr_id value to seclib
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.e("VODAFONEBACKUP_SRV", TAG + "-- setCridInSecLib --");
			}
		}
	}

	/**
	 * Deletes the stored cr_id and clears it from the connectors.
	 * 
	 * @param a_Context
	 *            reference to context
	 */
	public static void deleteCrid(final Context a_Context) {
		// Clears storage and both connector fields. SecLib's cr_id is not changed here.
		CridAccount.deleteAll(a_Context);
		AWsConnector.mCrid = "";
		BSyncManager.mCrid = "";
	}

	/**
	 * True only when an account is stored and its containsCrid() reports a value; with no stored
	 * account the result is false.
	 */
	public static boolean checkCrid(final Context a_Context) {
		boolean _contains = false;
		CridAccount m_cridAccount = CridAccount.retrieveCrid(a_Context);
		if (m_cridAccount != null) {
			_contains = m_cridAccount.containsCrid();
		}
		return _contains;
	}

	/**
	 * Builds a client event from action, context and tag, copies every payload entry onto it, sets
	 * the use case only when useCase is non-null, and logs it. Any exception is swallowed and
	 * shown only in debug builds, so the event is dropped without the caller knowing.
	 */
	public static void createClientLog(String event, String context, String tag, String useCase, boolean useCaseValue, Map<String, String> payLoad) {

		try {
			Event clientEvent = Event.clientEvent(event, context, tag);
			String currentKey = "";
			// A null or empty payload adds nothing, and the event is still logged.
			if (payLoad != null && !payLoad.isEmpty()) {
				Set<String> keys = payLoad.keySet();
				for (Iterator<String> i = keys.iterator(); i.hasNext();) {
					currentKey = i.next();
					clientEvent.addPayload(currentKey, payLoad.get(currentKey));
				}
			}
			if (useCase != null) {
				clientEvent.setUseCase(useCase, useCaseValue);
			}

			// send the event to the SecLib
			SecLib.logEvent(clientEvent);

		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "-- Exception ClientEvent --" + e.getMessage());
			}
		}

	}

	/**
	 * Second step of a request event. It resets the shared state, fills the payload for the
	 * connector, masks token headers, records the response code and round trip, then logs the
	 * event. An empty connectorName logs nothing. If requestEvent is null, the first call on it
	 * throws and the catch drops the event.
	 */
	public static void createRequestEvent(Context context, Event requestEvent, String connectorName, String responseBody, boolean hasError, int errorType, int errorSubtype, String errorDetail, long roundTrip, int responsecode,
			Map<String, String> requestHeader, Map<String, String> responseHeader, String useCase, String mSyncType) {

		// Used only in the debug log below; it stays GET whatever method the request used.
		String mMethodType = METHOD_GET;

		try {

			String mResponebody = "";

			// In case the connector name is null, do nothing
			if (!TextUtils.isEmpty(connectorName)) {
				// The reset also empties _description, _request and _body, which this method never
				// refills, so they show as empty in the log below.
				init(); // initializing all variables.
				setValueForRequestEvents(context, requestEvent, connectorName, responseBody, hasError, errorType, errorSubtype, errorDetail, mSyncType);

				// The copy feeds only the debug log; the payload gets the original responseBody
				// through setValueForRequestEvents.
				if (responseBody != null) {
					mResponebody = new String(responseBody);
				}

				if (AppConfig.DEBUG) {
					Log.i("VODAFONEBACKUP_SRV", TAG + " responsebody : " + mResponebody + " error_type : " + errorType + " sub-type :" + errorSubtype + " error-detail : " + errorDetail);
				}

				if (AppConfig.DEBUG) {
					Log.i("VODAFONEBACKUP_SRV", TAG + "-- Request_Parameters -- Descripiton :" + _description + " Url: " + _request + " Body : " + _body + " Methodtype : " + mMethodType + " Req_Header : " + requestHeader
							+ " ResHeader : " + responseHeader + " Payload: " + eventMapPayload + " Usercase: " + _userCase + " Value: " + _userCaseValue + " Responsecode " + responsecode);
				}

				// Copy the request headers, blanking out authentication tokens
				if (requestHeader != null && !requestHeader.isEmpty()) {
					String currentKey = "";
					for (Iterator<String> i = requestHeader.keySet().iterator(); i.hasNext();) {
						currentKey = i.next();
						// Header names are matched case-insensitively. The three token headers
						// keep their key but get an empty value, and every other request header is
						// copied as is.
						if (currentKey.equalsIgnoreCase("Authorization")) {
							requestEvent.addRequestHeader(currentKey, "");
						} else if (currentKey.equalsIgnoreCase("vf-gig-security-token-value")) {
							requestEvent.addRequestHeader(currentKey, "");
						} else if (currentKey.equalsIgnoreCase("x-vf-sso-auth-token")) {
							requestEvent.addRequestHeader(currentKey, "");
						} else {
							requestEvent.addRequestHeader(currentKey, requestHeader.get(currentKey));
						}
					}
				}

				// Of the response headers only the SSO token header is blanked; every other one,
				// including any other token header, is copied as is.
				if (responseHeader != null && !responseHeader.isEmpty()) {
					String currentKey = "";
					for (Iterator<String> i = responseHeader.keySet().iterator(); i.hasNext();) {
						currentKey = i.next();
						// Sanitization the SsoToken value
						if (currentKey.equalsIgnoreCase("x-vf-sso-auth-token")) {
							requestEvent.addResponseHeader(currentKey, "");
						} else {
							requestEvent.addResponseHeader(currentKey, responseHeader.get(currentKey));
						}
					}
				}

				// The response code and roundTrip are recorded as given, with no check or unit
				// change.
				requestEvent.setResponse(responsecode, roundTrip);

				// set the payload to the event
				if (eventMapPayload != null && !eventMapPayload.isEmpty()) {
					String currentKey = "";
					for (Iterator<String> i = eventMapPayload.keySet().iterator(); i.hasNext();) {
						currentKey = i.next();
						requestEvent.addPayload(currentKey, eventMapPayload.get(currentKey));
					}
				}

				// _userCase is never null after init(), so every event that gets this far has a
				// use case, an empty one when the connector had no case. _userCaseValue is true
				// only for GetSnapShotConnector.
				if (_userCase != null) {
					requestEvent.setUseCase(_userCase, _userCaseValue);
				}

				// Added after the copied headers, using the id the event already holds from
				// createRequestEventforId.
				requestEvent.addRequestHeader(PARAM_SMAPI_TRACE_TRANSACTION_ID, requestEvent.getTransactionId());
				// send the event to the SecLib
				SecLib.logEvent(requestEvent);
			}

		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "-- Exception RequestEvent --" + e.getMessage());
			}
		}
	}

	/**
	 * First step of a request event. It resets the shared state, fills description, URL, filtered
	 * body and use case for the connector, and builds the event from them. It returns null when
	 * connectorName is empty or anything throws. An unknown connector name still gives an event,
	 * with empty description, URL and body.
	 */
	public static Event createRequestEventforId(Context context, String connectorName, String requestURL, byte[] requestBody, String methodType) {

		Event requestEvent = null;
		String mMethodType = METHOD_GET;

		try {

			// In case the connector name is null, do nothing
			if (!TextUtils.isEmpty(connectorName)) {

				// The caller's method replaces the GET default as given; it is not checked against
				// METHOD_GET or METHOD_POST.
				mMethodType = methodType;

				init(); // initializing all variables.

				setValueForRequestEventsforId(context, connectorName, requestURL, requestBody);

				if (AppConfig.DEBUG) {
					Log.i("VODAFONEBACKUP_SRV", TAG + "-- Request_Parameters -- Descripiton :" + _description + " Url: " + _request + " Body : " + _body + " Methodtype : " + mMethodType);
				}

				// Built from the state that setValueForRequestEventsforId has just written, so
				// init() and that call must come first, in this order.
				requestEvent = Event.requestEvent(_description, TRACE_DESTINATION, HTTP1_1, _request, mMethodType, _body);

				// The header carries the event's own transaction id; createRequestEvent adds it
				// again when it logs the event.
				requestEvent.addRequestHeader(PARAM_SMAPI_TRACE_TRANSACTION_ID, requestEvent.getTransactionId());

				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG + "TransactionId == " + requestEvent.getTransactionId());
				}
			}

		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "-- Exception RequestEvent --" + e.getMessage());
			}
		}
		return requestEvent;
	}

	/**
	 * Fills _request, _description, _body and _userCase for the first request step. Most
	 * connectors pass the body through a filter that keeps the parameter names but drops
	 * credential values; the connectors noted below record it unfiltered or not at all.
	 */
	public static void setValueForRequestEventsforId(Context _context, String _connectorname, String _requestUrl, byte[] requestBody) {

		String _requestBody = "";

		// The bytes are decoded with the platform default charset. A null array gives an empty
		// body, and every filter returns an empty body as empty.
		if (requestBody != null) {
			_requestBody = new String(requestBody);
		}

		try {
			// valueOf throws for any name not in Connectors, and the catch then leaves the fields
			// as init() set them.
			Connectors _mconnector = Connectors.valueOf(_connectorname);
			switch (_mconnector) {

			// No body is recorded for the version check, so _body stays empty;
			// DiscoverWithMsisdnConnector below does the same.
			case VersionConnector:
				_request = _requestUrl;
				_description = _context.getString(R.string.des_wel_call_check_version);
				_userCase = EV_CTXT_WELCOME;
				break;

			case DiscoverWithMsisdnConnector:
				_request = _requestUrl;
				_description = _context.getString(R.string.des_auth_call_discover_user);
				_userCase = EV_CTXT_AUTH;
				break;

			// Migration, validation and the three snapshot connectors all share getFilterBody, so
			// only a body holding both the login and password markers is shortened.
			case VanilaMigrationConnector:
				_request = _requestUrl;
				_body = getFilterBody(_requestBody);
				_description = _context.getString(R.string.des_auth_call_migrate_account);
				_userCase = EV_CTXT_AUTH;
				break;

			case ValidateConnector:
				_request = _requestUrl;
				_body = getFilterBody(_requestBody);
				_description = _context.getString(R.string.des_auth_call_validate_user);
				_userCase = EV_CTXT_AUTH;
				break;

			case GenratePasswordConnector:
				_request = _requestUrl;
				// The body is logged unfiltered for this connector, and also for
				// OpcoAccountConnector.
				_body = _requestBody;
				_description = _context.getString(R.string.des_auth_call_forgot_password);
				_userCase = EV_CTXT_AUTH;
				break;

			// Both login connectors share getLoginAPIrequestbody, which blanks the password value
			// but keeps the login value.
			case SsoAuthConnector:
			case AbAuthConnector:
				_body = getLoginAPIrequestbody(_requestBody);
				_request = _requestUrl;
				_description = _context.getString(R.string.des_auth_call_login);
				_userCase = EV_CTXT_AUTH;
				break;

			case AddEmailConnector:
				_request = _requestUrl;
				_description = _context.getString(R.string.des_auth_call_add_email);
				_userCase = EV_CTXT_AUTH;
				_body = getAddEmailrequestBody(_requestBody);
				break;

			case SignupConnector:
				_body = getSignupAPIrequestbody(_requestBody);
				_request = _requestUrl;
				_description = _context.getString(R.string.des_auth_call_signup);
				_userCase = EV_CTXT_AUTH;
				break;

			case OpcoAccountConnector:
				_body = _requestBody;
				_request = _requestUrl;
				_description = _context.getString(R.string.des_auth_call_signup_opco);
				_userCase = EV_CTXT_AUTH;
				break;

			case ReSendPinConnector:
				_description = _context.getString(R.string.des_auth_call_send_pin);
				_request = _requestUrl;
				_userCase = EV_CTXT_AUTH;
				_body = getResendPinrequestBody(_requestBody);
				break;

			case PrepareConnector:
				_description = _context.getString(R.string.des_auth_call_prepare_account);
				_request = _requestUrl;
				_userCase = EV_CTXT_AUTH;
				_body = getPrepareAPIrequestBody(_requestBody);
				break;

			// Uses a fixed description instead of a string resource and records no body.
			case SyncFirstAuthRequest:
				_request = _requestUrl;
				_body = "";
				_description = "First call to authenticate the user";
				_userCase = EV_CTXT_SYNC;
				break;

			// get_SetReportAPIrequestBody keeps the report type parameters so they can still be
			// read from the logged body.
			case SetReportSettingsConnector:
				_request = _requestUrl;
				_description = _context.getString(R.string.des_stg_call_set_reminder);
				_userCase = EV_CTXT_SETTING;
				_body = get_SetReportAPIrequestBody(_requestBody);
				break;

			// The only connector that sets _userCaseValue to true; setValueForRequestEvents
			// repeats this for the second step.
			case GetSnapShotConnector:
				_request = _requestUrl;
				_description = _context.getString(R.string.des_shot_get_snapshots);
				_userCase = EV_CTXT_SNAPSHOT;
				_userCaseValue = true;
				_body = getFilterBody(_requestBody);
				break;

			case CreateSnapShotConnector:
				_request = _requestUrl;
				_description = _context.getString(R.string.des_shot_call_create_snapshot);
				_userCase = EV_CTXT_SNAPSHOT;
				_body = getFilterBody(_requestBody);
				break;

			case RestoreSnapShotConnector:
				_request = _requestUrl;
				_description = _context.getString(R.string.des_shot_call_restore_snapshot);
				_userCase = EV_CTXT_SNAPSHOT;
				_body = getFilterBody(_requestBody);
				break;

			// Reached by NotifyLoginConnector, GetReportSettingsConnector and GetReportConnector,
			// whose events keep an empty description, URL and body.
			default:
				break;
			}

		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "-- Exception setValueForRequestEventsforId --" + e.getMessage());
			}
		}
	}

	/**
	 * Works like createClientLog, but builds an internal event from the description alone and
	 * passes null as its second argument.
	 */
	public static void createInternalEvent(String description, String useCase, boolean useCaseValue, Map<String, String> payLoad) {

		try {
			Event internalEvent = Event.internalEvent(description, null);
			String currentKey = "";
			if (payLoad != null && !payLoad.isEmpty()) {
				Set<String> keys = payLoad.keySet();
				for (Iterator<String> i = keys.iterator(); i.hasNext();) {
					currentKey = i.next();
					internalEvent.addPayload(currentKey, payLoad.get(currentKey));
				}
			}
			if (useCase != null) {
				internalEvent.setUseCase(useCase, useCaseValue);
			}

			// send the event to the SecLib
			SecLib.logEvent(internalEvent);

		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "-- Exception InternalEvent --" + e.getMessage());
			}
		}

	}

	/**
	 * An instance method although it only delegates to the static SecLib.flush(), so callers must
	 * hold a SmapiLog object to use it.
	 */
	public void flush() {
		SecLib.flush();
	}

	// Method to assign values as per the requests..
	public static void setValueForRequestEvents(Context _context, Event requestEvent, String _connectorname, String responseBody, boolean hasError, int errorType, int errorSubtype, String errorDetail, String _syncType) {

		// Picks the use case and payload for the second request step. Every case sets context,
		// action and tag, with three exceptions: SetReportSettingsConnector sets no context or tag
		// and adds a report type instead, and VersionConnector and DiscoverWithMsisdnConnector add
		// the tag only on first start.
		try {
			Connectors _mconnector = Connectors.valueOf(_connectorname);
			switch (_mconnector) {

			case VersionConnector:
				_userCase = EV_CTXT_WELCOME;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_WELCOME);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_CHECK_VERSION);
				// Example: with checkFirstStart false and no cr_id yet, the version call is tagged
				// first-start. Once the preference is true or a cr_id is set, no tag is added.
				if (!checkFirstStart && TextUtils.isEmpty(AWsConnector.mCrid)) {
					eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_FIRST_START);

				}
				if (hasError) {
					// A communication errorType means only the response body is recorded. Any other
					// value is recorded as code, subtype and description, but only when hasError
					// is true.
					if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
						eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
					} else {
						eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
						eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
						eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
					}
				}

				break;

			case DiscoverWithMsisdnConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_DISCOVER_USER);
				// Same first-start rule and the same hasError-gated error fields as the version
				// check.
				if (!checkFirstStart && TextUtils.isEmpty(AWsConnector.mCrid)) {
					eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_FIRST_START);
				}
				if (hasError) {
					if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
						eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
					} else {
						eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
						eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
						eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
					}
				}
				break;

			case VanilaMigrationConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_MIGRATION);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_MIGRATE_ACCOUNT);
				// There is no hasError check here, so the error fields are written on success too,
				// with whatever errorType, subtype and detail the caller passed. Validate,
				// AddEmail, ReSendPin, Prepare, SetReportSettings and the three snapshot
				// connectors follow the same pattern.
				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}
				break;

			case ValidateConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_TAG, EV_TAG_USER_VALIDATION);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_VALIDATE_USER);
				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}

				break;

			case GenratePasswordConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_RESET_PWD);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_FORGOT_PASSWORD);
				// Only the response body is recorded, and only when hasError is true, whatever
				// errorType is. The login, signup and opco signup cases follow the same pattern.
				if (hasError) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				}

				break;

			case SsoAuthConnector:
			case AbAuthConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_LOGIN);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_LOGIN);
				if (hasError) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				}

				break;

			case AddEmailConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				// Filed under the login tag, not a tag of its own.
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_LOGIN);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_ADD_EMAIL);
				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}
				break;

			case SignupConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_REGISTRATION);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_SIGN_UP);
				if (hasError) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				}
				break;

			case OpcoAccountConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_REGISTRATION);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_SIGN_UP_OPCO);
				if (hasError) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				}
				break;

			case ReSendPinConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_REGISTRATION);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_SEND_PIN);
				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}
				break;

			case PrepareConnector:
				_userCase = EV_CTXT_AUTH;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_AUTH);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_REGISTRATION);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_PREPARE_ACCOUNT);
				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}

				break;

			// No error or response fields are added for this connector. The sync type is stored as
			// passed, and HashMap accepts null for it.
			case SyncFirstAuthRequest:
				_userCase = EV_CTXT_SYNC;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_SYNC);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_SYNC);
				eventMapPayload.put(EVENT_TAG_TYPE_OF_SYNC, _syncType);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_SYNC_AUTH);
				break;

			case SetReportSettingsConnector:
				_userCase = EV_CTXT_SETTING;
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_SET_REMINDER);
				// The report types travel in the request body that the event holds.
				String requestBody = requestEvent == null ? null : requestEvent.getPayload().get("request-body");
				// Example: a stored body containing NOTIF anywhere gives report type ON. A body
				// without it, or a missing event or body, gives OFF.
				if (requestBody != null && requestBody.contains("NOTIF")) {
					eventMapPayload.put(EVENT_TAG_REPORT_TYPE, "ON");
				} else {
					eventMapPayload.put(EVENT_TAG_REPORT_TYPE, "OFF");
				}
				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}
				break;

			case GetSnapShotConnector:
				_userCase = EV_CTXT_SNAPSHOT;
				_userCaseValue = true;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_SNAPSHOT);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_GET_SNAPSHOTS);
				// The tag follows a static flag of SettingsActivity, so the same call is filed
				// under Settings or Snapshot depending on that flag at logging time.
				if (SettingsActivity.mSettingsActivityCheck) {
					eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_SETTINGS);
				} else {
					eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_SNAPSHOT);
				}

				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}
				break;

			case CreateSnapShotConnector:
				_userCase = EV_CTXT_SNAPSHOT;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_SNAPSHOT);
				// Tagged with the settings-create value; restore below uses settings-restore, not
				// the snapshot tag.
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_SETTINGS_CREATE);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_CREATE_SNAPSHOTS);

				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}
				break;

			case RestoreSnapShotConnector:
				_userCase = EV_CTXT_SNAPSHOT;
				eventMapPayload.put(EVENT_CONTEXT, EV_CTXT_SNAPSHOT);
				eventMapPayload.put(EVENT_TAG, EV_TAG_VALUE_SETTINGS_RESTORE);
				eventMapPayload.put(EVENT_ACTION, EV_ACT_CALL_GET_RESTORE_SNAPSHOTS);

				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION) {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_BODY, responseBody);
				} else {
					eventMapPayload.put(EV_TAG_RESPONSE_CODE, String.valueOf(errorType));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_SUBTYPE, String.valueOf(errorSubtype));
					eventMapPayload.put(EV_TAG_RESPONSE_CODE_DESCRIPTION, errorDetail);
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "-- Exception setValueForRequestEvents --" + e.getMessage());
			}
		}
	}

	/**
	 * Returns the value related to the code in the string form.
	 */
	public static String getResponsetype(int responsecode) {

		// Example: 8196 gives "8196 - COMMUNICATION". Codes without a case, such as 8193 or any
		// negative value, give an empty string.
		String mResponseText = "";

		switch (responsecode) {

		// The only mapped code below 8192.
		case 0:
			mResponseText = String.valueOf(responsecode) + " - " + OK;

			break;
		case 8192:
			mResponseText = String.valueOf(responsecode) + " - " + BASE;
			break;
		case 8196:
			mResponseText = String.valueOf(responsecode) + " - " + COMMUNICATION;
			break;
		case 8197:
			mResponseText = String.valueOf(responsecode) + " - " + STOPPED;
			break;
		case 8194:
			mResponseText = String.valueOf(responsecode) + " - " + INTERNAL;
			break;
		case 8198:
			mResponseText = String.valueOf(responsecode) + " - " + INFORMATION_MISSING;
			break;
		case 8195:
			mResponseText = String.valueOf(responsecode) + " - " + NOT_ENOUGH_MEMORY;
			break;
		case 8199:
			mResponseText = String.valueOf(responsecode) + " - " + BAD_REQUEST;
			break;
		case 8200:
			mResponseText = String.valueOf(responsecode) + " - " + COMMAND_FAILED;
			break;
		case 8201:
			mResponseText = String.valueOf(responsecode) + " - " + DATABASE_NOT_FOUND;
			break;
		case 8202:
			mResponseText = String.valueOf(responsecode) + " - " + LOGIN_MISSING;
			break;
		case 8203:
			mResponseText = String.valueOf(responsecode) + " - " + PWD_MISSING;
			break;
		case 8204:
			mResponseText = String.valueOf(responsecode) + " - " + URL_MISSING;
			break;
		case 8205:
			mResponseText = String.valueOf(responsecode) + " - " + BAD_URL;
			break;
		case 8206:
			mResponseText = String.valueOf(responsecode) + " - " + FORBIDDEN;
			break;
		case 8207:
			mResponseText = String.valueOf(responsecode) + " - " + NO_REVISION_DATE;
			break;
		case 8208:
			mResponseText = String.valueOf(responsecode) + " - " + USER_DEACTIVATED;
			break;
		case 8209:
			mResponseText = String.valueOf(responsecode) + " - " + BAD_AUTHENTICATION;
			break;
		case 8210:
			mResponseText = String.valueOf(responsecode) + " - " + UNKNOWN_DEVICE;
			break;
		case 8211:
			mResponseText = String.valueOf(responsecode) + " - " + NO_RESPONSE;
			break;
		case 8212:
			mResponseText = String.valueOf(responsecode) + " - " + DATABASE_CLIENT_FULL;
			break;
		case 8213:
			mResponseText = String.valueOf(responsecode) + " - " + SERVER;
			break;
		case 8214:
			mResponseText = String.valueOf(responsecode) + " - " + NO_ITEM;
			break;
		case 8215:
			mResponseText = String.valueOf(responsecode) + " - " + NEW_CRITICAL_VERSION;
			break;
		case 8216:
			mResponseText = String.valueOf(responsecode) + " - " + NETWORK_ROAMING;
			break;
		case 8217:
			mResponseText = String.valueOf(responsecode) + " - " + NETWORK_WIFI;
			break;
		case 8218:
			mResponseText = String.valueOf(responsecode) + " - " + NETWORK_UNAVAILABLE;
			break;
		case 8219:
			mResponseText = String.valueOf(responsecode) + " - " + SYNC_ALREADY_STARTED;
			break;
		case 8220:
			mResponseText = String.valueOf(responsecode) + " - " + ROAMING_NOT_ALLOWED;
			break;
		case 8221:
			mResponseText = String.valueOf(responsecode) + " - " + SIM_SWAP_FORBIDDEN;
			break;
		case 8222:
			mResponseText = String.valueOf(responsecode) + " - " + SKIPPED_FILES;
			break;
		case 8223:
			mResponseText = String.valueOf(responsecode) + " - " + NOT_ALLOWED;
			break;
		case 8224:
			mResponseText = String.valueOf(responsecode) + " - " + DATABASE_SERVER_FULL;
			break;

		case 8225:
			mResponseText = String.valueOf(responsecode) + " - " + PARTIAL_SYNC;
			break;

		default:
			break;
		}

		// The result is logged only in debug builds, whether it is empty or not.
		if (AppConfig.DEBUG) {
			Log.w("VODAFONEBACKUP_SRV", TAG + "-- SyncResponseText --" + mResponseText);
		}
		return mResponseText;
	}

	// Filter the login request body and password...
	public static String getFilterRequestBody(String requestBody) {

		// Keeps everything up to and including the login marker, then the bare password marker, so
		// the login value, the password value and anything after it are dropped. Only a login
		// marker past index 0 counts here, so a body that starts with it comes back whole.
		// Example: "a=1&login=u&password=p" becomes "a=1&login=&password=".
		String mBodyUpdated = "";
		String firstTxt = "";
		String secondTxt = "";
		int index1 = requestBody.indexOf("login=");
		int index2 = requestBody.indexOf("&password=");

		if (index1 > 0)
			firstTxt = requestBody.substring(0, index1 + 6);

		// The 10 is the length of the password marker, so only the marker itself is kept; this
		// substring always fits, because the marker was found.
		if (index2 > 0)
			secondTxt = requestBody.substring(index2, index2 + 10);

		if (firstTxt.length() > 0 && secondTxt.length() > 0) {
			mBodyUpdated = firstTxt + secondTxt;
		} else {
			// When either marker is missing, the body is returned unchanged.
			mBodyUpdated = requestBody;
		}

		return mBodyUpdated;
	}

	// Filter the request body and password...
	public static String getFilterBody(String requestBody) {

		// Same masking as getFilterRequestBody, except that a login marker at index 0 also counts.
		// Example: "login=u&password=p&x=1" becomes "login=&password=", which drops the trailing
		// parameter as well. A body without both markers, including an empty one, comes back
		// unchanged.
		String mBodyUpdated = "";
		String firstTxt = "";
		String secondTxt = "";
		int index1 = requestBody.indexOf("login=");
		int index2 = requestBody.indexOf("&password=");

		if (index1 >= 0) {
			firstTxt = requestBody.substring(0, index1 + 6);
		}

		if (index2 >= 0) {
			secondTxt = requestBody.substring(index2, index2 + 10);
		}

		if (firstTxt.length() > 0 && secondTxt.length() > 0) {
			mBodyUpdated = firstTxt + secondTxt;
		} else {
			mBodyUpdated = requestBody;
		}

		return mBodyUpdated;
	}

	// Filter the restore request body and password... and snapshot id.
	public static String getRestorerequestbody(String requestBody) {

		// Like getFilterBody, but it also keeps everything from the snapshot-id marker to the end,
		// and needs all three markers. Example: "login=u&password=p&snapshotId=7" becomes
		// "login=&password=&snapshotId=7"; with any marker missing the body comes back unchanged.
		String mBodyUpdated = "";
		String firstTxt = "";
		String secondTxt = "";
		String thirdTxt = "";

		int index1 = requestBody.indexOf("login=");
		int index2 = requestBody.indexOf("&password=");
		int index3 = requestBody.indexOf("&snapshotId=");
		int length = requestBody.length();

		if (index1 >= 0)
			firstTxt = requestBody.substring(0, index1 + 6);

		if (index2 >= 0)
			secondTxt = requestBody.substring(index2, index2 + 10);

		if (index3 >= 0)
			thirdTxt = requestBody.substring(index3, length);

		if (firstTxt.length() > 0 && secondTxt.length() > 0 && thirdTxt.length() > 0) {
			mBodyUpdated = firstTxt + secondTxt + thirdTxt;
		} else {
			mBodyUpdated = requestBody;
		}

		return mBodyUpdated;
	}

	// Filter the set reminder request body and password... and report type.
	public static String get_SetReportAPIrequestBody(String requestBody) {

		// The login and password values are dropped, and the report type parameters are kept when
		// they follow the password marker.
		String mBodyUpdated = "";
		String firstTxt = "";
		String secondTxt = "";
		String thirdTxt = "";

		// The login marker here includes the leading "&", so the prefix keeps 7 characters past
		// the match. For "x=1&login=u&password=p&reportType=A" the result is
		// "x=1&login=&password=&reportType=A"; report types placed before the login stay in the
		// prefix, e.g. "x=1&reportType=A&login=&password=".
		int index1 = requestBody.indexOf("&login=");
		int index2 = requestBody.indexOf("&password=");
		int index3 = requestBody.indexOf("&reportType");
		int length = requestBody.length();

		if (index1 >= 0)
			firstTxt = requestBody.substring(0, index1 + 7);

		if (index2 >= 0)
			secondTxt = requestBody.substring(index2, index2 + 10);

		// thirdTxt is kept only when the report type follows the password marker. The check below
		// tests index3 rather than thirdTxt, so a body without any report type comes back
		// unchanged even when both credential markers are present.
		if (index3 > index2)
			thirdTxt = requestBody.substring(index3, length);

		if (firstTxt.length() > 0 && secondTxt.length() > 0 && index3 >= 0) {
			mBodyUpdated = firstTxt + secondTxt + thirdTxt;
		} else {
			mBodyUpdated = requestBody;
		}

		return mBodyUpdated;
	}

	public static String getAddEmailrequestBody(String requestBody) {

		// Keeps the text up to and including the token marker, then the bare login and password
		// markers. The token, login and password values and anything after the password marker are
		// dropped. Example: "token=t&login=u&password=p" becomes "token=&login=&password="; with
		// any of the three markers missing the body comes back unchanged.
		String mBodyUpdated = "";
		String firstTxt = "";
		String secondTxt = "";
		String thirdTxt = "";
		int index1 = requestBody.indexOf("token=");
		int index2 = requestBody.indexOf("&login=");
		int index3 = requestBody.indexOf("&password=");

		if (index1 >= 0)
			firstTxt = requestBody.substring(0, index1 + 6);

		if (index2 >= 0)
			secondTxt = requestBody.substring(index2, index2 + 7);

		if (index3 >= 0)
			thirdTxt = requestBody.substring(index3, index3 + 10);

		if (firstTxt.length() > 0 && secondTxt.length() > 0 && thirdTxt.length() > 0) {
			mBodyUpdated = firstTxt + secondTxt + thirdTxt;
		} else {
			mBodyUpdated = requestBody;
		}

		return mBodyUpdated;
	}

	// Getting the Prepare request body...
	public static String getPrepareAPIrequestBody(String requestBody) {

		// Keeps only the text up to and including the token marker. Unlike the other filters there
		// is no fallback, so a body without the marker gives an empty string. Example:
		// "a=1&token=t&b=2" becomes "a=1&token=".
		String mBodyUpdated = "";
		String firstTxt = "";
		int index1 = requestBody.indexOf("token=");
		if (index1 >= 0)
			firstTxt = requestBody.substring(0, index1 + 6);

		mBodyUpdated = firstTxt;
		return mBodyUpdated;
	}

	// Filter the Sign up request password...
	public static String getSignupAPIrequestbody(String requestBody) {

		// Removes only the text between the password tags of an XML body and keeps everything
		// else. Example: "<user><password>p</password></user>" becomes
		// "<user><password></password></user>"; without both tags the body comes back unchanged.
		String mBodyUpdated = "";
		String firstTxt = "";
		String secondTxt = "";
		int index1 = requestBody.indexOf("<password>");
		int index2 = requestBody.indexOf("</password>");
		int length = requestBody.length();

		if (index1 >= 0)
			firstTxt = requestBody.substring(0, index1 + 10);

		if (index2 >= 0)
			secondTxt = requestBody.substring(index2, length);

		if (firstTxt.length() > 0 && secondTxt.length() > 0) {
			mBodyUpdated = firstTxt + secondTxt;
		} else {
			mBodyUpdated = requestBody;
		}

		return mBodyUpdated;
	}

	// Filtering Login API...
	public static String getLoginAPIrequestbody(String requestBody) {

		// Blanks only the password value: the prefix through the password marker and the tail from
		// the opco marker are kept, so the login value stays. Example: "login=u&password=p&opco=x"
		// becomes "login=u&password=&opco=x"; with either marker missing the body comes back
		// unchanged.
		String mBodyUpdated = "";
		String firstTxt = "";
		String secondTxt = "";
		// The marker has no leading ampersand, so it also matches the password part of a longer
		// parameter name; the first match wins.
		int index1 = requestBody.indexOf("password=");
		int index2 = requestBody.indexOf("&opco");
		int length = requestBody.length();

		if (index1 >= 0)
			firstTxt = requestBody.substring(0, index1 + 9);

		if (index2 >= 0)
			secondTxt = requestBody.substring(index2, length);

		if (firstTxt.length() > 0 && secondTxt.length() > 0) {
			mBodyUpdated = firstTxt + secondTxt;
		} else {
			mBodyUpdated = requestBody;
		}

		return mBodyUpdated;
	}

	// Filtering re-send pin request...
	public static String getResendPinrequestBody(String requestBody) {

		// Blanks the token value and keeps the tail from the language marker. Example:
		// "token=t&language=en" becomes "token=&language=en". Anything between the token and the
		// language marker is dropped, and with either marker missing the body comes back
		// unchanged.
		String mBodyUpdated = "";
		String firstTxt = "";
		String secondTxt = "";
		int index1 = requestBody.indexOf("token=");
		int index2 = requestBody.indexOf("&language");
		int length = requestBody.length();

		if (index1 >= 0)
			firstTxt = requestBody.substring(0, index1 + 6);

		if (index2 >= 0)
			secondTxt = requestBody.substring(index2, length);

		if (firstTxt.length() > 0 && secondTxt.length() > 0) {
			mBodyUpdated = firstTxt + secondTxt;
		} else {
			mBodyUpdated = requestBody;
		}

		return mBodyUpdated;
	}

	/**
	 * Check the SIM state. If it is in ready state then returns the MCC value of the SIM card. If SIM is not present or in error state then returns null.
	 * 
	 * @param mContext
	 *            application context
	 */
	public static String getSimMCC(final Context mContext) {

		// Stays null when the SIM is not ready, the operator string has fewer than three
		// characters, or the lookup throws; the catch also covers a missing telephony service.
		String mcc = null;
		try {

			// Check sim card availability
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

			// Sim card is present and ready
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {

				// Get the SIM's MCC and MNC
				String mSimMccMnc = telephonyManager.getSimOperator();
				// If length is okay, get only the MCC part
				if (mSimMccMnc != null && mSimMccMnc.length() > 2) {
					// The operator string begins with the three-digit mobile country code followed
					// by the network code, so "12345" gives "123".
					mcc = mSimMccMnc.substring(0, 3);
				}
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.e("VODAFONEBACKUP", TAG + e.getMessage());
			}
		}

		if (AppConfig.DEBUG) {
			Log.w("VODAFONEBACKUP_SRV", TAG + "MCC :" + mcc);
		}
		return mcc;

	}

	/**
	 * Instantiates a new object from the specified class.
	 * 
	 * @param a_Class
	 *            the class
	 * 
	 * @return the new object
	 */
	private Object newObj(String a_Class) {
		// Returns null when the class is missing, not accessible or cannot be instantiated.
		// newInstance needs an accessible no-argument constructor.
		try {
			return Class.forName(a_Class).newInstance();
		} catch (IllegalAccessException ex) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + " IllegalAccessException : " + ex.toString());
			}
		} catch (InstantiationException ex) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + " InstantiationException : " + ex.toString());
			}
		} catch (ClassNotFoundException ex) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + " ClassNotFoundException : " + ex.toString());
			}
		}
		return null;
	}

	/**
	 * Gets the specified class.
	 * 
	 * @param a_Class
	 *            the class to be loaded
	 * 
	 * @return the class
	 */
	private Class<?> getClass(String a_Class) {
		// Overloads Object.getClass() with a name parameter, so it does not replace the inherited
		// method; it returns null when Class.forName cannot find the class.
		Class<?> c = null;
		try {
			c = Class.forName(a_Class);
		} catch (ClassNotFoundException ex) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + " ClassNotFoundException : " + ex.toString());
			}
		}
		return c;
	}

}
