/*
 * Contract for attaching a Handler-based sync listener and later detaching it.
 */
package com.dalvato.service.sync;

import android.os.Handler;

public interface ISyncObserver {

	void registerSyncListener(final Handler handler);

	void registerSyncListener(final Handler handler,
			final boolean updateTimestamps, final int defaultResolver);

	void unregisterSyncListener();

}
