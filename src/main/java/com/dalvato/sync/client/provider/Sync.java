/*
 * Holds the string constants naming a content provider's sync tables and their columns, one nested
 * class per table. Each class carries the content URI that callers pass to a resolver and the
 * column keys used in projections, selections and ContentValues. Every nested class implements
 * BaseColumns, so each also inherits the _ID and _COUNT column names. No logic runs here beyond
 * the static Uri.parse calls, made when each nested class is first loaded. Callers pair a class's
 * CONTENT_URI with that same class's column names.
 */
package com.dalvato.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Every member is static, so callers write Sync.Account.LABEL and the like without an instance;
 * DATABASEPATH below is a plain file path, unlike the content URIs in the nested classes.
 */
public class Sync {

  // Database name variables
  public static final String DATABASEPATH = "/store/PhoneBook/sync.db";

  /**
   * Synchronization Table
   * 
   */
  public static final class Account implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/account");

    // Columns names and default sort order
    public static final String DEFAULT_SORT_ORDER = "";

    public static final String LABEL = "label";
    
    public static final String TYPE = "type";

    /**
     * The constant name and the stored column differ: DEFAULT resolves to the column "selected",
     * so hand-written SQL or cursor lookups must use that string, not "default".
     */
    public static final String DEFAULT = "selected";
    
    public static final String DATABASE = "database";

    public static final String MSISDN = "msisdn";
    
    public static final String PASSWORD = "password";

    public static final String USERNAME = "username";

    /**
     * SERVER_3G maps to the column "server" while SERVER_WIFI maps to "serverWifi", so one account
     * row keeps two separate server values.
     */
    public static final String SERVER_3G = "server";

    public static final String SERVER_WIFI = "serverWifi";

    public static final String AUTO_SYNC = "autosync";

    public static final String WIFI = "wifi";
    
    public static final String ROAMING = "roaming";
    
    public static final String SYNCING = "syncing";
    
    public static final String ICON = "icon";
    
