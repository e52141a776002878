/*
 * Holds the schema of the media provider: each of four nested BaseColumns classes gives a table
 * name, its column names, a CREATE TABLE IF NOT EXISTS statement, an empty default sort order and
 * a content URI built from PROVIDER_ID. MediaProvider runs these statements in onCreate and in
 * step 4 of onUpgrade, and uses the column names in its upgrade ALTERs, so each statement must
 * already list every column those upgrades add. Every table takes _ID from BaseColumns as its
 * INTEGER PRIMARY KEY. Albums and Browsing also define a second URI that MediaProvider answers
 * with a left join to filecache.
 */
package com.dalvato.sync.client.media.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class MediaTables {

  public static final int TYPE_NONE = 0;
  public static final int TYPE_PHOTO = 1;
  public static final int TYPE_VIDEO = 2;
  public static final int TYPE_LOCAL_PHOTO = 3;
  public static final int TYPE_MUSIC = 4;
  public static final int TYPE_PHOTO_VIDEO = 5;

  /**
   * Table of the library files to be synchronized.
   */
  public static final class Files implements BaseColumns {

    public static final String DATABASE_TABLE = "files";
    public static final String SYNCING = "_syncing";
    public static final String GUID = "_guid";
    public static final String TYPE = "_type";
    public static final String STATUS = "_status";
    /**
     * GUID is declared STRING, a type name that SQLite gives NUMERIC affinity, so a guid made only
     * of digits is stored as a number rather than as text.
     */
    public static final String DATABASE_CREATE =
            "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + SYNCING + " INTEGER, "
                    + GUID + " STRING, "
                    + TYPE + " INTEGER, "
                    + STATUS + " INTEGER);";
    /**
     * Values for the STATUS column, from 0 to 4.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_UPLOAD_KO = 1;
    public static final int STATUS_UPLOADED = 2;
    public static final int STATUS_UPLOADING = 3;
    public static final int STATUS_WAITING = 4;
    /**
     * An empty order adds no ORDER BY clause, so query returns rows in SQLite's own order unless
     * the caller passes a sort.
     */
    public static final String DEFAULT_SORT_ORDER = "";
    /**
     * Matches FILES in MediaProvider's matcher; appending a numeric id gives a FILES_ID URI.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/" + MediaProvider.PROVIDER_ID + "/files");
  }

  /**
   * Table of the albums.
   */
  public static final class Albums implements BaseColumns {

    public static final String GUID = "_guid";
    public static final String NAME = "_name";
    public static final String TYPE = "_type";
    public static final String ACCESS_TYPE = "_access_type";
    public static final String FILES_COUNT = "_files_count";
    public static final String URL_THUMBNAIL = "_url_thumbnail";
    public static final String UID_THUMBNAIL = "_uid_thumbnail";
    public static final String CREATION_DATE = "_creation_date";
    public static final String MODIFICATION_DATE = "_modification_date";
    public static final String DESCRIPTION = "_description";
    public static final String ROLE = "_role";
    /**
     * Values for the ROLE column.
     */
    public static final int ROLE_NONE = 0;
    public static final int ROLE_SHARED = 1;
    public static final int ROLE_SHAREE = 2;
    /**
     * The albums_filecache query joins on this column against filecache._id.
     */
    public static final String TRANSAC_ID = "_transac_id";
    public static final String UPDATED = "_updated";
    public static final String DATABASE_TABLE = "albums";
    /**
     * Names the path segment of CONTENT_URI_JOIN; onCreate makes no table with this name.
     */
    public static final String DATABASE_TABLE_JOIN = "albums_filecache";
    /**
     * Already holds every column that onUpgrade steps 3, 5 and 6 add to albums, so a freshly
     * created table needs none of those ALTERs.
     */
    public static final String DATABASE_CREATE =
            "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + TYPE + " INTEGER, "
                    + NAME + " STRING, "
                    + GUID + " STRING, "
                    + FILES_COUNT + " INTEGER, "
                    + URL_THUMBNAIL + " TEXT, "
                    + UID_THUMBNAIL + " TEXT, "
                    + CREATION_DATE + " INTEGER, "
                    + MODIFICATION_DATE + " INTEGER, "
                    + ROLE + " INTEGER, "
                    + ACCESS_TYPE + " INTEGER, "
                    + DESCRIPTION + " TEXT, "
                    + TRANSAC_ID + " INTEGER, "
                    + UPDATED + " INTEGER);";
    public static final String DEFAULT_SORT_ORDER = "";
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/" + MediaProvider.PROVIDER_ID + "/albums");
    /**
     * Matches ALBUMS_FILECACHE, which only MediaProvider.query handles; insert, update and delete
     * throw on it.
     */
    public static final Uri CONTENT_URI_JOIN =
            Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/" + MediaProvider.PROVIDER_ID + "/albums_filecache");
  }

  /**
   * Table of the thumbnails
   */
  public static final class Thumbnails implements BaseColumns {

    public static final String DATABASE_TABLE = "thumbnails";
    public static final String NAME = "_name";
    public static final String GUID = "_guid";
    public static final String SIZE = "_size";
    public static final String DATE = "_date";
    public static final String TYPE = "_type";
    public static final String POS = "_pos";
    public static final String SCREEN = "_screen";
    public static final String THUMBNAIL = "_thumbnail";
    /**
     * SCREEN and THUMBNAIL hold raw image bytes as BLOBs; the TYPE column here is the one that
     * step 1 of onUpgrade adds.
     */
    public static final String DATABASE_CREATE =
            "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + NAME + " STRING, "
                    + GUID + " STRING, "
                    + SIZE + " INTEGER, "
                    + DATE + " INTEGER, "
                    + TYPE + " INTEGER, "
                    + POS + " INTEGER, "
                    + SCREEN + " BLOB, "
                    + THUMBNAIL + " BLOB);";
    public static final String DEFAULT_SORT_ORDER = "";
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/" + MediaProvider.PROVIDER_ID + "/thumbnails");
  }

  /**
   * Table of the browsing
   */
  public static final class Browsing implements BaseColumns {

    public static final String DATABASE_TABLE = "browsing";
    public static final String DATABASE_TABLE_JOIN = "browsing_filecache";
    public static final String NAME = "_name";
    public static final String SIZE = "_size";
    public static final String DATE = "_date";
    public static final String GUID = "_guid";
    public static final String TYPE = "_type";
    public static final String URL = "_url";
    public static final String URL_PREVIEW = "_url_preview";
    public static final String URL_PRIVATE = "_url_private";
    public static final String URL_PUBLIC = "_url_public";
    public static final String TRANSAC_ID = "_transac_id";
    public static final String POS = "_pos";
    public static final String ALBUM_GUID = "_album_guid";
    /**
     * Includes ALBUM_GUID and the three preview, private and public URL columns that step 5 of
     * onUpgrade adds to older tables.
     */
    public static final String DATABASE_CREATE =
            "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + NAME + " TEXT, "
                    + SIZE + " INTEGER, "
                    + DATE + " INTEGER, "
                    + GUID + " TEXT, "
                    + TYPE + " INTEGER, "
                    + POS + " INTEGER, "
                    + URL + " TEXT, "
                    + TRANSAC_ID + " INTEGER, "
                    + ALBUM_GUID + " TEXT, "
                    + URL_PREVIEW + " TEXT, "
                    + URL_PRIVATE + " TEXT, "
                    + URL_PUBLIC + " TEXT);";
    public static final String DEFAULT_SORT_ORDER = "";
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/" + MediaProvider.PROVIDER_ID + "/browsing");
    /**
     * Matches BROWSING_FILECACHE, which joins on TRANSAC_ID and, like the albums join, is handled
     * only by query.
     */
    public static final Uri CONTENT_URI_JOIN =
            Uri.parse("content://com.dalvato.vodafoneaddressbookbackup.provider/" + MediaProvider.PROVIDER_ID + "/browsing_filecache");
  }
}
