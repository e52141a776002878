package com.ixvoza.lib.sec.interfaces;

/**
 * The clock the library reads its times from.
 */
public final class SystemTime {

	private SystemTime() {
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
