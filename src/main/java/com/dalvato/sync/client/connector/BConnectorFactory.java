/*
 * Resolves numeric database ids to connector names and reads each connector's settings from the
 * "connectors" section of the service configuration. newConnector builds a connector from the
 * class named in that section's "value" entry. It initializes the connector with the id, the
 * section map and a factory for additional PIM handlers gathered from the "additionalPIMs"
 * section. The remaining lookups convert between ids, configured database names and the base class
 * defaults, all going through mXmlDbNames, so an id missing from it is unknown to every method.
 */
package com.dalvato.sync.client.connector;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BConnectorFactory extends BConnectorFactoryBase implements IConnectorFactory {

	private static final String 	TAG									= "BConnectorFactory - ";
	private static final String		CONNECTORS_ENTRY 					= "connectors";
	private ServiceParserConfig.TServiceParameters 		mConfigParams;
	/**
	 * Raw map from Integer database id to connector name; HashMap iteration order is unspecified,
	 * so loops over it, as in getDeclaredDbIds and getDatabaseId, visit ids in no fixed order.
	 */
	private HashMap 				mXmlDbNames;
	public static final String 		DBNAMES_ENTRY 						= "DbName";
	public static final String 		CHARSET_ENTRY 						= "Charset";
	public static final String 		CUSTOM_LABEL_FIELDS 				= "CustomLabelFields";
	public static final String 		SEND_ONLY_JPG_ENTRY 				= "SendOnlyJpg";
	/**
	 * One list shared by every BListAdditionalPIMFactory this object hands out; each
	 * newListIAdditionalPIM call clears and refills it, so a list returned earlier changes when
	 * any factory is asked again.
	 */
	private ListIAdditionalPIM 		mListIAdditionalPIM;
	
	/**
	 * *************************************************************************
	 * public BConnectorFactory(TServiceParameters a_ConfigParams)
	 * --------------------------
	 */
	public BConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParams) {
		
		mConfigParams = a_ConfigParams;

		mXmlDbNames = new HashMap();

		// These names must match the section names under "connectors" and the key prefixes under
		// "additionalPIMs"; an id left out here cannot get a connector.
		mXmlDbNames.put(new Integer(CONTACT)		, "contact");
		mXmlDbNames.put(new Integer(FILE)		, "file");
		mXmlDbNames.put(new Integer(ALBUM)		, "album");
		mXmlDbNames.put(new Integer(LIST)		, "list");
		mXmlDbNames.put(new Integer(SN)		, "sn");
		mXmlDbNames.put(new Integer(SMS)		, "sms");
		mXmlDbNames.put(new Integer(APPS)	, "application");
		mXmlDbNames.put(new Integer(MESSAGE)	, "message");
		mXmlDbNames.put(new Integer(PROFILE)	, "profile");
		mXmlDbNames.put(new Integer(FEED)	, "feed");
		mXmlDbNames.put(new Integer(EVENT)	, "event");
		mXmlDbNames.put(new Integer(PHOTO)	, "photo");
		mXmlDbNames.put(new Integer(VIDEO)	, "video");
		mXmlDbNames.put(new Integer(PHOTO_THUMBNAIL), "photothumbnail");
		mXmlDbNames.put(new Integer(VIDEO_THUMBNAIL), "videothumbnail");
		mXmlDbNames.put(new Integer(CONVERSATION_BROWSING), "conversation");
        mXmlDbNames.put(new Integer(SMS_BROWSING), "smsbrowsing");
		mXmlDbNames.put(new Integer(SETTINGS), "settings");
		mXmlDbNames.put(new Integer(PHOTO_VIDEO)		, "photovideo");
		mXmlDbNames.put(new Integer(PHOTO_VIDEO_THUMBNAIL), "photovideothumbnail");

	}
	
	
	/**
	 * Returns null, logging only in debug builds, when there is no configuration, the id has no
	 * name, the section or its "value" entry is missing, or the string-based factory gives no
	 * connector.
	 */
	public IDataConnector newConnector(int a_DbId, Object a_Param) throws IOException {
		
		IDataConnector oIDataConnector = null;
		
		if(mConfigParams != null) {
			
			Map strParams = null;
			strParams = getXmlParameters(a_DbId);

			final String strConnectorName = (String) mXmlDbNames.get(new Integer(a_DbId));
			
			if(strConnectorName != null && strConnectorName.length() > 0) {
			
				strParams = mConfigParams.getParameters(CONNECTORS_ENTRY, strConnectorName);
	
				if( strParams != null && strParams.get("value") != null ) {
					
					oIDataConnector = newConnector((String) strParams.get("value"));
					
					if(oIDataConnector != null) {
						// The PIM factory argument is null when no "additionalPIMs" key belongs to
						// this connector.
						oIDataConnector.initConnector(a_Param, a_DbId, strParams, getListAdditionalPIMFactory(strConnectorName));
					}
					else {
						if(AppConfig.DEBUG) {
							Log.e("CLOUDBACKUP", TAG + "newConnector FAILED");
						}
					}
				}
				else {
					if(AppConfig.DEBUG) {
						Log.e("CLOUDBACKUP", TAG + "newConnector invalid config param");
					}
				}
			}
			else {
				if(AppConfig.DEBUG) {
					Log.e("CLOUDBACKUP", TAG + "newConnector unknown connector name");
				}
			}
		}
		else {
			
			if (AppConfig.DEBUG) {
				Log.d("CLOUDBACKUP", TAG + "newConnector - mConfigParams is null");
			}
		}
		
		return oIDataConnector;
	}
	

	/**
	 * ***********************************************************************
	 * private BListAdditionalPIMFactory getListAdditionalPIMFactory(String a_ConectorName )
	 * --------------------------
	 * @param a_ConectorName
	 * @return
	 */
	private BListAdditionalPIMFactory getListAdditionalPIMFactory(String a_ConectorName) {
		
		// Created lazily, so the method returns null rather than an empty factory when nothing
		// matches.
		BListAdditionalPIMFactory oListAdditionalPIMFactory = null;
		// An absent "additionalPIMs" entry gives null here and therefore no factory.
		final Map additionalPIMs = ((Map)mConfigParams._parametersList.get("additionalPIMs"));
		if(additionalPIMs != null) {
			for (final Iterator it = additionalPIMs.entrySet().iterator(); it.hasNext() ;) {
				final Map.Entry entry = (Map.Entry) it.next();
				// Matches by prefix, so every additionalPIMs key starting with the connector name
				// is taken, for example "contact1" and "contact2" for "contact", unless the key
				// starts with a longer connector name, such as "photovideo" for "photo".
				if(isAdditionalPIMKeyOf((String)entry.getKey(), a_ConectorName)) {
					if(oListAdditionalPIMFactory == null) {
						oListAdditionalPIMFactory = new BListAdditionalPIMFactory();
					}
					oListAdditionalPIMFactory.mParams.add(entry.getValue());
				}
			}
		}
		
		return oListAdditionalPIMFactory;
	}

	/**
	 * A key belongs to the connector when it starts with the name and no longer connector name
	 * that also starts with it prefixes the key. For connector "video", key "videothumbnail2" is
	 * rejected because "videothumbnail" is longer, starts with "video" and prefixes the key, while
	 * "video2" is accepted.
	 */
	private boolean isAdditionalPIMKeyOf(String a_Key, String a_ConectorName) {
		if(!a_Key.startsWith(a_ConectorName)) {
			return false;
		}
		for(Iterator it = mXmlDbNames.values().iterator(); it.hasNext(); ) {
			final String name = (String) it.next();
			if(name.length() > a_ConectorName.length() && name.startsWith(a_ConectorName) && a_Key.startsWith(name)) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * *******************************************************************************
	 * public int[] getDeclaredDbIds()
	 * --------------------------
	 * @return
	 */
	public int[] getDeclaredDbIds() {
		
		// Stays null when there is no configuration or no "connectors" section.
		int[] mDbId = null;
		final int dbCount;

		if(mConfigParams != null) {
			
			// initialise le tableau contenant les Id des bases
			final Map tmpParameters = mConfigParams.getParametersList(CONNECTORS_ENTRY);
			if(tmpParameters != null) {
				dbCount = tmpParameters.size();
				
				// Sized by the number of entries in the "connectors" section but filled only with
				// ids that have a name in mXmlDbNames and a section of their own; if the section
				// holds other names, the trailing slots keep the default 0.
				mDbId = new int[dbCount];

				int k = 0;
				Map.Entry entry;
				for(Iterator it = mXmlDbNames.entrySet().iterator(); it.hasNext(); ) {
					entry = (Map.Entry) it.next();
					if(mConfigParams.getParameters(CONNECTORS_ENTRY, (String)entry.getValue()) != null) {
						mDbId[k++] = (Integer) entry.getKey();
					}
				}
			}
		}
		
		return mDbId;
	}

	
	/**
	 * *****************************************************************************
	 * public Map getXmlParameters(int a_DbId)
	 * --------------------------
	 * @param a_DbId
	 * @return
	 */
	public Map getXmlParameters(int a_DbId) {

		Map tmpParameters = null;
		// Null for an id with no name; otherwise whatever the configuration returns for that
		// section, which may itself be null.
		final String strConnectorName = (String) mXmlDbNames.get(new Integer(a_DbId));
		if(strConnectorName != null && strConnectorName.length() > 0) {

			tmpParameters = mConfigParams.getParameters(CONNECTORS_ENTRY, strConnectorName);
		}

		return tmpParameters;
	}


	/**
	 * ****************************************************************************
	 * public String getDatabaseName(int a_DbId)
	 * --------------------------
	 * @param a_DbId
	 * @return
	 */
	public String getDatabaseName(int a_DbId) {

		String strRet = null;
		
		final String strConnectorName = (String) mXmlDbNames.get(new Integer(a_DbId));
		if(strConnectorName != null && strConnectorName.length() > 0) {

			final Map tmpParameters = mConfigParams.getParameters(CONNECTORS_ENTRY, strConnectorName);
			if(tmpParameters != null) {

				final String strDbName = (String) tmpParameters.get(DBNAMES_ENTRY);
				// TextUtils.isEmpty treats both null and "" as absent, so an empty DbName falls
				// back to the base class default name for the id.
				if(!TextUtils.isEmpty(strDbName)) {
					
					strRet = strDbName;
				}
				else {

					strRet = getVoxDefaultDataBaseName(a_DbId);
				}
			}
		}

		return strRet;
	}


	/**
	 * ****************************************************************************
	 * public int getDatabaseId(String a_DbName)
	 * --------------------------
	 * @param a_DbName
	 * @return the local database id name using the specified name, if any, and one of the default names otherwise; -1 if unknown name
	 */
	public int getDatabaseId(String a_DbName) {

		int dbId = -1;

		if(mConfigParams != null && this.mConfigParams.getParametersList(CONNECTORS_ENTRY) != null) {

			Map.Entry entry;
			Map parameters;
			String dbName;

			// check among user specified names
			for(Iterator it = mXmlDbNames.entrySet().iterator(); it.hasNext(); ) {
				entry = (Map.Entry) it.next();
				parameters = getXmlParameters((Integer) entry.getKey());

				// Matching uses equals, so it is exact and case-sensitive; with duplicate DbName
				// values the first one met in the map's unspecified order wins.
				if(parameters != null && (dbName = (String) parameters.get(DBNAMES_ENTRY)) != null && dbName.equals(a_DbName)) {

					dbId = ((Integer)entry.getKey()).intValue();
					break;
				}
			}

		}

		// Also reached when the configuration or its "connectors" section is missing, so default
		// names still resolve.
		if(dbId == -1) {

			// check among default names
			dbId = getVoxDefaultDataBaseId(a_DbName);
		}

		return dbId;
	}



	/**
	 * **************************************************************************
	 * *********************BListAdditionalPIMFactory****************************
	 * **************************************************************************
	 */
	private class BListAdditionalPIMFactory implements IListAdditionalPIMFactory{
		
		/**
		 * Each element is an additionalPIMs value map whose "value" entry names the handler class.
		 */
		private ArrayList mParams;

		/**
		 * *********************************************************************
		 * public BListAdditionalPIMFactory()
		 * --------------------------
		 */
		public BListAdditionalPIMFactory() {
			
			mParams = new ArrayList();
		}

		/*
		 * (non-Javadoc)
		 * @see com.dalvato.sync.client.pim.IListAdditionalPIMFactory#newListIAdditionalPIM()
		 */
		public ListIAdditionalPIM newListIAdditionalPIM() {
			
			if(mListIAdditionalPIM == null){
			
				mListIAdditionalPIM = new ListIAdditionalPIM();
			}
			else{
					
				mListIAdditionalPIM.clear();
			}
			
			for (int i = 0; i < mParams.size(); i++){
				
				try{					

					// Instantiated through the class's public no-argument constructor and
					// configured with the same map it was named in.
					IAdditionalPIM oIAdditionalPIM =(IAdditionalPIM)Class.forName((String)((Map)mParams.get(i)).get("value")).newInstance();
					oIAdditionalPIM.configure((Map)mParams.get(i));
					mListIAdditionalPIM.add(oIAdditionalPIM);
				}
				catch(Exception e){

					// Any failure, such as an unknown class or a failed cast, is logged and that
					// entry skipped, so the list can hold fewer handlers than mParams.
					Log.e("CLOUDBACKUP", TAG + "newListIAdditionalPIM(): ", e);
				}
			}
			return mListIAdditionalPIM;
		}
	}
}
