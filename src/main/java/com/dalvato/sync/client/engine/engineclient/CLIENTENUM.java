package com.dalvato.sync.client.engine.engineclient;

/**
 * Enumerations of the sync client.
 */
public class CLIENTENUM
{
  /**
   * Types of calendar entries, sent as the entry type field of an event.
   */
  public static class DatabaseTypeId
  {
    public static final int NONE = 0;
    public static final int APPOINTMENT = 1;
    public static final int ANNIVERSARY = 2;
    public static final int DAY_EVENT = 3;

    private static final String[] NAMES = {"NONE", "APPOINTMENT", "ANNIVERSARY", "DAY_EVENT"};

    public static String toString(int a_Type)
    {
      if (a_Type >= 0 && a_Type < NAMES.length)
        return NAMES[a_Type];
      return Integer.toString(a_Type);
    }

    public static int parseInt(String a_Type)
    {
      if (a_Type != null)
      {
        a_Type = a_Type.trim();
        for (int i = 0; i < NAMES.length; i++)
          if (NAMES[i].equalsIgnoreCase(a_Type))
            return i;
        try
        {
          return Integer.parseInt(a_Type);
        }
        catch (NumberFormatException e)
        {
          // unknown type
        }
      }
      return NONE;
    }
  }
}
