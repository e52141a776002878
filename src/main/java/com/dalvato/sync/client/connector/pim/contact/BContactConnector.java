/*
 * Adapts the PIM base connector to contacts, supplying vCard 2.1 encoding, contact creation and
 * removal, display names and hash codes. initConnector must run before the other methods. It
 * builds the optional additional-info list from the factory, loads the contact list through
 * ContactFactory and records whether formatted-name and name fields are supported, which
 * getDisplayName relies on. When useServerId is on, addEntry marks returned ids to use server ids,
 * and itemStatus records the server id in the mapping store. itemStatus also writes the server UID
 * onto acknowledged contacts and removes extra info when state 3 comes back with code 200.
 */
package com.dalvato.sync.client.connector.pim.contact;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.pim.BPimConnector;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.sync.client.mapping.BMappingFactory;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.contact.HashUtils;

import java.io.IOException;
import java.util.Map;

/**
 * SyncML data connector for contacts.
 */
public class BContactConnector extends BPimConnector implements IDataConnector {

	/**
	 * Set only through useServerId, and read by addEntry and itemStatus.
	 */
	protected boolean mUseServerId;

	/**
	 * These flags are cached once in initConnector, so getDisplayName does not query the list for
	 * each item.
	 */
	protected boolean mSupportFormattedName;
	protected boolean mSupportName;;
	

	/**
	 * Constructor
	 */
	public BContactConnector() {
		super();
		_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(BConnectorFactory.CONTACT);
		// Items are encoded as vCard 2.1 text by default.
		_encodingContentType = "text/x-vcard";
		_encodingVersion = "2.1";
		_revisionIndex = Contact.REVISION;
	}

	@Override
	public void initConnector(Object a_Param, int a_DbId, Map a_XmlStrParam, Object a_AdditionalParam) throws IOException {
		super.initConnector(a_Param, a_DbId, a_XmlStrParam, a_AdditionalParam);
		
		// a_AdditionalParam must be null or an IListAdditionalPIMFactory, or the cast throws
		// ClassCastException. When a factory yields a list, a_Param must be a Context.
		IListAdditionalPIMFactory factory = (IListAdditionalPIMFactory) a_AdditionalParam;
		if (factory != null) {
			_ListIAdditionalPIM = factory.newListIAdditionalPIM();
			if(_ListIAdditionalPIM != null) {
				_ListIAdditionalPIM.init((Context) a_Param);
			}
		}
		
		_pimList = ContactFactory.getContactList(a_DbId, a_Param, a_XmlStrParam, _ListIAdditionalPIM);
		if (_pimList == null) {
			// Initialization stops with error 5 if there is no contact list, because the later
			// methods cast and call _pimList.
			throw new SyncException(5, "no PIM list.");
		}
		
		// formatted name field
		mSupportFormattedName = _pimList.isSupportedField(Contact.FORMATTED_NAME);
		// name field
		mSupportName	= _pimList.isSupportedField(Contact.NAME);
	}

	@Override
	public boolean useNatifSyncAdapter() {
		return _pimList.usePersonalSyncAdapter();
	}

	/**
	 * Decide on this connector to use the serverID or not
	 * @param a_Use true if the connector want to use the serverId instead of the clientId
	 */
	public void useServerId(boolean a_Use) {
		mUseServerId = a_Use;
	}

	@Override
	protected PIMItem createItem() {
		return ((ContactList)_pimList).createContact();
	}

