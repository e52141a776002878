/*
 * Serializes a sync message into tokenized elements through one WbXmlWriter, with one method per
 * command and shared helpers for source/target, filter, meta and item blocks. Calls must follow
 * the nesting. startMessage opens the message and leaves its body open, startSync/endSync bracket
 * a sync block, and command methods write inside them. endMessage then closes the body and the
 * message. Before writing anything, delete, replace, add, move and result estimate the command's
 * size from fixed allowances plus string and data lengths, and throw a buffer-overflow
 * SyncParserException if the estimate exceeds the space left under the maximum buffer size.
 */
package com.dalvato.sync.client.engine.parser;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.OutputStream;

public class BSyncMLWriter
{
	protected WbXmlWriter _writer;

	/**
	 * Every size check measures against this budget. It stays 0 until setMaxBufferSize is called;
	 * until then the free sizes are negative and every size-checked command throws.
	 */
	protected int _maxBufferSize;

	/**
	 * Reserve kept free at the end of the buffer. It is subtracted from every free size and from
	 * the sync data size.
	 */
	private static final int _margeSize = 80;

	/**
	 * Allowance for the largest command, reserved on top of the margin by getFreeSize and
	 * getLowerSize.
	 */
	private static final int _cmdMaxSize = 90;

	private static final int _cmdDeleteSize = 80;

	private static final int _cmdAddSize = 90;

	private static final int _cmdReplaceSize = 90;

	private static final int _cmdStatusSize = 50;

	public BSyncMLWriter()
	{
		_writer = new WbXmlWriter();
	}

	/**
	 * The argument goes only to the WbXmlWriter; the size checks in this class still use
	 * _maxBufferSize.
	 */
	public BSyncMLWriter(int a_MaxMsgSize)
	{
		_writer = new WbXmlWriter(a_MaxMsgSize);
	}

	public void setMaxBufferSize(int a_MaxBufferSize)
	{
		_maxBufferSize = a_MaxBufferSize;
	}

	public int getMaxSize()
	{
		return _maxBufferSize;
	}

	public void setOutput(OutputStream a_Output)
	{
		_writer.setOutput(a_Output);
	}

	public byte [] getData()
	{
		return _writer.getData();
	}

	public int getSize()
	{
		return _writer.size();
	}

	/**
	 * Return the required free size (byte) 
	 * to be able to add a big size cmd
	 * @return the size
	 */
	public int getFreeSize()
	{
		// Example: a max of 1000 with 300 bytes written gives 1000 - 300 - 80 - 90 = 530. The
		// result goes negative once the output nears the limit.
		return getMaxSize() - _writer.size() - _margeSize - _cmdMaxSize;
	}

	/**
	 * The lower size available for data
	 * @return lowerSize
	 */
	public int getLowerSize()
	{
		return _margeSize + _cmdMaxSize;
	}

	/**
	 * Return the maximum size (byte) to be allowed for data in a cmd
	 * @return the size
	 */
	public int getSyncDataSize()
	{
		// Unlike the free sizes, this ignores what is already written: a max of 1000 gives 920.
		return getMaxSize() - _margeSize;
	}

	protected int getCmdStatusSize()
	{
		return _cmdStatusSize;
	}

	protected int getCmdDeleteSize()
	{
		return _cmdDeleteSize;
	}

	protected int getCmdReplaceSize()
	{
		return _cmdReplaceSize;
	}

	protected int getCmdAddSize()
	{
		return _cmdAddSize;
	}

	protected int getInternalFreeSize()
	{
		// Space left before the margin, without the command reserve; every size-checked command
		// compares its estimate against this. Example: a max of 1000 with 300 written gives 620.
		return getMaxSize() - _writer.size() - _margeSize;
	}

	public String getDevInfTarget()
	{
		return "./devinf12";
	}

	/**
	 * Writes nothing for null. Otherwise it wraps the optional URI, name and filter in the
	 * caller's tag, so the same helper serves targets, sources and their parents.
	 */
	private void sourceTarget(int a_Tag, TSourceTarget a_SourceTarget)
	{
		if(a_SourceTarget != null)
		{
			_writer.startElement(a_Tag);
			if(a_SourceTarget.LocUri != null)
			{
				_writer.element(20, a_SourceTarget.LocUri);
			}
			if(a_SourceTarget.LocName != null)
			{
				_writer.element(19, a_SourceTarget.LocName);
			}
			filter(a_SourceTarget.Filter);
			_writer.endElement(a_Tag);
		}
	}

