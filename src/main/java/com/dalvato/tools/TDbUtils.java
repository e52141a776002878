package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Database utils.
 */
public class TDbUtils
{
  // Methodes
  // ////////
  /**
   * Update a row using the row at the current position of the cursor
   * if specified otherwise update all rows.
   * 
   * @param a_ContentResolver Which {@link ContentResolver} to update.
   * @param a_Uri Uri to use to query.
   * @param a_Cursor Which cursor to use to compute the uri, can be null.
   * @param a_Values The values to use for updating.
   */
  public static void updateRow(ContentResolver a_ContentResolver,
      Uri a_Uri, Cursor a_Cursor, ContentValues a_Values)
  {
    // With a null cursor the URI is used as given and no selection is applied, so a collection URI
    // updates every row it covers.
    Uri rowUri = a_Uri;
    if (a_Cursor != null)
    {
      // The cursor must be positioned on a row. A missing _id column throws
      // IllegalArgumentException from getColumnIndexOrThrow.
      rowUri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor
          .getColumnIndexOrThrow(BaseColumns._ID)));
    }
    a_ContentResolver.update(rowUri, a_Values, null, null);
  }

  /**
   * Delete a row using the row at the current position of the cursor
   * if specified otherwise delete all rows.
   * 
   * @param a_ContentResolver Which {@link ContentResolver} to update.
   * @param a_Uri Uri to use to query.
   * @param a_Cursor Which cursor to use to compute the uri, can be null.
   */
  public static void deleteRow(ContentResolver a_ContentResolver, Uri a_Uri,
      Cursor a_Cursor)
  {
    Uri rowUri = a_Uri;
    if (a_Cursor != null)
    {
      rowUri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor
          .getColumnIndexOrThrow(BaseColumns._ID)));
    }

    // With a null cursor this deletes every row the URI covers.
    a_ContentResolver.delete(rowUri, null, null);
  }

  /**
   * Update a row using the row at the current position of the cursor
   * if specified otherwise update all rows.
   * 
   * @param a_ContentResolver Which {@link ContentResolver} to update.
   * @param a_Uri Uri to use to query.
   * @param a_Cursor Which cursor to use to compute the uri, can be null.
   * @param a_Column Column name for the index to set.
   * @param a_Index New index.
   */
  public static void setLong(ContentResolver a_ContentResolver, Uri a_Uri,
      Cursor a_Cursor, String a_Column, long a_Index)
  {
    // create the index field
    ContentValues values = new ContentValues(1);
    values.put(a_Column, Long.valueOf(a_Index));

    // Update the row using the row at the current position of the cursor
    // if specified otherwise update all rows
    updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
  }
  
  public static void setInt(ContentResolver a_ContentResolver, Uri a_Uri,
      Cursor a_Cursor, String a_Column, int a_Index)
  {
    // create the index field
    ContentValues values = new ContentValues(1);
    values.put(a_Column, Integer.valueOf(a_Index));

    // Update the row using the row at the current position of the cursor
    // if specified otherwise update all rows
    updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
  }

  /**
   * set String value.
   *  
   * @param a_ContentResolver Which {@link ContentResolver} to update.
   * @param a_Uri Uri to use to query.
   * @param a_Cursor Which cursor to use to compute the uri, can be null.
   * @param a_Column Column name for the index to set.
   * @param a_Value New String value.
   * @return True if value is empty.
   */
  public static boolean setString(ContentResolver a_ContentResolver, Uri a_Uri,
      Cursor a_Cursor, String a_Column, String a_Value)
  {
    // Empty and null values are written by default, which clears the column.
    boolean bRet = setString(a_ContentResolver, a_Uri, a_Cursor, a_Column, a_Value, true);
    
    return bRet;
  }
  
  /**
   * set String value.
   *  
   * @param a_ContentResolver Which {@link ContentResolver} to update.
   * @param a_Uri Uri to use to query.
   * @param a_Cursor Which cursor to use to compute the uri, can be null.
   * @param a_Column Column name for the index to set.
   * @param a_Value New String value.
   * @param a_ForceEmpty Force value update even if it is empty.
   * @return True if value is empty.
   */
  public static boolean setString(ContentResolver a_ContentResolver, Uri a_Uri,
      Cursor a_Cursor, String a_Column, String a_Value, boolean a_ForceEmpty)
  {
    // Null and zero-length strings both count as empty.
    boolean bEmpty = ((a_Value == null) || (a_Value.length() == 0));

    if (a_ForceEmpty || !bEmpty)
    {
      // create the String value field
      ContentValues values = new ContentValues(1);
      values.put(a_Column, a_Value);

      // Update the row using the row at the current position of the cursor
      // if specified otherwise update all rows
      updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
    }
    
    // The result reports whether the value was empty, not whether an update ran.
    return bEmpty;
  }

  /**
   * Get the long value from a cursor.
   * 
   * @param a_Cursor Cursor to use.
   * @param a_Column Column name.
   * @return Value.
   */
  public static long getLong(Cursor a_Cursor, String a_Column)
  {
    long a_Value = -1;
    // getColumnIndexOrThrow throws on a missing column instead of returning -1, so the index check
    // below always passes.
    int Index = a_Cursor.getColumnIndexOrThrow(a_Column);
    if (Index >= 0)
    {
      a_Value = a_Cursor.getLong(Index);
    }
    return a_Value;
  }

  /**
   * Get the int value from a cursor.
   * 
   * @param a_Cursor Cursor to use.
   * @param a_Column Column name.
   * @return Value.
   */
  public static int getInt(Cursor a_Cursor, String a_Column)
  {
    int a_Value = -1;
    int Index = a_Cursor.getColumnIndexOrThrow(a_Column);
    if (Index >= 0)
    {
      a_Value = a_Cursor.getInt(Index);
    }
    return a_Value;
  }

  /**
   * Get the String value from a cursor.
   * 
   * @param a_Cursor cursor
   * @param a_Column Column name
   * @return String value
   */
  public static String getString(Cursor a_Cursor, String a_Column)
  {
    String a_Value = null;
    int a_Index = a_Cursor.getColumnIndexOrThrow(a_Column);
    if (a_Index >= 0)
    {
      a_Value = a_Cursor.getString(a_Index);
      // An empty string is turned into null, so callers need test only for null.
      if ( (a_Value != null) && (a_Value.length() <= 0))
      {
        a_Value = null;
      }
    }
    return a_Value;
  }

  /**
   * Get the boolean value from a cursor.
   * 
   * @param a_Cursor Cursor to use.
   * @param a_Column Column name.
   * @return Value.
   */
  public static boolean getBoolean(Cursor a_Cursor, String a_Column)
  {
    int result = getInt(a_Cursor, a_Column);

    // Only positive values count as true, so 0 and negative values give false.
    return result > 0;
  }
}
