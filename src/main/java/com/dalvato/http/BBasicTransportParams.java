/*
 * Holds the transport settings that BAbstractHttpConnection reads while sending a request:
 * timeouts, retry count, extra headers, user agent, content type, compression, cookies and
 * authentication. Setters fill it before use. sendRequest calls setupRequest before each attempt,
 * which clears the stored response code and reloads cookies, and setupResponse records the code
 * and saves the client's cookies. setHTTPHeaderFields calls setCookies and setupAuthentication
 * before it reads getHeaders, so in basic mode the Authorization entry written into the shared
 * headers map is already there when the headers are added. allowRetryNow returns false here, so
 * sendRequest rethrows the exception types that depend on it.
 */
package com.dalvato.http;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.Base64;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;

public class BBasicTransportParams implements ITransportParams {
    private final static String TAG = "BBasicTransportParams - ";

    // Fields.
    // =======

    BCookiesManager _cookiesManager = new BCookiesManager();

    /**
     * When false, setupRequest and setupResponse skip loading and saving cookies, and
     * setHTTPHeaderFields skips setCookies.
     */
    private boolean _cookiesEnabled = false;
    /**
     * sendRequest throws once its failure count exceeds this value, so the default 0 means one
     * send and no retry, and 2 allows up to three sends.
     */
    private int _connectionRetries = 0;
    /**
     * Extra request headers; setHTTPHeaderFields skips entries whose value is null, and basic
     * authentication adds or removes its Authorization entry here.
     */
    private Map _headers = new HashMap();
    private int _maxSize = -1;
    private int _maxSizeWifi = -1;
    private int _retryDelay = 0;
    private String _userAgent = BAbstractHttpConnection.DEFAULT_USER_AGENT;
    private boolean _proxyManagementEnabled = false;
    /**
     * Timeouts are in milliseconds: 30 000 ms is 30 s.
     */
    private int _connectionTimeout = 30 * 1000;
    private int _connectionTimeoutWifi = 30 * 1000;
    /**
     * 60 000 ms, the same as the connection's own default, which getSocketTimeout only falls back
     * to when there are no params.
     */
    private int _socketTimeout = 60 * 1000;
    /**
     * Left null, setHTTPHeaderFields sends DEFAULT_CONTENT_TYPE instead.
     */
    private String _contentType = null;
    /**
     * When false, readResponse throws BHttpException 16 for an empty body on the no-error path.
     */
    private boolean _allowEmptyResponse = false;
    private boolean _forcePOST = false;
    private boolean _forcePUT = false;
    private boolean _requireResponseHeaders = false;
    private int _transportType = 0;
    private String _login = null;
    private String _password = null;
    private String _realm = null;
    private int _nMaxAuthAttempts = -1;
    // 0: none, 1: basic, 2: digest
    private int _authenticationMode = 0;

    /** Enables/disables HTTP data compression */
    private boolean _compression = AppConfig.HTTP_COMPRESS;

    /**
     * Stored as given by setResponseHeaders; nothing in this class fills it.
     */
    private Map _replyHeaders = null; // Headers from the reply, if enabled
    /**
     * -1 means no response recorded for the current request; setupRequest resets it and
     * setupResponse sets it.
     */
    private int _responseCode = -1;

    private long _roundTripTime = 0;

    /**
     * Joins device build fields and the app name with "/", as
     * BRAND/MODEL/FINGERPRINT/RELEASE/appName; the result is only used once passed to
     * setUserAgent.
     */
    public static String getUserAgent(String a_AppName) {
        return (Build.BRAND + "/" + Build.MODEL + "/" + Build.FINGERPRINT + "/" + Build.VERSION.RELEASE
                + "/" + a_AppName);
    }

    // Setter
    // =========
    public void setCookiesEnabled(boolean a_bEnabled) {
        _cookiesEnabled = a_bEnabled;
    }

    public void setConnectionRetries(int a_nRetries) {
        _connectionRetries = a_nRetries;
    }

    public void setHeaders(Map a_Headers) {
        // The map is kept by reference, so basic authentication writes its Authorization entry
        // into the caller's map.
        _headers = a_Headers;
    }

    public void setMaxSize(int a_MaxSize) {
        _maxSize = a_MaxSize;
    }

    public void setMaxSizeWifi(int a_MaxSizeWifi) {
        _maxSizeWifi = a_MaxSizeWifi;
    }

    public void setRetryDelay(int a_RetryDelay) {
        _retryDelay = a_RetryDelay;
    }

    public void setUserAgent(String a_UserAgent) {
        _userAgent = a_UserAgent;
    }

    public void setProxyManagementEnabled(boolean a_bEnabled) {
        this._proxyManagementEnabled = a_bEnabled;
    }

    public void setConnectionTimeout(int a_MilliSeconds) {
        _connectionTimeout = a_MilliSeconds;
    }

