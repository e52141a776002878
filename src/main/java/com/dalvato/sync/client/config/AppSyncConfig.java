/*
 * Holds sync settings. Three static values are shared across the process: the supported mode
 * codes, a max GUID size starting at 0, and a session validity of 30 × 60 × 1000 = 1,800,000 ms.
 * The last two are not final, so they can be reassigned.
 */
package com.dalvato.sync.client.config;

public class AppSyncConfig {

    /**
     * SyncML supported modes
     */
    public  static final int[] SYNC_SUPPORTED_MODES = new int[] {
        1,
        2,
        7,
    };

    /**
     * SyncML max GUID SIZE
     */
    public static int SYNC_MAX_GUIDSIZE = 0;

    /**
     * JSESSIONID_VALIDITY
     */
    public static int JSESSIONID_VALIDITY = 30 * 60 * 1000; // 30 minutes
    /**
     * None of the instance fields has an initialiser, so each new instance holds 0, false or null
     * until a caller assigns it.
     */
    public int CONNECTION_TIME_OUT;
    public int DBS_SYNCED;
    public String DBS_AUTO_SYNCED;
    public long MAX_FILE_SIZE;
    public String[] EXT_PHOTO;
    public String[] EXT_VIDEO;
    public String[] EXT_MUSIC;
    public boolean AUTH_MD5;
    public int DBS;
    public String VERSION;
    public String LANGUAGE;
    public boolean BACKUP_MODE;
    public boolean ADD_MSG_ID_PARAMETER;
    public String PRODUCT_NAME;
    public int ADAPTATIVE_DELAY;
    public int ADAPTATIVE_MAX_MSG_SIZE;
    public boolean SYNCML_LIGHT;
    public String MSISDN;
    public boolean KEEP_ALIVE;
    public boolean NO_DEVINF;
    public boolean SITE_MINDER_AUTH;
}
