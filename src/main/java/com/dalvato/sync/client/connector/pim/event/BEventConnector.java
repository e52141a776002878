/*
 * Connects the device's native calendar to the sync engine, building on the shared PIM connector
 * base. The constructor fixes the wire format as text/x-vcalendar 1.0 and picks the default
 * database name. initConnector then wraps the calendar in a BEventList, which most overridden
 * hooks read through _pimList. The encoder is built lazily by initEncoder, and
 * getExtendedFieldValue reads recurrence data through that encoder, so initEncoder must have run
 * before it. open refuses to start on an emulator.
 */
package com.dalvato.sync.client.connector.pim.event;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.pim.BPimConnector;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.event.BEventObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.EventEx;
import com.dalvato.sync.client.engine.pim.api.EventList;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.event.BEventList;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Connecteur sur le calendrier natif.
 * 
 */
public class BEventConnector extends BPimConnector implements IDataConnector {

	/** Tag utilise pour les logs */
	private static final String TAG = "BEventConnector - ";

	/**
	 * Stays at its default of 0 here; field ENTRYTYPE reports this value as the base database type.
	 */
	private int _databaseType;

	/**
	 * These fields are read by the base connector, so they must be set before initConnector or
	 * open run.
	 */
	public BEventConnector() {
		// The default database name comes from the connector factory under the EVENT id, not from the
		// dbId later passed to initConnector.
		_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(BConnectorFactory.EVENT);
		_encodingContentType = "text/x-vcalendar";
		_encodingVersion = "1.0";
		_revisionIndex = 105;
	}

	@Override
	public void initConnector(Object a_Param, int a_DbId, Map a_XmlStrParam, Object a_AdditionalParam) throws IOException {
		super.initConnector(a_Param, a_DbId, a_XmlStrParam, a_AdditionalParam);
		// The list is built after the base initialisation and receives the same id, parameter
		// object and parameter map.
		_pimList = new BEventList(a_DbId, a_Param, a_XmlStrParam);
	}

	/**
	 * Gets a Boolean value indicating whether the dataconnector use a natif synchronization adapter or not.
	 * 
	 * @return true if the dataconnector use a synchronization adapter, otherwise false
	 */
	@Override
	public boolean useNatifSyncAdapter() {
		// The answer comes from the event list, so it is only valid after initConnector has
		// created _pimList.
		return _pimList.usePersonalSyncAdapter();
	}

	@Override
	public boolean open(int a_SyncMode) throws SyncException {
		// The emulator check happens before the base open, so no database work starts there; the
		// caller gets SyncException code 5.
		if (DeviceFactory.getInstance().isEmulator()) {
			throw new SyncException(5, "Event database is not supported on emulator");
		}
		return super.open(a_SyncMode);
	}

	@Override
	protected PIMItem createItem() {
		return ((EventList) _pimList).createEvent();
	}

	@Override
	protected void deleteItem(PIMItem a_Item) throws SyncException {
		// The event is removed through the list it came from, not through _pimList. A PIMException
		// is logged in debug builds only and is rethrown as SyncException code 12.
		try {
			((EventList) a_Item.getPIMList()).removeEvent((Event) a_Item);
		} catch (PIMException e) {
			if (AppConfig.DEBUG) {
				Log.d("SAMPLEBACKUP_SRV", TAG + "deleteItem", e);
			}
			throw new SyncException(12);
		}
	}

	@Override
	protected String getDisplayName(PIMItem a_Item) {
		String sName = null;
		Event vEvent = (Event) a_Item;
		// The name is field 107, followed by a space and the formatted date of field 106 when both
		// fields are supported. Any exception keeps whatever was built so far, which can be null,
		// and the method returns that value instead of throwing.
		try {
			if (_pimList.isSupportedField(107)) {
				sName = vEvent.getString(107, 0);
				if (_pimList.isSupportedField(106)) {
					sName = sName + " " + BUtils.dateToString(vEvent.getDate(106, 0));
				}
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.d("SAMPLEBACKUP_SRV", TAG + "getDisplayName", e);
			}
		}
		if (AppConfig.DEBUG) {
			Log.d("SAMPLEBACKUP_SRV", TAG + "getDisplayName() - " + sName);
		}
		return sName;
	}

	@Override
	protected long getHashCode(PIMItem a_PimItem, boolean b_MayNeedReload) throws SyncException {
		// The change hash is simply the item's Java hashCode; the reload flag is ignored.
		return a_PimItem.hashCode();
	}

	@Override
	protected PIMItem convertItemAfterDecode(int a_DatabaseType, PIMItem a_PIMItem) throws SyncException {
		return a_PIMItem;
	}

	@Override
	protected void initEncoder() {
		// The encoder is created once and then reused, so later changes to _pimList or
		// _xmlStrParam do not reach it.
		if (_pimObjectEncoder == null) {
			_pimObjectEncoder = new BEventObjectEncoder(_pimList, _xmlStrParam);
		}
	}

	@Override
	protected String getExtendedFieldValue(PIMItem a_PimItem, int a_FieldId) {
		String sValue = null;
		// RRULE and EXDATE are rendered by the event encoder, so this cast depends on initEncoder
		// having set a BEventObjectEncoder. ENTRYTYPE reports _databaseType. Any other field id
		// returns null.
		if (a_FieldId == EventEx.RRULE) {
			sValue = ((BEventObjectEncoder) _pimObjectEncoder).getRRule(a_PimItem);
		} else if (a_FieldId == EventEx.EXDATE) {
			sValue = ((BEventObjectEncoder) _pimObjectEncoder).getExDate(a_PimItem);
		} else if (a_FieldId == EventEx.ENTRYTYPE) {
			sValue = CLIENTENUM.DatabaseTypeId.toString(_databaseType);
		}
		return sValue;
	}
}
