/*
 * Wraps the platform SMS content provider and SmsManager behind static helpers. The query methods
 * read inbox, sent and thread rows through a ContentResolver, and the counting and read-flag
 * methods work on single rows. sendSMS sends a text and registers one SentMessageReceiver and one
 * DeliveredMessageReceiver for that call. Every part except the last carries the plain SENT or
 * DELIVERED action, and the last part carries the matching *_LAST action. Each receiver records
 * success and unregisters itself only when the *_LAST broadcast arrives, while failures are
 * recorded for any part. createWhere builds the OR-joined placeholder clause that the by-phone
 * queries pair with the same phone array as selection arguments.
 */
package com.dalvato.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.service.event.TEvent;

import java.util.ArrayList;

/**
 * SMS tools.
 */
public class SmsTools
{
  /**
   * Prefix for debug log messages; the trailing space separates it from the text that follows.
   */
  private static final String TAG = "SMSTools ";
  
  /**
   * Content URIs of the platform SMS and MMS store; a message id is appended to SMS_INBOX_URI or
   * SMS_URI to address a single row.
   */
  public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox"); //$NON-NLS-1$
  public static final Uri SMS_URI = Uri.parse("content://sms"); //$NON-NLS-1$
  public static final Uri SMS_CONVERSATION_URI = Uri.parse("content://mms-sms/conversations"); //$NON-NLS-1$
  public static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent"); //$NON-NLS-1$
  /**
   * getThreadId appends the phone number as a path segment to this URI and reads thread_id from
   * the first row of the result.
   */
  public static final Uri MMS_SMS_BY_PHONE_URI = Uri.parse("content://mms-sms/messages/byphone/"); //$NON-NLS-1$
  public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms"); //$NON-NLS-1$
  /**
   * Column order here fixes the *_COLUMN_INDEX constants below, so a cursor from inbox or the
   * search methods has the body at index 6 and the date at index 3.
   */
  public static final String[] PROJECTIONS =
  {
    "_id", "person", "address", "date", "read", "subject", "body" //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
  };
  
  // PROJECTIONS depend on the index
  public static final int ID_COLUMN_INDEX = 0;
  public static final int PERSON_COLUMN_INDEX = 1;
  public static final int PHONE_COLUMN_INDEX = 2;
  public static final int DATE_COLUMN_INDEX = 3;
  public static final int READ_COLUMN_INDEX = 4;
  public static final int SUBJECT_COLUMN_INDEX = 5;
  /**
   * BODY_COLUMN_INDEX is the last entry, so a new column must be appended to PROJECTIONS after
   * body, or every index after the insertion point shifts.
   */
  public static final int BODY_COLUMN_INDEX = 6;
  
  /**
   * Used by searchInboxUnreadByDate and exist, whose cursors carry _id at index 0 and person at
   * index 1.
   */
  private static final String[] PERSON_PROJECTIONS =
  {
    "_id", "person" //$NON-NLS-2$
  };
  
  /**
   * Used where only the row count or the first _id matters: the count methods and getExId.
   */
  private static final String[] MIN_PROJECTIONS =
  {
    "_id" //$NON-NLS-1$
  };
  
  /**
   * Column names shared by selections and ContentValues; they must match the provider's column
   * names exactly.
   */
  public static final String PERSON_ID = "person"; //$NON-NLS-1$
  public static final String ADDRESS = "address"; //$NON-NLS-1$
  public static final String SUBJECT = "subject"; //$NON-NLS-1$
  public static final String BODY = "body"; //$NON-NLS-1$
  public static final String THREAD_ID = "thread_id"; //$NON-NLS-1$
  public static final String READ = "read"; //$NON-NLS-1$
  public static final String DATE = "date"; //$NON-NLS-1$
  
  /**
   * A single column, so getThreadId reads the thread id at cursor index 0.
   */
  protected static final String[] THREAD_PROJECTIONS =
  {
    THREAD_ID
  };
  
