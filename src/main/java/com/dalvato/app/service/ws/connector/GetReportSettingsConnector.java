package com.dalvato.app.service.ws.connector;

import com.dalvato.service.webservice.WSActiontAuthConnector;

/**
 * Connector used to get the report settings
 */
public class GetReportSettingsConnector extends WSActiontAuthConnector {
    /**
     * Adds no behaviour beyond WSActiontAuthConnector.
     */
    private static final String TAG = GetReportSettingsConnector.class.getName() + " - ";
}
