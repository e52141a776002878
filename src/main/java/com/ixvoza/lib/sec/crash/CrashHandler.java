package com.ixvoza.lib.sec.crash;

import android.content.Context;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * Installed as the process-wide default handler by init; it records the crash and then defers to
 * the handler that was in place before it.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String CRASH_PREFIX = "CRASH_";
	private static final String EVENT_DESCRIPTION = "Application Crash";
	private static final int MAXIMUM_STACKTRACE_DEPTH = 10;

	private Context mContext = null;
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;

	private static CrashHandler sInstance = null;

	private CrashHandler(Context context) {
		mContext = context;
		// Captured before init replaces the default, so this is the earlier handler and never this
		// instance.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Synchronized so that concurrent calls create and install only one instance; later calls keep
	 * the first context.
	 */
	public synchronized static void init(Context context) {
		if (null == sInstance) {
			sInstance = new CrashHandler(context);
			Thread.setDefaultUncaughtExceptionHandler(sInstance);
		}
	}

	/**
	 * Called for an uncaught {@link Throwable}.
	 * <br>Counts the exception, logs a crash event through SecLib and then hands the
	 * exception on to the previously installed default handler, if any.
	 * @param thread the thread that terminated
	 * @param ex the uncaught exception
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Only IllegalStateException and SecProtocolException are caught here; the hand-off to the
		// default handler below runs in any case.
		try {
			new LifecycleCache(mContext).incrementExceptions();
			Event exEvent = Event.internalEvent(EVENT_DESCRIPTION, ex);
			// five days
			exEvent.setDuplicationPeriod(getErrorType(ex), 432000000L);
			/* Make sure SecLib has a context before logging the event */
			SecLib.setContext(mContext);
			SecLib.logEvent(exEvent);
		}
		catch (IllegalStateException e) {
			LogUtils.d("Ignoring IllegalStateException: " + e.getMessage());
		}
		catch (SecProtocolException e) {
			LogUtils.d("Ignoring SecProtocolException: " + e.getMessage());
		}
		finally {
			// Chaining to the previous handler keeps the platform's usual crash behaviour after the
			// event is logged.
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * Builds an identifier for the error from the {@link Throwable} type and its stack trace
	 * <br>For the throwable and each of its causes, the class name and up to {@link #MAXIMUM_STACKTRACE_DEPTH}
	 * stack frames (stopping after a native frame) are appended,
	 * finally this is reduced to a hash value preceded by {@link #CRASH_PREFIX}
	 * @param ex the {@link Throwable} causing the crash
	 * @return the identifier for this {@link Throwable}
	 */
	public static String getErrorType(Throwable ex) {
		StringBuilder builder = new StringBuilder();
		append(builder, ex);
		// Only the hash of the built string is kept, so two different traces can map to the same
		// identifier.
		return CRASH_PREFIX + builder.toString().hashCode();
	}

	private static void append(StringBuilder builder, Throwable e) {
		builder.append(e.getClass().getCanonicalName()).append("#");
		StackTraceElement[] stack = e.getStackTrace();
		// A trace with fewer than ten frames is appended whole; an empty trace adds only the class
		// name.
		for (int i = 0; i < Math.min(MAXIMUM_STACKTRACE_DEPTH, stack.length); i++) {
			builder.append(stack[i].toString()).append(";");
			// The native frame itself is appended before the loop stops.
			if (stack[i].isNativeMethod()) {
				break;
			}
		}
		// Recurses once per cause, so a cause chain that loops back on itself would never end.
		if (e.getCause() != null) {
			builder.append("#CAUSE#");
			append(builder, e.getCause());
		}
	}
}
