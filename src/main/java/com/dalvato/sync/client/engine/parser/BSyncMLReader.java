/*
 * Turns a WBXML SyncML message into typed command objects and hands each finished one to an
 * ISyncHandler. The caller supplies a byte buffer or an InputStream through setData and then calls
 * processData. A WbXmlParser then feeds element starts, text and ends back into this class, which
 * maps each element to a SyncML tag id. startSyncMLElement creates a model object in
 * _currentObject, pushing the enclosing one on _stackObject for nested tags; dataSyncMLElement
 * fills fields of _currentObject according to _currentTag; endSyncMLElement pops nested objects
 * back into their parent or delivers a completed command to the handler.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a WBXML SyncML message and reports its commands to an ISyncHandler.
 * Tag ids used below are the ones returned by SYNCMLENUM.TagTable.getSyncMlId.
 */
public class BSyncMLReader extends BSyncMLCommonReader implements IWbXmlEvent
{
	/**
	 * 
	 * @param a_SyncHandler <br>
	 *            syncHandler which will receive callback
	 */
	public BSyncMLReader(ISyncHandler a_SyncHandler)
	{
		// The handler receives every callback from endSyncMLElement and the deferred startSync
		// calls, and it is dereferenced without a null check, so it must be set before processData
		// runs.
		_syncHandler = a_SyncHandler;
	}

	/**
	 * set outputStream for save content of Data 
	 * @param a_OutputStream <br>
	 *            with id store Item's Id in outputStream.
	 */
	public void setOutputStream(TOutputStream a_OutputStream)
	{
		// The stream is only returned to the parser for item data whose source LocUri equals its
		// id; startSyncMLElement drops this reference on the first mismatch, so it must be set
		// again before it can be used later.
		_outputStream = a_OutputStream;
	}

	/**
	 * set data to process Data will be parse in processData function.
	 * @param a_Data <br>
	 *            byte stream data.
	 * @param a_Size <br>
	 *            size of data.
	 */
	public void setData(byte[] a_Data, int a_Size)
	{
		// Setting a buffer does not clear an earlier InputStream; processData prefers _data
		// whenever it is non-null.
		_data = a_Data;
		_size = a_Size;
	}

	/**
	 * Creates a fresh WbXmlParser on each call, with this reader as the event sink. The buffer
	 * wins over the stream; if neither was set, nothing is parsed and no handler callback is made.
	 */
	public void processData() throws IOException
	{
		WbXmlParser wbxmlParser = new WbXmlParser(this, SYNCMLENUM.SyncMlExtension);

		if (_data != null)
		{
			wbxmlParser.parseBuffer(_data, _size);
		}
		else if (_inputStream != null)
		{
			wbxmlParser.parseStream(_inputStream, _size);
		}
	}

	/**
	 * Stream counterpart of the buffer setter; because it leaves _data untouched, a buffer set
	 * earlier still takes precedence in processData.
	 */
	public void setData(InputStream a_Data, int a_Size)
	{
		_inputStream = a_Data;
		_size = a_Size;
	}

	/**
	 * Translates the parser's extension page and id into a SyncML tag id, where 0 means the
	 * element is unknown and is ignored. A non-null result is the TOutputStream handed back to the
	 * parser for this element, which startSyncMLElement only yields for matching item data.
	 */
	@Override
	public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException
	{
		TOutputStream output = null;
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);

