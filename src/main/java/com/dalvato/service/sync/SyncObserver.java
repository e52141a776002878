package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;

import java.util.LinkedList;

/**
 * The SyncObserver class used to send sync events to the Activity
 * 
 */
public class SyncObserver extends BroadcastReceiver implements ISyncObserver {
    public static final String MESSAGE_DATABASE_ID = "DatabaseId";
    public static final String MESSAGE_ITEMS_COUNT = "ItemsCount";
    public static final String MESSAGE_ITEM_CURRENT = "ItemCurrent";
    public static final String MESSAGE_ITEM_NAME = "ItemName";
    public static final String MESSAGE_SIZE_CURRENT = "SizeCurrent";
    public static final String MESSAGE_SIZE_TOTAL = "SizeTotal";
    public static final String MESSAGE_SYNC_ERROR = "SyncError";
    public static final String MESSAGE_SYNC_STATUS = "SyncStatus";
    public static final String MESSAGE_SYNC_STEP = "SyncStep";

    /**
     * Class name for debug
     */
    private static final String TAG = SyncObserver.class.getName() + " - ";

    /**
     * 0, Unknown sync type
     */
    public static final int SYNC_TYPE_UNKNOWN = 0;

    /**
     * 1, Backup sync type
     */
    public static final int SYNC_TYPE_BACKUP = 1;

    /**
     * 2, Restore sync type
     */
    public static final int SYNC_TYPE_RESTORE = 2;

    /**
     * 3, Two-way sync type
     */
    public static final int SYNC_TYPE_2WAY = 3;

    // ///////////////////////////////////////////////////////////////////////////
    // Private data
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Context
     */
    private Context mContext;

    /**
     * Registered flag
     */
    private boolean isRegistered = false;

    /**
     * Listener
     */
    private Handler mSyncEventHandler;

    /**
     * Contact count
     */
    private int mContactCount;

    /**
     * Last messages
     */
    private LinkedList mLastMessages;

    /**
     * Type of the current Sync
     */
    private int mSyncType;

    // ///////////////////////////////////////////////////////////////////////////
    // Constructor/destructor
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Contructor
     * 
     * @param a_Context The context
     */
    public SyncObserver(Context a_Context) {
        mContext = a_Context;
        mLastMessages = new LinkedList();
        mSyncType = SYNC_TYPE_UNKNOWN;

        // Setup intent filter
        IntentFilter l_IntentFilter = new IntentFilter("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated");
        l_IntentFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstate");
        l_IntentFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart");
        mContext.registerReceiver(this, l_IntentFilter, AppConfig.PERMISSION_BROADCAST, null);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // BroadcastReceiver's method to be override
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Module receiver
     */
    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        String l_LogInfo = "";
        boolean l_SendMessage = true;
        Bundle l_Data = new Bundle();

        if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstate")) {
            // Parse the state
            int l_State = a_Intent.getIntExtra("syncstate", -1);
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive SYNC_STATE : " + l_State);
            }

