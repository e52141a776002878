/*
 * Maps between rows of the sync-account table and ContactAccount objects through the content
 * resolver. getSavedAccount reads all rows, saveAccount inserts one row and records its new id,
 * and deleteAccount removes a row by that id. getNotExcludedAccountQueryString turns the saved
 * accounts that are not excluded into a selection on account_name and account_type. The column
 * index constants must stay in step with the order of PROJECTION, because each read fetches its
 * value by position.
 */
package com.dalvato.service.sync.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SyncAccountTool {

  public static final String[] PROJECTION =
  {
          SyncAccount._ID,
          SyncAccount.NAME,
          SyncAccount.DISPLAY_NAME,
          SyncAccount.TYPE,
          SyncAccount.MANUFACTURER,
          SyncAccount.READ_ONLY,
          SyncAccount.EXCLUDED,
          SyncAccount.HIDDEN,
          SyncAccount.NAME_VISIBLE
  };

  /**
   * Each index constant equals its column's position in PROJECTION, starting with _ID at 0.
   */
  public static final int ID_COLUMN = 0;

  public static final int NAME_COLUMN = 1;

  public static final int DISPLAY_NAME_COLUMN = 2;

  public static final int TYPE_COLUMN = 3;

  public static final int MANUFACTURER_COLUMN = 4;
  
  public static final int READ_ONLY_COLUMN = 5;

  public static final int EXCLUDED_COLUMN = 6;
  
  public static final int HIDDEN_COLUMN = 7;

  public static final int NAME_VISIBLE_COLUMN = 8;
  
  private static final String TAG = SyncAccountTool.class.getSimpleName() + " - ";

  public static List<ContactAccount> getSavedAccount(final Context a_Context) {
    if (AppConfig.DEBUG) {
      Log.d("VODAFONEBACKUP", TAG + "getSavedAccount");
    }

    final List<ContactAccount> list = new ArrayList<ContactAccount>();
    // A null selection asks for every row; if the cursor comes back null, the method returns an
    // empty list instead of failing.
    final Cursor cursor = a_Context.getContentResolver().query(SyncAccount.CONTENT_URI, PROJECTION, null, null,
      SyncAccount.DEFAULT_SORT_ORDER);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          final ContactAccount contactAccount = ContactAccountFactory.createEmpty();
          contactAccount.name = cursor.getString(SyncAccountTool.NAME_COLUMN);
          contactAccount.displayLabel = cursor.getString(SyncAccountTool.DISPLAY_NAME_COLUMN);
          contactAccount._manufacturer = cursor.getString(SyncAccountTool.MANUFACTURER_COLUMN);
          // A stored flag counts as true only when it is greater than zero, so 0 and negative
          // values both read as false.
          contactAccount.readOnly = cursor.getInt(SyncAccountTool.READ_ONLY_COLUMN) > 0 ? true : false;
          contactAccount.type = cursor.getString(SyncAccountTool.TYPE_COLUMN);
          contactAccount.syncAccountId = cursor.getLong(SyncAccountTool.ID_COLUMN);
          contactAccount.excluded = cursor.getInt(EXCLUDED_COLUMN) > 0 ? true : false;
          contactAccount.hidden = cursor.getInt(HIDDEN_COLUMN) > 0 ? true : false;
          contactAccount.setNameVisible(cursor.getInt(NAME_VISIBLE_COLUMN) > 0 ? true : false);

          list.add(contactAccount);
        } while (cursor.moveToNext());
      }
      // Reached on both the empty and the non-empty path, once the loop has copied every row.
      cursor.close();
    }

    return list;
  }

  public static void saveAccount(final Context a_Context, final ContactAccount a_ContactAccount) {
    if (AppConfig.DEBUG) {
      Log.d("VODAFONEBACKUP", TAG + "saveAccount");
    }

    final ContentValues cV = new ContentValues();
    cV.put(SyncAccount.NAME, a_ContactAccount.name);
    cV.put(SyncAccount.DISPLAY_NAME, a_ContactAccount.displayLabel.toString());
    cV.put(SyncAccount.TYPE, a_ContactAccount.type);
    cV.put(SyncAccount.MANUFACTURER, a_ContactAccount._manufacturer);
    cV.put(SyncAccount.READ_ONLY, a_ContactAccount.readOnly ? 1 : 0);
    cV.put(SyncAccount.EXCLUDED, a_ContactAccount.excluded ? 1 : 0);
    cV.put(SyncAccount.HIDDEN, a_ContactAccount.hidden);
    cV.put(SyncAccount.NAME_VISIBLE, a_ContactAccount.isNameVisible() ? 1 : 0);
    // Each call inserts a new row, even when the account already has a syncAccountId. The id is
    // then taken from the last path segment of the returned URI, so a URI ending in /12 gives 12,
    // and deleteAccount relies on that id.
    final Uri newUri = a_Context.getContentResolver().insert(SyncAccount.CONTENT_URI, cV);
    a_ContactAccount.syncAccountId = Long.parseLong(newUri.getLastPathSegment());
  }

  public static void deleteAccount(final Context a_Context, final ContactAccount a_ContactAccount) {
    if (AppConfig.DEBUG) {
      Log.d("VODAFONEBACKUP", TAG + "deleteAccount");
    }
    // No extra selection is passed, so only the row whose _ID equals syncAccountId is targeted.
    a_Context.getContentResolver().delete(SyncAccount.getContentUri(a_ContactAccount.syncAccountId), null, null);
  }
  
  public static StringBuilder getNotExcludedAccountQueryString(final Context a_Context, final boolean a_AddPhoneAccount) {
    return getNotExcludedAccountQueryString(a_Context, getSavedAccount(a_Context), a_AddPhoneAccount);
  }

  /**
   * Builds a bracketed OR of clauses, one for each account that is not excluded, plus an optional
   * clause for rows where both columns are NULL. For example, one account a of type t with
   * a_AddPhoneAccount true gives " ( (account_name='a' AND account_type='t') OR (account_name IS
   * NULL AND account_type IS NULL) ) ". A null or empty list returns null, even when a phone
   * clause is requested.
   */
  public static StringBuilder getNotExcludedAccountQueryString(final Context a_Context, final List<ContactAccount> a_Accounts, final boolean a_AddPhoneAccount) {
    StringBuilder strBuilder = null;

    if (a_Accounts != null && a_Accounts.size() > 0) {
      strBuilder = new StringBuilder();
      for (ContactAccount contact : a_Accounts) {
        if (contact.excluded == false) {
          // The first clause opens the outer bracket and later clauses are joined by OR, so the
          // builder's length works as a has-content test.
          if (strBuilder.length() > 0) {
            strBuilder.append(" OR ");
          } else {
            strBuilder.append(" ( ");
          }
          strBuilder.append("(");
          strBuilder.append("account_name");
          strBuilder.append("='");
          // Each value is escaped before it is quoted, so a quote inside a name cannot end the
          // literal early.
          strBuilder.append(escapeSqlLiteral(contact.name));
          strBuilder.append("'");
          strBuilder.append(" AND ");
          strBuilder.append("account_type");
          strBuilder.append("='");
          strBuilder.append(escapeSqlLiteral(contact.type));
          strBuilder.append("'");
          strBuilder.append(")");
        }
      }
      if (a_AddPhoneAccount) {
        if (strBuilder.length() > 0) {
          strBuilder.append(" OR ");
        } else {
          strBuilder.append(" ( ");
        }
        strBuilder.append("(");
        strBuilder.append("account_name");
        strBuilder.append(" IS NULL");
        strBuilder.append(" AND ");
        strBuilder.append("account_type");
        strBuilder.append(" IS NULL");
        strBuilder.append(")");
      }

      // Closes the outer bracket only if one was opened; when every account is excluded and no
      // phone clause is asked for, the builder stays empty.
      if (strBuilder.length() > 0) {
        strBuilder.append(" ) ");
      }
    }

    return strBuilder;
  }

  // Doubles single quotes so the value can sit inside a quoted SQL literal.
  private static String escapeSqlLiteral(final String a_Value) {
    // A value of it's becomes it''s, which SQL reads back as it's; a null value passes through
    // unchanged.
    return a_Value == null ? null : a_Value.replace("'", "''");
  }

}
