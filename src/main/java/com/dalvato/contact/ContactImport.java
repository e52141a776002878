/*
 * Imports contacts from a backup query into a target account. startQuery must run first: it picks
 * the rows to import, either one person, a filtered list or the contacts of the synced accounts,
 * and stores them in the inherited cursor. invokeImport then walks that cursor. For each row that
 * does not already exist, it chooses a source account, gathers the core values (name, photo,
 * birthday, starred) and creates a new contact. It then copies the nickname and the remaining
 * fields onto the new raw contact in one batch. setCoreValues and the per-row loop share the
 * mbContactImportted flag, which decides whether the row is written at all.
 */
package com.dalvato.contact;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.BHtcSenseDevice;
import com.dalvato.service.impl.ContactImportManager;
import com.dalvato.tools.BImportAbstract;

/**
 * Class which provide tool to import contact from Backup.
 */
public class ContactImport extends BImportAbstract {

    /**
     * Defined here, but the log calls in this class mostly pass the tag literal directly; TAG is
     * only used as a prefix inside messages.
     */
    private static final String TAG = "ContactImport - ";

    /**
     * Target account of the import. invokeImport refuses to run when it is null or empty, and
     * deleteOldContact passes it to deleteAllContacts, so it also scopes what gets wiped.
     */
    protected ContactAccount mContactAccount = null;

    /**
     * Zero means all contacts, grouped by synced account. Any other value is passed to
     * queryContactList as a filter. startQuery may overwrite it from preferences, rewrite 5 to 2,
     * or reset it to 0.
     */
    private int mImportFilter = 0;
    /**
     * Row limit passed to the list queries when no single person is selected; the single-person
     * queries ignore it. The value -1 is what the constructor and the field default use.
     */
    private int mImportLimit = -1;

    /**
     * By default db is delete on import.
     * Set to false to don't delete existing contact.
     */
    private boolean mbRemoveDatabase = true;
    
    /**
     * Defined to import only this contact
     */
    private long miFromPersonId = -1L;

    /** account configurations used to select the account of a contact, or to exclude accounts **/
    private ContactAccountParserConfig mAccountParserConfig = null;
    /**
     * Created empty in the constructor and never loaded here. It is only handed to
     * loadFirstValidAccountAndIgnoreAccounts together with the loaded selection config.
     */
    private ContactAccountParserConfig mExcludedAccountParserConfig = null;

    /** flag to check if the current contact has something to import */
    private boolean mbContactImportted = false;


	/**
	 * Default constructor.
	 * 
	 * @param a_Context
	 *            The application Context
	 * @param a_Contactmanager
	 *            The contact manager
	 * @param a_ContactAccount
	 *            The associated contact account
	 * @param a_ImportFilter
	 *            The import filter to have all contacts or only user ones.<br>
	 *            Set <b>0</b> to import all contacts.
	 */
	public ContactImport(Context a_Context,
            ContactImportManager a_Contactmanager,
            ContactAccount a_ContactAccount, int a_ImportFilter) {
        // The base class is given the context and manager; mContext, mCursor and mContactAccess
        // used below come from it.
        super(a_Context, a_Contactmanager);

        mImportFilter = a_ImportFilter;
		mContactAccount = a_ContactAccount;

		mImportLimit = -1;
		// The selection config is parsed once at construction, so building a ContactImport already
		// reads its configuration from the context.
		mAccountParserConfig = new ContactAccountParserConfig();
		mAccountParserConfig.loadAndParse(mContext);
		mExcludedAccountParserConfig = new ContactAccountParserConfig();
	}

	/**
	 * A value other than -1 switches startQuery to single-person mode. It also stops invokeImport
	 * from deleting existing contacts.
	 */
	public void setFromPersonId(long a_FromPersonId) {
		miFromPersonId = a_FromPersonId;
	}

	/**
	 * Set an import filter.
	 * 
	 * @param a_ImportFilter
	 *            Set <b>0</b> to import all contacts.
	 */
	public void setImportFilter(int a_ImportFilter) {
		mImportFilter = a_ImportFilter;
	}

	/**
	 * Takes effect only on the next startQuery, and only in the list branches.
	 */
	public void setImportLimit(int a_ImportLimit) {
		mImportLimit = a_ImportLimit;
	}

