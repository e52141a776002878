package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.TOutputStream;

/**
 * @brief TSyncItem is an internal class of the TSyncClient implementation.
 */
public class TSyncItem
{
    /**
     * Conflict resolution : when a conflict occurs then server updates
     */
    static public final int CONFLICT_RESOLUTION_SERVER_UPDATED = 2;

    /**
     * Conflict resolution : when a conflict occurs then client updates
     */
    static public final int CONFLICT_RESOLUTION_CLIENT_UPDATED = 1;

    /**
     * Conflict resolution : when a conflict occurs then both updates
     */
    static public final int CONFLICT_RESOLUTION_BOTH_UPDATED = 0;

    /**
     * Conflict resolution : when a conflict occurs then the item is duplicated
     */
    static public final int CONFLICT_RESOLUTION_DUPLICATE = 3;

    /**
     * Conflict resolution : when a conflict occurs then do nothing. Status
     * 200.
     */
    static public final int CONFLICT_RESOLUTION_NONE = 4;

    public String Uid;                 // corresponding to client item Uid in tag Source
    public String SyncId;              // Server item LocUri id
    public String ServerId;            // Server affected Id (filled if action results)
    public String ClientParentId;      // Parent item ID on client
    public String ServerParentId;      // Parent item ID on server
    public String ClientId;            // Client item ID (filed if action results)
    public String EncodingType;        // mime type of data
    public String EncodingVersion;     // encoding version of data
    public byte[] Data;                // Item application layer data
    public long ModifDate;             // New date for the synched item

    // Conflict resolution management
    public int ConflictResolution;     // CONFLICT_RESOLUTION_xxx
    public int ConflictStatus;

    public int State;                  // item state
    public boolean Truncated;          // True if item got truncate flag

    // Databound management async
    public int Pos;                    // Offset in touple packet
    public String Display;             // test id management
    public long Offset;                // write offset
    public long Size;                  // totalsize
    public Object Item_Data;           // util
    public TOutputStream Output;       // write output
    public IEncoderWriter Writer;      // encoder writer

    public boolean FieldLevel; // Field level replace
    public boolean Folder; // Is folder item
    public boolean UpdateClientItem; // Commit on client

    /**
     * Set the conflict status for a comparison result for the server
     * @param a_ComparisonConflict Comparison result in case of conflict
     */
    public void setConflictStatus(int a_ComparisonConflict)
    {
        // ConflictStatus holds the SyncML status code to report
        switch (a_ComparisonConflict)
        {
        // Comparison results 0 and 7 both mean nothing to apply, so the item is reported with
        // status 200.
        case 0:
        case 7:
        {
            ConflictResolution = CONFLICT_RESOLUTION_NONE;
            ConflictStatus = 200;
            break;
        }
        case 1:
        {
            ConflictResolution = CONFLICT_RESOLUTION_SERVER_UPDATED;
            ConflictStatus = 208;
            break;
        }
        case 2:
        {
            ConflictResolution = CONFLICT_RESOLUTION_CLIENT_UPDATED;
            ConflictStatus = 419;
            break;
        }
        case 3:
        {
            ConflictResolution = CONFLICT_RESOLUTION_BOTH_UPDATED;
            ConflictStatus = 207;
            break;
        }
        // Results 4 and 5 report the same status 207 as result 3, but each names a single side as
        // the winner.
        case 4:
        {
            ConflictResolution = CONFLICT_RESOLUTION_CLIENT_UPDATED;
            ConflictStatus = 207;
            break;
        }
        case 5:
        {
            ConflictResolution = CONFLICT_RESOLUTION_SERVER_UPDATED;
            ConflictStatus = 207;
            break;
        }
        case 6:
        {
            ConflictResolution = CONFLICT_RESOLUTION_DUPLICATE;
            ConflictStatus = 209;
            break;
        }
        // Unknown comparison results leave ConflictResolution and ConflictStatus as they were, so
        // stale values from an earlier call survive.
        default:
            break;
        }
    }

    /**
     * Server matching result for a given item
     * @param a_ComparisonConflict Comparison conflict for this server
     * @param a_SyncItem Server item found
     */
    public void match(int a_ComparisonConflict, TSyncItem a_SyncItem)
    {
        setConflictStatus(a_ComparisonConflict);
        // The matched item's ClientId becomes this item's SyncId, so a_SyncItem must not be null.
        SyncId = a_SyncItem.ClientId;// item from query update
    }

    /**
     * Set the Id to use to send item to client
     */
    public void setIdForClient()
    {
        // Order matters: ServerId must take ClientId before ClientId is overwritten with SyncId.
        ServerId = ClientId;
        ClientId = SyncId;
    }

    /**
     * Set item Id for a use in package to send to server
     */
    public void setIdForServer()
    {
        // ClientId is cleared after being copied, so calling this twice leaves SyncId null.
        SyncId = ClientId;
        ClientId = null;
    }
}
