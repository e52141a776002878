/*
 * Builds a BHttpConnection and calls initConnection before returning it; cookie removal is
 * forwarded to BHttpConnection.
 */
package com.dalvato.http;

import android.content.Context;

public class BConnectionFactory {

    public static final BHttpConnection createConnection(Context aContext, byte[] aBodyRequest,
            ITransportParams a_HttpParams) {

        BHttpConnection connection = new BHttpConnection(aContext, aBodyRequest, a_HttpParams);
        connection.initConnection();
        return connection;
    }

    public static void removeAllCookies(Context aContext) {
        BHttpConnection.removeAllCookies(aContext);
    }
}
