/*
 * Callbacks for each part of a received message, from startMessage and optional sync blocks
 * through the commands to endMessage.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.IOException;

public interface ISyncHandler
{
	public void startMessage(TSyncHeader a_SyncHeader);

	public void alert(TAlert a_Alert);

	public void startSync(TStartSync a_Header);

	public void endSync();

	public void endMessage(boolean a_Final);

	public void listSyncCmd(TSyncCmd a_Cmd) throws IOException;

	public void results(TResults a_Cmd) throws IOException;

	public void status(TStatus a_Status);

	public void get(TGet a_Get);

	public void put(TPut a_Put);

	public void map(TMap a_Map);
}
