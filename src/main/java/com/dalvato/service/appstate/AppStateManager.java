package com.dalvato.service.appstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.util.Map;

/**
 * Class to manage the state of the application. It is used to know if the user
 * is in the backup application.
 */
public class AppStateManager extends BAbstractServiceComponent {

	/** The TAG for debug. */
	private static final String TAG = "AppStateManager - ";

	/** The received action of changing app state. */
	private static final String ACTION_APP_STATE_CHANGED = "com.dalvato.sync.client.vodafoneaddressbookbackup.appstatechanged";

	/** The name of parameter containing the state of application. */
	private static final String PARAM_APP_STATE = "param_app_state";

	/** The name of the shared object of application state. */
	public static final String APP_STATE_SHARE_OBJECT = "app_state_share_object";

	/** The context of application. */
	private Context _context;

	/**
	 * Specifies that the application is in foreground or not. <br>
	 * - true : the user is in the application <br>
	 * - false : the user is NOT in the application
	 */
	private boolean _appStateForeground = false;

	/**
	 * The receiver of application state.
	 */
	private AppStateReceiver _appStateReceiver;

	/**
	 * Share object whose foreground flag reads the enclosing manager's field, so callers see the
	 * latest value the receiver stored without holding the manager itself.
	 */
	private class AppStateShareObject extends ShareObject implements
			IAppState {

		/**
		 * Creates a share object with a name and the object.
		 * 
		 * @param a_Name
		 *            The name of the object
		 * @param a_Object
		 *            The object to share
		 */
		public AppStateShareObject(String a_Name, Object a_Object) {
			super(a_Name, a_Object);
		}

		/** {@inheritDoc} */
		public boolean isAppForeground() {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV", TAG + "isAppForeground " + _appStateForeground);
			}

			// Stays false until the first broadcast arrives, since the field starts false and
			// nothing else sets it.
			return _appStateForeground;
		};
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			Map a_ConfigParams, Map a_ShareObjects) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate");
		}

		super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);

		// The context must be set before registering, because registerContentObserver calls
		// registerReceiver on it.
		_context = (Context) a_ServiceManager.getContext();

		// Listen for application state changes
		registerContentObserver();
	}

	/** {@inheritDoc} */
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onUpgrade");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onDestroy");
		}

		// Without this the registered receiver would stay bound to the context after the component
		// is destroyed.
		unregisterContentObserver();
	}

	/** {@inheritDoc} */
	@Override
	public ShareObject getShareObject() {
		// A new wrapper is built on each call, but every wrapper reads the same manager field, so
		// all of them agree.
		return new AppStateShareObject(APP_STATE_SHARE_OBJECT, this);
	}

	/**
	 * Call to broadcast the state of application.
	 * 
	 * @param a_Context
	 *            The context of application
	 * @param a_AppState
	 *            The state of application indicates if the user is in the
	 *            application
	 */
	public static void broadcastAppStateChanged(Context a_Context,
			boolean a_AppState) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "broadcastAppStateChanged " + a_AppState);
		}

		// A null context silently drops the broadcast, so the stored state keeps its previous
		// value.
		if (a_Context != null) {
			Intent appStateIntent = new Intent(ACTION_APP_STATE_CHANGED);
			appStateIntent.putExtra(PARAM_APP_STATE, a_AppState);
			a_Context.sendBroadcast(appStateIntent);
		}
	}

	// /////////////////////////////////////////////
	// APP STATE RECEIVER
	// //////////////////////////////////////////////
	private class AppStateReceiver extends BroadcastReceiver {

		/** {@inheritDoc} */
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			// The intent is compared with equals on the action, so an intent whose action is null
			// would throw here.
			if ((a_Intent != null)
					&& a_Intent.getAction().equals(ACTION_APP_STATE_CHANGED)) {
				// Gets the state of application
				_appStateForeground = a_Intent.getBooleanExtra(
						PARAM_APP_STATE, _appStateForeground);

				if (AppConfig.DEBUG) {
					Log.v("VODAFONEBACKUP_SRV", TAG
							+ "onReceive ACTION_APP_STATE_CHANGED is app foreground "
							+ _appStateForeground);
				}
			}
		}

	}

	/**
	 * Register receiver.
	 */
	private void registerContentObserver() {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "registerContentObserver");
		}

		// Set app state receiver
		if (_appStateReceiver == null) {
			// The null check makes registration happen at most once, so a repeated onCreate does
			// not register twice.
			_appStateReceiver = new AppStateReceiver();

			// Register a BroadcastReceiver for ACTION_APP_STATE_CHANGED
			_context.registerReceiver(_appStateReceiver, new IntentFilter(
					ACTION_APP_STATE_CHANGED), AppConfig.PERMISSION_BROADCAST, null);
		}
	}

	/**
	 * Unregister receiver.
	 */
	private void unregisterContentObserver() {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "unregisterContentObserver");
		}

		// Only a registered receiver is unregistered, and the field is cleared after it, so a
		// second call does nothing.
		if (_appStateReceiver != null) {
			_context.unregisterReceiver(_appStateReceiver);

			// No more usage of AppStateReceiver obj
			_appStateReceiver = null;
		}
	}

	/**
	 * Interface to share the state of application.
	 */
	public interface IAppState {

		/**
		 * Specifies if application is in foreground.
		 * 
		 * @return True if application in foreground otherwise, false.
		 */
		public abstract boolean isAppForeground();
	}

}
