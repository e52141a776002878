package com.dalvato.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Abstract class to set the account properties for the remotes address book contacts
 * This can be known according to the api version.
 */
public abstract class ContactAccount implements Serializable {
	
	/**
	 * Sharing one serialVersionUID with the subclasses keeps stored objects readable only while
	 * the serialized fields stay compatible.
	 */
	protected static final long serialVersionUID = 6034044314589513430L;
	private static final String TAG = "ContactAccount - ";

	/**
	 * empty() writes these markers into name and type, so an emptied account is not equal to one
	 * whose name and type are null.
	 */
	public static final String EMPTY_ACCOUNT_NAME = "emptyaccountname";
	public static final String EMPTY_ACCOUNT_TYPE = "emptyaccounttype";

	/**
	 * The icon and context are transient, so after deserialization they are null until setContext
	 * is called and the icon is reloaded.
	 */
	public transient Drawable icon = null;
	protected transient Context mContext = null;
	public String name;
	public String type;
	public CharSequence displayLabel;
	public String _manufacturer;
	public String _model;
	public boolean readOnly;
	public boolean excluded;
	public boolean hidden;
	public long syncAccountId;
	protected boolean mbNameVisisble = true ;

	/**
	 * Equality and hashing use only name and type. Two accounts that differ in flags, label or
	 * syncAccountId count as the same in sets and maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			ContactAccount other = (ContactAccount) obj;
			result = true;
			if (name == null) {
				if (other.name != null)
					result = false;
			} else if (!name.equals(other.name))
				result = false;
			
			if (type == null) {
				if (other.type != null)
					result = false;
			} else if (!type.equals(other.type))
				result = false;
		}
		return result;
	}

	/**
	 * Dummy ContactAccount constructor
	 */
	public ContactAccount(){
		mContext = null;
		name = null;
		type = null;
		displayLabel = null;
		icon = null;
		readOnly = false;
		excluded = false;
		hidden = false;
		// -1 marks an account that is not linked to a sync account; empty() resets it to the same
		// value.
		syncAccountId= -1;
	}
	
	/**
	 * ContactAccount constructor
	 * @param a_Context
	 */
	public ContactAccount(Context a_Context) {
		// This constructor leaves name and type null and syncAccountId at 0, not the -1 that the
		// other constructors set.
		mContext = a_Context;
		
	}

	/**
	 * ContactAccount constructor
	 * @param a_Context
	 * @param a_Name
	 * @param a_Type
	 * @param a_ReadOnly
	 */
	public ContactAccount(Context a_Context, String a_Name, String a_Type, boolean a_ReadOnly) {
		mContext = a_Context;
		name = a_Name;
		type = a_Type;
		icon = null;
		displayLabel = null;
		readOnly = a_ReadOnly;
		excluded = false;
		hidden = false;
		syncAccountId= -1;
	}
	
	/**
	 * Set the current context
	 * @param a_Context
	 */
	public void setContext(Context a_Context) {
		mContext = a_Context;
		
	}
	
	/**
	 * Define the default Account, mainly used when using common account
	 */
	public abstract void loadDefaultAccount();
	
	/**
	 * Get the local account query selection according to the account
	 * @return the selection
	 */
	public abstract StringBuilder  getQuerySelection();

	/**
	 * Find the first writable account from a contact
	 * @param a_ContactHandle
	 */
	public abstract void loadFirstValidAccount(ContactHandle a_ContactHandle);
	public abstract void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle);
	public abstract void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle, ContactAccountParserConfig a_ContactAccountParserConfig, ContactAccountParserConfig a_ExcludedContactAccountParserConfig);

	
	/**
	 * return the query selection for the specific account 
	 * @param a_RawContactId
	 * @return
	 */
	public abstract StringBuilder  getQuerySelectionFirstWritableAccount(long a_RawContactId);
	
	/**
	 * Load one specific account
	 * @param a_StrAccountName
	 */
	public abstract void loadAccount(String a_StrAccountName);
	
	/**
	 * Check if an account is empty or not
	 * @return boolean
	 */
	public abstract boolean isEmpty();

	/**
	 * Empty the account content 
	 */
	public void empty() {
		// Unlike the default constructor, this sets marker strings instead of null. Context and
		// the name-visible flag are kept as they are.
		name = ContactAccount.EMPTY_ACCOUNT_NAME;
		type = ContactAccount.EMPTY_ACCOUNT_TYPE;
		icon = null;
		displayLabel=null;
		readOnly = false;
		excluded = false;
		hidden = false;
		syncAccountId= -1;
	}
	
	public boolean isNameVisible(){
		return mbNameVisisble;
	}
	
	public void setNameVisible(boolean a_bNameVisible){
		mbNameVisisble=a_bNameVisible;
	}
	
	/**
	 * Check if an account exist on the device or not
	 * @return boolean
	 */
	public abstract boolean exist();
	
	/**
	 * Check if there is contact on the account
	 * @return boolean
	 */
	public abstract boolean hasContact();
	
	/**
	 * Register the account to the Account Manager
	 * @return boolean. True if account has been register with success, else false
	 */
	public abstract boolean register();
	
	/**
	 * UnRegister the account from the Account Manager
	 * @return boolean. True if account has been remove with success, else false
	 */
	public abstract boolean unregister();
	
	/**
	 * Change the account Password in Account
	 */
	public abstract void changePassword(String a_Password);
	
	/**
	 * Set the full data descriptors from content provider meta data
	 */
	public abstract void setFullDataDescriptor();
	
	/**
	 * Enable the sync for the account
	 * @param a_Enable
	 */
	public abstract void enableSyncable(boolean a_Enable);
	
	/**
	 * Enable the auto sync for the account
	 * @param a_Enable
	 */
	public abstract void enableAutoSync(boolean a_Enable);
	
	/**
	 * Check if the account is sync for the account
	 * @return
	 */
	public abstract boolean isSyncable();
	
	/**
	 * Retrieve the account name
	 * @return
	 */
	public  abstract boolean retrieveAccountName();
	
	/**
	 * serialize
	 * @param a_OutputStream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream a_OutputStream) throws IOException {
		// Only the default field serialization is used; the custom hooks add debug logging and
		// nothing else.
		a_OutputStream.defaultWriteObject();
		if(AppConfig.DEBUG){
			Log.d("VODAFONEBACKUP_SRV",TAG+"writeObject name "+name+" type "+type );
		}
	}
	
	/**
	 * deserialize
	 * @param a_InputStream
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream a_InputStream) throws ClassNotFoundException, IOException {
		a_InputStream.defaultReadObject();
		if(AppConfig.DEBUG){
			Log.d("VODAFONEBACKUP_SRV",TAG+"readObject name "+name+" type "+type );
		}
	}

}
