/*
 * Opens the shared SQLite database for the database components and hands each component the open
 * connection. The provider first calls setComponents with a map from each component to its
 * configuration entry. onCreate and onUpgrade only record whether the database file was newly
 * created. onOpen then calls each component's onOpen with the database, that entry and the flag.
 */
package com.dalvato.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.Map;

public class CoreDatabaseHelper extends SQLiteOpenHelper {
   
	private static final String TAG = "CoreDatabaseHelper - ";
    
    private static final int DATABASE_VERSION = 5;
   
    private Context mContext;
    private Map mComponentsVersions;
    /**
     * True after onCreate and false after onUpgrade. When the database opens at the current
     * version, it keeps the field default, false.
     */
    private boolean _resetProvidersVersion;
       
    public CoreDatabaseHelper(final Context a_Context, final String a_DatabaseName) {
        super(a_Context, a_DatabaseName, null, DATABASE_VERSION);
        mContext = a_Context;
    }
    
    public void setComponents(final Map a_ComponentsInfos) {
    	mComponentsVersions = a_ComponentsInfos;
    }
    
    @Override
    public void onCreate(final SQLiteDatabase a_Db) {
    	_resetProvidersVersion = true;
    }

	@Override
	public void onUpgrade(final SQLiteDatabase a_Db, final int a_OldVersion, final int a_NewVersion) {
		_resetProvidersVersion = false;
	}
	
    @Override
    public void onOpen(final SQLiteDatabase a_Db) {
    	if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "Opening all content providers.");
    	super.onOpen(a_Db);
        try {
        	// setComponents must have been called before the first open, because this loop reads
        	// the map directly. Only SQLException is caught, so one failing component also skips
        	// the components after it.
        	for (Iterator it = mComponentsVersions.keySet().iterator(); it.hasNext();) {
        		final IDatabaseComponent component = (IDatabaseComponent)it.next(); 
        		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onOpen, providerId = " + component.getProviderId());
				final ServiceParserConfig.TDatabaseComponentClass dbversion = (ServiceParserConfig.TDatabaseComponentClass)mComponentsVersions.get(component);
            	component.onOpen(a_Db, dbversion, _resetProvidersVersion);
        	}
        } catch (SQLException ex) {
        	Log.e("VODAFONEBACKUP", TAG, ex);
        }
    }
    
    
}
