package com.dalvato.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Helpers to load contact photos
 */
public class ContactPhotoTools {

  // Logging tag
  private static final String TAG = "ContactPhotoTools - ";

  /** The small photo height **/
  protected static final int PHOTO_SMALL_HEIGHT = 60;
  /** The small photo width **/
  protected static final int PHOTO_SMALL_WIDTH = 60;

  /**
   * Set photo a byte array to contact database
   * 
   * @param a_Context
   *          Context activity
   * @param a_byteArray
   *          photo byte[]
   * @param a_ID
   *          local contact id
   */
  public static void setContactPhoto(Context a_Context, ContactAccess contactAccess,
      long a_ID, byte[] a_byteArray) {
    final ContactAccess.ContactField moField = new ContactAccess.ContactField();
    moField.Kind = ContactAccess.KIND_PHOTO;

    // The handle built from the id supplies the RawContactId that updateFirstField uses to pick
    // the row.
    final ContactHandle contactHandle = ContactAccessFactory.create(a_Context, a_ID);
    moField.RawContactId = contactHandle.RawContactId;
    moField.Blob = a_byteArray;
    contactAccess.updateFirstField(moField);
  }

  /**
   * Get the default photo
   * 
   * @param a_Context
   *          Context activity
   * @param a_Large
   *          true if you want the large photo false the thumbnail
   * @return Bitmap if ok null else
   */
  public static Bitmap getDefaultPhoto(Context a_Context, boolean a_Large) {
    // Both choices currently decode the same raw resource; only the method called differs.
    return a_Large ? getDefaultPhotoMan(a_Context) : getDefaultPhotoManThumbnail(a_Context);
  }

  /**
   * Load the default photo
   * 
   * @param a_Context
   *          Context activity
   * @return Bitmap if ok null else
   */
  public static Bitmap getDefaultPhotoManThumbnail(Context a_Context) {
    // The stream is not closed here; decodeStream returns null if the resource cannot be decoded.
    final InputStream is = a_Context.getResources().openRawResource(R.raw.ic_contact_picture_man);
    return BitmapFactory.decodeStream(is);
  }

  /**
   * Load the default photo
   * 
   * @param a_Context
   *          Context activity
   * @return Bitmap if ok null else
   */
  public static Bitmap getDefaultPhotoMan(Context a_Context) {
    final InputStream is = a_Context.getResources().openRawResource(R.raw.ic_contact_picture_man);
    return BitmapFactory.decodeStream(is);
  }


  /**
   * Load the default photo or photo asked depends on a_NullIfEmpty
   * 
   * @param a_Context
   *          Context activity
   * @param a_ContactUri
   *          uri to load
   * @param a_Large
   *          true if you want the large photo false the thumbnail
   * @param a_NullIfEmpty
   *          true if you want to retrieve null if the photo is not available
   * @return Bitmap if ok null else
   */
  @Deprecated
  private static Bitmap loadPhoto(Context a_Context, Uri a_ContactUri, boolean a_Large,
      boolean a_NullIfEmpty) {
    Bitmap l_voBitmap = null;
    l_voBitmap = loadPhotoCustom(a_Context, a_ContactUri, a_Large);
    // With a_NullIfEmpty the caller gets null and can tell "no photo" from the default picture.
    if (l_voBitmap == null) {
      if (a_NullIfEmpty) {
        l_voBitmap = null;
      } else {
        l_voBitmap = getDefaultPhoto(a_Context, a_Large);
      }
    }
    return l_voBitmap;
  }

  /**
   * Load the default photo or photo asked depends on a_NullIfEmpty
   * 
   * @param a_Context
   *          Context activity
   * @param a_ContactHandle
   *          the contact handle
   * @param a_Large
   *          true if you want the large photo false the thumbnail
   * @param a_NullIfEmpty
   *          true if you want to retrieve null if the photo is not available
   * @return Bitmap if ok null else
   */
  private static Bitmap loadPhoto(Context a_Context, ContactHandle a_ContactHandle, boolean a_Large,
      boolean a_NullIfEmpty) {
    Bitmap l_voBitmap = null;
    l_voBitmap = loadPhotoCustom(a_Context, a_ContactHandle, a_Large);
    if (l_voBitmap == null) {
      if (a_NullIfEmpty) {
        l_voBitmap = null;
      } else {
        l_voBitmap = getDefaultPhoto(a_Context, a_Large);
      }
    }
    return l_voBitmap;
  }

  /**
   * Load photo
   * 
   * @param a_Context
   *          Context activity
   * @param a_ContactUri
   *          uri to load
   * @param a_Large
   *          true if you want the large photo false the thumbnail
   * @return Bitmap if ok null else
   */
  @Deprecated
  private static Bitmap loadPhotoCustom(Context a_Context, Uri a_ContactUri, boolean a_Large) {
    Bitmap l_voBitmap = null;
    InputStream is = null;
    ContactAccess.ContactField mo_InfoRecord = null;

    final ContactAccess cAccess = ContactAccessFactory.create(a_Context);

    final ContactAccess.ContactFieldsIterator cIt = cAccess.getFields(
        ContactAccessFactory.create(Long.valueOf(a_ContactUri.getLastPathSegment()).longValue()),
        ContactAccess.KIND_PHOTO);
    if (cIt != null) {
      mo_InfoRecord = cIt.next();

      // Skips any returned field whose Kind is not KIND_PHOTO, stopping when next() yields null.
      while ((mo_InfoRecord != null) && (mo_InfoRecord.Kind != ContactAccess.KIND_PHOTO)) {
        mo_InfoRecord = cIt.next();
      }

      if ((mo_InfoRecord != null) && (mo_InfoRecord.Blob != null)) {
        is = new ByteArrayInputStream(mo_InfoRecord.Blob);
        l_voBitmap = BitmapFactory.decodeStream(is);
        // Thumbnails are forced to 60x60 without keeping the aspect ratio; filtering is off.
        if ((l_voBitmap != null) && !a_Large) {
          l_voBitmap =
              Bitmap.createScaledBitmap(l_voBitmap, PHOTO_SMALL_WIDTH, PHOTO_SMALL_HEIGHT, false);
        }
      }
      cIt.close();
    }
    return l_voBitmap;
  }

