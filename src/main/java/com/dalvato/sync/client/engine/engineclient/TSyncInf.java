package com.dalvato.sync.client.engine.engineclient;

/**
 * @brief Class giving information about a sync http transaction
 * 
 */
public class TSyncInf
{
    // URI + zone name
    public String Display;
    // Sync item Id
    public String ItemId;
    // if true -> Folder, false -> Item
    public boolean Folder;
    // Total size to send
    public long Size;
    // Total send
    public long SendedSize;
    // number of item to send/sent
    public int ItemCount;
    // number of folder to send/sent
    public int FolderCount;
    // accumulator
    public int SendedItem;
    // accumulator
    public int SendedFolder;
    // Custom parameter kept with this information
    public Object CustomParameter;

    /**
     * Constructor
     * 
     */
    public TSyncInf()
    {
        super();
    }

    /**
     * Constructor with a custom parameter
     * 
     * @param a_Parameter
     *            A custom parameter kept in CustomParameter
     */
    public TSyncInf(Object a_Parameter)
    {
        super();
        CustomParameter = a_Parameter;
    }

    /**
     * Remove all element, but not CustomParameter
     * 
     * @see TSyncInf#CustomParameter
     */
    public void clear()
    {
        // CustomParameter is left untouched so the same object can be reused for the next
        // transaction and keep its caller context.
        this.Display = null;
        this.ItemId = null;
        this.Size = 0;
        this.SendedSize = 0;
        this.ItemCount = 0;
        this.FolderCount = 0;
        this.SendedItem = 0;
        this.SendedFolder = 0;
    }

    /**
     * Check if the object is empty, <code>CustomParameter</code> is not checked
     * 
     * @return true if none element is set, false otherwise
     */
    public boolean isEmpty()
    {
        // Folder and CustomParameter are not part of this test, so an object with only those set
        // still counts as empty.
        return this.Display == null && this.ItemId == null && this.Size == 0 && this.SendedSize == 0
                && this.ItemCount == 0 && this.FolderCount == 0 && this.SendedItem == 0 && this.SendedFolder == 0;
    }
}
