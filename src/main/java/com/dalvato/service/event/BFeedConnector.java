/*
 * Exposes rows of the event content provider to the sync engine as one SyncML data store whose
 * items are WbXml feed objects. The engine must call initConnector and init first: they set the
 * local store name and the Context taken from the "UI" parameter, and every later provider call
 * goes through that Context. For outgoing data, createListIds loads the ids of rows whose type is
 * at most 100, hasNextId and nextSyncId walk them, and getEntry loads and encodes each row with
 * BFeedObjectEncoder. Incoming items are parsed by BFeedObjectParser into a TEvent, checked, then
 * inserted, updated or deleted by row id under Event.CONTENT_URI.
 */
package com.dalvato.service.event;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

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
 * Connector SyncML Feed
 */
public class BFeedConnector implements IDataConnector
{
  /**
   * Set by init and read by every provider access; a null value at that point means init was not
   * called first.
   */
  private TConnectorParameters _parameters;
  private TConnectorCapabilities _capabilities = new TConnectorCapabilities();
  private ContactAccess _contactAccess;
  private String _clientDbName;
  private int _DbId; 
  
  /** Liste des identifiants. */
  private List<TSyncId> _ids;

  /** Enumeration une liste d'identifiant. */
  private Iterator<TSyncId> _idsEnum;
  
  /** utiliser de façon à ne pas charger deux fois les ids. */
  private int _listIdCount;
  
  /**
   * Constructeur par défaut.
   */
  public BFeedConnector()
  {
    // Mapping is on and hashing, soft delete, hierarchy and truncated items are off, so the engine
    // treats this store as a flat list of whole items keyed by row id.
    _capabilities.UseHashCode = false;
    _capabilities.UseMapping = true;
    _capabilities.UseSoftDelete = false;
    _capabilities.IsHierarchical = false;
    _capabilities.OneItemPerPackage = false;
    _capabilities.SupportTruncatedItem = false;
    _capabilities.FolderContentType = null; 
    _capabilities.ContentType = BFeedObjectEncoder.CONTENT_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  public void initConnector(Object a_Param, int a_DbId,
      Map a_StrXMLParam, Object a_AdditionalParam) throws IOException
  {
    _DbId = a_DbId;
    
    // Récupération de variable DbName, paramétrée en XML, qui représente 
    // le nom local utilisé pour contacter le serveur
    String strDbName = (String)a_StrXMLParam.get("DbName");
    // A DbName entry in the XML parameters overrides the per-database default name; an empty or
    // missing value falls back to the factory name for this database id. The map itself must not
    // be null.
    if(!TextUtils.isEmpty(strDbName))
        _clientDbName = strDbName;
    else
        _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_DbId);
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean useNatifSyncAdapter()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public final TConnectorCapabilities getCapabilities()
  {
    return _capabilities;
  }

  /**
   * {@inheritDoc}
   */
  public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException
  {
    // get UI
    _parameters = (TConnectorParameters)a_Parameters.get("UI");
    // The "UI" entry must hold a TConnectorParameters whose mContext is an Android Context,
    // otherwise the casts here or later throw ClassCastException.
    _contactAccess = ContactAccessFactory.create((Context)_parameters.mContext);
  }

  /**
   * {@inheritDoc}
   */
  public void terminate()
  {
  }

  /**
   * {@inheritDoc}
   */
  public boolean open(int a_SyncMode) throws SyncException
  {
    // Returns true only for slow sync modes and false for every other mode.
    return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
  }

  /**
   * {@inheritDoc}
   */
  public void close(DataOutputStream a_DataOutput) throws SyncException
  {
    // nothing
  }

  /**
   * {@inheritDoc}
   */
  public TDataStore getDataStore()
  {
    TDataStore datastore = new TDataStore();
    datastore.SourceRef = _clientDbName;
    datastore.EncodingPref = new TEncodingInf();
    datastore.EncodingPref.ContentType = BFeedObjectEncoder.CONTENT_TYPE;
    datastore.EncodingPref.Version = BFeedObjectEncoder.CONTENT_VERSION;
    // Decoding shares the same TEncodingInf object as encoding, so changing one of them later
    // changes the other.
    datastore.DecodingPref = datastore.EncodingPref;
    datastore.SyncModes = new int[] {PARSERENUM.SyncMode.TWO_WAY, PARSERENUM.SyncMode.REFRESH_FROM_SERVER};
    datastore.SupportHierarchicalSync = false;
    datastore.MaxGuidSize = 0;
    datastore.Memory = null;
    return datastore;
  }

  /**
   * {@inheritDoc}
   */
  public void setDataStore(TDataStore a_DataStore)
  {
  }

  /**
   * Charge la liste des ids.
   * @return la liste charger
   */
  private List<TSyncId> loadIds()
  {
    // Stays null when the query returns no cursor or no rows, and createListIds relies on that to
    // leave the iterator unset.
    List<TSyncId> to_return = null;
    
    // chargement des identifiant
    ContentResolver cr = ((Context)_parameters.mContext).getContentResolver();
    String[] projection = {"_id", "_modified"};
    // Only leaf event
    Cursor cursor = cr.query(Event.CONTENT_URI, projection, "_type<=100", null, null);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        to_return = new ArrayList<TSyncId>(cursor.getCount());
        do
        {
          // Each id carries the row id as text and the _modified column as its timestamp, read in
          // projection order (column 0, then column 1).
          to_return.add(new TSyncId(Long.toString(cursor.getLong(0)), cursor.getLong(1), null));
        }
        while(cursor.moveToNext());
      }
      cursor.close();
    }
    
