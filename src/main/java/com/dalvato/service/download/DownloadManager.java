package com.dalvato.service.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BHttpUtils;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads files and keeps them in a cache.
 * 
 */
public class DownloadManager extends BAbstractServiceComponent {

	/***************************************************************************
	 * Types
	 **************************************************************************/

	/**
	 * Defines a FileInfos class that contains both the file URL and unique id
	 * (in the database system of the cache).
	 */
	public class FileInfos {
		/** File url **/
		public String Url;

		/** File cache identifier **/
		public long TransacId;

		/** The Downloaded flag. */
		public boolean Downloaded;

		/**
		 * Constructor.
		 * 
		 * @param a_Uid
		 *            File UID.
		 * @param a_Url
		 *            File url.
		 */
		public FileInfos(long a_Uid, String a_Url) {
			TransacId = a_Uid;
			Url = a_Url;
		}

		/**
		 * Constructor.
		 * 
		 * @param a_Uid
		 *            File UID.
		 * @param a_DownloadEnded
		 *            Downloaded flag.
		 */
		public FileInfos(long a_Uid, boolean a_DownloadEnded) {
			TransacId = a_Uid;
			Downloaded = a_DownloadEnded;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object a_Other) {
			// Identity depends only on TransacId; there is no matching hashCode, so hash-based
			// collections will not treat equal instances as the same.
			return a_Other != null && TransacId == ((FileInfos) a_Other).TransacId;
		}
	}

	/**
	 * Defines a MinPriorityThreadFactory class that gives the downloading
	 * threads the lowest priority.
	 */
	private class MinPriorityThreadFactory implements ThreadFactory {
		/**
		 * {@inheritDoc}
		 */
		public Thread newThread(Runnable a_Runnable) {
			Thread thread = new Thread(a_Runnable);
			// Download threads run at minimum priority. As daemon threads they do not keep the
			// process alive after other threads end.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.setDaemon(true);
			return thread;
		}
	}

	/**
	 * Defines a DownloadTask class that can be run in order to download a file.
	 */
	private class DownloadTask implements Runnable {
		private FileInfos mFileInfos;

		/**
		 * Constructor.
		 * 
		 * @param a_FileInfos
		 *            The parameters of the file to be downloaded.
		 */
		public DownloadTask(FileInfos a_FileInfos) {
			mFileInfos = a_FileInfos;
		}

		/**
		 * {@inheritDoc}
		 */
		public void run() {
			download(mFileInfos);
		}
	}

	/**
	 * Defines a DownloadShareObject class that can be used in order to
	 * communicate with the DownloadManager.
	 */
	public class DownloadShareObject extends ShareObject {
		/**
		 * Constructor.
		 * 
		 * @param a_Name
		 *            The Name of the ShareObject.
		 */
		public DownloadShareObject(String a_Name, Object a_Object) {
			super(a_Name, a_Object);
		}

		/**
		 * Retrieves the file described in a given url.
		 * 
		 * @param a_Url
		 *            The url describing the file to be retrieved.
		 * 
		 * @return The object containing all File Info.
		 */
		public FileInfos getFile(String a_Url) {
			return DownloadManager.this.getFile(a_Url);
		}

		/**
		 * Retrieves the file described in a given url and having a given GUID.
		 * 
		 * @param a_Url
		 *            The url describing the file to be retrieved.
		 * @param a_Guid
		 *            The GUID of the file.
		 * 
		 * @return The object containing all File Info.
		 */
		public FileInfos getFile(String a_Url, String a_Guid) {
			return DownloadManager.this.getFile(a_Url, a_Guid);
		}
	}

	/***************************************************************************
	 * Constants
	 **************************************************************************/

	/**
	 * The tag identifying the current class logs in LogCat.
	 */
	private static final String TAG = DownloadManager.class.getSimpleName() + " - ";

	/**
	 * An action we intend to clean the download cache.
	 */
	public static final String ACTION_CLEAN_CACHE = "com.dalvato.service.download.vodafoneaddressbookbackup.cleancache";

	/**
	 * An action that will be broadcasted every time a file is successfully
	 * downloaded.
	 */
	public static final String ACTION_FILE_DOWNLOADED = "com.dalvato.service.download.vodafoneaddressbookbackup.filedownloaded";