		if (tagId != 0)
		{
			output = startSyncMLElement(tagId);

			// Tag 12 is the tag whose text item() stores as TItem.Data, and tag 17 opens a TItem;
			// the flags are raised after startSyncMLElement so the byte dataElement overload that
			// follows sees them.
			if (tagId == 12)
			{
				_tagData = true;
			}
			else if (tagId == 17)
			{
				_tagItem = true;
			}
		}
		return output;
	}

	@Override
	public void endElement(int a_Ext, int a_Id) throws IOException
	{
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);

		if (tagId != 0)
		{
			// The element is closed before the flags are cleared, so end handling of tag 12 or 17
			// still runs with the flags set.
			endSyncMLElement(tagId);

			if (tagId == 12)
			{
				_tagData = false;
			}
			else if (tagId == 17)
			{
				_tagItem = false;
			}
		}
	}

	/**
	 * Non-empty text goes through the string path; empty or null text is dropped, and the result
	 * is always false.
	 */
	@Override
	public boolean dataElement(String a_Data) throws IOException
	{
		if (a_Data != null && a_Data.length() > 0)
		{
			dataSyncMLElement(a_Data);
		}
		return false;
	}

	/**
	 * Binary content stays raw bytes only while inside both a TItem (tag 17) and its data tag (tag
	 * 12); anywhere else it is decoded with the platform default charset and routed like text.
	 * Example: opaque bytes inside an item's data element land unchanged in TItem.Data.
	 */
	@Override
	public void dataElement(byte[] a_Data) throws IOException
	{
		if (a_Data != null && a_Data.length > 0)
		{
			if (_tagItem && _tagData)
			{
				dataSyncMLElement(a_Data);
			}
			else
			{
				dataSyncMLElement(new String(a_Data));
			}
		}

	}

	@Override
	public void dataElement(byte[] a_Data, int a_Size) throws IOException
	{
	}

	/**
	 * Creates, stacks or flags model objects for an opening tag and records the tag in
	 * _currentTag, so following text lands in the right field. Tags that open a top-level command
	 * replace _currentObject outright. Tags that open a nested part push the current object first,
	 * and their end case must pop it again to keep the stack balanced.
	 */
	protected TOutputStream startSyncMLElement(int a_tagId)
	{
		TOutputStream outputStream = null;

		switch (a_tagId)
		{
		case 1:
			// Tags 1, 13, 29 and 121 start a command inside a TStartSync block. The first command
			// reports the block to the handler with startSync and sets _callStartSync, so closing
			// the block does not report it twice; later commands find _currentObject cleared and
			// skip this.
			if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TStartSync.class))
			{
				_syncHandler.startSync( (TStartSync) _currentObject._object);
				_callStartSync = true;
			}
			// Command code 8 given here is one of the two codes the item data case below accepts.
			_currentObject = new TObject(new TSyncCmd(8), a_tagId);
			break;

		case 2:
			_currentObject = new TObject(new TAlert(), a_tagId);
			break;

		case 11:
			// The pushed parent is restored by setCredential when tag 11 closes.
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TCredential(), a_tagId);
			break;

		case 12:
			// Item data can be diverted to _outputStream only when an id and target stream are set
			// and an enclosing object is on the stack; the top of the stack is the object that
			// contained the current TItem.
			if (_outputStream != null && _outputStream.id != null && _outputStream.outputStream != null
					&& _stackObject.size() > 0)
			{
				TObject obj = (TObject) _stackObject.peek();

				if (obj._object.getClass().isAssignableFrom(TSyncCmd.class) && _currentObject._object != null
						&& _currentObject._object.getClass().isAssignableFrom(TItem.class))
				{
					// Codes 4 and 8 are the ones given to TSyncCmd for tags 29 and 1. The item's
					// Source must already be parsed, so this only matches when the source part
					// precedes the data part. Example: with _outputStream.id "a", an item whose
					// Source.LocUri is "a" gets the stream; one with "b" discards _outputStream,
					// so later items cannot match either.
					if ( ( (((TSyncCmd) obj._object).Cmd == 4) || (((TSyncCmd) obj._object).Cmd == 8))
							&& ((TItem) _currentObject._object).Source != null
							&& ((TItem) _currentObject._object).Source.LocUri != null)
					{
						if ( ( (TItem) _currentObject._object).Source.LocUri.equals(_outputStream.id))
						{
							outputStream = _outputStream;
						}
						else
						{
							_outputStream = null;
						}
					}
				}
				else if (obj._object.getClass().isAssignableFrom(TResults.class) && _currentObject._object != null
						&& _currentObject._object.getClass().isAssignableFrom(TItem.class)
						&& ( (TItem) _currentObject._object).Source != null
						&& ( (TItem) _currentObject._object).Source.LocUri != null)
				{
					// Items under a TResults use the same LocUri match, without any command code
					// check.
					if ( ( (TItem) _currentObject._object).Source.LocUri.equals(_outputStream.id))
					{
						outputStream = _outputStream;
					}
					else
					{
						_outputStream = null;
					}
				}
			}
			break;

		case 13:
			// Same deferred startSync report as for tag 1; this command is built with code 3.
			if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TStartSync.class))
			{
				_syncHandler.startSync( (TStartSync) _currentObject._object);
				_callStartSync = true;
			}
			_currentObject = new TObject(new TSyncCmd(3), a_tagId);
			break;

		case 15:
			// Records that the message declared itself final; the value is reported through
			// endMessage when tag 41 closes.
			_final = true;
			break;

		case 16:
			_currentObject = new TObject(new TGet(), a_tagId);
			break;

		case 17:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TItem(), a_tagId);
			break;

		case 21:
			_currentObject = new TObject(new TMap(), a_tagId);
			break;

		case 22:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TMapItem(), a_tagId);
			break;

		case 23:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TMetaInf(), a_tagId);
			break;

		case 28:
			_currentObject = new TObject(new TPut(), a_tagId);
			break;

		case 29:
			// Same deferred startSync report as for tag 1; code 4 here is the other code accepted
			// for item data streaming.
			if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TStartSync.class))
			{
				_syncHandler.startSync( (TStartSync) _currentObject._object);
				_callStartSync = true;
			}
			_currentObject = new TObject(new TSyncCmd(4), a_tagId);
			break;

		case 31:
			_currentObject = new TObject(new TResults(), a_tagId);
			break;

		case 36:
			// Tag 36 only marks the current TSyncCmd; it creates no object and pushes nothing.
			if (_currentObject != null && _currentObject._object != null)
			{
				TObject obj = _currentObject;

				if (obj._object.getClass().isAssignableFrom(TSyncCmd.class))
				{
					((TSyncCmd) obj._object).SoftDelete = true;
				}
			}
			break;

		case 37:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TSourceTarget(), a_tagId);
			break;

		case 39:
			_currentObject = new TObject(new TStatus(), a_tagId);
			break;

		case 40:
			_currentObject = new TObject(new TStartSync(), a_tagId);
			// A new block resets the deferral flag, so startSync is reported exactly once for this
			// block.
			_callStartSync = false;
			break;

		case 42:
			_currentObject = new TObject(new TSyncHeader(), a_tagId);
			// Each header resets _final, so a value from a previous message does not carry into
			// this one.
			_final = false;
			break;

		case 45:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TSourceTarget(), a_tagId);
			break;

		case 101:
			// Marks the current TItem as truncated; other current objects ignore the tag.
			if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TItem.class))
			{
				( (TItem) _currentObject._object).Truncated = true;
			}
			break;

		// Tag 108 assumes the current object is a TMetaInf; the cast throws ClassCastException
		// otherwise, or NullPointerException when there is no current object.
		case 108:
			((TMetaInf) _currentObject._object).FieldLevel = true;
			break;

		case 109:
			// Tag 109 starts a property reader unless a device information reader (type 70) is
			// active; in that case control falls through to default and the tag goes to that
			// reader. Nested 109 tags reuse the running property reader instead of pushing
			// another. The pushed parent is popped when tag 12 closes.
			if (_currentObject != null && _currentObject._type != 70)
			{
				if (_currentObject._type != 109)
				{
					_stackObject.push(_currentObject);
					_currentObject = new TObject(new BDevInfPropertyReader(), a_tagId);
				}
				( (BDevInfPropertyReader) _currentObject._object).start(a_tagId);
				break;
			}
			// otherwise handled like any other tag below

		default:
			// Tags without their own case are forwarded to an active device information reader
			// (type 70) or property reader (type 109), and otherwise ignored.
			if (_currentObject != null)
			{
				if (_currentObject._type == 70)
				{
					( (BDevInfReader) _currentObject._object).start(a_tagId);
				}
				else if (_currentObject._type == 109)
				{
					( (BDevInfPropertyReader) _currentObject._object).start(a_tagId);
				}
			}
			break;

		// Tags 119 and 120 open TSourceTarget parts that setSourceParent and setTargetParent later
		// attach to the enclosing TItem.
		case 119:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TSourceTarget(), a_tagId);
			break;

		case 120:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TSourceTarget(), a_tagId);
			break;

		case 121:
			// Same deferred startSync report as for tag 1; this command is built with code 14.
			if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TStartSync.class))
			{
				_syncHandler.startSync( (TStartSync) _currentObject._object);
				_callStartSync = true;
			}
			_currentObject = new TObject(new TSyncCmd(14), a_tagId);
			break;
		}
		// Set for every tag, including ignored ones, so text is always routed by the innermost
		// open tag.
		_currentTag = a_tagId;
		return outputStream;
	}

	/**
	 * Finalizes the tag opened in startSyncMLElement. Complete commands get their item arrays
	 * built, are delivered to _syncHandler and _currentObject is cleared; nested parts are popped
	 * from _stackObject and attached to their parent.
	 */
	protected void endSyncMLElement(int a_tagId) throws IOException
	{
		switch (a_tagId)
		{
		case 1:
		case 13:
		case 29:
		case 121:
		{
			// Copies the collected items into the command and fills any missing item Meta, Type or
			// Version from the command-level values stored by setMeta. Example: in a command whose
			// EncodingType is T, an item without Meta gets a new TMetaInf with Type T and the
			// command's EncodingVersion.
			int len = _currentObject._itemList.size();
			((TSyncCmd) _currentObject._object).Items = new TItem[len];
			for (int i = 0; i < len; i++)
			{
				( (TSyncCmd) _currentObject._object).Items[i] = (TItem) _currentObject._itemList.elementAt(i);
				if ( ( (TSyncCmd) _currentObject._object).Items[i].Meta == null)
				{
					( (TSyncCmd) _currentObject._object).Items[i].Meta = new TMetaInf();
				}
				if ( ( (TSyncCmd) _currentObject._object).Items[i].Meta.Type == null)
				{
					( (TSyncCmd) _currentObject._object).Items[i].Meta.Type = ( (TSyncCmd) _currentObject._object).EncodingType;
				}
				if ( ( (TSyncCmd) _currentObject._object).Items[i].Meta.Version == null)
				{
					( (TSyncCmd) _currentObject._object).Items[i].Meta.Version = ( (TSyncCmd) _currentObject._object).EncodingVersion;
				}
			}
			_currentObject._itemList.removeAllElements();
			// Clearing _currentObject afterwards means text between commands has no target and is
			// ignored.
			_syncHandler.listSyncCmd( (TSyncCmd) _currentObject._object);
			_currentObject = null;
			break;
		}

		// Vector.copyInto needs an array at least as long as the list, which is why the array is
		// sized from the list first.
		case 2:
			( (TAlert) _currentObject._object).Items = new TItem[_currentObject._itemList.size()];
			_currentObject._itemList.copyInto( ( (TAlert) _currentObject._object).Items);
			_currentObject._itemList.removeAllElements();
			_syncHandler.alert( (TAlert) _currentObject._object);
			_currentObject = null;
			break;

		case 11:
			setCredential();
			break;

		case 12:
			// Closing tag 12 ends a device information or property reader that was pushed for it;
			// a property reader's result is stored as the enclosing TItem's Properties before the
			// parent becomes current again.
			if (_currentObject._type == 70)
			{
				_currentObject = (TObject) _stackObject.pop();
			}
			else if (_currentObject._type == 109)
			{
				TObject obj = (TObject) _stackObject.pop();
				if (obj._object.getClass().isAssignableFrom(TItem.class))
				{
					((TItem) obj._object).Properties = ((BDevInfPropertyReader) _currentObject._object).getProperties();
				}
				_currentObject = obj;
			}
			break;

		case 16:
			( (TGet) _currentObject._object).Items = new TItem[_currentObject._itemList.size()];
			for (int i = 0; i < ( (TGet) _currentObject._object).Items.length; i++)
			{
				( (TGet) _currentObject._object).Items[i] = (TItem) _currentObject._itemList.elementAt(i);
			}
			_currentObject._itemList.removeAllElements();
			_syncHandler.get( (TGet) _currentObject._object);
			_currentObject = null;
			break;

		case 17:
			setItem();
			break;

		// Map items arrive from closing tag 22 below, which adds each TMapItem to this list.
		case 21:
		{
			int len = _currentObject._itemList.size();
			((TMap) _currentObject._object).Items = new TMapItem[len];
			for (int i = 0; i < len; i++)
			{
				( (TMap) _currentObject._object).Items[i] = (TMapItem) _currentObject._itemList.elementAt(i);
			}
			_currentObject._itemList.removeAllElements();
			_syncHandler.map( (TMap) _currentObject._object);
			break;
		}

		case 22:
		{
			// A TMapItem is collected in its parent's list rather than assigned to a field.
			TObject obj = (TObject) _stackObject.pop();
			obj._itemList.addElement(_currentObject._object);
			_currentObject = obj;
			break;
		}

		case 23:
			setMeta();
			break;

		case 26:
			setNoResp();
			break;

		case 28:
			// Put content was already parsed into TPut.DevInf by setItem when its item closed, so
			// only delivery is left here.
			_syncHandler.put( (TPut) _currentObject._object);
			_currentObject = null;
			break;

		case 31:
		{
			// Each item is checked for device information: when either the TResults meta or the
			// first item's meta has the devinf WBXML type, the item's Data is parsed into a new
			// TDevInf. Items[0] is assigned in the first pass before the check reads it, so the
			// first-item fallback works for every index.
			int len = _currentObject._itemList.size();
			( (TResults) _currentObject._object).Items = new TItem[len];
			for (int i = 0; i < len; i++)
			{
				( (TResults) _currentObject._object).Items[i] = (TItem) _currentObject._itemList.elementAt(i);
				if ( ( ( (TResults) _currentObject._object).Meta != null && ( (TResults) _currentObject._object).Meta.Type != null && ( (TResults) _currentObject._object).Meta.Type.equals("application/vnd.syncml-devinf+wbxml")) || ( ( (TResults) _currentObject._object).Items != null && ( (TResults) _currentObject._object).Items.length > 0 && ( (TResults) _currentObject._object).Items[0] != null && ( (TResults) _currentObject._object).Items[0].Meta != null && ( (TResults) _currentObject._object).Items[0].Meta.Type != null && ( (TResults) _currentObject._object).Items[0].Meta.Type.equals("application/vnd.syncml-devinf+wbxml")))
				{
					// device information carried in the item data
					if ( ( (TResults) _currentObject._object).Items[i].Data != null)
					{
						( (TResults) _currentObject._object).Items[i].DevInf = new TDevInf();
						BDevInfReader devInfReader = new BDevInfReader(( (TResults) _currentObject._object).Items[i].DevInf);
						devInfReader.processData(null, ( (TResults) _currentObject._object).Items[i].Data, ( (TResults) _currentObject._object).Items[i].Data.length);
					}
				}
			}
			_currentObject._itemList.removeAllElements();
			_syncHandler.results( (TResults) _currentObject._object);
			_currentObject = null;
			break;
		}

		case 37:
			setSource();
			break;

		case 39:
			( (TStatus) _currentObject._object).Items = new TItem[_currentObject._itemList.size()];
			_currentObject._itemList.copyInto( ( (TStatus) _currentObject._object).Items);
			_currentObject._itemList.removeAllElements();
			_syncHandler.status( (TStatus) _currentObject._object);
			_currentObject = null;
			break;

		case 40:
			// startSync is still reported for a block that contained no commands, so the handler
			// always sees startSync before endSync.
			if (!_callStartSync)
			{
				_syncHandler.startSync( (TStartSync) _currentObject._object);
			}
			_syncHandler.endSync();
			_currentObject = null;
			break;

		case 41:
			// _final tells the handler whether tag 15 appeared since the last header.
			_syncHandler.endMessage(_final);
			break;

		case 42:
			// The header is delivered only when it closes, after its credential, source, target
			// and meta parts were attached by their own end cases.
			_syncHandler.startMessage( (TSyncHeader) _currentObject._object);
			_currentObject = null;
			break;

		case 45:
			setTarget();
			break;

		case 119:
			setSourceParent();
			break;

		case 120:
			setTargetParent();
			break;

		default:
			if (_currentObject != null)
			{
				if (_currentObject._type == 70)
				{
					( (BDevInfReader) _currentObject._object).end(a_tagId);
				}
				else if (_currentObject._type == 109)
				{
					( (BDevInfPropertyReader) _currentObject._object).end(a_tagId);
				}
			}
			break;
		}
		// Resetting to 0 keeps text that follows a nested close out of the parent's fields, since
		// no data helper has a case for 0.
		_currentTag = 0;
	}

	/**
	 * Dispatches text by the type of _currentObject, which equals the tag that created it; each
	 * helper then picks the field from _currentTag. Example: text "5" under tag 8 while a TAlert
	 * is current sets its CmdId to 5.
	 */
	protected void dataSyncMLElement(String a_Data)
	{
		if (_currentObject != null)
		{
			switch (_currentObject._type)
			{
			case 1:
			case 13:
			case 29:
			case 121:
				addReplaceDeleteMove(a_Data);
				break;
			case 2:
				alert(a_Data);
				break;
			case 11:
				credential(a_Data);
				break;
			case 16:
				get(a_Data);
				break;
			case 17:
				// Item text is stored as bytes using String.getBytes with the platform default
				// charset.
				item(a_Data.getBytes());
				break;
			case 21:
				map(a_Data);
				break;
			case 23:
				meta(a_Data);
				break;
			case 28:
				put(a_Data);
				break;
			case 31:
				results(a_Data);
				break;
			case 37:
			case 45:
			case 119:
			case 120:
				sourceTarget(a_Data);
				break;
			case 39:
				status(a_Data);
				break;
			case 40:
				sync(a_Data);
				break;
			case 42:
				syncHdr(a_Data);
				break;
			case 70:
				( (BDevInfReader) _currentObject._object).data(a_Data);
				break;
			case 109:
				( (BDevInfPropertyReader) _currentObject._object).data(a_Data);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Unlike the string overload, this one expects _currentObject to be set; it is only reached
	 * from the byte dataElement while _tagItem and _tagData are true.
	 */
	protected void dataSyncMLElement(byte[] a_Data)
	{
		switch (_currentObject._type)
		{
		case 17:
			item(a_Data);
			break;
		case 70:
			((BDevInfReader) _currentObject._object).data(new String(a_Data));
			break;
		case 109:
			((BDevInfPropertyReader) _currentObject._object).data(new String(a_Data));
			break;
		default:
			break;
		}
	}

	/**
	 * Numeric fields here and in the other helpers use Integer.parseInt, so non-numeric text
	 * throws NumberFormatException out of the parser callback.
	 */
	private void syncHdr(String a_Data)
	{
		switch (_currentTag)
		{
		case 24:
			((TSyncHeader) _currentObject._object).MsgId = Integer.parseInt(a_Data);
			break;
		case 30:
			( (TSyncHeader) _currentObject._object).ResponseUri = a_Data;
			break;
		case 35:
			( (TSyncHeader) _currentObject._object).SessionId = a_Data;
			break;
		case 47:
			((TSyncHeader) _currentObject._object).VersionDtd = a_Data;
			break;
		case 48:
			( (TSyncHeader) _currentObject._object).VersionProto = a_Data;
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by all four TSourceTarget tags; tag 19 fills LocName and tag 20 fills LocUri, the
	 * value later compared with _outputStream.id.
	 */
	private void sourceTarget(String a_Data)
	{
		switch (_currentTag)
		{
		case 19:
			((TSourceTarget) _currentObject._object).LocName = a_Data;
			break;
		case 20:
			((TSourceTarget) _currentObject._object).LocUri = a_Data;
			break;
		default:
			break;
		}
	}

	/**
	 * Only tag 12 text is kept as credential data; the credential's type and format come from
	 * setMeta.
	 */
	private void credential(String a_Data)
	{
		switch (_currentTag)
		{
		case 12:
			((TCredential) _currentObject._object).Data = a_Data;
			break;
		default:
			break;
		}
	}

	/**
	 * Meta values are all kept as strings here; setMeta converts the numeric ones when the meta
	 * part closes.
	 */
	private void meta(String a_Data)
	{
		switch (_currentTag)
		{
		case 50:
			((TMetaInf) _currentObject._object).EMI = a_Data;
			break;
		case 51:
			((TMetaInf) _currentObject._object).Format = a_Data;
			break;
		case 54:
			((TMetaInf) _currentObject._object).Last = a_Data;
			break;
		case 56:
			((TMetaInf) _currentObject._object).MaxMsgSize = a_Data;
			break;
		case 59:
			((TMetaInf) _currentObject._object).Next = a_Data;
			break;
		case 60:
			((TMetaInf) _currentObject._object).NextNonce = a_Data;
			break;
		case 62:
			((TMetaInf) _currentObject._object).Size = a_Data;
			break;
		case 63:
			((TMetaInf) _currentObject._object).Type = a_Data;
			break;
		case 64:
			((TMetaInf) _currentObject._object).Version = a_Data;
			break;
		case 102:
			((TMetaInf) _currentObject._object).MaxObjSize = a_Data;
			break;
		default:
			break;
		}
	}

	private void get(String a_Data)
	{
		switch (_currentTag)
		{
		case 8:
			((TGet) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		default:
			break;
		}
	}

	/**
	 * Inside an alert, tag 12 text is read as the integer SyncMode rather than as item data.
	 */
	private void alert(String a_Data)
	{
		switch (_currentTag)
		{
		case 8:
			((TAlert) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case 12:
			( (TAlert) _currentObject._object).SyncMode = Integer.parseInt(a_Data);
			break;
		default:
			break;
		}
	}

	/**
	 * Tag 7 text is converted through PARSERENUM.SyncCmd.parseInt, while the references under tags
	 * 38 and 46 stay strings.
	 */
	private void status(String a_Data)
	{
		switch (_currentTag)
		{
		case 7:
			( (TStatus) _currentObject._object).Cmd = PARSERENUM.SyncCmd.parseInt(a_Data);
			break;
		case 8:
			( (TStatus) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case 9:
			( (TStatus) _currentObject._object).CmdRef = Integer.parseInt(a_Data);
			break;
		case 12:
			( (TStatus) _currentObject._object).RetCode = Integer.parseInt(a_Data);
			break;
		case 25:
			( (TStatus) _currentObject._object).MsgRef = Integer.parseInt(a_Data);
			break;
		case 38:
			( (TStatus) _currentObject._object).SourceRef = a_Data;
			break;
		case 46:
			( (TStatus) _currentObject._object).TargetRef = a_Data;
			break;
		default:
			break;
		}
	}

	private void put(String a_Data)
	{
		switch (_currentTag)
		{
		case 8:
			( (TPut) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		default:
			break;
		}
	}

	private void results(String a_Data)
	{
		switch (_currentTag)
		{
		case 8:
			( (TResults) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case 9:
			( (TResults) _currentObject._object).CmdRef = Integer.parseInt(a_Data);
			break;
		case 25:
			( (TResults) _currentObject._object).MsgRef = Integer.parseInt(a_Data);
			break;
		case 46:
			( (TResults) _currentObject._object).TargetRef = a_Data;
			break;
		default:
			break;
		}
	}

	private void addReplaceDeleteMove(String a_Data)
	{
		switch (_currentTag)
		{
		case 8:
			( (TSyncCmd) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		default:
			break;
		}
	}

	/**
	 * Only tag 12 content is stored: raw bytes in the byte path, encoded text in the string path.
	 */
	private void item(byte[] a_Data)
	{
		switch (_currentTag)
		{
		case 12:
			( (TItem) _currentObject._object).Data = a_Data;
			break;
		default:
			break;
		}
	}

	/**
	 * Tag 100 gives NumberOfChanges; ItemsCount and MaxObjSize come from the block's meta through
	 * setMeta.
	 */
	private void sync(String a_Data)
	{
		switch (_currentTag)
		{
		case 8:
			( (TStartSync) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case 100:
			( (TStartSync) _currentObject._object).NumberOfChanges = Integer.parseInt(a_Data);
			break;
		default:
			break;
		}
	}

	private void map(String a_Data)
	{
		switch (_currentTag)
		{
		case 8:
			( (TMap) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		default:
			break;
		}

	}

	/**
	 * Pops the object that enclosed the closing TSourceTarget, stores the part as that parent's
	 * Target and makes the parent current again. Accepted parents are TItem, TMap, TMapItem,
	 * TStartSync and TSyncHeader, identified by the tag that created them.
	 */
	private void setTarget()
	{
		TObject obj = (TObject) _stackObject.pop();

		switch (obj._type)
		{
		case 17:
			((TItem) obj._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		case 21:
			((TMap) obj._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		case 22:
			((TMapItem) obj._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		case 40:
			((TStartSync) obj._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		case 42:
			((TSyncHeader) obj._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		default:
			break;
		}
	}

	/**
	 * Same stacking rule as setTarget but stores Source; for a TItem this supplies the LocUri that
	 * startSyncMLElement matches for the output stream.
	 */
	private void setSource()
	{
		TObject obj = (TObject) _stackObject.pop();

		switch (obj._type)
		{
		case 17:
			((TItem) obj._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		case 21:
			((TMap) obj._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		case 22:
			((TMapItem) obj._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		case 40:
			((TStartSync) obj._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		case 42:
			((TSyncHeader) obj._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		default:
			break;
		}
	}

	/**
	 * Only a TItem accepts a source parent or, in setTargetParent, a target parent.
	 */
	private void setSourceParent()
	{
		TObject obj = (TObject) _stackObject.pop();

		switch (obj._type)
		{
		case 17:
			((TItem) obj._object).SourceParent = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		default:
			break;
		}
	}

	private void setTargetParent()
	{
		TObject obj = (TObject) _stackObject.pop();

		switch (obj._type)
		{
		case 17:
			((TItem) obj._object).TargetParent = (TSourceTarget) _currentObject._object;
			_currentObject = obj;
			break;
		default:
			break;
		}
	}

	/**
	 * Credentials attach only to the TSyncHeader that enclosed them.
	 */
	private void setCredential()
	{
		TObject obj = (TObject) _stackObject.pop();

		switch (obj._type)
		{
		case 42:
			((TSyncHeader) obj._object).Credential = (TCredential) _currentObject._object;
			_currentObject = obj;
			break;
		default:
			break;
		}
	}

	/**
	 * Copies selected values from the closing TMetaInf into its parent and restores the parent.
	 * TItem, TResults and TStatus keep the whole TMetaInf object; other parents take only some
	 * fields.
	 */
	private void setMeta()
	{
		TObject obj = (TObject) _stackObject.pop();

		switch (obj._type)
		{
		// For tag 1 and 29 commands the meta Size becomes Size, EMI becomes Offset via
		// Integer.parseInt, and FieldLevel comes from tag 108.
		case 1:
		case 29:
			((TSyncCmd) obj._object).EncodingType = ((TMetaInf) _currentObject._object).Type;
			((TSyncCmd) obj._object).EncodingVersion = ((TMetaInf) _currentObject._object).Version;
			((TSyncCmd) obj._object).FieldLevel = ((TMetaInf) _currentObject._object).FieldLevel;
			if (((TMetaInf) _currentObject._object).Size != null)
			{
				( (TSyncCmd) obj._object).Size = Integer.parseInt(((TMetaInf) _currentObject._object).Size);
			}
			if (((TMetaInf) _currentObject._object).EMI != null)
			{
				( (TSyncCmd) obj._object).Offset = Integer.parseInt(((TMetaInf) _currentObject._object).EMI);
			}
			_currentObject = obj;
			break;
		case 11:
			((TCredential) obj._object).Type = ((TMetaInf) _currentObject._object).Type;
			((TCredential) obj._object).Format = ((TMetaInf) _currentObject._object).Format;
			_currentObject = obj;
			break;
		case 13:
		case 121:
			((TSyncCmd) obj._object).EncodingType = ((TMetaInf) _currentObject._object).Type;
			((TSyncCmd) obj._object).EncodingVersion = ((TMetaInf) _currentObject._object).Version;
			_currentObject = obj;
			break;
		case 16:
			((TGet) obj._object).Type = ((TMetaInf) _currentObject._object).Type;
			_currentObject = obj;
			break;
		case 17:
			((TItem) obj._object).Meta = (TMetaInf) _currentObject._object;
			_currentObject = obj;
			break;
		case 28:
			((TPut) obj._object).Type = ((TMetaInf) _currentObject._object).Type;
			_currentObject = obj;
			break;
		case 31:
			((TResults) obj._object).Meta = (TMetaInf) _currentObject._object;
			_currentObject = obj;
			break;
		case 39:
			((TStatus) obj._object).Chal = (TMetaInf) _currentObject._object;
			_currentObject = obj;
			break;
		// For a TStartSync block, the meta Size is read as its item count and MaxObjSize as an
		// integer.
		case 40:
		{
			String sTemp = ((TMetaInf) _currentObject._object).MaxObjSize;
			if (sTemp != null)
				((TStartSync) obj._object).MaxObjSize = Integer.parseInt(sTemp);
			sTemp = ((TMetaInf) _currentObject._object).Size;
			if (sTemp != null)
				((TStartSync) obj._object).ItemsCount = Integer.parseInt(sTemp);
			_currentObject = obj;
			break;
		}
		case 42:
		{
			String sTemp = ((TMetaInf) _currentObject._object).MaxMsgSize;
			if (sTemp != null)
				((TSyncHeader) obj._object).MaxMsgSize = Integer.parseInt(sTemp);
			_currentObject = obj;
			break;
		}
		// Other parents get nothing copied but are still restored, so the stack stays balanced.
		default:
			_currentObject = obj;
			break;
		}
	}

	/**
	 * Tag 26 has no start case and creates nothing; its close only sets NoResponse on the current
	 * command or header.
	 */
	private void setNoResp()
	{
		if (_currentObject != null)
		{
			switch (_currentObject._type)
			{
			case 2:
				((TAlert) _currentObject._object).NoResponse = true;
				break;
			case 16:
				((TGet) _currentObject._object).NoResponse = true;
				break;
			case 28:
				((TPut) _currentObject._object).NoResponse = true;
				break;
			case 31:
				((TResults) _currentObject._object).NoResponse = true;
				break;
			case 40:
				((TStartSync) _currentObject._object).NoResponse = true;
				break;
			case 42:
				((TSyncHeader) _currentObject._object).NoResponse = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs when a TItem closes: most parents collect it in _itemList for the array built at their
	 * own close, while a TPut keeps only the item's Source and its Data parsed as device
	 * information.
	 */
	private void setItem()
	{
		TObject obj = (TObject) _stackObject.pop();

		switch (obj._type)
		{
		case 1:
		case 13:
		case 29:
		case 121:
			obj._itemList.addElement(_currentObject._object);
			_currentObject = obj;
			break;
		case 2:
			obj._itemList.addElement(_currentObject._object);
			_currentObject = obj;
			break;
		case 16:
			obj._itemList.addElement(_currentObject._object);
			_currentObject = obj;
			break;
		case 28:
			((TPut) obj._object).Source = ((TItem) _currentObject._object).Source;

			if ( ( (TItem) _currentObject._object).Data != null)
			{
				// BDevInfReader writes into the TPut's existing DevInf object, and the item itself
				// is added to no list.
				BDevInfReader devinfReader = new BDevInfReader(( (TPut) obj._object).DevInf);
				devinfReader.processData(null, ( (TItem) _currentObject._object).Data, ( (TItem) _currentObject._object).Data.length);
			}

			_currentObject = obj;
			break;
		case 31:
			obj._itemList.addElement(_currentObject._object);
			_currentObject = obj;
			break;
		case 39:
			obj._itemList.addElement(_currentObject._object);
			_currentObject = obj;
			break;
		default:
			break;
		}

	}

	/**
	 * Set false by each header (tag 42) and true by tag 15, then reported when tag 41 closes.
	 */
	protected boolean _final;

	/**
	 * True between the start and end of tag 12; together with _tagItem it keeps byte content raw.
	 */
	protected boolean _tagData;

	/**
	 * True once startSync was reported for the current TStartSync block; reset when tag 40 opens.
	 */
	protected boolean _callStartSync;

	/**
	 * True between the start and end of a TItem (tag 17).
	 */
	protected boolean _tagItem;

	protected TOutputStream _outputStream;

	protected ISyncHandler _syncHandler;

	/**
	 * When non-null, processData parses this buffer and ignores _inputStream.
	 */
	protected byte[] _data;

	/**
	 * Byte count handed to the parser for whichever source is used.
	 */
	protected int _size;

	protected InputStream _inputStream;
}
