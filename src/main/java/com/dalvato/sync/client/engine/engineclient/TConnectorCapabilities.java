package com.dalvato.sync.client.engine.engineclient;

/**
 * TConnectorCapabilities holds information about connector capacities
 */

public class TConnectorCapabilities
{
    /** Does the connector use a hashcode */
    public boolean       UseHashCode;

    /** Does the sync engine use a persistent mapping */
    public boolean       UseMapping;

    /** Does the connector use soft delete */
    public boolean       UseSoftDelete;

    /** Should the mapping be send ? default is true*/
    public boolean       SendMapping = true;

    /** Do we have to clear the mapping if needed */
    public boolean       ClearMappingIfNeeded = true;

    /** Does the item can be modify if the filter change */
    public boolean       SupportTruncatedItem;

    /** Does the connector support sending one item per package */
    public boolean       OneItemPerPackage;

    /** Is this content type a hierachical one */
    public boolean       IsHierarchical;

    /** The content type supported by this connector */
    public String         ContentType;

    /** The content type supported by the folder connector */
    public String       FolderContentType;


    /**
     * Flags the engine reads to adapt to a connector. SendMapping and ClearMappingIfNeeded default
     * to true; the others start false or null.
     */
    public TConnectorCapabilities()
    {
        super();
    } // TConnectorCapabilities()
    
    
} // class TConnectorCapabilities
