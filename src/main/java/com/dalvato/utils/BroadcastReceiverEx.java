package com.dalvato.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * The Class BroadcastReceiverEx.
 */
public abstract class BroadcastReceiverEx extends BroadcastReceiver {
    
    /** The _context. */
    private Context _context;
    
    /** The _filter. */
    private IntentFilter _filter;
    
    /**
     * Instantiates a new broadcast receiver ex.
     * 
     * @param a_context the a_context
     * @param a_filter the a_filter
     */
    public BroadcastReceiverEx(final Context a_context, final IntentFilter a_filter) {
        
        // A null context turns register and unregister into no-ops.
        _context = a_context;
        _filter = a_filter;
    }
    
    /**
     * Register.
     */
    public void register() {
        if (_context != null) {
            _context.registerReceiver(this, _filter);
        }
    }
    
    /**
     * Unregister.
     */
    public void unregister() {
        if (_context != null) {
            // Throws IllegalArgumentException if this receiver is not registered, so calls must
            // pair with register.
            _context.unregisterReceiver(this);
        }
    }
}
