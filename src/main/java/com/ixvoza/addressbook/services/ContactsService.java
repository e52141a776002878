package com.ixvoza.addressbook.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvoza.addressbook.ContactsApplication;
import com.ixvoza.addressbook.R;
import com.ixvoza.addressbook.provider.ContactsProvider;
import com.ixvoza.addressbook.utility.Parser;
import com.ixvoza.addressbook.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService for the two load actions; it is also the Volley listener, so onResponse and
 * onErrorResponse run on the main thread, after onHandleIntent has returned.
 */
public class ContactsService extends IntentService implements Response.ErrorListener, Response.Listener<JSONObject> {
    public static final String ACTION_LOAD_ENABLE_OPCO = "com.ixvoza.cloud.services.action.LOAD_ENABLE_OPCO";
    public static final String ACTION_NETWORKLOAD_ENABLE_OPCO = "com.ixvoza.cloud.services.action.NETWORKLOAD_ENABLE_OPCO";

    private static final String TAG = ContactsService.class.getName();

    /**
     * Seeds the opco table from the bundled asset, but only when the table is empty. It runs on
     * the caller's thread. A null cursor means nothing is loaded.
     */
    public static void requestLoadEnableOpco(Context context) {
        Cursor cursor = context.getContentResolver().query(ContactsProvider.OPCO_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                try {
                    Parser.startParser(context.getContentResolver(), new JSONObject(Utility.loadJSONFromAsset(context, "enabled_opcos.json")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

    }

    /**
     * Asks the service to fetch the list over the network. The work happens in
     * handleActionNetworkLoadEnableOpco.
     */
    public static void requestNetworkLoadEnableOpco(Context context) {
        Intent intent = new Intent(context, ContactsService.class);
        intent.setAction(ACTION_NETWORKLOAD_ENABLE_OPCO);
        context.startService(intent);
    }

    public ContactsService() {
        super("ContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent or an unknown action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_ENABLE_OPCO.equals(action)) {
                handleActionLoadEnableOpco();
            } else if (ACTION_NETWORKLOAD_ENABLE_OPCO.equals(action)) {
                handleActionNetworkLoadEnableOpco();
            }
        }
    }

    private void handleActionLoadEnableOpco() {
        Cursor cursor = this.getContentResolver().query(ContactsProvider.OPCO_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                try {
                    Parser.startParser(this.getContentResolver(), new JSONObject(Utility.loadJSONFromAsset(this, "enabled_opcos.json")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
    }

    /**
     * When offline nothing is sent and no error broadcast goes out, so listeners hear nothing.
     */
    private void handleActionNetworkLoadEnableOpco() {

        if (Utility.isConnected(this)) {
            Utility.logInfo(TAG, "handleActionNetworkLoadEnableOpco: --> ");
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, getString(R.string.link_opco_list_url), "", this, this);
            ContactsApplication application = ((ContactsApplication) getApplication());
            ContactsApplication.getQueue().add(jsonObjectRequest);
        }
    }

    /**
     * The broadcast is local, so only receivers inside this app see it.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        Intent intent = new Intent();
        intent.setAction("REQUEST_LOADOPCO_ERROR");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            Utility.logInfo(TAG, "onResponse: --> " + response);
            // Check before deleting, because the delete empties the table and a later check would
            // always start from false.
            boolean before = Utility.checkEnableOpco(this);

            //Erase all.
            this.getContentResolver().delete(ContactsProvider.OPCO_URI, null, null);

            //insert new cache
            Parser.startParser(this.getContentResolver(), response);

            // notify only when the current operator has just become enabled
            if (!before && Utility.checkEnableOpco(this)) {
                Utility.logInfo(TAG, "onResponse: --send notifcation> ");
                Utility.sendNotification(this);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
