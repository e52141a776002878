/*
 * Keeps a flag saying whether device information must be exchanged at the next sync, held in
 * memory and mirrored to the private preferences file "connectorPrams" under "exchangeDevInf".
 * updateExchangeDevInf loads it, false when unset; forcing and resetting change it and write it
 * back.
 */
package com.dalvato.sync.client.connector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class ConnectorParam implements IConnectorParam{

	private static final String TAG						= "ConnectorParam - ";
    private static final String PREFS_DEV_INF			= "exchangeDevInf";
    
	private boolean	mExchangeDevInf;       // by default, do not force the exchange of device informations.
	
	private static final String CONNECTOR_PARAMS_PREFS_NAME        	 = "connectorPrams";
	
	public void forceDevInfExchange(Object a_Context) {
		mExchangeDevInf = true;
	    writeSetting((Context)a_Context, mExchangeDevInf);
	}
	
	public boolean needDevInfExchange() {
		return mExchangeDevInf;
	}
	
	public void resetDevInfExchange(Object a_Context) {
		// Writes only when the flag actually changes, so repeated resets do not touch storage.
		if (mExchangeDevInf) {
			mExchangeDevInf = false;
			writeSetting((Context)a_Context, mExchangeDevInf);
		}
	}
	
    private synchronized void writeSetting(Object a_Context, boolean a_ExchangeDevInf){

    	if(a_Context != null && a_Context instanceof Context) {
		    // Mode 0 is Context.MODE_PRIVATE.
		    SharedPreferences settings = ((Context)a_Context).getSharedPreferences(CONNECTOR_PARAMS_PREFS_NAME, 0);
	    // Create a new Editor object for the Preferences, which allows us to
	    // modify the Preferences object
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putBoolean(PREFS_DEV_INF, a_ExchangeDevInf);
		    // commit writes synchronously, blocking the caller until the preference is stored.
		    editor.commit();
    	}
    	else {
			if (AppConfig.DEBUG) {
				Log.d("CLOUDBACKUP_SRV", TAG + "writeSetting - context is null");
			}
    	}
    }
    
    public void updateExchangeDevInf(Object aContext) {
    	// Without a usable Context the in-memory flag keeps its current value.
    	if(aContext != null && aContext instanceof Context) {
		    SharedPreferences settings = ((Context)aContext).getSharedPreferences(CONNECTOR_PARAMS_PREFS_NAME, 0);
		    mExchangeDevInf = settings.getBoolean(PREFS_DEV_INF, false);
    	}
    	else {
			if (AppConfig.DEBUG) {
				Log.d("CLOUDBACKUP_SRV", TAG + "getInstance - context is null");
			}
    	}
    }
}
