package com.dalvato.sync.client.connector.pim.task;

import com.dalvato.sync.client.connector.pim.BPimConnector;
import com.dalvato.sync.client.engine.encoder.pim.task.BTaskObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.ToDo;
import com.dalvato.sync.client.engine.pim.api.ToDoList;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Connector for tasks. 
 * 
 */
public class BTaskConnector extends BPimConnector implements IDataConnector {

	/** Constructor */
	public BTaskConnector() {
	}
	
	@Override
	public void initConnector(Object a_Param, int a_DbId, Map a_XmlStrParam, Object a_AdditionalParam) throws IOException {
		super.initConnector(a_Param, a_DbId, a_XmlStrParam, a_AdditionalParam);
	}	
	
	@Override
	protected PIMItem createItem() {
		return ((ToDoList) _pimList).createToDo();
	}

	@Override
	protected void deleteItem(PIMItem a_Item) throws SyncException {
		// Removal goes through the connector's own list. A PIMException prints its stack trace and
		// becomes SyncException code 12.
		try {
			((ToDoList) _pimList).removeToDo((ToDo) a_Item);
		} catch (PIMException e) {
			e.printStackTrace();
			throw new SyncException(12);
		}
	}

	@Override
	protected String getDisplayName(PIMItem a_Item) {
		String sDisplayName = null;
		ToDo vTask = (ToDo) a_Item;
		// Summary and due date are read in separate try blocks, so an error on the due date still
		// keeps the summary.
		try {
			// 107 : SUMMARY
			if (_pimList.isSupportedField(107))
				sDisplayName = vTask.getString(107, 0);
		} catch (Exception e) {
			BSyncDBLogger.debug("Exception to get SUMMARY field of task: " + e.getMessage());
		}
		// The date is appended only when the field is supported and holds at least one value, so a
		// task with no due date keeps just its summary.
		try {
			// 103 : DUE
			if (_pimList.isSupportedField(103) && (vTask.countValues(103) > 0))
				sDisplayName = sDisplayName + " " + BUtils.dateToString(vTask.getDate(103, 0));
		} catch (Exception e) {
			BSyncDBLogger.debug("Exception to get DUE field of task: " + e.getMessage());
		}
		BSyncDBLogger.debug("getDisplayName() - " + sDisplayName);
		return sDisplayName;
	}

	@Override
	protected long getHashCode(PIMItem pimItem, boolean b_MayNeedReload) throws SyncException {
		// Every task reports the same hash value of 0, whatever its content.
		return 0;
	}
	
	/**
	 * Returns a String containing the value of the fields used by the calculation of the hashcode.
	 *
	 * @param a_Item The pim item working item.
	 * @return A String containing the value of the fields.
	 *
	 */
	protected String getDeterminingFieldsHashCode(PIMItem a_Item) {
		String sDeterminingValues = null;
		try {
		    if (_pimList.isSupportedField(107)) {
	    	    sDeterminingValues = a_Item.getString(107, 0);
		    }
	    } catch (Exception e) {
    	    BSyncDBLogger.debug("Exception to get SUMMARY field of task: " + e.getMessage());
	    }
	    // The summary's String hash is returned as decimal text: a summary of "abc" hashes to
	    // 96354 and gives "96354". When the summary is unsupported or unreadable, the result is
	    // null.
	    return sDeterminingValues !=  null ? String.valueOf(sDeterminingValues.hashCode()) : null ;
	}

	/**
	 * Gets a Boolean value indicating whether the dataconnector use a natif synchronization adapter or not.
	 * 
	 * @return false always.
	 */
	@Override
	public boolean useNatifSyncAdapter() {
		return false;
	}

	@Override
	protected void initEncoder() {
		// The encoder is built once and then reused, with the list and parameter map present at
		// that first call.
		if (_pimObjectEncoder == null) {
			_pimObjectEncoder = new BTaskObjectEncoder(_pimList, _xmlStrParam);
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

}