	@Override
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_SyncItem) throws SyncException {
		TSyncId res = super.addEntry(a_ParentId, a_SyncItem);
		
		// Only when server ids are in use, a non-null result is flagged and the item's SyncId is
		// replaced by its Uid.
		if(res != null && mUseServerId) {
			res.mUseServerId = true;	
			a_SyncItem.SyncId = a_SyncItem.Uid;
		}
		return res;
	}

	@Override
	protected void deleteItem(PIMItem a_PimItem) throws SyncException {
		try {
			// delete entry in additional info list
			if(_ListIAdditionalPIM != null) {
				// The extra info is removed before the contact itself. A PIMException from either
				// step becomes SyncException 12.
				_ListIAdditionalPIM.delete(a_PimItem);
			}
			// delete entry in android database
			((ContactList)_pimList).removeContact((Contact)a_PimItem);
		} catch (PIMException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug(e);
			throw new SyncException(12);
		}

	}

	@Override
	protected String getDisplayName(PIMItem a_PimItem) {
		String sDisplayName = null;
		Contact contact = (Contact) a_PimItem;
		try {
			// The formatted name is tried first. If it has no value at index 0, the name is built
			// from the name parts, for example {"Doe","Jane"} gives "Jane Doe". The method returns
			// null when neither field is supported or a caught exception occurs.
			if (mSupportFormattedName) {
				try {
					sDisplayName = contact.getString(Contact.FORMATTED_NAME, 0);
					return sDisplayName;
				} catch (IndexOutOfBoundsException ex) {
					if (AppConfig.DEBUG)
						AndroidDBLogger.debug("getDisplayName() - No Formatted name, we build it");
				}
			} 

			if(mSupportName) {
				String[] names = contact.getStringArray(Contact.NAME, 0);
				if (names != null) {
					if (names.length > 1 && names[1] != null)
						sDisplayName = names[1];
					if (names.length > 0 && names[0] != null) {
						if (sDisplayName != null)
							sDisplayName += (" " + names[0]);
						else
							sDisplayName = names[0];
					}
					if (AppConfig.DEBUG)
						AndroidDBLogger.debug("getDisplayName() - " + sDisplayName);
				}
				// If the name field has no parts, this returns null without trying anything else.
				return sDisplayName;
			}

		} catch (IllegalArgumentException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug(e);
		} catch (IndexOutOfBoundsException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug(e);
		} catch (UnsupportedFieldException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug(e);
		}

		return null;
	}

	/**
	 * Queries field support on each call instead of using the cached flags. A null or missing
	 * formatted name falls through to the name parts, joined in order 3, 0, 1. For example,
	 * {"Doe","Jane",null,"Dr"} hashes "Dr Doe Jane", and the method returns null if no part is
	 * present.
	 */
	protected String getDeterminingFieldsHashCode(PIMItem a_PimItem) {
		String sDisplayName = null;
		if (_pimList.isSupportedField(Contact.FORMATTED_NAME)) {
			try {
				sDisplayName = a_PimItem.getString(Contact.FORMATTED_NAME, 0);
				if (sDisplayName != null)
					return String.valueOf(sDisplayName.hashCode());
			} catch (IndexOutOfBoundsException e) {
				if (AppConfig.DEBUG)
					AndroidDBLogger
							.debug("getHashCodeOnDeterminingFields() - No Formatted name, we build it");
			}
		} if (_pimList.isSupportedField(Contact.NAME)) {
			String[] names = a_PimItem.getStringArray(Contact.NAME, 0);

			if (names != null && names.length > 3
					&& names[3] != null)
				sDisplayName = names[3];
			if (names != null && names.length > 0
					&& names[0] != null) {
				if (sDisplayName != null)
					sDisplayName += (" " + names[0]);
				else
					sDisplayName = names[0];
			}
			if (names != null && names.length > 1
					&& names[1] != null) {
				if (sDisplayName != null)
					sDisplayName += (" " + names[1]);
				else
					sDisplayName = names[1];
			}
		}
		return sDisplayName != null ? String.valueOf(sDisplayName.hashCode())
				: null;

	}

	@Override
	protected void initEncoder() {
		// The encoder is created once and then reused. It needs _pimList, so initConnector must
		// have run first.
		if (this._pimObjectEncoder == null) {
			_pimObjectEncoder = new BContactObjectEncoder(_pimList, _xmlStrParam, _ListIAdditionalPIM, DeviceFactory.getInstance().oldEncoding());
		}
	}
	
	@Override
	protected PIMItem convertItemAfterDecode(int a_DatabaseType, PIMItem a_PIMItem) throws SyncException {
		return a_PIMItem;
	}

	@Override
	protected String getExtendedFieldValue(PIMItem a_PimItem, int a_FieldId) {
		return null;
	}
	
	@Override
	public int getAttributes(PIMItem a_PimItem, int a_FieldId, int a_ValueIndex) {
		int res = super.getAttributes(a_PimItem, a_FieldId, a_ValueIndex);
		// Relies on _pimObjectEncoder, so initEncoder must have run before this is called for a
		// phone field.
		if(a_FieldId == Contact.TEL) {
			// The preferred bit is cleared only when the encoder handles the field with
			// ATTR_PREFERRED, so no extra read is needed.
			if((res & Contact.ATTR_PREFERRED) > 0 && _pimObjectEncoder.isSupported(a_FieldId, Contact.ATTR_PREFERRED)) {
				// All is supported, no extended reading          
				res &= ~Contact.ATTR_PREFERRED;
			}
		}
		return res;
	}
	
	@Override
	protected long getHashCode(PIMItem a_PimItem, boolean a_MayNeedReload) {
		// Combines the item's hash with the hash of the additional-info list object, and ignores
		// a_MayNeedReload. The int result is widened to long on return.
		int hashcode = a_PimItem.hashCode();
		if(_ListIAdditionalPIM != null) {
			hashcode = HashUtils.combineHash(hashcode, ((_ListIAdditionalPIM.hashCode())));
		}
		return hashcode;
	}
	
	@Override
	public void itemStatus(TSyncId a_SyncId, String a_ServerId, int a_nError) {
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("BContactConnector.itemStatus");
		}
		// State 1 with a server id writes the UID in every case, and updates the mapping only when
		// server ids are used. State 3 with code 200 drops the extra info. All other combinations
		// are ignored.
		if(a_SyncId._state == 1 && a_ServerId != null) {
			// Added item acknowledged by the server
			if(mUseServerId) {
				BMappingFactory.update(_parameters.mContext, _DbId, a_SyncId._id, a_ServerId);
			}
			((ContactList)_pimList).updateContactUID(a_SyncId._id, a_ServerId);
		}  else if(a_SyncId._state == 3 && a_nError == 200) {
			((ContactList)_pimList).deleteContactExtraInfo(a_SyncId._id);
		}
	}
}
