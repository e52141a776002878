/*
 * Builds the list of ITracker instances from configuration. For each entry, its map names a class
 * under "valueclass", which is loaded by reflection, created through its no-argument constructor
 * and kept only if setParam accepts the map. When AppConfig.DEBUG is set, a DebugTracker is added
 * first. The list is static, so each constructor call replaces the list seen by every instance.
 */
package com.dalvato.service.tracker;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.debug.DebugTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * <p><b>TrackerFactory</b></p>
 */
public class TrackerFactory {

	private static final String TAG = "TrackerFactory - ";
	
	public static final String KEY_PREFIX = "Key_";
	public static final String TRACKER_PREFIX = "Tracker_";
	
	protected static ArrayList trackers;
	
	public TrackerFactory() {
		super();
		trackers = new ArrayList();
		if (AppConfig.DEBUG) {
			trackers.add(new DebugTracker());
		}
	}
	
	public ArrayList getTrackers() {
		return trackers;
	}
	
	/**
	 * init all Trackers needed
	 * @param aConfigParams map of tracker parameter maps; each one names the
	 *                      tracker class under "valueclass" and is passed to
	 *                      the tracker's setParam
	 */
	public void init(Map aConfigParams) {
		// A null or empty map leaves only the debug tracker, if any.
		if (aConfigParams != null && !aConfigParams.isEmpty()) {
			
			for (Iterator iterator = aConfigParams.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				Map value = (Map) aConfigParams.get(key);
				
				String trackerType = (String)value.get("valueclass");
				if (trackerType != null) {
					// try to create the tracker
					Class aRoutineClass = null;
					// An unknown class name is logged and that entry is skipped; other entries
					// still load.
					try {
						aRoutineClass = Class.forName(trackerType);
					} catch (ClassNotFoundException e) {
						Log.e("VODAFONEBACKUP_SRV", TAG, e);
					}
					ITracker t = null;
					if (aRoutineClass != null) {
						try {
							t = (ITracker)aRoutineClass.newInstance();
						} catch (IllegalAccessException e) {
							Log.e("VODAFONEBACKUP_SRV", TAG, e);
						} catch (InstantiationException e) {
							Log.e("VODAFONEBACKUP_SRV", TAG, e);
						}
						
						if (t != null) {
							// A false result means the tracker rejected the map, so it is left
							// out.
							if (t.setParam(value)) {
								trackers.add(t);
							} else {
								if (AppConfig.DEBUG) {
									Log.w("VODAFONEBACKUP_SRV", TAG+"SKIP - a parameter is missing for " + key);
								}
							}
						}
					}
				}
			}
		}
	}

}
