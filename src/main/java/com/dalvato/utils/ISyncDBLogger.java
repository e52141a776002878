/*
 * Logging sink that BSyncDBLogger forwards to, with debug, warning and error output plus debug and
 * trace switches.
 */
package com.dalvato.utils;

public interface ISyncDBLogger {
    
    boolean isDebugMode();
    
    void logD(final String a_Msg);
    
    void logD(final String a_Msg, final Throwable a_Throwable);
    
    void logE(final String a_Msg);
    
    void logE(final String a_Msg, final Throwable a_Throwable);
    
    boolean isTraceMode();
    
    void logW(final String a_Msg);
}
