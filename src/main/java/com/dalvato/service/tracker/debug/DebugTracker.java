/*
 * Implements the tracker contract by only writing each call and its arguments to the debug log
 * when AppConfig.DEBUG is set. No event is stored or sent anywhere.
 */
package com.dalvato.service.tracker.debug;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.ITracker;

import java.util.Map;

public class DebugTracker implements ITracker {

	private static final String TAG = "DebugTracker - ";
	
	@Override
	public boolean dispatch() {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "dispatch()");
		return true;
	}

	@Override
	public void event(String category, String action, String label, int value) {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "event : " + category + ", " + action + ", " + label + ", " + value);
	}

	@Override
	public void pageView(String url) {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "pageView : " + url);
	}

	@Override
	public void start(Object context) {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "start()");
	}

	@Override
	public void stop() {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "stop()");
	}

	@Override
	public boolean setParam(Map aConfigParams) {
		return true;
	}

}
