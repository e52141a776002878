package com.dalvato.sync.client.pim.event;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.EventList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;

import java.util.Enumeration;
import java.util.Map;

/**
 * Calendar event list backed by the Android calendar provider. Most list operations are empty and
 * return null, false, 0 or -1; only counting, id enumeration and item creation do real work.
 */
public class BEventList implements EventList {

    /**
     * Context for internal use.
     */
    protected Context mContext;

    /**
     * Client's database name.
     */
    protected String _clientDbName;

    /**
     * Settings read from the device XML.
     */
    protected Map<String, String> mStrXMLParam;

    /**
     * Calendar's ID.
     */
    protected int mDbId;

    /**
     * Log tag.
     */
    private static final String TAG = "BEventList - ";

    /**
     * 
     * @param a_DbId
     * @param a_Param
     * @param a_StrXMLParam
     */
    public BEventList(int a_DbId, Object a_Param, Map<String, String> a_StrXMLParam) {
        // The parameter object must be an Android Context, or this cast throws ClassCastException.
        mContext = (Context) a_Param;
        mStrXMLParam = a_StrXMLParam;
        mDbId = a_DbId;

        // set name according to devices XML
        String strDbName = a_StrXMLParam.get("DbName");
        // A null or empty "DbName" entry falls back to the default name for this database id. A
        // missing map would throw NullPointerException here.
        if (!TextUtils.isEmpty(strDbName)) {
            _clientDbName = strDbName;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public void addCategory(String category) {}

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#close()
     */
    public void close() throws PIMException {}

    /**
     * Number of events in the calendar.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#count()
     */
    public int count() {
        // Runs a full query over all events just to count them, so the cost grows with the
        // calendar size.
        Cursor managedCursor = EventEnumeration.getList(mContext);

        int count;

        // A null cursor, as when the provider is unavailable, counts as an empty calendar rather
        // than an error.
        if (managedCursor == null) {
            count = 0;
        } else {
            count = managedCursor.getCount();
            // The cursor is closed right after counting, since nothing else holds it.
            managedCursor.close();
        }
        return count;
    }

    /**
     * Create a new, not yet stored, BEvent.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.EventList#createEvent()
     */
    public Event createEvent() {
        // An id of -1 marks an event that has not been stored yet.
        return createEvent(-1);
    }

    /**
     * Create a new BEvent
     * 
     * @see com.dalvato.sync.client.engine.pim.api.EventList#createEvent()
     */
    public Event createEvent(long a_EventId) {
        return new BEvent(mContext, a_EventId);
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public void delete(String a_Id) {}

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public void deleteCategory(String category, boolean deleteUnassignedItems) {}

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public String getArrayElementLabel(int stringArrayField, int arrayElement) {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public String getAttributeLabel(int attribute) {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Always returns the calendar database type.
     */
    public int getDbId() {
        // This ignores mDbId and always returns the fixed calendar type value, whatever id was
        // passed to the constructor.
        return 2048;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public boolean getDontReverseFormattedName() {
        return false;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public String[] getCategories() {
        return null;
    }

    /**
     * Get field's datatype.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldDataType(int)
     */
    public int getFieldDataType(int a_Field) {
        // Fields 102 and 106 map to type 2 and field 105 to type 3. Every other field, supported
        // or not, falls through to type 4.
        switch (a_Field) {
        case 102:
        case 106:
            return 2;

        case 105:
            return 3;

        default:
            return 4;
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public String getFieldLabel(int field) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @return mContext
     */
    public Object getParameters() {
        return mContext;
    }

    /**
     * Get the name of the BEventList.
     */
    public String getName() {
        return _clientDbName;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public Event importEvent(Event item) {
        return null;
    }

    /**
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedArrayElements(int)
     */
    public int[] getSupportedArrayElements(int stringArrayField) {
        return null;
    }

    /**
     * Event's supported attributes.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedAttributes(int)
     */
    public int[] getSupportedAttributes(int field) {
        return null;
    }

    /**
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMItem#getSupportedFields()
     */
    public int[] getSupportedFields() {
        // Returns the shared static array itself, so a caller that writes into it changes the
        // supported fields for every list.
        return BEvent.mSupportedFields;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public Enumeration<TSyncId> ids(int a_FillMode, boolean a_MakeHashCode) throws PIMException {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public boolean isCategory(String category) {
        return false;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return false;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Always returns true for any attribute on any field.
     */
    public boolean isSupportedAttribute(int field, int attribute) {
        // Returns true even for fields that isSupportedField rejects.
        return true;
    }

    /**
     * True if we support this field.
     */
    public boolean isSupportedField(int a_Field) {
        // A linear scan over the supported fields is enough for a short array.
        int[] sf = getSupportedFields();

        for (int field : sf) {
            if (a_Field == field) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not implemented.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#items()
     */
    public Enumeration<PIMItem> items() throws PIMException {
        return null;
    }

    /**
     * Not implemented.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#items(PIMItem)
     */
    public Enumeration<PIMItem> items(PIMItem matchingItem) throws PIMException {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public Enumeration<PIMItem> items(String matchingValue) throws PIMException {
        return null;
    }

    /**
     * Not implemented.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#itemsByCategory(String)
     */
    public Enumeration<PIMItem> itemsByCategory(String category) throws PIMException {
        return null;
    }

    /**
     * Not implemented.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxCategories()
     */
    public int maxCategories() {
        return 0;
    }

    /**
     * Not implemented.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxValues(int)
     */
    public int maxValues(int field) {
        return 0;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public void removeEvent(Event item) throws PIMException {}

    /**
     * The repeat rule fields that the calendar rules read and written by BEvent hold for a
     * frequency; none for an unknown frequency.
     */
    public int[] getSupportedRepeatRuleFields(int frequency) {
        switch (frequency) {
        case RepeatRule.DAILY:
            return new int[] {RepeatRule.FREQUENCY, RepeatRule.INTERVAL, RepeatRule.COUNT, RepeatRule.END};
        case RepeatRule.WEEKLY:
            return new int[] {RepeatRule.FREQUENCY, RepeatRule.INTERVAL, RepeatRule.COUNT, RepeatRule.END,
                    RepeatRule.DAY_IN_WEEK};
        case RepeatRule.MONTHLY:
            return new int[] {RepeatRule.FREQUENCY, RepeatRule.INTERVAL, RepeatRule.COUNT, RepeatRule.END,
                    RepeatRule.DAY_IN_MONTH, RepeatRule.DAY_IN_WEEK, RepeatRule.WEEK_IN_MONTH};
        case RepeatRule.YEARLY:
            return new int[] {RepeatRule.FREQUENCY, RepeatRule.INTERVAL, RepeatRule.COUNT, RepeatRule.END,
                    RepeatRule.DAY_IN_MONTH, RepeatRule.MONTH_IN_YEAR};
        default:
            return new int[0];
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public void renameCategory(String currentCategory, String newCategory) {}

    /**
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#setDontReverseFormattedName(boolean)
     */
    public void setDontReverseFormattedName(boolean reverseFormattedName) {}

    /**
     * Not implemented.
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#setGroupId(java.lang.String)
     */
    public void setGroupId(String groupId) {}

    /**
     * Size of a string array field; always 0.
     * 
     * @param stringArrayField
     * @return int
     */
    public int stringArraySize(int stringArrayField) {
        return 0;
    }

    /**
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#supportDetectionModifications()
     */
    public boolean supportDetectionModifications() {
        return false;
    }

    /**
     * 
     * @param a_Id
     * @param a_Load
     * @param a_Fields
     */
    public PIMItem getItem(long a_Id, boolean a_Load, IFields a_Fields) {
        // The cast holds because createEvent always builds a BEvent.
        BEvent event = (BEvent) createEvent(a_Id);

        // Without loading, the event carries only its id, and its fields stay unread.
        if (a_Load) {
            event.load(a_Fields);
        }

        return event;
    }

    /**
     * 
     * @param a_FillMode
     * @param a_Fields
     */
    public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields) throws PIMException {
        // Each call opens a new cursor that stays open until the enumeration is fully consumed.
        return new EventEnumeration(mContext, this, a_FillMode, a_Fields);
    }

    /**
     * Use personal sync adapter.
     * @return true if the PIMList need to use a personal sync adapter.
     */
    public boolean usePersonalSyncAdapter() {
        return false;
    }


    public boolean isGroupingField(int mainField) {
        return false;
    }
    
    public int groupingArrayPos(int mainField, int groupingField, IFields  a_Fields) {
        return -1;
    }
    
    public int getGroupingField(int mainField, IFields a_Fields) {
        return -1;
    }

}
