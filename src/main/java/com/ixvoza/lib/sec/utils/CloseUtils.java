package com.ixvoza.lib.sec.utils;

import java.io.Closeable;
import java.io.IOException;

public final class CloseUtils {

	private CloseUtils() {
	}

	/** Closes quietly; null is ignored */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				LogUtils.w("Close failed - " + e.getMessage());
			}
		}
	}
}
