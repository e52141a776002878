package com.dalvato.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.widget.ContactFieldListDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Helpers to call, text or e-mail a contact
 */
public class ContactCallTools {

  // Logging tag
  private static final String TAG = "ContactCallTools - ";

  // Dialog IDs
  private static final int DIALOG_PHONE_LIST = 80000;
  private static final int DIALOG_SMS_LIST = 80001;
  private static final int DIALOG_EMAIL_LIST = 80002;
  private static final int DIALOG_ADDRESS_LIST = 80003;

  // Actions
  private static final int ACTION_CALL = 0;
  private static final int ACTION_SEND_SMS = 1;
  private static final int ACTION_SEND_EMAIL = 2;

  // Handle of the contact of which phones are currently in mPhones
  private ContactHandle mContactHandle = null;

  // Phones of the current contact
  private ArrayList<ContactAccess.ContactField> mPhones;

  // Sms of the current contact
  private ArrayList<ContactAccess.ContactField> mSms;

  // Emails of the current contact
  private ArrayList<ContactAccess.ContactField> mEmails;

  private final ContactAccess mContactAccess;

  private final Activity mActivity;

  // The current action: on phone, sms, email
  private int mAction = -1;

  /**
   * The listener reads mAction, so the value set just before showDialog decides what a picked
   * entry does; dismissing without a selection does nothing.
   */
  private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface dialog) {
      // Start the action, when the dialog is dismissed
      final ContactFieldListDialog contactFieldListDialog = (ContactFieldListDialog) dialog;
      final ContactAccess.ContactField field = contactFieldListDialog.getSelectedContactField();
      if (field != null) {
        switch (mAction) {
          case ACTION_CALL:
            callNumber(mActivity, field.Data1);
            break;
          case ACTION_SEND_SMS:
            sendSms(mActivity, field.Data1);
            break;
          case ACTION_SEND_EMAIL:
            sendEmail(mActivity, field.Data1);
            break;
        }
      }
    }
  };

  /**
   * Constructor
   * 
   * @param activity
   *          the calling activity
   */
  public ContactCallTools(Activity activity) {
    mActivity = activity;
    mContactAccess = ContactAccessFactory.create(activity);
  }

  /**
   * Set the contact handle and reset all cached fields
   * 
   * @param contactHandle
   *          the contact handle
   */
  public void setContactHandle(ContactHandle contactHandle) {
    // Dropping the cached lists forces the next call(), sendSms() or sendEmail() to reload from
    // this contact instead of reusing the previous contact's fields.
    mContactHandle = contactHandle;
    // Set all contact's fields to null

    mPhones = null;
    mSms = null;
    mEmails = null;

    // Always provide a fresh dialog when changing contact
    mActivity.removeDialog(DIALOG_PHONE_LIST);
    mActivity.removeDialog(DIALOG_SMS_LIST);
    mActivity.removeDialog(DIALOG_EMAIL_LIST);
    mActivity.removeDialog(DIALOG_ADDRESS_LIST);
  }

  /**
   * Call a phone number. Load numbers if needed
   */
  public void call() {
    // Load numbers if needed
    if (mPhones == null) {
      // Loaded only on first use after setContactHandle; later calls reuse the cached list.
      loadPhones();
    }
    // Make the call
    if (!mPhones.isEmpty()) {
      // A single number is called directly, so the chooser is only shown when there is a real
      // choice.
      if (mPhones.size() == 1) {
        callNumber(mActivity, mPhones.get(0).Data1);
      } else {
        // Must be set before showDialog, since the dismiss listener dispatches on it.
        mAction = ACTION_CALL;
        mActivity.showDialog(DIALOG_PHONE_LIST);
      }
    }
  }

  /**
   * Send sms to a number. Load numbers if needed
   */
  public void sendSms() {
    // Load numbers if needed
    if (mSms == null) {
      // Throws if no contact handle has been set.
      loadSms();
    }
    // Send the sms
    if (!mSms.isEmpty()) {
      if (mSms.size() == 1) {
        sendSms(mActivity, mSms.get(0).Data1);
      } else {
        mAction = ACTION_SEND_SMS;
        mActivity.showDialog(DIALOG_SMS_LIST);
      }
    }
  }

  /**
   * Send Email to an address. Load email addresses if needed
   */
  public void sendEmail() {
    // Load email addresses if needed
    if (mEmails == null) {
      loadEmails();
    }
    // Send the email
    if (!mEmails.isEmpty()) {
      if (mEmails.size() == 1) {
        sendEmail(mActivity, mEmails.get(0).Data1);
      } else {
        mAction = ACTION_SEND_EMAIL;
        mActivity.showDialog(DIALOG_EMAIL_LIST);
      }
    }
  }

  /**
   * Load the phone numbers
   */
  private void loadPhones() {
    // Loading without a contact would have nothing to query, so this is a programming error rather
    // than an empty result.
    if (mContactHandle == null) {
      throw new RuntimeException("You must call setContactHandle() first");
    }
    mPhones = new ArrayList<ContactAccess.ContactField>();
    final ContactAccess.ContactFieldsIterator cPhones = mContactAccess.getAllFields(mContactHandle,
        ContactAccess.KIND_PHONE, null);
    while (cPhones.hasNext()) {
      mPhones.add(cPhones.next());
    }
    // The iterator is closed only after a full pass; an exception while iterating leaves it open.
    cPhones.close();
  }

  /**
   * Load the sms numbers
   */
  private void loadSms() {
    if (mContactHandle == null) {
      throw new RuntimeException("You must call setContactHandle() first");
    }
    mSms = new ArrayList<ContactAccess.ContactField>();
    // Reads the same fields as loadPhones, keeping only those whose Type is 2.
    final ContactAccess.ContactFieldsIterator cPhones = mContactAccess.getAllFields(mContactHandle,
        ContactAccess.KIND_PHONE, null);
    while (cPhones.hasNext()) {
      final ContactAccess.ContactField contact = cPhones.next();
      if (contact.Type == 2) {
        mSms.add(contact);
      }
    }
    cPhones.close();
  }

  /**
   * Load the email addresses
   */
  private void loadEmails() {
    if (mContactHandle == null) {
      throw new RuntimeException("You must call setContactHandle() first");
    }
    mEmails = new ArrayList<ContactAccess.ContactField>();
    final ContactAccess.ContactFieldsIterator cEmails = mContactAccess.getAllFields(
        mContactHandle, ContactAccess.KIND_EMAIL, null);
    while (cEmails.hasNext()) {
      final ContactAccess.ContactField contact = cEmails.next();
      mEmails.add(contact);

    }
    cEmails.close();
  }

  /**
   * Create dialog
   * <p>
   * <b>Must be called from the parent activity creation</b>
   * </p>
   * 
   * @param id
   * @param title
   * @return the dialog that was called
   */
  public Dialog onCreateDialog(int id, CharSequence title) {
    // Unknown IDs, including DIALOG_ADDRESS_LIST, return null so the activity can handle them
    // itself.
    Dialog dialog = null;
    switch (id) {
      case DIALOG_PHONE_LIST:
        // The dialog keeps the list current at creation time, which is why setContactHandle
        // removes dialogs when the lists change.
        dialog = new ContactFieldListDialog(mActivity, title, mPhones);
        break;
      case DIALOG_SMS_LIST:
        dialog = new ContactFieldListDialog(mActivity, title, mSms);
        break;
      case DIALOG_EMAIL_LIST:
        dialog = new ContactFieldListDialog(mActivity, title, mEmails);
        break;
    }
    if (dialog != null) {
      dialog.setOnDismissListener(mOnDismissListener);
    }
    return dialog;
  }

  /**
   * Get Intent to call a number
   * 
   * @param phoneNumber
   *          the phone number to call
   * @return intent
   */
  public static Intent getIntentCallNumber(String phoneNumber) {
    Intent intent = null;
    // Emergency numbers get ACTION_DIAL, which opens the dialer without placing the call, instead
    // of ACTION_CALL.
    if (PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
      intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
    } else {
      intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
    }
    return intent;
  }

  /**
   * Call a number
   * 
   * @param context
   * @param phoneNumber
   *          the number to call
   */
  public static void callNumber(Context context, String phoneNumber) {
    // Null or empty numbers are ignored instead of starting an activity with an empty tel URI.
    if (!TextUtils.isEmpty(phoneNumber)) {
      final Intent intent = getIntentCallNumber(phoneNumber);
      context.startActivity(intent);
    }
  }

  /**
   * Get Intent to call voice mail
   * 
   * @return intent
   */
  public static Intent getIntentCallVoiceMail() {
    // The voicemail scheme carries no number, so "x" only fills the required scheme-specific part.
    final Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("voicemail", "x", null));
    return intent;
  }

  /**
   * Call voice mail
   * 
   * @param context
   */
  public static void callVoiceMail(Context context) {
    final Intent intent = getIntentCallVoiceMail();
    context.startActivity(intent);
  }

  /**
   * Get Intent to send sms
   * 
   * @param phoneNumber
   *          the sms number to send
   * @return intent
   */
  public static Intent getIntentSendSms(String phoneNumber) {
    return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNumber, null));
  }

  /**
   * Send sms
   * 
   * @param context
   * @param phoneNumber
   *          the sms number to send
   */
  public static void sendSms(Context context, String phoneNumber) {
    if (!TextUtils.isEmpty(phoneNumber)) {
      final Intent intent = getIntentSendSms(phoneNumber);
      context.startActivity(intent);
    }
  }

  /**
   * Get Intent to send email
   * 
   * @param email
   *          the email to send
   * @return Intent
   */
  public static Intent getIntentSendEmail(String email) {
    return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
  }

  /**
   * Send email
   * 
   * @param context
   * @param email
   *          the email to send
   */
  public static void sendEmail(Context context, String email) {
    if (!TextUtils.isEmpty(email)) {
      final Intent intent = getIntentSendEmail(email);
      context.startActivity(intent);
    }
  }

  /**
   * Get Intent to show map about a specific address
   * 
   * @param address
   *          the address to show
   * @return intent
   */
  public static Intent getIntentShowMap(String address) {
    String addressUrlEncoded = null;
    try {
      // UTF-8 is always supported by Java, so this exception cannot occur in practice and is
      // turned into an AssertionError.
      addressUrlEncoded = URLEncoder.encode(address, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
    // The 0,0 coordinates are only a placeholder; the q parameter holds the address to search.
    return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + addressUrlEncoded));
  }

  /**
   * Show map about a specific address
   * 
   * @param context
   * @param address
   *          the address to show
   */
  public static void showMap(Context context, String address) {
    try {
      final Intent intent = getIntentShowMap(address);
      context.startActivity(intent);
    } catch (final ActivityNotFoundException e) {
      Log.e("CONTACTVAULT", TAG + " No application to display Map");
    }
  }

  /**
   * Launch the action depending on the given contact field
   * 
   * @param context
   * @param contactField
   */
  public static void startActivity(Context context, ContactAccess.ContactField contactField) {
    // Kind values match those passed to getAllFields above; other kinds are ignored.
    switch (contactField.Kind) {
      case ContactAccess.KIND_PHONE:
        callNumber(context, contactField.Data1);
        break;
      case ContactAccess.KIND_EMAIL:
        sendEmail(context, contactField.Data1);
        break;
      case ContactAccess.KIND_POSTAL:
        showMap(context, contactField.Data1);
        break;
    }
  }

  /**
   * Save in the contact database the custom ringtone to use
   * 
   * @param a_ContactAccess
   *          contact's database
   * @param a_ContactHandle
   *          handle of the contact to modifiy
   * @param a_Ringtone
   *          Ringtone to use for the contact
   */
  public static void setCustomRingtone(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle,
      String a_Ringtone) {
    if (a_ContactHandle != null) {
      final ContactAccess.ContactField a_Entry = new ContactAccess.ContactField();
      a_Entry.Kind = ContactAccess.KIND_RINGTONE;
      a_Entry.Data1 = a_Ringtone;
      a_ContactAccess.updateField(a_Entry, a_ContactHandle);

      // Disable send voicemail if any.
      setSendVoiceMail(a_ContactAccess, a_ContactHandle, false);
    }
  }

  /**
   * Save in the contact database the custom voicemail behavior
   * 
   * @param a_ContactAccess
   *          contact's database
   * @param a_ContactHandle
   *          handle of the contact to modifiy
   * @param a_send
   *          <code>true</code> to send contact's voicemail to the contact <code>false</code>
   *          otherwise
   */
  public static void setSendVoiceMail(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle,
      boolean a_send) {
    if (a_ContactHandle != null) {
      final ContactAccess.ContactField a_Entry = new ContactAccess.ContactField();
      a_Entry.Kind = ContactAccess.KIND_VOICEMAIL;
      // The flag is stored as the string "1" or "0", not as a boolean.
      a_Entry.Data1 = (a_send ? "1" : "0");
      a_ContactAccess.updateField(a_Entry, a_ContactHandle);
    }
  }
}
