package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the implementation of the NetworkManager service, it allow an other service to register to Network events
 * 
 */
public class NetworkManager extends BAbstractServiceComponent {
	public static final String NETWORK_SHARE_OBJECT = "NetworkShareObject";

	private static final String TAG = "NetworkManager - ";

	public ConnectivityManager mConnectivityManager;
	private Context mContext;
	private boolean mbStarted = false;
	/**
	 * -1 means no network type has been seen yet; it is the marker that turns the first connected
	 * network into networkConnected instead of networkSwitch.
	 */
	private int miCurrentNetworkType = -1;

	private NetworkShareObject mNetworkShareObject;
	/**
	 * Only CONNECTIVITY_ACTION broadcasts reach the receiver; onReceive still checks the action
	 * before handling it.
	 */
	private final IntentFilter mIntentFilterConnectivitChanged = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	private List<NetworkEventListener> mNetworkEventListenerList = null;

	/**
	 * This is the network event listener to be implemented by the other service
	 * 
	 */
	public interface NetworkEventListener {
		// when network is switched
		void networkSwitch();

		// when network is connect
		void networkConnected();

		// when network is disconnect
		void networkDisConnected();
	}

	/**
	 * This share object is to allow the application and other service to register/unregister Network events
	 * 
	 */
	public interface INetworkEventRegister {
		// register a network event listener
		// @param a_NetworkEventListener the new network listener
		void registerNetworkEvent(NetworkEventListener a_NetworkEventListener);

		// unregister a network event listener, or all of them when null
		// @param a_NetworkEventListener the old network listener
		void unregisterNetworkEvent(NetworkEventListener a_NetworkEventListener);
	}

	private class NetworkShareObject extends ShareObject implements INetworkEventRegister {

		// Call when this class is created
		// @param name the adapter name
		// @param parent the adapter parent
		public NetworkShareObject(String name, Object parent) {
			super(name, parent);
		}

