package com.dalvato.sync.client.devices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.Device;
import com.dalvato.sync.client.devices.android.AndroidDevice;
import com.dalvato.sync.client.engine.engineclient.IDevice;

/**
 * Device singleton factory class.
 */
public class DeviceFactory {
	
  	/* DEBUG */
	private static final String TAG = "DeviceFactory - ";
    
	/* Singleton */
	private static IDevice _device = null;

	/**
	 * Factory method to create a singleton of a concrete implementation
	 * of {@link IDevice}.<br>
	 * IMPORTANT : The init method of the created device is called.
	 * 
	 * @param a_Context
	 *            - application context class.
	 * @param a_Device
	 *            - device description giving the class name of the
	 *            {@link IDevice} implementation. If null or its class name is
	 *            empty, this method will instantiate a
	 *            {@link AndroidDevice} object.
	 * @param a_ProductName
	 * 		 	  - application product name
	 * @param a_WhiteMark
	 * 		 	  - true if application has white mark, false otherwise
	 * @return the singleton instance, or null if it could not be created.
	 */
	public static IDevice createInstance(Object a_Context, Device a_Device, String a_ProductName, boolean a_WhiteMark)
	{
		// Starting from an empty name means a null device or an empty class name falls back to the
		// default device.
		String strClassName = "";
		
		if (a_Device != null)
		{
			strClassName = a_Device.getDeviceClass();
		}
				
		return createInstance(a_Context, strClassName, a_ProductName, a_WhiteMark);
	}
	
	/**
	 * Factory method to create a singleton of a concrete implementation
	 * of {@link IDevice}.<br>
	 * IMPORTANT : The init method of the created device is called.
	 * 
	 * @param a_Context
	 *            - application context class.
	 * @param a_ClassName
	 *            - class name of an {@link IDevice} implementation. If null or
	 *            empty value, this method will instantiate a
	 *            {@link AndroidDevice} object.
	 * @param a_ProductName
	 * 		 	  - application product name
	 * @param a_WhiteMark
	 * 		 	  - true if application has white mark, false otherwise
	 * @return the singleton instance, or null if it could not be created.
	 */
	public static IDevice createInstance(Object a_Context, String a_ClassName, String a_ProductName, boolean a_WhiteMark)
	{
		// Only the first call creates the device; later calls return the cached instance and
		// ignore every argument, including a different class name or context.
		if (_device == null)
		{
			try 
			{
				if (!TextUtils.isEmpty(a_ClassName))
				{	
					if (AppConfig.DEBUG)
					{
						Log.d("SYNCCLIENT_SRV", TAG + "createInstance using class: " + a_ClassName);
					}
					// The named class needs a public no-argument constructor and must implement
					// IDevice, otherwise the cast throws ClassCastException, which the catches
					// below do not handle.
					_device = (IDevice) Class.forName(a_ClassName).newInstance();
					
					// The context is cast to Context here, so passing any other object throws
					// ClassCastException out of this method.
					_device.init((Context)a_Context, a_ProductName, a_WhiteMark);
				}
				else
				{
					// Create Default class
					_device = new AndroidDevice();
					
					_device.init((Context)a_Context, a_ProductName, a_WhiteMark);
				}
			} 
			catch (IllegalAccessException e) 
			{
				// On a reflection failure _device stays null, so the method returns null and the
				// next call tries to create the device again.
				e.printStackTrace();
				if (AppConfig.DEBUG)
				{
					Log.e("SYNCCLIENT_SRV", TAG + "IllegalAccessException : " + e.toString());
				}
			} 
			catch (InstantiationException e) 
			{
				e.printStackTrace();
				if (AppConfig.DEBUG)
				{
					Log.e("SYNCCLIENT_SRV", TAG + "InstantiationException : " + e.toString());
				}
			} 
			catch (ClassNotFoundException e) 
			{
				e.printStackTrace();
				if (AppConfig.DEBUG)
				{
					Log.e("SYNCCLIENT_SRV", TAG + "ClassNotFoundException : " + e.toString());
				}
			}
		}
		
		return _device;
	}

	/**
	 * Return the singleton instance of a concrete sub class of {@link IDevice}.
	 * 
	 * @return a singleton instance of a concrete sub class of {@link IDevice}
	 */
	public static IDevice getInstance() {
		// Returns null until createInstance has succeeded once.
		return _device;
	}
}
