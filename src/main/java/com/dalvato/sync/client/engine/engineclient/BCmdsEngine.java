/*
 * Runs one client-side sync task for a single database over SyncML, with the task code in the
 * database parameters choosing which command is sent and how server results are handled. For task
 * 2001 the constructor loads a resume map from the stream and builds a data manager. sendGetItems
 * then writes a Get for the uids, results passes each returned item to the data manager, and
 * sendMap writes the client-to-server id pairs collected along the way. Task 2003 sends a delete
 * for the uids, and task 2002 only reads change counts from results. Progress goes to the sync
 * event callback, and per-item outcomes are stored in the parameters' ItemsStatus.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TFilter;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

public class BCmdsEngine
{
    /**
     * Together with _cmdId, this is recorded when a command is written, so isSyncCmd can match a
     * later response to it.
     */
    private int             				_msgId;
    private int             				_cmdId;
    /**
     * Set by endMessage and reset to false each time sendGetItems or sendDeleteItems writes a
     * command.
     */
    private boolean         				_terminated;
    private boolean         				_started;
    private BSyncManager    				_manager;
    private TDataBaseParameters 			_databaseParameters;
    private BDataManager    				_dataManager;
    /**
     * Client-to-server id pairs for items the data manager reported with status 201; sendMap
     * writes them in insertion order.
     */
    private Vector          				_mapList;
    private ISyncEvent      				_syncEvent;
    private String          				_clientId;
    /**
     * Server id to client id entries read by loadMap, used to fill in missing client ids; set to
     * null once empty so lookups stop early.
     */
    private Hashtable						_mapResume;
    private TSyncInf						_eventInf;
    /**
     * Number of complete (non-truncated) items received so far, used as the progress item number.
     */
    private int								_itemCount;

    public BCmdsEngine(BSyncManager manager,
	    			   TDataBaseParameters db,
	    			   ISyncEvent sev,
	    			   DataInputStream dis,
	    			   String clientId)
        throws IOException
    {
        _manager                = manager;
        _databaseParameters            = db;
        _syncEvent              = sev;
        _clientId               = clientId;
        _eventInf  = new TSyncInf();
        // Only task 2001 creates _mapList and _dataManager, and setFilter, resultsGetItems and
        // sendMap depend on them, so those paths need task 2001.
        if (_databaseParameters.nSyncTask == 2001)
        {
            initGetItems(dis, clientId);
        }
    }

    private void initGetItems(DataInputStream dis, String clientId)
            throws IOException
    {
        _mapList = new Vector();

        // Create the data module
        final HashMap parameters = new HashMap();
        parameters.put("SE", _syncEvent);
        
        if (_databaseParameters.ConnectorParameters != null){
        	parameters.put("UI", _databaseParameters.ConnectorParameters);
        }

        // loadMap reads first, so the stream handed to BDataManager is positioned after the map
        // records.
        if (dis != null)
            loadMap(dis); // Initialize the map
        _dataManager = new BDataManager(_manager.getConnectorFactory(),_syncEvent, false, _databaseParameters.DbId, 
        		parameters, dis, clientId, _manager.getSyncInfos().getContext());
    }

    public TDataBaseParameters getDataBaseParameters()
    {
        return _databaseParameters;
    }

    public void sendCmd(BSyncMLWriter writer)
            throws SyncException, IOException
    {
        if (_databaseParameters.nSyncTask == 2001)
            sendGetItems(writer);
        else if (_databaseParameters.nSyncTask == 2002)
            sendNumberOfChanges(writer);
        else if (_databaseParameters.nSyncTask == 2003)
            sendDeleteItems(writer);
    }

    private void setFilter(TSourceTarget target)
    {
        // Values from the data manager take priority over the stored parameters. The record and
        // the field properties are each chosen separately, and a TFilter is created only if at
        // least one of them is present.
        String rec      = _dataManager.getFilterRecord();
        TProperty[] fp = _dataManager.getFilterFields();
        if (rec == null)
        {
            if ((_databaseParameters.FilterRecord != null) && (_databaseParameters.FilterRecord.length() > 0))
            {
                target.Filter = new TFilter();
                target.Filter.Record = _databaseParameters.FilterRecord;
                target.Filter.FieldProperties = _databaseParameters.FilterFields;
            }
        }
        else
        {
            // A record supplied by the data manager is always marked INCLUSIVE; one taken from the
            // parameters gets no filter type.
            target.Filter = new TFilter();
            target.Filter.Record = rec;
            target.Filter.FilterType = "INCLUSIVE";
        }
        // Example: if the data manager returns no record and the parameters hold an empty
        // FilterRecord but two FilterFields, the filter carries only the field type and those two
        // properties.
        if (fp == null)
        {
            if ((_databaseParameters.FilterFields != null)  && (_databaseParameters.FilterFields.length > 0))
            {
                if (target.Filter == null)
                    target.Filter = new TFilter();
                target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
                target.Filter.FieldProperties = _databaseParameters.FilterFields;
            }
        }
        else
        {
            if (target.Filter == null)
                target.Filter = new TFilter();
            target.Filter.FieldType =  "application/vnd.syncml-devinf+wbxml";
            target.Filter.FieldProperties = fp;
        }
    }

    public void sendGetItems(BSyncMLWriter writer)
            throws SyncException, IOException
    {
        TGet get = new TGet();

        // Opens the data manager for task 2001 before its remote name and parameters are read for
        // the EMI.
        _dataManager.open(2001, false);

        get.CmdId       = _manager.getCmdId();
        get.EMI      = _dataManager.getRemoteName();
        String val = _dataManager.getParameters();
        if (val != null)
        	get.EMI += val;
        
        // One item per uid: the target is always the server uid, and a source is added only when a
        // non-empty client uid exists. Each item gets the same filter.
        get.Items = new TItem[_databaseParameters.Uids.length];

        for (int i = 0; i < _databaseParameters.Uids.length; i++)
        {

            get.Items[i] = new TItem();
            get.Items[i].Target = new TSourceTarget();
            get.Items[i].Target.LocUri = _databaseParameters.Uids[i].ServerUid;
            if (_databaseParameters.Uids[i].ClientUid != null && _databaseParameters.Uids[i].ClientUid.length() > 0)
            {
                get.Items[i].Source = new TSourceTarget();
                get.Items[i].Source.LocUri = _databaseParameters.Uids[i].ClientUid;
            }
            setFilter(get.Items[i].Target);
        }

        writer.get(get);

        // Recording the ids after the write ties the next matching response to this Get.
        _terminated = false;
        _cmdId      = get.CmdId;
        _msgId      = _manager.getMsgId();
    }

    public void sendDeleteItems(BSyncMLWriter writer)
            throws SyncException
    {
        TSyncCmd sync = new TSyncCmd(3);

        sync.CmdId      = _manager.getCmdId();

        // Create the data connector
        IDataConnector connector;
		try {
			// A fresh connector is created only to obtain the local name; a failure to create it
			// is reported as SyncException code 20.
			connector = _manager.getConnectorFactory().newConnector(_databaseParameters.DbId, _manager.getSyncInfos().getContext());
		} catch (IOException e) {
			throw new SyncException(20, e.getMessage());
		}
        sync.EMI      = connector.getLocalName();

        sync.Items = new TItem[_databaseParameters.Uids.length];

        for (int i = 0; i < _databaseParameters.Uids.length; i++)
        {
            sync.Items[i] = new TItem();
            sync.Items[i].Target = new TSourceTarget();
            sync.Items[i].Target.LocUri = _databaseParameters.Uids[i].ServerUid;
            if (_databaseParameters.Uids[i].ClientUid != null && _databaseParameters.Uids[i].ClientUid.length() > 0)
            {
                sync.Items[i].Source = new TSourceTarget();
                sync.Items[i].Source.LocUri = _databaseParameters.Uids[i].ClientUid;
            }
        }
		// Any parser failure is rethrown as a SyncException carrying the parser's exception type.
		try {
			writer.delete(sync);
		} catch (SyncParserException e) {
			if (e.getExceptionType() != 7)
				throw new SyncException(e.getExceptionType());
			else
				throw new SyncException(e.getExceptionType());
		}

        _terminated = false;
        _cmdId      = sync.CmdId;
        _msgId      = _manager.getMsgId();
    }

    public void sendNumberOfChanges(BSyncMLWriter writer)
            throws SyncException
    {
    }

    public TOutputStream results(TResults results)
            throws IOException
    {
        // Task 2001 returns the data manager's output stream for the item, if any. Task 2002 only
        // updates progress counts, and any other task returns null.
        if (_databaseParameters.nSyncTask == 2001)
            return resultsGetItems(results);
        else if (_databaseParameters.nSyncTask == 2002)
            resultsNumberOfChanges(results);
        return null;
    }

    public TOutputStream resultsGetItems(TResults results)
            throws IOException
    {
        TSyncItem second;
        int status;
        TOutputStream ret = null;

        // The first result of the task fires event 13, with the total set to the number of
        // requested uids.
        if (_started == false)
        {
            _started = true;
            _eventInf.ItemCount   = _databaseParameters.Uids.length;
            if (_syncEvent != null)
                _syncEvent.event(13, _databaseParameters.DbId, _eventInf);
        }
        // Only the first item of each Results command is processed.
        if (_mapResume != null && results.Items[0].Source != null && results.Items[0].Source.LocUri != null)
        {
            if ((results.Items[0].Target == null) || (results.Items[0].Target.LocUri == null))
            {
                // Fills a missing client id from the map loaded at construction, keyed by server
                // id. If the server id is not in the map, no target is created and the item falls
                // back to TargetRef below.
                String resumed = (String)_mapResume.remove(results.Items[0].Source.LocUri);
                if (resumed != null)
                {
                    if (results.Items[0].Target == null)
                        results.Items[0].Target = new TSourceTarget();
                    results.Items[0].Target.LocUri = resumed;
                }
                if (_mapResume.size() == 0)
                    _mapResume = null;
            }
        }

        second = new TSyncItem();
        if (results.Items[0].Target != null)
            second.ClientId = results.Items[0].Target.LocUri;
        else
            second.ClientId = results.TargetRef;
        if (results.Items[0].Source != null)
            second.ServerId = results.Items[0].Source.LocUri;
        if (results.Items[0].TargetParent != null)
            second.ClientParentId = results.Items[0].TargetParent.LocUri;
        if (results.Items[0].SourceParent != null)
            second.ServerParentId = results.Items[0].SourceParent.LocUri;

        // Offset comes from Meta.EMI parsed as a decimal integer. A chunk of a truncated item
        // carries its position there.
        second.EncodingType = results.Items[0].Meta.Type;
        second.Data      = results.Items[0].Data;
        second.Truncated = results.Items[0].Truncated;
        if (results.Items[0].Meta.EMI != null)
            second.Offset = Integer.parseInt(results.Items[0].Meta.EMI);
        // After replaceEntry returns 420, LastError becomes 8212, and every later result skips the
        // data manager and is recorded as 420 too.
        if (_databaseParameters.LastError != 8212)
        {
            status = _dataManager.replaceEntry(second);
            if (status == 420)
                _databaseParameters.LastError = 8212;
            // An output stream with no id falls back to the item's server id.
            if (second.Output != null && second.Output.id == null)
                second.Output.id = second.ServerId;
            ret = second.Output;
        }
        else
            status = 420;
        receivingItem(results, second);
        // Example: status 201 with client id "c1" and server id "s9" adds the pair c1→s9 to
        // _mapList. With no client id, no pair is added and the item is recorded as 500 instead.
        if (status == 201)
        {
            if ((second.ClientId != null) && (second.ClientId.length() != 0))
            {
                TMapItem map = new TMapItem();
                map.Source = new TSourceTarget();
                map.Source.LocUri = second.ClientId;
                map.Target = new TSourceTarget();
                map.Target.LocUri = second.ServerId;
                _mapList.addElement(map);
            } else
                status = 500; // no ClientId to map
        }
        // Status 213 leaves no entry in ItemsStatus; every other status is recorded as type 1.
        if (status != 213)
            addSyncResult(second.ClientId, 1, status);
        return ret;
    }

    public void resultsNumberOfChanges(TResults results)
    {

        if (_started == false)
        {
            _started = true;
            // Needs at least two items: item 0 holds the item count and item 1 the size, both
            // parsed as decimal text. Only the first result of the task is read.
            if (results.Items != null && results.Items.length > 1)
            {
            	_eventInf.ItemCount  =  Integer.parseInt(new String(results.Items[0].Data));
            	_eventInf.Size       =  Integer.parseInt(new String(results.Items[1].Data));
                if (_syncEvent != null)
                    _syncEvent.event(13, _databaseParameters.DbId, _eventInf);
            }
        }
    }
    
    private void receivingItem(TResults results, TSyncItem second){
        // A complete item advances the counter. A truncated chunk reports the current count, plus
        // one if the data manager supports truncated items. Example: after 3 full items a chunk
        // reports 4 with support and 3 without.
        if (results.Items[0].Truncated == false)
        {
            _itemCount++;
        	_eventInf.SendedItem = _itemCount;
        } else
        {
        	_eventInf.SendedItem = _itemCount;
            if (_dataManager.supportTruncatedItem() == true)
            	_eventInf.SendedItem++;
        }
        if (results.Items[0].Meta.Size != null)
        	_eventInf.Size = Long.parseLong(results.Items[0].Meta.Size);
        _eventInf.Display  = second.Display;
        _eventInf.ItemId   = second.ServerId;
        // Size starts from the chunk offset the first time, then grows by each chunk's data
        // length. Without inline data, the output stream's current size is used instead.
        if (_eventInf.SendedSize == 0)
            _eventInf.SendedSize = second.Offset;
        if (results.Items[0].Data != null)
            _eventInf.SendedSize += results.Items[0].Data.length;
        else
        if (second.Output != null)
        	_eventInf.SendedSize = second.Output.currentSize;

        _eventInf.ItemCount = _databaseParameters.Uids.length;
        if (_syncEvent != null)
            _syncEvent.event(5, _databaseParameters.DbId, _eventInf);
        // The event info is cleared only after a complete item, so size totals build up across all
        // chunks of one truncated item.
        if (second.Truncated == false)
        	_eventInf.clear();
    }

    private void addSyncResult(String clientId, int type, int status)
    {
        // A null client id records nothing. ItemsStatus is created on first use, keeps insertion
        // order, and a repeated id replaces the earlier result.
        if (clientId != null)
        {
            if (AppConfig.DEBUG)
            	BSyncDBLogger.debug("addSyncResult() - DbId = " + _databaseParameters.DbId + " Type = " + type + " Id = " + clientId + " Error = " + status);
            TSyncResult item = new TSyncResult();
            item.Id = clientId;
            item.nError = status;
            item.Type = type;
            if (_databaseParameters.ItemsStatus == null)
            	_databaseParameters.ItemsStatus = new LinkedHashMap<String, TSyncResult>();
            _databaseParameters.ItemsStatus.put(item.Id, item);
        }
    }

    private void loadMap(DataInputStream dis)
    {
        _mapResume = new Hashtable();
        try
        {
            // Stream layout: an int count, then that many pairs of UTF strings, client id first
            // and server id second, stored keyed by server id.
            int nb = dis.readInt();
            int count;

            for (count = 0; count < nb; count++)
            {
                String client = dis.readUTF();
                String server = dis.readUTF();

                _mapResume.put(server, client);
            }

        }
        catch (IOException ioe)
        {
            // A read failure keeps whatever pairs were already read. An empty result becomes null.
            if (AppConfig.DEBUG)
            	BSyncDBLogger.error(ioe);
        }
        if (_mapResume.size() == 0)
            _mapResume = null;
    }

    public void sendMap(BSyncMLWriter writer)
            throws IOException
    {
        int             i = 0;
        TMap   		    map;
        TMapItem	    items[];
        Enumeration     e;

        // Nothing is written when no pairs were collected. Otherwise a single Map command carries
        // every pair, from the local name to the remote name.
        if (_mapList.size() > 0)
        {
            e = _mapList.elements();
            map         = new TMap();
            map.CmdId     = _manager.getCmdId();
            map.Source    = new TSourceTarget();
            map.Source.LocUri   = _dataManager.getLocalName();
            map.Target    = new TSourceTarget();
            map.Target.LocUri   = _dataManager.getRemoteName();
            for (items = new TMapItem[_mapList.size()]; e.hasMoreElements();)
                items[i++] = (TMapItem)e.nextElement();
            map.Items = items;
            writer.map(map);
        }
    }

    public void startMessage()
    {
    }

    public void endMessage(boolean ended)
    {
		_terminated = ended;
    }

    public boolean isTerminated()
    {
        return _terminated;
    }

    public void terminate()
    {
    }

    public boolean isSyncCmd(int cmdId, int msgId)
    {
        // True only when both the command id and the message id match those recorded by the last
        // sendGetItems or sendDeleteItems.
        if ((_cmdId == cmdId) && (_msgId == msgId))
            return true;
        else
            return false;
    }
}
