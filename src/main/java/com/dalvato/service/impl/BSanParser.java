/*
 * Parses a byte array into the public fields of a BSanParser, reporting problems through Error
 * rather than by throwing. parse skips a header when the first two bytes are 1 and 6, copies the
 * next 16 bytes into Digest and the rest into Notification, then reads version, UI mode,
 * initiator, session id, server identifier and the sync entries from fixed byte and bit positions
 * in Notification. When the notification lists no syncs, one two-way entry is built from the given
 * SyncManager share object or, if that is null, from the BConnectorFactory default for contacts.
 */
package com.dalvato.service.impl;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.MD5;

import java.io.UnsupportedEncodingException;

public class BSanParser {
	
	/**
	 * Constants.
	 */
	private static final String TAG = "BSanParser - ";
	
	/** SyncManger object. */
	private SyncManager.SyncShareObject mSyncManager;

	public byte[] Notification;
    public byte[] Digest;
    public byte[] NotificationDigest;
    public byte[] DigestData;
    public int Version;
    public int UiMode;
    public int Initiator; 
    public int SessionId;
    public String ServerIdentifier;
    public int NumSync;
    public TSyncParam[] SyncParams;
    /**
     * Holds one of the SMS_ERR_ codes after parse; when it is not SMS_ERR_NONE, fields that parse
     * did not reach keep values from any earlier call.
     */
    public int Error;

    public static final int SMS_ERR_NONE = 0;
    public static final int SMS_ERR_BAD_SIZE = 1;
    public static final int SMS_ERR_EXTRACTING = 2;
    public static final int SMS_ERR_BAD_SAN_VERSION = 3;

	/**
	 * UiMode is taken from bits 4 and 5 of Notification[1], so after parse it always falls in
	 * 0..3, the range of these values.
	 */
	public static final int UI_MODE_NOT_SPECIFIED = 0;
	public static final int UI_MODE_BACKGROUND = 1;
	public static final int UI_MODE_INFORMATIVE = 2;
	public static final int UI_MODE_USER_INTERACTION = 3; 

	/**
	 * Initiator is bit 3 of Notification[1], so after parse it is 0 or 1, the values of USER and
	 * SERVER.
	 */
	public static final int USER = 0;
	public static final int SERVER = 1;

	
    /**
     * One entry per listed sync; ContentType stays null in the default entry built when the count
     * is zero.
     */
    public class TSyncParam
    {
      public int SyncMode;
	  public String ContentType;
	  public String ServerUri;
    };



