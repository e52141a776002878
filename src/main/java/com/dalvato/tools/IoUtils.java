package com.dalvato.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IoUtils {

    /**
     * Copies the input to its end into the output; neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream a_In, OutputStream a_Out) throws IOException {
        byte[] buffer = new byte[4096];
        long total = 0;
        int read;
        while ((read = a_In.read(buffer)) != -1) {
            a_Out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