    /**
     * Set to false if you don't want to remove all contact prior to import.
     * 
     * @param a_bRemoveDatabase
     *            True to remove all contact prior to import, false to don't.
     */
    public void setRemoveDatabase(boolean a_bRemoveDatabase) {
        // Checked in invokeImport together with miFromPersonId: deletion happens only when this is
        // true and no single person is set.
        mbRemoveDatabase = a_bRemoveDatabase;
	}


	// Overriding BImportAbstract
    @Override
	public boolean startQuery() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", "ContactImport - startQuery()");
		}
		try {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", "query ContactList");
			}

			// Single-person mode. Both branches resolve the person into a contact handle first,
			// then query with filter 6 bound to that contact id and sort order 3. The filtered
			// branch also appends mImportFilter as a second filter.
			if (miFromPersonId != -1L) {
				// A saved filter of -1 leaves the constructor's value in place. For example, after
				// the empty-result fallback below has persisted 0, a later single-person run reads
				// 0 and takes the "all contacts" branch.
				int filter = getContactImportFilter(mContext);
                if (filter != -1) {
                    // There is some filter saved in preferences
					mImportFilter = filter;
				}
				if (mImportFilter != 0) {
					// Import My Contacts and one specific contact
					// Load contact handle for miFromPersonId
                    ContactHandle oContactHandle = ContactAccessFactory.create(
                            mContext, -1L,
                            miFromPersonId);

                    if (AppConfig.DEBUG) {
                        Log.i("VODAFONEBACKUP",
                                "ContactImport - IMPORT CONTACT: import only 'my contacts' from contact id="
                                        + oContactHandle.ContactId);
                    }
                    // The handle is rejected when empty or when its id is not positive. In that
                    // case startQuery returns false and leaves mCursor as it was.
                    if (oContactHandle.isEmpty()
                            || oContactHandle.ContactId <= 0) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP",
                                    "ContactImport - IMPORT CONTACT: invalid contacthandle for miFromPersonId "
                                            + miFromPersonId);
                        }
                        return false;
                    }

					// then query contact list only for this contact id
					mCursor = getContactAccess()
							.queryContactList(
									new int[] {
											6,
											mImportFilter },

									new String[] { String
											.valueOf(oContactHandle.ContactId) },
                                            3);
				} else {
					// Import all contacts and one specific contact
					// Load contact handle for miFromPersonId
                    ContactHandle oContactHandle = ContactAccessFactory.create(
                            mContext, -1L,
                            miFromPersonId);
					if (AppConfig.DEBUG) {
						Log.i("VODAFONEBACKUP",
								"ContactImport - IMPORT CONTACT: import all contacts from contact id="
										+ oContactHandle.ContactId);
					}
                    if (oContactHandle.isEmpty()
                            || oContactHandle.ContactId <= 0) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP",
                                    "ContactImport - IMPORT CONTACT: invalid contacthandle for miFromPersonId "
                                            + miFromPersonId);
                        }
                        return false;
                    }

					// then query contact list only for this contact id
					mCursor = getContactAccess()
							.queryContactList(
									new int[] { 6 },
									new String[] { String
											.valueOf(oContactHandle.ContactId) },
                                            3);
				}
			} else {
				// List mode without a person id: a non-zero filter takes the filtered query, while
				// zero goes through the synced accounts.
				if (mImportFilter != 0) {
					// Import only Contact
					if (AppConfig.DEBUG) {
						Log.i("VODAFONEBACKUP",
								"ContactImport - IMPORT CONTACT: import only 'my contacts'");

					}

                    // Defaults for the filtered query: no bound values and sort order 3. The
                    // switch below adjusts them for two filter values.
                    String[] values = null;
                    int sortorder = 3;
					// Worked cases: filter 3 queries with the single value "0" and sort 3. Filter
					// 5 is rewritten to 2 with sort 1, and the rewrite persists in the field. Any
					// other filter queries with null values and sort 3.
					switch (mImportFilter) {
                        case 3:
                            values = new String[] { "0" };
							break;
                        case 5:
                            mImportFilter = 2;
                            sortorder = 1;
						default:
							break;
					}

					// A filtered query that yields a null cursor or zero rows falls back to
					// importing all contacts.
					mCursor = getContactAccess().queryContactList(
                            new int[] { mImportFilter }, values,
                            sortorder,
							mImportLimit);

					// if no contact found with the filter, import all contacts
					if (mCursor == null
							|| (mCursor != null && mCursor.getCount() == 0)) {
						if (AppConfig.DEBUG) {
							Log.i("VODAFONEBACKUP",
									"ContactImport - IMPORT CONTACT: no 'my contacts' => import all contacts");

						}
                        // The fallback also persists 0, so later single-person imports no longer
                        // apply the filter.
                        mImportFilter = 0;
                        // Persist the filter change
                        setContactImportFilter(mContext, mImportFilter);
						// Unfiltered query with sort order 3 and the configured limit.
						mCursor = getContactAccess().queryContactList(null,
                                3,
                                mImportLimit);
					}
				} else {
					if (AppConfig.DEBUG) {
						Log.i("VODAFONEBACKUP",
								"ContactImport - IMPORT CONTACT: import all contacts by Accounts");
					}
					// get synchro contact account
                    ContactAccount[] contactAccounts = ContactAccountFactory.deserialize(mContext);
					// A null or empty array from deserialize leaves the cursor unassigned in this
					// branch; only a log line is written.
					if (contactAccounts != null && contactAccounts.length != 0) {
						// The loop only checks that at least one entry is non-null and logs the
						// names. The whole array, null entries included, is passed to the query.
						boolean contactAccountsEmpty = true;
						for (ContactAccount contactAccount : contactAccounts) {
							if (contactAccount != null) {
								if (AppConfig.DEBUG) {
									Log.i("VODAFONEBACKUP",
											TAG
													+ "CONTACT ACCOUNT : "
													+ contactAccount.name);
								}
								contactAccountsEmpty = false;
							}
						}
						if (contactAccountsEmpty) {
							if (AppConfig.DEBUG) {
								Log.i("VODAFONEBACKUP",
										TAG + "NO CONTACT ACCOUNT");
							}
						} else {
							// query only the contacts of these accounts
							mCursor = getContactAccess().queryContactList(
                                    contactAccounts, null,
									3,
									mImportLimit);
						}
					} else {
						if (AppConfig.DEBUG) {
							Log.i("VODAFONEBACKUP", TAG + "NO CONTACT ACCOUNT");
						}
					}
				}
			}
			// Reached on every branch that neither threw nor rejected the person handle, including
			// the branches that found no account. invokeImport later treats a null cursor as
			// nothing to import.
			return true;
		} catch (Exception ex) {
			// Any exception during the query is logged and turned into a false result.
			Log.e("VODAFONEBACKUP", "ContactExtraImport.open ", ex);
		}
		return false;
	}

	// Overriding BImportAbstract
	@Override
	public void invokeImport() throws InterruptedException {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", "ContactImport - invokeImport()");
		}

		// Both are reset on every invocation. mCanceled is tested in the loop condition, so a
		// cancel stops after the current row finishes.
		mCanceled = false;
		miItemCountTreated = 0;

		// A null cursor means startQuery found nothing or failed. The import just signals its end.
		if ((mCursor == null)) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP",
						"ContactImport - invokeImport invalid cursor");
			}
			sendEnd();
		} else if (mContactAccount != null && !mContactAccount.isEmpty()) {
			// Set for the duration of the row loop and cleared after the cursor is closed.
			mImportInvoked = true;
			if (mCursor.moveToFirst()) {

                // This sits inside the moveToFirst check, so an empty cursor never wipes existing
                // contacts. It is also skipped in single-person mode.
                if (miFromPersonId == -1L
                        && mbRemoveDatabase) {
                    // Remove all contacts only when you import all contacts
                    deleteOldContact();
                }

				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP",
							"ContactImport - invokeImport nb max contact to migrate "
									+ mCursor.getCount());
				}
				// The pause can throw InterruptedException, which propagates out of invokeImport
				// as declared.
				Thread.sleep(500);
				// One account object is reused for every row, and each load call below refills it
				// for the current contact.
				ContactAccount oContactAccount = ContactAccountFactory
						.createEmpty(mContext);

				ContactHandle oContactHandleToCheck = null;
				ContactHandle theContactHandle = null;
				do {
					String nickname = null;

					// The flag is cleared per row. The nickname check and setCoreValues set it
					// again when the row has something worth importing.
					mbContactImportted = false;

					// Progress is reported for every row, including rows that are skipped later.
					sendProgress(1);
					// Column 0 of the query result is read as the source contact id.
					long ContactId = mCursor.getLong(0);

					if (AppConfig.DEBUG) {
						Log.d("VODAFONEBACKUP",
								"ContactImport - invokeImport ContactId "
										+ ContactId);
					}

					theContactHandle = null;

					// The context-bound handle is only used for the existence check. The
					// context-free handle built next is used for account loading and, later, for
					// reading all fields.
					oContactHandleToCheck = ContactAccessFactory.create(mContext, ContactId);
					// Rows whose contact already exists are skipped with a warning; nothing is
					// written for them.
					if (!getContactAccess().isContactExist(oContactHandleToCheck)) {
						theContactHandle = ContactAccessFactory.create(ContactId);

                        boolean canLoadEmptyAccount = true;
                        // The configured account rules apply only in single-person mode on the
                        // device type detected by isHtcSense. Otherwise the first valid account is
                        // taken.
                        if (miFromPersonId != -1L
                                && isHtcSense()) {
                            // Force fill account for HTC Sense
                            canLoadEmptyAccount = false;
                        }

                        if (canLoadEmptyAccount) {
                            // Initialize account only from contactID
                            oContactAccount.loadFirstValidAccount(theContactHandle);
                        } else {
                            oContactAccount.loadFirstValidAccountAndIgnoreAccounts(theContactHandle,
                                    mAccountParserConfig, mExcludedAccountParserConfig);
                        }

						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP",
									"ContactImport - invokeImport account found, name "
											+ oContactAccount.name + " type "
											+ oContactAccount.type);
						}

        				// we make sur that we import contacts only from valid accounts anyway
        				if((canLoadEmptyAccount == false) && oContactAccount.isEmpty()) {
            				// In that mode an empty account means every candidate was excluded, so
            				// the row is not imported.
            				if (AppConfig.DEBUG) {
                				Log.e("VODAFONEBACKUP", "ContactImport - invokeImport account is excluded");
                			}
        				}
        				else {
                			// The handle binds the source contact id to the chosen account. The
                			// core-field read and the starred check go through it.
                			ContactHandle oContactHandle = ContactAccessFactory
                					.create(mContext, ContactId, oContactAccount);

                			if (!oContactHandle.isEmpty()) {
                				// read the core fields (name, nickname, photo, birthday)
                				ContactAccess.ContactFieldsIterator contactIterator = getContactAccess()
                						.getFields(oContactHandle,
                								1472L);

                				// Collects the values for the new contact's core record. Name,
                				// photo and birthday are filled by setCoreValues, and STARRED is
                				// added later.
                				ContentValues oCoreValues = new ContentValues();

                				ContactAccess.ContactField contactField;

                				// A null iterator leaves mbContactImportted false, so the row ends
                				// in the "empty core value" log without writing anything.
                				if (contactIterator != null) {
                					contactField = contactIterator.next();

                					while (contactField != null) {
                						switch (contactField.Kind) {
                							case ContactAccess.KIND_NICKNAME:
                								if (AppConfig.DEBUG) {
                									Log.d("VODAFONEBACKUP",
                											"ContactImport - KIND_NICKNAME : ");
                								}
                								// The nickname is held aside rather than put into
                								// the core values. Later it is restored as the first
                								// field of the new raw contact.
                								nickname = contactField.Data1;
                								if (!TextUtils.isEmpty(nickname)) {
                									mbContactImportted = true;
                								}
                								if (AppConfig.DEBUG) {
                									Log.d("VODAFONEBACKUP",
                											"ContactImport - ..........nickname = "
                													+ nickname);
                								}
                								break;

                							// Every other kind goes to setCoreValues; kinds it
                							// does not handle are ignored there.
                							default:
                								setCoreValues(oCoreValues, oContactHandle,
                										contactField);
                						} // switch

                						contactField = contactIterator.next();
                					} // end while

                					// The display name is a last resort, used when neither a
                					// nickname nor a given name was found. For example, a value
                					// containing '@' is rejected by isDisplayNameValid, while
                					// "Bob" becomes NAME_GIVEN_NAME and marks the row importable.
                					if (!mbContactImportted
                							&& TextUtils
                							.isEmpty(oCoreValues
                									.getAsString("NAME_GIVEN_NAME"))) {
                						// we import name only when we don't have any
                						// other value imported
                						// most of the time it is a phone number !
                						String displayName = getContactAccess().getName(
                								ContactAccessFactory.create(oContactHandle.ContactId));
                						if (AppConfig.DEBUG) {
                							Log.d("VODAFONEBACKUP",
                									"ContactImport - ..........displayName with getName = "
                											+ displayName);
                						}
                						if (isDisplayNameValid(displayName)) {
                							oCoreValues
                							.put("NAME_GIVEN_NAME",
                									displayName);
                							mbContactImportted = true;
                						}
                					}
                				} // contactIterator != null

                				// Rows with no name, nickname or valid display name are not
                				// created at all.
                				if (mbContactImportted) {
                					// Don't import empty contact, keep favorite flag
                					if (getContactAccess().isStarred(oContactHandle)) {
                						oCoreValues.put("STARRED", "1");
                					}

                					// The new contact is created from the core values alone; its
                					// other fields are added as a batch below.
                					ContactHandle oNewContactHandle = mContactAccess.add(
                							oCoreValues, null);
                					if (oNewContactHandle != null
                							&& !oNewContactHandle.isEmpty()) {
                						if (AppConfig.DEBUG) {
                							Log.d("VODAFONEBACKUP",
                									"ContactImport - invokeImport rawcontact "
                											+ oNewContactHandle.RawContactId);
                						}
                						// Fields can only be attached once the new contact has a
                						// positive raw contact id; otherwise the row ends with a
                						// log line.
                						if (oNewContactHandle.RawContactId > 0) {
                							if (ContactId > 0) {
                								if (AppConfig.DEBUG) {
                									Log.d("VODAFONEBACKUP",
                											"ContactImport - invokeImport parse contact id "
                													+ ContactId);
                								}

                								// All fields are read from the source handle, across
                								// every deserialized synced account, not only the
                								// chosen one.
                								contactIterator = getContactAccess()
                										.getAllFields(
                												theContactHandle,
                												10815L,
                                                                                ContactAccountFactory.deserialize(mContext));
                                                                                
                					if (contactIterator != null) {
                						int i = 0;
                						// Worked sizing: an iterator reporting 5 fields plus a
                						// non-empty nickname gives 6 slots. The array length stays
                						// fixed at this count.
                						int fieldCount = contactIterator.getCount();
                
                						// +1 for nickname
                						if (!TextUtils.isEmpty(nickname)) {
                							fieldCount++;
                						}
                
                						// Slot order matters: the nickname, when present, takes
                						// index 0 and the copied fields follow.
                						ContactAccess.ContactField[] arrayContactField = new ContactAccess.ContactField[fieldCount];
                
                						// we restore Nickname first, before all other fields
                						if (!TextUtils.isEmpty(nickname)) {
                							contactField = getContactAccess()
                									.newField(
                											64,
                											null);
                							contactField.Data1 = nickname;
                							// Attaching the new raw contact id makes the addField
                							// batch write this nickname to the new contact, not
                							// the source.
                							contactField.RawContactId = oNewContactHandle.RawContactId;
                							arrayContactField[i++] = contactField;
                							if (AppConfig.DEBUG) {
                								Log.d("VODAFONEBACKUP",
                										"ContactImport - new nickname field : "
                												+ contactField.Data1);
                							}
                						}

										// Name and nickname kinds are skipped here because the
										// core values and the nickname slot already cover them.
										contactField = contactIterator.next();
										while (contactField != null) {
                                            // name and nickname are already handled above
                                            if (contactField.Kind != ContactAccess.KIND_NAME
                                                    && contactField.Kind != ContactAccess.KIND_NICKNAME) {
                                            // manageContactField re-targets the field to the new
                                            // raw contact. Only fields with a non-null FieldUri
                                            // get a slot; the others are logged and left out.
                                            if (manageContactField(oNewContactHandle,
                                                    contactField) != null) {
                                                arrayContactField[i++] = contactField;
                                            } else if (AppConfig.DEBUG) {
                                                Log.w("VODAFONEBACKUP",
                                                        TAG
                                                                + "invokeImport manageContactField unknow field "
                                                                + contactField
                                                                        .toString()
                                                                + " oNewContactHandle "
                                                                + oNewContactHandle
                                                                        .toString());
                                                    }
                                                }
											contactField = contactIterator.next();
										}

                						// All collected fields are written in one addField call. A
                						// failure is only logged and the loop continues with the
                						// next row.
                						if (arrayContactField.length > 0) {
                							if (!mContactAccess.addField(
                									oNewContactHandle, arrayContactField)) {
                								if (AppConfig.DEBUG) {
                									Log.e("VODAFONEBACKUP",
                											"ContactImport - invokeImport addField FAILED oNewContactHandle "
                													+ oNewContactHandle
                													.toString());
                								}
                							}
                						} else {
                							if (AppConfig.DEBUG) {
                								Log.w("VODAFONEBACKUP",
                										"ContactImport - invokeImport manageContactField nothing to Update ");
                							}
                						}
                					} else {
                        					if (AppConfig.DEBUG) {
                            						Log.w("VODAFONEBACKUP",
                                        					"ContactImport - invokeImport invalid contactIterator");
                        					}
                					}
                							} else {
                              					if(AppConfig.DEBUG) {
                              						Log.e("VODAFONEBACKUP","ContactImport - invokeImport invalid ContactHandle");
                              					}
                            				}
                    				} else {
                            				if(AppConfig.DEBUG) {
                        						Log.e("VODAFONEBACKUP", "ContactImport - invokeImport invalid rawcontact");
                            				}
                    				}
                				} else {
                        				if(AppConfig.DEBUG) {
                            					Log.e("VODAFONEBACKUP", "ContactImport - invokeImport invalid contact handle " + ContactId);
                        				}
                				}
                				} else {
                        				if(AppConfig.DEBUG) Log.e("VODAFONEBACKUP", "ContactImport - invokeImport contact NOT aggreated due to empty core value " + ContactId);
                				}
				} else {
                        				if(AppConfig.DEBUG) Log.e("VODAFONEBACKUP", "ContactImport - invokeImport contact handle empty or invalid " + oContactHandle.toString());
				}
         				} 
            				//end conta not empty
				} else {
                        				if(AppConfig.DEBUG) Log.w("VODAFONEBACKUP", "ContactImport - invokeImport contact already exist " + oContactHandleToCheck.toString());
        		}
        			} while (mCursor.moveToNext() == true && !mCanceled);
    			} // end moveToFirst

			// Closing and nulling the cursor makes getCount return 0 afterwards, so a new
			// startQuery is needed before another import.
			mCursor.close();
			mCursor = null;
    			mImportInvoked = false;

		} else {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP",
						"ContactImport - invokeImport invalid mAccountName");
			}

			// With no valid target account nothing is imported. The end is signalled and the
			// cursor released.
			sendEnd();

			mCursor.close();
			mCursor = null;
		}
	}

	// Overriding BImportAbstract
	@Override
	public int getCount() {
		// Reports the number of rows selected by startQuery, or 0 before a query and after an
		// import.
		return ((mCursor == null) ? 0 : mCursor.getCount());
	}

    /**
     * Delete old contact from the device.
     */
    private void deleteOldContact() throws InterruptedException {
		// With no contact access the wipe is silently skipped and the import continues.
		if (mContactAccess != null) {
			// The delete is scoped by mContactAccount, the same account the import targets.
			mContactAccess.deleteAllContacts(mContactAccount);
		}
	}

    /**
     * Set values on ContentValues for aggregated contact only.
     * 
     * @param a_ContentValues
     *            The ContentValues to update.
     * @param a_ContactField
     *            The contact from which extract values.
     */
    private void setCoreValues(ContentValues a_ContentValues,
            ContactHandle a_ContactHandle, ContactAccess.ContactField a_ContactField) {

        // Fills name, photo and birthday into the core values. Only the name case changes
        // mbContactImportted, and it can set the flag either way.
        switch (a_ContactField.Kind) {
            case ContactAccess.KIND_NAME:
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", "ContactImport - KIND_NAME : ");
                }

                // Without structured-name support the name field is ignored, and the importable
                // flag keeps its current value.
                if (getContactAccess().supportStructuredName()) {
                    String displayName = a_ContactField.Data1;
                    String givenName = a_ContactField.Data2;
                    String lastName = a_ContactField.Data3;
                    String prefix = a_ContactField.Data4;
                    String firstName = a_ContactField.Data5;
                    String suffix = a_ContactField.Data6;

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP",
                                "ContactImport - ..........displayName = "
                                        + displayName);
                    }

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP",
                                "ContactImport - ..........givenName = "
                                        + givenName);
                    }

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP",
                                "ContactImport - ..........lastName = "
                                        + lastName);
                    }

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP",
                                "ContactImport - ..........prefix = "
                                        + prefix);
                    }

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP",
                                "ContactImport - ..........firstName = "
                                        + firstName);
                    }

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP",
                                "ContactImport - ..........suffix = "
                                        + suffix);
                    }

                    /**
                     * Do not import contact which has an empty name. if there
                     * is no givenname or surname we try to look if we have a
                     * displayname which is not an email address
                     */

                    if (TextUtils.isEmpty(givenName)
                            && TextUtils.isEmpty(lastName)
                            && !isDisplayNameValid(displayName)) {
                        if (AppConfig.DEBUG) {
                            Log.w("VODAFONEBACKUP",
                                    "ContactImport - ..........name empty NOT IMPORTED ");
                        }
                        mbContactImportted = false;
                    } else {
                        // Data5, read into firstName, is stored as NAME_MIDDLE_NAME.
                        a_ContentValues.put("NAME_MIDDLE_NAME", firstName);

                        // Worked cases: given "Ann" with last name "Lee" stores given "Ann". Given
                        // "Ann" with no last name stores the display name as given name. Given and
                        // last both empty with display "Ann" also stores "Ann".
                        if (!TextUtils.isEmpty(lastName)) {
                            a_ContentValues.put("NAME_GIVEN_NAME", givenName);
                        } else {
                            /**
                             * WARNING: without last name the display name is used as given name
                             */
                            a_ContentValues.put("NAME_GIVEN_NAME", displayName);
                        }

                        // Family name, prefix and suffix are copied as read, even when empty or
                        // null.
                        a_ContentValues.put("NAME_FAMILY_NAME", lastName);
                        a_ContentValues.put("NAME_PREFIX", prefix);
                        a_ContentValues.put("NAME_SUFFIX", suffix);

                        mbContactImportted = true;
                    }
                }
                break;

            case ContactAccess.KIND_PHOTO:
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", "ContactImport - KIND_PHOTO : ");
                }
                // The photo is stored as the raw blob bytes under PHOTO.
                a_ContentValues.put("PHOTO", a_ContactField.Blob);
                break;

            case ContactAccess.KIND_BIRTHDAY:
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", "ContactImport - KIND_BIRTHDAY : data1 "
                            + a_ContactField.Data1);
                }
                // The birthday is copied as the Data1 string with no parsing.
                a_ContentValues.put("BIRTHDAY", a_ContactField.Data1);
                break;

            default:
                break;
        }
    }

    /**
     * Returns null when the target handle is null or empty. Otherwise it returns the field's own
     * FieldUri, which callers treat as "field usable".
     */
    private Uri manageContactField(ContactHandle a_NewContactHandle,
            ContactAccess.ContactField a_ContactField) {
        Uri oUri = null;

        if (a_NewContactHandle != null && !a_NewContactHandle.isEmpty()) {

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP",
                        "ContactImport - manageContactField a_ContactField Kind "
                                + a_ContactField.Kind + " RawContactId "
                                + a_NewContactHandle.RawContactId);
            }
            // Redefine field raw contact id with newly added raw contact id
            a_ContactField.RawContactId = a_NewContactHandle.RawContactId;

            // The field object itself is modified. Its RawContactId now points at the new contact,
            // and the caller stores that same object in the batch array.
            oUri = a_ContactField.FieldUri;

        }

        return oUri;
    }

    private boolean isHtcSense() {
        // The device check runs through the factory on every call. invokeImport calls it once per
        // row in single-person mode.
        return (AndroidDeviceFactory.createDevice(mContext) instanceof BHtcSenseDevice);
    }

    private boolean isDisplayNameValid(String a_DisplayName) {
        // A display name counts as valid when it is non-empty and contains no '@'. This keeps
        // address-like strings from becoming a contact's name.
        return !TextUtils.isEmpty(a_DisplayName)
                && !a_DisplayName.contains("@");
    }

}
