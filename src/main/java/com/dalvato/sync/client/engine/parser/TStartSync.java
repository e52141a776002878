/*
 * Holds a sync command's source and target URIs, change count, object size limit and command id,
 * and builds its meta on request.
 */
package com.dalvato.sync.client.engine.parser;

public class TStartSync
{
	public TSourceTarget Source;
	public TSourceTarget Target;
    public int           NumberOfChanges;
    public int           MaxObjSize;
	public int           CmdId;
	public int           ItemsCount;
	public boolean       NoResponse;
	
	/**
	 * Leaves Source and Target null, unlike the five-argument constructor, which creates both.
	 */
	public TStartSync()
	{
		
	}
	
	public TStartSync(String a_SourceLocUri, String a_TargetLocUri,
					  int a_NumberOfChanges, int a_MaxObjSize, int a_CmdId)
	{
		Source = new TSourceTarget();
		Target = new TSourceTarget();
		
		this.Source.LocUri = a_SourceLocUri;
		this.Target.LocUri = a_TargetLocUri;
		this.NumberOfChanges = a_NumberOfChanges;
		this.MaxObjSize = a_MaxObjSize;
		this.CmdId = a_CmdId;
	}
	
	/**
	 * Returns null unless MaxObjSize is positive; for example 4096 gives a meta whose MaxObjSize
	 * is "4096" and whose other fields are all null.
	 */
	public TMetaInf getMetaInf()
	{
		TMetaInf meta = null;
		
		if (this.MaxObjSize > 0)
		{
		    meta = new TMetaInf();
		    meta.MaxObjSize = Integer.toString(this.MaxObjSize);
		}
		
		return meta;
	}
}
