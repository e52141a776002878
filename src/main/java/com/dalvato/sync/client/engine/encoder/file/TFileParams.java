/*
 * Holds the parameters for a file sync connector: a media type bitmask, item ids or file guids, a
 * folder, size limits, a refresh date and an upload event handler. Each constructor fills a
 * different subset of these fields and leaves the others at Java defaults (null, 0 or false).
 * Static helpers turn a type bitmask into extension lists, turn a single type into a MediaStore
 * Uri, and classify a file name by its extension.
 */
package com.dalvato.sync.client.engine.encoder.file;

import android.net.Uri;
import android.provider.MediaStore;

import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.media.connector.file.IUploadEvent;
import com.dalvato.sync.client.media.connector.file.TFileId;

import java.util.Map;

public class TFileParams extends TConnectorParameters {

	// Type
	public static final int TYPE_NONE = 0;
	public static final int TYPE_UNKNOWN = -1;

	/**
	 * Single-bit flags, so types can be combined with |.
	 */
	public static final int TYPE_MUSIC = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_PHOTO = 4;

	/**
	 * getExtensions expands this flag to TYPE_PHOTO | TYPE_VIDEO and drops any other bits: 9 (8 |
	 * 1) becomes 6, so music is lost.
	 */
	public static final int TYPE_PHOTO_VIDEO = 8;

	/*
	 * Combinaisons
	 */
	public static final int TYPE_COUNT = 3;
	/**
	 * TYPE_ALL is 1 | 2 | 4.
	 */
	public static final int TYPE_ALL = 7;

	/**
	 * A bitmask of the TYPE_ constants that getExt reads.
	 */
	public int MediaType;
	public TFileId[] ItemIds;
	public String FolderGuid;
	public String DirectoryName;
	public String[] FileGuids;
	public long SizeMax;
	public long TotalSizeMax;

	public long RefreshSyncDate;

	public IUploadEvent EventHandler;
	public boolean ExcludeFiles;

	/**
	 * Used for upload by item id. FileGuids stays null and ExcludeFiles stays false.
	 */
	public TFileParams(Object a_Context, int a_Type, TFileId[] a_ItemIds, String a_FolderGuid,
			IUploadEvent a_Handler, Map a_strParams, long a_RefreshSyncDate) {
		super(a_Context, a_strParams);

		MediaType = a_Type;
		ItemIds = a_ItemIds;
		FolderGuid = a_FolderGuid;
		EventHandler = a_Handler;

		SizeMax = 0;

		RefreshSyncDate = a_RefreshSyncDate;
	}

	public TFileParams(Object a_Context, int a_Type, TFileId[] a_ItemIds, String a_FolderGuid,
			IUploadEvent a_Handler, Map a_strParams) {
		super(a_Context, a_strParams);

		MediaType = a_Type;
		ItemIds = a_ItemIds;
		FolderGuid = a_FolderGuid;
		EventHandler = a_Handler;
		SizeMax = 0;
	}

	/**
	 * Used for guid-list selection. ItemIds, FolderGuid and EventHandler stay null.
	 */
	public TFileParams(Object a_Context, int a_Type, String[] a_FileGuids, boolean a_ExcludeFiles,
			Map a_strParams, long a_SizeMax, long a_RefreshSyncDate) {
		super(a_Context, a_strParams);

		MediaType = a_Type;
		FileGuids = a_FileGuids;
		ExcludeFiles = a_ExcludeFiles;
		SizeMax = a_SizeMax;

		RefreshSyncDate = a_RefreshSyncDate;
	}

	public TFileParams(Object a_Context, int a_Type, String[] a_FileGuids, boolean a_ExcludeFiles,
			Map a_strParams, long a_SizeMax) {
		super(a_Context, a_strParams);

		MediaType = a_Type;
		FileGuids = a_FileGuids;
		ExcludeFiles = a_ExcludeFiles;
		SizeMax = a_SizeMax;
	}

	/**
	 * MediaType stays 0 (TYPE_NONE), so getExt returns null for this instance.
	 */
	public TFileParams(Object a_Context, String a_FolderGuid, String a_DirectoryName,
			Map a_strParams, long a_RefreshSyncDate) {
		super(a_Context, a_strParams);

		FolderGuid = a_FolderGuid;
		DirectoryName = a_DirectoryName;

		SizeMax = 0;

		RefreshSyncDate = a_RefreshSyncDate;
	}

