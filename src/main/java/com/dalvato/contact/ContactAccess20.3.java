package com.dalvato.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.ArrayList;
import java.util.List;

/**
 * @category All contact
 * 	Accessing contact and contact's detail
 */
public class ContactAccess20 extends ContactAccess
{
	/**
	 * Default account to create contact
	 */
	protected final static ContactAccount mDefaultContactAccount;
	
	/**
	 * The default account object is created once per class load and shared by every instance.
	 */
	static
	{
		mDefaultContactAccount = ContactAccountFactory.createDefaultAccount();
	}
		
	/*
	 * @see com.dalvato.contact.ContactAccess#add(com.dalvato.account.ContactAccount, android.content.ContentValues, java.util.List)
	 */
	@Override
	public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues)
	{
		// Single-contact add sends broadcasts and does not act as a sync adapter by default.
		return add(a_ContactAccount, a_CoreValues, a_DataKingValues, true, false);
	}

	/*
	 * @see com.dalvato.contact.ContactAccess#add(com.dalvato.account.ContactAccount, android.content.ContentValues, java.util.List, boolean, boolean)
	 */
	@Override
	public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues, boolean sendBroadcast, boolean isSyncAdapter)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - add - start");
		
		List<Builder> builders =
			_add(a_ContactAccount, a_CoreValues, a_DataKingValues, isSyncAdapter);
		ContactHandle contactHandle =
		    addBuilders(new ArrayList<ContentProviderOperation>(), builders, true);
		
		if(contactHandle!=null)
		{
			// Only a successful insert yields a handle; null means nothing was created and no
			// broadcast is sent.
			contactHandle.setContext(mContext, true);
			
			if(sendBroadcast)
			{
				Intent intent = new Intent(ACTION_CREATE_CONTACT, 
                        ContentUris.withAppendedId(Contacts.CONTENT_URI, contactHandle.ContactId));
				sendBroadcast(intent);

				if (null != a_DataKingValues)
				{
				    // At most one birthday broadcast is sent, for the first data row of that kind.
				    for(ContentValues contentValues : a_DataKingValues)
				    {
					    // 1024 is the birthday kind
					    if(contentValues.getAsInteger("KING") == 1024)
					    {
					        intent = new Intent(ACTION_UPDATE_CONTACT_BIRTHDAY, 
	                                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactHandle.ContactId));
	                        sendBroadcast(intent);
	                        
	                        break;
					    }
				    }
				}
			}
		}
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - add - end");

		return contactHandle;
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#add(android.content.ContentValues, java.util.List)
	 */
	@Override
	public ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataKingValues)
	{
	    // The shared default account is loaded lazily, on the first add that finds it empty.
	    if (mDefaultContactAccount.isEmpty())
	    {
	        mDefaultContactAccount.loadDefaultAccount();
	    }
		return add(mDefaultContactAccount, a_CoreValues, a_DataKingValues);
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#add(com.dalvato.account.ContactAccount, java.util.List, java.util.List, boolean)
	 */
	@Override
	public List<ContactHandle> add(ContactAccount a_ContactAccount, List<ContentValues> a_CoreValues, List<List<ContentValues>> a_DataKingValues, boolean isSyncAdapter)
	{
		// Core values and data lists are parallel; item i is built from both entries at i.
		assert(a_CoreValues.size() == a_DataKingValues.size());
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - add : start");
		
		int size = a_CoreValues.size();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		List<Integer> refs = new ArrayList<Integer>();
		List<ContactHandle> contactHandles = new ArrayList<ContactHandle>();
		
		ContentValues cv = null;
		List<ContentValues> lcv = null;
		for(int i = 0; i < size; i++)
		{
			cv = a_CoreValues.get(i);
			lcv = a_DataKingValues.get(i);
			List<ContentProviderOperation.Builder> builders = _add(a_ContactAccount, cv, lcv, isSyncAdapter);
			addBuilders(contactHandles, ops, refs, builders);
		}
		// Contacts left below the flush threshold are applied here so none stay queued.
		if(ops.size()>0)
		{
			applyBatch(contactHandles, ops, refs);
			ops.clear();
			refs.clear();
		}

		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - add : end");

		return contactHandles;
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#add(java.util.List, java.util.List)
	 */
	@Override
	public List<ContactHandle> add(List<ContentValues> coreValues, List<List<ContentValues>> dataValues)
	{
	    if (mDefaultContactAccount.isEmpty())
	    {
	        mDefaultContactAccount.loadDefaultAccount();
	    }
		return add(mDefaultContactAccount, coreValues, dataValues, false);
	}
	
	private ContactHandle addBuilders(ArrayList<ContentProviderOperation> ops, List<Builder> builders, boolean backRef)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - addBuilders - start");
		
		// An empty builder list queues nothing, and applyBatch then returns null without calling
		// the provider.
		if(builders.size()>0)
		{
			ops.add(builders.get(0).build());
			for(int i = 1; i < builders.size(); i++)
			{
				Builder builder = builders.get(i);
				// With backRef true every data row takes its raw contact id from the insert at
				// index 0; update passes false so its rows keep the ids already set by _up.
				if(backRef) builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
				ops.add(builder.build());
			}
		}
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - addBuilders - end");

		return applyBatch(ops);
	}
	
	private void addBuilders(List<ContactHandle> contactHandles, ArrayList<ContentProviderOperation> ops, List<Integer> refs, List<Builder> builders)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - addBuilders - start");
		
		int b = builders.size();
		// Flushing before this contact's operations are appended keeps each contact whole inside
		// one batch, because a back reference can only point at an index within the batch being
		// applied. With 485 queued and a contact of 6 builders, the queue is applied first and the
		// 6 start a new batch.
		if((ops.size()+b) >= 490)
		{
			if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - addBuilders - full ops size is " + ops.size() + " (" + refs.size() + ") and b is " + b);

			applyBatch(contactHandles, ops, refs);
			ops.clear();
			refs.clear();
		}
		
		// Index of this contact's raw-contact insert within the current batch; later data rows
		// take the raw contact id from that result, and refs records where to read the new id
		// after applying.
		int ref = ops.size();
		ops.add(builders.get(0).build());
		refs.add(ref);

		for(int i = 1; i < builders.size(); i++)
		{
			Builder builder = builders.get(i);
			// Every builder after the first is a data row that receives the raw contact id
			// produced by the operation at position ref.
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ref);
			ops.add(builder.build());
		}
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - addBuilders - end");
	}
	
	private ContactHandle applyBatch(ArrayList<ContentProviderOperation> ops)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - applyBatch - start");
		
		if(ops.size()>0)
		{
			ContentProviderResult[] res;
			try
			{
				if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch : start");
				res = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch : end");
				
				// Only the first result is read, and a handle is built only when it carries a uri,
				// whose last path segment is parsed as the new raw contact id.
				if(res[0].uri != null)
				{
	                if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - applyBatch - end");
					return ContactAccessFactory.create(-1L, Long
									.parseLong(res[0].uri.getLastPathSegment()));
				}
			}
			catch (RemoteException re)
			{
				Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", re);
			}
			catch (OperationApplicationException oae)
			{
				Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", oae);
			}
		}
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - applyBatch - end");
		
		// Null covers an empty batch, a first result without uri and a failed batch, and callers
		// treat it as failure.
		return null;
	}
	
	private void applyBatch(List<ContactHandle> contactHandles, ArrayList<ContentProviderOperation> ops, List<Integer> refs)
	{
		try
		{
			if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch : start");
			ContentProviderResult[] res = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch : end");
			
			// One handle is appended per queued contact in queue order, so contactHandles lines up
			// with the inputs as long as each batch applies.
			for(Integer k : refs)
			{
				if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch - k=" + k);
				// An empty handle keeps the position when a result carries no uri.
				ContactHandle result = ContactAccessFactory.createEmpty();
				if (res[k].uri != null)
				{
					result = ContactAccessFactory.create(-1L,
									Long.parseLong(res[k].uri.getLastPathSegment()));
				}
				contactHandles.add(result);
			}
		}
		catch (RemoteException re)
		{
			Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", re);
		}
		catch (OperationApplicationException oae)
		{
			Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", oae);
		}
	}

	/*
	 * @see com.dalvato.contact.ContactAccess#updateOrAdd(com.dalvato.account.ContactAccount, java.util.List, java.util.List, java.util.List, boolean, java.util.List, boolean)
	 */
	@Override
	public List<ContactHandle> updateOrAdd(ContactAccount a_ContactAccount, List<ContactHandle> a_Handles, List<ContentValues> a_CoreValues, List<List<ContentValues>> a_DataValues, boolean a_Merge, List<IFields> a_Fields, boolean isSyncAdapter)
	{
		// Inputs are parallel lists indexed by item; a_Fields may be null but otherwise has the
		// same length.
		assert((a_CoreValues.size() == a_DataValues.size()) && (a_Handles.size() == a_CoreValues.size()) && (a_Fields == null || a_Fields.size() == a_CoreValues.size()));
		
		List<ContactHandle> contactHandles = new ArrayList<ContactHandle>();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		List<Integer> refs = new ArrayList<Integer>();
		List<Builder> builders;
		ContactHandle contactHandle;
		IFields iFields;
		ContentValues coreValues;
		List<ContentValues> dataValues;
		for(int i=0; i < a_CoreValues.size(); i++)
		{
			coreValues = a_CoreValues.get(i);
			dataValues = a_DataValues.get(i);
			contactHandle = a_Handles.get(i);
			// Without a_Fields every item uses null, which means all fields count as supported.
			iFields = a_Fields != null ? a_Fields.get(i) : null;
			// A handle with a positive RawContactId is taken as an existing contact and updated; a
			// null handle or a non-positive id creates a new contact.
			if(contactHandle!=null&&contactHandle.RawContactId>0)
			{
				builders = _up(contactHandle, coreValues, dataValues, a_Merge, iFields, isSyncAdapter);
			}
			else
			{
				builders = _add(a_ContactAccount, coreValues, dataValues, isSyncAdapter);
			}
			addBuilders(contactHandles, ops, refs, builders);
		}
		if(ops.size()>0)
		{
			applyBatch(contactHandles, ops, refs);
		}
		
		// replacing empty contactHandles by a_Handles if any
		ContactHandle before;
		ContactHandle after;
		// Results that came back empty are replaced by the caller's handle, so an item that had a
		// handle is returned with that handle rather than an empty one.
		for(int i=0; i < a_Handles.size() && i < contactHandles.size(); i++)
		{
			before = a_Handles.get(i);
			after = contactHandles.get(i);
			if(after.isEmpty()&&before!=null)
			{	
				contactHandles.set(i, before);
			}
		}

		return contactHandles;
	}
	
	/**
	 * a_Pos is a zero-based index counted only among non-null entries of the requested type, e.g.
	 * a_Pos 1 returns the second entry of that type; null when there are fewer.
	 */
	private TDataType getData(List<TDataType> a_DataTypes, int a_Type, int a_Pos)
	{
		if(a_DataTypes==null||a_DataTypes.isEmpty())
		{
			return null;
		}
		
		int pos = 0;
		for(TDataType type : a_DataTypes)
		{
			if(type!=null&&type.Type==a_Type)
			{	
				if(pos==a_Pos)
				{
					return type;
				}
				
				pos++;
			}
		}
		return null;
	}
	
	/**
	 * Same as getData, but an entry must match both type and protocol to be counted.
	 */
	private TDataType getImData(List<TDataType> a_DataTypes, int a_Type, int a_Protocol, int a_Pos)
	{
		if(a_DataTypes==null||a_DataTypes.isEmpty())
		{
			return null;
		}
		
		int pos = 0;
		for(TDataType type : a_DataTypes)
		{
			if(type!=null&&type.Type==a_Type&&type.Protocol==a_Protocol)
			{	
				if(pos==a_Pos)
				{
					return type;
				}
				
				pos++;
			}
		}
		return null;
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#update(com.dalvato.contact.ContactHandle, android.content.ContentValues, java.util.List, boolean)
	 */
	@Override
	public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues, boolean a_Merge)
	{
        return update(a_ContactHandle, a_CoreValues, a_DataKingValues, a_Merge, null, true, false);
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#update(com.dalvato.contact.ContactHandle, android.content.ContentValues, java.util.List, boolean, com.dalvato.sync.client.engine.pim.api.IFields, boolean, boolean)
	 */
    @Override
	public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues, boolean a_Merge, IFields iFields, boolean sendBroadcast, boolean isSyncAdapter)
	{
	    List<Builder> builders = 
	      _up(a_ContactHandle, a_CoreValues, a_DataKingValues, a_Merge, iFields, isSyncAdapter);
		
		// Update counts as successful only when the batch returns a first result with a uri.
		boolean success = (addBuilders(new ArrayList<ContentProviderOperation>(), builders, false) != null);

		// Send broadcast message to inform other listeners that this contact has been edited.
		if(success)
		{
		    // The update broadcast is sent only after a successful batch and when requested.
		    if(sendBroadcast)
		    {
    			Intent intent = new Intent(ACTION_UPDATE_CONTACT,
    					ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId));
    			sendBroadcast(intent);
		    }
		}

		return success;
	}
    
    private static boolean isSupported(IFields iFields, int kind, int type)
    {
        // A null IFields means every kind and type is supported.
        return  ((iFields==null)||(iFields.isSupported(kind, type)));
    }
    
    private static boolean[] getNameSupportedComponents(IFields iFields)
    {
        // Positions 1 to 5 are filled from the name components returned by IFields in a different
        // order, e.g. position 2 takes tmp[0] and position 4 takes tmp[2]; with IFields given,
        // positions 0, 6, 7 and 8 stay false.
        boolean[] PIM_COMPONENTS = new boolean[9];      
        
        if(iFields!=null)
        {
            java.util.Arrays.fill(PIM_COMPONENTS, false);
            boolean[] tmp = iFields.getSupportedComponents(106);
            PIM_COMPONENTS[1] = tmp[1];
            PIM_COMPONENTS[2] = tmp[0];
            PIM_COMPONENTS[3] = tmp[3];
            PIM_COMPONENTS[4] = tmp[2];
            PIM_COMPONENTS[5] = tmp[4];
        } else {
            // Without IFields every name component is allowed.
            java.util.Arrays.fill(PIM_COMPONENTS, true);
        }
        
        return PIM_COMPONENTS;
    }

    private static boolean[] getAddrSupportedComponents(IFields iFields)
    {
        // ClientPIM API for the ADDRESS property is weird
        boolean[] PIM_COMPONENTS = new boolean[7];

        if(iFields!=null)
        {
            boolean[] tmp = iFields.getSupportedComponents(100);
            PIM_COMPONENTS[1] = tmp[0];
            PIM_COMPONENTS[0] = tmp[2];
            PIM_COMPONENTS[2] = tmp[1];
            PIM_COMPONENTS[3] = tmp[3];
            PIM_COMPONENTS[4] = tmp[4];
            PIM_COMPONENTS[5] = tmp[5];
            PIM_COMPONENTS[6] = tmp[6];
        } else {
            java.util.Arrays.fill(PIM_COMPONENTS, true);
        }

        return PIM_COMPONENTS;
    }  
}
