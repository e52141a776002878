package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.http.ITransportParams;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>BSyncInfos: persistent object containing all necessary info for synchronization,
 * splitted as two sub-persistents: _userInfos and _lastSyncInfos.
 */
public class BSyncInfos extends BPersistentObject {
    /**
     * context of application
     */
    private Object _context;
    /**
     * user informations
     */
    private BUserInfos _userInfos;
    /**
     * application configuration parameters
     */
    private AppSyncConfig _applicationConfig;
    /**
     * last sync infos
     */
    private BLastSyncInfos _lastSyncInfos;
    /**
     * object id
     */
    private final static String OBJECT_ID = "syncinfos";
    /**
     * HTTP protocol
     */
    public final static String HTTP_PREFIX = "http://";
    /**
     * HTTPS protocol
     */
    public final static String HTTPS_PREFIX = "https://";
    /**
     * backup direction
     */
    public final static String BACKUP = "backup";
    /**
     * restore direction
     */
    public final static String RESTORE = "restore";
    /**
     * 3G/2G server URL
     */
    private String _url;
    /**
     * Wifi server URL
     */
    private String _urlWifi;

    /**
     * last 3G/2G server URL
     */
    private String _lastUrl;
    /**
     * last Wifi server URL
     */
    private String _lastUrlWifi;
    /**
     * client id read from the persistent store
     */
    private String _clientId;
    /**
     * last number of databases synced
     */
    private int _databasesSynced;
    /**
     * last number of databases pushed from server
     */
    private int _databasesPushed;
    /**
     * number of databases supported
     */
    private int _databasesSupported;
    /**
     * number of declared databases eligible for auto launch
     */
    private int _databasesForAutoLaunch = 0;
    /**
     * login time
     */
    private String _lastLogin = "";
    /**
     * flag indicating if we want to do the ids sequentially or not
     */
    private boolean _sequential;
    /**
     * type of sync
     */
    private String _syncType;
    /**
     * mode that started the sync (one of START_SYNC constants)
     */
    private int _startSyncMode;
    /**
     * the newly available version notified by the server
     */
    private String _newVersion;

    /**
     * constant defining the StartSyncMode attribute: undefined.
     */
    public final static int START_SYNC_UNDEFINED = 0;
    /**
     * constant defining the StartSyncMode attribute: sync due to alert from server.
     */
    public final static int START_SYNC_SAN = 1;
    /**
     * constant defining the StartSyncMode attribute: sync done regularly in background.
     */
    public final static int START_SYNC_SCHEDULE = 2;
    /**
     * constant defining the StartSyncMode attribute: sync manually started.
     */
    public final static int START_SYNC_MANUAL = 3;
    /**
     * constant defining the StartSyncMode attribute: sync due to alert from client.
     */
    public final static int START_SYNC_CLIENT_ALERT = 4;
    /**
     * header key to identify client/server
     */
    private static String _xVoxKey = null;
    /**
     * constant defining the parameter to add urls as exemple userId=
     */
    private String _urlParameters;
    private String _jsessionId;
    private long _jsessionIdDate;

    private String _authToken;

    /**
     * flag telling the next sync is the first one on this device
     */
    private boolean _firstSync;

    private boolean mWifi;
    private ITransportParams mTransportParams;
    private String _networkType;
    private boolean mWifiAuthByToken;
    private IDevice mDevice = DeviceFactory.getInstance();

    private boolean mProxyUsed = false;

