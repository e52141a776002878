/*
 * Hosts a set of pluggable components inside one Android service, started by named broadcast
 * commands and bound by name. onCreate registers a receiver for two private command actions and
 * opens a ServiceFactory that is given this instance. The static startService and startAllServices
 * helpers only broadcast those commands, so they reach components only while an instance of this
 * service is running. CmdsReceiver hands each command to a background thread, asks the factory to
 * start one named component or all of them, then broadcasts a started notice. Each component
 * receives its parameters as a Bundle extra read back from the intent that triggered it.
 */
package com.dalvato.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.LowPriorityThread;

import java.util.List;

public class DeviceService extends Service implements IServiceManager {
	/**
	 * Public notices this service broadcasts about its own lifecycle and about components it has
	 * started.
	 */
	public static final String ACTION_ALL_MANAGERS_STARTED = "com.dalvato.app.service.vodafoneaddressbookbackup.allmanagers.started";
	public static final String ACTION_MANAGER_STARTED = "com.dalvato.app.service.vodafoneaddressbookbackup.manager.started";
	public static final String ACTION_SERVICE_STARTED = "com.dalvato.app.service.vodafoneaddressbookbackup.service.started";
	public static final String ACTION_SERVICE_STOPPED = "com.dalvato.app.service.vodafoneaddressbookbackup.service.stopped";
	public static final String ACTION_YES_SERVICE_STARTED = "com.dalvato.app.service.vodafoneaddressbookbackup.yes.service.started";

	private static final String TAG = "DeviceService - ";
	
	/**
	 * The prefix uses DeviceService.class rather than getClass(), so subclasses listen for the
	 * same command actions as the base class.
	 */
	private static final String ACTION_PREFIX = DeviceService.class.getName() + ".vodafoneaddressbookbackup.";
	private static final String ACTION_START_SERVICE = ACTION_PREFIX + "ACTION_START_SERVICE";
	private static final String ACTION_START_ALL_SERVICES = ACTION_PREFIX + "ACTION_START_ALL_SERVICES";
	/**
	 * Extra keys shared by command broadcasts and bind intents: the component name selects the
	 * component, and the param key carries its start Bundle.
	 */
	private static final String EXTRA_SERVICE_NAME = "serviceName";
	private static final String EXTRA_SERVICE_PARAM = "serviceParam";

	//------------------------------------------------------------------------------------------------------------------
	//Attributes
	//------------------------------------------------------------------------------------------------------------------
	private CmdsReceiver mCmdsReceiver;
	private ServiceFactory _ServiceFactory;
	private Handler _Handler = new Handler();

	public class CmdsReceiver extends BroadcastReceiver {
		/**
		 * Set and cleared on the worker thread, so a start-all that arrives while another is still
		 * running is logged and dropped, not queued.
		 */
		private boolean mIsStartingAllServices = false;

