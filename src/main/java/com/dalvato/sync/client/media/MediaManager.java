/*
 * Keeps on-device image thumbnails up to date and fetches remote thumbnails when asked. onCreate
 * registers a broadcast receiver for five actions and a content observer on external images,
 * deletes thumbnail rows of type 3, and starts a debounced checker thread. Each image change
 * starts or lengthens that countdown, after which refresh() requests micro thumbnails for images
 * added since the last saved refresh time. Broadcasts can toggle the observer, scan one file into
 * the media store, or download remote thumbnails on low-priority threads; each download's
 * transaction id is then recorded on browsing or album rows. mCptSyncAuto and mCheckDelay are
 * shared by launchWithDelay callers and the checker thread, and both are changed under the object
 * lock.
 */
package com.dalvato.sync.client.media;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.download.DownloadManager;
import com.dalvato.sync.client.media.provider.MediaProvider;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Media manager service component
 */ 
public class MediaManager extends BAbstractServiceComponent implements MediaScannerConnection.MediaScannerConnectionClient, Runnable, IServiceComponent
{
	/** Default log identifier */
	static final private String TAG = "MediaManager - ";

	// constants
	/**
	 * Action to get remote thumbnails
	 */
	public static final String ACTION_GET_REMOTE_THUMBNAILS = "ActionGetRemoteThumbnails";
	/**
	 * action for touch media file
	 */
	public static final String ACTION_TOUCH_FILE = "ActionTouchFile";
	/**
	 * parameter for medias' guid
	 */
	public static final String PARAM_GUID = "Guid";
	/**
	 * parameter for medias' url thumbnail
	 */
	public static final String PARAM_URL = "Url";
	/**
	 * action to refresh media file
	 */
	public static final String ACTION_REFRESH_MEDIA = "ActionRefreshMedia";
	/**
	 * parameter for media file name
	 */
	public static final String PARAM_MEDIA_FILENAME = "MediaFilename";
	/**
	 * parameter for media content type
	 */
	public static final String PARAM_MEDIA_CONTENT_TYPE = "MediaContentType";
	/**
	 * parameter for start position
	 */
	public static final String PARAM_START_POS = "StartPos";
	/**
	 * parameter for count media
	 */
	public static final String PARAM_COUNT = "Count";
	/**
	 * parameter of media type
	 */
	public static final String PARAM_TYPE = "Type";
	/**
	 * parameter of album pictures
	 */
	public static final String PARAM_ALBUMS = "Albums";
	/**
	 * parameter identifier of album
	 */
	public static final String PARAM_ALBUM_GUID = "AlbumGuid";

	// internal constants
	/**
	 * action for set observer on media content
	 */
	static private final String ACTION_SET_OBSERVER = "setObsever";
	/**
	 * action to suspend observer of media content
	 */
	static private final String ACTION_SUSPEND_OBSERVER = "suspendObsever";
	/**
	 * Number of ticks added when a change arrives during a pending countdown. It is added only
	 * while the counter is below CHECK_RETRY/2 (15), so the counter never exceeds 14 + 30 = 44
	 * ticks, about 22 s.
	 */
	static private final int CHECK_RETRY = 30;
	/**
	 * Length of one countdown tick in milliseconds, slept by run() before each decrement.
	 */
	static private final int CHECK_INTERVAL = 500;
	/**
	 * refresh() reads only column 0, so _ID must stay first in this projection.
	 */
	static private final String[] IMAGE_PROJECTION = new String[] { MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.DATE_ADDED
	};

	/** Application context */
	private Context mContext;
	/** true if broadcastereceiver are registered */
	private boolean mReceiverRegistered;
	/** true if content observer is registered */
	private boolean mObserverRegistered;
	/** Change content observer */
	private ChangeObserver mChangeObserver;
	/** Last date of refresh */
	private long mLastRefreshDate;
	/** Media scanner */
	private MediaScannerConnection mScanner;
	/** File name */
	private String mFilename;
	/** Content type */
	private String mContentType;
	/** Download interface */
	private DownloadManager.DownloadShareObject mDownloadShareObject;
	/** counter */
	private volatile int mCptSyncAuto;
	/** true if delay is activated */
	private volatile boolean mCheckDelay;
	/** checker thread */
	private Thread mCheckThread;