    public void setConnectionTimeoutWifi(int a_MilliSecondsWifi) {
        _connectionTimeoutWifi = a_MilliSecondsWifi;
    }

    /**
     * This is the value the connection's getSocketTimeout returns whenever params are set.
     */
    public void setSocketTimeout(int a_MilliSecondsWifi) {
        _socketTimeout = a_MilliSecondsWifi;
    }

    public void setContentType(String a_ContentType) {
        _contentType = a_ContentType;
    }

    // Getters
    // ========

    // Implementation of the ITransportParams interface
    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getRoundTripTime()
     */
    @Override
    public long getRoundTripTime() {
        return _roundTripTime;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getContentType()
     */
    @Override
    public String getContentType() {
        return _contentType;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getConnectionTimeout()
     */
    @Override
    public int getConnectionTimeout() {
        return _connectionTimeout;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getConnectionTimeoutWifi()
     */
    @Override
    public int getConnectionTimeoutWifi() {
        return _connectionTimeoutWifi;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getSocketTimeout()
     */
    @Override
    public int getSocketTimeout() {
        return _socketTimeout;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#areCookiesEnabled()
     */
    @Override
    public boolean areCookiesEnabled() {
        return _cookiesEnabled;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getConnectionRetries()
     */
    @Override
    public int getConnectionRetries() {
        return _connectionRetries;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getHeaders()
     */
    @Override
    public Map getHeaders() {
        return _headers;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getMaxSize()
     */
    @Override
    public int getMaxSize() {
        return _maxSize;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getMaxSizeWifi()
     */
    @Override
    public int getMaxSizeWifi() {
        return _maxSizeWifi;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getRetryDelay()
     */
    @Override
    public int getRetryDelay() {
        return _retryDelay;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getUserAgent()
     */
    @Override
    public String getUserAgent() {
        return _userAgent;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#isProxyManagementEnabled()
     */
    @Override
    public boolean isProxyManagementEnabled() {
        return _proxyManagementEnabled;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#allowsEmptyResponse()
     */
    @Override
    public boolean allowsEmptyResponse() {
        return _allowEmptyResponse;
    }

    /**
     * Read through allowsEmptyResponse when a response body turns out empty.
     */
    public void setAllowEmptyResponse(boolean a_AllowEmptyResponse) {
        _allowEmptyResponse = a_AllowEmptyResponse;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#setResponseHeaders()
     */
    @Override
    public void setResponseHeaders(Map a_Map) {
        _replyHeaders = a_Map;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getResponseHeaders()
     */
    @Override
    public Map getResponseHeaders() {
        return _replyHeaders;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getResponseCode()
     */
    @Override
    public int getResponseCode() {
        return _responseCode;
    }

    /**
     * There is no call to clear this flag, so getForcePOST stays true for the life of the object.
     */
    public void forcePOST() {
        _forcePOST = true;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getForcePOST()
     */
    @Override
    public boolean getForcePOST() {
        return _forcePOST;
    }

    /**
     * Like forcePOST, this flag is never cleared here.
     */
    public void forcePUT() {
        _forcePUT = true;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#getForcePUT()
     */
    @Override
    public boolean getForcePUT() {
        return _forcePUT;
    }

    public void requireResponseHeaders(boolean aRequire) {
        _requireResponseHeaders = aRequire;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#requireResponseHeaders()
     */
    @Override
    public boolean requireResponseHeaders() {
        return _requireResponseHeaders;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#transportType()
     */
    @Override
    public int transportType() {
        return _transportType;
    }

    /**
     * Overload of transportType(): this one sets the value the getter returns.
     */
    public void transportType(int a_Type) {
        _transportType = a_Type;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#allowRetryNow()
     */
    @Override
    public boolean allowRetryNow(Context aContext, Object aClient) {
        // Most of the time, no additional requests have to be sent.
        return false;
    }

    // Credentials management
    // =======================
    // Setters.
    // --------
    public void setLogin(String aLogin) {
        // Login and password are used by basic mode through getBasicAuthentication and by digest
        // mode together with the realm.
        _login = aLogin;
    }

    public void setPassword(String aPassword) {
        _password = aPassword;
    }

    /**
     * Only digest mode reads the realm, and it skips credentials when the realm is null.
     */
    public void setRealm(String aRealm) {
        _realm = aRealm;
    }

    // Cookies management
    // ==================
    @Override
    public void loadCookies(Context aContext) {
        // Called from setupRequest when cookies are enabled, so each attempt starts from the
        // stored cookies.
        _cookiesManager.deserializeCookies(aContext);
    }

    @Override
    public void saveCookies(Context aContext) {
        _cookiesManager.serializeCookies(aContext);
    }

    public boolean hasCookie(String aCookieName) {
        return _cookiesManager.hasCookie(aCookieName);
    }

    public void removeAllCookies(Context aContext) {
        // Passes null as the second argument.
        _cookiesManager.removeAllCookies(aContext, null);
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#setupRequest()
     */
    @Override
    public void setupRequest(Context aContext, String aUrl) {
        // Cleared first so that a failed attempt does not leave the previous request's code
        // readable.
        _responseCode = -1;

        if (areCookiesEnabled()) {
            loadCookies(aContext);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#setupResponse()
     */
    @Override
    public void setupResponse(Context aContext, Object aClient, int a_ResponseCode) throws BHttpException {
        _responseCode = a_ResponseCode;

        if (areCookiesEnabled()) {
            if (AppConfig.DEBUG) {
                Log.d("SYNCBACKUP", BBasicTransportParams.TAG + "setupResponse(): saving cookies");
            }

            // The client's cookies are pulled into the manager before saving, so the saved set
            // includes those from this response.
            _cookiesManager.getCookies(aContext, aClient);
            saveCookies(aContext);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#setupAuthentication(Context, Object)
     */
    @Override
    public void setupAuthentication(Context aContext, Object aClient) {

        // Mode 1 is basic and mode 2 is digest; any other value, including the default 0, adds no
        // credentials.
        switch (_authenticationMode) {
        case 1:
            final String value = getBasicAuthentication();
            // getBasicAuthentication returns null unless both login and password are non-empty.
            if (value != null) {
                // Written into the shared headers map, so the header stays for later requests until
                // one without credentials removes it, and a map set to null by setHeaders would
                // throw here.
                _headers.put("Authorization", "Basic " + value);
            } else {
                // Removing the entry keeps stale basic credentials from being sent once the login
                // or password is cleared.
                if (_headers != null) {
                    _headers.remove("Authorization");
                }
                if (AppConfig.DEBUG) {
                    Log.d("SYNCBACKUP", BBasicTransportParams.TAG + "setupAuthentication() - Basic: "
                            + "no credentials to send.");
                }
            }
            break;
        case 2:
            // The cast runs even when there are no credentials, so in digest mode the client
            // passed must be a DefaultHttpClient or a ClassCastException follows.
            final DefaultHttpClient client = (DefaultHttpClient) aClient;
            if (_login != null && _password != null && _realm != null) {
                // Any host and port -1 (any port), limited to the configured realm.
                final AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1, _realm);
                final Credentials credentials = new UsernamePasswordCredentials(_login, _password);

                // Stored on the client's credentials provider, so the client itself answers the
                // digest challenge.
                client.getCredentialsProvider().setCredentials(authScope, credentials);
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("SYNCBACKUP", BBasicTransportParams.TAG + "setupAuthentication() - Digest: "
                            + "no credentials to send.");
                }
            }
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#setCookies(Context, Object)
     */
    @Override
    public void setCookies(Context aContext, Object aClient) {
        // Hands the manager's cookies to the client; setHTTPHeaderFields calls this only when
        // cookies are enabled.
        _cookiesManager.setCookies(aContext, aClient);
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.ITransportParams#setUpRoundTripTime()
     */
    @Override
    public void setUpRoundTripTime(long aRoundTripTime) {
        // Stores the value passed in; this class does not measure it.
        _roundTripTime = aRoundTripTime;
    }

    @Override
    public int getMaxAuthAttempts() {
        // -1 by default; returned as stored, with no check in this class.
        return _nMaxAuthAttempts;
    }

    public void setMaxAuthAttempts(int aValue) {
        _nMaxAuthAttempts = aValue;
    }

    // Authentication Modes
    // =====================
    // Setters.
    // --------
    public void setAuthenticationMode(int aMode) {
        // 1 selects basic and 2 digest, as read by setupAuthentication.
        _authenticationMode = aMode;
    }

    // Internal methods
    // =================
    protected String getBasicAuthentication() {
        // Encodes "login:password" in Base64 using the platform default charset; for example login
        // "user" and password "pw" encode "user:pw", which setupAuthentication sends as "Basic "
        // plus that text.
        return _login != null && _login.length() > 0 && _password != null && _password.length() > 0 ? new String(
                Base64.encodeBase64((_login + ":" + _password).getBytes())) : null;
    }

    // HTTP Compression management
    // ============================
    @Override
    public boolean isCompressionEnabled() {
        // sendRequest gzips bodies longer than 256 bytes when this is true, and
        // setHTTPHeaderFields then asks for gzip responses through Accept-Encoding.
        return _compression;
    }

    /**
     * Enables/Disables HTTP compression Defaults to enabled if AppConfig.HTTP_COMPRESS = true
     * 
     * @param a_Compression flag specifying enabling or disabling of HTTP compression
     */
    public void setCompressionEnabled(boolean a_Compression) {
        _compression = a_Compression;
    }
}
