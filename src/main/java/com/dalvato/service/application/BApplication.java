package com.dalvato.service.application;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * <P> Application class to manage and provide information about the android application 
 */
public class BApplication {
	
	/**
	 * Application Tag for debug
	 */
	private static final String TAG = "BApplication - ";
	
	/**
	 * <P> Count query projection 
	 */
	public static final String[] APPLICATION_PROJECTION_COUNT = new String[] {
        Application._ID
    };
	
	/**
     * <P>Get the number of installable application states
     * </P>
     * 
     * @param a_Context : application context
     * @return The number of installable applications.
     */
    public static int getInstallableAppCount(final Context a_Context) {
    	// A null context returns 0 without querying.
    	int icount = 0;
    	if (null != a_Context) {
	        // Installable means the row has STATUS_REMOVED: the package is known but no longer
	        // installed.
	        final Cursor oCursor = a_Context.getContentResolver().query(Application.CONTENT_URI,
	                APPLICATION_PROJECTION_COUNT, Application.STATUS + "="+ Application.STATUS_REMOVED, null, null);
	        if (oCursor != null) {
	            icount = oCursor.getCount();
	            oCursor.close();
	        }
    	}
    	if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "getInstallableAppCount = "+icount);
		}
        return icount;
    }
    
    /**
     * <P>Get the number of application states
     * </P>
     * 
     * @param a_Context : application context
     * @return The number of applications.
     */
    public static int getApplicationCount(final Context a_Context) {
    	int icount = 0;
    	if (null != a_Context) {
	        final Cursor oCursor = a_Context.getContentResolver().query(Application.CONTENT_URI,
	                APPLICATION_PROJECTION_COUNT, null, null, null);
	        if (oCursor != null) {
	            icount = oCursor.getCount();
	            oCursor.close();
	        }
    	}
    	if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "getApplicationCount = "+icount);
		}
        return icount;
    }
    
    /**
	 * <P> Delete the application using its identifier
	 * </P>
	 * @param a_Context : application context
	 * @param a_Id : the application identifier to delete
	 */
	public static int removeReference(final Context a_Context, final long a_Id) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "removeReference : a_Id = "+a_Id);
		}
		// Goes through the provider's single-row route, which keeps any further where clause in
		// parentheses.
		final Uri uri = ContentUris.withAppendedId(Application.CONTENT_URI, a_Id);
    	return a_Context.getContentResolver().delete(uri, null, null);
	}
	
	
	/**
	 * <P> Delete applications using their identifiers
	 * </P>
	 * @param a_Context : application context
	 * @param a_Ids : an array containing the application identifiers to delete
	 */
	protected static int removeReferences(final Context a_Context, final long[] a_Ids) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "deleteApplications ");
		}
		
        // Builds "_ID=3 OR _ID=7"; an empty array leaves the selection empty and skips the delete,
        // since a null selection would remove every row.
        final StringBuilder selection = new StringBuilder();

        for (final long id : a_Ids) {
            if (selection.length() > 0) {
            	selection.append(" OR ");
            }
            selection.append(Application._ID);
            selection.append("=");
            selection.append(id);
        }

        return (selection.length() > 0) ? a_Context.getContentResolver().delete(Application.CONTENT_URI, selection.toString(), null) : 0;
	}
	
	
	/**
     * Check if an application is already or not stored in database for a given package name
     * @param a_Context The context
     * @param a_ApplicationPackName The Application package name
     * @return <code>false</code> if the application is not found in database.
     */
    public static boolean isApplicationExist(final Context a_Context, final String a_ApplicationPackName) {
    	boolean exist = false;
    	
    	if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "isApplicationExist");
		}
    	
    	// The package name is bound as an argument, so quotes in it need no escaping.
    	final Cursor cur = a_Context.getContentResolver().query(Application.CONTENT_URI,
        		APPLICATION_PROJECTION_COUNT,
        		Application.PACKAGE_NAME + "=?", new String[] {a_ApplicationPackName}, null);
    	
    	if (null != cur) {
    		if (cur.getCount() > 0) {exist = true;} else {exist = false;}
    		 cur.close();
    	}
    	return exist;
    }
    
    
	/**
	 * <P> Create a new application in database
	 * </P>
	 * @param a_Context : context
	 * @param a_ApplicationPackName : application package name to be inserted
	 * @param a_ApplicationName : application name to be inserted
	 * @param a_ApplicationIcon : application icon to be inserted
	 * @param a_Version : application version to be inserted
	 * @param a_InstallationDate : application installation date to be inserted
	 * @param a_Status : application status to be inserted
	 * @return the uri of the new inserted object
	 */
    public static Uri newApplication(final Context a_Context, final String a_ApplicationPackName, final String a_ApplicationName, final byte[] a_ApplicationIcon, 
			final int a_Version, final long a_InstallationDate, final int a_Status) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "newApplication");
		}
		
		// The capacity is only a sizing hint; six columns are put.
		final ContentValues values = new ContentValues(6);
		values.put(Application.PACKAGE_NAME, a_ApplicationPackName);
		values.put(Application.NAME, a_ApplicationName);
		values.put(Application.STATUS, a_Status);
		
		// putNull stores an explicit NULL icon rather than leaving the column out.
		if (null == a_ApplicationIcon) {
			values.putNull(Application.ICON);
		} else {
			values.put(Application.ICON, a_ApplicationIcon);
		}
		
		values.put(Application.VERSION, a_Version);
		values.put(Application.INSTALL_DATE, a_InstallationDate);

		return a_Context.getContentResolver().insert(Application.CONTENT_URI, values);
	}
	
	
	/**
	 * <P> Update an application using its package name
	 * </P>
	 * @param a_Context : context 
	 * @param a_ApplicationPackName : application package name to be updated
	 * @param a_ApplicationName : application name to be updated
	 * @param a_ApplicationIcon : application icon to be updated
	 * @param a_Version : application version to be updated
	 * @param a_Status : application status to be updated
	 * @param a_UpdateModificationDate : set the modification date if <code>true</code>
	 * @return the number of updated rows
	 */
	public static int updateApplication(final Context a_Context, final String a_ApplicationPackName, final String a_ApplicationName, final byte[] a_ApplicationIcon, final int a_Version, final int a_Status, final boolean a_UpdateModificationDate) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "updateApplication : appId = "+a_ApplicationPackName);
		}
		final ContentValues values = new ContentValues(4);
		//  name 
		values.put(Application.NAME, a_ApplicationName);
		//  status
		values.put(Application.STATUS, a_Status);
		// Reaching STATUS_INSTALLED also clears the installing flag in the same update; other
		// statuses leave it unchanged.
		if ( a_Status == Application.STATUS_INSTALLED) {
			// installed : no longer under installing
			values.put(Application.INSTALLING, 0);
		} 
		//  icon
		values.put(Application.ICON,a_ApplicationIcon);
		//  version
		values.put(Application.VERSION,a_Version);
		
		// Matches on package name, so every row with that package is updated and the count can be
		// above 1.
		return a_Context
		.getContentResolver()
		.update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
				values,Application.PACKAGE_NAME + "=?", new String[] {a_ApplicationPackName});	
	}

	/**
	 * <P> Delete application using its package name.
	 * </P>
	 * @param a_Context : context 
	 * @param a_ApplicationPackName : application package name to be updated
	 * @param a_UpdateModificationDate : set the modification date if <code>true</code>
	 * @return the number of updated rows
	 */
	public static int deleteApplication(final Context a_Context, final String a_ApplicationPackName, final boolean a_UpdateModificationDate) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "deleteApplication : appId = "+a_ApplicationPackName);
		}
		// This is a soft delete: the row stays with STATUS_REMOVED, which the installable count
		// then picks up.
		final ContentValues values = new ContentValues(1);
		//  status : delete
		values.put(Application.STATUS, Application.STATUS_REMOVED);		
		return a_Context
		.getContentResolver()
		.update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
				values,Application.PACKAGE_NAME + "=?", new String[] {a_ApplicationPackName});
	}
		
	/**
	 * <P> Update application status using the package name
	 * </P>
	 * @param a_Context : context 
	 * @param a_ApplicationPackName : application package name to be updated
	 * @param a_Status : application status to be updated
	 * @param a_UpdateModificationDate : set the modification date if <code>true</code>
	 * @return the number of updated rows
	 */
	public static int updateApplicationStatus(final Context a_Context, final String a_ApplicationPackName, final int a_Status, final boolean a_UpdateModificationDate) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "updateApplicationStatus : appId = "+a_ApplicationPackName);
		}
		final ContentValues values = new ContentValues(1);
		//  status
		values.put(Application.STATUS,a_Status);
		if ( a_Status == Application.STATUS_INSTALLED) {
			// installed : no longer under installing
			values.put(Application.INSTALLING, 0);
		}
		return a_Context
		.getContentResolver()
		.update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
				values,Application.PACKAGE_NAME + "=?", new String[] {a_ApplicationPackName});
	}
	/**
	 * <P> Update application current install status using the package name
	 * </P>
	 * @param a_Context : context 
	 * @param a_ApplicationPackName : application package name to be updated
	 * @return the number of updated rows
	 */
	public static  int setApplicationInstalling(final Context a_Context, final String a_ApplicationPackName) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG+ "setApplicationInstalling : appId = "+a_ApplicationPackName);
		}
		final ContentValues values = new ContentValues(1);
		//  installing status
		values.put(Application.INSTALLING,Application.INSTALLING_APP);
		// Passes false so marking an install in progress never changes the modification date.
		return a_Context
		.getContentResolver()
		.update(ApplicationProvider.appendModified(Application.CONTENT_URI, false),
				values,Application.PACKAGE_NAME + "=?", new String[] {a_ApplicationPackName});
	}
	
	/**
	 * <P> Reset application current install status 
	 * </P>
	 * @param a_Context : context 
	 * @return the number of updated rows
	 */
	public static  int resetApplicationInternalStatus(final Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "resetApplicationInternalStatus");
		}
		final ContentValues values = new ContentValues(1);
		//  installing status : none
		values.put(Application.INSTALLING, 0);
		// The null selection clears the installing flag on every row.
		return a_Context
		.getContentResolver()
		.update(ApplicationProvider.appendModified(Application.CONTENT_URI, false),
				values,null,null);
	}
	
	
}