    /**
     * Constructor of the sync informations persistence object
     *
     * @param a_UserInfos           user informations
     * @param a_ApplicationConfig   application configuration parameters
     * @param a_Context the context of application
     * @throws IOException when an I/O error occurs
     */
    public BSyncInfos(BUserInfos a_UserInfos, AppSyncConfig a_ApplicationConfig, Object a_Context)
            throws IOException {
        // The user infos' store parameter is reused so both persistents open the same store.
        super(a_UserInfos.getParameter());
        _lastLogin = ""; //NOI18N
        _newVersion = ""; //NOI18N
        _context = a_Context;
        _userInfos = a_UserInfos;
        _applicationConfig = a_ApplicationConfig;

        // The device id prefix must be set before load() so the stored record for this device is
        // the one read back.
        setObjectIdCustomPrefix(mDevice.getDeviceId());
        load();
        // The user infos are given the same device prefix; their own load is not done here.
        _userInfos.setObjectIdCustomPrefix(mDevice.getDeviceId());
        // The last sync infos are loaded after this object, from the same store parameter.
        _lastSyncInfos = new BLastSyncInfos(a_UserInfos.getParameter());
        _lastSyncInfos.load();
    }

    public void addDatabase(int a_DbId, int a_nSyncTask, Object a_ConnectorParam, TUids[] a_Uids) {
        _lastSyncInfos.addDatabase(a_DbId, a_nSyncTask, a_ConnectorParam, a_Uids);
    }

    /**
     * Reset the persistent to be ready for another sync session.
     */
    public void reset() {
        // Only the per-session database list is cleared; URLs, tokens and counters keep their
        // values.
        _lastSyncInfos.freeDataBases();
    }