	/**
	 * The filter's meta is emitted only when Type is set. The record and field blocks are emitted
	 * only when non-empty, each written as items built by the filter's getters.
	 */
	private void filter(TFilter a_Filter)
	{
		if(a_Filter != null)
		{
			_writer.startElement(106);
			if(a_Filter.Type != null)
			{
				meta(a_Filter.getMetaInf());
			}
			if(a_Filter.FilterType != null)
			{
				_writer.element(122, a_Filter.FilterType);
			}
			if(a_Filter.Record != null && a_Filter.Record.length() > 0)
			{
				_writer.startElement(107);
				item(a_Filter.getItemRecord());
				_writer.endElement(107);
			}
			if(a_Filter.FieldProperties != null && a_Filter.FieldProperties.length > 0)
			{
				_writer.startElement(123);
				item(a_Filter.getItemField());
				_writer.endElement(123);
			}
			_writer.endElement(106);
		}
	}

	/**
	 * Each field is written only when non-null. Last and Next share one nested group that appears
	 * if either is set, with Last always before Next.
	 */
	private void meta(TMetaInf a_Meta)
	{
		if(a_Meta != null)
		{
			_writer.startElement(23);
			if(a_Meta.MaxMsgSize != null)
			{
				_writer.element(1, true, 56, a_Meta.MaxMsgSize);
			}
			if(a_Meta.MaxObjSize != null)
			{
				_writer.element(1, true, 102, a_Meta.MaxObjSize);
			}
			if(a_Meta.Type != null)
			{
				_writer.element(1, true, 63, a_Meta.Type);
			}
			if(a_Meta.Format != null)
			{
				_writer.element(1, true, 51, a_Meta.Format);
			}
			if(a_Meta.Version != null)
			{
				_writer.element(1, true, 64, a_Meta.Version);
			}
			if(a_Meta.Size != null)
			{
				_writer.element(1, true, 62, a_Meta.Size);
			}
			if(a_Meta.EMI != null)
			{
				_writer.element(1, true, 50, a_Meta.EMI);
			}
			if(a_Meta.NextNonce != null)
			{
				_writer.element(1, true, 60, a_Meta.NextNonce);
			}
			if(a_Meta.Next != null || a_Meta.Last != null)
			{
				_writer.startElement(1, true, 49);
				if(a_Meta.Last != null)
				{
					_writer.element(1, false, 54, a_Meta.Last);
				}
				if(a_Meta.Next != null)
				{
					_writer.element(1, false, 59, a_Meta.Next);
				}
				_writer.endElement(1, 49);
			}
			if(a_Meta.FieldLevel == true)
			{
				_writer.element(1, true, 108);
			}
			_writer.endElement(23);
		}
	}

	/**
	 * Only Next triggers the anchor group, so a Last without a Next is dropped; the wrapper
	 * element is still written even when empty.
	 */
	private void metaData(TMetaInf a_Meta)
	{
		if(a_Meta != null)
		{
			_writer.startElement(12);
			if(a_Meta.Next != null)
			{
				_writer.startElement(1, true, 49);
				if(a_Meta.Last != null)
				{
					_writer.element(1, false, 54, a_Meta.Last);
				}
				_writer.element(1, false, 59, a_Meta.Next);
				_writer.endElement(1, 49);
			}
			_writer.endElement(12);
		}
	}

	/**
	 * A null array writes nothing, and the single-item overload skips null entries.
	 */
	private void item(TItem [] a_Items)
	{
		if(a_Items != null)
		{
			for(int i = 0; i < a_Items.length; i++)
			{
				item(a_Items[i]);
			}
		}
	}