  public static final int SMS_INBOX = 0;
  /**
   * Values stored in the read column: setAsRead writes 1, while setAsUnRead and the unread queries
   * use 0.
   */
  public static final int SMS_READ = 1;
  public static final int SMS_UNREAD = 0;
  public static final int SMS_SENT = 1;

  // Names of actions for SMS intents indicating sending, delivery and delivery of the last sent message
  private static final String SENT = "SMS_SENT";
  /**
   * Success is recorded only for the *_LAST actions, which go with the final part; the plain
   * actions for earlier parts reach the same receivers, but only their failure codes change a
   * status.
   */
  private static final String SENT_LAST = "SMS_SENT_LAST";
  private static final String DELIVERED = "SMS_DELIVERED";		
  private static final String DELIVERED_LAST = "SMS_DELIVERED_LAST";		
  
  // Classes
  // ///////

  
  /**
   * DeliveredMessageReceiver.
   */
  public static class DeliveredMessageReceiver extends BroadcastReceiver
  {
    // Attributs
    // /////////

    // SMS id
    private long mMessageId = -1;

    /**
     * registered
     */
    private boolean mIsRegistered = false;

    /**
     * enable status toast message.
     */
    private boolean mEnableStatusToastMessage;

    // Constructeurs
    // /////////////

    public DeliveredMessageReceiver(long a_MessageId,
        boolean enableStatusToastMessage)
    {
      super();
      // a_MessageId is the event id passed to TEvent; -1 blocks the success update in onReceive,
      // although the cancelled path still passes it on.
      mMessageId = a_MessageId;
      mEnableStatusToastMessage = enableStatusToastMessage;
    }

    // Methodes
    // ////////

    /**
     * @param isRegistered new value for isRegistered
     */
    public void setRegistered(boolean isRegistered)
    {
      // sendSMS sets this right after registerReceiver, and onReceive checks it so that
      // unregisterReceiver runs at most once, since unregistering an unregistered receiver throws
      // IllegalArgumentException.
      mIsRegistered = isRegistered;
    }

    @Override
    public void onReceive(Context a_Context, Intent intent)
    {
      // The result code is the one the SMS stack attached to the delivery PendingIntent; codes
      // other than RESULT_OK and RESULT_CANCELED change no status and go straight to the
      // unregister step.
      switch (getResultCode())
      {
        case Activity.RESULT_OK:
          // Only DELIVERED_LAST counts as success, so a three-part message is recorded as
          // delivered once, when its third part reports.
          if ((intent.getAction().equals(DELIVERED_LAST)) && (mMessageId != -1))
          {
            if (AppConfig.DEBUG)
              Log
                  .d("VODAFONEBACKUP", "SMSTools sendSMS onReceive SMS has been delivered" + mMessageId);

            if (mEnableStatusToastMessage)
              Toast.makeText(
                  a_Context,
                  a_Context.getResources().getString(AppResProxy.string.message_delivered),
                  Toast.LENGTH_SHORT).show();

            // SMS has been delivered: set the message status
            TEvent.setStatus(a_Context, mMessageId, 9);
          }
          break;
        // A cancelled result for any part, not only the last, marks the event unsent with status
        // 0, so one failed part of a multipart message is enough.
        case Activity.RESULT_CANCELED:
          if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", "SMSTools sendSMS onReceive SMS has NOT been delivered" + mMessageId);

          // set message as unsent
          setAsMessageUnSent(mMessageId, a_Context, 0);

          if (mEnableStatusToastMessage)
            Toast.makeText(
                a_Context,
                a_Context.getResources().getString(AppResProxy.string.message_unsent),
                Toast.LENGTH_SHORT).show();
          break;
      }
      
      // unregister this receiver
      if (intent.getAction().equals(DELIVERED_LAST) && mIsRegistered)
      {
        // Unregistering only on DELIVERED_LAST keeps the receiver alive for the earlier parts'
        // broadcasts; clearing the flag stops a second unregister.
        a_Context.unregisterReceiver(this);
        mIsRegistered = false;
      }
    }
  };