		public void registerNetworkEvent(NetworkEventListener a_NetworkEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "registerEventListener");
			}
			// The list exists only after onCreate; a registration made before that is logged and
			// dropped.
			if (mNetworkEventListenerList != null) {
				if (a_NetworkEventListener != null) {
					// The list accepts duplicates, so a listener registered twice is notified
					// twice and must be unregistered twice.
					if (!mNetworkEventListenerList.add(a_NetworkEventListener)) {
						Log.e("VODAFONEBACKUP_SRV", TAG + "registerEventListener FAILED to add event listener");
					}
				} else {
					Log.e("VODAFONEBACKUP_SRV", TAG + "registerEventListener FAILED listener null");
				}
			} else {
				Log.e("VODAFONEBACKUP_SRV", TAG + "setEventListener FAILED mBatteryEventListenerList null");
			}
		}

		public void unregisterNetworkEvent(NetworkEventListener a_NetworkEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", TAG + "unregisterEventListener");
			}
			if (mNetworkEventListenerList != null) {
				if (a_NetworkEventListener != null) {
					// remove takes out only the first matching occurrence and logs when the
					// listener was not registered.
					if (!mNetworkEventListenerList.remove(a_NetworkEventListener)) {
						Log.e("VODAFONEBACKUP_SRV", TAG + "unregisterEventListener FAILED to remove event listener");
					}
				} else {
					// A null listener clears every registered listener.
					mNetworkEventListenerList.clear();
				}
			} else {
				Log.e("VODAFONEBACKUP_SRV", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
			}
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive " + a_Intent.toString());
			}

			Intent oIntent = a_Intent;
			// Each broadcast is handled on a new thread, so onReceive returns at once and every
			// listener callback runs on that worker thread rather than on the main thread.
			Thread t = new Thread() {
				@Override
				public void run() {
					synchronized (NetworkManager.this) {
					if (oIntent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION");
						}
						// mConnectivityManager is set in onCreate; it is not used below, but
						// events are ignored while it is null.
						if (mConnectivityManager != null) {
							// get NetworkInfo
							NetworkInfo oNetworkInfo = (NetworkInfo) oIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
							if (oNetworkInfo != null) {
								// Transition rules: a new type that is connected gives
								// networkSwitch, or networkConnected when the last type was -1; a
								// new type that is not connected gives no callback; the same type
								// as before gives networkConnected or networkDisConnected
								// depending on its state.
								int iNetworkInfoType = oNetworkInfo.getType();
								if (AppConfig.DEBUG) {
									Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetworkInfoType" + iNetworkInfoType);
								}
								// check if network has been changed
								if (miCurrentNetworkType != iNetworkInfoType) {
									// Network not the same as the last we get information
									if (AppConfig.DEBUG) {
										Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous");
									}
									if (oNetworkInfo.isConnected()) {
										// From 0 to a connected type 1, listeners get
										// networkSwitch. From -1 to a connected type 1, they get
										// networkConnected.
										if (miCurrentNetworkType != -1) {
											if (AppConfig.DEBUG) {
												Log.i("VODAFONEBACKUP_SRV", TAG + "onReceive update CurrentNetworkType " + miCurrentNetworkType);
											}
											// if we are on Network and switch
											if (mNetworkEventListenerList != null) {
												for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
													aNetworkEventListener.networkSwitch();
												}
											}
										} else {
											if (AppConfig.DEBUG) {
												Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION miCurrentNetworkType == -1");
											}
											// first known network: notify a connection
											if (mNetworkEventListenerList != null) {
												for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
													aNetworkEventListener.networkConnected();
												}
											}
										}
									} else {
										if (AppConfig.DEBUG) {
											Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous and NOT connected");
										}
									}
									// The type is stored even when the new network is not
									// connected, so the next event for that same type takes the
									// same-type branch and reports connected or disconnected.
									miCurrentNetworkType = iNetworkInfoType;
								} else {
									// Same type as last time, so only the connection state is
									// reported. Two connected events in a row each call
									// networkConnected again.
									if (oNetworkInfo.isConnected()) {
										if (AppConfig.DEBUG) {
											Log.w("VODAFONEBACKUP_SRV", TAG + "onReceive oNetworkInfo Connected()");
										}
										if (mNetworkEventListenerList != null) {
											for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
												aNetworkEventListener.networkConnected();
											}
										}
									} else {
										if (AppConfig.DEBUG) {
											Log.w("VODAFONEBACKUP_SRV", TAG + "onReceive oNetworkInfo NOT Connected()");
										}
										if (mNetworkEventListenerList != null) {
											for (NetworkEventListener aNetworkEventListener : mNetworkEventListenerList) {
												aNetworkEventListener.networkDisConnected();
											}
										}
									}
								}
							} else {
								 Log.e("VODAFONEBACKUP", TAG + "onReceive networkinfo null");
							}
						} else {
							 Log.e("VODAFONEBACKUP_SRV", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail");
						}
					}
					}
				}
			};
			t.start();
		}
	};

	/**
	 * Call when this service is started to create it
	 * 
	 * @param a_ServiceManager
	 *            the service manager
	 * @param a_ConfigParams
	 *            the parameters for the service configuration
	 */
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
		if (AppConfig.VERBOSE) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate");
		}
		// keep the context of the application
		mContext = (Context) a_ServiceManager.getContext();
		// get the ConnectivityManager
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// create the list of listener
		mNetworkEventListenerList = new CopyOnWriteArrayList<NetworkEventListener>();

		// create the network share object
		mNetworkShareObject = new NetworkShareObject(NETWORK_SHARE_OBJECT, this);
	}

	/**
	 * Call when this service is started to listen to connectivity changes
	 * 
	 * @param a_BundleParams
	 *            service parameters
	 */
	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onStart");
		}
		// The started flag is set even when the receiver cannot be registered because mContext is
		// null.
		mbStarted = true;
		if (mContext != null) {
			// register intent receiver for connectivity changes
			mContext.registerReceiver(mBroadcastReceiver, mIntentFilterConnectivitChanged);
		} else {
			Log.e("VODAFONEBACKUP_SRV", TAG + "onStart mContext null");
		}
	}

	/**
	 * Call when this service is destroy
	 * 
	 */
	public void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onDestroy");
		}
		if (mContext != null) {
			// This pairs with the registerReceiver call in onStart, so onDestroy relies on onStart
			// having run first.
			mContext.unregisterReceiver(mBroadcastReceiver);
		} else {
			Log.e("VODAFONEBACKUP_SRV", TAG + "onDestroy mContext null");
		}
		mbStarted = false;

	}

	/**
	 * @return true if this service is started
	 * 
	 */
	public boolean isStarted() {
		return mbStarted;
	}

	/**
	 * @return null, this service has no database component
	 */
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	/**
	 * Call when this service is getting upgrade.
	 * 
	 * @param a_OldVersion
	 *            database current old version
	 * @param a_NewVersion
	 *            database current new version
	 */
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	/**
	 * @param a_Intent
	 *            the intent parameters
	 * @return the service binder
	 */
	public Object onBind(Object a_Intent) {
		return null;
	}

	public ShareObject getShareObject() {
		// The value is null until onCreate has run.
		return mNetworkShareObject;
	}
}
