/*
 * Credential whose type and format become meta; the nonce and data are left out of it.
 */
package com.dalvato.sync.client.engine.parser;

public class TCredential
{
	public String Nonce;
	public String Format;
	public String Type;
	public String Data;

	public TMetaInf getMetaInf()
	{
		TMetaInf meta = new TMetaInf();
		meta.Type = Type;
		meta.Format = Format;
		return meta;
	}
}
