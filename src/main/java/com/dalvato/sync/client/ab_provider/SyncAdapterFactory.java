/*
 * Chooses which sync adapter implementation to use from the platform API level.
 */
package com.dalvato.sync.client.ab_provider;

import android.content.Context;
import android.os.Build;

import com.dalvato.sync.client.ab_provider.pim20.BSyncAdapter;

public class SyncAdapterFactory {
	
	/**
	 * Build.VERSION.SDK is a string, so it is parsed to compare with ECLAIR; at that level or
	 * later the pim20 adapter gets the launcher and removal flag, and older levels get the pim16
	 * adapter, which takes no arguments.
	 */
	public static final ISyncAdapterInterfaces getInstance (Context a_Context, IABSyncLauncher a_SyncLauncher, boolean a_AllowSyncAdapterRemoval) {
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			return new BSyncAdapter (a_Context, a_SyncLauncher, a_AllowSyncAdapterRemoval);
		} else {
			return new com.dalvato.sync.client.ab_provider.pim16.BSyncAdapter ();
		}
	}

}
