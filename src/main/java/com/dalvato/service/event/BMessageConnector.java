/*
 * Feeds rows of the events content provider to the sync engine through the IDataConnector
 * callbacks. The engine must call initConnector and then init before anything else, because init
 * stores the parameters whose mContext supplies the content resolver used by every data method.
 * createListIds loads row ids with their modified times, and hasNextId and nextSyncId then walk
 * that list. getEntry encodes one row as a feed item, while addEntry and replaceEntry parse
 * incoming feed items into a TEvent and write it to the provider. Contact lookups go through
 * getIEventConnector, which returns null in this class.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sync connector for event rows in the events content provider, limited to rows whose type is
 * above TYPE_CALL and whose source is not SRC_XMPP. Items travel as
 * "application/dalvato-feed+wbxml" and are keyed by the row _ID.
 */
public class BMessageConnector implements IDataConnector
{
	/**
	 * Built once in the constructor; getCapabilities returns this same object on every call.
	 */
	private TConnectorCapabilities _capabilities = null;

	/**
	 * Set by init from the "UI" entry. Every content resolver call casts its mContext to Context,
	 * so init must run before any data method.
	 */
	private TConnectorParameters _parameters;

	/**
	 * Database id passed to initConnector; in this class it is used only to pick the default
	 * database name.
	 */
	private int _DbId;

	/**
	 * Reported as the data store's SourceRef and by getLocalName; it is null until initConnector
	 * runs.
	 */
	private String _clientDbName;

	/**
	 * Created in init. getEntry uses it to find a contact by phone number, and it is passed to the
	 * event connector's getContactHandle.
	 */
	private ContactAccess _contactAccess;

