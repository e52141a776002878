package com.dalvato.sync.client.media;

import android.content.ContentValues;
import android.content.Context;

import com.dalvato.sync.client.media.connector.file.IUploadEvent;
import com.dalvato.sync.client.media.provider.MediaTables;

/**
 * Upload listener storing the synchronization state of each media
 */
public class BUploaderEvent implements IUploadEvent
{
	/**
	 * Application context
	 */
	private final Context mContext;

	/**
	 * Contructor 
	 * @param a_Context the application context
	 */
	public BUploaderEvent(Context a_Context)
	{
		this.mContext = a_Context;
	}

	/**
	 * Start upload
	 * @param a_PhotoIds photo ids
	 * @param a_VideoIds video ids
	 */
	public void start(long[] a_PhotoIds, long[] a_VideoIds)
	{
		if (a_PhotoIds == null && a_VideoIds == null)
		{
			return;
		}

		int l_Pos = 0;

		// reset information of synch
		ContentValues l_ValuesInit = new ContentValues(1);
		l_ValuesInit.put("_syncing", 0);
		this.mContext.getContentResolver().update(MediaTables.Files.CONTENT_URI, l_ValuesInit, null, null);

		// assign photo informations
		if (a_PhotoIds != null)
		{
			for (int i = 0; i < a_PhotoIds.length; ++i)
			{
				int l_IsSync = MediaTools.getStatus(this.mContext, a_PhotoIds[i]);

				if (l_IsSync == -1)
				{
					// insert new photo
					ContentValues l_Values = new ContentValues(3);
					l_Values.put("_id", a_PhotoIds[i]);
					l_Values.put("_type", 1);
					l_Values.put("_syncing", (i + 1));
					l_Values.put("_status", 4);
					this.mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI, l_Values);
				}
				else
				{
					// assign sync information
					MediaTools.updateSyncAndStatus(this.mContext, a_PhotoIds[i], 4,
							i + 1);
				}
				++l_Pos;
			}
		}

		// assign video informations
		if (a_VideoIds != null)
		{
			for (int i = 0; i < a_VideoIds.length; ++i)
			{
				int l_IsSync = MediaTools.getStatus(this.mContext, a_VideoIds[i]);

				if (l_IsSync == -1)
				{
					// insert new video information
					ContentValues l_Values = new ContentValues(3);
					l_Values.put("_id", a_VideoIds[i]);
					l_Values.put("_type", 2);
					l_Values.put("_syncing", (l_Pos + i + 1));
					l_Values.put("_status", 4);
					this.mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI, l_Values);
				}
				else
				{
					MediaTools.updateSyncAndStatus(this.mContext, a_VideoIds[i], 4, l_Pos + i + 1);
				}
			}
		}
	}

	/**
	 * Start a file upload
	 * @param a_Id media id
	 * @param a_Type media type
	 */
	public void startFile(long a_Id, int a_Type)
	{
		MediaTools.updateStatus(this.mContext, a_Id, MediaTools.convertToMediaType(a_Type),
				3);
	}


	/**
	 * End upload
	 * @param a_Id media id
	 * @param a_Type media type
	 * @param a_Err error code
	 */
	public void endFile(long a_Id, int a_Type, int a_Err)
	{
		// only 200 or 201 means the file is synchronized; any error, such as 420 when the quota is
		// reached, leaves it not synchronized
		MediaTools.updateStatus(this.mContext, a_Id, MediaTools.convertToMediaType(a_Type), (a_Err == 200 || a_Err == 201)? 2 : 1);
	}

	/**
	 * Upload is over
	 * @param a_Suspend if true, uploader was suspended
	 */
	public void end(boolean a_Suspend)
	{
		
	}
}