    /**
     * Reads persistent infos from input stream
     *
     * @param a_DataInputStream InputStream to read from
     * @throws IOException when an I/O error occurs
     */
    public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("Settings sync loaded"); //NOI18N
        }
        // The read order must match writeInfosToOutputStream exactly, field for field, or every
        // later value is misread.
        _url = a_DataInputStream.readUTF();
        _lastUrl = a_DataInputStream.readUTF();
        _databasesSynced = a_DataInputStream.readInt();
        // The stored client id is read here but the writer always stores the current device id in
        // this slot.
        _clientId = a_DataInputStream.readUTF();
        _lastLogin = a_DataInputStream.readUTF();
        _newVersion = a_DataInputStream.readUTF();
        _jsessionId = a_DataInputStream.readUTF();
        _jsessionIdDate = a_DataInputStream.readLong();
        // These trailing fields may be absent from a record written with fewer fields; a read past
        // the end lands in the catch.
        try {
            _firstSync = a_DataInputStream.readBoolean();
            _authToken = a_DataInputStream.readUTF();
            _urlWifi = a_DataInputStream.readUTF();
            _lastUrlWifi = a_DataInputStream.readUTF();
        }
        catch (Exception e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("EXAMPLEBACKUP_SRV BSyncInfos - readInfosFromInputStream Could not read fully scheduleinfos, application has probably been updated");
            }
            _authToken = "";
            _urlWifi = "";
            _lastUrlWifi = "";
        }
    }

    /**
     * Writes persistent infos to output stream
     *
     * @param a_DataOutputStream OutputStream to write to
     * @throws IOException when an I/O error occurs
     */
    public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {
        // writeUTF throws on null, so the nullable strings are turned into empty strings first.
        if (_jsessionId == null) {
            _jsessionId = "";
        }
        if (_authToken == null) {
            _authToken = "";
        }
        IDevice device = DeviceFactory.getInstance();
        a_DataOutputStream.writeUTF(getServerURL3G());
        a_DataOutputStream.writeUTF(getLastServerURL3G());
        a_DataOutputStream.writeInt(getDatabasesSynced());
        // The current device id is stored, not the _clientId read earlier.
        a_DataOutputStream.writeUTF(mDevice.getDeviceId());
        a_DataOutputStream.writeUTF(getLastLogin());
        a_DataOutputStream.writeUTF(getNewVersion());
        a_DataOutputStream.writeUTF(getJSessionId());
        a_DataOutputStream.writeLong(getJSessionIdDate());
        // The write order must match readInfosFromInputStream; new fields belong only at the end,
        // inside the reader's try block.
        a_DataOutputStream.writeBoolean(_firstSync);
        a_DataOutputStream.writeUTF(_authToken);
        a_DataOutputStream.writeUTF(getServerURLWifi());
        a_DataOutputStream.writeUTF(getLastServerURLWifi());
    }

    /**
     * Sets default values of persistent infos
     */
    public void setDefaultValues() {
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("setDefaultSettings for sync"); //NOI18N
        }
        setLastServerURL3G(""); //NOI18N
        setLastServerURLWifi(""); //NOI18N
        setDatabasesSynced(_applicationConfig.DBS_SYNCED);
        // A fresh record marks the next sync as the first one on this device.
        _firstSync = true;
    }

    /**
     * Returns the object id of persistent
     *
     * @return the persistent object id
     */
    public String getObjectId() {
        return OBJECT_ID;
    }

    /**
     * A null or empty Wifi URL falls back to the 3G URL, so both URLs always hold a value.
     */
    public void setServerURLs(String a_ServerURL3G, String a_ServerURLWifi) {
        setServerURL3G(a_ServerURL3G);
        if (a_ServerURLWifi != null && a_ServerURLWifi.length() > 0) {
            setServerURLWifi(a_ServerURLWifi);
        }
        else {
            setServerURLWifi(a_ServerURL3G);
        }
    }

    /**
     * Sets the server URL
     *
     * @param a_ServerURL server URL
     */
    private void setServerURL3G(String a_ServerURL) {
        String temp;
        // A missing URL becomes the bare prefix, which isValidUrl3G treats as not set.
        if (a_ServerURL == null || a_ServerURL.length() == 0) {
            temp = HTTP_PREFIX;
        }
        else {
            temp = a_ServerURL;
            // check the url:
            if (!temp.startsWith(HTTP_PREFIX) && !temp.startsWith(HTTPS_PREFIX)) {
                // if not enter, set default prefix
                temp = HTTP_PREFIX + temp;
            }
        }
        // The comparison uses the untrimmed value, while the stored value is trimmed.
        if (_url == null || _url.compareTo(temp) != 0) {
            _url = temp.trim();
            // Marking the change makes save() write the record.
            _hasChanged = true;
        }
    }

    /**
     * Sets the server URL
     *
     * @param a_ServerURL server URL
     */
    private void setServerURLWifi(String a_ServerURL) {
        String temp;
        if (a_ServerURL == null || a_ServerURL.length() == 0) {
            temp = HTTP_PREFIX;
        }
        else {
            temp = a_ServerURL;
            // check the url:
            if (!temp.startsWith(HTTP_PREFIX) && !temp.startsWith(HTTPS_PREFIX)) {
                // if not enter, set default prefix
                temp = HTTP_PREFIX + temp;
            }
        }
        // The comparison uses the untrimmed value, while the stored value is trimmed.
        if (_urlWifi == null || _urlWifi.compareTo(temp) != 0) {
            _urlWifi = temp.trim();
            _hasChanged = true;
        }
    }

    /**
     * Sets the last server URL
     *
     * @param a_LastServerURL last server URL
     */
    private void setLastServerURL3G(String a_LastServerURL) {
        String temp;
        if (a_LastServerURL == null || a_LastServerURL.length() == 0) {
            temp = HTTP_PREFIX;
        }
        else {
            temp = a_LastServerURL;
            // check the url:
            if (!temp.startsWith(HTTP_PREFIX) && !temp.startsWith(HTTPS_PREFIX)) {
                // if not enter, set default prefix
                temp = HTTP_PREFIX + temp;
            }
        }
        // Unlike the current URL setters, the last URL is stored untrimmed.
        if (_lastUrl == null || _lastUrl.compareTo(temp) != 0) {
            _lastUrl = temp;
            _hasChanged = true;
        }
    }

    /**
     * Sets the last server URL
     *
     * @param a_LastServerURL last server URL
     */
    private void setLastServerURLWifi(String a_LastServerURL) {
        String temp;
        if (a_LastServerURL == null || a_LastServerURL.length() == 0) {
            temp = HTTP_PREFIX;
        } else {
            temp = a_LastServerURL;
            // check the url:
            if (!temp.startsWith(HTTP_PREFIX) && !temp.startsWith(HTTPS_PREFIX)) {
                // if not enter, set default prefix
                temp = HTTP_PREFIX + temp;
            }
        }
        if (_lastUrlWifi == null || _lastUrlWifi.compareTo(temp) != 0) {
            _lastUrlWifi = temp;
            _hasChanged = true;
        }
    }

    /**
     * Returns the server URL
     *
     * @return the server URL
     */
    private String getServerURL3G() {
        // The getter repairs a null or empty URL to the bare prefix and stores it, without setting
        // _hasChanged.
        if (_url == null || _url.length() == 0) {
            _url = HTTP_PREFIX;
        }
        return _url;
    }

    /**
     * Returns the last server URL
     *
     * @return the last server URL
     */
    private String getLastServerURL3G() {
        if (_lastUrl == null || _lastUrl.length() == 0) {
            _lastUrl = HTTP_PREFIX;
        }
        return _lastUrl;
    }

    /**
     * Returns the server URL
     *
     * @return the server URL
     */
    private String getServerURLWifi() {
        if (_urlWifi == null || _urlWifi.length() == 0) {
            _urlWifi = HTTP_PREFIX;
        }
        return _urlWifi;
    }

    /**
     * Returns the last server URL
     *
     * @return the last server URL
     */
    private String getLastServerURLWifi() {
        if (_lastUrlWifi == null || _lastUrlWifi.length() == 0) {
            _lastUrlWifi = HTTP_PREFIX;
        }
        return _lastUrlWifi;
    }

    /**
     * Validate mandatory data
     *
     * @exception SyncException if error occurs during the property check (empty or blank entry).
     */
    public void validateMandatoryValues() throws SyncException {
        String temp = getServerURL3G();

        // Error code 4 is thrown when the 3G URL is missing or only a scheme prefix.
        if (temp == null || temp.length() == 0 || temp.equals(HTTP_PREFIX) || temp.equals(HTTPS_PREFIX)) {
            throw new SyncException(4);
        }
    }

    /**
     * Returns true if the current url is valid
     */
    public boolean isValidUrl3G() {
        String temp = getServerURL3G();
        // Only the 3G URL is checked, even when the device is on Wifi.
        return (temp != null && temp.length() != 0 && !temp.equals(HTTP_PREFIX) && !temp.equals(HTTPS_PREFIX));
    }

    /**
     * Returns true if the current url is valid
     */
    public boolean isValidUrlWifi() {
        String temp = getServerURLWifi();
        return (temp != null && temp.length() != 0 && !temp.equals(HTTP_PREFIX) && !temp.equals(HTTPS_PREFIX));
    }

    /**
     * Returns true if the current url, login and password are valid
     */
    public boolean isAllSettingsValid() {
        // The Wifi URL is not part of this check.
        return isValidUrl3G() && _userInfos.isValidLogin() && _userInfos.isValidPassword();
    }

    /**
     * Sets the last number of databases that have been synced
     *
     * @param a_Databases last number of databases that have been synced
     */
    public void setDatabasesSynced(int a_Databases) {
        if (_databasesSynced != a_Databases) {
            _databasesSynced = a_Databases;
            _hasChanged = true;
        }
    }

    /**
     * Returns the last number of databases that have been synced
     *
     * @return the last number of databases that have been synced
     */
    public int getDatabasesSynced() {
        return _databasesSynced;
    }

    /**
     * Sets the last number of databases that have been pushed from the server
     *
     * @param a_Databases last number of databases that have been pushed
     */
    public void setDatabasesPushed(int a_Databases) {
        if (_databasesPushed != a_Databases) {
            _databasesPushed = a_Databases;
            _hasChanged = true;
        }
    }

    /**
     * Returns the last number of databases that have been pushed from server
     *
     * @return the last number of databases that have been pushed
     */
    public int getDatabasesPushed() {
        return _databasesPushed;
    }

    /**
     * Sets the number of databases supported
     *
     * @param a_Databases the number of databases supported
     */
    public void setDatabasesSupported(int a_Databases) {
        if (_databasesSupported != a_Databases) {
            _databasesSupported = a_Databases;
            _hasChanged = true;
        }
    }

    /**
     * Returns the number of databases supported
     *
     * @return the number of databases supported
     */
    public int getDatabasesSupported() {
        return _databasesSupported;
    }

    /**
     * Returns the last synchronization informations
     *
     * @return the last synchronization informations
     */
    public BLastSyncInfos getLastSyncInfos() {
        return _lastSyncInfos;
    }

    /**
     * Sets the last synchronization informations
     *
     * @param lastSyncInfos the last synchronization informations
     */
    public void setLastSyncInfos(BLastSyncInfos lastSyncInfos) {
        _lastSyncInfos = lastSyncInfos;
    }

    /**
     * Returns the user informations
     *
     * @return the user informations
     */
    public BUserInfos getUserInfos() {
        return _userInfos;
    }

    /**
     * Sets the user infos
     *
     * @param userInfos the user infos
     */
    public void setUserInfos(BUserInfos userInfos) {
        _userInfos = userInfos;
    }

    /**
     * Returns the application configuration parameters
     *
     * @return the application configuration parameters
     */
    public AppSyncConfig getApplicationConfig() {
        return _applicationConfig;
    }

    /**
     * Gets the adaptative max msg size
     *
     * @return the adaptative max msg size
     */
    public int getAdaptativeMaxMsgSize() {
        return _applicationConfig.ADAPTATIVE_MAX_MSG_SIZE;
    }

    /**
     * Tells the sync if we are Syncml Light or not
     *
     * @param a_Light
     */
    public void setSyncMlLight(boolean a_Light) {
        _applicationConfig.SYNCML_LIGHT = a_Light;
    }

    /**
     * Returns last login time
     *
     * @return the last login time
     */
    public String getLastLogin() {
        return _lastLogin;
    }

    /**
     * Sets last login time
     *
     * @param lastLogin the last login time
     */
    public void setLastLogin(String lastLogin) {
        _lastLogin = lastLogin;
        _hasChanged = true;
    }

    /**
     * Saves persistent informations
     */
    public void save() {
        // Nothing is written until the 3G URL is valid, so an unconfigured state is never
        // persisted, even when it has changed.
        if (_hasChanged && isValidUrl3G()) {
            super.save();
        }
    }

    public int getDatabasesForAutoLaunch() {
        return _databasesForAutoLaunch;
    }

    public void setDatabasesForAutoLaunch(int a_DatabasesForAutoLaunch) {
        // This value does not set _hasChanged and is not part of the persisted record.
        _databasesForAutoLaunch = a_DatabasesForAutoLaunch;
    }

    /**
     * Sets the setSequential state
     *
     * @param a_Sequential setSequential state
     */
    public void setSequential(boolean a_Sequential) {
        _sequential = a_Sequential;
    }

    /**
     * Returns true if ids are sequential
     *
     * @return true if ids are sequential
     */
    public boolean isSequential() {
        return _sequential;
    }

    /**
     * Returns the type of synchronisation, or null if unknown or not set.
     */
    public String getSyncType() {
        return _syncType;
    }

    /**
     * Sets the type of performed synchronisation
     */
    public void setSyncType(String a_SyncType) {
        _syncType = a_SyncType;
    }

    /**
     * sets the start sync mode (one of START_SYNC constants).
     */
    public void setStartSyncMode(int a_StartSyncMode) {
        _startSyncMode = a_StartSyncMode;
    }

    /**
     * gets the start sync mode (one of START_SYNC constants).
     */
    public int getStartSyncMode() {
        return _startSyncMode;
    }

    /**
     * gets the start sync mode as a string.
     */
    public String getStartSyncModeAsString() {
        String s;
        switch (_startSyncMode) {
            case START_SYNC_SAN:
                s = "server alert"; //NOI18N
                break;
            case START_SYNC_SCHEDULE:
                s = "scheduled"; //NOI18N
                break;
            case START_SYNC_MANUAL:
                s = "manual"; //NOI18N
                break;
            case START_SYNC_CLIENT_ALERT:
                s = "client alert"; //NOI18N
                break;
            default:
                s = "unknown"; //NOI18N
                break;
        }
        return s;
    }

    /**
     * gets the available version notified by the server.
     */
    public String getNewVersion() {
        return _newVersion;
    }

    /**
     * sets the available version notified by the server.
     */
    public void setNewVersion(String a_NewVersion) {
        if (a_NewVersion == null) {
            _newVersion = ""; //NOI18N
        }
        else {
            _newVersion = a_NewVersion;
        }
        _hasChanged = true;
    }

    /**
     * Returns the context of the application
     *
     * @return the context of the application
     */
    public Object getContext() {
        return _context;
    }

    /**
     * Does it adds the msgId as parameter to the server URL
     */
    public boolean addsMsgIdParameter() {
        return _applicationConfig.ADD_MSG_ID_PARAMETER;
    }

    /**
     * Gets the parameters to add to server URL
     */
    public String getUrlParameters() {
        return _urlParameters;
    }

    /**
     * Sets the parameters to add to server URL
     */
    public void setUrlParameters(String a_Parameters) {
        _urlParameters = a_Parameters;
    }

    /**
     * Sets jsessionId and its date
     */
    public void setJSessionId(String a_JSessionId) {
        // A null id clears both the id and its timestamp; a set id is stamped with the current
        // time in milliseconds.
        if (a_JSessionId == null) {
            _jsessionId = ""; //NOI18N
            _jsessionIdDate = 0;
        }
        else {
            _jsessionId = a_JSessionId;
            _jsessionIdDate = System.currentTimeMillis();
        }
        _hasChanged = true;
    }

    /**
     * Resets jsessionId.
     */
    public void resetJSessionId() {
        _jsessionId = ""; //NOI18N
        _jsessionIdDate = 0;
        _hasChanged = true;
    }

    /**
     * Gets jsessionId
     */
    public String getJSessionId() {
        return _jsessionId;
    }

    /**
     * Gets jsessionId date
     */
    public long getJSessionIdDate() {
        return _jsessionIdDate;
    }

    public void setAuthToken(String a_AuthToken) {
        // _hasChanged is set only when the token differs from the current one, with null counting
        // as different from any string.
        if ((a_AuthToken == null && _authToken != null)
                || (a_AuthToken != null && _authToken == null)
                || (a_AuthToken != null && _authToken != null && !_authToken.equals(a_AuthToken))) {
            _hasChanged = true;
        }
        // Null is stored as an empty string, so getAuthToken returns empty rather than null after
        // this call.
        if (a_AuthToken == null) {
            _authToken = ""; //NOI18N
        }
        else {
            _authToken = a_AuthToken;
        }
    }

    public String getAuthToken() {
        return _authToken;
    }

    public boolean isFirstSync() {
        return _firstSync;
    }

    public void unsetFirstSync() {
        if (_firstSync) {
            _firstSync = false;
            _hasChanged = true;
        }
    }

    public void resetFirstSync() {
        if (!_firstSync) {
            _firstSync = true;
            _hasChanged = true;
        }
    }

    public void unsetDatabaseFirstSync(int a_DbId) {
        _lastSyncInfos.setFirstSync(a_DbId, false);
    }

    public boolean isDatabaseFirstSync(int a_DbId) {
        Boolean firstSync = _lastSyncInfos.getFirstSync(a_DbId);
        // A database with no recorded flag counts as a first sync.
        return firstSync == null ? true : firstSync.booleanValue();
    }

    public int getRetryDelay() {
        // setHttpParams must be called before this and the other transport getters, or they throw
        // NullPointerException.
        return mTransportParams.getRetryDelay();
    }

    public int getConnectionRetriesNumber() {
        return mTransportParams.getConnectionRetries();
    }

    public int getAdaptativeDelay() {
        return _applicationConfig.ADAPTATIVE_DELAY;
    }

    public int getMaxMsgSize() {
        // The Wifi or mobile limit is picked from the network type last given to setNetworkType.
        return isWifi() ? mTransportParams.getMaxSizeWifi() : mTransportParams.getMaxSize();
    }

    public int getConnectionTimeout() {
        return isWifi() ? mTransportParams.getConnectionTimeoutWifi() : mTransportParams.getConnectionTimeout();
    }

    public String getXVoxKey() {
        return getXVoxKey(_context, _applicationConfig.PRODUCT_NAME, _applicationConfig.LANGUAGE);
    }

    public static String getXVoxKey(Object a_Context, String a_ProductName, String a_ProductLanguage) {
        // Get the key
        if (_xVoxKey == null) {
            IDevice device = DeviceFactory.getInstance();

            // key
            String sep = " - ";
            // The key parts are joined with " - " and a trailing separator.
            _xVoxKey = "Acmesync" + sep + a_ProductName + sep + device.getPlateformName() + sep + VersionTools.getVersionName(a_Context) + sep + device.getDeviceKey() + sep + a_ProductLanguage + sep; //NOI18N
        }

        return _xVoxKey;
    }

    /**
     * The database id and selective mode are ignored; the connector parameter is returned
     * unchanged.
     */
    public Object getObjectParams(int a_DbId, Object a_ConnectorParam, boolean a_SelectiveMode) {
        return a_ConnectorParam;
    }

    public void setHttpParams(ITransportParams a_HttpParams) {
        mTransportParams = a_HttpParams;
    }

    public ITransportParams getHttpParams() {
        return mTransportParams;
    }

    /**
     * Gets the max unit of data send in chunks by gatekeeper
     */
    public int getChunkSizeSend() {
        return 0;
    }

    /**
     * Gets the max unit of data receive in chunks by gatekeeper
     */
    public int getChunkSizeReceive() {
        return 0;
    }

    /**
     * Sets internet connection type.
     *
     * @param a_NetworkType
     */
    public void setNetworkType(String a_NetworkType) {
        _networkType = a_NetworkType;
        // A null network type throws here; only the exact lowercase "wifi" selects the Wifi
        // settings.
        mWifi = _networkType.equals("wifi");
    }

    /**
     * Gets internet connection type
     *
     * @return
     */
    public String getNetworkType() {
        return _networkType;
    }

    /**
     * Gets internet connection type
     *
     * @return
     */
    public boolean isWifi() {
        return mWifi;
    }

    /**
     * Gets server url defined for the current internet connection available
     *
     * @return server url
     */
    public String getServerURL() {
        return mWifi ? getServerURLWifi() : getServerURL3G();
    }

    public void setLastServerURL(String a_ServerUrl) {
        // On Wifi both last URLs are updated; on mobile only the 3G one.
        if (mWifi) {
            setLastServerURLWifi(a_ServerUrl);
        }
        setLastServerURL3G(a_ServerUrl);
    }

    public String getLastServerURL() {
        return mWifi ? getLastServerURLWifi() : getLastServerURL3G();
    }

    /**
     * Sets auth by token for wifi
     *
     * @param a_WifiAuthByToken
     */
    public void setWifiAuthByToken(boolean a_WifiAuthByToken) {
        mWifiAuthByToken = a_WifiAuthByToken;
    }

    /**
     * @return auth by token for wifi
     */
    public boolean isWifiAuthByToken() {
        return mWifiAuthByToken;
    }

    /**
     * Returns the device id
     * @throws IOException 
     *
     */
    public String getDeviceId() throws IOException {
    	if(mDevice == null) {
    		mDevice = DeviceFactory.getInstance();
    	}
        return mDevice.getDeviceId();
    }

    /**
     * Tells connection must be done with proxy
     */
	public void setProxyUsed(boolean a_UseProxy) {
		mProxyUsed = a_UseProxy;
	}
	
	/**
	 * 
	 * @return the proxy use
	 */
	public boolean isProxyUsed() {
		return mProxyUsed;
	}
}