	private void item(TItem a_Item)
	{
		if(a_Item != null)
		{
			_writer.startElement(17);
			if(a_Item.Target != null)
			{
				sourceTarget(45, a_Item.Target);
			}
			if(a_Item.TargetParent != null)
			{
				sourceTarget(120, a_Item.TargetParent);
			}
			if(a_Item.Source != null)
			{
				sourceTarget(37, a_Item.Source);
			}
			if(a_Item.SourceParent != null)
			{
				sourceTarget(119, a_Item.SourceParent);
			}

			// Device info and property lists are encoded by their own writers and stored into the
			// item's Data, replacing any earlier Data, so the Data branch below writes them. This
			// changes the caller's item.
			if(a_Item.DevInf != null)
			{
				BDevInfWriter devinfWriter = new BDevInfWriter();
				devinfWriter.write(a_Item.DevInf);
				a_Item.Data = devinfWriter.getData();
			} else if(a_Item.Properties != null)
			{
				BDevInfPropertyWriter propertyWriter = new BDevInfPropertyWriter();
				propertyWriter.write(a_Item.Properties);
				a_Item.Data = propertyWriter.getData();
			}
			if(a_Item.Meta != null)
			{
				meta(a_Item.Meta);
			}
			// Only one payload form is written, in this order of precedence: MetaData, then Data,
			// then the streaming Writer.
			if(a_Item.MetaData != null)
			{
				metaData(a_Item.MetaData);
			} else if(a_Item.Data != null)
			{
				_writer.element(12, a_Item.Data);
			} else if(a_Item.Writer != null)
			{
				// For a streaming writer, the size header is written first from getEncodedSize,
				// and then encode writes its bytes straight into this writer. The element is
				// closed even when encode throws, so the nesting stays balanced.
				_writer.startElement(12);
				_writer.dataElementHeader(a_Item.Writer.getEncodedSize());
				try
				{
					a_Item.Writer.encode(_writer);
				} catch(SyncParserException ex)
				{
					if(AppConfig.DEBUG)
					{
						BSyncDBLogger.error(ex);
					}
				}
				_writer.endElement(12);
			}
			if(a_Item.Truncated == true)
			{
				_writer.element(101);
			}
			_writer.endElement(17);
		}
	}

	/**
	 * Opens the document, the message and its header, writes the header fields, closes the header
	 * and leaves the body open for commands, which endMessage must close. The message id is always
	 * written; an empty ResponseUri is skipped.
	 */
	public void startMessage(TSyncHeader a_Param, boolean a_Optimize)
	{
		_writer.startDocument(0, 4609, a_Optimize);
		_writer.startElement(43);
		_writer.startElement(42);
		if(a_Param.VersionDtd != null)
		{
			_writer.element(47, a_Param.VersionDtd);
		}
		if(a_Param.VersionProto != null)
		{
			_writer.element(48, a_Param.VersionProto);
		}
		if(a_Param.SessionId != null)
		{
			_writer.element(35, a_Param.SessionId);
		}

		_writer.element(24, Integer.toString(a_Param.MsgId));
		sourceTarget(37, a_Param.Source);
		sourceTarget(45, a_Param.Target);
		if(a_Param.ResponseUri != null && a_Param.ResponseUri.length() > 0)
		{
			_writer.element(30, a_Param.ResponseUri);
		}
		meta(a_Param.getMetaInf());

		if(a_Param.Credential != null)
		{
			_writer.startElement(11);
			meta(a_Param.Credential.getMetaInf());

			if(a_Param.Credential.Data != null)
			{
				_writer.element(12, a_Param.Credential.Data);
			}
			_writer.endElement(11);
		}

		_writer.endElement(42);
		_writer.startElement(41);
	}

	/**
	 * Closes the body and message opened by startMessage. When a_Final is set, the final marker is
	 * added inside the body first.
	 */
	public void endMessage(boolean a_Final)
	{
		if(a_Final)
		{
			_writer.element(15);
		}
		_writer.endElement(41);
		_writer.endElement(43);
	}

	/**
	 * Leaves the sync element open for the commands that follow until endSync closes it. A
	 * negative NumberOfChanges leaves out the count.
	 */
	public void startSync(TStartSync a_Param)
	{
		_writer.startElement(40);
		_writer.element(8, Integer.toString(a_Param.CmdId));

		if(a_Param.NoResponse)
		{
			_writer.element(26);
		}

		sourceTarget(45, a_Param.Target);
		sourceTarget(37, a_Param.Source);
		meta(a_Param.getMetaInf());
		if(a_Param.NumberOfChanges >= 0)
		{
			_writer.element(100, Integer.toString(a_Param.NumberOfChanges));
		}
	}