		/**
		 * onReceive runs on the main thread, so the factory work moves to a LowPriorityThread to
		 * keep component startup from blocking it.
		 */
		public void onReceive( final Context a_Context, final Intent a_Intent ) {
			new LowPriorityThread() {
				@Override
				public void run() {
					if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_SERVICE)) {
						final String serviceName = a_Intent.getStringExtra(EXTRA_SERVICE_NAME);
						// ACTION_MANAGER_STARTED is sent only when the factory reports success,
						// and it carries the component name back to listeners.
						if (_ServiceFactory.startComponent(a_Intent, serviceName)) {
							sendBroadcast(new Intent(ACTION_MANAGER_STARTED)
							.putExtra(EXTRA_SERVICE_NAME, serviceName));
						}
					} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_ALL_SERVICES)) {
						if (!(mIsStartingAllServices)) {
							mIsStartingAllServices = true;
							_ServiceFactory.startAllComponent(a_Intent);
							// The all-started notice goes out only after startAllComponent has
							// returned.
							sendBroadcast(new Intent(ACTION_ALL_MANAGERS_STARTED));
							mIsStartingAllServices = false;
						} else {
							Log.e("VODAFONEBACKUP_SRV", TAG + "managers are already being started");
						}
					}
				}
			}.start();
		}
	}
	
    //------------------------------------------------------------------------------------------------------------------
    //Receiver Management
    //------------------------------------------------------------------------------------------------------------------
    private void registerReceiver(){
    	if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "registerReceiver, " + ACTION_START_SERVICE);
        IntentFilter interFilterReceiver = new IntentFilter(ACTION_START_SERVICE);
        interFilterReceiver.addAction(ACTION_START_ALL_SERVICES);
		// The same receiver object is reused, because unregisterReceiver must be given the
		// instance that was registered.
		if(mCmdsReceiver == null) {
			mCmdsReceiver = new CmdsReceiver();
		}
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. Older
        // versions instead require the sender to hold AppConfig.PERMISSION_BROADCAST, and the null
        // scheduler delivers on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCmdsReceiver, interFilterReceiver, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCmdsReceiver, interFilterReceiver, AppConfig.PERMISSION_BROADCAST, null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //Receiver Management
    //------------------------------------------------------------------------------------------------------------------
    private void unregisterReceiver(){
        unregisterReceiver(mCmdsReceiver);
    }

    /**
     * Fire-and-forget: nothing reports whether a running service received the command.
     */
    public static void startAllServices(final Context a_Context) {
    	a_Context.sendBroadcast(new Intent(ACTION_START_ALL_SERVICES));
    }

    /**
     * a_Params travels under EXTRA_SERVICE_PARAM and is later handed to the component by
     * getBundleExtra.
     */
    public static void startService(final Context a_Context, final String a_ServiceName, final Bundle a_Params) {
    	final Intent i = new Intent(ACTION_START_SERVICE).putExtra(EXTRA_SERVICE_NAME, a_ServiceName)
    	.putExtra(EXTRA_SERVICE_PARAM, a_Params);
    	a_Context.sendBroadcast(i);
    }

    /**
     * Needs a public no-argument constructor on the named class. A failed lookup or instantiation
     * returns null and is logged only in debug builds.
     */
    public static IDatabaseProviderComponent newDatabaseProviderComponent(final String a_Class) {
    	try {
    		final Class<?> clazz = Class.forName(a_Class);
    		return (IDatabaseProviderComponent)clazz.newInstance();
    	} catch (IllegalAccessException ex) {
    		if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP", TAG+"IllegalAccessException : ", ex);
    	} catch (InstantiationException ex) {
    		if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP", TAG+"InstantiationException : ", ex);
    	} catch (ClassNotFoundException ex) {
    		if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP", TAG+"ClassNotFoundException : ", ex);
    	}
    	return null;
    }
    
    /**
     * Same reflective pattern as newDatabaseProviderComponent, but for database components.
     */
    public static IDatabaseComponent newDatabaseComponent(final String a_Class) {
    	try {
    		final Class<?> clazz = Class.forName(a_Class);
    		return (IDatabaseComponent)clazz.newInstance();
    	} catch (IllegalAccessException ex) {
    		if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP", TAG+"IllegalAccessException : ", ex);
    	} catch (InstantiationException ex) {
    		if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP", TAG+"InstantiationException : ", ex);
    	} catch (ClassNotFoundException ex) {
    		if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP", TAG+"ClassNotFoundException : ", ex);
    	}
    	return null;
    }
    
    //------------------------------------------------------------------------------------------------------------------
    //Service Management
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStart(final Intent a_Intent, final int a_StartId) {
        // The legacy start callback and onStartCommand both end in handleCommand, so the notice is
        // sent whichever one the platform calls.
        handleCommand(a_Intent);
    }
    
    @Override
    public int onStartCommand(final Intent a_Intent, final int a_Flags, final int a_StartId) {
    	handleCommand(a_Intent);
    	// START_STICKY lets the system recreate the service after it is killed, possibly with a
    	// null intent; handleCommand ignores the intent, so that case is harmless.
    	return START_STICKY;
    }
    
    public IBinder onBind(final Intent a_Intent) {
    	if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onBind, intent = " + a_Intent);
    	// The component is chosen by the name extra that bindService puts on the intent, and the
    	// factory's result is cast to IBinder.
    	return (IBinder)_ServiceFactory.onBind(a_Intent, a_Intent.getStringExtra(EXTRA_SERVICE_NAME));
	}

	/**
	 * Runs component.onStart on the calling thread, unlike startComponent, which defers it to the
	 * main thread.
	 */
	public void onStartComponent(final Object a_Intent, final IServiceComponent a_Component) {
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "start component " + a_Component.getClass().getName());
		a_Component.onStart(getBundleExtra((Intent)a_Intent, EXTRA_SERVICE_PARAM));
	}
	
	/**
	 * Returns null when the intent is null or has no Bundle under a_Name, so components must
	 * accept a null start Bundle.
	 */
	private Bundle getBundleExtra(final Intent a_Intent, final String a_Name) {
		Bundle bundle = null;
		if (a_Intent != null) {
			Intent intent = a_Intent;
			if (intent != null)
				bundle = intent.getBundleExtra(a_Name);
		}
		return bundle;
	}

	/**
	 * The explicit intent targets the given subclass, and BIND_AUTO_CREATE creates the service,
	 * and so runs onCreate, if it is not already running.
	 */
	public static boolean bindService(final Context a_Context, final Class<? extends DeviceService> specificServiveFactory 
			, final String a_ServiceName, final ServiceConnection conn) {
        final Intent i = new Intent(a_Context, specificServiveFactory)
        .putExtra(EXTRA_SERVICE_NAME, a_ServiceName);
    	return a_Context.bindService(i, conn, Context.BIND_AUTO_CREATE);
    }

	public void onCreate() {
		super.onCreate();

		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate");

		registerReceiver();

		_ServiceFactory = new ServiceFactory(this);
		// If the factory cannot open, the service stops itself, and the platform then calls
		// onDestroy.
		if (!_ServiceFactory.open(getContext())) {
			stopSelf();
		}
	}

	public void onDestroy() {
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onDestroy");

		// Unregistering first stops new start commands from arriving while the factory is being
		// closed.
		unregisterReceiver();

		_ServiceFactory.close();
		//Broadcast of information
		sendBroadcast(new Intent(ACTION_SERVICE_STOPPED));
		super.onDestroy();
	}
	
	//------------------------------------------------------------------------------------------------------------------
	//Operations
	//------------------------------------------------------------------------------------------------------------------
	private void handleCommand(final Intent a_Intent) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "handleCommand, service started");
		// Sent for every start request, including repeat starts of an already running service.
		sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
	}
	
	public void debug(final String a_Text) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + a_Text);
	}

	/**
	 * Warnings and debug text are logged only in debug builds, while error below always logs.
	 */
	public void warning(final String a_Text) {
		if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP_SRV", TAG + a_Text);
	}

	public void error(final String a_Text) {
		Log.e("VODAFONEBACKUP_SRV", TAG + a_Text);
	}
	
	public void startComponent(final Object a_Intent
			, final IServiceComponent component) {
		// _Handler was created on the thread that built the service, normally the main looper, so
		// component.onStart runs there asynchronously.
		_Handler.post(new Runnable() {
			public void run() {
				component.onStart(getBundleExtra((Intent)a_Intent, EXTRA_SERVICE_PARAM));
			}
		});
	}

	public Context getContext() {
		return this;
	}

	public List<ServiceParserConfig.TServiceComponentClass> loadConfig() {
		// Parses the configuration from the app resources on every call and returns the component
		// classes it lists.
		final DeviceServiceParserConfig parserConfig = new DeviceServiceParserConfig();
		parserConfig.loadAndParse(getResources());
		return parserConfig.getServiceComponents();
	}

}
