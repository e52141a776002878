package com.dalvato.sync.client.engine.engineclient;

import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.encryption.BlowFishTool;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>BUserInfos is a persistent object containing user infos used during synchronization
 */
public class BUserInfos extends BPersistentObject {
    /**
     * user login
     */
    private String _login;
    /**
     * user password
     */
    private String _password;
    /**
     * user msisdn
     */
    private String _msisdn;
    /**
     * platform specific parameter added to openstore method
     */
    private Object _parameter;
    /**
     * Id of the object
     */
    private final static String OBJECT_ID = "userinfos";

    /**
     * Constructor of the user informations persistence object
     *
     * @param a_Parameter platform specific parameter added to openstore method
     * @param a_Login     user login
     * @param a_Password  user password
     * @param a_Msisdn    msisdn
     */
    public BUserInfos(Object a_Parameter, String a_Login, String a_Password, String a_Msisdn) {
        // The same parameter is kept so other persistents can be opened on the same store.
        super(a_Parameter);
        _parameter = a_Parameter;
        _login = a_Login;
        _password = a_Password;
        _msisdn = a_Msisdn;
    }

    /**
     * Constructor of the user informations persistence object
     *
     * @param a_Parameter platform specific parameter added to openstore method
     */
    public BUserInfos(Object a_Parameter) {
        // Login, password and msisdn stay null until loaded or set.
        super(a_Parameter);
        _parameter = a_Parameter;
    }

    public Object getParameter() {
        return _parameter;
    }

    /**
     * Reads persistent infos from input stream
     *
     * @param a_DataInputStream InputStream to read from
     * @throws IOException when an I/O error occurs
     */
    public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("Settings user loaded"); //NOI18N
        }
        // Only login and password are persisted; the msisdn is not stored.
        _login = decodeUserInfo(a_DataInputStream.readUTF());
        _password = decodeUserInfo(a_DataInputStream.readUTF());
    }

    /**
     * Writes persistent infos to output stream
     *
     * @param a_DataOutputStream OutputStream to write to
     * @throws IOException when an I/O error occurs
     */
    public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {
        // The write order must match readInfosFromInputStream.
        a_DataOutputStream.writeUTF(encodeUserInfo(getLogin()));
        a_DataOutputStream.writeUTF(encodeUserInfo(getPassword()));
    }

    /**
     * Sets default values of persistent infos
     */
    public void setDefaultValues() {
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("setDefaultSettingsUser"); //NOI18N
        }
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
     * Sets the user login
     *
     * @param a_Login user login
     */
    public void setLogin(String a_Login) {
        String temp;
        if (a_Login == null || a_Login.length() == 0) {
            temp = ""; //NOI18N
        }
        else {
            // Surrounding whitespace is dropped, so a login of only spaces becomes empty and
            // invalid.
            temp = a_Login.trim();
        }
        if (_login == null || _login.compareTo(temp) != 0) {
            _login = temp;
            _hasChanged = true;
        }
    }

    /**
     * Returns the user login
     *
     * @return the user login
     */
    public String getLogin() {
        return _login;
    }

    /**
     * Saves persistent informations
     */
    public void save() {
        // Nothing is saved until both login and password are non-empty.
        if (_hasChanged && isValidLogin() && isValidPassword()) {
            super.save();
        }
    }

    /**
     * Sets the user password
     *
     * @param a_Password user password
     */
    public void setPassword(String a_Password) {
        String temp;
        if (a_Password == null || a_Password.length() == 0) {
            temp = ""; //NOI18N
        }
        else {
            temp = a_Password.trim();
        }
        if (_password == null || _password.compareTo(temp) != 0) {
            _password = temp;
            _hasChanged = true;
        }
    }

    /**
     * Returns the user password
     *
     * @return the user password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Sets the user msisdn
     *
     * @param a_Msisdn user msisdn
     */
    public void setMsisdn(String a_Msisdn) {
        String temp;
        if (a_Msisdn == null || a_Msisdn.length() == 0) {
            temp = ""; //NOI18N
        }
        else {
            temp = a_Msisdn.trim();
        }
        if (_msisdn == null || _msisdn.compareTo(temp) != 0) {
            _msisdn = temp;
            _hasChanged = true;
        }
    }

    /**
     * Returns the user msisdn
     *
     * @return the user msisdn
     */
    public String getMsisdn() {
        return _msisdn;
    }

    /**
     * Validate mandatory data
     *
     * @exception SyncException if error occurs during the property check (empty or blank entry).
     */
    public void validateMandatoryValues() throws SyncException {
        if (!isValidLogin()) {
            // Code 2 is for a missing login and code 3 for a missing password; the login is
            // checked first.
            throw new SyncException(2);
        }

        if (!isValidPassword()) {
            throw new SyncException(3);
        }
    }

    /**
     * Returns true if the current login is valid
     */
    public boolean isValidLogin() {
        return isValidLogin(getLogin());
    }

    /**
     * Returns true if the given login is valid
     */
    public boolean isValidLogin(String a_Login) {
        return (a_Login != null && a_Login.length() > 0);
    }

    /**
     * Returns true if the current password is valid
     */
    public boolean isValidPassword() {
        return isValidPassword(getPassword());
    }

    /**
     * Returns true if the given password is valid
     */
    public boolean isValidPassword(String a_Password) {
        return (a_Password != null && a_Password.length() > 0);
    }

    /**
     * Encodes user info
     */
    public String encodeUserInfo(String a_Info) {
        String key = AppConfig.BLOWFISH_PRIVATE_KEY;
        // Without a key this returns null, which writeUTF rejects when saving.
        return (!TextUtils.isEmpty(key)) ? BlowFishTool.encrypt(a_Info, key) : null;
    }

    /**
     * Decodes user info
     */
    public String decodeUserInfo(String a_Info) {
        String key = AppConfig.BLOWFISH_PRIVATE_KEY;
        if (!TextUtils.isEmpty(key)) {
            try {
                // A value that fails to decrypt is kept as read, so plain text stored earlier
                // still loads.
                a_Info = BlowFishTool.decrypt(a_Info, key);
            }
            catch (Exception ex) { // Not encoded
            }
        }
        else {
            // Without a key the stored value is discarded and the field becomes null.
            a_Info = null;
        }

        return a_Info;
    }
}
