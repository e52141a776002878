package com.dalvato.service.devices;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.IXmlEvent;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * To parse XML configuration file.
 */
public abstract class AbstractParserConfig implements IXmlEvent {

	/** The TAG for debug. */
	private static final String TAG = "AbstractParserConfig - ";

	/** The parser for XML file. */
	protected XmlResourceParser _parser;

	/** Application context. */
	protected Context _context;

	/** The XML file to load and parse. */
	protected String _xmlFile;

	/**
	 * Constructor to init parser.
	 * 
	 * @param a_context
	 *            The application context
	 * @param a_xmlFile
	 *            The XML file to parse
	 */
	protected AbstractParserConfig(Context a_context, String a_xmlFile) {
		_context = a_context;
		_xmlFile = a_xmlFile;
	}

	/**
	 * Load and parse configuration file.
	 */
	public void loadAndParse() {

		// A null or empty name returns early, leaving _parser unset and firing no callbacks.
		if (TextUtils.isEmpty(_xmlFile)) {
			if (AppConfig.DEBUG) {
				Log.e("VODAFONEBACKUP", TAG + "loadAndParse a_XmlRessourceName EMPTY");
			}

			return;
		}

		try {

			// The file is opened from the assets as compiled XML, so a missing asset ends in an
			// early return.
			_parser = _context.getAssets().openXmlResourceParser(_xmlFile);

		}
		catch (IOException xException) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP", TAG + "loadAndParse - " + _xmlFile + " not found");
			}

			return;
		}

		if (_parser != null) {

			// Begin parsing
			try {
				// Events are handed out in document order, with each startElement paired to an
				// endElement for the same tag name.
				int eventType = _parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						// Nothing to do
					}
					else if (eventType == XmlPullParser.START_TAG) {

						// Stores attributes in a table
						HashMap<String, String> tableAttributes = new HashMap<String, String>();

						for (int i = 0; i < _parser.getAttributeCount(); i++) {
							// Attributes are keyed by name, so a repeated name keeps only its last
							// value.
							tableAttributes.put(_parser.getAttributeName(i), _parser.getAttributeValue(i));
						}

						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP_SRV", "<" + _parser.getName() + " " + tableAttributes + " >");
						}

						startElement(_parser.getName(), tableAttributes);
					}
					else if (eventType == XmlPullParser.END_TAG) {

						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP_SRV", "</" + _parser.getName() + ">");
						}

						endElement(_parser.getName());
					}

					// Next event type
					eventType = _parser.next();
				}

			}
			catch (IOException xException) {
				if (AppConfig.DEBUG) {
					Log.e("VODAFONEBACKUP", TAG + "loadAndParse", xException);
				}
			}
			catch (XmlPullParserException xException) {
				if (AppConfig.DEBUG) {
					Log.e("VODAFONEBACKUP", TAG + "loadAndParse", xException);
				}
			}
		}
	}

}
