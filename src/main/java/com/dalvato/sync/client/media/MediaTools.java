/*
 * Static helpers that connect the app's own media provider tables (files, albums, thumbnails,
 * browsing) with the platform MediaStore. Status and sync columns of file rows are read and
 * written by id, and thumbnail and screen images are decoded from stored blobs. Photo and video
 * counts come from MediaStore, optionally filtered by the last-backup and remind-later times kept
 * in shared preferences. Each query reads at most the first row or the row count and closes its
 * cursor before returning, falling back to null, 0 or -1 when the cursor is null or empty. The
 * rest maps between two numbering schemes for media and file types, formats byte sizes, and looks
 * up or deletes browsing rows by guid.
 */
package com.dalvato.sync.client.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tools on medias
 */
public class MediaTools {
	/**
	 * Prefix put in front of the method name in every log message of this class.
	 */
	private final static String TAG = "MediaTools - ";

	/**
	 * Clear media, thumbnails
	 */
	public static void cleanMedia(Context a_Context) {
		// Clean files
		a_Context.getContentResolver().delete(MediaTables.Files.CONTENT_URI, null, null);

		// Clean albums
		a_Context.getContentResolver().delete(MediaTables.Albums.CONTENT_URI, null, null);

		// Clean thumbnails
		a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, null, null);
	}

	/**
	 * Return path of a specific photo in thumbnails cursor
	 */
	public static String getPhotoPath(Context a_Context, long a_ImageId) {
		// Stays null when the image has no row in the platform thumbnails table or the query
		// yields no cursor.
		String strPath = null;

		// Get the path of this photo for backup
		Cursor oCursor = a_Context.getContentResolver().query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.DATA },
				MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
				new String[] { Long.toString(a_ImageId) }, null);

		if (oCursor != null) {
			if (oCursor.moveToFirst()) {
				// Only the first thumbnail row for the image is used, and its DATA column, the
				// thumbnail's own file path, is what gets returned.
				strPath = oCursor.getString(0);
			}
			oCursor.close();
		}

		return strPath;
	}

	/**
	 * Get status of a specific file id
	 */
	public static int getStatus(Context a_Context, long a_Id) {
		// -1 is returned when the id has no row or no cursor comes back, so callers can tell it
		// apart from a stored status.
		int iRet = -1;

		// Appending the id to the content URI addresses a single row, so no selection is needed.
		Cursor oCursor = a_Context.getContentResolver().query(
				ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id),
				new String[] { "_status" }, null, null, null);

		if (oCursor != null) {
			if (oCursor.moveToFirst()) {
				iRet = oCursor.getInt(0);
			}
			oCursor.close();
		}

		return iRet;
	}

	/**
	 * Update status of a specific file id
	 */
	public static void updateStatus(Context a_Context, long a_Id, int a_Type, int a_NewStatus) {
		ContentValues oValues = new ContentValues(1);
		oValues.put("_status", a_NewStatus);

		// The _type selection acts as a guard: if the row's _type differs from a_Type nothing is
		// updated and no error is raised.
		a_Context.getContentResolver().update(
				ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), oValues,
				"_type=?", new String[] { Integer.toString(a_Type) });
	}

	/**
	 * Set all status to zero
	 */
	public static void resetStatus(Context a_Context) {
		ContentValues oValues = new ContentValues(1);
		oValues.put("_status", 0);

		// Only rows with a positive status are touched; rows already at zero, or with a negative
		// status, keep their value.
		a_Context.getContentResolver().update(MediaTables.Files.CONTENT_URI, oValues,
				"_status>0", null);
	}

	/**
	 * Update status and sync position of a specific file id
	 */
	public static void updateSyncAndStatus(Context a_Context, long a_Id, int a_NewStatus,
			int a_SyncPos) {
		ContentValues oValues = new ContentValues(1);
		oValues.put("_status", a_NewStatus);
		oValues.put("_syncing", a_SyncPos);

		// Unlike updateStatus there is no _type check, so the row with this id is updated whatever
		// its type.
		a_Context.getContentResolver().update(
				ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), oValues, null, null);
	}

	/**
	 * @return number of photos/videos not yet uploaded
	 */
	public static int getPhotosVideosNotYetUploadedCount(Context a_Context) {
		int nCount = 0;

		// Counts rows with _syncing at least 1 and _status above 2; only _id is projected because
		// only the row count is used.
		Cursor oCursor = a_Context.getContentResolver().query(
				MediaTables.Files.CONTENT_URI,
				new String[] { "_id" },
				"_syncing>= 1 AND _status>" + Integer.toString(2),
				null, null);

		if (oCursor != null) {
			if (oCursor.moveToFirst()) {
				nCount = oCursor.getCount();
			}

			oCursor.close();
		}

		return nCount;
	}

	/**
	 * @return number of photos/videos modify since last Sync
	 */
	public static int getPhotosVideosModifiedCount(Context a_Context) {

		int nCount = 0;

		SharedPreferences oSettings = a_Context.getSharedPreferences("preflastsync", 0);
		// Stored times are divided by 1000 to compare with DATE_ADDED, which MediaStore keeps in
		// seconds; a missing key gives 0, so every item counts.
		long nLastBackUpPhoto = oSettings.getLong("photo", 0) / 1000;
		long nLastBackUpVideo = oSettings.getLong("video", 0) / 1000;

		SharedPreferences oPrefs = a_Context.getSharedPreferences(PreferencesManager.PREFS_UI_NAME,
				0);
		// The remind-later time applies to both photos and videos, and whichever of it and each
		// last-backup time is later becomes the cutoff: a photo backup at 1000 s and remind-later
		// at 1500 s give a photo cutoff of 1500 s.
		long nRemindLaterPhoto = oPrefs.getLong("remindlatertime", 0) / 1000;

		if (nRemindLaterPhoto > nLastBackUpPhoto) {
			nLastBackUpPhoto = nRemindLaterPhoto;
		}

		if (nRemindLaterPhoto > nLastBackUpVideo) {
			nLastBackUpVideo = nRemindLaterPhoto;
		}

		// Updating video information from Media Provider
		Cursor oCursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATE_ADDED + "> ?",
				new String[] { Long.toString(nLastBackUpVideo) }, null);

		// Videos are counted first and photos are added to that total below, so the result is the
		// sum of both.
		if (oCursor != null) {
			if (oCursor.moveToFirst()) {
				nCount = oCursor.getCount();
			}

			oCursor.close();
		}

		// Updating photo information from Media Provider
		oCursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATE_ADDED + "> ?",
				new String[] { Long.toString(nLastBackUpPhoto) }, null);

		if (oCursor != null) {
			if (oCursor.moveToFirst()) {
				nCount += oCursor.getCount();
			}

			oCursor.close();
		}

		return nCount;
	}

	/**
	 * @param a_MediaType
	 *            1 for photos, 2 for videos
	 * @return long last backup date
	 */
	public static long getLastBackupDate(Context a_Context, int a_MediaType) {

		// Returns the raw stored value, without the division by 1000 done in
		// getPhotosVideosModifiedCount; 0 when nothing is stored or a_MediaType is neither 1 nor
		// 2.
		long nLastBackup = 0;
		switch (a_MediaType) {
		case 1:
			nLastBackup = PreferencesManager.getLong(a_Context,
					"preflastsync",
					"photo", 0);
			break;
		case 2:
			nLastBackup = PreferencesManager.getLong(a_Context,
					"preflastsync",
					"video", 0);
			break;
		default:
			break;
		}
		return nLastBackup;
	}

	/**
	 * @return number of photo present in media provider
	 */
	public static int getPhotoCount(Context a_Context) {
		int nCount = 0;

		// Counts every image in external MediaStore with no date filter; projecting only _id keeps
		// the cursor small.
		Cursor oCursor = a_Context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, null, null, null);

		if (oCursor == null) {
			nCount = 0;
		} else {
			// moveToFirst fails only on an empty result, which gives 0; otherwise getCount covers
			// all rows, not just the first.
			if (oCursor.moveToFirst()) {
				nCount = oCursor.getCount();
			} else {
				nCount = 0;
			}
			oCursor.close();
		}

		return nCount;
	}

	/**
	 * @return number of video present in media provider
	 */
	public static int getVideoCount(Context a_Context) {
		int nCount = 0;

		// Same counting as getPhotoCount, over the video table.
		Cursor oCursor = a_Context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID }, null, null, null);

		if (oCursor == null) {
			nCount = 0;
		} else {
			if (oCursor.moveToFirst()) {
				nCount = oCursor.getCount();
			} else {
				nCount = 0;
			}

			oCursor.close();
		}

		return nCount;
	}

	/**
	 * Clear photo and video thumbnails
	 */
	public static void clearThumbnails(Context a_Context) {
		// Only thumbnail rows with _type 1 or 2 are deleted; others, such as the _type 4 rows
		// removed by clearTracks, stay.
		a_Context.getContentResolver().delete(
				MediaTables.Thumbnails.CONTENT_URI,
				"_type=? or _type=? ",
				new String[] { Integer.toString(1),
						Integer.toString(2) });
	}

	/**
	 * Clear tracks thumbnails
	 */
	public static void clearTracks(Context a_Context) {
		// Complements clearThumbnails: only _type 4 rows go, while _type 1 and 2 rows stay.
		a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI,
				"_type=4", null);
	}

	/**
	 * Get thumbnail
	 */
	public static Bitmap getThumbnail(Context a_Context, long a_Id) {
		// Null is returned when the id has no row, the _thumbnail column is null, or the bytes
		// cannot be decoded into a bitmap.
		Bitmap oBitmap = null;

		Cursor oCursor = a_Context.getContentResolver().query(
				ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_Id),
				new String[] { "_thumbnail" }, null, null, null);

		if (oCursor != null) {
			if (oCursor.moveToFirst()) {
				if (!oCursor.isNull(0)) {
					// The blob is copied out as a byte array, so the cursor can be closed before
					// decoding; each branch below closes it exactly once.
					byte[] oData = oCursor.getBlob(0);
					oCursor.close();

					if (oData != null) {
						oBitmap = BitmapFactory.decodeByteArray(oData, 0, oData.length);
					}
				} else {
					oCursor.close();
				}
			} else {
				oCursor.close();
			}
		}

		return oBitmap;
	}

	/**
	 * Get Screen
	 */
	public static Bitmap getScreen(Context a_Context, long a_Id) {
		// Same lookup as getThumbnail(Context, long), but reads the _screen column of the same
		// thumbnails row.
		Bitmap oBitmap = null;

		Cursor oCursor = a_Context.getContentResolver().query(
				ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_Id),
				new String[] { "_screen" }, null, null, null);

		if (oCursor != null) {
			if (oCursor.moveToFirst()) {
				if (!oCursor.isNull(0)) {
					byte[] oData = oCursor.getBlob(0);
					oCursor.close();

					if (oData != null) {
						oBitmap = BitmapFactory.decodeByteArray(oData, 0, oData.length);
					}
				} else {
					oCursor.close();
				}
			} else {
				oCursor.close();
			}
		}

		return oBitmap;
	}

	/**
	 * Get thumbnail of a photo or video by its display name
	 */
	public static Bitmap getThumbnail(Context a_Context, String a_FileName) {

		Cursor oCursor = null;
		Bitmap oBitmap = null;

		// Verify file type
		int type = TFileParams.getFileType(a_FileName);
		// The file type picks the MediaStore table: 4 searches images, 2 searches videos, and any
		// other type leaves the cursor null so null is returned.
		switch (type) {
		case 4:
			// Matching is on display name only, so when several files share a name the first row
			// returned is used.
			oCursor = a_Context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] { a_FileName }, null);
			break;
		case 2:
			oCursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media._ID },
					MediaStore.Video.Media.DISPLAY_NAME + "=?",
					new String[] { a_FileName }, null);
			break;
		default:
			break;
		}

		if (oCursor != null) {

			if (oCursor.moveToFirst()) {
				long id = oCursor.getLong(0);

				// An id of 0 or below is never passed to the thumbnail generators.
				if (id > 0) {
					switch (type) {
					case 2:
						// The bitmap comes from whatever IVideoThumbnail MediaFactory supplies;
						// with VideoThumbnail15 it is always null.
						IVideoThumbnail iGenVideo = MediaFactory.createVideoThumbnailGenerator();
						oBitmap = iGenVideo.getThumbnail(a_Context.getContentResolver(), id);
						break;
					case 4:
						IImageThumbnail iGenPhoto = MediaFactory.createThumbnailGenerator();
						oBitmap = iGenPhoto.getThumbnail(a_Context.getContentResolver(), id, 0);
						break;
					default:
						break;
					}
				}
			}

			// Closed after the id has been read, on every path where a cursor was opened.
			oCursor.close();
		}

		return oBitmap;
	}

	/**
	 * Convert file type to media type
	 * 
	 * @param a_FileType
	 *            file type
	 * @return media type, 0 if unknown
	 */
	public static int convertToMediaType(int a_FileType) {
		int iMediaType = 0;

		// Maps 4 to 1, 2 to 2 and 1 to 4; anything else, including 8, gives 0, so this does not
		// fully undo convertToFileType, which also maps 5 to 8.
		switch (a_FileType) {
		case 4:
			iMediaType = 1;
			break;
		case 2:
			iMediaType = 2;
			break;
		case 1:
			iMediaType = 4;
			break;
		default:
			break;
		}

		return iMediaType;
	}

	/**
	 * Convert media type to file type
	 * 
	 * @param a_MediaType
	 *            media type
	 * @return file type, 0 if unknown
	 */
	public static int convertToFileType(int a_MediaType) {
		int iFileType = 0;

		// Reverses convertToMediaType for 1, 2 and 4, plus 5 to 8; for example
		// convertToFileType(convertToMediaType(4)) is 4.
		switch (a_MediaType) {
		case 2:
			iFileType = 2;
			break;
		case 1:
			iFileType = 4;
			break;
		case 4:
			iFileType = 1;
			break;
		case 5:
			iFileType = 8;
			break;
		default:
			break;
		}

		return iFileType;
	}

	/**
	 * create thumbnail bitmap
	 * 
	 * @param a_Context
	 *            app context
	 * @param a_Width
	 *            thumb max width
	 * @param a_Height
	 *            thumb max height
	 * @param a_Uri
	 *            photo Uri
	 * @return the thumbnail bitmap
	 */
	public static Bitmap createThumbnailBitmap(Context a_Context, int a_Width, int a_Height,
			Uri a_Uri) throws FileNotFoundException {
		// Stay -1 if the bounds pass cannot read the image; BitmapFactory then reports -1 too, and
		// with positive limits the scale stays 1.
		int nWidth = -1;
		int nHeight = -1;
		int nScale = 1;
		Bitmap oRetBmp;

		if (AppConfig.DEBUG) {
			Log.d("MEDIABACKUP_SRV", TAG + "createThumbnailBitmap, uri = " + a_Uri);
		}

		InputStream oIn = null;
		try {
			oIn = a_Context.getContentResolver().openInputStream(a_Uri);

			BitmapFactory.Options oOptions = new BitmapFactory.Options();
			// The first pass only reads dimensions: with inJustDecodeBounds no pixels are
			// allocated and decodeStream returns null.
			oOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(oIn, null, oOptions);

			nWidth = oOptions.outWidth;
			nHeight = oOptions.outHeight;
		} catch (FileNotFoundException e) {
			Log.e("MEDIABACKUP", TAG + "createThumbnailBitmap" + e.toString());
			// The exception is logged and passed on to the caller, and the finally block still
			// closes the stream.
			throw e;

		} finally {
			if (oIn != null) {
				try {
					oIn.close();
				} catch (IOException e) {
					Log.e("MEDIABACKUP", TAG + "createThumbnailBitmap", e);
				}
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("MEDIABACKUP_SRV", TAG + "createThumbnailBitmap, width = " + nWidth + ", height = " + nHeight);
		}

		// nScale doubles until the shorter side divided by it fits its matching limit, and
		// nOldScale keeps the previous power of two so the decoded shorter side stays at or above
		// that limit; 3000x4000 with a_Width 500 tries 3000, 1500, 750, 375, stops at nScale 8 and
		// keeps nOldScale 4, about 750x1000.
		int nOldScale = 1;
		if (nWidth < nHeight) {
			while ((nWidth / nScale) > a_Width) {
				nOldScale = nScale;
				nScale *= 2;
			}
		} else {
			while ((nHeight / nScale) > a_Height) {
				nOldScale = nScale;
				nScale *= 2;
			}
		}
		// These divided sizes only feed the debug log; the actual reduction comes from
		// inSampleSize below.
		nWidth /= nOldScale;
		nHeight /= nOldScale;

		if (AppConfig.DEBUG) {
			Log.v("MEDIABACKUP_SRV", TAG + "outWidth=" + nWidth + " outHeight=" + nHeight);
		}

		BitmapFactory.Options oOpts = new BitmapFactory.Options();
		// nOldScale is always a power of two, which BitmapFactory applies as a whole-number
		// reduction on each side.
		oOpts.inSampleSize = nOldScale;
		oIn = null;

		try {
			// The bounds pass consumed the first stream, so the Uri is opened again for the real
			// decode.
			oIn = a_Context.getContentResolver().openInputStream(a_Uri);
			oRetBmp = BitmapFactory.decodeStream(oIn, null, oOpts);
		} catch (FileNotFoundException e) {
			Log.e("MEDIABACKUP", TAG + "createThumbnailBitmap" + e.toString());
			throw e;
		} finally {
			if (oIn != null) {
				try {
					oIn.close();
				} catch (IOException e) {
					Log.e("MEDIABACKUP", TAG + "createThumbnailBitmap", e);
				}
			}
		}

		// May be null if BitmapFactory cannot decode the stream.
		return oRetBmp;
	}

	/**
	 * Format a size
	 * 
	 * @param a_Size
	 *            in octets
	 * @return formated String
	 */
	public static String getStringSize(long a_Size) {
		String strSuffix = "Mo";
		float fSize = 0;
		String strOut = "";

		// Sizes of 1048576 bytes or more are shown in Mo, smaller ones in Ko.
		fSize = (a_Size) / (1024 * 1024f);
		if (fSize < 1) {
			strSuffix = "Ko";
			fSize = (a_Size) / 1024f;
		}

		// format Size with at most 1 decimal
		strOut = Float.toString(fSize);

		int nIndex = strOut.indexOf('.');
		// The text is cut, not rounded, to one digit after the point: 1638400 bytes gives 1.5625,
		// kept as 1.5Mo, while 512 bytes gives 0.5, already short enough, so 0.5Ko.
		if ((nIndex != -1) && ((nIndex + 2) < strOut.length())) {
			strOut = strOut.substring(0, nIndex + 2) + strSuffix;
		} else {
			strOut = strOut + strSuffix;
		}
		return strOut;
	}

	/**
	 * obtain Url on browsingtable
	 * 
	 * @param a_Context
	 *            context
	 * @param a_Guid
	 *            guid of file
	 * @param a_Prefix
	 *            prefixe url
	 * @return url or null if not exist
	 */
	public static String getUrl(Context a_Context, String a_Guid, String a_Prefix) {
		// Null means bad parameters or no browsing row for the guid.
		String strRet = null;
		Cursor oCursor = null;

		if (AppConfig.DEBUG) {
			Log.v("MEDIABACKUP_SRV", TAG + "getUrl a_Guid" + a_Guid);
		}

		if ((a_Context == null) || TextUtils.isEmpty(a_Guid)) {
			if (AppConfig.DEBUG) {
				Log.v("MEDIABACKUP_SRV", TAG + "getUrl invalid parameter");
			}
		} else {
			oCursor = a_Context.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
					new String[] { "_url_public", "_type" },
					"_guid=?", new String[] { a_Guid }, null);

			if (oCursor != null) {
				if (oCursor.moveToFirst()) {
					strRet = "";

					// The prefix goes in front of _url_public only for rows whose _type is 2;
					// other rows return the stored value as is.
					if (oCursor.getInt(1) == 2) {
						strRet = a_Prefix;
					}

					strRet += oCursor.getString(0);
				}

				oCursor.close();
			}

			if (AppConfig.DEBUG) {
				Log.v("MEDIABACKUP_SRV", TAG + "getUrl strRet=" + strRet);
			}
		}

		return strRet;
	}

	public static int getType(Context a_Context, String a_Guid) {
		Cursor oCursor = null;
		// 0 both for bad parameters and for a guid with no browsing row.
		int iRetType = 0;

		if (AppConfig.DEBUG) {
			Log.v("MEDIABACKUP_SRV", TAG + "getType a_Guid" + a_Guid);
		}

		if ((a_Context == null) || TextUtils.isEmpty(a_Guid)) {
			if (AppConfig.DEBUG) {
				Log.v("MEDIABACKUP_SRV", TAG + "getType invalid parameter");
			}
		} else {
			oCursor = a_Context.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
					new String[] { "_type" }, "_guid=?",
					new String[] { a_Guid }, null);

			if (oCursor != null) {
				if (oCursor.moveToFirst()) {
					iRetType = oCursor.getInt(0);
				}

				oCursor.close();
			}

			if (AppConfig.DEBUG) {
				Log.v("MEDIABACKUP_SRV", TAG + "getType iretType=" + iRetType);
			}
		}
		return iRetType;
	}

	/**
	 * Delete an Item from browswer table
	 */
	public static int deleteBrowsingItem(Context a_Context, String a_Guid) {
		int iRet = 0;

		if (AppConfig.DEBUG) {
			Log.v("MEDIABACKUP_SRV", TAG + "deleteBrowsingItem a_Guid" + a_Guid);
		}

		if ((a_Context == null) || TextUtils.isEmpty(a_Guid)) {
			if (AppConfig.DEBUG) {
				Log.v("MEDIABACKUP_SRV", TAG + "deleteBrowsingItem invalid parameter");
			}
			// -1 marks bad parameters; otherwise the result is the provider's count of deleted
			// rows, 0 when the guid is unknown.
			iRet = -1;
		} else {

			iRet = a_Context.getContentResolver().delete(MediaTables.Browsing.CONTENT_URI,
					"_guid=?", new String[] { a_Guid });
		}

		return iRet;
	}

}
