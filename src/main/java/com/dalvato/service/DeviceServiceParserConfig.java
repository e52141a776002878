/*
 * Walks an XML resource with a pull parser and feeds the service configuration to the inherited
 * startElement and endElement callbacks. Only elements nested inside a services element are
 * forwarded. The services tags themselves just switch that state on and off, and elements outside
 * them are skipped.
 */
package com.dalvato.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceServiceParserConfig extends ServiceParserConfig {
	/**
	 * The argument must be an Android Resources object. A null one leaves the configuration
	 * unparsed. A read or parse error is logged and ends the walk, keeping whatever was forwarded
	 * so far.
	 */
	public void loadAndParse(final Object resource) {
		final Resources ressources = (Resources)resource;
		if (ressources != null) {
			final XmlResourceParser parser = ressources.getXml(R.xml.servicefactory);
			try {
				boolean isServices = false;
				HashMap<String, String> attributes = null;
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (parser.getName().equalsIgnoreCase("services")) {
							isServices = true;
						} else if (isServices) {
							// A fresh map for each element holds all its attributes by name, so a
							// callback can keep it without later elements overwriting it.
							attributes = new HashMap<String, String>();
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
							}
							if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "<" + parser.getName() + " " + attributes + " >");
							startElement(parser.getName(), attributes);
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equalsIgnoreCase("services")) {
							isServices = false;
						} else if (isServices) {
							if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "</" + parser.getName() + ">");
							endElement(parser.getName());
						} 
						break;
					}
					event = parser.next();
				}
			} catch (IOException ex) {
				Log.e("VODAFONEBACKUP", "SyncConfig", ex);
			} catch (XmlPullParserException ex) {
				Log.e("VODAFONEBACKUP", "SyncConfig", ex);
			}
		}
	}
}