    /**
     * a_Data must be non-null because its length is read at once; a_SyncManager may be null.
     */
    public void parse(SyncManager.SyncShareObject a_SyncManager, byte[] a_Data)
    {
    
		// Only these two fields are reset, so Error stays 0 (SMS_ERR_NONE) unless a check below
		// sets it.
		Error = 0;
		NumSync = 0;
    	mSyncManager = a_SyncManager;

        // Check for minimum SAN length, WSP part = 3, 
        // if 1.2 SAN then min length = 16 (MD5) + 6 (smallest header)
        if(AppConfig.DEBUG)
        	Log.v("VODAFONEBACKUP_SRV", TAG + "data length = " + a_Data.length);

        if (a_Data.length < 25)
        {   
			if(AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "Invalid SAN 1.2 length " + a_Data.length);
            Error = SMS_ERR_BAD_SIZE;
            return;
        }       
        int wspLength = 0;
        
        // This is a 1.2 version of SAN, so WSP part is fixed value
        Byte wspTid = new Byte("1");
        Byte wspPDUType = new Byte("6");
        // The header length is taken from byte 2 only when bytes 0 and 1 are exactly 1 and 6;
        // otherwise wspLength stays 0 and the digest starts at byte 0.
        if ((wspTid.compareTo(a_Data[0]) == 0) && (wspPDUType.compareTo(a_Data[1]) == 0))      
        {       
        	Byte b = new Byte(a_Data[2]);;
        	// Byte.intValue is signed: a byte of 5 gives wspLength 8 (digest at bytes 8 to 23,
        	// notification from 24), while 0x80 gives -125, which the next check rejects.
        	wspLength = b.intValue() + 3;
        }
      
        if(AppConfig.DEBUG)
        	Log.v("VODAFONEBACKUP_SRV", TAG + "wsp length = " + wspLength);
        // Digest
        int DigestStart = wspLength;
        int DigestLen = 16;
        int NotificationStart = wspLength + 16;       

        // Guarantees at least 8 notification bytes, enough for the fixed reads of Notification[0]
        // through Notification[7].
        if (wspLength < 0 || a_Data.length - DigestLen - wspLength < 8)
        {
			if(AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "Invalid SAN wsp length " + wspLength);
            Error = SMS_ERR_BAD_SIZE;
            return;
        }
        
        Digest = new byte[16];
        System.arraycopy(a_Data, DigestStart, Digest, 0, DigestLen);
        
        // Notification takes every byte after the digest; 40 input bytes with wspLength 8 give 16
        // bytes.
        Notification = new byte[a_Data.length - DigestLen - wspLength];
        System.arraycopy(a_Data, NotificationStart, Notification, 0, Notification.length);
        
        NotificationDigest = new byte[a_Data.length - DigestLen - wspLength];
        System.arraycopy(a_Data, NotificationStart, NotificationDigest, 0, Notification.length);
        
        new MD5(NotificationDigest);
        {
            
            Version = ((Notification[0]) << 2) | (Notification[1] & 0xC0);
            if(AppConfig.DEBUG)
            	Log.v("VODAFONEBACKUP_SRV", TAG + "Version = "
                        + Version);       

            // Only a Version of 12 is accepted; anything else stops parsing with
            // SMS_ERR_BAD_SAN_VERSION.
            if (Version != 12) {
				if(AppConfig.DEBUG)
					Log.v("VODAFONEBACKUP_SRV", TAG + "Invalid SAN version not equals 1.2");
                Error = SMS_ERR_BAD_SAN_VERSION;
                return;
            }
            UiMode = (Notification[1] >> 4) & 0x03;  
			if(AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "Ui mode = " + UiMode);			

            // The SessionId read next joins Notification[5] and Notification[6] big-endian, each
            // masked to unsigned, so bytes 0x01 and 0x02 give 258.
            Initiator = (Notification[1] >> 3) & 0x01;
			if(AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "Initiator = " + Initiator);
   
            // Mandatory field
            SessionId = (Notification[5] & 0xFF) << 8 | Notification[6] & 0xFF;
			if(AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "SessionId = " + SessionId);   

            // Mandatory field
            int serverIdentiferLength = Notification[7];           
			if(AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "Server identifier length = "
                        + serverIdentiferLength);            

            // The length byte is signed, so values from 0x80 up are negative and rejected; 9 +
            // length must fit because the byte at 8 + length is read for the sync count.
            if (serverIdentiferLength < 0
                    || 9 + serverIdentiferLength > Notification.length) {
                Error = SMS_ERR_EXTRACTING;
                return;
            }

            try {
                ServerIdentifier = new String(Notification, 8,
                        serverIdentiferLength, "US-ASCII");            
				if(AppConfig.DEBUG)
					Log.v("VODAFONEBACKUP_SRV", TAG + "Server identifier = "
							+ ServerIdentifier);


                // The count is the high nibble of the byte after the identifier, so 0x20 gives 2
                // and at most 15 entries are read.
                NumSync = ((Notification[8 + serverIdentiferLength] >> 4) & 0x0F);
 
				if(AppConfig.DEBUG)
					Log.v("VODAFONEBACKUP_SRV", TAG + "Num sync = " + NumSync);
				
                if (NumSync == 0) {       
					if(AppConfig.DEBUG)
						Log.v("VODAFONEBACKUP_SRV",
								TAG + "NumSyncs is 0 we start a TWO_WAY_SYNC");

                    // A zero count becomes one two-way entry, so NumSync is at least 1 whenever
                    // Error is SMS_ERR_NONE.
                    NumSync = 1;
                    
                    SyncParams = new TSyncParam[1];
                    SyncParams[0] = new TSyncParam();
                    SyncParams[0].SyncMode = PARSERENUM.SyncMode.TWO_WAY_BY_SERVER;
                    if (null != mSyncManager)
                    	SyncParams[0].ServerUri = mSyncManager.getDBNameEx(BConnectorFactory.CONTACT);
                    else{
						if(AppConfig.DEBUG)
							Log.e("VODAFONEBACKUP_SRV", TAG + "Num sync = mSyncManager NULL");
						SyncParams[0].ServerUri = BConnectorFactory.getVoxDefaultDataBaseName(BConnectorFactory.CONTACT);
                    }
                }
                else{
	                SyncParams = new TSyncParam[NumSync];
	                int offset = 0;
	                for (int i = 0; i < NumSync; i++) {
	                    // Each entry starts at 8 + identifier length + offset; its byte 1 holds
	                    // the mode nibble, bytes 2 to 4 the content type, byte 5 the URI length
	                    // and byte 6 onward the URI.
	                    int previousPart = 8 + serverIdentiferLength + offset;
	                    if (previousPart + 6 > Notification.length) {
	                        Error = SMS_ERR_EXTRACTING;
	                        return;
	                    }
	                    SyncParams[i] = new TSyncParam();
	                    // The high nibble is added to 200, so a mode byte of 0x60 yields 206.
	                    SyncParams[i].SyncMode = 200
	                            + ((Notification[previousPart + 1] >> 4) & 0x0F);
	                    
	                    if(AppConfig.DEBUG)
		                    Log.v("VODAFONEBACKUP_SRV", TAG + "Sync type = "
		                            + SyncParams[i].SyncMode);
	
	                    SyncParams[i].ContentType = new String(Notification,
	                            previousPart + 2, 3, "US-ASCII");
	                    if(AppConfig.DEBUG)
		                    Log.v("VODAFONEBACKUP_SRV", TAG + "Content type = "
		                            + SyncParams[i].ContentType);                    
	                    
	                    int serverUriLength = Notification[previousPart + 5];
	                    if(AppConfig.DEBUG)
		                    Log.v("VODAFONEBACKUP_SRV", TAG + "Server uri length = "
		                            + serverUriLength);

	                    // As with the identifier, a negative or overrunning URI length stops
	                    // parsing with SMS_ERR_EXTRACTING, leaving later SyncParams entries null.
	                    if (serverUriLength < 0
	                            || previousPart + 6 + serverUriLength > Notification.length) {
	                        Error = SMS_ERR_EXTRACTING;
	                        return;
	                    }
	                    
	                    SyncParams[i].ServerUri = new String(Notification,
	                            previousPart + 6, serverUriLength, "US-ASCII");
	                    if(AppConfig.DEBUG)
		                    Log.v("VODAFONEBACKUP_SRV", TAG + "Server uri = "
		                            + SyncParams[i].ServerUri);
	                    
	                    // Advances by the URI length plus 5 to find the next entry.
	                    offset += serverUriLength + 5;
	                }
                }
            } catch (UnsupportedEncodingException e) {
				if(AppConfig.DEBUG)
                    BSyncDBLogger.error(TAG + "UnsupportedEncodingException ", e);
                // US-ASCII is a charset every Java platform must support, so this branch is not
                // expected to run.
                Error = SMS_ERR_EXTRACTING;        
            }
}
    }
}
