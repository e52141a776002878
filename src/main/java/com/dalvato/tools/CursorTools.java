package com.dalvato.tools;

import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Cursor utilities
 */
public class CursorTools {

  /** Logging tag **/
  private static final String TAG = "CursorTools - ";

  /**
   * Move to first position, closing the cursor if it is invalid
   * 
   * @param a_Cursor
   * @return boolean true if ok false if cursor is invalid
   */
  public static boolean checkCursor(Cursor a_Cursor) {
    boolean ret = true;

    // Callers must not use or close the cursor when this returns false for a non-null cursor,
    // because it is already closed.
    if (a_Cursor == null) {
      ret = false;
      if (AppConfig.DEBUG) {
        Log.e("CONTACTVAULT", TAG + "invalid cursor: ");
      }
    } else {
      if (a_Cursor.getCount() > 0) {
        // On success the cursor stays open and on the first row; closing it is the caller's job.
        if (!a_Cursor.moveToFirst()) {
          ret = false;
          if (AppConfig.DEBUG) {
            Log.e("CONTACTVAULT", TAG + "invalid cursor: ");
          }
          a_Cursor.close();
        }
      } else {
        ret = false;
        if (AppConfig.DEBUG) {
          Log.e("CONTACTVAULT", TAG + "invalid uri: ");
        }
        a_Cursor.close();
      }
    }

    return ret;
  }

  /**
   * Move to first position and retrieve the first int value of the cursor and close it
   * 
   * @param a_Cursor
   * @param a_ColumnIndex
   *          the column from where the int will be retrieve
   * @return int the first int value of the cursor or -1 if not found
   */
  public static int getFirstIntAndClose(Cursor a_Cursor, int a_ColumnIndex) {
    // -1 doubles as the not-found value, so a stored -1 cannot be told apart from an empty cursor
    // or null column.
    int result = -1;

    // Only this getter accepts a null cursor; the long, blob and string versions throw
    // NullPointerException on null.
    if (a_Cursor == null) {
      if (AppConfig.DEBUG) {
        Log.e("CONTACTVAULT", TAG + "invalid cursor: ");
      }
    } else {
      try {
        if (a_Cursor.moveToFirst()) {
          if (!a_Cursor.isNull(a_ColumnIndex)) {
            result = a_Cursor.getInt(a_ColumnIndex);
          }
        }
      } finally {
        // Always closed, even when moveToFirst or the read throws.
        a_Cursor.close();
      }
    }

    return result;
  }

  /**
   * Move to first position and retrieve the first long value of the cursor and close it
   * 
   * @param a_Cursor
   * @param a_ColumnIndex
   *          the column from where the long will be retrieve
   * @return long the first long value of the cursor or -1 if not found
   */
  public static long getFirstLongAndClose(Cursor a_Cursor, int a_ColumnIndex) {
    // As with the int version, -1 means empty cursor or null column as well as a stored -1.
    long result = -1;

    try {
      if (a_Cursor.moveToFirst()) {
        if (!a_Cursor.isNull(a_ColumnIndex)) {
          result = a_Cursor.getLong(a_ColumnIndex);
        }
      }
    } finally {
      // Make sure cursor is closed
      a_Cursor.close();
    }

    return result;
  }

  /**
   * Move to first position and retrieve the first byte[] value of the cursor and close it
   * 
   * @param a_Cursor
   * @param a_ColumnIndex
   *          the column from where the byte[] will be retrieve
   * @return byte[] the first byte[] value of the cursor or null if not found
   */
  public static byte[] getFirstBlobAndClose(Cursor a_Cursor, int a_ColumnIndex) {
    byte[] result = null;
    try {
      if (a_Cursor.moveToFirst()) {
        if (!a_Cursor.isNull(a_ColumnIndex)) {
          result = a_Cursor.getBlob(a_ColumnIndex);
        }
      }
    } finally {
      // Make sure cursor is closed
      a_Cursor.close();
    }

    return result;
  }

  /**
   * Move to first position and retrieve the first string value of the cursor and close it
   * 
   * @param a_Cursor
   * @param a_ColumnIndex
   *          the column from where the string will be retrieve
   * @return String the first string value of the cursor or null if not found
   */
  public static String getFirstStringAndClose(Cursor a_Cursor, int a_ColumnIndex) {
    String l_Result = null;
    try {
      if (a_Cursor.moveToFirst()) {
        if (!a_Cursor.isNull(a_ColumnIndex)) {
          l_Result = a_Cursor.getString(a_ColumnIndex);
        }
      }
    } finally {
      // Make sure cursor is closed
      a_Cursor.close();
    }

    return l_Result;
  }

  /**
   * Retrieve value or the default value
   * 
   * @param a_Cursor
   * @param a_FieldIndex
   *          the column from where the long will be retrieve
   * @param a_Default
   *          the default value if the field is null
   * @return long the long value or the default value if the column is null
   */
  public static long getLong(Cursor a_Cursor, int a_FieldIndex, long a_Default) {
    long ret = a_Default;
    // Reads the current row without moving the cursor; the caller must have positioned it.
    if (!a_Cursor.isNull(a_FieldIndex)) {
      ret = a_Cursor.getLong(a_FieldIndex);
    }
    return ret;
  }

  /**
   * Retrieve value or the default value
   * 
   * @param a_Cursor
   * @param a_FieldIndex
   *          the column from where the int will be retrieve
   * @param a_Default
   *          the default value if the field is null
   * @return int the int value or the default value if the column is null
   */
  public static int getInt(Cursor a_Cursor, int a_FieldIndex, int a_Default) {
    int ret = a_Default;
    if (!a_Cursor.isNull(a_FieldIndex)) {
      ret = a_Cursor.getInt(a_FieldIndex);
    }
    return ret;
  }
}