    return to_return;
  }
  
  /**
   * {@inheritDoc}
   */
  public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException
  {
    // The provider is queried only when the counter is 0, so the second call reuses the list
    // loaded by the first.
    if (_listIdCount == 0)
        _ids = loadIds();
    
    // The iterator is replaced only when the list has at least one id.
    if (_ids != null && _ids.size() > 0)
        _idsEnum = _ids.iterator();

    // incrémente le compteur
    _listIdCount++;
    // permet le rclean des objets lors du deuxième appel
    if (_listIdCount == 2)
    {
      // After two calls the cached list is dropped and the counter reset, so a third call queries
      // the provider again. For example, calls 1 and 2 enumerate the same loaded ids, and call 3
      // reloads them.
      _ids = null;
      _listIdCount = 0;
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasNextFolderId()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public TSyncId nextFolderId()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasNextId()
  {
    // False until createListIds has built an iterator.
    return _idsEnum == null ? false : _idsEnum.hasNext();
  }

  /**
   * {@inheritDoc}
   */
  public TSyncId nextSyncId(boolean a_ExitOnError)
  {
    // Returns null once the ids are used up instead of letting the iterator throw.
    return !hasNextId() ? null : _idsEnum.next();
  }

  /**
   * {@inheritDoc}
   */
  public String nextId()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException
  {
    // Items with any other encoding type, or none, are refused before parsing.
    if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(BFeedObjectEncoder.CONTENT_TYPE))
    {
      throw new SyncException(9);
    }
    
    TEvent feed = new TEvent();
    IEventConnector iIEventConnector = getIEventConnector();
    BFeedObjectParser parser = new BFeedObjectParser(feed);
    parser.parse(a_Entry.Data);
    parser.close();
    
    // A type 100 item needs either a positive contact GUID or a phone number, otherwise it is
    // refused.
    if (feed.Type == 100 &&
        feed.ContactGUID <= 0 &&
        TextUtils.isEmpty(feed.Msisdn))
    {
      throw new SyncException(9);
    }
    else if (feed.ContactGUID > 0 && iIEventConnector != null)
    {
      // Runs only when getIEventConnector returns non-null, which in this class it does not.
      feed.setContactHandle(iIEventConnector.getContactHandle((Context)_parameters.mContext,
          feed.ContactGUID, _contactAccess));
    }
    
    feed.serviceToInt();
    ContentResolver cr = ((Context)_parameters.mContext).getContentResolver();
    // ClientId is used as the provider row id; the update targets that single row.
    Uri uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Entry.ClientId);
    int nbrUpdate = cr.update(uri, feed.toValues(), null, null);
    
    if (nbrUpdate != 0)
    {
      // ClientId is parsed as a long only after a row was updated, so it must then hold a numeric
      // id.
      feed.Id = Long.parseLong(a_Entry.ClientId);
      if (iIEventConnector != null)
        iIEventConnector.onUpdateEntry((Context)_parameters.mContext, feed);
    }
    
    // Always returns 0, whether or not a row was updated.
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException
  {
    if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(BFeedObjectEncoder.CONTENT_TYPE))
    {
      throw new SyncException(9);
    }

    TEvent feed = new TEvent();
    IEventConnector iIEventConnector = getIEventConnector();
    BFeedObjectParser parser = new BFeedObjectParser(feed);
    parser.parse(a_Entry.Data);
    parser.close();
    
    if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnector--------------ADD ENTRY-------------------");
    if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnectoraddEntry type:" + feed.Type);
    if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnectoraddEntry Msisdn:" + feed.Msisdn);
    if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnectoraddEntry GUID:" + feed.ContactGUID);
    
    if (feed.Type == 100
        && feed.ContactGUID <= 0L
        && TextUtils.isEmpty(feed.Msisdn))
    {
      throw new SyncException(9);
    }
    else
    {
      if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnectorContactGUID:" + feed.ContactGUID);
        
      if (feed.ContactGUID > 0L && iIEventConnector != null)
      {
        if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnectorfeed.ContactGUID > 0 && iIEventConnector != null");        
        feed.setContactHandle(iIEventConnector.getContactHandle((Context)_parameters.mContext,
            feed.ContactGUID, _contactAccess));
        if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnectorfeed.ContactId:" + feed.ContactId);
      }
      
      // Checked again after the contact handle was applied: a type 100 item with no contact id and
      // no phone number is still refused.
      if ((feed.Type == 100) && (feed.ContactId <= 0L)
          && TextUtils.isEmpty(feed.Msisdn))
      {
        throw new SyncException(9);
      } 
    }
    
      // Type 1 items always get status 1, replacing any status parsed from the item.
      if(feed.Type == 1)
      {
          feed.Status=1;
      }
      else
      {
          // For types 3 and 100, a positive begin time replaces the creation time, so those rows
          // are dated by their begin time.
          boolean activityOrReminder = false;
          activityOrReminder |= (feed.Type == 3);
          activityOrReminder |= (feed.Type == 100);
          if(activityOrReminder && (feed.Begin>0))
          {
              feed.Created = feed.Begin;
          }
      }
      
      if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnectorfeed.Status:" + feed.Status);
    
      feed.serviceToInt();
      ContentResolver cr = ((Context)_parameters.mContext).getContentResolver();
      // The provider returns the new row's URI; its last path segment is the id sent back to the
      // engine.
      Uri result = cr.insert(Event.CONTENT_URI, feed.toValues());
      if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnectorresult:" + result);
      if(AppConfig.DEBUG)Log.i("VODAFONEBACKUP", "BFeedConnector--------------END ADD ENTRY-------------------");
      TSyncId tmp = null;
      if (result != null)
      {
          feed.Id = Long.parseLong(result.getLastPathSegment());
          
          if (iIEventConnector != null)
              iIEventConnector.onInsertEntry((Context)_parameters.mContext, feed);
          tmp = new TSyncId(result.getLastPathSegment(), null);
      }
      
      // Null when the insert returned no URI.
      return tmp;  
  }

  /**
   * {@inheritDoc}
   */
  public void deleteEntry(TSyncId a_Id) throws SyncException
  {
    ContentResolver cr = ((Context)_parameters.mContext).getContentResolver();
    Uri uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Id.getId());
    
    // Deleting a row that does not exist yields 0 and raises the exception.
    int nbrDelete = cr.delete(uri, null, null);
    if(nbrDelete <= 0)
      throw new SyncException(11);
  }

  /**
   * {@inheritDoc}
   */
  public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException
  {
    // nothing
  }

  /**
   * {@inheritDoc}
   */
  public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException
  {
    // A null id returns no item instead of throwing.
    if (a_Id == null)
    {
      if(AppConfig.DEBUG)BSyncDBLogger.debug("bad id");
      return null;
    }

    TEvent item = new TEvent();
    IEventConnector iIEventConnector = getIEventConnector();
    // The row is loaded with the columns from getProjectionSync, which a subclass can override; a
    // row that cannot be loaded throws.
    if(!item.load((Context)_parameters.mContext, getProjectionSync(), a_Id.getId()))
      throw new SyncException(11);

    // A row with no linked contact but a phone number is matched to a contact by that number, and
    // a match is written back to the row.
    if(item.RawContactId <= 0L &&
       !TextUtils.isEmpty(item.Msisdn) &&
        iIEventConnector != null)
    {
      ContactHandle contactHandle = _contactAccess.getContactHandleWithPhoneNumber(item.Msisdn);
      if(contactHandle.RawContactId > 0L)
      {
        item.RawContactId = contactHandle.RawContactId;
        // Persists the found contact ids on this row, so later reads skip the phone lookup.
        TEvent.updateContactIds((Context)_parameters.mContext, Long.parseLong(a_Id.getId()), contactHandle);
      }
    }

    // The contact GUID is sent only for rows linked to a contact and only when an event connector
    // exists.
    if (item.RawContactId > 0 && iIEventConnector != null)
    {
      item.ContactGUID = iIEventConnector.getContactGUID((Context)_parameters.mContext, item.RawContactId);
    }

    // sans date de début, la date de création est utilisée
    if (item.Begin <= 0)
    {
      // A row with no begin time is sent with its creation time as its begin time.
      item.Begin = item.Created;
    }

    BFeedObjectEncoder encoder = new BFeedObjectEncoder(item);
    TSyncItem syncItem = new TSyncItem();
    syncItem.EncodingType = BFeedObjectEncoder.CONTENT_TYPE;
    syncItem.ClientId = a_Id.getId();
    // The item is always encoded with the partial flag set, whatever a_Partial says.
    syncItem.Data = encoder.encode(true);

    return syncItem;
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasMoreData()
  {
    return false;
  }

  public void itemStatus(TSyncId a_Id, int a_nError)
  {
  }

  /**
   * {@inheritDoc}
   */
  public String getFilterRecord()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public TProperty[] getFilterFields()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public boolean sendDevInf()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public String getParameters()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public int getCount()
  {
    int count = 0;

    // chargement des identifiant
    ContentResolver cr = ((Context)_parameters.mContext).getContentResolver();
    String[] projection = {"_id"};
    // Only leaf event
    Cursor cursor = cr.query(Event.CONTENT_URI, projection, "_type<=100", null, null);
    if (cursor != null)
    {
      // Uses the same type filter as loadIds, so the count matches the listed ids when the data
      // does not change in between.
      count = cursor.getCount();
      cursor.close();
    }

    return count;
  }

  /**
   * {@inheritDoc}
   */
  public String getLocalName()
  {
    return _clientDbName;
  }

  /**
   * Recupere le connecteur pour les evenements.
   * @return le connecteur, null par defaut
   */
  public IEventConnector getIEventConnector()
  {
    // Returns null here, so every contact-linking step above is skipped unless a subclass
    // overrides this method.
    return null;
  }

  /**
   * Recupere les proprietes pour la projection.
   * @return proprietes
   */
  public String[] getProjectionSync()
  {
    return TEvent.PROJECTION_SYNC;
  }

  /**
   * Deletes by a plain row id string; like the TSyncId overload it throws when no row was removed.
   */
  public void deleteEntry(String a_Id) throws SyncException
  {
      ContentResolver cr = ((Context)_parameters.mContext).getContentResolver();
      Uri uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Id);
      
      int nbrDelete = cr.delete(uri, null, null);
      if (nbrDelete <= 0)
      {
          throw new SyncException(11);
      }
      if (AppConfig.DEBUG)
      {
          BSyncDBLogger.debug("BFeedConnector, deleteEntry, id = " + a_Id);
      }
  }

  @Override
  public void itemStatus(TSyncId id, String serverId, int error) {
  }
}
