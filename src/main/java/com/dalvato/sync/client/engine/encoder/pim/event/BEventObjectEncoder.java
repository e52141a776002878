package com.dalvato.sync.client.engine.encoder.pim.event;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.EventEx;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.utils.BUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

public class BEventObjectEncoder extends BPimObjectEncoder {

	/**
	 * Bit masks for WEEK_IN_MONTH, indexed 0-4 for "1+" to "5+" and 5-9 for "1-" to "5-".
	 */
	private static final int[] WEEKS = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200 };

	private final static String TAG = "BEventObjectEncoder - ";

    private final static String DB_ID = "eventinfos";

	/** The Alarm attributes ID. */
	private int mAlarmAttributesId;

	/** The Alarm. */
	private String mAlarm;

	/** The Start date attributes ID. */
	private int mStartAttributeId;

	/** The Start date. */
	private String mStart;

	/** The End date attributes ID. */
	private int mEndAttributeId;

	/** The End date. */
	private String mEnd;

	/** The entry type. */
	private int mEntryType;

	/** The untimed value for event. */
    private static final String UNTIMED_VALUE_FALSE = "FALSE";
    private static final String UNTIMED_VALUE_TRUE = "TRUE";
    
	/** Is it untimed event or not. */
	private boolean mIsUntimedEvent;
	
    /** This field indicates if the current event has filled the enddate field */
    private boolean mHasEndDateFilled;
    
	/**
	 * Constructor.
	 * 
	 * @param a_PimList
	 *            The PIMList that correspond to the PIMItem to encode.
	 * @param a_StrXMLParam
	 *            The XML parameters.
	 */
	public BEventObjectEncoder(final PIMList a_PimList, final Map a_StrXMLParam) {
		// The fixed vCalendar 1.0 header and footer wrap each VEVENT body.
		super(a_PimList, "BEGIN:VCALENDAR\r\n" + "VERSION:1.0\r\n" + "BEGIN:VEVENT\r\n", "END:VEVENT\r\n" + "END:VCALENDAR\r\n",
                // Body
				101, 
                // Normal Begin of Item
                201, 
                // Normal End of Item
                202, 
                // Multiple Items
				200,
				a_StrXMLParam);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDbId() {
        return DB_ID;
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode(final PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;
		mStart = null;
		mEnd = null;
		mAlarm = null;
		// The entry type is computed once per item before the base encode, because the date and
		// RRULE getters depend on it. It and the dates are cleared afterwards so nothing leaks
		// into the next call.
		mEntryType = getItemType();
		final byte[] data = super.encode(a_PimItem);
		mEntryType = 0;
		mStart = null;
		mEnd = null;
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int decode(boolean a_Update, final byte[] a_Data, final PIMItem a_PimItem) throws SyncException {
		// The decode state is reset so that untimed or entry-type values from a previous item
		// cannot change this one.
		mStart = null;
		mEnd = null;
		mAlarm = null;
		mEntryType = 0;
		mIsUntimedEvent = false;
		final int result = super.decode(a_Update, a_Data, a_PimItem);

		if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "decode - Item type is " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String get(final int a_FieldType, final int a_FieldId, final int a_Index) throws SyncException {
		String result = null;

		if (a_FieldType == 3) {
			// Date case
			if (a_FieldId == 106) {
				long startDate = getDate(106, a_Index);
                switch (mEntryType) {
                case 2:
                case 3:
                    // Extract YYYYMMDD from UTC date and add T000000
                    result = BUtils.toUtc(new Date(startDate)).substring(0, 8) + "T000000";
                    break;

                default:
					result = BUtils.toUtc(new Date(startDate));
                    break;
                }
				// keep useful value in memory
				mStart = result;
			} else if (a_FieldId == 102) {
                int entryType = mEntryType;
                // Type 2 always ends at T240000 on the start day, so any stored end date is
                // ignored.
                if(entryType == 2) {
                    long startDate = getDate(106, a_Index);
                    result = BUtils.toUtc(new Date(startDate));
                    // Extract YYYYMMDD from UTC date and add T240000
                    result = result.substring(0, 8) + "T240000";
                } else {
                    // Test if the END field is present
                    if (mHasEndDateFilled == false) {
                        long startDate = getDate(106, a_Index);
                        
                        if(entryType == 3) {
                            result = BUtils.toUtc(new Date(startDate)).substring(0, 8) + "T240000";
                        } else {
                            result = BUtils.toUtc(new Date(startDate));
                        }
                        if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", "BEventObjectEncoder - get() - No end date filled. Get start date. Field " + a_FieldId + " result=" + result);}
                    } else {
                        if(entryType == 3) {
                            // decrement by 1 ms so that the date points to the day before midnight
                            result = BUtils.toUtc(new Date(getDate(a_FieldId, a_Index) - 1)); 
                            result = result.substring(0, 8) + "T240000";
                        } else {
                            result = BUtils.toUtc(new Date(getDate(a_FieldId, a_Index)));
                        }
                    }
                }
            } else {
				result = BUtils.toUtc(new Date(getDate(a_FieldId, a_Index)));
			}
		} else if (a_FieldId == 100 && _pimList.isSupportedField(106)) {
			long startDate = getDate(106, a_Index);
			int alarmDelta = _pimItem.getInt(100, 0);
			// The alarm is written as an absolute time, start minus the delta in seconds. For
			// example a 900 s delta on a 10:00 start gives 09:45. The int multiply overflows for
			// deltas over about 24 days.
			result = BUtils.toUtc(new Date(startDate - (alarmDelta * 1000)));
        } else if (a_FieldId == EventEx.RRULE) {
            // Get rrule
            result = getRRule(_pimItem);
        } else if (a_FieldId == EventEx.EXDATE) {
            // Get exdate
            result = getExDate(_pimItem);
        } else if (a_FieldId == EventEx.UNTIMED) {
            if(mEntryType == 2 || mEntryType == 3) {
                result = UNTIMED_VALUE_TRUE;
            } else {
                result = UNTIMED_VALUE_FALSE;
            }
        } else if (a_FieldId == EventEx.ENTRYTYPE) {
            result = CLIENTENUM.DatabaseTypeId.toString(mEntryType);
		} else {
			// get string value
			result = super.get(a_FieldType, a_FieldId, a_Index);
		}

		return result;
	}

	/**
	 * Get the Item type.
	 * 
	 * @return The Item type.
	 */
	@Override
	protected int getItemType() {
		int result = 0;

		if (_pimItem != null) {
			result = 1;

			// Check if UNTIMED field is present and with true value
			if (_pimItem.getBoolean(EventEx.UNTIMED, 0)) {
				// It can be a full day repeat item or a full day item
				RepeatRule rrule = ((Event) _pimItem).getRepeat();

				// A full-day item counts as type 2 only when it repeats yearly with interval 1.
				// Any other untimed item is type 3.
				if (rrule != null && rrule.getInt(0) == 19 && rrule.getInt(128) == 1) {
					result = 2;
				} else {
					result = 3;
				}
			}

			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getItemType() - ITEM TYPE: " + CLIENTENUM.DatabaseTypeId.toString(result));}
		}

		return result;
	}

	/**
	 * Get the sync Revision field id (SYNC_REVISION of the mapping).
	 * 
	 * @return The sync Revision field id.
	 */
	@Override
	protected int getRevisionId() {
		return 105;
	}

    /**
     * @return an array of fields that we want to encode.
     */
    @Override
    protected int[] getFilledFields() {
        final Event event = (Event)_pimItem;
        
        // Look for rrule
        final RepeatRule rrule = event.getRepeat();
        
        int filledFields[] = _pimItem.getFields();
        int i;
        
        // HACK for end date
        mHasEndDateFilled = false;
        
        if (filledFields != null) {
            int tempFilledFields[] = filledFields;
            filledFields = new int[ tempFilledFields.length + 2];

            for (i = 0; i < tempFilledFields.length; i++) {
                if (tempFilledFields[i] == 102) {
                    mHasEndDateFilled = true;
                }
                filledFields[i] = tempFilledFields[i];
            }
            // UNTIMED and ENTRY_TYPE are added for every item that has fields, and get derives
            // both from mEntryType.
            filledFields[tempFilledFields.length] = EventEx.UNTIMED;
            filledFields[tempFilledFields.length + 1] = EventEx.ENTRYTYPE;
            
            // An END field is appended only when the item lacks one and the list supports it.
            // countValues then reports 1 value and getAttributes reports 0 for it.
            if (mHasEndDateFilled == false && isSupported(102, 0)) {
                if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getFilledFields adding field END if supported");}

                // Add END date
                tempFilledFields = filledFields;
                filledFields = new int[tempFilledFields.length + 1];
                for (i = 0; i < tempFilledFields.length; i++) {
                    filledFields[i] = tempFilledFields[i];
                }
                filledFields[tempFilledFields.length] = 102;
            }
        }
        
        if (rrule != null) {
            final Enumeration exDates = rrule.getExceptDates();
            
            if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getFilledFields : getRepeat() returned something");}
            if (exDates == null || exDates.hasMoreElements() == false) {
                if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getFilledFields : getExceptDates() returned nothing");}
            } else {
                if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getFilledFields : getExceptDates() returned something");}
            }
            
            // An item with no fields but a rule still emits RRULE, and EXDATE is added only when
            // at least one exception date exists, so no empty tag is written.
            if (filledFields == null) {
                if (exDates == null  || exDates.hasMoreElements() == false) {
                    filledFields = new int[] { EventEx.RRULE };
                } else {
                    filledFields = new int[] { EventEx.RRULE, EventEx.EXDATE };
                }
            } else {
                int tempFilledFields[] = filledFields;
                
                if (exDates == null  || exDates.hasMoreElements() == false) {
                    filledFields = new int[ tempFilledFields.length + 1];
                } else {
                    filledFields = new int[ tempFilledFields.length + 2];                
                }
                
                for (i = 0; i < tempFilledFields.length; i++) {
                    filledFields[i] = tempFilledFields[i];
                }
                filledFields[tempFilledFields.length] = EventEx.RRULE;
                
                // A length of base+2 means exception dates are present, and only then does the
                // last slot get EXDATE.
                if (filledFields.length == tempFilledFields.length + 2) {
                    filledFields[tempFilledFields.length + 1] = EventEx.EXDATE;
                }
            }
        } else {
            if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getFilledFields : getRepeat() returned NULL");}
        }
        
        return filledFields;
    }

    /**
     * Returns the field type.  Manage RRULE, EXDATE, UNTIMED and ENTRY_TYPE specific cases.
     * 
     * @param a_FieldId
     *            The field id.
     * @return The field type.
     */
    @Override
    protected int getFieldType(final int a_FieldId) {
        if (a_FieldId == EventEx.RRULE || a_FieldId == EventEx.EXDATE) {
            return 4;
        } else if (a_FieldId == EventEx.UNTIMED) {
            return 6;
        } else if (a_FieldId == EventEx.ENTRYTYPE) {
            return 4;
        }
        
		return super.getFieldType(a_FieldId);
	}
    
    /**
     * Convert entry type to Untimed event if necessary.
     */
    private void convertEntryType() {
        // Only a plain type-1 event is promoted to type 3 when untimed. Types 2 and 3 are left as
        // they are, whichever of UNTIMED or ENTRY_TYPE arrives first.
        if (mIsUntimedEvent && mEntryType == 1) {
            mEntryType = 3;
            if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "convertEntryType ENTRY_TYPE converted to: " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));}
        }
    }
    
	/** {@inheritDoc} */
    @Override
    protected void setString(final int a_FieldId, final int a_AttributesId, final String a_Value) {
        if (a_FieldId == EventEx.RRULE)
        {
            if (a_Value != null)  {
                setRRule(a_Value, _pimItem);
            }
        } else if (a_FieldId == EventEx.EXDATE) {
            if (a_Value != null) {
                setExceptDates(a_Value, _pimItem);
            }
        } else if(a_FieldId == EventEx.ENTRYTYPE) {
            mEntryType = CLIENTENUM.DatabaseTypeId.parseInt(a_Value);
            if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setString ENTRY_TYPE (before conversion): " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));}
            convertEntryType();
            // A type-2 entry also sets field 1001 to 1002.
            if(mEntryType == 2) {
                 // Set Busy status
                 super.setInt(1001, a_AttributesId, String.valueOf(1002));
            }
        } else {
            super.setString(a_FieldId, a_AttributesId, a_Value);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void setBoolean(final int a_FieldId, final int a_AttributesId, final String a_Value) {
        if (a_FieldId == EventEx.UNTIMED) {
            mIsUntimedEvent = UNTIMED_VALUE_TRUE.equalsIgnoreCase(a_Value);
            // UNTIMED may arrive after the dates, so the stored start and end are reconverted
            // here. If the dates arrive later, setDate applies the conversion instead.
            setStartDateAccordingToUntimed();
            setEndDateAccordingToUntimed();
            if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setBoolean UNTIMED: " + mIsUntimedEvent);}
            convertEntryType();
            super.setBoolean(EventEx.UNTIMED, a_AttributesId, a_Value);
        } else {
            super.setBoolean(a_FieldId, a_AttributesId, a_Value);
        }
    }

    /**
     * Convert start date according to Untimed property.
     * @return <code>true</code> if it succeeds, <code>false</code> otherwise. 
     */
    private boolean setStartDateAccordingToUntimed() {
        boolean dateSet = false;
        // Only the date part of the start is kept, so a time given for an untimed event is
        // dropped.
        if (mIsUntimedEvent && mStart != null ) {
            // YYYYMMDDT000000Z
            mStart = mStart.substring(0, 8) + "T000000Z";
            super.setDate(106, mStartAttributeId, mStart);
            dateSet = true;
        }
        return dateSet;
    }

    /**
     * Set the End date according to the untimed property.
     * 
     * @return <code>true</code> if it succeeds, <code>false</code> otherwise.
     */
    private boolean setEndDateAccordingToUntimed() {
        boolean dateSet = false;
        if (mIsUntimedEvent && mEnd != null) {
            // YYYYMMDDT000000Z
            mEnd = mEnd.substring(0, 8) + "T000000Z";
            dateSet = true;

            // We need to add one day to the untimed event to have the appropriate end date
            mEnd = dateToUTC(UTCToDate(mEnd).getTime() + (24 * 60 * 60 * 1000));
            super.setDate(102, mEndAttributeId, mEnd);
        }
        return dateSet;
    }

	/** {@inheritDoc} */
    @Override
    protected void setInt(final int a_FieldId, final int a_AttributesId, final String a_Value) {
        if (a_FieldId == 100) {
            if (a_Value != null && a_Value.length() != 0) {
                // keep in memory useful value
                mAlarmAttributesId = a_AttributesId;
                mAlarm = a_Value;
                // The alarm delta can only be computed once both the start and the alarm are
                // known, so whichever arrives second triggers setAlarm.
                if (mStart != null) {
                    setAlarm();
                }
            }
		} else {
            super.setInt(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setDate(final int a_FieldId, final int a_AttributesId, String a_Value) {
		// is it already set ?
		boolean dateAlreadySet = false;

		if (a_FieldId == 106) {
			// keep in memory useful value
			mStartAttributeId = a_AttributesId;
			mStart = a_Value;
			if (mAlarm != null) {
				setAlarm();
			}
			// For untimed events the start is stored as T000000Z here, and the parent setDate is
			// skipped to avoid storing it twice.
			dateAlreadySet = setStartDateAccordingToUntimed();
        } else if (a_FieldId == 102) {
            if(a_Value != null) {
                // An end written as T240000 is turned into T000000 on the same day. The untimed
                // handling below then adds one day, giving midnight of the next day.
                if(a_Value.endsWith("240000Z")) {
                    a_Value = a_Value.substring(0, 8) + "T000000Z";
                } else if(a_Value.endsWith("240000")) {
                    a_Value = a_Value.substring(0, 8) + "T000000";
                }
            }
            // keep in memory useful value
            mEnd = a_Value;
            mEndAttributeId = a_AttributesId;
            dateAlreadySet = setEndDateAccordingToUntimed();
        }
		
		if (!dateAlreadySet) {
			// parent's method
			super.setDate(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/** Compute the alarm delta (Integer field) if possible. */
	private void setAlarm() {
		try {
			long startTime = UTCToDate(mStart).getTime();
			long alarmTime = UTCToDate(mAlarm).getTime();
			// Delta in seconds, start minus alarm. For example a 10:00 start and a 09:45 alarm
			// give 900. The result is stored on the item as an integer field.
			final int alarm = (int) ((startTime - alarmTime) / 1000L);
			super.setInt(100, mAlarmAttributesId, String.valueOf(alarm));
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setAlarm Integer field " + 100 + "/" + getFieldName(100)
					+ ", " + mAlarmAttributesId + "/" + getAttributesName(100, mAlarmAttributesId) + " set to: " + alarm);}
		} catch (final Exception e) {
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setAlarm SET fails..", e);}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getAttributes(final int a_FieldId, final int a_Pos) {
        // Synthesized fields, and END when it was not actually filled, have no item attributes, so
        // 0 is returned instead of asking the item.
        if (a_FieldId == EventEx.EXDATE || a_FieldId == EventEx.RRULE || a_FieldId == EventEx.UNTIMED || a_FieldId == EventEx.ENTRYTYPE 
                || (a_FieldId == 102 && mHasEndDateFilled == false)) {
			return 0;
		} else {
			return _pimItem.getAttributes(a_FieldId, a_Pos);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int countValues(final int a_FieldId) {
		int count;
		if (a_FieldId == EventEx.RRULE) {
			if (((Event) _pimItem).getRepeat() == null) {
				count = 0;
			} else {
				count = 1;
			}
		} else if (a_FieldId == EventEx.EXDATE) {
			if (((Event) _pimItem).getRepeat() == null) {
				count = 0;
			} else {
				// if RepeatRule exists (not null), get the Exception Dates and
				// test if there is one or more
				// or none exception dates (to avoid empty tags).
				final Enumeration exDatesEnum = ((Event) _pimItem).getRepeat().getExceptDates();
				// EXDATE counts as a value only when at least one exception date exists, so an
				// empty tag is never emitted.
				count = exDatesEnum != null && exDatesEnum.hasMoreElements() ? 1 : 0;
			}
        } else if(a_FieldId == EventEx.UNTIMED) {
            count = 1;
        } else if(a_FieldId == EventEx.ENTRYTYPE) {
            count = 1;
        } else if(a_FieldId == 102 && mHasEndDateFilled == false) {
            count = 1;
		} else {
			count = _pimItem.countValues(a_FieldId);
		}
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void removeField(final int a_FieldId) {
		if (a_FieldId == EventEx.RRULE) {
			((Event) _pimItem).setRepeat(null);
        } else if (a_FieldId == EventEx.EXDATE || a_FieldId == EventEx.UNTIMED || a_FieldId == EventEx.ENTRYTYPE) {
			// Nothing to do.
		} else {
			super.removeField(a_FieldId);
		}
	}

	/**
	 * Get restriction EXDATE field.
	 * 
	 * @param a_Item
	 *            The PIM Item.
	 * @return the EXDATE field.
	 */
	public String getExDate(final PIMItem a_Item) {
		String result = null;
		final RepeatRule rrule = ((Event) a_Item).getRepeat();
		StringBuffer strresult = null;

		if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getExDate");}

		if (rrule != null) {
			// Get ExceptDates enumeration
			final Enumeration exDates = rrule.getExceptDates();
			if (exDates != null) {
				// As long as we can see exDates, do stuff
				while (exDates.hasMoreElements()) {
					if (strresult == null) {
						strresult = new StringBuffer(10);
					} else {
						strresult.append(';');
					}
					// Exception dates are joined with ';' in UTC form, matching the split in
					// setExceptDates.
					strresult.append(BUtils.toUtc((Date) exDates.nextElement()));
				}
			}
			// Look if we have a result
			if (strresult != null) {
				result = strresult.toString();
				if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getExDate, string result=" + strresult);}
			} else {
				if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getExDate, string result=null");}
			}
		} else {
			// rrule == null
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getExDate return NULL, rrule=NULL");}
		}
		return result;
	}

	/**
	 * Get restriction RRULE field.
	 * 
	 * @param a_Item
	 *            The PIM Item.
	 * @return the RRULE field.
	 */
	public String getRRule(final PIMItem a_Item) {
		String result = null;
		String rule;

		if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getRRule");}

		final RepeatRule rrule = ((Event) a_Item).getRepeat();

		if (rrule != null) {
			final int[] fields = rrule.getFields();

			// Work only if Frequency present
			if (fields != null && fields.length >= 1) {

				// Merge all fields values
				for (int i = 1; i < fields.length; i++) {
					// All present field bits are OR-ed into fields[0], so fields[0] becomes a
					// presence mask for the tests below. This writes into the array returned by
					// getFields.
					fields[0] |= fields[i];
				}
				int iInterval;
				// Without an INTERVAL field the interval defaults to 1, so the output never
				// carries a 0 interval.
				if ((fields[0] & 0x80) == 0) {
                    iInterval = 1; // To avoid a null value
				} else {
					iInterval = rrule.getInt(128);
				}

				switch (rrule.getInt(0)) {
					case 16:
						// daily
						rule = "D" + iInterval + " ";
						break;
					case 17:
						// weekly
						rule = "W" + iInterval + " ";
						if ((fields[0] & 2) != 0) {
							// put days in the same format (MO to SU)
							rule += getDayInWeek(rrule.getInt(2));
						}
						break;
					case 18:
						// Which Monthly (Day or Week)
						if ((fields[0] & 1) != 0) {
							// MD[interval] [day]
							rule = "MD" + iInterval + " " + rrule.getInt(1) + " ";
						} else if ((fields[0] & 0x10) != 0
								&& (fields[0] & 2) != 0) {
							// MP[interval] [week].[day]
							rule = "MP" + iInterval + " ";
							rule += getWeekInMonth(rrule.getInt(16));
							rule += getDayInWeek(rrule.getInt(2));
						} else {
							// MD[interval] [day]
							rule = "MD" + iInterval + " ";
						}
						break;
					case 19:
						if ((fields[0] & 4) != 0) {
							// YD[interval] [day]
							rule = "YD" + iInterval + " " + rrule.getInt(4) + " ";
						} else if ((fields[0] & 8) != 0) {
							// YM[interval] month#[,#,...]
							rule = "YM" + iInterval + " ";
							rule += getMonthInYear(rrule.getInt(8));
						} else {
							// YM[interval] month#[,#,...]
							rule = "YM" + iInterval + " ";
							// A yearly rule with neither a day in year nor a month uses the month
							// of mStart, with its leading zero dropped ("05" becomes "5"). This
							// depends on the start date being read before the RRULE within the
							// same encode.
							if (mStart != null) {
								String month = mStart.substring(4, 6);
								// keep only the important digit
								if (month.charAt(0) == '0') {
									month = month.substring(1);
								}
								rule += month + " ";
							}
						}
						break;
					// An unknown frequency returns null, so no RRULE value is produced.
					default:
						if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG
								+ "getRRule return NULL : rrule.getInt(RepeatRule.FREQUENCY) is undefined");}
						return result;

				}
                
                // Check for special case
                if(mEntryType == 2) {
                    // Endless event
                    result = rule + "#0";
                } else if ((fields[0] & 0x20) != 0) {
                    // Termination count mode
                    result = rule + "#" + rrule.getInt(32);
				} else if ((fields[0] & 0x40) != 0) {
                    // Termination date mode
					result = rule + BUtils.dateToUTC(rrule.getDate(64));
				} else {
                    // Termination forever mode
                    result = rule + "#0";
                }

				if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV",
						TAG + "getRRule, rrule object=" + (result != null ? "not null" : "null") + ", string result=" + result);}

			} else {
				// (fields == null || fields.length < 1)
				if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getRRule return NULL, fields == null || fields.length < 1");}
			}

		} else {
			// rrule == null
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "getRRule return NULL, rrule=NULL");}
		}
		return result;
	}

	/**
	 * Get the string version of the RepeatRule.DAY_IN_WEEK integer field.
	 * 
	 * @param a_Days
	 *            the day value
	 * @return The string version of the RepeatRule.DAY_IN_WEEK integer field.
	 */
	private String getDayInWeek(final int a_Days) {
		String result = "";
		if ((a_Days & 0x8000) != 0) {
			result += "MO ";
		}
		if ((a_Days & 0x4000) != 0) {
			result += "TU ";
		}
		if ((a_Days & 0x2000) != 0) {
			result += "WE ";
		}
		if ((a_Days & 0x1000) != 0) {
			result += "TH ";
		}
		if ((a_Days & 0x800) != 0) {
			result += "FR ";
		}
		if ((a_Days & 0x400) != 0) {
			result += "SA ";
		}
		if ((a_Days & 0x10000) != 0) {
			result += "SU ";
		}
		return result;
	}

	/**
	 * Get the string version of the RepeatRule.WEEK_IN_MONTH integer field.
	 * 
	 * @param a_Weeks
	 *            the week value.
	 * @return The string version of the RepeatRule.WEEK_IN_MONTH integer field.
	 */
	private String getWeekInMonth(final int a_Weeks) {
		String result = "";
		if ((a_Weeks & 0x01) != 0) {
			result += "1+ ";
		}
		if ((a_Weeks & 0x02) != 0) {
			result += "2+ ";
		}
		if ((a_Weeks & 0x04) != 0) {
			result += "3+ ";
		}
		if ((a_Weeks & 0x08) != 0) {
			result += "4+ ";
		}
		if ((a_Weeks & 0x10) != 0) {
			result += "5+ ";
		}
		if ((a_Weeks & 0x20) != 0) {
			result += "1- ";
		}
		if ((a_Weeks & 0x40) != 0) {
			result += "2- ";
		}
		if ((a_Weeks & 0x80) != 0) {
			result += "3- ";
		}
		if ((a_Weeks & 0x100) != 0) {
			result += "4- ";
		}
		if ((a_Weeks & 0x200) != 0) {
			result += "5- ";
		}
		return result;
	}

	/**
	 * Get the string version of the RepeatRule.MONTH_IN_YEAR integer field.
	 * 
	 * @param a_Monthes
	 *            the month value.
	 * @return The string version of the RepeatRule.MONTH_IN_YEAR integer field.
	 */
	private String getMonthInYear(final int a_Monthes) {
		String result = "";
		if ((a_Monthes & 0x20000) != 0) {
			result += "1 ";
		}
		if ((a_Monthes & 0x40000) != 0) {
			result += "2 ";
		}
		if ((a_Monthes & 0x80000) != 0) {
			result += "3 ";
		}
		if ((a_Monthes & 0x100000) != 0) {
			result += "4 ";
		}
		if ((a_Monthes & 0x200000) != 0) {
			result += "5 ";
		}
		if ((a_Monthes & 0x400000) != 0) {
			result += "6 ";
		}
		if ((a_Monthes & 0x800000) != 0) {
			result += "7 ";
		}
		if ((a_Monthes & 0x1000000) != 0) {
			result += "8 ";
		}
		if ((a_Monthes & 0x2000000) != 0) {
			result += "9 ";
		}
		if ((a_Monthes & 0x4000000) != 0) {
			result += "10 ";
		}
		if ((a_Monthes & 0x8000000) != 0) {
			result += "11 ";
		}
		if ((a_Monthes & 0x10000000) != 0) {
			result += "12 ";
		}
		return result;
	}

	/**
	 * Set the RRULE.
	 * 
	 * @param a_RRule
	 *            The rRule string to set.
	 * @param a_Item
	 *            the passed item
	 */
	protected void setRRule(final String a_RRule, final PIMItem a_Item) {
		int iInterval;
		int pos, pos2;

		String dtend = null;
		int iCount = -1;

		final char chars[] = a_RRule.toCharArray();

		if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setRRule(" + a_RRule + ")");}

		// Search for the first and last space
		for (pos = 0; pos < chars.length && chars[pos] != ' '; pos++) {
			// Nothing to do.
		}
		for (pos2 = chars.length - 1; pos2 > pos && chars[pos2] != ' '; pos2--) {
			// Nothing to do.
		}
		// Rejects malformed rules before touching the item: no space, a frequency token shorter
		// than two chars, fewer than two chars after the last space, or a single-space rule that
		// is not daily. Only "D" rules may omit the day list, as in "D1 #5".
		if (pos == chars.length || pos < 2 || pos2 > chars.length - 3 || (pos == pos2 && chars[0] != 'D')) {
			// Bad format
			return;
		} else if (chars[pos2 + 1] == '#') {
			// Look for int
			iCount = 0;
			// Every char after '#' must be a digit or the whole rule is dropped. "#0" leaves
			// iCount at 0, which setFields treats as no count and no end date.
			for (int i = pos2 + 2; i < chars.length; i++) {
				if (chars[i] >= '0' && chars[i] <= '9') {
					iCount *= 10;
					iCount += chars[i] - '0';
				} else {
					// Bad format
					return;
				}
			}
		} else if (pos2 == chars.length - 17 || pos2 == chars.length - 16) {
			// It's a GMT date
			dtend = a_RRule.substring(pos2 + 1);
		} else {
			// Bad format
			return;
		}

		// Read interval
		if (chars[pos - 1] >= '1' && chars[pos - 1] <= '9') {
			iInterval = chars[pos - 1] - '0';
		} else {
			// Bad Date Interval (> 9)
			return;
		}

		// An existing rule on the item is reused, so exception dates that were decoded first are
		// kept. A format error after this point still returns without calling setRepeat.
		RepeatRule rrule = ((Event) a_Item).getRepeat();
		if (rrule == null) {
			rrule = new RepeatRule();
		}

		switch (chars[0]) {
			case 'D':
				if (pos != 2) {
					// Bad format
					return;
				}
				setFields(16, iInterval, iCount, dtend, rrule);
				break;

			case 'W':
				if (pos != 2) {
					// Bad format
					return;
				}
				if (setDayInWeek(chars, 3, pos2, rrule) == -1) {
					// Bad Date format
					return;
				}
				setFields(17, iInterval, iCount, dtend, rrule);
				break;

			case 'M':
				if (pos != 3) {
					// Bad format
					return;
				}
				if (chars[1] == 'D') {
					pos = setDayInMonth(chars, 4, pos2, rrule);
				} else if (chars[1] == 'P') {
					pos = setWeekInMonth(chars, 4, pos2, rrule);
					if (pos != -1) {
						pos = setDayInWeek(chars, pos, pos2, rrule);
					}
				} else {
					// Bad frequency value
					return;
				}
				if (pos == -1) {
					// Bad Date format
					return;
				}
				setFields(18, iInterval, iCount, dtend, rrule);
				break;

			case 'Y':
				if (pos != 3) {
					// Bad format
					return;
				}
				if (chars[1] == 'D') {
					pos = setDayInYear(chars, 4, pos2, rrule);
				} else if (chars[1] == 'M') {
					pos = setMonthInYear(chars, 4, pos2, rrule);

					// Need to set the Day in Month as well
					if (mStart != null) {
						// A yearly-by-month rule also takes its day in month from the start date's
						// DD, so the start date has to be decoded before the RRULE for this to
						// apply.
						rrule.setInt(1, Integer.parseInt(mStart.substring(6, 8)));
					}
				} else {
					// Bad frequency value
					return;
				}
				if (pos == -1) {
					// Bad Date format
					return;
				}
				setFields(19, iInterval, iCount, dtend, rrule);
				break;

			default:
				break;
		}

		((Event) a_Item).setRepeat(rrule);
	}

	/**
	 * Set the EXDATE.
	 * 
	 * @param a_ExceptDates
	 *            The EXDATE string to set.
	 * @param a_Item
	 *            The PIMItem.
	 */
	private void setExceptDates(final String a_ExceptDates, final PIMItem a_Item) {
		final RepeatRule rrule = ((Event) a_Item).getRepeat();
		final String days[] = BUtils.split(a_ExceptDates, ';', true);

		if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setExceptDates(" + a_ExceptDates + ")");}

		// Select correct existing RRULE
		final RepeatRule rule = rrule == null ? new RepeatRule() : rrule;

		for (int i = 0; i < days.length; i++) {
			rule.addExceptDate(UTCToDate(days[i]).getTime());
		}

		((Event) a_Item).setRepeat(rule);
	}

	/**
	 * Set the recurrence fields of the RepeatRule.
	 * 
	 * @param a_Frequency
	 *            The type of recurrence.
	 * @param a_Interval
	 *            The number of occurrence.
	 * @param a_Count
	 *            The number of time to repeat the recurrence.
	 * @param a_Dtend
	 *            The end date of the recurrence.
	 * @param a_RepeatRule
	 *            The RepeatRule object to set.
	 */
	private void setFields(final int a_Frequency, final int a_Interval, final int a_Count, final String a_Dtend,
			final RepeatRule a_RepeatRule) {
		long iTimeStamp;

		// Any exception is only logged, so FREQUENCY and INTERVAL may already be set on the rule
		// when a bad end date aborts the rest.
		try {
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setFields(" + a_Frequency + "," + a_Interval + "," + a_Count + ","
					+ a_Dtend + ")");}

			a_RepeatRule.setInt(0, a_Frequency);
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setFields -->" + "\n\t\tEnd-Date: " + a_Dtend + "\n\t\tFrequency: "
					+ a_Frequency + "\n\t\tInterval: " + a_Interval + "\n\t\tCount: " + a_Count + "\n\t\tRepeatRule.INTERVAL: "
					+ 128 + "\n\t\tRepeatRule.COUNT: " + 32 + "\n\t\tRepeatRule.END: " + 64
					+ "\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.END): " + 64 + "\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.COUNT): "
					+ 32 + "\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.INTERVAL): " + 128);}
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setFields RepeatRule.FREQUENCY set to " + a_Frequency);}

			a_RepeatRule.setInt(128, a_Interval);
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setFields RepeatRule.INTERVAL set to " + a_Interval);}

			// Count wins over an end date. A count of 0 or less leaves both COUNT and END unset,
			// and that is encoded back as "#0".
			if (a_Count > 0) {
				a_RepeatRule.setInt(32, a_Count);
				if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setFields RepeatRule.COUNT set to " + a_Count);}
			} else if (a_Dtend != null) {
				iTimeStamp = BUtils.UTCToDate(a_Dtend).getTime();
				a_RepeatRule.setDate(64, iTimeStamp);
				if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setFields RepeatRule.END set to " + a_Dtend);}
			}
		} catch (final Exception e) {
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setFields --> :" + e);}
		}
	}

	/**
	 * Set the RepeatRule.DAY_IN_WEEK integer field.
	 * 
	 * @param a_Chars
	 *            The string format value.
	 * @param a_Start
	 *            The start position of the string to evaluate.
	 * @param a_End
	 *            The end position of the string to evaluate.
	 * @param a_RRule
	 *            The RepeatRule to set.
	 * @return The new start position of the string to evaluate.
	 */
	private int setDayInWeek(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		int iDayInWeek = 0;
		int iStart = a_Start;

		// Each day token must be exactly two letters followed by a space, so the list has to end
		// with a space before pos2. For "W1 MO WE #0", MO and WE are read and the loop stops at
		// the space before "#0".
		while (iStart < a_End) {
			// One space between days
			if (a_Chars[iStart + 2] == ' ') {
				if (a_Chars[iStart] == 'M') {
					if (a_Chars[iStart + 1] == 'O') {
						iDayInWeek |= 0x8000;
						iStart += 3;
					} else {
						break;
					}
				} else if (a_Chars[iStart] == 'T') {
					if (a_Chars[iStart + 1] == 'U') {
						iDayInWeek |= 0x4000;
						iStart += 3;
					} else if (a_Chars[iStart + 1] == 'H') {
						iDayInWeek |= 0x1000;
						iStart += 3;
					} else {
						break;
					}
				} else if (a_Chars[iStart] == 'W') {
					if (a_Chars[iStart + 1] == 'E') {
						iDayInWeek |= 0x2000;
						iStart += 3;
					} else {
						break;
					}
				} else if (a_Chars[iStart] == 'F') {
					if (a_Chars[iStart + 1] == 'R') {
						iDayInWeek |= 0x800;
						iStart += 3;
					} else {
						break;
					}
				} else if (a_Chars[iStart] == 'S') {
					if (a_Chars[iStart + 1] == 'A') {
						iDayInWeek |= 0x400;
						iStart += 3;
					} else if (a_Chars[iStart + 1] == 'U') {
						iDayInWeek |= 0x10000;
						iStart += 3;
					} else {
						break;
					}
				} else {
					break;
				}
			} else {
				// should be only day of week
				iDayInWeek = 0;
				break;
			}
		}

		// Returning -1 when no day was read makes the callers abort without writing the rule back
		// to the item.
		if (iDayInWeek == 0) {
			iStart = -1;
		} else {
			a_RRule.setInt(2, iDayInWeek);
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setDayInWeek /RepeatRule.DAY_IN_WEEK set to " + iDayInWeek);}
		}
		return iStart;
	}

	/**
	 * Set the RepeatRule.DAY_IN_MONTH integer field.
	 * 
	 * @param a_Chars
	 *            The string format value.
	 * @param a_Start
	 *            The start position of the string to evaluate.
	 * @param a_End
	 *            The end position of the string to evaluate.
	 * @param a_RRule
	 *            The RepeatRule to set.
	 * @return The new start position of the string to evaluate.
	 */
	private int setDayInMonth(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		// Between 1 and 31 inclusive
		final int iDayInMonth = toInt(a_Chars, a_Start, a_End, 2);
		// On success the parse position jumps to a_End, the last space, because the day number is
		// the only token allowed before it.
		int iStart = a_End;
		if (iDayInMonth < 1 || iDayInMonth > 31) {
			iStart = -1;
		} else {
			a_RRule.setInt(1, iDayInMonth);
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setDayInMonth RepeatRule.DAY_IN_MONTH set to " + iDayInMonth);}
		}
		return iStart;
	}

	/**
	 * Set the RepeatRule.WEEK_IN_MONTH integer field.
	 * 
	 * @param a_Chars
	 *            The string format value.
	 * @param a_Start
	 *            The start position of the string to evaluate.
	 * @param a_End
	 *            The end position of the string to evaluate.
	 * @param a_RRule
	 *            The RepeatRule to set.
	 * @return The new start position of the string to evaluate.
	 */
	private int setWeekInMonth(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		int iWeekInMonth = 0;
		int iStart = a_Start;

		while (iStart < a_End) {
			// One space between weeks
			if (a_Chars[iStart + 2] == ' ') {
				// from the first or last
				boolean isEndDown = false;
				if (a_Chars[iStart + 1] == '+') {
					isEndDown = false;
				} else if (a_Chars[iStart + 1] == '-') {
					isEndDown = true;
				} else {
					break;
				}
				if (a_Chars[iStart] >= '1' && a_Chars[iStart] <= '5') {

					// Convert char to int position
					int iWeek = a_Chars[iStart] - '1';

					if (isEndDown) {
						iWeek += 5;
					}

					// Set value into integer
					iWeekInMonth |= WEEKS[iWeek];

					iStart += 3;
				} else {
					break;
				}

			} else {
				// should be only week of month
				iWeekInMonth = 0;
				break;
			}
		}

		if (iWeekInMonth == 0) {
			iStart = -1;
		} else {
			a_RRule.setInt(16, iWeekInMonth);
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setWeekInMonth RepeatRule.WEEK_IN_MONTH set to " + iWeekInMonth);}
		}
		return iStart;
	}

	/**
	 * Set the RepeatRule.DAY_IN_YEAR integer field.
	 * 
	 * @param a_Chars
	 *            The string format value.
	 * @param a_Start
	 *            The start position of the string to evaluate.
	 * @param a_End
	 *            The end position of the string to evaluate.
	 * @param a_RRule
	 *            The RepeatRule to set.
	 * @return The new start position of the string to evaluate.
	 */
	private int setDayInYear(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		// Between 1 and 366 inclusive
		final int iDayInYear = toInt(a_Chars, a_Start, a_End, 3);
		int iStart = a_End;
		if (iDayInYear < 1 || iDayInYear > 366) {
			iStart = -1;
		} else {
			a_RRule.setInt(4, iDayInYear);
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setDayInYear RepeatRule.DAY_IN_YEAR set to " + iDayInYear);}
		}
		return iStart;
	}

	/**
	 * Set the RepeatRule.MONTH_IN_YEAR integer field.
	 * 
	 * @param a_Chars
	 *            The string format value.
	 * @param a_Start
	 *            The start position of the string to evaluate.
	 * @param a_End
	 *            The end position of the string to evaluate.
	 * @param a_RRule
	 *            The RepeatRule to set.
	 * @return The new start position of the string to evaluate.
	 */
	private int setMonthInYear(final char[] a_Chars, final int a_Start, final int a_End, final RepeatRule a_RRule) {
		if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setMonthInYear(a_Chars," + a_Start + "," + a_End + ",a_RRule)");}

		int iMonthInYear = -1;
		int iStart = a_End;
		final int iMonth = toInt(a_Chars, a_Start, a_End, 2);
		if (iMonth < 1 || iMonth > 12) {
			iStart = -1;
		} else {
			switch (iMonth) {
				case 1:
					iMonthInYear = 1 << 17;
					break;
				case 2:
					iMonthInYear = 1 << 18;
					break;
				case 3:
					iMonthInYear = 1 << 19;
					break;
				case 4:
					iMonthInYear = 1 << 20;
					break;
				case 5:
					iMonthInYear = 1 << 21;
					break;
				case 6:
					iMonthInYear = 1 << 22;
					break;
				case 7:
					iMonthInYear = 1 << 23;
					break;
				case 8:
					iMonthInYear = 1 << 24;
					break;
				case 9:
					iMonthInYear = 1 << 25;
					break;
				case 10:
					iMonthInYear = 1 << 26;
					break;
				case 11:
					iMonthInYear = 1 << 27;
					break;
				case 12:
					iMonthInYear = 1 << 28;
					break;
				default:
					break;
			}
			a_RRule.setInt(8, iMonthInYear);
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG + "setMonthInYear RepeatRule.MONTH_IN_YEAR set to " + iMonthInYear);}
		}
		return iStart;
	}

	/**
	 * Convert a char array to integer.
	 * 
	 * @param a_Chars
	 *            The char array to convert.
	 * @param a_Start
	 *            The start position of the string to evaluate.
	 * @param a_End
	 *            The end position of the string to evaluate.
	 * @param a_MaxDigit
	 *            The max number of digit.
	 * @return The integer representation of the value.
	 */
	private int toInt(final char[] a_Chars, final int a_Start,
			final int a_End, final int a_MaxDigit) {
		int result = 0;
		int nbDigit = a_MaxDigit + 1;
		int iStart = a_Start;
		// Reads at most a_MaxDigit+1 chars. A longer span, or any non-digit, yields 0, and every
		// caller rejects 0 as out of range.
		if (a_End <= iStart + nbDigit) {
			while (iStart < a_End) {
				if (a_Chars[iStart] >= '0' && a_Chars[iStart] <= '9') {
					result *= 10;
					result += a_Chars[iStart++] - '0';
				} else {
					return 0;
				}
			}
		}
		return result;
	}

}
