package com.ixvoza.lib.sec;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixvoza.addressbook.R;

/**
 * What the library knows of the application it logs for, and the environment it sends to.
 */
public final class Configuration {

	/**
	 * The analytics environments; each one's configuration URL is a setting (string resource).
	 */
	public enum Env {
		REFERENCE(R.string.seclib_url_reference),
		PROD(R.string.seclib_url_prod);

		private final int mUrlId;
		private String mUrl;

		Env(int urlId) {
			mUrlId = urlId;
		}

		/** The URL the remote configuration is read from */
		public String getUrl() {
			return mUrl;
		}
	}

	private final String mAppId;
	private final String mClientVersion;
	private final Env mEnvironment;
	private final boolean mDebug;

	public Configuration(Context context, Env environment, boolean debug) {
		environment.mUrl = context.getString(environment.mUrlId);
		mEnvironment = environment;
		mDebug = debug;
		mAppId = context.getPackageName();
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(mAppId, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = null;
		}
		mClientVersion = version;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getClientVersion() {
		return mClientVersion;
	}

	public Env getEnvironment() {
		return mEnvironment;
	}

	public boolean isDebug() {
		return mDebug;
	}
}