	public BMessageConnector()
	{
		// The same content type string is also set in getDataStore and getEntry and required by
		// addEntry and replaceEntry, so all four must change together.
		_capabilities = new TConnectorCapabilities();
		_capabilities.UseHashCode = false;
		_capabilities.UseMapping = true;
		_capabilities.UseSoftDelete = false;
		_capabilities.IsHierarchical = false;
		_capabilities.OneItemPerPackage = false;
		_capabilities.SupportTruncatedItem = false;
		_capabilities.FolderContentType = null;
		_capabilities.ContentType = "application/dalvato-feed+wbxml";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#initConnector(java.lang.Object, int,
	 * java.util.Map, java.lang.Object)
	 */
	@Override
	public void initConnector(Object a_ApiIn, int a_DbId, Map a_StrXMLParam, Object a_BytesIn)
			throws IOException
	{

		// An empty or missing "DbName" entry falls back to the factory default for this database
		// id. The map itself must not be null, and a non-String value under that key throws
		// ClassCastException.
		_DbId = a_DbId;
		String strDbName = (String) a_StrXMLParam.get("DbName");
		if (!TextUtils.isEmpty(strDbName))
		{
			_clientDbName = strDbName;
		}
		else
		{
			_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_DbId);
		}
	}
	
	@Override
	public boolean useNatifSyncAdapter() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getCapabilities()
	 */
	@Override
	public final TConnectorCapabilities getCapabilities()
	{
		return _capabilities;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#init(java.util.HashMap,
	 * java.io.DataInputStream)
	 */
	@Override
	public void init(HashMap a_Parameters, DataInputStream a_DataInput)
			throws SyncException
	{
		// The map must hold a TConnectorParameters under "UI". A missing key leaves _parameters
		// null, and the next line then throws NullPointerException.
		_parameters =  (TConnectorParameters) a_Parameters
		.get("UI");
		_contactAccess = ContactAccessFactory.create((Context) _parameters.mContext);
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#terminate()
	 */
	@Override
	public void terminate()
	{

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#open(int)
	 */
	@Override
	public boolean open(int a_SyncMode) throws SyncException
	{
		// Returns whether PARSERENUM counts the mode as slow; nothing is opened or prepared here.
		return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#close(java.io.DataOutputStream)
	 */
	@Override
	public void close(DataOutputStream a_DataOutput) throws SyncException
	{

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getDataStore()
	 */
	@Override
	public TDataStore getDataStore()
	{
		// A new data store is built on each call, advertising two-way and refresh-from-server
		// sync.
		final TDataStore datastore = new TDataStore();
		datastore.SourceRef = _clientDbName;
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = "application/dalvato-feed+wbxml";
		datastore.EncodingPref.Version = "1.0";
		// Decoding shares the same TEncodingInf object as encoding, so a change made to one
		// through the returned store also shows in the other.
		datastore.DecodingPref = datastore.EncodingPref;
		datastore.SyncModes = new int[2];
		datastore.SyncModes[0] = PARSERENUM.SyncMode.TWO_WAY;
		datastore.SyncModes[1] = PARSERENUM.SyncMode.REFRESH_FROM_SERVER;
		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = 0;
		datastore.Memory = null;

		return datastore;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#setDataStore(com.dalvato.sync.client.engine.parser.
	 * TDataStore)
	 */
	@Override
	public void setDataStore(TDataStore a_DataStore)
	{

	}

	/**
	 * Holds the ids from the last loadIds call. The two createListIds calls that share one query
	 * both use it, and it is cleared after the second.
	 */
	private List<TSyncId> _ids;

	/**
	 * Iterator over _ids, consumed by hasNextId and nextSyncId; it stays null until a non-empty
	 * list has been loaded.
	 */
	private Iterator<TSyncId> _idsEnum;

	/**
	 * Counts createListIds calls modulo 2: 0 means the next call queries the provider, and 1 means
	 * it reuses the current list.
	 */
	private int _listIdCount;

	/**
	 * Runs the same row filter as getCount and turns each row into a TSyncId holding the _ID as a
	 * string and the MODIFIED value. Returns null, not an empty list, when the query gives no
	 * cursor or no rows.
	 */
	private List<TSyncId> loadIds()
	{
		List<TSyncId> list;
		// Column order matters: index 0 is read below as the id and index 1 as the modified time.
		final String[] projection = new String[] { Event._ID, Event.MODIFIED };
		// Example: a row with type 101 and source SRC_SYNC is selected. A type 100 row, a type 5
		// row and a type 103 row from SRC_XMPP are not.
		Cursor cursor = ((Context) _parameters.mContext).getContentResolver().query(
				Event.CONTENT_URI,
				projection,
				Event.TYPE + ">" + Event.TYPE_CALL + " AND " + Event.SOURCE + "<>" + Event.SRC_XMPP,
				null,
				null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				// Sized to the row count so the list does not have to grow while it is filled.
				list = new ArrayList<TSyncId>(cursor.getCount());
				do
				{
					list.add(new TSyncId(Long.toString(cursor.getLong(0)), cursor
							.getLong(1), null));
				}
				while (cursor.moveToNext());
				// The cursor is closed on both the filled path and the empty path before
				// returning.
				cursor.close();
				return list;
			}
			cursor.close();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#createListIds(boolean, boolean,
	 * long)
	 */
	@Override
	public void createListIds(boolean a_SlowSync, boolean a_Refresh,
			long a_LastSync) throws SyncException
	{
		// Trace: the first call (count 0) runs loadIds, sets the iterator and raises count to 1.
		// The second call skips the query, restarts the iterator over the same list, then drops
		// the list and resets count to 0. A third call queries again.
		if (_listIdCount == 0)
		{
			_ids = loadIds();
		}

		// When the list is null or empty, the iterator is not replaced and keeps whatever it held
		// before.
		if (_ids != null && _ids.size() > 0)
		{
			_idsEnum = _ids.iterator();
		}
		_listIdCount++;
		if (_listIdCount == 2)
		{
			_ids = null;
			_listIdCount = 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextFolderId()
	 */
	@Override
	public boolean hasNextFolderId()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextFolderId()
	 */
	@Override
	public TSyncId nextFolderId()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextId()
	 */
	@Override
	public boolean hasNextId()
	{
		// False until a non-empty list has been loaded.
		return _idsEnum == null ? false : _idsEnum.hasNext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextSyncId(boolean)
	 */
	@Override
	public TSyncId nextSyncId(boolean a_ExitOnError)
	{
		// Returns null once the ids are exhausted; a_ExitOnError is not read.
		return hasNextId() ? _idsEnum.next() : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextId()
	 */
	@Override
	public String nextId()
	{
		// Returns null; in this class ids are handed out only through nextSyncId.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#replaceEntry(com.dalvato.sync.client.engine.engineclient.
	 * TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncItem)
	 */
	@Override
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry)
			throws SyncException
	{
		// Only feed items are accepted. A null or different encoding fails with code 9 before
		// anything is parsed.
		if (a_Entry.EncodingType == null
				|| !a_Entry.EncodingType.equals("application/dalvato-feed+wbxml"))
		{
			throw new SyncException(9);
		}
		TEvent event = new TEvent();
		// In this class this is null, so the contact handle lookup below is skipped unless a
		// subclass overrides getIEventConnector.
		final IEventConnector connector = getIEventConnector();
		// The parser fills the TEvent passed to its constructor and is closed right after parsing.
		BFeedObjectParser parser = new BFeedObjectParser(event);
		parser.parse(a_Entry.Data);
		parser.close();
		// An item must carry a contact GUID or a phone number; an item with neither fails with
		// code 9.
		if (event.ContactGUID <= 0 && TextUtils.isEmpty(event.Msisdn))
		{
			throw new SyncException(9);
		}
		if (event.ContactGUID > 0)
		{
			if (connector != null)
			{
				event.setContactHandle(connector.getContactHandle((Context) _parameters.mContext,
						event.ContactGUID, _contactAccess));
			}
		}
		// Checked again after the optional handle lookup, this time on the local ContactId. An
		// item with a GUID but no resolved contact and no number is refused.
		if (event.ContactId <= 0 && TextUtils.isEmpty(event.Msisdn))
		{
			throw new SyncException(9);
		}
		((Context) _parameters.mContext).getContentResolver().update(
				Uri.withAppendedPath(Event.CONTENT_URI, a_Entry.ClientId),
				event.toValues(),
				null,
				null);
		// The update above targets the row named by a_Entry.ClientId, and 0 is returned whatever
		// number of rows it changed.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#addEntry(com.dalvato.sync.client.engine.engineclient.
	 * TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncItem)
	 */
	@Override
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry)
			throws SyncException
	{
		// Runs the same encoding and contact checks as replaceEntry, but without the second check
		// on ContactId.
		if (a_Entry.EncodingType == null
				|| !a_Entry.EncodingType.equals("application/dalvato-feed+wbxml"))
		{
			throw new SyncException(9);
		}
		TEvent event = new TEvent();
		final IEventConnector connector = getIEventConnector();
		BFeedObjectParser parser = new BFeedObjectParser(event);
		parser.parse(a_Entry.Data);
		parser.close();
		if (event.ContactGUID <= 0 && TextUtils.isEmpty(event.Msisdn))
		{
			throw new SyncException(9);
		}
		if (event.ContactGUID > 0)
		{
			if (connector != null)
			{
				event.setContactHandle(connector.getContactHandle((Context) _parameters.mContext,
						event.ContactGUID, _contactAccess));
			}
		}
		// Stays null when the insert returns no URI, and that null is then returned.
		TSyncId id = null;
		Uri uri = ((Context) _parameters.mContext).getContentResolver().insert(
				Event.CONTENT_URI,
				event.toValues(true));
		if (uri != null)
		{
			// The new row's _ID is the last path segment of the returned URI; for example, a URI
			// ending in /57 gives "57".
			id = new TSyncId(uri.getLastPathSegment(), null);
		}
		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(com.dalvato.sync.client.engine.engineclient.
	 * TSyncId)
	 */
	@Override
	public void deleteEntry(TSyncId a_Id) throws SyncException
	{
		((Context) _parameters.mContext).getContentResolver().delete(
				Uri.withAppendedPath(Event.CONTENT_URI, a_Id.getId()),
				null,
				null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#moveEntry(com.dalvato.sync.client.engine.engineclient.
	 * TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncId)
	 */
	@Override
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentIdDest)
			throws SyncException
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(java.lang.String[], int)
	 */
	@Override
	public TSyncItem getEntry(String[] a_IdList, int a_MaxMsgSize)
			throws SyncException
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(com.dalvato.sync.client.engine.engineclient.
	 * TSyncId, int, boolean)
	 */
	@Override
	public TSyncItem getEntry(TSyncId a_Id, int a_MaxMsgSize, boolean a_LookForQuotedPrintable) throws SyncException
	{
		// For a null id this logs in debug builds and returns null instead of throwing.
		TSyncItem entry = null;
		if (a_Id == null)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("bad id");
		}
		else
		{
			TEvent event = new TEvent();
			final IEventConnector connector = getIEventConnector();
			// Loads the row named by the id using the columns from getProjectionSync; a failed
			// load ends the call with code 11.
			if (!event.load((Context) _parameters.mContext, this.getProjectionSync(), a_Id
					.getId()))
			{
				throw new SyncException(11);
			}
			// A row with no contact but a phone number is matched to a contact by that number, and
			// only when an event connector exists.
			if (event.ContactId <= 0 && !TextUtils.isEmpty(event.Msisdn)
					&& connector != null)
			{
				ContactHandle contactHandle = _contactAccess.getContactHandleWithPhoneNumber(event.Msisdn);
				// The match is written both to this event and back to the stored row. The id must
				// parse as a long, which holds for the _ID strings produced by loadIds.
				if (contactHandle.ContactId > 0)
				{
					event.ContactId = contactHandle.ContactId;
					TEvent.updateContactIds((Context) _parameters.mContext, Long.parseLong(a_Id
							.getId()), contactHandle);
				}
			}

			// The contact GUID comes from the event connector; without one, ContactGUID stays as
			// load set it.
			if (event.ContactId > 0 && connector != null)
			{
				event.ContactGUID = connector.getContactGUID((Context) _parameters.mContext, event.ContactId);
			}
			// Encodes the event and sets the row id as ClientId, which replaceEntry later uses to
			// pick the row to update.
			BFeedObjectEncoder encoder = new BFeedObjectEncoder(event);
			entry = new TSyncItem();
			entry.EncodingType = "application/dalvato-feed+wbxml";
			entry.ClientId = a_Id.getId();
			entry.Data = encoder.encode(true);
		}
		return entry;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasMoreData()
	 */
	@Override
	public boolean hasMoreData()
	{
		return false;
	}

	public void itemStatus(TSyncId a_Id, int a_nError)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterRecord()
	 */
	@Override
	public String getFilterRecord()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterFields()
	 */
	@Override
	public TProperty[] getFilterFields()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#sendDevInf()
	 */
	@Override
	public boolean sendDevInf()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getParameters()
	 */
	@Override
	public String getParameters()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getCount()
	 */
	@Override
	public int getCount()
	{
		// Uses the same filter as loadIds, so the count matches the listed ids when rows do not
		// change between the two queries. Returns 0 when the query gives no cursor.
		int count = 0;
		Cursor cursor = ((Context) _parameters.mContext).getContentResolver().query(
				Event.CONTENT_URI,
				new String[] { Event._ID },
				Event.TYPE + ">" + Event.TYPE_CALL + " AND " + Event.SOURCE + "<>" + Event.SRC_XMPP,
				null,
				null);
		if (cursor != null)
		{
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getLocalName()
	 */
	@Override
	public String getLocalName()
	{
		return _clientDbName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(java.lang.String)
	 */
	@Override
	public void deleteEntry(String a_Id) throws SyncException
	{
		// Unlike the TSyncId overload, this one fails with code 11 when no row was deleted, for
		// example for an id that is already gone.
		if ((((Context) _parameters.mContext).getContentResolver().delete(
				Uri.withAppendedPath(Event.CONTENT_URI, a_Id),
				null,
				null)) > 0)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("BMessageConnector, deleteEntry, id = " + a_Id);
		}
		else
		{
			throw new SyncException(11);
		}

	}

	/**
	 * Call back used to get the Event Connector
	 * 
	 * @return the corresponding event connector
	 */
	public IEventConnector getIEventConnector()
	{
		// Returns null here. Subclasses can override it to supply the contact GUID and handle
		// lookups used by addEntry, replaceEntry and getEntry.
		return null;
	}

	/**
	 * Columns loaded by getEntry; a subclass can override this to load a different set.
	 */
	public String[] getProjectionSync()
	{
		return TEvent.PROJECTION_SYNC;
	}

	@Override
	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_nError)
	{

	}

}
