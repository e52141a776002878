package com.dalvato.app.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.webservice.VoxWebServiceManager;

import java.util.Map;

/**
 * Turns snapshot requests into ACTION_CALL_WS broadcasts handled by the base web-service manager.
 * It registers itself as the handler for the responses.
 */
public class SnapShotWebServiceManager extends VoxWebServiceManager implements VoxWebServiceManager.IWSActionResponse
{
    private static final String TAG = SnapShotWebServiceManager.class.getName() + " - ";

    /**
     * Action strings are built from the class name, so they stay distinct from other managers'
     * actions and follow a rename of the class.
     */
    public static final String ACTION_CALL_RESULT = SnapShotWebServiceManager.class.getName() + ".vodafoneaddressbookbackup.actioncallresult";
    
    public static final String ACTION_CALL_WS = SnapShotWebServiceManager.class.getName() + ".vodafoneaddressbookbackup.actioncallws";
    
    public static final String RESPONSE_CALL_WS = SnapShotWebServiceManager.class.getName() + ".vodafoneaddressbookbackup.responsecallws";

    /**
     * RETPARAM_RESULT is the key of the extra that holds a call result.
     */
    public final static String RETPARAM_RESULT = "retparameterresult";
    
    public final static int ERROR_TYPE_INTERNAL = 20000;
    public final static int ERROR_TYPE_VODA = 250000;
    public final static int ERROR_TYPE_CLIENT = 150000;
	
	/**
	 * These values travel in the "connectorName" extra and select which server operation the
	 * request runs.
	 */
	public static final String CONNECTOR_CREATE_SHAPSHOT = "createsnapshot";
	public static final String CONNECTOR_GET_SHAPSHOT = "getsnapshot";
	public static final String CONNECTOR_RESTORE_SHAPSHOT = "restoresnapshot";
    
    
    @Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParameters, Map a_ShareObjects)
	{
		super.onCreate(a_ServiceManager, a_ConfigParameters, a_ShareObjects);

		
		// Registration happens after super.onCreate so that the base manager is initialised before
		// responses are routed to this object.
		setIWSActionResponse(this);
		if(AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate");
		}
	}

	
	
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
	
	
    
    
    public String getActionCallWs() 
	{
		return ACTION_CALL_WS;
	}
    
    

    public String getResponseCallWs() 
	{
		return RESPONSE_CALL_WS;
	}    
    
    
    

    /**
     * Static Method to order server to create SnapShot for current logged user
     * 
     * @param context
     * @param a_Login
     * @param a_Password
     */
    public static void createSnapShot(Context context, String a_Login, String a_Password)
    {
    	if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "createSnapShot" + " a_Login " + a_Login);
        }
    	
        // Set up request parameters
    	Intent l_Intent = new Intent(ACTION_CALL_WS).putExtra("login", a_Login).putExtra("password", a_Password).putExtra("connectorName", CONNECTOR_CREATE_SHAPSHOT);
    	// setPackage limits delivery to receivers in this application, so the login and password
    	// extras are not broadcast to other apps.
    	l_Intent.setPackage(context.getPackageName());
    	
        // Emit broadcast Intent to broadcast receiver 
        context.sendBroadcast(l_Intent);
    }
    
    

    /**
     * Static Method to get SnapShot for current logged user
     * 
     * @param context
     * @param a_Login
     * @param a_Password
     */
    public static void getSnapShot(Context context, String a_Login, String a_Password)
    {
    	if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getSnapShot" + " a_Login " + a_Login);
        }
    	
        // Set up request parameters
    	Intent l_Intent = new Intent(ACTION_CALL_WS).putExtra("login", a_Login).putExtra("password", a_Password).putExtra("connectorName", CONNECTOR_GET_SHAPSHOT);
    	// Same package restriction as createSnapShot, since the intent carries credentials.
    	l_Intent.setPackage(context.getPackageName());
    	
        // Emit broadcast Intent to broadcast receiver 
        context.sendBroadcast(l_Intent);
    }

    
    

    /**
     * Static Method to restore a SnapShot for current logged user
     * 
     * @param context
     * @param a_SnapshotId
     * @param a_Login
     * @param a_Password
     */
    public static void restoreSnapShot(Context context, String a_SnapshotId, String a_Login, String a_Password)
    {
    	if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "restoreSnapShot" + " a_Login " + a_Login);
        }
    	
        // Set up request parameters
    	Intent l_Intent = new Intent(ACTION_CALL_WS).putExtra("snapshotId", a_SnapshotId).putExtra("login", a_Login).putExtra("password", a_Password).putExtra("connectorName", CONNECTOR_RESTORE_SHAPSHOT);
    	// The snapshot id is sent with the credentials, and delivery is limited to this package.
    	l_Intent.setPackage(context.getPackageName());
    	
        // Emit broadcast Intent to broadcast receiver 
        context.sendBroadcast(l_Intent);
    }


    
    
}