	/**
	 * The name of the ShareObject that should be used to communicate with the
	 * DownloadManager.
	 */
	public static final String DOWNLOAD_SHARE_OBJECT = "DownloadShareObject";

	/***************************************************************************
	 * Members
	 **************************************************************************/

	/** The maximum number of files to be hold in cache. */
	private int mMaxCacheSize;

	/** The number of entries currently in the cache. */
	private int mCacheSize;

	/** The maximum age of a file in the cache in days. */
	private int mCacheMaxAge;

	/** The Context of the DownloadManager. */
	private Context mContext;

	/** The ShareObject that will be used by other Bundles to communicate. */
	private DownloadShareObject mDownloadShareObject;

	/** The ExecutorService executing the tasks. */
	private ExecutorService mExecutor;

	/** The AlarmManager that will periodically clean the cache. */
	private AlarmManager mAlarmManager;

	/** The intent that will be called periodically in order to clean the cache. */
	private PendingIntent mIntent;

	/***************************************************************************
	 * BAbstractServiceComponent overloaded methods
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
			Map a_ShareObjects) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate");
		}

		String config;

		// Defining default maximum cache size.
		mMaxCacheSize = 100;
		config = a_ConfigParams.get("CacheSize");
		if (config != null) {
			// Every value is parsed with Integer.parseInt; a value that is not a number makes
			// onCreate throw.
			mMaxCacheSize = Integer.parseInt(config);
		}

		int downloadPoolLength = 5;
		config = a_ConfigParams.get("DownloadPoolLength");
		if (config != null) {
			// This number sets how many downloads can run at once; any more tasks wait in the
			// executor's queue.
			downloadPoolLength = Integer.parseInt(config);
		}

		// Defining Maximum Age.
		mCacheMaxAge = 7;
		config = a_ConfigParams.get("RemoveCache");
		if (config != null) {
			mCacheMaxAge = Integer.parseInt(config);
		}

		// Retrieving the context.
		mContext = (Context) a_ServiceManager.getContext();

		// Build the ShareObject the other Bundles will use to communicate with
		// the DownloadManager.
		mDownloadShareObject = new DownloadShareObject(DOWNLOAD_SHARE_OBJECT, this);

		// Create the executor service (doesn't start the thread)
		mExecutor = Executors.newFixedThreadPool(downloadPoolLength, new MinPriorityThreadFactory());

		// The size of the cache is not known yet.
		mCacheSize = -1;

		// Schedule a daily cache cleanup.
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent are used to cancel the alarm in onDestroy.
		mIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_CLEAN_CACHE), 0);
		// The first cleanup runs one day after onCreate and then repeats every 86400000 ms, which
		// is 24 hours. RTC does not wake the device, so a cleanup can be delayed while the device
		// sleeps.
		mAlarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 86400000, 86400000, mIntent);

		// Register the BroadcastReceiver.
		mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_CLEAN_CACHE), AppConfig.PERMISSION_BROADCAST, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void onDestroy() {
		// Shutdown the ExecutorService.
		mExecutor.shutdownNow();

		// Unregister the BroadcastReceiver.
		mContext.unregisterReceiver(mBroadcastReceiver);

		// Remove the alarm.
		mAlarmManager.cancel(mIntent);
	}

	/**
	 * {@inheritDoc}
	 */
	public ShareObject getShareObject() {
		return mDownloadShareObject;
	}

	/**
	 * {@inheritDoc}
	 */
	public ArrayList<IDatabaseComponent> getDatabaseComponents() {
		ArrayList<IDatabaseComponent> componentList = new ArrayList<IDatabaseComponent>(1);
		componentList.add(new DownloadProvider());
		return componentList;
	}

	/***************************************************************************
	 * Private methods
	 **************************************************************************/

