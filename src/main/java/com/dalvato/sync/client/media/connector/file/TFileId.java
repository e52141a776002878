package com.dalvato.sync.client.media.connector.file;

/**
 * Associate a file ID to its type.
 *
 */
public class TFileId {

	/**
	 * Plain holder; both fields are public and mutable.
	 */
	public long id;
	public int type;

	public TFileId(long a_Id, int a_Type) {
		id = a_Id;
		type = a_Type;
	}
}
