/*
 * Fans each call of a record-level sync interface out to an ordered list of registered
 * IAdditionalPIM handlers, so callers can treat them as one. Handlers are called in the order they
 * were added. Calls that carry a field id go only to handlers whose getType equals that id, while
 * record-wide calls such as load, save, delete and setPimItem go to every handler. Query calls
 * stop at the first handler that answers, and aggregate calls sum, chain or OR the handlers'
 * results. A handler must be added before init is called if it is to receive the Context.
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.contact.HashUtils;

import java.util.ArrayList;

/**
 * List of additional PIM handlers; each call is forwarded to the registered handlers
 */
public class ListIAdditionalPIM {
	/**
	 * Context passed to each handler by init, and kept after init returns.
	 */
	private Context mContext;

	/**
	 * Handlers in the order they were added, stored untyped and cast to IAdditionalPIM on each
	 * read. Duplicates are allowed, so a handler added twice is called twice by every dispatch.
	 */
	private ArrayList mListIAdditionalPIM;

	private static final String TAG = "ListIAdditionalPIM - ";

	public ListIAdditionalPIM() {
		mListIAdditionalPIM = new ArrayList();
	}

	public void clear() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "clear : ");
		}

		if (mListIAdditionalPIM != null)
			mListIAdditionalPIM.clear();
		else {
			Log.e("VODAFONEBACKUP", TAG + "clear error mListIAdditionalPIM null");
		}
	}

	/**
	 * Appends a non-null handler at the end of the dispatch order and returns the ArrayList add
	 * result. A null handler is logged and rejected with false.
	 */
	public boolean add(IAdditionalPIM a_IAdditionalPIM) {
		boolean rc = false;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "add : ");
		}

		if (a_IAdditionalPIM != null) {
			if (mListIAdditionalPIM != null) {
				rc = mListIAdditionalPIM.add(a_IAdditionalPIM);
			} else {
				Log.e("VODAFONEBACKUP", TAG + "add error mListIAdditionalPIM null");
			}
		} else {
			Log.e("VODAFONEBACKUP", TAG + "add error paremeter null");
		}

		return rc;
	}

	/**
	 * Removes the first element equal to the handler by its equals method. Returns false when the
	 * argument is null or the handler is not in the list.
	 */
	public boolean remove(IAdditionalPIM a_IAdditionalPIM) {
		boolean rc = false;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "remove : ");
		}

		if (a_IAdditionalPIM != null) {
			if (mListIAdditionalPIM != null) {
				rc = mListIAdditionalPIM.remove(a_IAdditionalPIM);
			} else {
				Log.e("VODAFONEBACKUP", TAG + "remove error mListIAdditionalPIM null");
			}
		} else {
			Log.e("VODAFONEBACKUP", TAG + "remove error paremeter null");
		}

		return rc;
	}

	/**
	 * Stores the context and passes it to each handler registered at this moment. Handlers added
	 * after this call are never given the context by it, so register them first.
	 */
	public void init(Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "init : ");
		}

		mContext = a_Context;
		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				additionPIMClass.init(mContext);
			}
		}
	}

	/**
	 * Sums the counts of all handlers, and gives 0 when none are registered. For example, handlers
	 * reporting 3 and 4 give 7.
	 */
	public int supportedFieldsCount() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "supportedFieldsCount : ");
		}

		int iSupFields = 0;
		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				iSupFields += additionPIMClass.supportedFieldsCount();
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "supportedFieldsCount : iSupFields " + iSupFields);
		}

		return iSupFields;
	}

	/**
	 * Returns true if a_FieldId is supported by one of the registered handlers
	 *
	 * @param a_FieldId ID of the rquested field
	 * @param a_AttributesId attributes of the rquested field
	 * @return true if this field is supported
	 */
	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		boolean rc = false;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getFields : ");
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// The first handler that accepts the field and attribute pair ends the scan with
				// true. With no handlers, or none accepting the pair, rc stays false.
				rc = additionPIMClass.isSupported(a_FieldId, a_AttributesId);
				if (rc)
					return true;
			}
		}

		return rc;
	}

	/**
	 * Store all supported fields in a BFields object. See BFields Documentation
	 * to known the proper way to set field
	 *
	 * @param a_Fields fields to set
	 */
	public void getFields(BFields a_Fields) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getFields : ");
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// Every handler adds its own fields to the same BFields object, in registration
				// order.
				additionPIMClass.getFields(a_Fields);
			}
		}
	}

	/**
	 * Chains the write position through the handlers: the first receives a_Pos, each later one
	 * receives the position returned by the one before it, and the last position is returned. If
	 * a_Pos is 2 and two handlers return 4 and then 5, the result is 5. With no handlers, a_Pos
	 * comes back unchanged.
	 */
	public int getFilledFields(int[] a_Fields, int a_Pos) {
		int pos = a_Pos;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getFields : ");
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				pos = additionPIMClass.getFilledFields(a_Fields, pos);
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "supportedFieldsCount : pos " + pos);
		}

		return pos;
	}

	public int countValues(int a_Field) {
		int icountValues = 0;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "countValues : ");
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// Only handlers whose type equals the field are asked. If several match, the last
				// one's count overwrites the earlier ones, and 0 is returned when none match.
				if (a_Field == additionPIMClass.getType()) {
					icountValues = additionPIMClass.countValues(a_Field);
				}
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "supportedFieldsCount : icountValues " + icountValues);
		}

		return icountValues;
	}

	/**
	 * Unlike load, the key passed to the handlers is a raw contact id string rather than a
	 * PIMItem.
	 */
	public void loadForHashcodeOnly(String a_RawContactId) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "load : a_RawContactId ");
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				additionPIMClass.loadForHashcodeOnly(a_RawContactId);
			}
		}
	}

	public void load(PIMItem a_PimItem) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "load : a_RawContactId ");
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// Each handler fills its own part of the item. An exception from one handler stops
				// the loop, so later handlers do not load.
				additionPIMClass.load(a_PimItem);
			}
		}
	}

	/**
	 * Store this item through every registered handler
	 *
	 * @param a_PimItem object to write
	 * @param a_Update true to update, false to create a new
	 */
	public void save(PIMItem a_PimItem, boolean a_Update) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "save()");
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// Each handler writes its own part of the item with the same update flag. An
				// exception from one handler stops the later ones from saving.
				additionPIMClass.save(a_PimItem, a_Update);
			}
		}
	}

	public void delete(PIMItem a_PimItem) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "delete : a_PimItem ");
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				additionPIMClass.delete(a_PimItem);
			}
		}
	}

	public void delete(String a_Id) throws SyncException {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "delete : a_Id " + a_Id);
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// A SyncException thrown by a handler propagates at once, so handlers after it in
				// the list are not asked to delete.
				additionPIMClass.delete(a_Id);
			}
		}
	}

	public long getDate(int a_Field, int a_Index) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getDate : a_Field " + a_Field);
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// The first handler whose type equals the field supplies the value. 0 is returned
				// when no handler matches.
				if (a_Field == additionPIMClass.getType()) {
					return additionPIMClass.getDate(a_Field, a_Index);
				}
			}
		}

		return 0;
	}

	public String[] getStringArray(int a_Field, int a_Index) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getStringArray : a_Field " + a_Field);
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// Uses the same first-match routing as getDate, and returns null when no handler
				// has this type.
				if (a_Field == additionPIMClass.getType()) {
					return additionPIMClass.getStringArray(a_Field, a_Index);
				}
			}
		}

		return null;
	}

	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "setDate : a_Field " + a_Field + " a_Index " + a_Index + " a_Attributes " + a_Attributes  + " a_Values " + a_Value);
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// Unlike the getters, setters do not stop at the first match: every handler of
				// this type receives the value.
				if (a_Field == additionPIMClass.getType()) {
					additionPIMClass.setDate(a_Field, a_Index, a_Attributes, a_Value);
				}
			}
		}
	}

	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "setStringArray : a_Field " + a_Field + " a_Index " + a_Index + " a_Attributes " + a_Attributes  + " a_Values " + a_Values.toString());
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				if (a_Field == additionPIMClass.getType()) {
					additionPIMClass.setStringArray(a_Field, a_Index, a_Attributes, a_Values);
				}
			}
		}
	}

	public String getString(int a_Field, int a_Index) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getString : a_Field " + a_Field);
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// Returns null, not an empty string, when no handler's type matches.
				if (a_Field == additionPIMClass.getType()) {
					return additionPIMClass.getString(a_Field, a_Index);
				}
			}
		}

		return null;
	}

	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Values) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "setString : a_Field " + a_Field + "a_Index " + a_Index + "a_Attributes" + a_Attributes  + "a_Values" + a_Values.toString());
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				if (a_Field == additionPIMClass.getType()) {
					additionPIMClass.setString(a_Field, a_Index, a_Attributes, a_Values);
				}
			}
		}
	}

	public int getFieldDataType(int a_Field) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getFieldDataType : a_Field " + a_Field);
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// A negative result is skipped as no answer, so the first non-negative data type
				// wins. 0 is the fallback when every handler returns a negative value or none are
				// registered.
				int attr =  additionPIMClass.getFieldDataType(a_Field);
				if (attr >= 0) {
					return attr;
				}
			}
		}

		return 0;
	}

	public int getAttributes(int a_Field, int a_Index) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getAttributes : a_Field " + a_Field + "a_Index " + a_Index);
		}

		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);

				// Uses the same first non-negative rule as getFieldDataType. All handlers are
				// asked, whatever their getType.
				int attr =  additionPIMClass.getAttributes(a_Field, a_Index);
				if (attr >= 0) {
					return attr;
				}
			}
		}

		return 0;
	}

	public int stringArraySize(int a_Field) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getAttributes : a_Field " + a_Field);
		}
		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// The first non-negative size wins, and 0 is returned when every handler gives a
				// negative size.
				int size =  additionPIMClass.stringArraySize(a_Field);
				if (size >= 0) {
					return size;
				}
			}
		}

		return 0;
	}

	public boolean isCompound(int a_Field) {
		boolean Iscomp = false;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getAttributes : a_Field " + a_Field);
		}
		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// True from any handler ends the search. The result is false only if no handler
				// reports the field as compound.
				Iscomp =  additionPIMClass.isCompound(a_Field);
				if (Iscomp) {
					return Iscomp;
				}
			}
		}

		return Iscomp;
	}

	@Override
	public int hashCode() {
		// Seed for folding each handler's hash through HashUtils.combineHash in list order. With
		// no handlers, -1 itself is returned.
		int hashcode = -1;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "hashCode");
		}
		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				hashcode = HashUtils.combineHash(hashcode, additionPIMClass.hashCode());
			}
		}

		return hashcode;
	}

	public boolean preLoadInFastSync(Cursor a_Cursor) {
		boolean requery = false;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "preLoadInFastSync");
		}
		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// The |= operator does not short-circuit, so every handler still sees the cursor
				// after one asks for a requery. The result is true if any handler returned true.
				requery |= additionPIMClass.preLoadInFastSync(a_Cursor);
			}
		}

		return requery;
	}

	public void setPimItem(PIMItem aPimItem) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "setItem()");
		}
		IAdditionalPIM additionPIMClass = null;
		if (mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
			for(int i = 0; i<mListIAdditionalPIM.size(); i++) {
				additionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
				// Hands the same item to every handler in order.
				additionPIMClass.setPimItem(aPimItem);
			}
		}
	}
}
