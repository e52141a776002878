package com.ixvoza.lib.sec;

import android.content.Context;

import com.ixvoza.lib.sec.crash.CrashHandler;
import com.ixvoza.lib.sec.service.ILogsManager;
import com.ixvoza.lib.sec.service.LogsManager;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * Entry point of the library: events logged here are stored and later uploaded to the
 * environment's analytics server.
 */
public final class SecLib {

	private static Context sContext;
	private static ILogsManager sLogsManager;

	private SecLib() {
	}

	/**
	 * @param debug log the library's work
	 * @param catchCrashes log the application's crashes as events
	 */
	public static synchronized void init(Context context, Configuration.Env environment, boolean debug,
			boolean catchCrashes) {
		setContext(context);
		LogUtils.setDebug(debug);
		getLogsManager().setConfiguration(new Configuration(sContext, environment, debug));
		if (catchCrashes) {
			CrashHandler.init(sContext);
		}
	}

	/** Gives the library its context when it has none yet */
	public static synchronized void setContext(Context context) {
		if (sContext == null && context != null) {
			sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	public static void logEvent(Event event) {
		getLogsManager().logEvent(event);
	}

	public static void flush() {
		getLogsManager().flush();
	}

	public static void setUser(String userType, String user) {
		getLogsManager().setUser(userType, user);
	}

	public static void setRegion(String region) {
		getLogsManager().setRegion(region);
	}

	public static void setRoamingEnabled(boolean enabled) {
		getLogsManager().setRoamingEnabled(enabled);
	}

	/** Sends the stored events now, on the calling thread */
	public static void blockingLogUpload() {
		getLogsManager().blockingLogUpload();
	}

	private static synchronized ILogsManager getLogsManager() {
		if (sLogsManager == null) {
			if (sContext == null) {
				throw new IllegalStateException("SecLib has no context");
			}
			sLogsManager = new LogsManager(sContext);
		}
		return sLogsManager;
	}
}
