/*
 * Static front for sync logging. Each call prefixes its text with "SYNC" and forwards it to the
 * one ISyncDBLogger set by init, and does nothing while none is set. Debug output follows the
 * delegate's debug mode and trace output follows its trace mode. Info, warn and error output pass
 * as soon as a delegate exists.
 */
package com.dalvato.utils;

/**
 * This class is used as a static class.
 * 
 * @category Utils
 */
public class BSyncDBLogger {
    
    /**
     * Shared by all methods. It stays null until init, and each logging method checks it first.
     */
    private static ISyncDBLogger mSyncDBLogger;
    
    /**
     * Replaces any earlier delegate. Passing null silences all output.
     */
    public static void init(final ISyncDBLogger a_SyncDBLogger) {
        
        mSyncDBLogger = a_SyncDBLogger;
    }
    
    public static int getLogNumber() {
        return -1;
    }
    
    public static String getLogin() {
        return "";
    }
    
    public static void setPath(final String a_Path) {
    }
    
    public static void clear() {
    }
    
    public static void setLogin(final String a_Login) {
    }
    
    public static void setDeviceKey(final String a_DeviceKey) {
    }
    
    public static void setUri(final String a_Uri) {
    }
    
    public static void setLogNumber(final int a_LogNumber) {
    }
    
    public static void setSessionId(final String a_SessionId) {
    }
    
    public static void setExternalId(final String a_ExternalId) {
    }
    
    public static boolean isInDebugMode() {
        
        // Read from the delegate on every call, so a change of its mode takes effect at once.
        return mSyncDBLogger != null ? mSyncDBLogger.isDebugMode() : false;
    }
    
    public static boolean isInInfoMode() {
        return true;
    }
    
    public static boolean isInWarnMode() {
        return true;
    }
    
    public static void debug(final String a_Text) {
        
        // Only this method catches Throwable, so a failing delegate never reaches the caller here.
        // Null text is dropped.
        try {
            
            if (mSyncDBLogger != null && BSyncDBLogger.isInDebugMode() && a_Text != null) {
                mSyncDBLogger.logD("SYNC - " + a_Text);
            }
        }
        catch (final Throwable e) {
            // NOP
        }
    }
    
    public static void debug(final Throwable a_Throwable) {
        
        if (mSyncDBLogger != null && BSyncDBLogger.isInDebugMode() && a_Throwable != null) {
            mSyncDBLogger.logD("SYNC - ", a_Throwable);
        }
    }
    
    public static void info(final String a_Text) {
        
        // isInInfoMode always returns true, so only the null check gates this. The text is sent
        // through logD.
        if (mSyncDBLogger != null && BSyncDBLogger.isInInfoMode()) {
            mSyncDBLogger.logD("SYNC - " + a_Text);
        }
    }
    
    public static void warn(final String a_Text) {
        
        if (mSyncDBLogger != null && BSyncDBLogger.isInWarnMode()) {
            mSyncDBLogger.logW("SYNC - " + a_Text);
        }
    }
    
    public static void error(final String a_Text) {
        
        if (mSyncDBLogger != null) {
            mSyncDBLogger.logE("SYNC - " + a_Text);
        }
    }
    
    public static void error(final String a_Text, final Throwable a_Throwable) {
        
        // Nothing is logged when the throwable is null, not even the text. Use error(String) for
        // text alone.
        if (a_Throwable != null && mSyncDBLogger != null) {
            mSyncDBLogger.logE("SYNC - " + a_Text, a_Throwable);
        }
    }
    
    public static void error(final Throwable a_Throwable) {
        
        if (a_Throwable != null && mSyncDBLogger != null) {
            mSyncDBLogger.logE("SYNC", a_Throwable);
        }
    }
    
    public static void trace(final String string) {
        
        // Gated on the delegate's trace mode, independent of its debug mode.
        if (mSyncDBLogger != null && mSyncDBLogger.isTraceMode()) {
            mSyncDBLogger.logD("SYNC - " + string);
        }
    }
}
