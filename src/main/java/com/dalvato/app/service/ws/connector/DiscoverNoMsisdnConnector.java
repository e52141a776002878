package com.dalvato.app.service.ws.connector;

import com.dalvato.service.webservice.AWsConnector;

/**
 * Discover call without MSISDN
 */
public class DiscoverNoMsisdnConnector extends AWsConnector {

}
