/*
 * Keeps a local table of installed applications in step with the device and asks the sync client
 * to run an application sync when that table changes. onCreate builds two receivers with their
 * filters and loads the enabled flag from preferences. onStart calls open, which registers both
 * receivers and then scans installed packages on a background thread, inserting or updating each
 * row. System package broadcasts go to PackageManagerReceiver, which calls treatPackageAdded,
 * treatPackageReplaced or treatPackageRemoved and asks for a sync only when mEnabled is set and a
 * row changed. The static helpers send private broadcasts that PackageManagerListener handles by
 * toggling the enabled state or removing references.
 */
package com.dalvato.service.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.tools.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BApplicationManager extends BAbstractServiceComponent
{
	/**
	 * Preference key for the enabled state. onCreate reads it into mEnabled, and enableManager
	 * writes it only when the new value differs from the stored one.
	 */
	public static final String PREFS_APPS_ENABLED = "appssettingenabled";
	/**
	 * Preference key read by enableManager: enabling with launch sync starts a sync only when this
	 * flag is true; it is not written in this class.
	 */
	public static final String PREFS_BACKUP_APPS_DONE = "backupappsdone";
	
	/**
	 * Private action handled by PackageManagerListener; it carries the ENABLE_PARAMETER and
	 * LAUNCH_SYNC_PARAMETER extras.
	 */
	private static final String ACTION_ENABLE_LISTENER = "com.dalvato.service.application.vodafoneaddressbookbackup.BApplicationManager.enablelistener";
	/**
	 * Private action handled by PackageManagerListener; it carries the REFERENCES_PARAMETER id
	 * array.
	 */
	private static final String ACTION_REMOVE_REFERENCE = "com.dalvato.service.application.vodafoneaddressbookbackup.BApplicationManager.removereference";
	
	private static final String ENABLE_PARAMETER = "enable";
	private static final String LAUNCH_SYNC_PARAMETER = "launchsync";
	private static final String REFERENCES_PARAMETER = "references";
	
	private static final String TAG = "BApplicationManager - ";
	
	/**
	 * Lower-case package-name prefixes checked by isFavoriteApp; the startup scan imports a system
	 * package only when its name starts with one of them.
	 */
	private static final String[] FAVORITE_NAMES = new String[]{"fr.bouyguestelecom", "fr.bytel.", "bytel."};
	
	// DECLARATIONS ATTRIBUTS
	// --------------------------------
	
	private boolean mbStarted = false;
	
	/**
	 * Used to reference the sync manager shared object.
	 */
	private SyncManager.SyncShareObject	mSyncManager;
	
	/**
	 * Handles system package add, replace and remove broadcasts; unregisterPackManager sets it to
	 * null after unregistering.
	 */
	private PackageManagerReceiver mPMReceiver = null;
	/**
	 * Handles the two private actions; close sets it to null after unregistering it.
	 */
	private PackageManagerListener mListener = null;
	
	private IntentFilter mIFPackManager = null;
	private IntentFilter mIFListener = null;
	
	/**
	 * Cached in onCreate and used by the scan thread, the icon helpers and the treat methods.
	 */
	private PackageManager mPacakgeManager = null;
	
	/**
	 * Mirrors the stored preference and gates the syncs triggered by package broadcasts; the
	 * remove-references path starts a sync without checking it.
	 */
	private boolean mEnabled = false;
	
	/**
	 * Used to store the Application context
	 */
	protected Context mContext = null;
	
    // DECLARATIONS CONSTRUCTEURS
    // --------------------------------
	
	/**
	 * Constructor
	 */
	public BApplicationManager()
	{
		super();
	} // End of BApplicationManager()
	
    // DECLARATIONS METHODES STATIQUES
    // --------------------------------
	
	public static void enableListener(Context a_Context, boolean a_Enable, boolean a_LaunchSync)
	{
		// The receiver reads these extras with defaults of false for enable and true for launch
		// sync, so an intent missing an extra still gets a defined outcome.
		a_Context.sendBroadcast(new Intent(ACTION_ENABLE_LISTENER).putExtra(ENABLE_PARAMETER, a_Enable)
			.putExtra(LAUNCH_SYNC_PARAMETER, a_LaunchSync));
	}// End of enableListener(Context, boolean, boolean)
	
	
	public static void removeReferences(Context a_Context, long[] a_Ids)
	{
		// The ids travel as a long array extra and are passed unchanged to treatRemoveReferences.
		a_Context.sendBroadcast(new Intent(ACTION_REMOVE_REFERENCE).putExtra(REFERENCES_PARAMETER, a_Ids));
	}// End of removeReferences(Context, long[])
	
	
	private void startAppSync(Context a_Context)
	{
		// Requests a sync of the APPS database alone in two-way mode; the numeric synccmd and
		// synctype values are passed exactly as given.
		Intent intent = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
		intent.putExtra("synccmd", 1);
		intent.putExtra("databases", new int[]{ BConnectorFactoryBase.APPS });
		intent.putExtra("syncmodes", new int[]{ PARSERENUM.SyncMode.TWO_WAY });
		intent.putExtra("synctype", 2);
		a_Context.sendBroadcast(intent);
	}// End of startAppSync(Context a_Context)
	
	
	// IMPLEMENTATION DES METHODES HERITEES
	// --------------------------------
	
	/**
	 * @see BAbstractServiceComponent#onCreate(IServiceManager, ServiceParserConfig.TServiceParameters,
	 *      Map)
	 */
	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map shareObjects)
	{
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate"); }
		
		// Every receiver registration and unregistration in this class goes through this context.
		mContext = (Context)serviceManager.getContext();
		mPacakgeManager = mContext.getPackageManager();
		
		// Shared sync object looked up by key; enableManager calls it when disabling, so it must
		// be present in shareObjects.
		mSyncManager = (SyncManager.SyncShareObject)shareObjects.get("SyncShareObject");
		
		mPMReceiver = new PackageManagerReceiver();
		// One filter covers added, replaced and removed packages, all handled by the same
		// receiver.
		mIFPackManager = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
	    mIFPackManager.addAction(Intent.ACTION_PACKAGE_REPLACED);
	    mIFPackManager.addAction(Intent.ACTION_PACKAGE_REMOVED);
	    // These broadcasts carry a package: URI, so the filter needs this data scheme to match
	    // them.
	    mIFPackManager.addDataScheme("package");

	    mListener = new PackageManagerListener();
		mIFListener = new IntentFilter(ACTION_ENABLE_LISTENER);
		mIFListener.addAction(ACTION_REMOVE_REFERENCE);
		
		// The flag defaults to false when it has never been stored.
		mEnabled = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, 
				PREFS_APPS_ENABLED, false);
	} // onCreate
	
	/**
	 * @see BAbstractServiceComponent#onUpgrade(int, int)
	 */
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {}
	
	/**
	 * @see BAbstractServiceComponent#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "onDestroy"); }
		
		close();
	} // onDestroy()
	
	/**
	 * @see BAbstractServiceComponent#onStart(java.lang.Object)
	 */
	@Override
	public void onStart(Object a_BundleParams)
	{
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "onStart"); }
		open();
	} // onStart
	
	
	/**
	 * @see BAbstractServiceComponent#isStarted()
	 */
	@Override
	public boolean isStarted()
	{
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted); }
		
		return mbStarted;
	} // isStarted
	
	
	// DECLARATIONS METHODES INTERNES
	// --------------------------------
	
	/**
	 * Close the manager
	 */
	protected void close()
	{
		// Cleared first, so isStarted reports false even if unregistering fails.
		mbStarted = false;
		
		unregisterPackManager();
		
		if(null != mListener)
		{
			mContext.unregisterReceiver(mListener);
			mListener = null;
		}
	}// End of close()
	
	
	private void registerPackManager()
	{
		// Registers only while the receiver object still exists; after unregisterPackManager has
		// nulled it, this call does nothing.
		if(null != mPMReceiver)
			mContext.registerReceiver(mPMReceiver, mIFPackManager);
	}// End of registerPackManager()
	
	
	private void unregisterPackManager()
	{
		if(null != mPMReceiver)
		{
			mContext.unregisterReceiver(mPMReceiver);
			mPMReceiver = null;
		}
	}// End of unregisterPackManager()
	
	
	/**
	 * Stores the new state, saves it to preferences when changed, clears the APPS mappings on
	 * disable, and on enable with a_LaunchSync starts a sync only after the initial backup is
	 * done.
	 */
	private void enableManager(boolean a_Enable, boolean a_LaunchSync)
	{
		mEnabled = a_Enable;
		
		boolean settingEnable = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME,
				PREFS_APPS_ENABLED, false);
		if(mEnabled != settingEnable)
		{
			// Writing only on a change avoids a preference write when the value is already stored.
			PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, PREFS_APPS_ENABLED, a_Enable);
		}// fi (mEnabled != settingEnable)
		
		if (!a_Enable)
		{
			// On cleane tous les mappings
			mSyncManager.cleanMappingForDbs(new int[]{ BConnectorFactoryBase.APPS });
		}// fi (!a_Enable)
		
		// Enabling with a_LaunchSync false only updates the flag and preference.
		if(a_Enable && a_LaunchSync)
		{
			boolean backupDone = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, PREFS_BACKUP_APPS_DONE, false);
			if(backupDone)
			{
				startAppSync(mContext);
			}
		}// fi (a_Enable && a_LaunchSync)
	}// End of enableManager(boolean, boolean)
	
	
	protected void open()
	{
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "loadSettings"); }
		
		// Set before registering, so isStarted returns true even while the scan thread is still
		// running.
		mbStarted = true;
		if(null != mListener)
		{
			// From API 33, receivers registered at runtime must state whether they are exported;
			// NOT_EXPORTED limits senders to this app, and older versions limit them by permission
			// instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				mContext.registerReceiver(mListener, mIFListener, Context.RECEIVER_NOT_EXPORTED);
			else
				mContext.registerReceiver(mListener, mIFListener, AppConfig.PERMISSION_BROADCAST, null);
		}
		
		registerPackManager();
		
		// Runs after registration, so package changes made during the scan are still received as
		// broadcasts.
		importApplications();
	}// End of open()
	
	
	private void importApplications()
	{
		// Package queries, icon compression and database writes for every package run off the
		// calling thread.
		Thread threadApps = new Thread()
		{
			@Override
			public void run()
			{
				// Flags of 0 request basic package info only, which is enough for the name and
				// applicationInfo.
				List<PackageInfo> packsInfo = mPacakgeManager.getInstalledPackages(0);
				if(null != packsInfo)
				{
					for(PackageInfo packInfo : packsInfo)
					{
						// Favourite packages are imported even when they are system apps, while
						// all other system packages are skipped.
						if(!isFavoriteApp(packInfo.packageName))
						{
							// Skip system applications that are not favorites
							if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) 
								continue;
						}
						
						// Known packages are updated without touching the modification date
						// (false), and unknown ones are inserted; the results are ignored and the
						// scan starts no sync.
						if(BApplication.isApplicationExist(mContext, packInfo.packageName))
							treatPackageReplaced(packInfo.applicationInfo.uid, packInfo.packageName, false);
						else
							treatPackageAdded(packInfo.applicationInfo.uid, packInfo.packageName);
					}// rof (PackageInfo packInfo : packsInfo)
				}// fi (null != packsInfo)
			}// End of run()
		};// End of Thread
		
		threadApps.start();
	}// End of importApplications()
	
	/**
	 * Case-insensitive prefix test, e.g. "Fr.Bytel.Mail" lower-cases to "fr.bytel.mail", which
	 * matches "fr.bytel."; the name must not be null.
	 */
	public static boolean isFavoriteApp(String a_PackageName)
	{
		for (String favorite : BApplicationManager.FAVORITE_NAMES)
		{
			if(a_PackageName.toLowerCase().startsWith(favorite))
				return true;
		}// rof (String favorite : FAVORITE_NAMES)
		
		return false;
	}// End of isFavoriteApp(String)
	
	
	// DECLARATIONS METHODES ABSTRAITES
	// --------------------------------
	
	/**
	 * @see com.dalvato.service.BAbstractServiceComponent#getDatabaseComponents()
	 */
	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		// The list holds a single component, the ApplicationProvider for the applications table.
		ArrayList<IDatabaseComponent> lReqList = new ArrayList<IDatabaseComponent>(1);
		lReqList.add(new ApplicationProvider());

		return lReqList;
	}// End of getDatabaseComponents()
	
	
	// CLASSE INTERNE - PackageManagerReceiver
	// --------------------------------
	
	public class PackageManagerReceiver extends BroadcastReceiver
	{
		public PackageManagerReceiver()
		{
			super();
		}// End of PackageManagerReceiver()
		
		/**
		 * @see android.content.BroadcastReceiver#onReceive(Context, Intent)
		 */
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP", TAG + "PackageManagerReceiver::onReceive"); }
			
			// Stays false for actions not matched below and for removals flagged as replacing.
			boolean startSync = false;
			
			// ADDED without EXTRA_REPLACING is a fresh install, while ADDED with EXTRA_REPLACING
			// is the install step of an update.
			if(a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
			{
				// The package has been installed
				if(!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
				{
					// A package the scan already imported gets an update with a new modification
					// date instead of a second insert.
					if(!BApplication.isApplicationExist(mContext, a_Intent.getData().getSchemeSpecificPart()))
					{
						// The application is not known yet
						startSync = treatPackageAdded(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart());
					}// fi (!BApplication.isApplicationExist(mContext, a_Intent.getData().getSchemeSpecificPart()))
					else
					{
						// The application is already known
						startSync = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart(), true);
					}// fi ELSE --> (!BApplication.isApplicationExist(mContext, a_Intent.getData().getSchemeSpecificPart()))
				}// fi (!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
				else
				{
					// The Application has been updated
					startSync = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart(), true);
				}// fi ELSE --> (!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
				
			}// fi (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
			else
			{
				if(a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
				{
					// The application has been updated
					startSync = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart(), true);
				}// fi(a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
				else
				{
					// A REMOVED broadcast with EXTRA_REPLACING set is part of an update, so it is
					// ignored and the row is not deleted before the matching add arrives.
					if(a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED) && 
							!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
					{
						// The application has been deleted
						startSync = treatPackageRemoved(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart());
					}// fi (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED) && 
						// !a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
				}// fi ELSE --> (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
			}// fi ELSE --> (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
			
			// The receiver's own context is used here, while the listener path uses mContext.
			if(mEnabled && startSync)
				startAppSync(a_Context);
		}// End of onReceive(Context, Intent)
	}// End of PackageManagerReceiver
	
	
	// CLASSE INTERNE - PackageManagerListener
	// --------------------------------
	
	public class PackageManagerListener extends BroadcastReceiver
	{
		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP", TAG + "PackageManagerListener::onReceive"); }
			
			// Extras missing from the intent default to enable false and launch sync true.
			if(a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_LISTENER))
			{
				// Enable or disable the manager
				enableManager(a_Intent.getBooleanExtra(ENABLE_PARAMETER, false), a_Intent.getBooleanExtra(LAUNCH_SYNC_PARAMETER, true));
			}// fi (a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_LISTENER))
			else
			{
				// A sync starts when at least one reference row was changed, whatever mEnabled
				// holds.
				if(a_Intent.getAction().equalsIgnoreCase(ACTION_REMOVE_REFERENCE))
				{
					// Remove the references of the given applications
					if(treatRemoveReferences(a_Intent.getLongArrayExtra(REFERENCES_PARAMETER)))
						startAppSync(mContext);
				}// fi (a_Intent.getAction().equalsIgnoreCase(ACTION_REMOVE_REFERENCE))
			}// ELSE --> (a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_LISTENER))
			
			
		}// End of onReceive(Context, Intent)
		
	}// End of PackageManagerListener
	
	
	/**
	 * Returns PNG bytes of the icon, falls back to JPEG if PNG compression fails, and returns null
	 * if both fail; an unknown package throws NameNotFoundException to the caller.
	 */
	private ByteArrayOutputStream getApplicationIcon(String a_PackageName)
		throws PackageManager.NameNotFoundException
	{
		Drawable icon = mPacakgeManager.getApplicationIcon(a_PackageName);
		Bitmap iconBitmap = toBitmap(icon);
    	ByteArrayOutputStream OutStream = new ByteArrayOutputStream();
    	if (!iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, OutStream))
    	{
    		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatPackageAdded can not compress application icon in PNG format"); }
    		// Clears any partial PNG bytes so the JPEG output is not appended to them.
    		OutStream.reset();
    		if (!iconBitmap.compress(Bitmap.CompressFormat.JPEG, 100, OutStream))
    		{
        		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatPackageAdded can not compress application icon in JPEG format"); }
    			OutStream = null;
    		}// fi (!iconBitmap.compress(Bitmap.CompressFormat.JPEG, 100, OutStream))
    	}// fi (!iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, OutStream))
    	
    	return OutStream;
	}// End of getApplicationIcon(String)
	
	
	private Bitmap toBitmap(Drawable a_Drawable)
	{
		// A BitmapDrawable is returned directly; any other drawable is drawn onto a new ARGB
		// bitmap at its intrinsic size.
		if (a_Drawable instanceof BitmapDrawable)
			return ((BitmapDrawable)a_Drawable).getBitmap();
		// Drawables without an intrinsic size report -1, which Math.max raises to 1, giving a 1x1
		// bitmap instead of an invalid size.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, a_Drawable.getIntrinsicWidth()),
				Math.max(1, a_Drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		a_Drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		a_Drawable.draw(canvas);
		return bitmap;
	}// End of toBitmap(Drawable)
	
	
	/**
	 * Inserts a row for the package and returns true only if the insert produced a URI.
	 */
	private boolean treatPackageAdded(int a_Uid, String a_PackageName)
	{
		boolean result = false;
		
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatPackageAdded : PackageName = " + a_PackageName); }
		
		// Receivers pass EXTRA_UID with a default of -1, so the uid is used only to look up a name
		// when the package name is empty.
		if((null == a_PackageName) || (a_PackageName.length() == 0))
			a_PackageName = mPacakgeManager.getNameForUid(a_Uid);
		
		ByteArrayOutputStream streamIcon = null;
		try
    	{
    		PackageInfo packInfo = mPacakgeManager.getPackageInfo(a_PackageName, 0);
    		String appName = mPacakgeManager.getApplicationLabel(packInfo.applicationInfo).toString();
    		
    		streamIcon = getApplicationIcon(packInfo.packageName);
    		// The install time is taken from the APK file's last-modified time; File.lastModified
    		// returns 0 when the file cannot be read.
    		File f = new File(packInfo.applicationInfo.publicSourceDir);
    		long creationTime = f.lastModified();
    		Uri createdNode = BApplication.newApplication(mContext, a_PackageName, appName, 
    				((null == streamIcon) ? null : streamIcon.toByteArray()), 
    				packInfo.versionCode, creationTime, 1);
    		result = (null != createdNode);
    	}// try
    	catch (PackageManager.NameNotFoundException e)
    	{
    		// An uninstalled or unknown package is logged and the method returns false.
    		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatPackageAdded " + e.toString()); }
		}// catch (NameNotFoundException e)
    	finally
    	{
    		// The finally block runs on both success and failure, so the icon stream is closed on
    		// either path.
    		if(null != streamIcon)
    			closeStream(streamIcon);
    	}// finally
    	
    	return result;
	}// End treatPackageAdded(int, String)
	
	
	/**
	 * Same lookup as treatPackageAdded but updates the existing row; the scan passes false to keep
	 * the modification date and broadcasts pass true.
	 */
	private boolean treatPackageReplaced(int a_Uid, String a_PackageName, boolean a_UpdateModificationDate)
	{
		boolean result = false;
		
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatPackageReplaced : PackageName = " + a_PackageName); }
		
		if((null == a_PackageName) || (a_PackageName.length() == 0))
			a_PackageName = mPacakgeManager.getNameForUid(a_Uid);
		ByteArrayOutputStream streamIcon = null;
		try
    	{
    		PackageInfo packInfo = mPacakgeManager.getPackageInfo(a_PackageName, 0);
    		String appName = mPacakgeManager.getApplicationLabel(packInfo.applicationInfo).toString();
    		
    		streamIcon = getApplicationIcon(packInfo.packageName);
    		int numUpdated = BApplication.updateApplication(mContext, a_PackageName, appName, 
    				((null == streamIcon) ? null : streamIcon.toByteArray()), 
    				packInfo.versionCode, 1, a_UpdateModificationDate);
    		// True only if the update changed at least one row.
    		result = (numUpdated > 0);
    	}// try
    	catch (PackageManager.NameNotFoundException e)
    	{
    		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatPackageAdded " + e.toString()); }
		}// catch (NameNotFoundException e)
    	finally
    	{
    		if(null != streamIcon)
    			closeStream(streamIcon);
    	}// finally
    	
    	return result;
	}// End treatPackageReplaced(int, String, boolean)
	
	
	/**
	 * Closes the stream and logs any IOException instead of throwing it, so the finally blocks
	 * cannot fail.
	 */
	private void closeStream(ByteArrayOutputStream a_Stream)
	{
		try
		{
			a_Stream.close();
		}// try
		catch (IOException e)
		{
			if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatPackageAdded " + e.toString()); }
		}// catch (IOException e)
	}// End of closeStream(ByteArrayOutputStream)
	
	
	/**
	 * Deletes the row for the package and returns true if any row was removed, which
	 * PackageManagerReceiver uses to decide on a sync.
	 */
	private boolean treatPackageRemoved(int a_Uid, String a_PackageName)
	{
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatPackageRemoved : PackageName = " + a_PackageName); }

		if((null == a_PackageName) || (a_PackageName.length() == 0))
			a_PackageName = mPacakgeManager.getNameForUid(a_Uid);
		
		int numRowsAffected = BApplication.deleteApplication(mContext, a_PackageName, true);
    	return (numRowsAffected > 0);
	}// End of treatPackageRemoved(int, String)
	
	
	private boolean treatRemoveReferences(long[] a_Ids)
	{
		if (AppConfig.DEBUG) { Log.d("VODAFONEBACKUP_SRV", TAG + "treatRemoveReferences"); }
		
		// Forwards the id array as received; the result drives whether the listener starts a sync.
		int numRowsAffected = BApplication.removeReferences(mContext, a_Ids);
    	return (numRowsAffected > 0);
	}// End of treatRemoveReferences(long[])
	
} // class BApplicationManager