	/**
	 * Registered with a null scheduler, so onReceive runs on the main thread. Download work is
	 * therefore moved to new threads.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context a_Context, final Intent a_Intent)
		{
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER))
			{
				registerContentObserver();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER))
			{
				unregisterContentObserver();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_REFRESH_MEDIA))
			{
				// Kept in fields because onMediaScannerConnected reads them later from the scanner
				// callback. A later refresh broadcast replaces them.
				mFilename = a_Intent.getStringExtra(PARAM_MEDIA_FILENAME);
				mContentType = a_Intent.getStringExtra(PARAM_MEDIA_CONTENT_TYPE);

				if (mFilename != null)
				{
					File l_File = new File(mFilename);
					// A scan is started only when the named file exists on disk; otherwise the
					// broadcast is ignored.
					if (l_File.exists())
					{
						resfreshConnection();
					}
				}
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_REMOTE_THUMBNAILS))
			{
				// The intent is captured as final so the minimum-priority thread can read its
				// extras after onReceive returns.
				Thread l_Thread = new Thread() {
					@Override
					public void run() {
						String l_Url = a_Intent.getStringExtra(PARAM_URL);
						// PARAM_ALBUMS wins over PARAM_URL. A URL alone fetches one thumbnail, and
						// with neither a positional range is fetched.
						if (a_Intent.getBooleanExtra(PARAM_ALBUMS, false))
						{
							getAlbumThumbnails();
						}						
						else if (l_Url != null)
						{
							getRemoteThumbnail(l_Url, a_Intent.getStringExtra(PARAM_GUID));
						}
						else 
						{
							// Missing extras default to 0, and a count of 0 makes
							// getRemoteThumbnails do nothing.
							getRemoteThumbnails(a_Intent.getIntExtra(PARAM_START_POS, 0),
									a_Intent.getIntExtra(PARAM_COUNT, 0),
									a_Intent.getIntExtra(PARAM_TYPE, 0),
									a_Intent.getStringExtra(PARAM_ALBUM_GUID));							
						}
					}};
					l_Thread.setPriority(Thread.MIN_PRIORITY);
					l_Thread.start();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_TOUCH_FILE))
			{
				Thread l_Thread = new Thread() {
					@Override
					public void run() {
						// Fetches by guid alone, passing a null URL to the download share object.
						mDownloadShareObject.getFile(null, a_Intent.getStringExtra(PARAM_GUID));
					}};
					l_Thread.setPriority(Thread.MIN_PRIORITY);
					l_Thread.start();
			}
		}
	};

	/**
	 * Context and download share object are assigned before the receiver, observer and checker
	 * thread start, because all three use them. The saved refresh time defaults to 0, so the first
	 * refresh covers every image.
	 */
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ServiceParameters, Map a_ShareObjectMap)
	{
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate");
		this.mContext = (Context)a_ServiceManager.getContext();
		this.mDownloadShareObject = (DownloadManager.DownloadShareObject) a_ShareObjectMap.get("DownloadShareObject");
		this.mLastRefreshDate = PreferencesManager.getLong(this.mContext, PreferencesManager.PREFS_SRV_NAME, "lastthumbrefresh", 0);

		// add receiver
		registerReceiver();

		// add content observer
		registerContentObserver();

		// clear thumbnails
		clearAllThumbnails(this.mContext);

		// generate new thumbnails
		launchWithDelay();
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
		
	}



	/**
	 * Unregisters the receiver and content observer through close().
	 */
	public void onDestroy()
	{
		// clean resources
		close();
	}

	public ShareObject getShareObject()
	{
		return null;
	}

	public Object onBind(Object a_Intent)
	{
		return null;
	}

	/**
	 * Builds a new one-element list holding a new MediaProvider on each call.
	 */
	public ArrayList<IDatabaseComponent> getDatabaseComponents()
	{
		ArrayList<IDatabaseComponent> l_Components = new ArrayList<IDatabaseComponent>(1);
		l_Components.add(new MediaProvider());
		return l_Components;
	}

	public void onStart(Object a_Object) 
	{
		
	}

	public boolean isStarted() 
	{
		return true;
	}

	/**
	 * Assign content observer
	 * @param a_Context application context
	 */
	static public void setObserver(Context a_Context)
	{
		// Handled by this class's own receiver, so it has effect only after onCreate has
		// registered it and only for senders holding AppConfig.PERMISSION_BROADCAST.
		a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER));
	}

	/**
	 * Suspend content observer
	 * @param a_Context application context
	 */
	static public void unsetObserver(Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_SUSPEND_OBSERVER));
	}

	/**
	 * Launch generation of thumbnails
	 */
	private synchronized void launchWithDelay()
	{
		// Debounce: while a countdown runs, a call only adds ticks. Example: the counter is at 3,
		// so 3 < 15 and it becomes 33, about 16.5 s more. A call at 20 changes nothing.
		if (this.mCheckDelay)
		{
			if (this.mCptSyncAuto < (CHECK_RETRY/2))
			{
				this.mCptSyncAuto += CHECK_RETRY;
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
			}
		}
		else
		{
			// A fresh countdown starts at one tick, so the first generation follows about 500 ms
			// after the trigger.
			this.mCptSyncAuto = 1;
			this.mCheckDelay = true;
			this.mCheckThread = new Thread(this);
			this.mCheckThread.setPriority(Thread.MIN_PRIORITY);
			this.mCheckThread.start();
		}
	}

	/**
	 * Thread process
	 */
	public void run()
	{
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay.run, we wait for check, cptSyncAuto = " + this.mCptSyncAuto);

		// mCptSyncAuto is volatile so this check sees raises made by launchWithDelay on other
		// threads. The decrement itself is done under the lock.
		while (this.mCptSyncAuto > 0)
		{
			try
			{
				// An interrupted sleep is logged and the tick still counts, so the countdown keeps
				// moving.
				Thread.sleep(CHECK_INTERVAL);
			}
			catch (Exception e) 
			{
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay.run " + e);
			}            	
			synchronized (this)
			{
				--this.mCptSyncAuto;
			}
			if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay.run, cptSyncAuto = " + this.mCptSyncAuto);
		}

		// generate thumbnails            
		this.generateThumbnails();

		// Changes that arrive while thumbnails are being generated find mCheckDelay still true and
		// push the counter to 30. Here it is then above 0, so launchWithDelay resets it to 1 and
		// starts a new thread for one more pass about 500 ms later.
		synchronized (this)
		{
			this.mCheckDelay = false;
			this.mCheckThread = null;
			if (this.mCptSyncAuto > 0)
			{
				// Re-entering the synchronized launchWithDelay is allowed because this thread
				// already holds the object lock.
				this.launchWithDelay();
			}
		}
	}

	/**
	 * Generate thumbnails 
	 */
	private void generateThumbnails()
	{
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "generateThumbnails");
		// refresh images
		refresh(this.mContext);
	}		
	
	/**
	 * Clear all thumbnails
	 * @param a_Context application context
	 */
	private void clearAllThumbnails(Context a_Context)
	{
		// Deletes only thumbnail rows whose _type is 3; other thumbnail types are kept.
		a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type" + "= ?", new String[] { Integer.toString(3) });
	}

	/**
	 * Refresh thumbnails
	 * @param a_Context application context
	 */
	private void refresh(Context a_Context)
	{
		// The time is taken before the query. Images added while the loop runs have DATE_ADDED at
		// or after it, so the next run picks them up.
		long l_RefreshDate = System.currentTimeMillis();

		IImageThumbnail l_ImageThumbnail = MediaFactory.createThumbnailGenerator();
		// DATE_ADDED is in seconds while the saved value is in milliseconds. Example: 90,500 ms
		// becomes 90, which matches images added at second 90 or later.
		long l_LastRefreshDate = (this.mLastRefreshDate / 1000);

		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "start refreshImage - " + l_LastRefreshDate);
		Cursor l_Cursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaManager.IMAGE_PROJECTION, MediaStore.Images.ImageColumns.DATE_ADDED + ">=?", new String[] { Long.toString(l_LastRefreshDate) }, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
		// A null cursor leaves the saved date unchanged, so the next run retries the same range.
		if (l_Cursor != null)
		{
			while (l_Cursor.moveToNext())
			{
				// Column 0 is _ID. Each image in the range is handed to the generator as a micro
				// thumbnail request.
				l_ImageThumbnail.getThumbnail(a_Context.getContentResolver(), l_Cursor.getLong(0), MediaStore.Images.Thumbnails.MICRO_KIND);
			}

			l_Cursor.close();

			// The new date is stored only after every row has been processed.
			this.mLastRefreshDate = l_RefreshDate;

			// save last refresh
			PreferencesManager.setLong(this.mContext, PreferencesManager.PREFS_SRV_NAME, "lastthumbrefresh", this.mLastRefreshDate);
		}
	}

	/**
	 * Assign broadcast receiver
	 */
	private void registerReceiver()
	{
		IntentFilter l_Filter = new IntentFilter(ACTION_SET_OBSERVER);
		l_Filter.addAction(ACTION_SUSPEND_OBSERVER);
		l_Filter.addAction(ACTION_REFRESH_MEDIA);
		l_Filter.addAction(ACTION_GET_REMOTE_THUMBNAILS);
		l_Filter.addAction(ACTION_TOUCH_FILE);

		// Only broadcasters holding AppConfig.PERMISSION_BROADCAST reach the receiver.
		this.mContext.registerReceiver(this.mBroadcastReceiver, l_Filter, AppConfig.PERMISSION_BROADCAST, null);
		this.mReceiverRegistered = true;
	}

	/**
	 * Unregister broadcast receiver
	 */
	private void unregisterReceiver()
	{
		// The flag prevents a second unregisterReceiver, which would throw
		// IllegalArgumentException for a receiver that is not registered.
		if (this.mReceiverRegistered)
		{
			this.mContext.unregisterReceiver(this.mBroadcastReceiver);
			this.mReceiverRegistered = false;
		}
	}

	/**
	 * Assign content observer
	 */
	private void registerContentObserver()
	{
		// Repeated ACTION_SET_OBSERVER broadcasts register at most one observer. Each registration
		// creates a new ChangeObserver.
		if (!this.mObserverRegistered)
		{
			this.mChangeObserver = new ChangeObserver();
			// With notifyForDescendants set to true, changes to single image URIs under the
			// collection also call onChange.
			this.mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.mChangeObserver);
			this.mObserverRegistered = true;
		}
	}

	/**
	 * Unregister content observer
	 */
	private void unregisterContentObserver()
	{
		if (this.mObserverRegistered)
		{
			this.mContext.getContentResolver().unregisterContentObserver(this.mChangeObserver);
			this.mObserverRegistered = false;
		}
	}

	/**
	 * Release resources
	 */
	public void close()
	{
		unregisterReceiver();

		unregisterContentObserver();
	}

	/**
	 * Refresh connection
	 */
	public void resfreshConnection()
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "resfreshConnection");
		// A new connection is made for each refresh, with this object as client. scanFile happens
		// in onMediaScannerConnected and disconnect in onScanCompleted.
		this.mScanner = new MediaScannerConnection(this.mContext, this);
		this.mScanner.connect();
	}


	/**
	 * Observer of the external images content, relaunches thumbnail generation on change
	 */
	private class ChangeObserver extends ContentObserver
	{
		public ChangeObserver() 
		{ 
			// new Handler() binds to the looper of the constructing thread. onChange is posted
			// there, so this must be built on a thread with a looper.
			super(new Handler()); 
		}

		@Override
		public boolean deliverSelfNotifications() 
		{
			return false; 
		}

		@Override
		public void onChange(boolean a_SelfChange)
		{
			if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onChange = " + a_SelfChange);
			// Every change funnels into the debounce rather than regenerating at once.
			launchWithDelay();
		}
	}



	/**
	 * Media connection is established
	 */
	public void onMediaScannerConnected()
	{
		// The scan reads the filename and content type stored by the last ACTION_REFRESH_MEDIA
		// broadcast.
		new Thread() {
			@Override
			public void run()
			{
				if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onMediaScannerConnected");
				if (mFilename != null)
				{
					mScanner.scanFile(mFilename, mContentType);
				}
			}
		}.start();
	}
	
	/**
	 * Scan is over 
	 * @param a_Path file path
	 * @param a_Uri uri
	 */
	public void onScanCompleted(String a_Path, Uri a_Uri)
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onScanCompleted");
		// The connection serves one file and is closed once that scan completes.
		mScanner.disconnect();
	}
	
	/**
	 * Get remote thumbnail
	 * @param a_Url thumbnail url
	 * @param a_Guid item guid
	 */
	private void getRemoteThumbnail(String a_Url, String a_Guid)
	{
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "getRemoteThumbnail - a_Guid = " + a_Guid);

		// The notification is sent only when the download share object reports that a file was
		// downloaded.
		if (getFileAndUpdateTransacId(a_Url, a_Guid))
		{
			// send notify
			this.mContext.sendBroadcast(new Intent("com.dalvato.service.download.vodafoneaddressbookbackup.filedownloaded"));
		}
	}
	
	/**
	 * Get remote thumbnails
	 * @param a_StartPos start position
	 * @param a_Count count
	 * @param a_Type type
	 * @param a_AlbumGuid album guid, or null for all albums
	 */
	private void getRemoteThumbnails(int a_StartPos, int a_Count, int a_Type, String a_AlbumGuid)
	{
		// A count of 0 returns at once without querying.
		if (a_Count != 0)
		{
			if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "getRemoteThumbnails - a_StartPos = " + a_StartPos + " - a_Count = " + a_Count);
			Cursor l_Cursor = null;
	
			// With no album guid, rows are filtered by media type; otherwise by album guid with no
			// type filter. The range is half-open, so start 10 and count 5 select _pos 10 to 14.
			if (a_AlbumGuid == null)
			{
				l_Cursor = this.mContext.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
						new String[] { "_id", "_url", "_guid" },
						"_pos" + ">=? AND " + "_pos" + "<? AND " + "_type" + "=? AND " + "_url" + " NOT NULL",
						new String[] { Integer.toString(a_StartPos), Integer.toString(a_StartPos + a_Count), Integer.toString(a_Type) },
						"_pos" + " ASC");
			}
			else
			{
				l_Cursor = this.mContext.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
						new String[] { "_id", "_url", "_guid" },
						"_pos" + ">=? AND " + "_pos" + "<? AND " + "_album_guid" + "=? AND " + "_url" + " NOT NULL",
						new String[] { Integer.toString(a_StartPos),Integer.toString(a_StartPos + a_Count), a_AlbumGuid },
						"_pos" + " ASC");
			}
			
			if (l_Cursor != null)
			{
				boolean l_NeedRefresh = false;
				for (boolean l_Stop = l_Cursor.moveToFirst(); l_Stop; l_Stop = l_Cursor.moveToNext())
				{
					// The non-short-circuit |= runs every row's download and still sends at most
					// one broadcast afterwards.
					l_NeedRefresh |= getFileAndUpdateTransacId(l_Cursor.getString(1), l_Cursor.getString(2));
				}
	
				if (l_NeedRefresh)
				{
					this.mContext.sendBroadcast(new Intent("com.dalvato.service.download.vodafoneaddressbookbackup.filedownloaded"));
				}
				
				l_Cursor.close();
			}
		}
	}
	
	/**
	 * Get file and update transac_id
	 * @param a_Url file url
	 * @param a_Guid guid
	 * @return true if a file was downloaded
	 */
	private boolean getFileAndUpdateTransacId(String a_Url, String a_Guid)
	{
		ContentValues l_Values = new ContentValues(1);
		// The download runs outside the lock so that slow transfers on several threads do not
		// block one another.
		DownloadManager.FileInfos l_FileInfos = this.mDownloadShareObject.getFile(a_Url, a_Guid);
		// The lock makes the read-clear-assign sequence below atomic with respect to the other
		// download threads of this object.
		synchronized(this)
		{
			// Looks for a row that already holds this transaction id under a different guid. Only
			// the first such row is reset to -1 before the id is given to every row with this
			// guid.
			Cursor l_Cursor = this.mContext.getContentResolver().query(MediaTables.Browsing.CONTENT_URI, new String[] { "_id" },
					"_transac_id" + "=? AND " + "_guid" + "<>?",
					new String[] { Long.toString(l_FileInfos.TransacId), a_Guid }, null);
	
			if (l_Cursor != null)
			{
				if (l_Cursor.moveToNext())
				{
					if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "getFileAndUpdateTransacId - fileInfos.TransacId = " + l_FileInfos.TransacId);
					l_Values.put("_transac_id", -1);
					this.mContext.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Browsing.CONTENT_URI, l_Cursor.getLong(0)), l_Values, null, null);
				}
				l_Cursor.close();
			}
	
			l_Values.clear();
			l_Values.put("_transac_id", l_FileInfos.TransacId);
			this.mContext.getContentResolver().update(MediaTables.Browsing.CONTENT_URI, l_Values, "_guid" + "=?", new String[] { a_Guid });
		}
		
		// The return value reflects only the download result, not whether any row was updated.
		return l_FileInfos.Downloaded;
	}

	/**
	 * Get remote album thumbnails
	 */
	private void getAlbumThumbnails()
	{
		boolean l_NeedRefresh = false;
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "getAlbumThumbnails");

		// Only albums with a thumbnail URL are read, newest creation date first. Column 0 is the
		// URL and column 1 the thumbnail uid.
		Cursor l_Cursor = this.mContext.getContentResolver().query(MediaTables.Albums.CONTENT_URI,
				new String[] { "_url_thumbnail", "_uid_thumbnail" },
				"_url_thumbnail" + " NOT NULL",
				null,
				"_creation_date DESC");

		if (l_Cursor != null)
		{
			for (boolean l_Stop = l_Cursor.moveToFirst(); l_Stop; l_Stop = l_Cursor.moveToNext())
			{

				// As with browsing rows, |= processes every album and leads to a single broadcast.
				l_NeedRefresh |= getFileAndUpdateAlbumTransacId(l_Cursor.getString(0), l_Cursor.getString(1));
			}
			
			if (l_NeedRefresh)
			{
				this.mContext.sendBroadcast(new Intent("com.dalvato.service.download.vodafoneaddressbookbackup.filedownloaded"));
			}

			l_Cursor.close();
		}
	}
	
	/**
	 * Get an album thumbnail file and update the album transac_id
	 * @param a_Url thumbnail url
	 * @param a_UidThumbnail thumbnail uid
	 * @return true if a file was downloaded
	 */
	private boolean getFileAndUpdateAlbumTransacId(String a_Url, String a_UidThumbnail)
	{
		boolean l_NeedRefresh = false;

		ContentValues l_Values = new ContentValues(1);
		
		// A null thumbnail uid skips the download and the update, and the method returns false.
		if (a_UidThumbnail != null)
		{
			DownloadManager.FileInfos l_FileInfos = this.mDownloadShareObject.getFile(a_Url, a_UidThumbnail);
			synchronized(this)
			{
				// Same transaction-id handover as getFileAndUpdateTransacId, applied to album rows
				// keyed by thumbnail uid instead of guid.
				Cursor l_Cursor = this.mContext.getContentResolver().query(MediaTables.Albums.CONTENT_URI, new String[] { "_id" },
						"_transac_id" + "=? AND " + "_uid_thumbnail" + "<>?",
						new String[] { Long.toString(l_FileInfos.TransacId), a_UidThumbnail }, null);

				if (l_Cursor != null)
				{
					if (l_Cursor.moveToNext())
					{
						if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "getFileAndUpdateAlbumTransacId - TransacId = " + l_FileInfos.TransacId);
						l_Values.put("_transac_id", -1);
						this.mContext.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Albums.CONTENT_URI, l_Cursor.getLong(0)), l_Values, null, null);
					}
					l_Cursor.close();
				}

				l_Values.clear();
				l_Values.put("_transac_id", l_FileInfos.TransacId);
				this.mContext.getContentResolver().update(MediaTables.Albums.CONTENT_URI, l_Values, "_uid_thumbnail" + "=?", new String[] { a_UidThumbnail });
			}
			
			l_NeedRefresh = l_FileInfos.Downloaded;
		}
		
		return l_NeedRefresh;
	}
}