	public TFileParams(Object a_Context, String a_FolderGuid, String a_DirectoryName,
			Map a_strParams) {
		super(a_Context, a_strParams);

		FolderGuid = a_FolderGuid;
		DirectoryName = a_DirectoryName;

		SizeMax = 0;
	}

	public String[] getExt() {
		return getExtensions(MediaType);
	}

	public static String[] getExtensions(int a_MediaType) {
		String[] RetValue = null;
		int Type = a_MediaType;

		// This runs before the single-bit tests so that both photo and video lists are added.
		if ((Type & TYPE_PHOTO_VIDEO) > 0) {
			Type = (TYPE_PHOTO | TYPE_VIDEO);
		}

		// Lists are appended in photo, video, music order. For TYPE_ALL that gives 5 + 8 + 2 = 15
		// entries.
		if ((Type & TYPE_PHOTO) > 0) {
			RetValue = getExtPhoto();
		}

		if ((Type & TYPE_VIDEO) > 0) {
			if (RetValue != null) {
				String[] Previous = RetValue;
				String[] Added = getExtVideo();

				RetValue = new String[Previous.length + Added.length];

				// Copies the earlier entries first, then the new ones shifted by Previous.length.
				for (int i = 0; i < RetValue.length; i++) {
					if (i < Previous.length) {
						RetValue[i] = Previous[i];
					} else {
						RetValue[i] = Added[i - Previous.length];
					}
				}
			} else {
				RetValue = getExtVideo();
			}
		}

		if ((Type & TYPE_MUSIC) > 0) {
			if (RetValue != null) {
				String[] Previous = RetValue;
				String[] Added = getExtMusic();

				RetValue = new String[Previous.length + Added.length];

				for (int i = 0; i < RetValue.length; i++) {
					if (i < Previous.length) {
						RetValue[i] = Previous[i];
					} else {
						RetValue[i] = Added[i - Previous.length];
					}
				}
			} else {
				RetValue = getExtMusic();
			}
		}

		// Returns null when no photo, video, music or combined bit is set, for example TYPE_NONE.
		return RetValue;
	}

	/*
	 * MediaStore Uri
	 */
	public static Uri getMediaUri(int a_MediaType) {
		// Uses exact equality, so combined masks and TYPE_MUSIC fall through to null.
		if (a_MediaType == TFileParams.TYPE_PHOTO)
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		else if (a_MediaType == TFileParams.TYPE_VIDEO)
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		return null;
	}

	public static String[] getExtPhoto() {
		// Each call builds a new array, so a caller may change the result without affecting the
		// others.
		return new String[] { "jpg", "jpeg", "gif", "bmp", "png" };
	}

	public static String[] getExtVideo() {
		return new String[] { "3gp", "3gpp", "mp4", "rv", "avi", "mpeg", "mpg", "wmv" };
	}

	public static String[] getExtMusic() {
		return new String[] { "mp3", "ogg" };
	}

	public static int getFileType(String a_FileName) {
		int RetVal = TYPE_UNKNOWN;

		String[] extPhoto = getExtPhoto();
		String[] extVideo = getExtVideo();
		String[] extMusic = getExtMusic();

		int index;
		if (a_FileName != null) {
			// Only the text after the last dot counts: "a.tar.JPG" gives "JPG", which matches
			// "jpg" without regard to case. "photo." gives an empty extension, which matches
			// nothing.
			index = a_FileName.lastIndexOf('.');
			if (index > -1) {
				String Extension = a_FileName.substring(index + 1);

				for (int i = 0; i < extPhoto.length; i++) {
					if (Extension.equalsIgnoreCase(extPhoto[i])) {
						return TYPE_PHOTO;
					}
				}

				for (int i = 0; i < extVideo.length; i++) {
					if (Extension.equalsIgnoreCase(extVideo[i])) {
						return TYPE_VIDEO;
					}
				}

				for (int i = 0; i < extMusic.length; i++) {
					if (Extension.equalsIgnoreCase(extMusic[i])) {
						return TYPE_MUSIC;
					}
				}
			}
		}

		// Reached for a null name, a name with no dot, or an unmatched extension.
		return RetVal;
	}

}
