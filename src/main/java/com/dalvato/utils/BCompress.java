/*
 * Compresses byte arrays with gzip and opens streams that may or may not hold gzip data. Both
 * methods log I/O failures instead of throwing them. gzip returns whatever bytes were produced.
 * gunzip falls back to the raw stream, so callers can read either format through one call.
 */
package com.dalvato.utils;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.util.PlatformLib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression/un-compression utilities.
 * 
 * @category Utils
 */
public class BCompress {
    
    private static final String TAG = PlatformLib.getSimpleName(BCompress.class.getName()) + " - ";
    
    /**
     * This is a ZIP implementation around GZIP algorithm.
     * 
     * @param data
     * @return
     */
    public static byte[] gzip(final byte[] data) {
        
        byte[] result = null;
        
        // Null input returns null. An empty array still yields a full gzip header and trailer.
        if (data != null) {
            
            ByteArrayOutputStream arr = new ByteArrayOutputStream();
            
            OutputStream zipper = null;
            
            try {
                
                // The second constructor argument, 6, is taken by GZIPOutputStream as its buffer
                // size in bytes.
                zipper = new GZIPOutputStream(arr, 6);
                zipper.write(data);
            }
            catch (IOException e) {
                
                Log.e("VODAFONEBACKUP", TAG + "gzip() IOException while processing", e);
            }
            
            // Closing finishes the deflater and writes the gzip trailer, so reading arr before
            // this would give a truncated stream. It also runs after a failed write, in which case
            // the result may be partial.
            if (zipper != null) {
                try {
                    
                    zipper.close();
                }
                catch (IOException e) {
                    
                    Log.e("VODAFONEBACKUP", TAG + "gzip() IOException while closing", e);
                }
            }
            
            result = arr.toByteArray();
            
            if (AppConfig.DEBUG) {
                
                Log.d("VODAFONEBACKUP", TAG + "gzip() " + data.length + " -> " + result.length);
            }
        }
        
        return result;
    }
    
    public static InputStream gunzip(final InputStream is) {
        
        final BufferedInputStream buffered = new BufferedInputStream(is);
        // Marking with no practical read limit lets the header bytes consumed by GZIPInputStream
        // be rewound if they turn out not to be gzip.
        buffered.mark(Integer.MAX_VALUE);
        
        try {
            
            final InputStream unzipped = new GZIPInputStream(buffered);
            // Replaces the mark with a zero limit, so the buffer no longer has to keep every byte
            // read.
            buffered.mark(0);
            return unzipped;
        }
        catch (IOException e) {
            
            Log.e("VODAFONEBACKUP", TAG + "gunzip() IOException while uncompressing", e);
            try {
                
                buffered.reset();
                buffered.mark(0);
            }
            catch (IOException re) {
                
                Log.e("VODAFONEBACKUP", TAG + "gunzip() IOException while resetting", re);
            }
        }
        
        // On a bad header the stream is returned rewound, with the bytes read for the header
        // restored.
        return buffered;
    }
}