  /**
   * SentMessageReceiver.
   */
  public static class SentMessageReceiver extends BroadcastReceiver
  {
    // Attributs
    // /////////

    // SMS Id
    private long mMessageId = -1;

    // registered
    private boolean mIsRegistered = false;

    /** the SMS send status toast message enable flag */
    private boolean mEnableStatusToastMessage = true;

    // Constructeurs
    // /////////////

    public SentMessageReceiver(long a_MessageId,
        boolean enableStatusToastMessage)
    {
      super();
      // Same contract as DeliveredMessageReceiver: -1 blocks the success update, but error paths
      // still pass the id to TEvent.
      mMessageId = a_MessageId;
      mEnableStatusToastMessage = enableStatusToastMessage;
    }

    // Methodes
    // ////////

    /**
     * @param isRegistered new value for isRegistered
     */
    public void setRegistered(boolean isRegistered)
    {
      // sendSMS sets this after registration, and both onReceive and the catch block in sendSMS
      // read it before unregistering.
      mIsRegistered = isRegistered;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Each error code marks the event unsent and shows its own toast string; result codes not
      // listed here change nothing and only reach the unregister check.
      switch (getResultCode())
      {
        case Activity.RESULT_OK:
          // detect if it is the last sent message
          if (intent.getAction().equals(SENT_LAST) && (mMessageId != -1))
          {
            if (AppConfig.DEBUG)
              Log.d("VODAFONEBACKUP", "SMSTools sendSMS onReceive SMS has been sent" + mMessageId);

            if (mEnableStatusToastMessage)
              Toast.makeText(
                  context,
                  context.getResources().getString(AppResProxy.string.message_sent),
                  Toast.LENGTH_SHORT).show();
            // setAsMessageSent debug-logs and then calls TEvent.setAsSent with this id.
            setAsMessageSent(mMessageId, context);
          }
          break;
        // Error cases act on any part's broadcast, plain SENT included, so one failed part marks
        // the whole event unsent even if later parts succeed.
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
          if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", "SMSTools RESULT_ERROR_GENERIC_FAILURE " + mMessageId);
          setAsMessageUnSent(mMessageId, context, 0);
          if (mEnableStatusToastMessage)
            Toast.makeText(
                context,
                context.getResources().getString(AppResProxy.string.message_unsent_generic_failure),
                Toast.LENGTH_SHORT).show();
          break;
        case SmsManager.RESULT_ERROR_RADIO_OFF:
          if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", "SMSTools RESULT_ERROR_RADIO_OFF " + mMessageId);
          setAsMessageUnSent(mMessageId, context, 0);
          if (mEnableStatusToastMessage)
            Toast.makeText(
                context,
                context.getResources().getString(AppResProxy.string.message_unsent_radio_off),
                Toast.LENGTH_SHORT).show();
          break;
        case SmsManager.RESULT_ERROR_NULL_PDU:
          if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", "SMSTools RESULT_ERROR_NULL_PDU " + mMessageId);
          setAsMessageUnSent(mMessageId, context, 0);
          if (mEnableStatusToastMessage)
            Toast.makeText(
                context,
                context.getResources().getString(AppResProxy.string.message_unsent_null_pdu),
                Toast.LENGTH_SHORT).show();
          break;
        case SmsManager.RESULT_ERROR_NO_SERVICE:
          if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", "SMSTools RESULT_ERROR_NO_SERVICE " + mMessageId);
          // This is the one error that passes status 7 instead of 0.
          setAsMessageUnSent(mMessageId, context,
              7);
          if (mEnableStatusToastMessage)
            Toast.makeText(
                context,
                context.getResources().getString(AppResProxy.string.message_unsent_no_service),
                Toast.LENGTH_SHORT).show();
          break;
      }
      
      // unregister this receiver
      if (intent.getAction().equals(SENT_LAST) && mIsRegistered)
      {
        // The receiver stays registered until the last part reports, so every earlier part's error
        // still reaches it.
        context.unregisterReceiver(this);
        mIsRegistered = false;
      }
    }
  }

