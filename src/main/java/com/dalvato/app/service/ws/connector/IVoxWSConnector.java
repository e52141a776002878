/*
 * Holds only constants for the snapshot and sync-schedule services. These are string keys for
 * parameter mappings, XML element names with the values they carry, keys for returned parameters,
 * and integer codes for report types and frequencies.
 */
package com.dalvato.app.service.ws.connector;

/**
 * Interface defining needed tags (from a mapping point of view) for snaptshots
 * and sync schedules webservices.
 */
public interface IVoxWSConnector {

    // Mapping parameter ids
    public final static String MAPPING_SNAPSHOTID_PARAMETER = "snapshotId";
    public final static String MAPPING_REPORTTYPE_PARAMETER = "reportType";
    public final static String MAPPING_FREQUENCY_PARAMETER = "recurrence";

    // Xml element tags
    public final static String STARTDATE_ELEMENT = "startDate";
    public final static String RESULT_ELEMENT = "result";
    public final static String NBCONTACT_ELEMENT = "nbContacts";
    public final static String LASTSYNCDATE_ELEMENT = "lastSyncDate";
    /**
     * The report type is read from an element named "value", whose text is one of the three string
     * codes that follow.
     */
    public final static String REPORTTYPE_ELEMENT = "value";
    public final static String REPORTTYPE_ELEMENT_EMAIL = "EMAIL";
    public final static String REPORTTYPE_ELEMENT_NOTIF = "NOTIF";
    public final static String REPORTTYPE_ELEMENT_NONE = "NONE";
    /**
     * The frequency element carries one of the three string codes that follow.
     */
    public final static String FREQUENCY_ELEMENT = "frequency";
    public final static String FREQUENCY_ELEMENT_MONTH = "MONTH";
    public final static String FREQUENCY_ELEMENT_2WEEK = "TWO_WEEKS";
    public final static String FREQUENCY_ELEMENT_WEEK = "WEEK";

    // Xml parameter tag
    public final static String RETPARAM_STARTDATE = "retparameterstardate";
    /**
     * Each key carries a "retparameter" prefix, which keeps it distinct from the element name it
     * pairs with.
     */
    public final static String RETPARAM_NBCONTACT = "retparameternbcontact";
    public final static String RETPARAM_LASTSYNCDATE = "retparameterlastsyncdate";
    public final static String RETPARAM_REPORTTYPE = "retparameterreporttype";
    public final static String RETPARAM_FREQUENCY = "retparameterfrequency";

    // Report type 0 = NONE / 1 = Application Notif / 2 = Email 3 => BOTH
    public final static int REPORTTYPE_NONE = 0;
    public final static int REPORTTYPE_NOTIF = 1;
    public final static int REPORTTYPE_EMAIL = 2;
    /**
     * Equals REPORTTYPE_NOTIF | REPORTTYPE_EMAIL (1 | 2 = 3), so each of the two bits can be
     * tested on its own.
     */
    public final static int REPORTTYPE_EMAIL_AND_NOTIF = 3;

    // Frequency types: week / two weeks / month
    public final static int FREQUENCY_WEEK = 3;
    /**
     * These integers are separate from the string frequency codes above; nothing in this interface
     * maps one set to the other.
     */
    public final static int FREQUENCY_2WEEK = 4;
    public final static int FREQUENCY_MONTH = 5;
}
