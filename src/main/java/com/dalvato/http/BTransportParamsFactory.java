/*
 * Builds transport parameter objects: a plain BBasicTransportParams by default, or an instance of
 * a class named at run time, created by reflection.
 */
package com.dalvato.http;

import android.util.Log;

public class BTransportParamsFactory
{
    static private final String TAG = "BTransportParamsFactory - ";
    
    public static BBasicTransportParams create()
    {
        return create(null);
    }
    
    /**
     * A null or empty name gives a plain BBasicTransportParams. Any other name is loaded by
     * reflection; if that fails, the error is logged and null is returned.
     */
    public static BBasicTransportParams create(String aClassName)
    {
        BBasicTransportParams rRet = null;
        
        if (aClassName != null && aClassName.length() > 0)
        {
            try
            {
                Class c = Class.forName(aClassName);
                // The named class needs an accessible no-argument constructor, and it must be
                // BBasicTransportParams or a subclass, since the cast is not caught.
                rRet = (BBasicTransportParams) c.newInstance();
            }
            catch (IllegalAccessException e)
            {
                Log.e("VODAFONEBACKUP", TAG + "create() failed for " + aClassName, e);
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                Log.e("VODAFONEBACKUP", TAG + "create() failed for " + aClassName, e);
                e.printStackTrace();
            }
            catch (ClassNotFoundException e)
            {
                Log.e("VODAFONEBACKUP", TAG + "create() failed for " + aClassName, e);
                e.printStackTrace();
            }
        }
        else
            rRet = new BBasicTransportParams();
        
        return rRet;
    }
}