	/**
	 * Downloads a file described in a <code>FileInfos</code>.
	 * 
	 * @param a_FileInfos
	 *            The File Parameters
	 */
	private void download(FileInfos a_FileInfos) {
		// Downloading the file.
		byte[] data = null;
		ContentValues cv = new ContentValues(2);
		try {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV", TAG + "start downloading " + a_FileInfos.Url);
			}
			// Any failure is caught here and leaves data null, which causes the cache row to be
			// deleted below.
			data = BHttpUtils.getAsBytes(a_FileInfos.Url, null);
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV", TAG + a_FileInfos.Url + " downloaded");
			}
		} catch (Exception e) {
			Log.e("VODAFONEBACKUP_SRV", TAG + "download", e);
		}

		if (data != null) {
			// Status 2: downloaded.
			cv.put("_status", 2);
			cv.put("_data", data);

			// Updating the database to provide it for the process requesting the
			// file.
			mContext.getContentResolver().update(ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI, a_FileInfos.TransacId),
					cv, null, null);

			// Telling that we have successfully downloaded the file.
			mContext.sendBroadcast(new Intent(ACTION_FILE_DOWNLOADED));
		} else {
			// Deleting the corrupted entry
			int nbdeleted = mContext.getContentResolver().delete(ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI, a_FileInfos.TransacId),
					null, null);

			// Keeping track of the size of the cache.
			mCacheSize -= nbdeleted;
		}
	}

	/**
	 * Retrieves a file from the download system. Starts downloading it if the
	 * file is not currently in the download cache. WARNING : there is no check
	 * to avoid conflicts due to file with the same URL.
	 * 
	 * @param a_Url
	 *            The url describing the file to be retrieved.
	 * 
	 * @return The object containing all File Info.
	 */
	public FileInfos getFile(String a_Url) {
		// Retrieve the file data from the cache.
		Cursor cursor = mContext.getContentResolver().query(DownloadTables.FileCache.CONTENT_URI,
				new String[] { "_id", "_status" },
				"_url=?", new String[] { a_Url }, null);

		// The lookup is by URL only, so a GUID stored with an earlier entry is not compared here.
		return getFile(a_Url, null, cursor);
	}

	/**
	 * Retrieves a file from the download system. Starts downloading it if the
	 * file is not currently in the download cache. Returns immediately. a
	 * broadcast will be sent if a file download is completed.
	 * 
	 * @param a_Url
	 *            The url describing the file to be retrieved.
	 * @param a_Guid
	 *            The File GUID.
	 * 
	 * @return The object containing all File Info.
	 */
	public FileInfos getFile(String a_Url, String a_Guid) {
		// Retrieve the file data from the cache.
		Cursor cursor = mContext.getContentResolver().query(DownloadTables.FileCache.CONTENT_URI,
				new String[] { "_id", "_status" },
				"_guid=?", new String[] { a_Guid }, null);

		// A null GUID becomes a "_guid=?" query bound to null, and the download then depends on
		// whether that query finds a row.
		return getFile(a_Url, a_Guid, cursor);
	}

	/**
	 * Retrieves a file from the download system. Starts downloading it if the
	 * file is not currently in the download cache.
	 * 
	 * @param a_Url
	 *            The url describing the file to be retrieved.
	 * @param a_Guid
	 *            The File GUID.
	 * @param a_Cursor
	 *            The Database Cursor.
	 * 
	 * @return The object containing all File Info.
	 */
	private FileInfos getFile(String a_Url, String a_Guid, Cursor a_Cursor) {
		FileInfos fileInfos = null;
		if (a_Cursor != null) {
			// Only the first matching row is used; duplicate rows with the same URL or GUID are
			// not merged.
			if (a_Cursor.moveToFirst()) {
				// The file is in the cache,

				// Status 2 means the file has been downloaded.
				fileInfos = new FileInfos(a_Cursor.getLong(0), a_Cursor.getInt(1) == 2);

				// Update the cache last access date.
				ContentValues cv = new ContentValues(1);
				cv.put("_last_access_date", System.currentTimeMillis());
				// Updating the access date keeps the entry away from age-based cleanup and from
				// being chosen as the oldest entry to replace.
				mContext.getContentResolver().update(
						ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI, fileInfos.TransacId), cv, null, null);
			} else if (a_Url != null) {
				// TODO check if there is already a file with the same url.
				// If a_url == null we don't want to add this to the cache.

				// Add it to the cache.
				long identifier = addToCache(a_Url, a_Guid);

				// Now we are sure there is the file is in the cache.
				fileInfos = new FileInfos(identifier, false);
				fileInfos.Url = a_Url;

				// Launch the download.
				mExecutor.execute(new DownloadTask(fileInfos));
			}

			// Close the cursor.
			a_Cursor.close();
		}
		return fileInfos;
	}

	/**
	 * Add the file described in a given url to the downloaded cache.
	 * 
	 * WARNING : as for the url, there is no check to prevent having two
	 * entries in the cache with the same GUID.
	 * 
	 * @param a_Url
	 *            The url describing the file to be added in the cache.
	 * @param a_Guid
	 *            The File GUID.
	 * 
	 * @return The id of the cache entry, or -1 if none could be stored.
	 */
	public long addToCache(String a_Url, String a_Guid) {
		ContentValues cv = new ContentValues(4);
		long transacId = -1;

		// TODO add a check to ensure the url / GUID are not already in the cache.

		// Filling the entry values (status 0: pending).
		cv.put("_url", a_Url);
		cv.put("_guid", a_Guid);
		cv.put("_status", 0);
		cv.put("_data", (byte[]) null);
		cv.put("_last_access_date", System.currentTimeMillis());

		// If the number of entries in the cache is greater than the maximum
		// size we replace the oldest one.
		if (getCacheSize() >= mMaxCacheSize) {
			// Select the oldest row and update it.
			synchronized (this) {
				// The downloaded row with the oldest access date is reused in place, so its id is
				// kept; with no downloaded row, a new row is inserted below.
				Cursor cursor = mContext.getContentResolver().query(DownloadTables.FileCache.CONTENT_URI,
						new String[] { "_id" }, "_status=?", new String[] { "2" },
						"_last_access_date ASC");

				if (cursor != null) {
					// Updating the oldest entry.
					if (cursor.moveToFirst()) {
						transacId = cursor.getLong(0);
						mContext.getContentResolver().update(
								ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI, transacId), cv, null, null);

						// Logging that we replaced an entry in the cache.
						if (AppConfig.DEBUG) {
							Log.v("VODAFONEBACKUP_SRV", TAG + "replacing filecache entry " + transacId + " with guid " + a_Guid);
						}
					}

					cursor.close();
				}
			}
		}
		if (transacId == -1) {
			// The 'pool' has not been filled yet, or all its rows are still pending. Insert the row.
			Uri uri = mContext.getContentResolver().insert(DownloadTables.FileCache.CONTENT_URI, cv);

			// Keep track of the file uid.
			if (uri != null) {
				// Takes the row id from the last segment of the returned URI, for example ".../42"
				// gives 42.
				transacId = Long.parseLong(uri.getLastPathSegment());

				// Keeping track of the size of the cache.
				mCacheSize++;
			}
		}

		return transacId;
	}

	/**
	 * Retrieves the number of entries present in the cache.
	 * 
	 * @return The number of entries in the cache.
	 */
	public int getCacheSize() {
		// -1 marks the count as unknown. It is counted from the provider once and then kept up to
		// date by addToCache, failed downloads and the cleanup receiver.
		if (mCacheSize == -1) {
			// Retrieve the number of entries in the cache.
			Cursor cursor = mContext.getContentResolver().query(DownloadTables.FileCache.CONTENT_URI,
					new String[] { "_id" }, null, null, null);

			if (cursor != null) {
				mCacheSize = cursor.getCount();
				cursor.close();
			}
		}
		return mCacheSize;
	}

	/**
	 * Defines the IntentReceiver that will be used by this bundle.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			// Examine the received action.
			if (a_Intent.getAction().equals(ACTION_CLEAN_CACHE)) {
				// We must delete some rows from the cache.
				if (AppConfig.DEBUG) {
					Log.v("VODAFONEBACKUP_SRV", TAG + "cleaning cache from files being more than " + mCacheMaxAge + " days old");
				}

				// Compute the time boundary from which we start deleting old files.
				long timeboundary = System.currentTimeMillis() - mCacheMaxAge * 86400000L;
				int nbdeleted = mContext.getContentResolver().delete(DownloadTables.FileCache.CONTENT_URI,
						"_last_access_date < ?", new String[] { Long.toString(timeboundary) });

				// Update the cache size.
				mCacheSize -= nbdeleted;
			}
		}
	};
}
