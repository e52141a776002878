package com.dalvato.sync.client.media.connector.folder;

import com.dalvato.sync.client.engine.encoder.file.TFileParams;

import java.util.Map;

/**
 * Parameters for the Folder synchronization.
 *
 */
public class TFolderParameters {

	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_NONE        = 0;
    public static final int TYPE_MUSIC       = 0x01;
    public static final int TYPE_PHOTO_VIDEO = 0x02;

	/** Context of the Application */
	public Object Context;

	/** Folder Type (see TFolderParameters.TYPE_*) */
	public int FolderType;

	/** Maximum file size to synchronize. */
	public long SizeMax;

	/** List of extensions to send (null for all files) */
	public String [] Extensions;

    /** Width for the thumbnail(photos) */
    public int Width;
    public int Height;

	/**Constructors polymorphes */
	public TFolderParameters (Object context, int folderType, Map params, int a_Width, int a_Height) {
		Context = context;
		// Type of the folders
		FolderType = folderType;

		Width = a_Width;
		Height = a_Height;
		// on recupere les extensions
		int type = 0;

        // Folder types are bit flags, so one value may request music and photo/video together.
        if ((folderType & TYPE_MUSIC) == TYPE_MUSIC ) {
			type |= 1;
		}
		if ((folderType & TYPE_PHOTO_VIDEO) == TYPE_PHOTO_VIDEO ) {
			// Bits 2 and 4 together are set for photo/video, giving a mask of 6 that is passed to
			// TFileParams.getExtensions.
			type |= 6;
		}

		Extensions = TFileParams.getExtensions (type);
	}

	/**
	 * This form sets only the context; FolderType stays 0, Extensions null and Width and Height 0,
	 * so no type filter and no thumbnail request apply.
	 */
	public TFolderParameters (Object context, Map params) {
		Context = context;
	}
}
