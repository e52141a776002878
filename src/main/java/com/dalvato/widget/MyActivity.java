/*
 * Runs a screen-like component inside a host Activity instead of as an Activity of its own. init
 * stores the host, a numeric id, an optional Intent and a tag, then calls onCreate. The lifecycle,
 * menu, key and dialog methods are empty hooks with the same signatures as Activity's, for
 * subclasses to override. The resource, service, receiver, dialog and start-activity methods all
 * pass through to the host, so init must run before any of them. setContentView inflates a layout
 * into mRootView, which findViewById searches, and onDestroy drops the intent, root view and tag.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

// Activity-like component hosted inside a real Activity (mContext)
public abstract class MyActivity implements View.OnCreateContextMenuListener {
	/**
	 * Only read here, through isActive; nothing in this class assigns it, so it stays false unless
	 * a subclass or other code in the package sets it.
	 */
	protected boolean mActive;
	
	/**
	 * Stays null until init runs, and every forwarding method below uses it without a null check.
	 */
	public Activity mContext;
	
	/**
	 * Same value as Activity.RESULT_FIRST_USER, so result codes can be compared against either
	 * constant.
	 */
	public final static int RESULT_FIRST_USER = 1;
	
	/**
	 * Same value as Activity.RESULT_OK.
	 */
	public final static int RESULT_OK = -1;
	
	/**
	 * Set by setContentView and cleared by onDestroy; findViewById throws a NullPointerException
	 * while it is null.
	 */
	protected View mRootView;
	
	public String mActivityTag;
	
	/**
	 * Passes a null Intent, so getIntent returns null for components created through this
	 * overload.
	 */
	public void init(String a_Tag, int a_Id, Activity a_Context, Bundle a_Icicle) {
		init(a_Tag, a_Id, a_Context, null, a_Icicle);			
	}
	
	/**
	 * The fields are assigned before onCreate so that an onCreate override can already use the
	 * host, getIntent and the forwarding methods.
	 */
	public void init(String a_Tag, int a_Id, Activity a_Context, Intent a_Intent, Bundle a_Icicle) {
		mContext = a_Context;
		mActivityId = a_Id;
		mIntent = a_Intent;
		mActivityTag = a_Tag;
		onCreate(a_Icicle);
	}
	
	/**
	 * With no host, the component reports itself as finishing.
	 */
	public boolean isFinishing() {
		if (mContext != null) {
			return mContext.isFinishing();
		} else {
			return true;
		}
	}	
	
	public boolean isActive() {
		return mActive;
	}
	
	/**
	 * Final and always false, so subclasses cannot request window features through it.
	 */
	public final boolean requestWindowFeature(int a_FeatureId) {
		return false;
	}
	
	/////////////////////////////
	//    LifeCycle Callbacks  //
	/////////////////////////////
	protected void onCreate(Bundle a_Icicle) {
	}

	protected void onPostCreate(Bundle a_Icicle) {
    }
    
	protected void onResume() {
	}
	
	protected void onPause() {
	}
	
	protected void onStart() {
	}
	
	protected void onStop() {
	}
	
	/**
	 * An override that skips super.onDestroy leaves these references set.
	 */
	protected void onDestroy() {
		mIntent = null;
		mRootView = null;
		mActivityTag = null;
	}

	public void onConfigurationChanged(Configuration a_NewConfig) {
	}

	public void onWindowFocusChanged(boolean a_HasFocus) {
	}
	
	public void setContentView(int a_ResId) {
		// With a null parent the view is only stored, not attached anywhere; the caller must add
		// mRootView to a view hierarchy for it to show.
		mRootView = getLayoutInflater().inflate(a_ResId, null);
	}
	
	public View findViewById(int a_ResId) {
		// Searches only inside the inflated root, not the host's window.
		return mRootView.findViewById(a_ResId);
	}

	
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
	}
	
	public void startActivity(Intent a_Intent) {
		mContext.startActivity(a_Intent);
	}
	
	public void startActivityForResult(Intent a_Intent, int a_RequestCode) {
		// The result goes to the host Activity; nothing in this class routes it to its own
		// onActivityResult.
		mContext.startActivityForResult(a_Intent, a_RequestCode);		
	}
	
	/////////////////////////////////////////////////
	// MyActivity to have same signatures as in Activity
	/////////////////////////////////////////////////
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
		return false;
	}
	
	protected void onSaveInstanceState(Bundle a_OutState) {
	}
	
	protected void onRestoreInstanceState(Bundle a_Bundle) {
	}

	protected Dialog onCreateDialog(int a_Id) {
		return null;
	}

	protected int mActivityId;

	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	/**
	 * Takes the MyMenu wrapper, not a Menu like the prepare and select hooks do.
	 */
	public boolean onCreateOptionsMenu(MyMenu a_Menu) {
		return false;
	}
	
	public boolean onPrepareOptionsMenu(Menu a_Menu) {
		return false;
	}
	
	public boolean onOptionsItemSelected(MenuItem a_Item) {
		return false;
	}
	
	public boolean onContextItemSelected(MenuItem item) {		
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
		
	}

	/////////////////////////////
	//    Context forward     //
	///////////////////////////////////////////////
	// signature must be the same as Activity's one
	///////////////////////////////////////////////
	public Resources getResources() {
		return mContext.getResources();
	}
	
	public Context getApplicationContext() {
		return mContext.getApplicationContext();
	}
		
	public Object getSystemService(String name) {
		return mContext.getSystemService(name);
	}
	
	public ContentResolver getContentResolver() {
		return mContext.getContentResolver();
	}
	
	public final String getString(int resId) {
		return mContext.getString(resId);
	}
	
	public final CharSequence getText(int resId) {
		return mContext.getText(resId);
	}
	
	public WindowManager getWindowManager () {
		return mContext.getWindowManager();
	}
	
	public LayoutInflater getLayoutInflater() {
		return mContext.getLayoutInflater();
	}

	public void unregisterReceiver(BroadcastReceiver a_Receiver) {
		mContext.unregisterReceiver(a_Receiver);
	}

	public Intent registerReceiver(BroadcastReceiver a_Receiver, IntentFilter a_Filter) {
		return mContext.registerReceiver(a_Receiver, a_Filter);
	}
	
	protected void onPrepareDialog(int a_Id, Dialog a_Dialog) {
	}
		
	public final void showDialog(int a_Id) {
		// The host creates the dialog; this class's onCreateDialog and onPrepareDialog are not
		// called from here.
		mContext.showDialog(a_Id);
	}

	public final void dismissDialog(int a_Id) {
		mContext.dismissDialog(a_Id);
	}
	
	public final void removeDialog(int a_Id) {
		mContext.removeDialog(a_Id);
	}	

	protected Intent mIntent;
	public Intent getIntent() {
		return mIntent;
	}

	public void lockScreen(boolean a_Lock) {
		// Has an effect only when the host is a ListMyActivity; for any other host the call does
		// nothing.
		if (mContext instanceof ListMyActivity) {
			((ListMyActivity)mContext).mTabContent.lockScreen(a_Lock);
		}
	}
	
    /**
     * Lets the hosting activity manage the given cursor.
     *
     * @param a_Cursor The Cursor to start managing.
     */
    public void startManagingCursor(Cursor a_Cursor) {
    	mContext.startManagingCursor(a_Cursor);
	}
}
