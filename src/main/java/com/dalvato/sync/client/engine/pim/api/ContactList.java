package com.dalvato.sync.client.engine.pim.api;

/**
 * 
 * A public AddressBook database for handling the contacts of the user. Only one
 * instance of this list may exist. Upon successful open of the list, all
 * streams, iterators, and enumerations obtained for this Contact list must be
 * closed.
 */
public interface ContactList extends PIMList 
{
	
	/**
	 * Create a new contact instance in memory.
	 * @return a newly created contact
	 */
    Contact createContact();
    
    /**
     * Import a contact instance inside the PIM database
     * @param contact a Contact 
     */
    Contact importContact(Contact contact);
    
    /**
     * Delete a contact instance from the PIM database
     * @param contact a Contact
     * @throws PIMException a PIMException
     */
    void removeContact(Contact contact) throws PIMException;
    
    /** 
     * Delete all extra information related to the uid
	 * @param uid identifier of the contact
	 */
	void deleteContactExtraInfo(String uid);
	
	/**
	 * Update the UID of a Contact.
	 */
	void updateContactUID(String oldUid, String newUid);
}
