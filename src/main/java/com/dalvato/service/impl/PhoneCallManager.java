/*
 * Tracks phone calls and mobile data connection changes for a service component and passes them on
 * to registered listeners. onCreate gets the TelephonyManager from the service manager's context
 * and builds the phone-state listener. onStart calls open, which subscribes that listener to
 * service, call and data-connection states and registers a receiver for outgoing-call broadcasts;
 * onDestroy calls close, which undoes both. The outgoing-call receiver and the call-state
 * callbacks share the current number, its resolved contact and an incoming flag, so off-hook and
 * idle events can report the call that a ringing or outgoing event began. Other components reach
 * the listener lists only through the share object returned by getShareObject, and data-connection
 * events also read and reset roaming preferences and may send a broadcast asking about roaming.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * onCreate must run before onStart and onDestroy, because open and close use the context,
 * telephony manager and listener that onCreate sets.
 */
public class PhoneCallManager extends BAbstractServiceComponent {

	private static final String TAG = "PhoneCallManager - ";

	/**
	 * Data connection events listener
	 */
	public interface IPhoneCallDataConnectionEventListener {
		/**
		 * A data connection was established while the network is roaming.
		 */
		void roamingEnabled();

		/**
		 * A data connection was established while roaming, sync while roaming
		 * is off and the roaming popup has not been validated.
		 */
		void disableServiceWhileRoaming();

		/**
		 * A data connection was established on the home network.
		 */
		void roamingDisabled();
	}

	/**
	 * Called once per call step; the contact handle is null whenever the number did not resolve to
	 * a contact.
	 */
	public interface IPhoneCallStateEventListener {
		// call out
		void newOutgoingCall(String phoneNumber,
				ContactHandle aContactHandleRetrieved);

		void outgoingCallAccepted(String phoneNumber,
				ContactHandle aContactHandleRetrieved);

		// call in
		void newIncomingCall(String phoneNumber,
				ContactHandle aContactHandleRetrieved);

		void incomingCallAccepted(String phoneNumber,
				ContactHandle aContactHandleRetrieved);

		// hangup
		void hangupCall(String phoneNumber,
				ContactHandle aContactHandleRetrieved);
	}

	/**
	 * Lets other components add or remove listeners without a reference to the manager; passing
	 * null to either unregister method empties that whole list.
	 */
	public interface IPhoneCallEventRegister {
		// data connection
		void registerDataConnectionEventListener(
				IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener);

		void unregisterDataConnectionEventListener(
				IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener);

		// phone call
		void registerCallStateEventListener(
				IPhoneCallStateEventListener phoneCallStateEventListener);

		void unregisterCallStateEventListener(
				IPhoneCallStateEventListener phoneCallStateEventListener);
	}

	/**
	 * Receives the roaming events from onDataConnectionStateChanged; it is filled and emptied only
	 * through the share object.
	 */
	protected List<IPhoneCallDataConnectionEventListener> mPhoneCallDataConnectionEventListenerList = null;

	/**
	 * Copy-on-write, so each for-each loop walks a snapshot; a listener added or removed during a
	 * dispatch, including from the outgoing-call worker thread, takes effect from the next event.
	 */
	protected List<IPhoneCallStateEventListener> mPhoneCallStateEventListenerList = null;

	private PhoneCallShareObject mPhoneCallShareObject = null;

	public static final String PHONECALL_SHARE_OBJECT = "PhoneCallShareObject";

	/**
	 * Action of the broadcast sent, with no extras, when a data connection comes up while roaming
	 * and a roaming prompt is due.
	 */
	public static final String ACTION_DATA_CONNECTION_CHANGED = "com.dalvato.sync.client.vodafoneaddressbookbackup.dataconnection";

	/**
	 * Set by open, cleared by close and reported by isStarted.
	 */
	private boolean mbStarted = false;

	// telephony API
	protected TelephonyManager mTelManager;

	protected Context mContext;

	protected MyPhoneStateListener mPhoneStateListener;