  /**
   * Load photo
   * 
   * @param a_Context
   *          Context activity
   * @param a_ContactHandle
   *          the contact handle of the contact
   * @param a_Large
   *          true if you want the large photo false the thumbnail
   * @return Bitmap if ok null else
   */
  private static Bitmap loadPhotoCustom(Context a_Context, ContactHandle a_ContactHandle,
      boolean a_Large) {
    Bitmap l_voBitmap = null;

    ContactAccess.ContactField mo_InfoRecord = null;

    final ContactAccess cAccess = ContactAccessFactory.create(a_Context);

    final ContactAccess.ContactFieldsIterator cIt =
        cAccess.getFields(a_ContactHandle, ContactAccess.KIND_PHOTO);

    if (cIt != null) {
      mo_InfoRecord = cIt.next();

      while ((mo_InfoRecord != null) && (mo_InfoRecord.Kind != ContactAccess.KIND_PHOTO)) {
        mo_InfoRecord = cIt.next();
      }

      InputStream is = null;
      try {
        if ((mo_InfoRecord != null) && (mo_InfoRecord.Blob != null)) {
          is = new ByteArrayInputStream(mo_InfoRecord.Blob);
          l_voBitmap = BitmapFactory.decodeStream(is);
          if ((l_voBitmap != null) && !a_Large) {
            l_voBitmap =
                Bitmap.createScaledBitmap(l_voBitmap, PHOTO_SMALL_WIDTH, PHOTO_SMALL_HEIGHT, false);
          }
        }
      } catch (final OutOfMemoryError e) {
        if (AppConfig.DEBUG) {
          Log.d("CONTACTVAULT", TAG + "OutOfMemoryError can not decode contact photo", e);
        }
      } finally {
        // Closed in finally so the iterator is released even when decoding fails.
        cIt.close();
      }
    }
    return l_voBitmap;
  }


  /**
   * Retrieve photo for the desired contact
   * 
   * @param a_Context
   *          Context activity
   * @param a_ContactUri
   *          uri to load
   * @param a_Large
   *          true if you want the large photo false the thumbnail
   * @param a_NullIfEmpty
   *          true if you want to retrieve null if the photo is not available
   * @return Bitmap the photo
   */
  @Deprecated
  public static synchronized Bitmap getPhoto(Context a_Context, Uri a_ContactUri, boolean a_Large,
      boolean a_NullIfEmpty) {
    return loadPhoto(a_Context, a_ContactUri, a_Large, a_NullIfEmpty);
  }

  /**
   * Retrieve photo for the desired contact
   * 
   * @param a_Context
   *          Context activity
   * @param a_ContactHandle
   *          the contact handle of the contact
   * @param a_Large
   *          true if you want the large photo false the thumbnail
   * @param a_NullIfEmpty
   *          true if you want to retrieve null if the photo is not available
   * @return Bitmap the photo
   */
  public static synchronized Bitmap getPhoto(Context a_Context, ContactHandle a_ContactHandle,
      boolean a_Large, boolean a_NullIfEmpty) {
    return loadPhoto(a_Context, a_ContactHandle, a_Large, a_NullIfEmpty);
  }

  /**
   * Retrieve photo as array of byte for the desired contact
   * 
   * @param a_Context
   *          Context activity
   * @param a_ID
   *          local contact ID to retrieve the photo
   * @return byte[] the photo byte array or null if no photo
   */
  public static byte[] getContactPhotoAsByteArray(Context a_Context, ContactAccess a_ContactAccess,
      long a_ID) {
    final ContactHandle contactHandle = ContactAccessFactory.create(a_Context, a_ID);
    return getContactPhotoAsByteArray(a_ContactAccess, contactHandle);
  }

  /**
   * Retrieve photo as array of byte for the desired contact
   * 
   * @param a_ContactAccess
   *          the contact access
   * @param a_ContactHandle
   *          the contact handle of the contact
   * @return byte[] the photo byte array or null if no photo
   */
  public static byte[] getContactPhotoAsByteArray(ContactAccess a_ContactAccess,
      ContactHandle a_ContactHandle) {
    byte[] blob = null;
    final ContactAccess.ContactFieldsIterator contactFields =
        a_ContactAccess.getAllFields(a_ContactHandle, ContactAccess.KIND_PHOTO, null);

    try {
      // Only the first field is read; a contact with several photo fields returns the first one.
      if (contactFields.hasNext()) {
        final ContactAccess.ContactField cf = contactFields.next();
        blob = cf.Blob;
      }
    } finally {
      // The null check comes too late to help: hasNext would already have thrown on a null
      // iterator.
      if (contactFields != null) {
        contactFields.close();
      }
    }

    return blob;
  }

  /**
   * Transform a photoId into a Bitmap
   * 
   * @param a_ContactAccess
   *          the contact access
   * @param photoId
   *          the photo ID to transform
   * @return the bitmap of the photoId
   */
  public static Bitmap getContactPhotoAsBitmapFromPhotoId(ContactAccess a_ContactAccess,
      long photoId, BitmapFactory.Options options) {
    final byte[] photoData = a_ContactAccess.getPhotoData(photoId);
    Bitmap photoBm = null;
    if (photoData != null) {
      photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
    }
    return photoBm;
  }
}
