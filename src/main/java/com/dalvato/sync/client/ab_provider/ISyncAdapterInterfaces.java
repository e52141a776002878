/*
 * Contract shared by the sync adapter variants from SyncAdapterFactory: usability check, service
 * binder, open and close, and sync request.
 */
package com.dalvato.sync.client.ab_provider;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public interface ISyncAdapterInterfaces {
	public boolean isUsable ();
	public IBinder getBinder (Intent a_Intent);
	public void open (Context a_Context);
	public void close ();
	public void requestSync (Context a_Context, Intent a_Intent);
}
