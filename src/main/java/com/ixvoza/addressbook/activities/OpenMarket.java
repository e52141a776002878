/*
 * Activity that opens the market page for MainActivity.PK_BACKUPPLUS and clears the notification
 * through Utility.removeNotification, setting no content view of its own.
 */
package com.ixvoza.addressbook.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.ixvoza.addressbook.utility.Utility;

public class OpenMarket extends FragmentActivity {
	
	private final static String  TAG = OpenMarket.class.getName();
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
        Utility.logInfo(TAG, "OpenMarket");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Utility.linkToMarketApp(this, MainActivity.PK_BACKUPPLUS);
        Utility.removeNotification(this);
	}

}
