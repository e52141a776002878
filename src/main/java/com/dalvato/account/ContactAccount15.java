package com.dalvato.account;

import android.content.Context;

import com.dalvato.contact.ContactHandle;

/**
 * Class to set the account properties for the remotes address book contacts
 * This is without androids account supports
 */
public class ContactAccount15 extends ContactAccount {
	
	/**
	 * Must stay equal to the base class value so that serialized forms remain compatible.
	 */
	private static final long serialVersionUID = 6034044314589513430L;
	
	private static final String TAG = "ContactAccount15 - ";

	/**
	 * Dummy ContactAccount constructor
	 */
	public ContactAccount15(){
		super();
	}
	
	/**
	 * ContactAccount constructor
	 * @param a_Context
	 */
	public ContactAccount15(Context a_Context) {
		super(a_Context);
		
	}

	/**
	 * ContactAccount constructor
	 * @param a_Context
	 * @param a_Name
	 * @param a_Type
	 * @param a_ReadOnly
	 */
	public ContactAccount15(Context a_Context, String a_Name, String a_Type, boolean a_ReadOnly) {
		super(a_Context, a_Name, a_Type, a_ReadOnly);
	}
	
	/**
	 * Define the default Account, mainly used when using common account
	 */
	public void loadDefaultAccount(){
		// Without platform account support, every load operation leaves the account in the emptied
		// state.
		empty();
	}
	
	/**
	 * Get the local account query selection according to the account
	 * @return the selection
	 */
	public StringBuilder  getQuerySelection(){
		// Returns null, so callers must handle a missing selection rather than append to it.
		return null;
	}

	/**
	 * Find the first writable account from a contact
	 * @param a_ContactHandle
	 */
	public void loadFirstValidAccount(ContactHandle a_ContactHandle) {
		empty();
	}	
	/**
	 * @param a_ContactHandle
	 */
	public void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle) {
		empty();
	}
	/**
	 * @param a_ContactHandle
	 * @param a_ContactAccountParserConfig
	 * @param a_ExcludedContactAccountParserConfig
	 */
	public void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle, ContactAccountParserConfig a_ContactAccountParserConfig, ContactAccountParserConfig a_ExcludedContactAccountParserConfig) {
		empty();
	}	
	
	/**
	 * return the query selection from the raw contact id 
	 * @param a_RawContactId
	 * @return
	 */
	public StringBuilder  getQuerySelectionFirstWritableAccount(long a_RawContactId){
		// Selects the raw contact by its id alone, with no account filter; for example an id of 42
		// gives "_id=42".
		StringBuilder result=new StringBuilder();
		result.append("_id");
		result.append("=");
		result.append(a_RawContactId);
		return result;
	}
	
	/**
	 * Load one specific account
	 * @param a_StrAccountName
	 */
	public void loadAccount(String a_StrAccountName) {
		empty();
	}
	
	/**
	 * Check if an account type is Read Only or not
	 * @param String a_AccountType
	 * @return boolean
	 */
	public boolean isReadOnly(String a_AccountType){
		return false;
	}
	
	/**
	 * Check if an account is empty or not
	 * @return boolean
	 */
	public boolean isEmpty() {
		// Always true, even right after construction with a name and type, because this class
		// never holds a real account.
		return true;
	}

	/**
	 * Check if an account exists or not in the system
	 * @return boolean
	 */
	public boolean exist() {
		// Reports the account as present, so callers never attempt to create or register it.
		return true;
	}

	public boolean hasContact(){
		return false;
	}
	
	/**
	 * Registration is not supported here; both register and unregister always report failure.
	 */
	public boolean register(){
		return false;
	}

	public boolean unregister(){
		return false;
	}
	
	public void changePassword(String a_Password){
		//nothing to do
	}

	public void setFullDataDescriptor(){
		//nothing to do
	}
	
	public void enableSyncable(boolean a_Enable){
		// not needed
	}
	
	public void enableAutoSync(boolean a_Enable){
		// not needed
	}
	
	
	/**
	 * Reports sync as always enabled, which matches enableSyncable doing nothing.
	 */
	public boolean isSyncable(){
		return true;
	}
	
	
	public  boolean retrieveAccountName(){
		return true;
	}
}
