/*
 * Holds the schema of the file-cache table served by DownloadProvider: its create statement,
 * content URI, column names and the integer codes stored in the status column.
 */
package com.dalvato.service.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Manage tables.
 */
public class DownloadTables {

	/**
	 * File cache table.
	 */
	public static final class FileCache implements BaseColumns {

		/**
		 * Database table
		 */
		public static final String DATABASE_TABLE = "filecache";

		/**
		 * _ID comes from BaseColumns; as INTEGER PRIMARY KEY it is the SQLite row id that insert
		 * returns and that row URIs carry as their last segment.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS "
				+ DATABASE_TABLE + " ("
				+ FileCache._ID + " INTEGER PRIMARY KEY, "
				+ FileCache.URL + " TEXT, "
				+ FileCache.GUID + " TEXT, "
				+ FileCache.STATUS + " INTEGER, "
				+ FileCache.DATA + " BLOB, "
				+ FileCache.LAST_ACCESS_DATE + " INTEGER"
				+ ");";

		/**
		 * Content uri
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/" + DownloadProvider.PROVIDER_ID + "/" + DATABASE_TABLE);

		/**
		 * Default sort
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * Url
		 */
		public static final String URL = "_url";

		/**
		 * Guid
		 */
		public static final String GUID = "_guid";

		/**
		 * Status
		 */
		public static final String STATUS = "_status";

		/**
		 * Data
		 */
		public static final String DATA = "_data";

		/**
		 * Last access date
		 */
		public static final String LAST_ACCESS_DATE = "_last_access_date";

		/**
		 * Pending
		 */
		public static final int STATUS_PENDING = 0;

		/**
		 * Downloading
		 */
		public static final int STATUS_DOWNLOADING = 1;

		/**
		 * Downloaded with success
		 */
		public static final int STATUS_DOWNLOADED = 2;

		/**
		 * Download ko
		 */
		public static final int STATUS_DOWNLOAD_KO = 3;

		/**
		 * Not exist
		 */
		public static final int STATUS_NOT_EXIST = 4;
	}
}
