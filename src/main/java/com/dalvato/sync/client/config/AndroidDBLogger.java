package com.dalvato.sync.client.config;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.ISyncDBLogger;

/**
 * Routes sync-engine logging to the Android log under the service tag; AppConfig.DEBUG and VERBOSE
 * decide the modes.
 */
public class AndroidDBLogger implements ISyncDBLogger {
	/**
	 * Tell whether or not the version allow or not
	 * debug mode
	 * @see ISyncDBLogger
	 */
	public boolean isDebugMode(){
		return isInDebugMode();
	}

	/**
	 * Tell whether or not the version allow or not
	 * trace mode
	 * @see ISyncDBLogger
	 */
	public boolean isTraceMode(){
		return isInTraceMode();
	}

	/**
	 * Traces a debug text
	 * @see ISyncDBLogger
	 */
	public void logD(String a_Text){
		Log.d(AppConfig.TAG_SRV, a_Text);
	}

	public void logD(String a_Text, Throwable a_Throwable) {
		Log.d(AppConfig.TAG_SRV, a_Text, a_Throwable);
	}

	/**
	 * Traces an error message
	 * @see ISyncDBLogger
	 */
	public void logE(String a_Text){
		Log.e(AppConfig.TAG_SRV, a_Text);
	}

	public void logE(String a_Text, Throwable a_Throwable) {
		Log.e(AppConfig.TAG_SRV, a_Text, a_Throwable);
	}

	/**
	 * Traces a warning text
	 * @see ISyncDBLogger
	 */
	public void logW(String a_Text) {
		Log.w(AppConfig.TAG_SRV, a_Text);
	}

	
	
	/**
	 * Tell whether or not the version allow or not 
	 * debug mode
	 *  
	 * @return true if in debug, false otherwise
	 */
	public static boolean isInDebugMode(){
		return AppConfig.DEBUG;
	}

	/**
	 * Tell whether or not the version allow or not 
	 * info mode
	 *  
	 * @return always true
	 */
	public static boolean isInInfoMode(){
		return true;
	}

	/**
	 * Tell whether or not the version allow or not 
	 * warn mode
	 *  
	 * @return always true
	 */
	public static boolean isInWarnMode(){
		return true;
	}

	/**
	 * Tell whether or not the version allow or not 
	 * verbose mode
	 *  
	 * @return true if in verbose, false otherwise
	 */
	public static boolean isInTraceMode(){
		return AppConfig.VERBOSE;
	}

	// ****************************************************************************
	// Debug message tracers
	// ****************************************************************************

	/**
	 * Traces a debug message
	 * @param a_Text
	 */
	public static void debug(String a_Text) {
		if (isInDebugMode()) {

			if (a_Text != null) {
				Log.d(AppConfig.TAG_SRV, "SYNC - " + a_Text);
			}
		}
	}

	/**
	 * Traces a debug message
	 * @param a_Throwable
	 */
	public static void debug(Throwable a_Throwable) {
		if (isInDebugMode()) {

			if (a_Throwable != null) {
				Log.d(AppConfig.TAG_SRV, "SYNC - ", a_Throwable);
			}
		}
	}

	/**
	 * Traces an info message
	 * @param a_Text
	 */
	public static void info(String a_Text) {
		// Info is written at debug level and only in debug mode, although isInInfoMode always
		// returns true.
		if (isInDebugMode()) {
			Log.d(AppConfig.TAG_SRV, "SYNC - " + a_Text);
		}
	}

	/**
	 * Traces a warning message
	 * @param a_Text
	 */
	public static void warn(String a_Text) {
		// isInWarnMode is always true, so warnings depend on debug mode alone.
		if (isInWarnMode() && isInDebugMode()) {
			Log.w(AppConfig.TAG_SRV, "SYNC - " + a_Text);
		}
	}

	/**
	 * Traces an error message
	 * @param a_Text
	 */
	public static void error(String a_Text) {
		// Plain error text is always logged, even outside debug mode.
		Log.e(AppConfig.TAG_SRV, "SYNC - " + a_Text);
	}

	/**
	 * Traces an error message
	 * @param a_Text
	 * @param a_Throwable
	 */
	public static void error(String a_Text, Throwable a_Throwable) {
		// The throwable variants log nothing without debug mode or with a null throwable, not even
		// the text.
		if (isInDebugMode() && a_Throwable!=null) {
			Log.e(AppConfig.TAG_SRV, "SYNC - " + a_Text, a_Throwable);
		}
	}

	/**
	 * Traces an error message
	 * @param a_Throwable
	 */
	public static void error(Throwable a_Throwable) {
		if (isInDebugMode() && a_Throwable!=null) {
			Log.e(AppConfig.TAG_SRV, "SYNC", a_Throwable);
		}
	}
}
