/*
 * Shows a progress dialog for a contact import. The constructor registers a
 * UIImportBroadcastReceiver with this dialog as its listener. The import count sets the maximum,
 * or cancels the dialog when there is nothing to import. Progress steps add up and are posted to
 * the UI handler, and the end callback closes the receiver and dismisses the dialog.
 * startServiceAndImport starts DeviceService, and the back key cannot close the dialog.
 */
package com.dalvato.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.DeviceService;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

public class ImportProgressDialog extends ProgressDialog implements BImportAbstract.IImportUIListener{

	private static final String TAG = "ImportProgressDialog - ";

	private static final String LOG_TAG = "PHONEBACKUP";

	private Context mContext;

	private UIImportBroadcastReceiver mImportBroadcastReceiver = null;

	/**
	 * Bound to the looper of the thread that builds the dialog, so setProgress runs there whatever
	 * thread reports progress.
	 */
	private Handler mHandler = new Handler();

	public ImportProgressDialog(Context context) {
		super(context);	
		mContext = context;
		mImportBroadcastReceiver = new UIImportBroadcastReceiver(mContext, this);	
	}

	@Override
	public void ImportEnd(int result) {		
		// Closing the receiver first stops further callbacks from reaching a dismissed dialog.
		mImportBroadcastReceiver.close();		
		this.dismiss();
	}


	@Override
	public void ImportsetText(int result) {
	
	}

	@Override
	public void ImportsetItemName(String name) {
		
    }

	@Override
	public void ImportsetCount(int count) {		
		// A zero or negative count cancels the dialog instead of setting a maximum.
		if(count <= 0 ) {
			this.cancel();
		}
		else {    	
			this.setMax(count);    
		}
	}

	@Override
	public void ImportIncrementProgressBy(int step) {		
    	// Keeps a running total; the posted Runnable reads the latest value when it runs, so
    	// several increments can show up in one update.
    	miCurrentProgression += step;    	    	
    	mHandler.post(mUpdateProgressBar);
	}

	private int miCurrentProgression = 0;
    private final Runnable mUpdateProgressBar = new Runnable() {        
        public void run() {
        	if(miCurrentProgression >=0) {
        		ImportProgressDialog.this.setProgress(miCurrentProgression);
        	}
        }
    };

	@Override
	public void ImportStep() {}

	public void startServiceAndImport() {
		if(AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "startServiceAndImport");
		DeviceService.startService(mContext, "SimManager", null);
	}

	private void stopImportation() {
		if(AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "stopImportation");
		mContext.sendBroadcast(new Intent("com.dalvato.vodafoneaddressbookbackup.SimManager.action.importclose"));
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored while importing.
	}
}
