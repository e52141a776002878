/*
 * Alert command data held both as flat fields and as an item list. getItem turns the fields into
 * an item for writing, and syncInit copies the first item back into the fields.
 */
package com.dalvato.sync.client.engine.parser;

public class TAlert
{
	public TSourceTarget Source = new TSourceTarget();
	public TSourceTarget Target = new TSourceTarget();
	public int SyncMode;
	public int MaxObjSize;
	public TItem[] Items;
	public boolean NoResponse;
	public String LastSync;
	public String NewSync;
	public int CmdId;

	/**
	 * Returns the first item unchanged when one is present. Otherwise it builds one from Source,
	 * Target, the sync anchors and MaxObjSize, adding meta only when one of those values is set.
	 */
	public TItem getItem()
	{
		TItem item = null;
		if(Items != null && Items.length > 0 && Items[0] != null)
		{
			item = Items[0];
		} else
		{
			item = new TItem();
			item.Source = Source;
			item.Target = Target;
			if(LastSync != null || NewSync != null)
			{
				item.Meta = new TMetaInf();
				item.Meta.Last = LastSync;
				item.Meta.Next = NewSync;
			}
			if(MaxObjSize > 0)
			{
				if(item.Meta == null)
				{
					item.Meta = new TMetaInf();
				}
				item.Meta.MaxObjSize = Integer.toString(MaxObjSize);
			}
		}
		return item;
	}

	/**
	 * Needs a non-null first item. An unparsable MaxObjSize is printed and leaves the field as it
	 * was.
	 */
	public void syncInit()
	{
		Source = Items[0].Source;
		Target = Items[0].Target;
		if(Items[0].Meta != null)
		{
			LastSync = Items[0].Meta.Last;
			NewSync = Items[0].Meta.Next;
			if(Items[0].Meta.MaxObjSize != null)
			{
				try
				{
					MaxObjSize = Integer.parseInt(Items[0].Meta.MaxObjSize);
				} catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