	public void endSync()
	{
		_writer.endElement(40);
	}

	/**
	 * The sync mode is written as a decimal string in the data element, followed by the single
	 * item from TAlert.getItem.
	 */
	public void alert(TAlert a_Param)
	{
		_writer.startElement(0, true, 2);
		_writer.element(8, Integer.toString(a_Param.CmdId));
		_writer.element(12, Integer.toString(a_Param.SyncMode));
		item(a_Param.getItem());
		_writer.endElement(2);
	}

	/**
	 * Command id, message and command references, command name and return code are always written;
	 * target and source refs and the challenge are written only when set.
	 */
	public void status(TStatus a_Param) throws SyncParserException
	{
		_writer.startElement(39);
		_writer.element(8, Integer.toString(a_Param.CmdId));
		_writer.element(25, Integer.toString(a_Param.MsgRef));
		_writer.element(9, Integer.toString(a_Param.CmdRef));
		_writer.element(7, PARSERENUM.SyncCmd.toString(a_Param.Cmd));
		if(a_Param.TargetRef != null)
		{
			_writer.element(46, a_Param.TargetRef);
		}
		if(a_Param.SourceRef != null)
		{
			_writer.element(38, a_Param.SourceRef);
		}
		if(a_Param.Chal != null)
		{
			_writer.startElement(6);
			meta(a_Param.Chal);
			_writer.endElement(6);
		}
		_writer.element(12, Integer.toString(a_Param.RetCode));
		item(a_Param.Items);
		_writer.endElement(39);
	}

	public void delete(TSyncCmd a_Param) throws SyncParserException
	{
		// Only the first item counts toward the estimate, so Items must hold at least one element
		// or the indexing fails. Example: free 500, with base 80, a 12-character source URI and 10
		// more, gives 102, which fits.
		int freeSize = getInternalFreeSize();
		int cmdSize = getCmdDeleteSize();

		if(a_Param.Items[0].Source != null && a_Param.Items[0].Source.LocUri != null)
		{
			cmdSize += a_Param.Items[0].Source.LocUri.length();
		}
		if(a_Param.Items[0].Target != null && a_Param.Items[0].Target.LocUri != null)
		{
			cmdSize += a_Param.Items[0].Target.LocUri.length();
		}
		if(a_Param.EMI != null)
		{
			cmdSize += a_Param.EMI.length();
		}

		cmdSize += 10;

		if(cmdSize > freeSize)
		{
			// cmdSize is passed as the empty size too, so the exception's parameter is the free
			// size minus the whole estimate.
			throw new SyncParserException(new TBufferOverFlow(freeSize, cmdSize, cmdSize));
		}

		_writer.startElement(13);
		_writer.element(8, Integer.toString(a_Param.CmdId));
		if(a_Param.SoftDelete)
		{
			_writer.element(36);
		}
		meta(a_Param.getMetaInf());
		item(a_Param.Items);
		_writer.endElement(13);
	}

	public void replace(TSyncCmd a_Param) throws SyncParserException
	{
		int freeSize = getInternalFreeSize();
		int cmdSize = getCmdAddSize();

		// The first item must carry a source URI; without it the command is rejected before
		// anything is written.
		if(a_Param.Items[0].Source == null || a_Param.Items[0].Source.LocUri == null)
		{
			throw new SyncParserException(SyncParserException.SOURCE_LOC_URI_MISSING);
		}
		cmdSize += 10;
		cmdSize += a_Param.Items[0].Source.LocUri.length();

		if(a_Param.Items[0].Target != null && a_Param.Items[0].Target.LocUri != null)
		{
			cmdSize += a_Param.Items[0].Target.LocUri.length();
		}

		if(a_Param.Items[0].SourceParent != null && a_Param.Items[0].SourceParent.LocUri != null)
		{
			cmdSize += a_Param.Items[0].SourceParent.LocUri.length();
		}

		if(a_Param.Items[0].TargetParent != null && a_Param.Items[0].TargetParent.LocUri != null)
		{
			cmdSize += a_Param.Items[0].TargetParent.LocUri.length();
		}

		if(a_Param.EncodingType != null)
		{
			cmdSize += a_Param.EncodingType.length();
		}

		// Estimate without the payload, kept so the exception can report how much room remains for
		// data. Example: free 400, empty 150, data 300 gives 450, which exceeds 400, and the
		// parameter is 400 - 150 = 250.
		int cmdEmptySize = cmdSize;
		if(a_Param.Items[0].Data != null)
		{
			cmdSize += a_Param.Items[0].Data.length;
		}

		if(cmdSize > freeSize)
		{
			throw new SyncParserException(new TBufferOverFlow(freeSize, cmdSize, cmdEmptySize));
		}

		_writer.startElement(29);
		_writer.element(8, Integer.toString(a_Param.CmdId));
		meta(a_Param.getMetaInf());
		item(a_Param.Items);
		_writer.endElement(29);
	}

