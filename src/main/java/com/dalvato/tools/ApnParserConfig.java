/*
 * Loads a list of APN entries from an XML asset and uses it to correct the device's current APN.
 * loadAndParse walks the pull-parser events, building one Apn per apn element from its name, proxy
 * and port attributes. checkAndSetValidApn compares the device's current APN against that list via
 * match. If the name is unknown or the proxy or port differ, it selects the first listed entry and
 * may block while the network reconnects. loadAndParse has to run first; with an empty list the
 * check does nothing.
 */
package com.dalvato.tools;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse resource file apns_list.xml to manage ApnParserConfig components.
 */
public class ApnParserConfig {

  private static final String
    TAG = ApnParserConfig.class.getSimpleName() + " - ";

  /**
   * The list if apn.
   */
  protected List<Apn> _apn = new ArrayList<Apn>();

  /**
   * The current apn component.
   */
  protected Apn _currentApnComponent;

  /**
   * Loads and parses res/xml/apns_list.xml.
   */
  public void loadAndParse(Context a_Context) {
    XmlResourceParser xml;
    try {
      // A missing asset is logged only in debug builds and the list stays as it was, so on a fresh
      // instance isEmpty then reports true.
      xml = a_Context.getAssets().openXmlResourceParser("res/xml/apns_list.xml");
    }
    catch (IOException e1) {
      if (AppConfig.DEBUG) {
        Log.d("VODAFONEBACKUP_SRV", TAG + "loadAndParse - res/xml/apns_list.xml not found");
      }
      return;
    }
    try {
      int eventType;
      eventType = xml.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.START_TAG:
          // Tag and attribute names are matched ignoring case; attributes other than name, proxy
          // and port are skipped.
          if (xml.getName().equalsIgnoreCase("apn")) {
            _currentApnComponent = new Apn(a_Context);
            for(int i = 0; i < xml.getAttributeCount(); i++) {
              String paramName = xml.getAttributeName(i);
              if (paramName.equalsIgnoreCase("name")) {
                _currentApnComponent.mName = xml.getAttributeValue(i);
                // The name attribute fills both mName and mApn, and match compares on mApn.
                _currentApnComponent.mApn = _currentApnComponent.mName;
              }
              else if(paramName.equalsIgnoreCase("proxy")) {
                _currentApnComponent.mProxy = xml.getAttributeValue(i);
              }
              else if(paramName.equalsIgnoreCase("port")) {
                _currentApnComponent.mPort = xml.getAttributeValue(i);
              }
            }
          }
          break;
        case XmlPullParser.END_TAG:
          if (xml.getName().equalsIgnoreCase("apn")) {
            // An entry is added only when its closing tag arrives; the list is never cleared here,
            // so a second call appends the same entries again.
            _apn.add(_currentApnComponent);
            _currentApnComponent = null;
          }
          break;
        }
        eventType = xml.next();
      }
    }
    catch (IOException e) {
      // On a parse error, entries already closed stay in the list and the rest are dropped.
      Log.e("VODAFONEBACKUP", "SyncConfig", e);
    }
    catch (XmlPullParserException e) {
      Log.e("VODAFONEBACKUP", "SyncConfig", e);
    }
  }

  /**
   * @return the list of APN es.
   */
  public List<Apn> getApnComponents() {
    return _apn;
  }

  /**
   * True if there is no (valid) apn to be found.
   * 
   * @return true if there is no (valid) apn to be found.
   */
  public boolean isEmpty() {
    return _apn.isEmpty();
  }

  /**
   * Returns the first listed entry whose mApn equals the argument's ignoring case, skipping null
   * entries and null names; a null argument, a null argument name or no match gives null.
   */
  public Apn match(Apn a_Apn) {
    Apn oRetApn = null;

    if (a_Apn != null && _apn != null) {
      for (int i=0 ; i<_apn.size() ; i++) {
        if (_apn.get(i) != null && _apn.get(i).mApn != null
            && _apn.get(i).mApn.equalsIgnoreCase(a_Apn.mApn)) {
          oRetApn = _apn.get(i);
          break;
        }
      }
    }

    return oRetApn;
  }
  
  /**
   * Checks if current APN is available within the ones known from resource file.
   * If current APN is not known, the first one available is selected.
   * @param a_Context : a context used to read and select the APN
   */
  public void checkAndSetValidApn(Context a_Context, PhoneStateManager.PhoneStateShareObject a_PhoneStateShareObject) {
    if (AppConfig.DEBUG) {
      Log.v("VODAFONEBACKUP_SRV", TAG + "setValidApn");
    }
    
    if (!_apn.isEmpty()) {
      // A null state object counts as not on WiFi, so the check still runs but the reconnection
      // wait below is skipped.
      if (a_PhoneStateShareObject == null || !a_PhoneStateShareObject.getWifi()) {
        Apn currentApn = new Apn(a_Context);
        if (currentApn.loadCurrent()) {
          if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "current APN is " + currentApn.mName);
          }

          Apn foundApn = match(currentApn);

          // A listed proxy or port left null accepts any current value; a listed port "8080"
          // against a current "80" forces reselection even when the names match.
          if (foundApn == null
              || (foundApn.mProxy != null && !foundApn.mProxy.equalsIgnoreCase(currentApn.mProxy))
              || (foundApn.mPort != null && !foundApn.mPort.equalsIgnoreCase(currentApn.mPort))) {

            // Always falls back to the first parsed entry; the list is non-empty here because of
            // the check above.
            boolean apnModified = _apn.get(0).setSelectedApn();

            if (apnModified && a_PhoneStateShareObject != null) {
              // APN modified : wait for network reconnection.

              if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "APN changed, waiting for network reconnection");
              }

              // Polls at least once, sleeping 3 s per pass and stopping once connected or after 7
              // passes, so the caller blocks about 21 s at most; an interrupt is logged and still
              // counts as a pass.
              int i=0;
              do {
                try {
                  Thread.sleep(3000);
                }
                catch (InterruptedException e) {
                  if (AppConfig.DEBUG) {
                    Log.e("VODAFONEBACKUP_SRV", TAG + "waitForApnSwitch", e);
                  }
                }
                i++;
              }
              while (!a_PhoneStateShareObject.getConnected() && i<7);
            }
          }
          else {
            // Found a matching APN
            if (AppConfig.DEBUG) {
              Log.d("VODAFONEBACKUP_SRV", TAG + "current APN matches one from resource file");
            }
          }
        }
      }
    }
  }
}