	/**
	 * True from a ringing event until the next idle event and false after an outgoing-call
	 * broadcast; off-hook uses it to tell an answered incoming call from an accepted outgoing one.
	 */
	private boolean mbIncomingCall = false;

	/**
	 * The lists and the share object are built here, before onCreate, so a component can register
	 * listeners as soon as it holds the share object; telephony objects wait for onCreate because
	 * they need a context.
	 */
	public PhoneCallManager() {
		if (AppConfig.VERBOSE) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "constructor");
		}
		mPhoneCallDataConnectionEventListenerList = new ArrayList<IPhoneCallDataConnectionEventListener>();
		mPhoneCallStateEventListenerList = new CopyOnWriteArrayList<IPhoneCallStateEventListener>();
		mPhoneCallShareObject = new PhoneCallShareObject(
				PHONECALL_SHARE_OBJECT, this);
	}

	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_Parameters, Map a_RegisteredComponent) {
		if (AppConfig.VERBOSE) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate"); //$NON-NLS-1$
		}

		// Kept for system services, preference access, receiver registration and broadcasts.
		mContext = (Context) a_ServiceManager.getContext();
		mTelManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only builds the listener; it gets no callbacks until open passes it to
		// TelephonyManager.listen.
		createPhoneStateListener();
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {

	}

	@Override
	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "onStart"); //$NON-NLS-1$
		}
		open();
	}

	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "isStarted mbStarted "
					+ mbStarted); //$NON-NLS-1$
		}
		return mbStarted;
	}

	@Override
	public void onDestroy() {
		if (AppConfig.VERBOSE) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "onDestroy"); //$NON-NLS-1$
		}
		close();
	}

	/**
	 * LISTEN_NONE stops all telephony callbacks, and both references are set to null, so a second
	 * close finds nothing to unregister.
	 */
	public void close() {
		if (AppConfig.VERBOSE) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "close"); //$NON-NLS-1$
		}
		if (mPhoneStateListener != null) {
			mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}

		if (mPhoneCallObserver != null) {
			mContext.unregisterReceiver(mPhoneCallObserver);
			mPhoneCallObserver = null;
		}
		mbStarted = false;
	}

	public void open() {
		if (AppConfig.VERBOSE) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "begin open"); //$NON-NLS-1$
		}
		mbStarted = true;
		// Only service, call and data-connection states are requested, so the call-forwarding,
		// cell-location and data-activity callbacks, which only log, are not subscribed.
		mTelManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_SERVICE_STATE
						| PhoneStateListener.LISTEN_CALL_STATE
						| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_NEW_OUTGOING_CALL);

		// The receiver is created only if absent, then registered for outgoing-call broadcasts
		// only.
		if (mPhoneCallObserver == null) {
			mPhoneCallObserver = new PhoneCallObserver();
		}
		mContext.registerReceiver(mPhoneCallObserver, intentFilter);

		if (AppConfig.VERBOSE) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "end open "); //$NON-NLS-1$
		}
	}

	/**
	 * Protected wrappers around PreferencesManager, so a subclass can feed other preference values
	 * to the roaming logic below.
	 */
	protected boolean isSyncWhileRoaming(Context a_Context) {
		return PreferencesManager.isSyncWhileRoaming(a_Context);
	}

	protected boolean isRoamingPopupDontPrompt(Context a_Context) {
		return PreferencesManager.isRoamingPopupDontPrompt(a_Context);
	}

	protected void setRoamingPopupValidated(Context a_Context,
			boolean a_RoamingPopupValidated) {
		PreferencesManager.setRoamingPopupValidated(a_Context,
				a_RoamingPopupValidated);
	}

	protected boolean isRoamingPopupValidated(Context a_Context) {
		return PreferencesManager.isRoamingPopupValidated(a_Context);
	}

	/**
	 * Protected so a subclass can build a different MyPhoneStateListener subtype; onCreate calls
	 * it once.
	 */
	protected void createPhoneStateListener() {
		mPhoneStateListener = new MyPhoneStateListener();
	}

	/**
	 * Turns telephony callbacks into listener calls, using the outer manager's current number,
	 * contact and incoming flag.
	 */
	protected class MyPhoneStateListener extends PhoneStateListener {
		protected boolean m_bStartEndCallActivity = false;

		@Override
		public void onCallForwardingIndicatorChanged(boolean a_Cfi) {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV",
						"MyPhoneStateListener.onCallForwardingIndicatorChanged = "
								+ a_Cfi); //$NON-NLS-1$
			}
		}

		@Override
		public void onCallStateChanged(int a_State, String incomingNumber) {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV",
						"MyPhoneStateListener.onCallStateChanged = " + a_State); //$NON-NLS-1$
			}

			ContactHandle oContactHandle = null;

			// Only idle, ringing and off-hook act; any other state is ignored.
			switch (a_State) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV",
							"MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE incomingNumber"
									+ incomingNumber); //$NON-NLS-1$
				}
				// The callback's own number is tried first; if it gives no contact, the stored
				// number and contact are used instead. Example: ringing from 0123 stores 0123 and
				// its contact; if idle then arrives with an empty number, retrieveContactHandle
				// returns null and hangupCall gets 0123 and the stored contact.
				String strPhNumber = incomingNumber;
				oContactHandle = retrieveContactHandle(strPhNumber);
				if (oContactHandle == null) {
					if (AppConfig.DEBUG) {
						Log.w("VODAFONEBACKUP_SRV",
								"MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE this is for current call "
										+ mCurrentPhoneNumber); //$NON-NLS-1$
					}
					oContactHandle = mContactHandle;
					strPhNumber = mCurrentPhoneNumber;
				}

				if (mPhoneCallStateEventListenerList != null) {
					for (IPhoneCallStateEventListener aPhoneCallStateEventListener : mPhoneCallStateEventListenerList) {
						aPhoneCallStateEventListener.hangupCall(strPhNumber,
								oContactHandle);
					}
				}
				// Cleared after the listeners are told, so an off-hook without a ringing before it
				// counts as outgoing.
				mbIncomingCall = false;

				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV",
							"MyPhoneStateListener.onCallStateChanged CALL_STATE_RINGING incomingNumber "
									+ incomingNumber); //$NON-NLS-1$
				}
				m_bStartEndCallActivity = true;
				// The ringing number and its contact are stored here for the later off-hook and
				// idle events.
				mbIncomingCall = true;
				mCurrentPhoneNumber = incomingNumber;

				mContactHandle = retrieveContactHandle(incomingNumber);

				if (mPhoneCallStateEventListenerList != null) {
					for (IPhoneCallStateEventListener aPhoneCallStateEventListener : mPhoneCallStateEventListenerList) {
						aPhoneCallStateEventListener.newIncomingCall(
								incomingNumber, mContactHandle);
					}
				}

				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV",
							"MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK incomingNumber"
									+ incomingNumber); //$NON-NLS-1$
				}

				if (mPhoneCallStateEventListenerList != null) {
					for (IPhoneCallStateEventListener aPhoneCallStateEventListener : mPhoneCallStateEventListenerList) {
						// Checked per listener: after ringing it is true and incomingCallAccepted
						// runs; after an outgoing broadcast it is false and outgoingCallAccepted
						// gets the number from that broadcast. No new lookup happens here, only
						// stored values are passed.
						if (!mbIncomingCall) {
							if (AppConfig.DEBUG) {
								Log.d("VODAFONEBACKUP_SRV",
										"MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK outgoingCallAccepted "
												+ mCurrentPhoneNumber); //$NON-NLS-1$
							}
							aPhoneCallStateEventListener
									.outgoingCallAccepted(mCurrentPhoneNumber,
											mContactHandle);
						} else {
							if (AppConfig.DEBUG) {
								Log.d("VODAFONEBACKUP_SRV",
										"MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK incomingCallAccepted "
												+ mCurrentPhoneNumber); //$NON-NLS-1$
							}
							aPhoneCallStateEventListener
									.incomingCallAccepted(
											mCurrentPhoneNumber,
											mContactHandle);
						}
					}
				}
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV",
							"MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK" //$NON-NLS-1$
									+ incomingNumber);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onCellLocationChanged(CellLocation a_Location) {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV",
						"MyPhoneStateListener.onCellLocationChanged = " //$NON-NLS-1$
								+ a_Location.toString());
			}
		}

		@Override
		public void onDataActivity(int a_Direction) {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV",
						"MyPhoneStateListener.onDataActivity = " + a_Direction); //$NON-NLS-1$
			}
		}

		@Override
		public void onDataConnectionStateChanged(int a_State) {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV",
						"MyPhoneStateListener.onDataConnectionStateChanged = " + a_State); //$NON-NLS-1$
			}

			// Only DATA_CONNECTED leads to listener calls and preference work; the disconnected
			// and suspended states are only logged.
			if (a_State == TelephonyManager.DATA_DISCONNECTED) {
				if (AppConfig.DEBUG) {
					Log.v("VODAFONEBACKUP_SRV",
							"MyPhoneStateListener.onDataConnectionStateChanged DATA_DISCONNECTED"); //$NON-NLS-1$
				}
			} else if (a_State == TelephonyManager.DATA_CONNECTED) {
				if (AppConfig.DEBUG) {
					Log.v("VODAFONEBACKUP_SRV",
							"MyPhoneStateListener.onDataConnectionStateChanged DATA_CONNECTED"); //$NON-NLS-1$
				}

				// Roaming is read when the connection comes up, and roamingEnabled reaches every
				// listener before any preference check.
				if (mTelManager.isNetworkRoaming()) {
					if (mPhoneCallDataConnectionEventListenerList != null) {
						for (IPhoneCallDataConnectionEventListener aDataConnectionEventListener : mPhoneCallDataConnectionEventListenerList) {
							aDataConnectionEventListener.roamingEnabled();
						}
					}

					// With sync while roaming on, the broadcast goes out unless prompting was
					// turned off. With it off, the broadcast and disableServiceWhileRoaming happen
					// only while the popup is not validated; once validated, only roamingEnabled
					// is sent.
					if (isSyncWhileRoaming(mContext)) {
						if (!isRoamingPopupDontPrompt(mContext)) {
							mContext.sendBroadcast(new Intent(
									ACTION_DATA_CONNECTION_CHANGED));
						}
					} else {
						if (!isRoamingPopupValidated(mContext)) {
							mContext.sendBroadcast(new Intent(
									ACTION_DATA_CONNECTION_CHANGED));

							if (mPhoneCallDataConnectionEventListenerList != null) {
								for (IPhoneCallDataConnectionEventListener aDataConnectionEventListener : mPhoneCallDataConnectionEventListenerList) {
									aDataConnectionEventListener
											.disableServiceWhileRoaming();
								}
							}
						}
					}
				} else {
					// Resetting the validated flag on the home network means the next roaming
					// connection with sync while roaming off sends the broadcast and disables the
					// service again.
					setRoamingPopupValidated(mContext, false);

					if (mPhoneCallDataConnectionEventListenerList != null) {
						for (IPhoneCallDataConnectionEventListener aDataConnectionEventListener : mPhoneCallDataConnectionEventListenerList) {
							aDataConnectionEventListener.roamingDisabled();
						}
					}
				}
			} else if (a_State == TelephonyManager.DATA_SUSPENDED) {
				if (AppConfig.DEBUG) {
					Log.v("VODAFONEBACKUP_SRV",
							"MyPhoneStateListener.onDataConnectionStateChanged DATA_SUSPENDED"); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty number or when no contact access exists; otherwise it
	 * strips the prefix with PhoneNumberTools and looks up the rest.
	 */
	private ContactHandle retrieveContactHandle(String a_strInCommingNuber) {

		ContactHandle oRet = null;
		if ((a_strInCommingNuber != null) && (a_strInCommingNuber.length() > 0)
				&& (getContactAccess() != null)) {
			// do resolution of the phone number
			String strPhoneNumber = PhoneNumberTools
					.removePrefix(a_strInCommingNuber);

			oRet = getContactAccess().getContactHandleWithPhoneNoPrefix(
					strPhoneNumber);
		}
		return oRet;
	}

	private ContactAccess mContactAccess;

	/**
	 * Built on first lookup because it needs mContext from onCreate, then reused; if the factory
	 * returns null, each later lookup tries again and resolves nothing.
	 */
	private ContactAccess getContactAccess() {
		if (mContactAccess == null) {
			mContactAccess = ContactAccessFactory.create(mContext);
		}
		return mContactAccess;
	}

	/**
	 * Passes its name and the outer manager to ShareObject and works directly on the outer
	 * manager's lists.
	 */
	private class PhoneCallShareObject extends ShareObject implements
			IPhoneCallEventRegister {

		public PhoneCallShareObject(String a_Name, Object a_Object) {
			super(a_Name, a_Object);
		}

		// data connection
		public void registerDataConnectionEventListener(
				IPhoneCallDataConnectionEventListener aPhoneCallDataConnectionEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV",
						TAG + "registerDataConnectionEventListener"); //$NON-NLS-1$
			}

			// A null listener is refused with an error log; duplicates are not checked, so a
			// listener registered twice gets each event twice.
			if (aPhoneCallDataConnectionEventListener != null) {
				if (aPhoneCallDataConnectionEventListener != null) {
					if (!mPhoneCallDataConnectionEventListenerList
							.add(aPhoneCallDataConnectionEventListener)) {
						Log.e("VODAFONEBACKUP_SRV",
								TAG
										+ "registerDataConnectionEventListener FAILED to add event listener"); //$NON-NLS-1$
					}
				} else {
					Log.e("VODAFONEBACKUP_SRV",
							TAG
									+ "registerDataConnectionEventListener FAILED listener null"); //$NON-NLS-1$
				}
			} else {
				Log.e("VODAFONEBACKUP_SRV", TAG
						+ "registerDataConnectionEventListener FAILED List null"); //$NON-NLS-1$
			}
		}

		public void unregisterDataConnectionEventListener(
				IPhoneCallDataConnectionEventListener aPhoneCallDataConnectionEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV",
						TAG + "unregisterDataConnectionEventListener"); //$NON-NLS-1$
			}
			if (mPhoneCallDataConnectionEventListenerList != null) {
				if (aPhoneCallDataConnectionEventListener != null) {
					if (!mPhoneCallDataConnectionEventListenerList
							.remove(aPhoneCallDataConnectionEventListener)) {
						Log.e("VODAFONEBACKUP_SRV",
								TAG
										+ "unregisterDataConnectionEventListener FAILED to remove event listener"); //$NON-NLS-1$
					}
				} else {
					// A null argument empties the whole list instead of being ignored.
					mPhoneCallDataConnectionEventListenerList.clear();
				}
			} else {
				Log.e("VODAFONEBACKUP_SRV",
						TAG
								+ "unregisterDataConnectionEventListener FAILED List null"); //$NON-NLS-1$
			}
		}

		public void registerCallStateEventListener(
				IPhoneCallStateEventListener aPhoneCallStateEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV",
						TAG + "registerCallStateEventListener"); //$NON-NLS-1$
			}

			// Same rules as the data-connection register: null refused, duplicates allowed.
			if (aPhoneCallStateEventListener != null) {
				if (aPhoneCallStateEventListener != null) {
					if (!mPhoneCallStateEventListenerList
							.add(aPhoneCallStateEventListener)) {
						Log.e("VODAFONEBACKUP_SRV",
								TAG
										+ "registerCallStateEventListener FAILED to add event listener"); //$NON-NLS-1$
					}
				} else {
					Log.e("VODAFONEBACKUP_SRV",
							TAG
									+ "registerCallStateEventListener FAILED listener null"); //$NON-NLS-1$
				}
			} else {
				Log.e("VODAFONEBACKUP_SRV", TAG
						+ "registerCallStateEventListener FAILED List null"); //$NON-NLS-1$
			}
		}

		public void unregisterCallStateEventListener(
				IPhoneCallStateEventListener aPhoneCallStateEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV",
						TAG + "unregisterCallStateEventListener"); //$NON-NLS-1$
			}
			if (mPhoneCallStateEventListenerList != null) {
				if (aPhoneCallStateEventListener != null) {
					if (!mPhoneCallStateEventListenerList
							.remove(aPhoneCallStateEventListener)) {
						Log.e("VODAFONEBACKUP_SRV",
								TAG
										+ "unregisterCallStateEventListener FAILED to remove event listener"); //$NON-NLS-1$
					}
				} else {
					// A null argument empties the whole list instead of being ignored.
					mPhoneCallStateEventListenerList.clear();
				}
			} else {
				Log.e("VODAFONEBACKUP_SRV",
						TAG
								+ "unregisterCallStateEventListener FAILED List null"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns the wrapper built in the constructor, so it is available before onCreate runs.
	 */
	@Override
	public ShareObject getShareObject() {
		return mPhoneCallShareObject;
	}

	/**
	 * Contact of the call in progress, written by the ringing callback and the outgoing receiver
	 * and read by off-hook and idle; idle does not clear it, so it stays until the next call
	 * overwrites it.
	 */
	private ContactHandle mContactHandle;

	/**
	 * Same life as mContactHandle: set by ringing or the outgoing receiver, kept after hangup.
	 */
	private String mCurrentPhoneNumber;

	/**
	 * Created and registered by open, unregistered and dropped by close.
	 */
	private PhoneCallObserver mPhoneCallObserver;

	/**
	 * Receives the outgoing-call broadcast before the call-state listener sees off-hook, storing
	 * the dialed number for that later event.
	 */
	public class PhoneCallObserver extends BroadcastReceiver {
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			final Intent oItent = a_Intent;
			final String action = a_Intent.getAction();
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "PhoneCallObserver onReceive action " + action); //$NON-NLS-1$
			}
			// mbIncomingCall, mCurrentPhoneNumber and mContactHandle are written here, on the same
			// thread as the telephony listener. Only the listener callbacks run on a new thread per
			// broadcast, with copies of the number and contact.
			if (action.equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
				// Reset so the following off-hook reports outgoingCallAccepted instead of
				// incomingCallAccepted.
				mbIncomingCall = false;

				// Without the number extra, the previous call's number and contact stay in place
				// and no listener is told below.
				if (oItent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
					mCurrentPhoneNumber = oItent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					mContactHandle = retrieveContactHandle(mCurrentPhoneNumber);
				}
			}
			// If a ringing event overwrites the fields before the worker runs, newOutgoingCall
			// still gets the dialed number and its contact.
			final String strPhoneNumber = mCurrentPhoneNumber;
			final ContactHandle oContactHandle = mContactHandle;
			// A new thread starts for every broadcast, so newOutgoingCall runs off the receiving
			// thread and may reach listeners after later call-state callbacks.
			final Thread thread = new Thread() {
				public void run() {
					if (action.equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP", TAG + "PhoneCallObserver ACTION_NEW_OUTGOING_CALL "); //$NON-NLS-1$
						}
						
						// Repeats the extra check above, so listeners are told only when this
						// broadcast carried a number.
						if (oItent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {

							if (AppConfig.DEBUG) {
								Log.d("VODAFONEBACKUP", TAG //$NON-NLS-1$	
										+ "RCSVideoCallObserver ACTION_NEW_OUTGOING_CALL phoneNumber " //$NON-NLS-1$
										+ strPhoneNumber);
							}

							if (mPhoneCallStateEventListenerList != null) {
								for (IPhoneCallStateEventListener aPhoneCallStateEventListener : mPhoneCallStateEventListenerList) {
									aPhoneCallStateEventListener.newOutgoingCall(strPhoneNumber,
											oContactHandle);
								}
							}
						
						}
					}
				}
			};
			thread.start();
		}
	}
}
