package com.dalvato.widget;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Abstract class for about implementations
 *
 */
public abstract class AboutAbstractActivity extends Activity
{
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate( Bundle a_Bundle )
	{
		super.onCreate(a_Bundle);
		// Must precede setContentView; Android rejects window features requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutRes());
		final TextView buildVersion = (TextView) findViewById(getVersionViewResId());
		// Stays empty if the package lookup or the prefix string fails, so the view shows blank
		// text rather than crashing.
		String version = "";
		try
		{
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = getString(getVersionPrefixStringId()) + pkgInfo.versionName;
		}
		catch (Exception e)
		{
		}
		buildVersion.setText(version);
	}

	/**
	 * @return layout to use 
	 */
	public abstract int getLayoutRes();
	
	/**
	 * @return id of view to which set version information
	 */
	public abstract int getVersionViewResId();
	
	/**
	 * @return id of string to be placed before version at version view
	 */
	public abstract int getVersionPrefixStringId();
}
