package com.dalvato.contact;

/**
 * This class contains a representation of a "row" in the Android 
 * table android.provider.ContactsContract.Data 
 * and is easier to read.
 */
public class TDataType
{
	public long Id;
	public String Label;
	public int Kind;
	public int Type;

	/**IM*/
	public int Protocol;
	
	public boolean IsPrimary;
	
	public String Data1;
	public String Data2;
	public String Data3;
	public String Data4;
	public String Data5;
	public String Data6;
	public String Data7;
	public String Data8;
	public String Data9;

	public byte[] Blob;
}