    public static final String IPARAM = "iparam";

  }

  /**
   * Synchronization Table
   * 
   */
  public static final class LastSyncInf implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/syncinf");

    // Columns names and default sort order
    public static final String DEFAULT_SORT_ORDER = "";

    /**
     * The column string "dbId" recurs as DB_ID in History, Ids and SyncLastOperation, so these
     * tables can be filtered on one shared column name.
     */
    public static final String DB_ID = "dbId";

    public static final String LAST_START_SYNC = "lastStartSync";

    public static final String LAST_END_SYNC = "lastEndSync";
  }

  /**
   * Synchronization Table
   * 
   */
  public static final class History implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/history");

    // Columns names and default sort order
    public static final String DEFAULT_SORT_ORDER = "";

    public static final String DB_ID = "dbId";

    public static final String TYPE = "type";

    public static final String DATE = "date";

    public static final String SIZE = "size";

    public static final String STATUS = "status";

    public static final String ITEM_ACTION = "itemaction";

    public static final String ITEM_NAME = "itemname";

    public static final String AUTO = "auto";

    public static final String DURATION = "duration";
  }

  public static final class DatabaseHistory implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/databasehistory");

    // Columns names and default sort order
    public static final String DEFAULT_SORT_ORDER = "";

    /**
     * SYNC_ID is "syncId", the same string as Ids.SYNCID, while DATABASE_ID is "databaseId", which
     * differs from the "dbId" column the other tables use.
     */
    public static final String SYNC_ID = "syncId";

    public static final String DATABASE_ID = "databaseId";

    /**
     * Same column string as Account.DATABASE.
     */
    public static final String DATABASE = "database";

    public static final String SYNC_MODE = "syncMode";

    public static final String FIRST = "first";

    public static final String STATUS = "status";

    /**
     * Counters come in pairs, a plain column and a _TOTAL column, for added, deleted and updated
     * items on both client and server side: twelve count columns in all.
     */
    public static final String CLIENT_ADDED = "clientAdded";

    public static final String CLIENT_ADDED_TOTAL = "clientAddedTotal";

    public static final String CLIENT_DELETED = "clientDeleted";

    public static final String CLIENT_DELETED_TOTAL = "clientDeletedTotal";

    public static final String CLIENT_UPDATED = "clientUpdated";

    public static final String CLIENT_UPDATED_TOTAL = "clientUpdatedTotal";

    public static final String SERVER_ADDED = "serverAdded";

    public static final String SERVER_ADDED_TOTAL = "serverAddedTotal";

    public static final String SERVER_DELETED = "serverDeleted";

    public static final String SERVER_DELETED_TOTAL = "serverDeletedTotal";

    public static final String SERVER_UPDATED = "serverUpdated";

    public static final String SERVER_UPDATED_TOTAL = "serverUpdatedTotal";
  }

  /**
   * Synchronization Table
   * 
   */
  public static final class Ids implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/syncids");

    // Columns names and default sort order
    public static final String DEFAULT_SORT_ORDER = "";

    /**
     * Ids declares no TABLE_NAME; its URI ends in "syncids" while its columns reuse "syncId",
     * "dbId" and "status" strings found in other tables.
     */
    public static final String SYNCID = "syncId";

    public static final String ITEMID = "itemId";

    public static final String DB_ID = "dbId";

    public static final String SYNC_DATE = "syncDate";

    public static final String STATUS = "status";

    public static final String EXTRA_LPARAM = "extraLParam";

    public static final String EXTRA_SPARAM = "extraSParam";

    public static final String HASHCODE = "hashcode";

  }

  public static final class SettingsServiceInfo implements BaseColumns {

    public static final String DEFAULT_SORT_ORDER = "";

    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/settingsserviceinfo");

    /**
     * SERVERAPPSTATUS_3G is the column "appstatus" and SERVERAPPSTATUS_WIFI is "appstatuswifi",
     * mirroring the split between Account.SERVER_3G and Account.SERVER_WIFI.
     */
    public static final String SERVERAPPSTATUS_3G = "appstatus";

    public static final String SERVERAPPSTATUS_WIFI = "appstatuswifi";
    
    public static final String DATA1 = "data1";
  }

  public static final class SyncLastOperation implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/synclastoperation");

    // Columns names and default sort order
    public static final String DEFAULT_SORT_ORDER = "";

    /**
     * TABLE_NAME equals the last segment of CONTENT_URI here, as it does in ContactRevision,
     * CridForSmapi and Autologin; the other nested classes declare no TABLE_NAME.
     */
    public static final String TABLE_NAME = "synclastoperation";

    /**
     * REMOTE_ID and LOCAL_ID use an upper-case "ID" suffix ("remoteID", "localID"), unlike
     * "itemId" and "dbId" elsewhere, so code that matches column strings exactly must copy them as
     * written.
     */
    public static final String REMOTE_ID = "remoteID";

    public static final String LOCAL_ID = "localID";

    public static final String SYNC_DATE = "syncDate";

    public static final String DB_ID = "dbId";

    public static final String CMD = "cmd";

    public static final String STORAGE_DATE = "storageDate";

    public static final String RET_CMD_CODE = "retCmdCode";

    public static final String OPERATOR_TYPE = "operatorType";

    public static final String INFO = "info";
  }

  public static final class ContactRevision implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/contactrevision");

    // Columns names and default sort order
    public static final String DEFAULT_SORT_ORDER = "";

    public static final String TABLE_NAME = "contactrevision";

    public static final String RAW_CONTACT_ID = "rawcontactid";

    public static final String REVISION = "revision";

    public static final String RAW_CONTACT_VERSION = "rawcontactversion";

  }

  public static final class CridForSmapi implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/cridforsmapi");

    // Columns names and default sort order
    public static final String DEFAULT_SORT_ORDER = "";

    public static final String TABLE_NAME = "cridforsmapi";

    public static final String CR_ID = "cr_id";

  }

  /**
   * Unlike every other nested class, Autologin is static but not final and declares no
   * DEFAULT_SORT_ORDER.
   */
  public static class Autologin implements BaseColumns {

    // URI variables
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/sync/autologin");

    // Columns names
    public static final String TABLE_NAME = "autologin";

    /**
     * AUTOLOGING_ID holds "_id", the same string as the inherited BaseColumns._ID, so either
     * constant names the row key.
     */
    public static final String AUTOLOGING_ID = "_id";

    public static final String SIM_ID = "sim_id";

    public static final String MSISDN = "msisdn";

    public static final String EMAIL = "email";

    public static final String PIN = "pin";
    
    /**
     * Column strings in this class use underscores ("sim_id", "sso_token"), unlike the camel-case
     * strings of most other tables.
     */
    public static final String SSOToken = "sso_token";
  }
}