  // Methodes
  // ////////
  public static Cursor search(Context a_Context, String a_Number)
  {
    // Perform the query into the messages table
    return a_Context.getContentResolver().query(SMS_INBOX_URI, null, ADDRESS + "=?", //$NON-NLS-1$
        new String[]
        {
          a_Number
        }, null);
  }

  /**
   * Returns the inbox newest first, in PROJECTIONS order; the query may return null, and the
   * caller closes the cursor.
   */
  public static Cursor inbox(Context a_Context)
  {
    // Perform the query into the messages TABLE
    return a_Context.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS, null, null, DATE + " DESC"); //$NON-NLS-1$
  }

  /**
   * Matches the person column through a bound argument and returns the newest rows first.
   */
  public static Cursor searchInboxByContactId(Context a_Context, long a_PersonId)
  {
    return a_Context.getContentResolver().query(
        SMS_INBOX_URI,
        PROJECTIONS,
        PERSON_ID + "=?", //$NON-NLS-1$
        new String[]
        {
          Long.toString(a_PersonId)
        }, DATE + " DESC"); //$NON-NLS-1$
  }

  /**
   * For the numbers {"123","456"}, createWhere gives "address=? or address=?" and a_Numbers
   * supplies the two values in order. A null array gives a null selection and null arguments, so
   * the whole inbox is returned.
   */
  public static Cursor searchInboxByPhones(Context a_Context, String[] a_Numbers)
  {
    return a_Context.getContentResolver().query(
        SMS_INBOX_URI,
        PROJECTIONS,
        createWhere(ADDRESS, a_Numbers, false),
        a_Numbers, DATE + " DESC"); //$NON-NLS-1$
  }
  
  /**
   * The unread value 0 is written into the selection and the date is bound, so only unread inbox
   * rows strictly newer than a_Date come back, in provider order, with _id and person only.
   */
  public static Cursor searchInboxUnreadByDate(Context a_Context, long a_Date)
  {
    return a_Context.getContentResolver().query(
        SMS_INBOX_URI,
        PERSON_PROJECTIONS,
        READ + "=" + SMS_UNREAD + " and " + DATE + ">?", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        new String[]
        {
          Long.toString(a_Date)
        }, null);
  }
  
  /**
   * Counts unread inbox rows for a contact by querying only _id and calling getCount; a null
   * cursor gives 0, and the cursor is closed here.
   */
  public static int countInboxUnreadByContactId(Context a_Context, long a_ContactId)
  {
    int nb = 0;
    Cursor cursor = a_Context.getContentResolver().query(SMS_INBOX_URI, MIN_PROJECTIONS,
        READ + "=" + SMS_UNREAD + " and " + PERSON_ID + "=?", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        new String[]
        {
          Long.toString(a_ContactId)
        }, null);
    
    if (cursor != null)
    {
      nb = cursor.getCount();
      cursor.close();
    }
    
    return nb;
  }
  
  /**
   * Same as countInboxUnreadByContactId without the read filter, so it counts every inbox row for
   * the contact.
   */
  public static int countInboxByContactId(Context a_Context, long a_ContactId)
  {
    int nb = 0;
    Cursor cursor = a_Context.getContentResolver().query(SMS_INBOX_URI, MIN_PROJECTIONS,
        PERSON_ID + "=?", //$NON-NLS-1$
        new String[]
        {
          Long.toString(a_ContactId)
        }, null);
    
    if (cursor != null)
    {
      nb = cursor.getCount();
      cursor.close();
    }
    
    return nb;
  }
  
  /**
   * Same phone-array pairing as searchInboxByPhones, but over the sent box and with no sort order.
   */
  public static Cursor searchSentByPhones(Context a_Context, String[] a_Numbers)
  {
    return a_Context.getContentResolver().query(SMS_SENT_URI, PROJECTIONS,
        createWhere(ADDRESS, a_Numbers, false), a_Numbers, null);
  }

  /**
   * All sent rows in PROJECTIONS order, with no selection and no sort order.
   */
  public static Cursor sent(Context a_Context)
  {
    // Perform the query into messages table
    return a_Context.getContentResolver().query(SMS_SENT_URI, PROJECTIONS, null, null, null);
  }
  
  /**
   * One placeholder per number, with a_Numbers as the arguments; a null cursor gives 0.
   */
  public static int countSentByPhones(Context a_Context, String[] a_Numbers)
  {
    int nb = 0;
    Cursor cursor = a_Context.getContentResolver().query(SMS_SENT_URI, MIN_PROJECTIONS,
        createWhere(ADDRESS, a_Numbers, false), a_Numbers, null);
    
    if (cursor != null)
    {
      nb = cursor.getCount();
      cursor.close();
    }
    
    return nb;
  }

  /**
   * Returns thread_id from the first row of the by-phone lookup, or -1 when the cursor is null or
   * empty.
   */
  public static long getThreadId(Context a_Context, String a_Number)
  {
    long id = -1;
    Cursor cursor = a_Context.getContentResolver().query(
        Uri.withAppendedPath(MMS_SMS_BY_PHONE_URI, a_Number),
        THREAD_PROJECTIONS, null, null, null);

    if (cursor != null)
    {
      if(cursor.moveToFirst())
      {
        id = cursor.getLong(0);
      }
      cursor.close();
    }
    return id;
  }
  
  /**
   * Returns the _id of the first inbox row in the thread, or -1 when there is none; with no sort
   * order given, the provider decides which row comes first.
   */
  public static long getExId(Context a_Context, long a_ThreadId)
  {
    Long id=Long.valueOf(-1);
    Cursor cursor =  a_Context.getContentResolver().query(SMS_INBOX_URI,  MIN_PROJECTIONS,THREAD_ID+" = "+a_ThreadId,null,null);
    if (cursor != null)
    {
      if(cursor.moveToFirst())
        id = cursor.getLong(0);
      cursor.close();
    }
    return id;
  }

  /**
   * Writes read=1 to inbox/<id> and returns the provider's count of updated rows. An id of 0 or
   * below, a null context, or an exception from update all give 0.
   */
  public static int setAsRead(Context a_Context, long a_Message_id)
  {
    int bRet = 0;

    if((a_Message_id > 0) && (a_Context != null))
    {
      ContentValues values = new ContentValues(1);
      values.put(READ, Integer.valueOf(SMS_READ));
  
      Uri messageUri = Uri.withAppendedPath(SMS_INBOX_URI, String.valueOf(a_Message_id));
      try
      {
        bRet =a_Context.getContentResolver().update(messageUri, values, null, null);
      }
      catch(Exception e)
      {
        
      }
    }

    return bRet;
  }
  
  /**
   * Mirror of setAsRead that writes read=0; the same rules give a result of 0.
   */
  public static int setAsUnRead(Context a_Context, long a_Message_id)
  {
    int bRet = 0;

    if((a_Message_id > 0) && (a_Context != null))
    {
      ContentValues values = new ContentValues(1);
      values.put(READ, Integer.valueOf(SMS_UNREAD));
  
      Uri messageUri = Uri.withAppendedPath(SMS_INBOX_URI, String.valueOf(a_Message_id));
      try
      {
        bRet = a_Context.getContentResolver().update(messageUri, values, null, null);
      }
      catch(Exception e)
      {
        
      }
    }

    return bRet;
  }
  
  /**
   * Returns inbox rows strictly newer than a_Date, oldest first.
   */
  public static Cursor searchInboxByDate(Context a_Context, long a_Date)
  {
    return a_Context.getContentResolver().query(
        SMS_INBOX_URI,
        PROJECTIONS,
        DATE + ">?", //$NON-NLS-1$
        new String[]
        {
          Long.toString(a_Date)
        }, DATE + " ASC"); //$NON-NLS-1$
  }
  
  /**
   * With the same date, a_Older false keeps date > a_Date and true keeps date <= a_Date, so the
   * two calls split the inbox without overlap; for a_Date 1000, a message dated 1000 falls in the
   * older set.
   */
  public static Cursor searchInboxByDate(Context a_Context, long a_Date, boolean a_Older)
  {
    String where;
    if (!a_Older)
    {
      where = DATE + ">?"; //$NON-NLS-1$
    }
    else
    {
      where = DATE + "<=?"; //$NON-NLS-1$
    }
    
    return a_Context.getContentResolver().query(
        SMS_INBOX_URI,
        PROJECTIONS,
        where,
        new String[]
        {
          Long.toString(a_Date)
        }, DATE + " ASC"); //$NON-NLS-1$
  }
  
  /**
   * Returns sent rows strictly newer than a_Date, oldest first.
   */
  public static Cursor searchSentByDate(Context a_Context, long a_Date)
  {
    return a_Context.getContentResolver().query(
        SMS_SENT_URI,
        PROJECTIONS,
        DATE + ">?", //$NON-NLS-1$
        new String[]
        {
          Long.toString(a_Date)
        }, DATE + " ASC"); //$NON-NLS-1$
  }
  
  /**
   * Same split as the inbox overload, over the sent box: a message dated exactly a_Date is
   * returned only when a_Older is true.
   */
  public static Cursor searchSentByDate(Context a_Context, long a_Date, boolean a_Older)
  {
    String where;
    if (!a_Older)
    {
      where = DATE + ">?"; //$NON-NLS-1$
    }
    else
    {
      where = DATE + "<=?"; //$NON-NLS-1$
    }
    
    return a_Context.getContentResolver().query(
        SMS_SENT_URI,
        PROJECTIONS,
        where,
        new String[]
        {
          Long.toString(a_Date)
        }, DATE + " ASC"); //$NON-NLS-1$
  }

  /**
   * put an SMS in sent box.
   * 
   * @param a_Context context
   * @param address number
   * @param body the SMS body
   * @return the URI for the new message
   */
  public static Uri putSMSIntoSent(Context a_Context, String address,
      String body)
  {
    // Fills address, the current time in milliseconds as date, read and body, then returns the URI
    // that insert gives for the new sent-box row.
    ContentValues values = new ContentValues(4);
    values.put(ADDRESS, address);
    values.put(DATE, System.currentTimeMillis());
    values.put(READ, "1"); //$NON-NLS-1$

    values.put(BODY, body);
    System.out.println(values.size());
    return a_Context.getContentResolver().insert(SMS_SENT_URI, values);
  }

  /**
   * create WHERE clause.
   * 
   * @param a_ColumnName column Name
   * @param a_Phones phones
   * @param a_Like use LIKE instead of equality
   * @return the WHERE clause
   */
  public static String createWhere(String a_ColumnName, String[] a_Phones,
      boolean a_Like)
  {
    final String OR = " or "; //$NON-NLS-1$
    final String EQUAL = "="; //$NON-NLS-1$
    final String LIKE = " LIKE "; //$NON-NLS-1$

    int i;
    // The first loop only sizes the StringBuilder. For two phones, column "address" and equality,
    // the terms are 7+1+1, then 4 for " or ", then 7+1+1, which is 22: exactly the length of
    // "address=? or address=?". A null array gives null, and an empty array gives an empty string.
    int a_MaxSize = 0;
    String a_Where = null;
    if (a_Phones != null)
    {
      // calculate string size
      for (i = 0; i < a_Phones.length; i++)
      {
        if (i > 0)
        {
          a_MaxSize += OR.length();
        }
        if (a_Like)
        {
          a_MaxSize += a_ColumnName.length() + LIKE.length() + 1;
        }
        else
        {
          a_MaxSize += a_ColumnName.length() + EQUAL.length() + 1;
        }
      }

      // build query string
      StringBuilder temp = new StringBuilder(a_MaxSize);
      for (i = 0; i < a_Phones.length; i++)
      {
        if (i > 0)
        {
          temp.append(OR);
        }
        temp.append(a_ColumnName);

        if (a_Like)
        {
          temp.append(LIKE);
        }
        else
        {
          temp.append(EQUAL);
        }

        // Each term gets a placeholder, never the phone value itself, so callers must pass
        // a_Phones as the selection arguments in the same order; with LIKE, any wildcards must be
        // in those arguments.
        temp.append('?');
      }
      a_Where = temp.toString();
    }

    return a_Where;
  }

  /**
   * set SMS as sent.
   * 
   * @param a_MessageId SMS Id
   * @param a_Context context
   */
  public static void setAsMessageSent(long a_MessageId, Context a_Context)
  {
    // Called from SentMessageReceiver when the last part is reported sent.
    if (AppConfig.DEBUG)
      Log.d("VODAFONEBACKUP", TAG + "setAsMessageSent a_MessageId" + a_MessageId); //$NON-NLS-1$

    TEvent.setAsSent(a_Context, a_MessageId);
  }

  /**
   * set SMS as unsent.
   * 
   * @param a_MessageId SMS Id
   * @param a_Context context
   * @param a_Status status to set
   */
  public static void setAsMessageUnSent(long a_MessageId, Context a_Context, int a_Status)
  {
    // a_Status is passed to TEvent unchanged; the shown callers pass 0, and 7 when there is no
    // service.
    if (AppConfig.DEBUG)
      Log.d("VODAFONEBACKUP", TAG + "setAsMessageUnSent a_MessageId" + a_MessageId); //$NON-NLS-1$

    TEvent.setAsUnSent(a_Context, a_MessageId, a_Status);
  }

  /**
   * send SMS.
   * @param phoneNumber The phone number to send the message to
   * @param message The message to send
   * @param a_MessageId The message Id
   * @param a_Context The current context
   * @param enableStatusToastMessage toast information sms sent or not
   * @param a_SMSManager The SMS manager
   */
  public static void sendSMS(String phoneNumber, String message,
      long a_MessageId, Context a_Context,
      boolean enableStatusToastMessage, SmsManager a_SMSManager)
  {
    // check if phone number is empty
    if (TextUtils.isEmpty(phoneNumber))
    {
      // An empty or null number marks the event unsent with status 0 and returns before any
      // receiver is registered or anything is sent.
      setAsMessageUnSent(a_MessageId, a_Context,
          0);
      return;
    }

    // set intent indicating the completion of SMS message sending
    PendingIntent sentPI = PendingIntent.getBroadcast(a_Context, 0, new Intent(SENT), 0);

    // set intent indicating the completion of the last SMS message sending
    PendingIntent sentLastPI = PendingIntent.getBroadcast(a_Context, 0, new Intent(SENT_LAST), 0);

    // set intent indicating the delivery of SMS message
    PendingIntent deliveredPI = PendingIntent.getBroadcast(a_Context, 0, new Intent(DELIVERED), 0);

    // set intent indicating the delivery of the last SMS
    PendingIntent deliveredLastPI = PendingIntent.getBroadcast(a_Context, 0, new Intent(DELIVERED_LAST), 0);

    // ==========================
    // send SMS Receiver
    // ==========================
    SentMessageReceiver tSentMessageReceiver = new SmsTools.SentMessageReceiver(a_MessageId, enableStatusToastMessage);
    // The sent receiver listens for both actions, so it sees every part's result.
    // AppConfig.PERMISSION_BROADCAST is passed as the broadcaster permission, so only senders
    // holding it reach the receiver.
    IntentFilter intentSentFilter = new IntentFilter(SENT);
    intentSentFilter.addAction(SENT_LAST);
    a_Context.registerReceiver(tSentMessageReceiver, intentSentFilter, AppConfig.PERMISSION_BROADCAST, null);
    // The flag is set at once so that the receiver's unregister step and the catch block below
    // both know an unregister is still due.
    tSentMessageReceiver.setRegistered(true);
    
    // ==========================
    // delivery SMS Receiver
    // ==========================
    DeliveredMessageReceiver tDeliveredMessageReceiver = new SmsTools.DeliveredMessageReceiver(a_MessageId, enableStatusToastMessage);
    // The delivered receiver follows the same pattern with the DELIVERED and DELIVERED_LAST
    // actions and the same broadcaster permission.
    IntentFilter intentDeliveredFilter = new IntentFilter(DELIVERED);
    intentDeliveredFilter.addAction(DELIVERED_LAST);
    a_Context.registerReceiver(tDeliveredMessageReceiver, intentDeliveredFilter, AppConfig.PERMISSION_BROADCAST, null);
    tDeliveredMessageReceiver.setRegistered(true);

    try
    {
      // divide the message into several parts when the body is too long
      // for a single SMS
      ArrayList<String> messageList = a_SMSManager.divideMessage(message);
      // The part count decides between multipart and single sending and how many plain intents
      // precede the *_LAST ones.
      int smsCount = messageList.size();

      // send these SMS message list
      if (smsCount > 1)
      {
        ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPIList = new ArrayList<PendingIntent>();
        // Every part except the last gets the shared plain intents, and the last gets the *_LAST
        // ones. Three parts give [sentPI, sentPI, sentLastPI], so success is recorded, and the
        // receivers unregister, only after the third part reports.
        for (int i = 0; i < smsCount - 1; i++)
        {
          sentPIList.add(sentPI);
          deliveredPIList.add(deliveredPI);
        }
        sentPIList.add(sentLastPI);
        deliveredPIList.add(deliveredLastPI);
        a_SMSManager.sendMultipartTextMessage(phoneNumber, null,
            messageList, sentPIList, deliveredPIList);
      }
      else
      {
        // A single part uses the *_LAST intents directly, so its own result records success and
        // unregisters both receivers.
        a_SMSManager.sendTextMessage(phoneNumber, null, message,
            sentLastPI, deliveredLastPI);
      }
    }
    catch (RuntimeException e)
    {
      // The receivers unregister themselves only on a *_LAST broadcast, so after a throw they are
      // removed here before the exception goes back to the caller; the event status is left
      // unchanged.
      if (tSentMessageReceiver.mIsRegistered)
      {
        a_Context.unregisterReceiver(tSentMessageReceiver);
        tSentMessageReceiver.setRegistered(false);
      }
      if (tDeliveredMessageReceiver.mIsRegistered)
      {
        a_Context.unregisterReceiver(tDeliveredMessageReceiver);
        tDeliveredMessageReceiver.setRegistered(false);
      }
      throw e;
    }
  }
  
  /**
   * Message exist ?
   * 
   * @param a_Context
   * @param a_Message_id
   * 
   * @return true : message exist
   */
  public static boolean exist(Context a_Context, long a_Message_id)
  {
    // Looks up SMS_URI/<id>, which covers every box, and returns true when the query yields at
    // least one row; a negative id or a null context returns false without querying.
    boolean bRet = false;

    if (AppConfig.DEBUG)
      Log.d("VODAFONEBACKUP", TAG + "exist a_Message_id=" + a_Message_id); //$NON-NLS-1$

    if((a_Message_id >= 0) && (a_Context != null))
    {
      // Unlike setAsRead, id 0 passes the check and is queried.
      Uri messageUri = Uri.withAppendedPath(SMS_URI, String.valueOf(a_Message_id));
  
    Cursor result = a_Context.getContentResolver().query(messageUri, PERSON_PROJECTIONS, null,
        null, null);

    if (result != null)
      {
      if (result.moveToFirst())
      {
        if (AppConfig.DEBUG)
          Log.d("VODAFONEBACKUP", TAG + "exist a_Message_id is present"); //$NON-NLS-1$

          bRet = true;
      }
    
      result.close();
    }
      }
    
    if (AppConfig.DEBUG)
      Log.d("VODAFONEBACKUP", TAG + "exist return value bRet " + bRet); //$NON-NLS-1$

    return bRet;
  }

}
