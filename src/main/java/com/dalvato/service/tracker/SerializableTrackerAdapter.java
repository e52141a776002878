/*
 * Buffers tracked events in an in-memory queue and persists the queue as a serialized array in a
 * private app file named after the concrete subclass. start stores the Context, creates the queue
 * and reloads saved events, and stop saves them again. Saving happens only when serialAt is above
 * SERIAL_NEVER, and SERIAL_AT_ALL_TRACK also saves after each added event. bufferMaxSize and
 * replaceOldData decide what a full queue does.
 */
package com.dalvato.service.tracker;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Tracker base that buffers events and serializes the buffer
 * to a private file named after the concrete class.
 */
public abstract class SerializableTrackerAdapter implements ITracker {
	private static final String TAG = "SerializableTracker - ";

	public static final int SERIAL_NEVER = 0;
	public static final int SERIAL_AT_FAILED_DISPATCH = 1;
	public static final int SERIAL_AT_ALL_TRACK = 2;
	
	protected Context mContext = null;
	/**
	 * When the queue is full, true evicts the oldest event to make room; false rejects the new
	 * one.
	 */
	protected boolean replaceOldData = true;
	protected int serialAt = SERIAL_NEVER;
	/**
	 * Capacity is checked with == in addEventWrapper, so the queue counts as full only when its
	 * size equals this value.
	 */
	protected int bufferMaxSize = 0;
	
	private String fileName = null;
	
	private LinkedList<EventWrapper> lBuffer;

	@Override
	public void start(Object a_Param) {
		mContext = (Context) a_Param;
		lBuffer = new LinkedList<EventWrapper>();
		// load appends through addEventWrapper, so the queue must exist before it runs, and
		// reloaded events obey the capacity rules.
		load();
	}

	@Override
	public void stop() {
		save();
	}

	/**
	 * Overwrites the file with a snapshot array of the queue. Returns true only if the write
	 * completed, and false when there is no Context, serialAt is SERIAL_NEVER or an I/O error
	 * occurs.
	 */
	public boolean save() {
		boolean b = false;
		if (mContext != null) {
			if (serialAt > SERIAL_NEVER) {
				try {
					FileOutputStream os = mContext.openFileOutput(getFileName(), Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(os);
					oos.writeObject(lBuffer.toArray(new EventWrapper[]{}));
					oos.close();
					b = true;
				} catch (FileNotFoundException e) {
					Log.e("VODAFONEBACKUP", TAG+"serialize", e);
				} catch (IOException e) {
					Log.e("VODAFONEBACKUP", TAG+"serialize", e);
				}
			}
		}
		return b;
	}

	@SuppressWarnings("unchecked")
	public boolean load() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG+"load");
		}
		
		if (mContext != null) {
			try {
				FileInputStream fis = mContext.openFileInput(getFileName());
				ObjectInputStream ois = new ObjectInputStream(fis);
				EventWrapper[] ev = null;
				try {
					ev = (EventWrapper[]) ois.readObject();
					if (ev!=null)
					{
						for (int i=0; i<ev.length; i++)
						{
							addEventWrapper(ev[i]);
						}
					}
				} catch (ClassNotFoundException e) {
					Log.e("VODAFONEBACKUP", TAG+"deserialize", e);
					return false;
				}
				ois.close();
			} catch (FileNotFoundException e) {
				if (AppConfig.DEBUG) {
					Log.w("VODAFONEBACKUP", TAG+e.getLocalizedMessage());
				}
				return false;
			} catch (IOException e) {
				Log.e("VODAFONEBACKUP", TAG+"deserialize", e);
				return false;
			}
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG+"loaded : "+lBuffer.size());
			}
			return true;
		}
		return false;
	}

	public void clear() {
		lBuffer.clear();
		save();
	}
	
	/**
	 * add EventWrapper
	 * @param eWrapper
	 * @return true if the buffer is full and the event is dropped
	 */
	protected boolean addEventWrapper(EventWrapper eWrapper) {
		// Example with bufferMaxSize 3: the queue [a,b,c] plus d becomes [b,c,d] when
		// replaceOldData is true; otherwise d is dropped and true is returned.
		if (lBuffer.size() == bufferMaxSize) {
			if (!replaceOldData) {
				return true;
			}
			lBuffer.poll();
		}
		lBuffer.add(eWrapper);
		
		if (serialAt == SERIAL_AT_ALL_TRACK){
			save();
		}
		return false;
	}
	
	protected EventWrapper getOldest() {
		EventWrapper ret = null;
		try {
			// poll returns null on an empty queue, so callers get null when nothing is buffered.
			ret = lBuffer.poll();
		} catch (NoSuchElementException e) {}
		return ret;
	}
	
	private String getFileName() {
		if (fileName == null) {
			// The file name depends on the concrete class, so each subclass keeps its own file.
			fileName = this.getClass().getCanonicalName();
		}
		return fileName;
	}
	
	/**
	 * the EventWrapper class
	 */
	public static class EventWrapper implements Serializable {
		private static final long serialVersionUID = 6949121322452299534L;
		
		public boolean pageOnly;
		public String category;
		public String action;
		public String label;
		public int value;
		
		@Override
		public String toString() {
			return label;
		}
	}
}
