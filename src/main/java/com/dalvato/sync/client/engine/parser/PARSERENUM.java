package com.dalvato.sync.client.engine.parser;

/**
 * Enumerations of the SyncML parser: sync modes (alert codes) and command ids.
 */
public class PARSERENUM
{
  /**
   * Sync modes, as SyncML alert codes.
   */
  public static class SyncMode
  {
    public static final int TWO_WAY = 200;
    public static final int SLOW_SYNC = 201;
    public static final int ONE_WAY_FROM_CLIENT = 202;
    public static final int REFRESH_FROM_CLIENT = 203;
    public static final int ONE_WAY_FROM_SERVER = 204;
    public static final int REFRESH_FROM_SERVER = 205;
    public static final int TWO_WAY_BY_SERVER = 206;
    public static final int ONE_WAY_FROM_CLIENT_BY_SERVER = 207;
    public static final int REFRESH_FROM_CLIENT_BY_SERVER = 208;
    public static final int ONE_WAY_FROM_SERVER_BY_SERVER = 209;
    public static final int REFRESH_FROM_SERVER_BY_SERVER = 210;

    /**
     * Modes exchanging all the data, with no last anchor: slow sync and the refreshes.
     */
    public static boolean isSlowMode(int a_Mode)
    {
      switch (a_Mode)
      {
      case SLOW_SYNC:
      case REFRESH_FROM_CLIENT:
      case REFRESH_FROM_SERVER:
      case REFRESH_FROM_CLIENT_BY_SERVER:
      case REFRESH_FROM_SERVER_BY_SERVER:
        return true;
      default:
        return false;
      }
    }

    /**
     * The slow form of a mode: two-way gives slow sync, one-way gives the refresh in the same
     * direction. Slow and other modes are returned unchanged.
     */
    public static int toSlowSync(int a_Mode)
    {
      switch (a_Mode)
      {
      case TWO_WAY:
      case TWO_WAY_BY_SERVER:
        return SLOW_SYNC;
      case ONE_WAY_FROM_CLIENT:
        return REFRESH_FROM_CLIENT;
      case ONE_WAY_FROM_SERVER:
        return REFRESH_FROM_SERVER;
      case ONE_WAY_FROM_CLIENT_BY_SERVER:
        return REFRESH_FROM_CLIENT_BY_SERVER;
      case ONE_WAY_FROM_SERVER_BY_SERVER:
        return REFRESH_FROM_SERVER_BY_SERVER;
      default:
        return a_Mode;
      }
    }

    /**
     * Modes where only the client sends data (backup).
     */
    public static boolean isExportMode(int a_Mode)
    {
      switch (a_Mode)
      {
      case ONE_WAY_FROM_CLIENT:
      case REFRESH_FROM_CLIENT:
      case ONE_WAY_FROM_CLIENT_BY_SERVER:
      case REFRESH_FROM_CLIENT_BY_SERVER:
        return true;
      default:
        return false;
      }
    }

    /**
     * Modes where only the server sends data (restore).
     */
    public static boolean isImportMode(int a_Mode)
    {
      switch (a_Mode)
      {
      case ONE_WAY_FROM_SERVER:
      case REFRESH_FROM_SERVER:
      case ONE_WAY_FROM_SERVER_BY_SERVER:
      case REFRESH_FROM_SERVER_BY_SERVER:
        return true;
      default:
        return false;
      }
    }
  }

  /**
   * Command ids, as set in TSyncCmd.Cmd and TStatus.Cmd, and their SyncML names.
   */
  public static class SyncCmd
  {
    public static final int UNKNOWN = 0;
    public static final int ALERT = 1;
    public static final int SYNC = 2;
    public static final int DELETE = 3;
    public static final int REPLACE = 4;
    public static final int MAP = 5;
    public static final int PUT = 6;
    public static final int GET = 7;
    public static final int ADD = 8;
    public static final int RESULTS = 9;
    public static final int SYNCHDR = 10;
    public static final int COPY = 11;
    public static final int EXEC = 12;
    public static final int SEARCH = 13;
    public static final int MOVE = 14;
    public static final int ATOMIC = 15;
    public static final int SEQUENCE = 16;

    private static final String[] NAMES = {
      null, "Alert", "Sync", "Delete", "Replace", "Map", "Put", "Get", "Add", "Results",
      "SyncHdr", "Copy", "Exec", "Search", "Move", "Atomic", "Sequence"
    };

    public static String toString(int a_Cmd)
    {
      if (a_Cmd > 0 && a_Cmd < NAMES.length)
        return NAMES[a_Cmd];
      return null;
    }

    public static int parseInt(String a_Cmd)
    {
      if (a_Cmd != null)
      {
        a_Cmd = a_Cmd.trim();
        for (int i = 1; i < NAMES.length; i++)
          if (NAMES[i].equalsIgnoreCase(a_Cmd))
            return i;
      }
      return UNKNOWN;
    }
  }
}
