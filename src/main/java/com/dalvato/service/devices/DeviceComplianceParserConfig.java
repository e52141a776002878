/*
 * Reads resolution elements from an XML compliance file into a list of width and height pairs,
 * then checks whether the running display matches any of them. The base class drives parsing
 * through the startElement and endElement callbacks. startElement creates the pending entry and
 * endElement appends it, so the two share _currentComponent and must come in that pairing.
 * isCompliant is meaningful only once parsing has filled the list, and an empty list counts every
 * device as compliant.
 */
package com.dalvato.service.devices;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parser class for compliance configuration file.
 */
public class DeviceComplianceParserConfig extends AbstractParserConfig {

	/***************************************************************************
	 * Types
	 **************************************************************************/

	public static class TResolutionClass {
		/**
		 * Compared exactly with the default display's width. It stays 0 when the resolution
		 * element has no width attribute.
		 */
		public int _width;
		public int _height;
	}

	/***************************************************************************
	 * Constants
	 **************************************************************************/

	protected static final int TAG_UNKNOWN = 0;
	protected static final int TAG_RESOLUTION = 1;

	/**
	 * Handed to the base class constructor as the file to parse.
	 */
	private static final String XML_FILE = "res/xml/device_compliance.xml";
	private static final String TAG = "ComplianceParserConfig - ";
	/***************************************************************************
	 * Members
	 **************************************************************************/

	protected int _currentTag;
	/**
	 * Entry being built between the start and end of one resolution element, and null outside one.
	 */
	protected TResolutionClass _currentComponent;
	/**
	 * Filled in document order by endElement. Duplicate entries are kept.
	 */
	protected ArrayList<TResolutionClass> _resolutions;

	/***************************************************************************
	 * Public methods
	 **************************************************************************/

	/**
	 * Constructor.
	 */
	public DeviceComplianceParserConfig(final Context a_context) {
		super(a_context, XML_FILE);
		_resolutions = new ArrayList<TResolutionClass>();
	}

	/**
	 * Getter for the resolution list.
	 * 
	 * @return Resolution list.
	 */
	@SuppressWarnings("rawtypes")
	public List getResolutions() {
		return _resolutions;
	}

	/**
	 * Determines if the current device is compliant with the criteria specified
	 * in the compliance file.
	 * 
	 * @return true if this device is compliant. False otherwise.
	 */
	public boolean isCompliant(final Context a_context) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "isCompliant");
		}
		boolean bIsCompliant = false;

		// No resolutions declared means no restriction, so the else branch returns true.
		if (_resolutions != null && _resolutions.size() > 0) {
			// Retrieving application resolution
			WindowManager wm = (WindowManager) a_context.getSystemService(Context.WINDOW_SERVICE);
			// Width and height must both match one entry exactly, so an entry of 480x800 does not
			// match a display reporting 800x480.
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "isCompliant: device resolution is " + width + "x" + height);
			}

			// Iterating our resolution list
			Iterator it = _resolutions.iterator();
			// Stops at the first matching entry, since bIsCompliant then ends the loop.
			while (!bIsCompliant && it.hasNext()) {
				TResolutionClass resolution = (TResolutionClass) it.next();
				if (resolution._width == width && resolution._height == height) {
					bIsCompliant = true;
				}
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "isCompliant: defaulting to TRUE.");
			}

			// Resolution is not defined
			bIsCompliant = true;
		}

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "isCompliant: result = " + bIsCompliant);
		}

		return bIsCompliant;
	}

	/***************************************************************************
	 * Inherited methods
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public void startElement(final String a_Name, final Map a_Attributes) {
		// Element names are matched case-insensitively. A missing attribute leaves that field at
		// 0, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
		if (a_Name.equalsIgnoreCase("resolution")) {
			_currentTag = TAG_RESOLUTION;
			_currentComponent = new TResolutionClass();

			if (a_Attributes.containsKey("width")) {
				_currentComponent._width = Integer.parseInt((String) a_Attributes.get("width"));
			}

			if (a_Attributes.containsKey("height")) {
				_currentComponent._height = Integer.parseInt((String) a_Attributes.get("height"));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void endElement(final String a_Name) {
		if (a_Name.equalsIgnoreCase("resolution")) {
			// The entry is appended only when its element closes, and the field is cleared so data
			// from one resolution cannot carry into the next.
			_resolutions.add(_currentComponent);
			_currentTag = TAG_UNKNOWN;
			_currentComponent = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dataElement(final String a_Data) {
	}
}
