/*
 * Table and column names that DBHelper uses to build the opco schema; Opco inherits _ID from
 * BaseColumns.
 */
package com.ixvoza.addressbook.provider;

import android.provider.BaseColumns;

public interface Tables {

    String OPCO_TABLE = "opco_table";

    interface Opco extends BaseColumns {
    	String NAME = "name_opco";
        String MCC  = "mcc_opco";
        String COUNTRY  = "country_opco";
        String MNC  = "mnc_opco";
        String TIMESTAMP  = "timestamp_opco";
    }

}