            switch (l_State) {

            // Operation
                case 0:
                    l_LogInfo = mContext.getString(R.string.sync_intializing);
                    break;

                case 1:
                    l_LogInfo = mContext.getString(R.string.sync_connecting);
                    break;

                case 2:
                    l_LogInfo = mContext.getString(R.string.sync_authenticating);
                    break;

                case 4:
                    l_Data.putCharSequence(MESSAGE_ITEM_NAME, a_Intent
                            .getStringExtra("itemname"));
                    l_Data.putLong(MESSAGE_SIZE_TOTAL, a_Intent
                            .getLongExtra("size", 0L));
                    l_Data.putLong(MESSAGE_SIZE_CURRENT, a_Intent.getLongExtra(
                            "currentsize", 0L));
                    l_Data.putInt(MESSAGE_ITEMS_COUNT, mContactCount);
                    l_Data.putLong(MESSAGE_ITEM_CURRENT, a_Intent.getLongExtra(
                            "currentitem", 0L));
                    l_LogInfo = mContext.getString(R.string.sync_send_item);
                    break;

                case 5:
                    l_Data.putCharSequence(MESSAGE_ITEM_NAME, a_Intent
                            .getStringExtra("itemname"));
                    l_Data.putLong(MESSAGE_SIZE_TOTAL, a_Intent
                            .getLongExtra("size", 0L));
                    l_Data.putLong(MESSAGE_SIZE_CURRENT, a_Intent.getLongExtra(
                            "currentsize", 0L));
                    l_Data.putInt(MESSAGE_ITEMS_COUNT, mContactCount);
                    l_Data.putLong(MESSAGE_ITEM_CURRENT, a_Intent.getLongExtra(
                            "currentitem", 0L));
                    l_LogInfo = mContext.getString(R.string.sync_receive_item);
                    break;

                case 6:
                    if (mSyncType == SYNC_TYPE_RESTORE) {
                        l_LogInfo = mContext.getString(R.string.sync_sync_suspending);
                    } else if (mSyncType == SYNC_TYPE_BACKUP) {
                        l_LogInfo = mContext.getString(R.string.sync_sync_suspending);
                    } else {
                        l_LogInfo = mContext.getString(R.string.sync_sync_suspending);
                    }
                    break;

                case 7:
                    l_LogInfo = mContext.getString(R.string.sync_suspended);
                    break;

                case 14:
                    l_LogInfo = mContext.getString(R.string.sync_finalizing);
                    break;

                case 11:
                case 18:
                    l_LogInfo = mContext.getString(R.string.sync_checking_differences);
                    break;

                case 12:
                    mContactCount = (int) a_Intent.getLongExtra("itemcount", 0L);
                    if (mContactCount == 0) {
                        return;
                    }
                    l_Data.putInt(MESSAGE_ITEMS_COUNT, mContactCount);
                    l_Data.putInt(MESSAGE_DATABASE_ID, (int) a_Intent.getLongExtra(
                            "databaseid", 0L));
                    l_Data.putLong(MESSAGE_SIZE_TOTAL, a_Intent
                            .getLongExtra("size", 0L));
                    l_LogInfo = mContext.getString(R.string.sync_send_item);
                    break;

                case 13:
                    mContactCount = (int) a_Intent.getLongExtra("itemcount", 0L);
                    if (mContactCount == 0) {
                        return;
                    }
                    l_Data.putInt(MESSAGE_ITEMS_COUNT, mContactCount);
                    l_Data.putInt(MESSAGE_DATABASE_ID, (int) a_Intent.getLongExtra(
                            "databaseid", 0L));
                    l_Data.putLong(MESSAGE_SIZE_TOTAL, a_Intent
                            .getLongExtra("size", 0L));
                    l_LogInfo = mContext.getString(R.string.sync_receive_item);
                    break;

                default:
                    l_SendMessage = false;
                    break;
            }

        } else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated")) {
            // Parse the Sync termination state
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "Sync terminated");
            }
            l_Data.putBoolean(MESSAGE_SYNC_STATUS, a_Intent.getBooleanExtra(
                    "syncok", true));
            l_Data.putInt(MESSAGE_SYNC_ERROR, a_Intent.getIntExtra(
                    "syncretcode", 0));
            l_LogInfo = mContext.getString(R.string.sync_terminated);
        }
        // Added to display Address Book Error Msgs
        else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart")) {
            // Parse the Sync not started state
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "Sync can not start");
            }
            // Distinct Error Msgs (To avoid display of File Read permission Error Msgs)
            int l_Error = a_Intent.getIntExtra("syncretcode", 0);
            l_Data.putInt(MESSAGE_SYNC_ERROR, l_Error);
            if (l_Error != 8219) {
                l_Data.putBoolean(MESSAGE_SYNC_STATUS, false);// use to indicate that state is not a successful launched
            }
        }

        else {
            l_SendMessage = false;
        }

        if (l_SendMessage) {
            l_Data.putString(MESSAGE_SYNC_STEP, l_LogInfo);

            Message l_Msg = new Message();
            l_Msg.setData(l_Data);
            sendMessage(l_Msg);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ISyncObserver implementation
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public void registerSyncListener(Handler handler) {
        this.registerSyncListener(handler, true);
    }

    public void registerSyncListener(Handler handler, boolean getOldData) {
        registerSyncListener(handler, getOldData, SYNC_TYPE_UNKNOWN);
    }

    /**
     * register the sync listeners
     * 
     * @param handler The Handler
     * @param getOldData If the old messages must be sent too
     * @param a_SyncType The sync type (see SYNC_TYPE_...)
     */
    @Override
    public void registerSyncListener(Handler handler, boolean getOldData, int a_SyncType) {
        this.registerSyncListener(handler, getOldData, false, a_SyncType);
    }

    public void registerSyncListener(Handler handler, boolean getOldData, boolean a_GetLastData) {
        this.registerSyncListener(handler, getOldData, a_GetLastData, SYNC_TYPE_UNKNOWN);
    }

    /**
     * register the sync listeners
     * 
     * @param handler The Handler
     * @param getOldData If the old messages must be sent too
     * @param a_GetLastData If only the last message must be sent
     * @param a_SyncType The sync type (see SYNC_TYPE_...)
     */
    public void registerSyncListener(Handler handler, boolean getOldData, boolean a_GetLastData, int a_SyncType) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerSyncListener");
        }

        // Test if the Handler is valid and not yet used
        if ((handler != null) && (isRegistered == false)) {
            // Save the handler
            mSyncEventHandler = handler;
            isRegistered = true;

            // Send old Message to the handler if needed
            if (getOldData == true) {
                // Traverse all the old messages and send them to the handler
                for (;;) {
                    // Get the first message
                    Message l_Msg = (Message) mLastMessages.poll();

                    // If it's null (End of List) then exit the loop
                    if (l_Msg == null) {
                        break;
                    }

                    // Otherwhite send the message to the handler
                    mSyncEventHandler.sendMessage(l_Msg);
                }

            } else {
                // Send only the last sync message
                if (a_GetLastData && mLastMessages.size() > 0) {
                    Message l_Msg = (Message) mLastMessages.getLast();
                    if (l_Msg != null) {
                        mSyncEventHandler.sendMessage(l_Msg);
                    }
                }
                // reset the messages
                mLastMessages.clear();
            }

            // Save the sync type
            mSyncType = a_SyncType;

        } else {
            Log.e("VODAFONEBACKUP", TAG + "registerSyncListener handler == null");
        }
    }

    /*
     * Remove the sync listener
     */
    @Override
    public void unregisterSyncListener() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterSyncListener");
        }

        // Reset the value
        mSyncEventHandler = null;
        isRegistered = false;
        mSyncType = SYNC_TYPE_UNKNOWN;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // private method
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Send a message to the original service sending the messages
     * 
     * @param a_Message The message to send
     */
    private void sendMessage(Message a_Message) {
        // Add the message in the queu
        mLastMessages.add(a_Message);

        // Try to send the message
        if (mSyncEventHandler != null) {
            if (mSyncEventHandler.sendMessage(a_Message)) {
                // The message is sent, we can remove it from the list
                mLastMessages.removeLast();
            }
        }
    }

}
