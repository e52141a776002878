package com.dalvato.sync.client.media.connector.getFile;

public class TGetParameters {

	/**
	 * Package's parameters name 
	 */
	public String	DbParameters;
	public Object	Context;
	// Number of items to retrieve
	public int		Number;
	// Item start
	public int		Start;
	// Group extensions
	public String[]	Extensions;
	// Maximal size of items to return
	public long		SizeMax;
	// Item guid
	public String	ItemGuid;
	/**
	 * Album guid; save uses it to match rows in the browsing table and getParameters sends it as
	 * the folder.
	 */
	public String	FolderGuid;
	
	/**
	 * When set, save updates the thumbnail row with this numeric id instead of inserting one.
	 */
	public String ItemLuid;
	public int Width;
	public int Height;
	public boolean NoBody;
}