	public void add(TSyncCmd a_Param) throws SyncParserException
	{
		int freeSize = getInternalFreeSize();
		// Size to construct a cmd : CmdId, Meta, End tag
		int cmdSize = getCmdReplaceSize();
		// The estimate accumulates over all items and is checked after each one. Earlier items'
		// data therefore counts toward the empty size of later items, and the first item that
		// overflows stops the loop.
		for(int i = 0; i < a_Param.Items.length; i++)
		{
			if(a_Param.Items[i].Source != null && a_Param.Items[i].Source.LocUri != null)
			{
				cmdSize += a_Param.Items[i].Source.LocUri.length();
			}
			if(a_Param.Items[i].Target != null && a_Param.Items[i].Target.LocUri != null)
			{
				cmdSize += a_Param.Items[i].Target.LocUri.length();
			}
			if(a_Param.Items[i].SourceParent != null && a_Param.Items[i].SourceParent.LocUri != null)
			{
				cmdSize += a_Param.Items[i].SourceParent.LocUri.length();
			}
			if(a_Param.Items[i].TargetParent != null && a_Param.Items[i].TargetParent.LocUri != null)
			{
				cmdSize += a_Param.Items[i].TargetParent.LocUri.length();
			}

			cmdSize += 10;

			// EncodingType applies to the whole command but is added once per item.
			if(a_Param.EncodingType != null)
			{
				cmdSize += a_Param.EncodingType.length();
			}

			int cmdEmptySize = cmdSize;
			if(a_Param.Items[i].Data != null)
			{
				cmdSize += a_Param.Items[i].Data.length;
			}

			if(cmdSize > freeSize)
			{
				throw new SyncParserException(new TBufferOverFlow(freeSize, cmdSize, cmdEmptySize));
			}
		}

		_writer.startElement(1);
		_writer.element(8, Integer.toString(a_Param.CmdId));
		meta(a_Param.getMetaInf());
		item(a_Param.Items);
		_writer.endElement(1);
	}

	/**
	 * The first item must carry both a source URI and a source parent URI; other items are not
	 * measured.
	 */
	public void move(TSyncCmd a_Param) throws SyncParserException
	{
		int freeSize = getInternalFreeSize();
		int cmdSize = getCmdDeleteSize();

		if(a_Param.Items[0].Source == null || a_Param.Items[0].Source.LocUri == null)
		{
			throw new SyncParserException(SyncParserException.SOURCE_LOC_URI_MISSING);
		}
		if(a_Param.Items[0].SourceParent == null || a_Param.Items[0].SourceParent.LocUri == null)
		{
			throw new SyncParserException(SyncParserException.SOURCE_PARENT_LOC_URI_MISSING);
		}

		cmdSize += a_Param.Items[0].Source.LocUri.length();
		cmdSize += a_Param.Items[0].SourceParent.LocUri.length();
		cmdSize += 10;

		if(cmdSize > freeSize)
		{
			throw new SyncParserException(new TBufferOverFlow(freeSize, cmdSize, cmdSize));
		}

		_writer.startElement(121);
		_writer.element(8, Integer.toString(a_Param.CmdId));
		meta(a_Param.getMetaInf());
		item(a_Param.Items);
		_writer.endElement(121);
	}

