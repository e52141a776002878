/*
 * A payload that streams itself into a WbXmlWriter after its size header is written.
 */
package com.dalvato.sync.client.engine.parser;

public interface IEncoderWriter
{
	public int getEncodedSize();

	public int getDataSize();

	public void encode(WbXmlWriter a_Writer) throws SyncParserException;
}
