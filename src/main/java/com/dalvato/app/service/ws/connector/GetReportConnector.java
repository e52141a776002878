package com.dalvato.app.service.ws.connector;

import com.dalvato.service.webservice.WSActiontAuthConnector;

/**
 * Connector used to get the report
 */
public class GetReportConnector extends WSActiontAuthConnector {
    /**
     * Relies entirely on the behaviour of WSActiontAuthConnector.
     */
    private static final String TAG = GetReportConnector.class.getName() + " - ";
}
