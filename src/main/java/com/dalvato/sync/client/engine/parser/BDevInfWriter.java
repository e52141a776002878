package com.dalvato.sync.client.engine.parser;

/**
 * This class writes a DevInf object in a binary wbxml stream.
 */
public class BDevInfWriter
{
	
	/**
	 * The internal wbxml stream writer.
	 */
	protected WbXmlWriter _writer;
	
	/**
	 * Initialize the internal variables.
	 */
	public BDevInfWriter()
	{
		// Every call to write appends to this one writer.
		_writer = new WbXmlWriter(500);
	}
	
	/**
	 * Return the binary content of the wbxml stream.
	 * @return the binary content.
	 */
	public byte[] getData()
	{
		// Returns what has been written so far, so it is meant to be called after write.
		return _writer.getData();
	}
	
	/**
	 * Write the syncCapabilities field.
	 * @param a_SyncCapabilities is the object to serialize.
	 */
	private void syncCapabilities(TSyncCapabilities a_SyncCapabilities)
	{
		_writer.startElement(65);
		_writer.element(66,a_SyncCapabilities.ContentType);
		_writer.element(96,a_SyncCapabilities.Version);
		// A true flag is written as an empty element with no value; a false flag writes nothing.
		if(a_SyncCapabilities.FieldLevel)
			_writer.element(117);
		if(a_SyncCapabilities.Properties != null)
			BDevInfPropertyWriter.properties(_writer, a_SyncCapabilities.Properties);
		_writer.endElement(65);
	}
	
	/**
	 * Write an encodingInf field.
	 * @param a_Id is the constant value of the tag. 
	 * @param a_EncodingInf is the object to serialize.
	 */
	private void encodingInf(int a_Id, TEncodingInf a_EncodingInf)
	{
		if(a_EncodingInf != null)
		{
			_writer.startElement(a_Id);
			_writer.element(66,a_EncodingInf.ContentType);
			_writer.element(96,a_EncodingInf.Version);
			_writer.endElement(a_Id);
		}
	}
	
	/**
	 * Write the filterCapabilities field.
	 * @param a_Capabilities is the object to serialize.
	 */
	private void filterCapabilities(TFilterCapabilities a_Capabilities)
	{
		if(a_Capabilities != null)
		{
			_writer.startElement(115);
			_writer.element(66,a_Capabilities.Type);
			_writer.element(96,a_Capabilities.Version);
			if(a_Capabilities.KeyWords != null)
				for(int index = 0 ; index < a_Capabilities.KeyWords.length ; index++)
					_writer.element(116,a_Capabilities.KeyWords[index]);
			if(a_Capabilities.PropNames != null)
				for(int index = 0 ; index < a_Capabilities.PropNames.length ; index++)
					_writer.element(84,a_Capabilities.PropNames[index]);
			_writer.endElement(115);
		}
	}
	
	/**
	 * Write an ext field.
	 * @param a_Ext is the object to serialize.
	 */
	private void ext(TDevInfExt a_Ext)
	{
		_writer.startElement(74);
		_writer.element(98,a_Ext.XNam);
		for(int index = 0 ; index < a_Ext.XVal.length ; index++)
			_writer.element(99,a_Ext.XVal[index]);
		_writer.endElement(74);
	}
	
	/**
	 * Write the dataStore field.
	 * @param a_DataStore is the object to serialize.
	 */
	private void dataStore(TDataStore a_DataStore)
	{
		int index = 0;
		
		_writer.startElement(67);
		_writer.element(89, a_DataStore.SourceRef);
		// An empty display name is left out in the same way as a null one.
		if( (a_DataStore.DisplayName != null) && (a_DataStore.DisplayName.length()) > 0)
			_writer.element(72, a_DataStore.DisplayName);
		// Zero or a negative size means no limit is given, so no element is written.
		if(a_DataStore.MaxGuidSize > 0)
			_writer.element(78,Integer.toString(a_DataStore.MaxGuidSize));
		// Null encoding entries are skipped inside encodingInf, so null preferred values and null
		// array slots write nothing.
		encodingInf(86, a_DataStore.DecodingPref);
		if(a_DataStore.Decoding != null)
			for(index = 0 ; index < a_DataStore.Decoding.length ; index++)
				encodingInf(85, a_DataStore.Decoding[index]);
		encodingInf(94, a_DataStore.EncodingPref);
		if(a_DataStore.Encoding != null)
			for(index = 0 ; index < a_DataStore.Encoding.length ; index++)
				encodingInf(93, a_DataStore.Encoding[index]);
		if(a_DataStore.SyncCapabilities != null)
			for(index = 0 ; index < a_DataStore.SyncCapabilities.length ; index++)
				syncCapabilities(a_DataStore.SyncCapabilities[index]);
		if(a_DataStore.SupportHierarchicalSync)
			_writer.element(118);
		// The container is written only when at least one sync mode exists, so an empty array
		// never yields an empty element.
		if( a_DataStore.SyncModes != null && a_DataStore.SyncModes.length > 0 )
		{
			_writer.startElement(91);
			for( index = 0 ; index < a_DataStore.SyncModes.length ; index++ )
				_writer.element(92, Integer.toString(a_DataStore.SyncModes[index]));
			_writer.endElement(91);
		}
		if( a_DataStore.FilterRx != null )
			encodingInf(114, a_DataStore.FilterRx);
		if( a_DataStore.FilterCapabilities != null )
			filterCapabilities(a_DataStore.FilterCapabilities);
		_writer.endElement(67);
	}
	
	/**
	 * Write the devInf wbxml stream.
	 * @param a_DevInf is the object to serialize.
	 */
	public void write(TDevInf a_DevInf)
	{
		int index = 0;

		// The document header must be written before any element, and every startElement below is
		// closed by the matching endElement in reverse order.
		_writer.startDocument(
		        2,
		        4611,
		        false
		        );
		_writer.startElement(70);
		// The version value is fixed here and does not come from the object.
		_writer.element(97,"1.2");
		_writer.element(77,a_DevInf.Manufacturer);
		_writer.element(81,a_DevInf.Model);
		_writer.element(82,a_DevInf.OEM);
		_writer.element(75,a_DevInf.Firmware);
		_writer.element(90,a_DevInf.Software);
		_writer.element(76,a_DevInf.Hardware);
		_writer.element(69,a_DevInf.DeviceId);
		_writer.element(71,a_DevInf.DeviceType);
		if(a_DevInf.Utc)
			_writer.element(103);
		if(a_DevInf.SupportLargeObjs)
			_writer.element(105);
		if(a_DevInf.SupportNumberOfChanges)
			_writer.element(104);
		// Extensions are written after the data stores, as the DevInf 1.2 element order requires, so
		// this order of calls sets the order of the output.
		if(a_DevInf.DataStores != null)
			for(index = 0 ; index < a_DevInf.DataStores.length ; index++)
				dataStore(a_DevInf.DataStores[index]);
		if(a_DevInf.Ext != null)
			for(index = 0 ; index < a_DevInf.Ext.length ; index++)
				ext(a_DevInf.Ext[index]);
		_writer.endElement(70);
	}
}
