/*
 * Persists a list of raw byte arrays under the object id "suspend". The stream format is a count
 * followed by each array as an int length and its bytes. Reading rebuilds the list from the
 * stream, and add marks the object changed. The one-argument constructor leaves the list null, so
 * add and write need a prior read or the sized constructor.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class BSuspendInfos extends BPersistentObject
{
	private static String OBJECT_ID="suspend";

	private Vector _byteArrays;

	public BSuspendInfos( Object aContext)
	{
		super(aContext);
	}

	public BSuspendInfos( Object aContext, int a_ArraySize)
	{
		super(aContext);
		// The size is only the Vector's initial capacity; the list starts empty.
		_byteArrays = new Vector(a_ArraySize);
	}

	public void readInfosFromInputStream( DataInputStream a_DataInputStream) throws IOException
	{
		// The leading count only sizes the Vector; the loop reads entries until available()
		// reports no more bytes.
		_byteArrays = new Vector(a_DataInputStream.readInt());
		while( a_DataInputStream.available() > 0 )
		{
			int datasSize = a_DataInputStream.readInt();
			byte[] datas = new byte[ datasSize];
			a_DataInputStream.read(datas);
			_byteArrays.addElement(datas);
			if( AppConfig.DEBUG)BSyncDBLogger.debug("SuspendInfos: reading byte array of size " + datas.length);
		}

    	if(AppConfig.DEBUG)BSyncDBLogger.debug("Settings Suspend&Resume loaded");
	}

	public void writeInfosToOutputStream( DataOutputStream a_DataOutputStream) throws IOException
	{
		int size = _byteArrays.size();
		a_DataOutputStream.writeInt(size);
		Enumeration databaseEnum = _byteArrays.elements();
		while(databaseEnum.hasMoreElements())
		{
			byte[] datas = (byte[])databaseEnum.nextElement();
			if( AppConfig.DEBUG)BSyncDBLogger.debug("SuspendInfos: writing byte array of size " + datas.length);
			// Each array is length-prefixed so the reader knows how many bytes to take, e.g. a
			// 5-byte array is written as the int 5 followed by 5 bytes.
			a_DataOutputStream.writeInt(datas.length);
			a_DataOutputStream.write(datas);
	   
		}
	}

	public void setDefaultValues(){

	}

	public void add(byte[] a_Datas)
	{
		_byteArrays.addElement(a_Datas);
		// Setting the flag lets hasChanged report that the list differs from what was last loaded.
		_hasChanged = true;
	}

	public String getObjectId()
	{
		return OBJECT_ID;
	}
	
	public void clean()
	{
		if(AppConfig.DEBUG)BSyncDBLogger.debug("BSuspendAndResumeInfos - clean");
		_persistenceManager.clean(this);
	}
	
	public boolean alreadyExist(){
		return _persistenceManager.alreadyExist(this);
	}
	
	public Vector getByteArrays(){
		return _byteArrays;
	}
}
