/*
 * Starts a sync for an authority with its extras, and stops it.
 */
package com.dalvato.sync.client.ab_provider;

import android.os.Bundle;

public interface IABSyncLauncher {
	
	public void startSync (String a_Authority, Bundle a_Extras);
	public int stopSync ();

}
