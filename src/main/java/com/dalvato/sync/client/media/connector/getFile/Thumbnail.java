package com.dalvato.sync.client.media.connector.getFile;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.media.provider.MediaTables;

/**
 * This class define an object media
 */
public class Thumbnail {

	static final String TAG = "Thumbnail - ";
	
	private Long _rmsId;
	
	/**
	 * Guid thumbnail reference
	 */
	private String _uid;
	
	/**
	 * Item name
	 */
	private String _name;
	
	/**
	 * Item size (bytes)
	 */
	private long _size;
	
	/**
	 * Internal content object
	 */
	private byte[] _body;
	
	/**
	 * Item creation date.
	 */
	private long _created;

	private int mPos;

	private int mType;
	
	private String mUrlThumbnail;
	private String mUrlPreview;
	private String mUrlPrivate;
	private String mUrlPublic;
	
	/**
	 * @param a_Id the _rmsId to set
	 */
	public void setRmsId(Long a_Id) {
		this._rmsId = a_Id;
	}

	/**
	 * @return the _rmsId
	 */
	public Long getRmsId() {
		return _rmsId;
	}

	/**
	 * Returns item name.
	 * @return item name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Set item name
	 * @param a_Name The name.
	 */
	public void setName(String a_Name) {
		this._name = a_Name;
	}

	/**
	 * Set item guid reference
	 * @param a_Uid The guid reference.
	 */
	public void setUid(String a_Uid) {
		this._uid = a_Uid;
	}
	
	/**
	 * Returns item guid.
	 * @return item guid.
	 */
	public String getUid() {
		return _uid;
	}

	/**
	 * Sets item creation date.
	 * @param a_Created The item creation date.
	 */
	public void setCreated(long a_Created) {
		this._created = a_Created;
	}
	
	/**
	 * Returns item creation date.
	 * @return item creation date.
	 */
	public long getCreated() {
		return _created;
	}

	/**
	 * Sets item size (bytes).
	 * @param a_Size The item size.
	 */
	public void setSize(long a_Size) {
		this._size = a_Size;
	}
	
	/**
	 * Returns item size (bytes).
	 * @return item size (bytes).
	 */
	public long getSize() {
		return _size;
	}
	
	/**
	 * Set item content
	 * @param a_Body The item content.
	 */
	public void setBody(byte[] a_Body) {
		this._body = a_Body;
	}
	
	/**
	 * Returns item content.
	 * @return _body item content.
	 */
	public byte[] getBody() {
		return _body;
	}
	

	public void setPos(int a_Pos) {
		mPos = a_Pos;
	}
	
	public void setType(int a_Type) {
		mType = a_Type;
	}

	public void setUrlThumbnail(String a_UrlThumbnail) {
		mUrlThumbnail = a_UrlThumbnail;
		
	}

	public void setUrlPreview(String a_UrlPreview) {
		mUrlPreview = a_UrlPreview;
	}

	public void setUrlPrivate(String a_UrlPrivate) {
		mUrlPrivate = a_UrlPrivate;
	}

	public void setUrlPublic(String a_UrlPublic) {
		mUrlPublic = a_UrlPublic;
	}
	
	/**
	 * Rows that have a thumbnail url update the existing browsing entry at this position and
	 * album. Rows without one are written to the thumbnails table, with the body stored only for
	 * types 1 and 2.
	 */
	public void save(Context a_Context, String a_Luid, String a_AlbumGuid, boolean a_BigThumbnail) {
	
		ContentValues values = new ContentValues(7);
		
		if (AppConfig.DEBUG) {
			Log.d("ACMEBACKUP_SRV", TAG + "save a_Luid : " + a_Luid);
		}
		
		if (mUrlThumbnail != null) {
			
			values.put("_name", _name);
			values.put("_size", _size);
			values.put("_date", _created);
			values.put("_guid", _uid);
			values.put("_url", mUrlThumbnail);
			values.put("_url_preview", mUrlPreview);
			values.put("_url_private", mUrlPrivate);
			values.put("_url_public", mUrlPublic);
			values.put("_type", mType);
			
			a_Context.getContentResolver().update(
					MediaTables.Browsing.CONTENT_URI,
					values ,
					"_pos=?  AND ( _type=? OR _type = 5 )  AND _album_guid=?",
					new String[] { Integer.toString(mPos), Integer.toString(mType), a_AlbumGuid }
			);
		} else {
			values.put("_name", getName());
			values.put("_guid", getUid());
			values.put("_size", getSize());
			values.put("_date", getCreated());
			values.put("_type", mType);
			
			// a_BigThumbnail selects "_screen" over "_thumbnail" as the column for the body.
			if (mType == 2 || mType == 1) {
				if (!a_BigThumbnail) {
					values.put("_thumbnail", getBody());
				} else {
					values.put("_screen", getBody());
				}
			}
			
			// With no luid a new row is inserted, and its id is read from the last segment of the
			// returned uri. With a luid, that row is updated and "_pos" is left unchanged.
			if (TextUtils.isEmpty(a_Luid)) {
				values.put("_pos", mPos);
				Uri uri = a_Context.getContentResolver().insert(MediaTables.Thumbnails.CONTENT_URI, values);
				if (uri != null) {
					long idThumb = Long.parseLong(uri.getLastPathSegment());
					this.setRmsId(new Long(idThumb));
				}
			} else {
				// A luid that is not numeric throws NumberFormatException here.
				long idThumb = Long.parseLong(a_Luid);
				a_Context.getContentResolver().update(ContentUris.withAppendedId(
						MediaTables.Thumbnails.CONTENT_URI, idThumb), values, null, null);
				this.setRmsId(idThumb);
			}
		}
	}
	
}
