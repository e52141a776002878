/*
 * Inert adapter for platform levels below ECLAIR: it reports itself unusable, returns no binder,
 * and does nothing on open, close or requestSync.
 */
package com.dalvato.sync.client.ab_provider.pim16;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;

public class BSyncAdapter implements ISyncAdapterInterfaces {

	public boolean isUsable() {
		return false;
	}

	public IBinder getBinder(Intent a_Intent) {
		return null;
	}

	public void open(Context a_Context) {

	}

	public void close() {

	}

	public void requestSync(Context a_Context, Intent a_Intent) {

	}

}
