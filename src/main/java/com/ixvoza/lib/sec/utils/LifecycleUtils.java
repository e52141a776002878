package com.ixvoza.lib.sec.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvoza.lib.sec.SecLib;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the uploads of the library on a worker thread: later, now, or when a suitable connection
 * comes back.
 */
public final class LifecycleUtils {

	private static ScheduledExecutorService sExecutor;
	private static ScheduledFuture<?> sPending;
	private static long sPendingTime;
	private static ConnectivityReceiver sReceiver;

	private LifecycleUtils() {
	}

	/** Uploads after the delay, unless an upload is already due sooner */
	public static synchronized void startServiceLater(Context context, long delay) {
		final long time = System.currentTimeMillis() + delay;
		if (sPending != null && !sPending.isDone()) {
			if (sPendingTime <= time) {
				return;
			}
			sPending.cancel(false);
		}
		if (sExecutor == null) {
			sExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					final Thread thread = new Thread(runnable, "SecLibUpload");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		sPendingTime = time;
		sPending = sExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				SecLib.blockingLogUpload();
			}
		}, Math.max(0, delay), TimeUnit.MILLISECONDS);
	}

	public static void startServiceNow(Context context) {
		startServiceLater(context, 0);
	}

	/**
	 * Registers (or with enable false removes) a receiver that starts an upload once a connection
	 * is back: any connection when wifi is allowed, else a mobile one; not a roaming one unless
	 * roaming is allowed.
	 */
	public static synchronized void configureConnectivityReceiver(Context context, boolean enable, boolean wifiAllowed,
			boolean roamingAllowed) {
		final Context appContext = context.getApplicationContext();
		if (sReceiver != null) {
			appContext.unregisterReceiver(sReceiver);
			sReceiver = null;
		}
		if (enable) {
			sReceiver = new ConnectivityReceiver(wifiAllowed, roamingAllowed);
			appContext.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private static final class ConnectivityReceiver extends BroadcastReceiver {

		private final boolean mWifiAllowed;
		private final boolean mRoamingAllowed;

		ConnectivityReceiver(boolean wifiAllowed, boolean roamingAllowed) {
			mWifiAllowed = wifiAllowed;
			mRoamingAllowed = roamingAllowed;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final NetworkInfo info = TelephonyUtils.getActiveNetwork(context);
			if (info != null && info.isConnected()
					&& (mWifiAllowed || info.getType() == ConnectivityManager.TYPE_MOBILE)
					&& (mRoamingAllowed || !info.isRoaming())) {
				configureConnectivityReceiver(context, false, mWifiAllowed, mRoamingAllowed);
				startServiceNow(context);
			}
		}
	}
}
