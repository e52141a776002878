package com.dalvato.sync.client.engine.engineclient;

import java.io.IOException;
import java.util.Map;

/**
 * Interface implemented in application adaptative layer, creating data connectors for the declared databases.
 */
public interface IConnectorFactory {
    /**
     * A connector is created for one declared database id with its connector parameter.
     */
    IDataConnector newConnector(int a_DbId, Object a_ConnectorParam) throws IOException;

    Map getXmlParameters(int a_DbId);

    String getDatabaseName(int a_DbId);

    /**
     * This maps a name back to the id returned by getDatabaseName.
     */
    int getDatabaseId(String a_DbName);

    int[] getDeclaredDbIds();
}
