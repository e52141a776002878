/*
 * Picks the contact list implementation from the running platform's API level. From Eclair on, it
 * builds the pim20 list and gives it a device object created from the context. Older platforms get
 * the pim16 list without one.
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.os.Build;

import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim20.BContactList;

import java.io.IOException;
import java.util.Map;

public class ContactFactory {
	private static final boolean SYNC_OPTIM = false;
	
	public static final PIMList getContactList(int a_DbId, Object a_Param, Map<String, String> a_strXMLParam, ListIAdditionalPIM a_ListIAdditionalPIM) throws IOException {
		// Build.VERSION.SDK holds the level as a string, so it is parsed before the comparison.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			// a_Param must be a Context on this path, because it is cast for the device factory.
			return new BContactList(a_DbId,
					a_Param, a_strXMLParam, AndroidDeviceFactory.createDevice((Context)a_Param), a_ListIAdditionalPIM);
		}
		else {
			return new com.dalvato.sync.client.pim16.BContactList(a_DbId,
					a_Param, a_strXMLParam, a_ListIAdditionalPIM);
		}
	}
}
