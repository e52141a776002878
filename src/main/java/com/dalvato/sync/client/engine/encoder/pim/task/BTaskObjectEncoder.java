/*
 * Encodes and decodes to-do items as vCalendar 1.0 VTODO text, passing the base encoder the
 * VCALENDAR and VTODO lines that wrap each item. Only field 101 gets special handling: its boolean
 * is written as status text, "COMPLETED" for true and "NEEDS ACTION" for false, and that text is
 * read back into a boolean without regard to case. Reads of other boolean fields go to the base
 * encoder.
 */
package com.dalvato.sync.client.engine.encoder.pim.task;

import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.pim.api.FieldFullException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.utils.BSyncDBLogger;

import java.util.Map;

/**
 * This class encodes todo items as vCalendar VTODO objects.
 */
public class BTaskObjectEncoder extends BPimObjectEncoder {
    private static final String DB_ID = "taskinfos";

    private static final String STATUS_COMPLETED = "COMPLETED";

    /**
     * The status written for an item that is not completed; it contains a space, unlike the
     * completed status.
     */
    private static final String STATUS_NEEDSACTION = "NEEDS ACTION";

    public BTaskObjectEncoder(PIMList pimList, Map strXmlParam) {
        super(pimList, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\n",
                "END:VTODO\r\nEND:VCALENDAR\r\n", 100,
                201, 202,
                200, strXmlParam);
    }

    protected String getDbId() {
        return DB_ID;
    }

    protected int getItemType() {
        return 6;
    }

    // ------------------------------------------------------------------------
    // ---- protected - Specific methods
    // -----------------------------------
    // ------------------------------------------------------------------------
    /**
     * Just returns the ID for the current todo revision.
     */
    protected int getRevisionId() {
        return 106;
    }

    // ------------------------------------------------------------------------
    // ---- protected - Encoding methods
    // -------------------------------
    // ------------------------------------------------------------------------

    protected String getBoolean(int field, int pos) {
        String value;

        // With no current item there is nothing to read, so the result is null.
        if (_pimItem == null) {
            value = null;
        } else if (field == 101) {
            // the completed field is encoded as a status
            boolean val = _pimItem.getBoolean(101, pos);

            value = val ? STATUS_COMPLETED : STATUS_NEEDSACTION;

        } else {
            value = super.getBoolean(field, pos);
        }
        return value;
    }

    protected void setBoolean(int id, int attributes, String value) {
        // Only non-empty values for field 101 are handled; any other field or an empty value is
        // dropped here without reaching the base setter.
        if (id == 101 && value != null
                && value.length() != 0) {
            try {
                if (STATUS_COMPLETED.equalsIgnoreCase(value)) {
                    _pimItem.addBoolean(id, attributes, true);
                } else if (STATUS_NEEDSACTION.equalsIgnoreCase(value)) {
                    _pimItem.addBoolean(id, attributes, false);
                } else {
                    // Text matching neither status adds no value to the item and is only logged.
                    BSyncDBLogger.debug("setBoolean - the value "
                            + value
                            + " is not correct (true/false)");
                }
            } catch (FieldFullException e) {
                BSyncDBLogger.debug(e);
            }

        }
    }

}
