/*
 * Application subclass that, on process start, stores itself and a Volley request queue in static
 * fields reachable through the static getters, then asks ContactsService to load the opco enable
 * state, discarding any exception it throws.
 */
package com.ixvoza.addressbook;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dalvato.app.ApplicationVodafoneAddressBookBackup;
import com.ixvoza.addressbook.services.ContactsService;

public class ContactsApplication extends ApplicationVodafoneAddressBookBackup {

    private static ContactsApplication mContactsApplication;

    protected static RequestQueue mQueue;
    
	@Override
	public void onCreate() {
		super.onCreate();
		mContactsApplication = this;
		mQueue = Volley.newRequestQueue(this);
		try{
			ContactsService.requestLoadEnableOpco(this);
		}catch(Exception e){
		}
	}
	
	public static ContactsApplication getApplication() {
		return mContactsApplication;
	}
	
	public static RequestQueue getQueue() {
		return mQueue;
	}
	
}