	public void result(TResults a_Param) throws SyncParserException
	{
		int freeSize = getInternalFreeSize();
		int cmdSize = getCmdReplaceSize();
		// Fetched once so the same meta feeds both the per-item estimate and the written element.
		TMetaInf meta = a_Param.getMetaInf();
		for(int i = 0; i < a_Param.Items.length; i++)
		{
			if(a_Param.Items[i].Source != null && a_Param.Items[i].Source.LocUri != null)
			{
				cmdSize += a_Param.Items[i].Source.LocUri.length();
			}
			if(a_Param.Items[i].Target != null && a_Param.Items[i].Target.LocUri != null)
			{
				cmdSize += a_Param.Items[i].Target.LocUri.length();
			}
			if(a_Param.Items[i].SourceParent != null && a_Param.Items[i].SourceParent.LocUri != null)
			{
				cmdSize += a_Param.Items[i].SourceParent.LocUri.length();
			}

			if(a_Param.Items[i].TargetParent != null && a_Param.Items[i].TargetParent.LocUri != null)
			{
				cmdSize += a_Param.Items[i].TargetParent.LocUri.length();
			}
			// TargetRef and the meta type apply to the whole command but are added again for every
			// item, along with three 10-byte allowances.
			if(a_Param.TargetRef != null)
			{
				cmdSize += a_Param.TargetRef.length();
			}

			cmdSize += 10;
			cmdSize += 10;
			cmdSize += 10;
			if(meta != null)
			{
				if(meta.Type != null)
				{
					cmdSize += meta.Type.length();
				}
			}

			int cmdEmptySize = cmdSize;
			if(a_Param.Items[i].Data != null)
			{
				cmdSize += a_Param.Items[i].Data.length;
			}

			if(cmdSize > freeSize)
			{
				throw new SyncParserException(new TBufferOverFlow(freeSize, cmdSize, cmdEmptySize));
			}
		}

		_writer.startElement(31);
		_writer.element(8, Integer.toString(a_Param.CmdId));
		_writer.element(25, Integer.toString(a_Param.MsgRef));
		_writer.element(9, Integer.toString(a_Param.CmdRef));
		_writer.element(46, a_Param.TargetRef);
		meta(meta);
		item(a_Param.Items);

		_writer.endElement(31);
	}

	public void put(TPut a_Param)
	{
		_writer.startElement(28);
		_writer.element(8, Integer.toString(a_Param.CmdId));
		meta(a_Param.getMetaInf());
		// Only device info produces an item. It is attached to the item from getItem, and item()
		// encodes it into Data.
		if(a_Param.DevInf != null)
		{
			TItem item = a_Param.getItem();
			item.DevInf = a_Param.DevInf;
			item(item);
		}
		_writer.endElement(28);
	}

	public void get(TGet a_Param)
	{
		_writer.startElement(16);
		_writer.element(8, Integer.toString(a_Param.CmdId));

		if(a_Param.Lang != null)
		{
			_writer.element(18, a_Param.Lang);
		}

		meta(a_Param.getMetaInf());

		item(a_Param.Items);
		_writer.endElement(16);
	}

	public void map(TMap a_Param)
	{
		// With no items, nothing is written, not even an empty map.
		if(a_Param.Items != null && a_Param.Items.length > 0)
		{
			_writer.startElement(21);
			_writer.element(8, Integer.toString(a_Param.CmdId));
			sourceTarget(45, a_Param.Target);
			sourceTarget(37, a_Param.Source);
			// Each item becomes its own group holding only its target and source.
			for(int i = 0; i < a_Param.Items.length; i++)
			{
				_writer.startElement(22);
				sourceTarget(45, a_Param.Items[i].Target);
				sourceTarget(37, a_Param.Items[i].Source);
				_writer.endElement(22);
			}
			_writer.endElement(21);
		}
	}

	public void search(TSearch a_Search)
	{
		// A null search writes nothing; meta and data are each optional.
		if(a_Search != null)
		{
			_writer.startElement(32);
			_writer.element(8, Integer.toString(a_Search.CmdId));

			if(a_Search.NoResponse)
			{
				_writer.element(26);
			}

			if(a_Search.NoResults)
			{
				_writer.element(27);
			}

			sourceTarget(45, a_Search.Target);
			sourceTarget(37, a_Search.Source);

			if(a_Search.Meta != null)
			{
				meta(a_Search.Meta);
			}
			if(a_Search.Data != null)
			{
				_writer.element(12, a_Search.Data);
			}
			_writer.endElement(32);
		}
	}
}
