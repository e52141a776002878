/*
 * Holds a message header's versions, source, target, session and message ids, size limits,
 * credentials, response URI and flags, and builds its meta on request.
 */
package com.dalvato.sync.client.engine.parser;

public class TSyncHeader
{
	public String         VersionProto;
	public String         VersionDtd;
	public TSourceTarget  Source;
	public TSourceTarget  Target;
	public String         SessionId;
	public int            MsgId;
	public int            MaxObjSize;
	public int            MaxMsgSize;
	public TCredential    Credential;
	public String         ResponseUri;
	public Integer        Flags;
	public boolean        NoResponse;
	
	/**
	 * Returns null when neither size is positive; otherwise only the positive ones are set, so
	 * MaxMsgSize 8192 with MaxObjSize 0 gives MaxMsgSize "8192" and MaxObjSize null.
	 */
	public TMetaInf getMetaInf()
	{
		TMetaInf meta;
		boolean empty;
		
		meta = new TMetaInf();
		empty = true;
		
		if (this.MaxMsgSize > 0)
		{
			empty = false;
			meta.MaxMsgSize = Integer.toString(this.MaxMsgSize);
		}

		if (this.MaxObjSize > 0)
		{
			empty = false;
			meta.MaxObjSize = Integer.toString(this.MaxObjSize);
		}
		
		if (empty)
			meta = null;
		
		return meta;
	}
}
