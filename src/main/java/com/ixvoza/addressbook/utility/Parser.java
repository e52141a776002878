package com.ixvoza.addressbook.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import com.ixvoza.addressbook.provider.ContactsProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    /**
     * Upserts one row per array element, keyed on mcc and mnc. A null object does nothing.
     * optString gives "" for missing fields. The root timestamp is copied into every row.
     */
    public static void startParser(ContentResolver contentResolver, JSONObject jsonObject) throws JSONException {

        if (jsonObject != null) {
            String timestamp = jsonObject.optString("timestamp");

            JSONArray opcoLists = jsonObject.optJSONArray("enabled_opcos");
            if (opcoLists != null) {

                for (int i = 0; i <= opcoLists.length(); i++) {
                    JSONObject element = opcoLists.optJSONObject(i);
                    if (element != null) {
                        ContentValues values = new ContentValues();
                        values.put("timestamp_opco", timestamp);

                        String mcc = element.optString("mcc");
                        String mnc = element.optString("mnc");
                        if (!TextUtils.isEmpty(mcc)) {
                            values.put("mcc_opco", mcc);
                        }

                        if (!TextUtils.isEmpty(mnc)) {
                            values.put("mnc_opco", mnc);
                        }

                        String country = element.optString("country");
                        values.put("country_opco", country);
                        String name = element.optString("name");

                        values.put("name_opco", name);


                        // Tries an update first and inserts only when no existing row matched.
                        int row = contentResolver.update(ContactsProvider.OPCO_URI, values, "mcc_opco=? AND mnc_opco=?", new String[]{mcc, mnc});
                        if (row <= 0) {
                            contentResolver.insert(ContactsProvider.OPCO_URI, values);
                        }

                    }
                }
            }
        }
    }
}
