package com.dalvato.service.application;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Contract class for the application table: column names, status values, default ordering and the
 * create statement shared by the provider and its callers.
 */
public class Application implements BaseColumns {
	/**
	 * Used both as the SQL table name and as the last path segment of CONTENT_URI, so renaming it
	 * changes the URI routes as well.
	 */
	public static final String DATABASE_TABLE = "application";
	/**
	 * <P>
	 * The content:// style URL for this table
	 * </P>
	 * <P>
	 * Type : Uri
	 * </P>
	 */
	public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(ApplicationProvider.PROVIDER_ID,
			DATABASE_TABLE);

	/**
	 * <P>
	 * Get URI for an application using the cursor URI
	 * </P>
	 * 
	 * @param a_Id
	 *            the application identifier
	 * @return The application URI
	 */
	public static Uri getContentUri(final long a_Id) {
		// The id is appended as a plain path segment, so the result matches the provider's
		// single-row route, for example CONTENT_URI plus "/42".
		return Uri.parse(CONTENT_URI + "/" + a_Id);
	}

	// column name
	/**
	 * <P>
	 * Application package name
	 * </P>
	 * <P>
	 * Type : TEXT
	 * </P>
	 */
	public static final String PACKAGE_NAME = "_packagename";

	/**
	 * <P>
	 * Application name
	 * </P>
	 * <P>
	 * Type : TEXT
	 * </P>
	 */
	public static final String NAME = "_name";

	/**
	 * <P>
	 * Application icon
	 * </P>
	 * <P>
	 * Type : BLOB
	 * </P>
	 */
	public static final String ICON = "_icon";

	/**
	 * <P>
	 * Application version
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final String VERSION = "_version";

	/**
	 * <P>
	 * Application install date
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final String INSTALL_DATE = "_installdate";

	/**
	 * <P>
	 * Application status
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final String STATUS = "_status";

	/**
	 * <P>
	 * Application installed status
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final int STATUS_INSTALLED = 1;

	/**
	 * <P>
	 * Application removed status
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final int STATUS_REMOVED = 2;

	/**
	 * <P>
	 * Application is under installing
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final String INSTALLING = "_installing";

	/**
	 * <P>
	 * under installing status
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final int INSTALLING_APP = 1;

	/**
	 * <P>
	 * application favorite field
	 * </P>
	 * <P>
	 * Type : TEXT
	 * </P>
	 */
	public static final String FAVORITE = "_favorite";

	/**
	 * <P>
	 * Favorite app
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final int FAVORITE_SET = 1;

	/**
	 * <P>
	 * Non favorite app
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final int FAVORITE_NONE = 0;

	/**
	 * <P>
	 * Application modification date
	 * </P>
	 * <P>
	 * Type : INTEGER
	 * </P>
	 */
	public static final String MODIFICATION_DATE = "_modificationdate";
	// end column name

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = STATUS + " DESC , " + NAME + " COLLATE LOCALIZED ASC";

	/**
	 * Create the table
	 */
	public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " (" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PACKAGE_NAME + " TEXT, " + NAME + " TEXT, " + ICON + " BLOB, " + VERSION
			+ " INTEGER, " + INSTALL_DATE + " INTEGER, " + STATUS + " INTEGER, " + INSTALLING + " INTEGER, " + FAVORITE
			+ " TEXT, " + MODIFICATION_DATE + " INTEGER);";

}
