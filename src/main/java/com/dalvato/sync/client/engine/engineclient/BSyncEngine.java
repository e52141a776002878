/*
 * Drives one database through a client-side synchronisation session as a state machine held in
 * _state. It turns local changes from BDataManager into commands on a BSyncMLWriter, and applies
 * commands received from the server back through the same data manager. A session normally runs
 * sendAlert, then sendItems over one or more messages bracketed by startMessage and endMessage;
 * incoming startSync, listReplace, listDeleted, listMoved, get and status calls apply changes and
 * move the state on, and sendResults, sendMap and terminate finish it. Each written command is
 * recorded in _syncItemRef so isSyncCmd can match it later, and progress is gathered in the shared
 * _eventInf record and reported through ISyncEvent. Commands that do not fit in a message wait in
 * fields such as _truncatedCmd, _deletedId and _movedItem, and terminate can save the state and
 * pending mappings to a stream that the constructor reads back to resume.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TAlert;
import com.dalvato.sync.client.engine.parser.TCmd;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TFilter;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStartSync;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps all per-session state in fields that the send and receive methods read and update, so one
 * instance serves one database for one session and its methods depend on being called in session
 * order.
 */
public class BSyncEngine {

	/**
	 * terminate writes these values to the saved stream, and the constructor and skipData compare
	 * against them, so changing a value breaks resuming from data saved earlier.
	 */
	private final static int STATE_WAITING_FOR_SYNC = 0;
	private final static int STATE_SENDING_ITEMS = 1;
	private final static int STATE_RECEIVING_ITEMS = 2;
	private final static int STATE_SYNC_FINALIZING = 3;
	private final static int STATE_SYNC_TERMINATED = 4;
	private final static int STATE_ERROR = 5;
	/**
	 * Entered only from the constructor when saved data holds a non-zero state; sendAlert uses it
	 * to pick the resume mode and then moves on to STATE_SENDING_ITEMS.
	 */
	private final static int STATE_RESUME = 6;
	private final static int STATE_SENDING_RESULTS = 7;
	
	/**
	 * Identifies one written command by its command id and the message id it went out in;
	 * isSyncCmd needs both to match.
	 */
	private static class TItemRef
	{
		public int CmdId;
		public int MsgId;
		public TItemRef(int a_CmdId, int a_MsgId)
		{
			this.CmdId = a_CmdId;
			this.MsgId = a_MsgId;
		}
		
	}

	private BSyncManager _manager;
	private BDataManager _dataManager;
	private TDataBaseParameters _databaseParameter;
	/**
	 * Holds a TItemRef for each written alert, StartSync, replace, delete, move, results and map
	 * command; isSyncCmd removes entries as they are matched, and endMessage treats an empty list
	 * in export mode as every command matched.
	 */
	private ArrayList _syncItemRef;
	private TAlert mAlert;
	/**
	 * Pairs a new local id (Source) with the server id (Target), added by listReplace for 201
	 * results when the data manager wants mappings; startMessage clears the list, sendMap writes
	 * it and saveMap persists it.
	 */
	private ArrayList _mapList;
	private ISyncEvent _syncEvent;
	private TSyncInf _eventInf;

	/**
	 * _itemCount and _folderCount count progress within the current phase and are reset when a
	 * phase starts; _totalItems starts at -1, which checkNumberOfChanges reads as "local changes
	 * not scanned yet".
	 */
	private int _itemCount;
	private int _totalItems;
	private int _folderCount;
	private int _totalFolders;
	private boolean _dbOpen;
	/**
	 * Set by stop(); the send loops test it between items to end the message early, and endMessage
	 * can clear it again.
	 */
	private boolean _suspend;

	/**
	 * When true, sendItems writes an empty StartSync without reading local changes; set when
	 * resuming from saved state 2 and cleared by status() on a 508 return for case 1.
	 */
	private boolean _sendNoItems;
	/**
	 * True when the next outgoing replace starts a fresh item; getItems sets it false after
	 * writing a partial item so the next message continues it, and a resumed engine starts with it
	 * false.
	 */
	private boolean _newItem;
	/**
	 * A command that did not fit into the previous message and is written first in the next one;
	 * getItems stores a TSyncCmd here and the result senders a TResults, and startMessage will not
	 * leave the sending state while it is set.
	 */
	private TCmd _truncatedCmd;
	private int _state;
	private boolean _firstSendSync, _firstReceiveSync;
	private boolean _firstSendResult;
	/**
	 * _deletedId and _movedItem hold the delete or move that overflowed the last message, so
	 * getItems writes it before asking the data manager for the next one.
	 */
	private TSyncId _deletedId;
	private TSyncItem _movedItem;
	private boolean _upload;
	private boolean _receiveStartSync;
	/**
	 * Server id to local id pairs loaded from saved data on resume; listReplace removes each pair
	 * it uses and nulls the map once it is empty, and sendMapResume writes the whole map once.
	 */
	private HashMap _mapResume;
	private boolean _sendMapResume;
	/**
	 * Reassembly state for an incoming item split over several replace commands when the connector
	 * cannot take partial items: _truncatedItemPos is the number of bytes filled,
	 * _truncatedItemSize the declared total or -1, and _truncatedAdd carries the add result of the
	 * first chunk to the last.
	 */
	private TSyncItem _truncatedItem;
	private int _truncatedItemPos;
	private int _truncatedItemSize;
	private boolean _truncatedAdd;
	/**
	 * Get requests from the server, queued by get() and answered by sendResults; on its first call
	 * sendResultsByArray moves them into _getItems and _getIds and sets _getList to null.
	 */
	private ArrayList _getList;
	private TGetItem[] _getItems;
	private String[] _getIds;
	/**
	 * Starts true and is cleared by every startSync after the first; each received command sets it
	 * again, and endMessage treats a message that leaves it false while receiving as an error.
	 */
	private boolean mReceivedCmd;

	/**
	 * When given, the input stream must start with the engine's saved state int and, when that is
	 * not zero, the saved map, because the same stream is then handed to BDataManager to read its
	 * own data. The parameter map carries the sync flag and, when present, the event listener and
	 * connector parameters under the keys "SYNC", "SE" and "UI".
	 */
	public BSyncEngine(BSyncManager a_Manager,
			TDataBaseParameters a_Database, ISyncEvent a_SyncEvent,
			DataInputStream a_DataInput, String a_ClientId, boolean a_Sync)
			throws IOException, SyncException {
		_manager = a_Manager;
		_databaseParameter = a_Database;
		_syncItemRef = new ArrayList();
		_mapList = new ArrayList();
		_getList = new ArrayList();
		_syncEvent = a_SyncEvent;
		_eventInf = new TSyncInf();
		_dbOpen = false;
		_firstSendSync = true;
		_firstReceiveSync = true;
		_firstSendResult = true;
		_upload = false;
		_totalItems = -1;
		mReceivedCmd = true;
		HashMap parameter = new HashMap();
		parameter.put("SYNC", Boolean.valueOf(a_Sync));
		if (_syncEvent != null) {
			parameter.put("SE", _syncEvent);
		}
		if (_databaseParameter.ConnectorParameters != null) {
			parameter.put("UI", _databaseParameter.ConnectorParameters);
		}
		if (a_DataInput != null) {
			try {
				// If this read fails the error is only logged and _state keeps its default 0,
				// which equals STATE_WAITING_FOR_SYNC, so the engine starts a normal session.
				int state = a_DataInput.readInt();
				if (state == 0) {
					_state = STATE_WAITING_FOR_SYNC;
				} else {
					_state = STATE_RESUME;
					// STATE_RECEIVING_ITEMS is only entered once sending is complete, so a session
					// saved in that state resumes without sending local items again.
					if (state == STATE_RECEIVING_ITEMS)
						_sendNoItems = true;
					_mapResume = loadMap(a_DataInput);
				}
			} catch (IOException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(e);
				}
			}
		} else {
			_state = STATE_WAITING_FOR_SYNC;
		}
		if (AppConfig.DEBUG) {
			BSyncDBLogger.debug("BDataManager Open");
		}
		// Created after the engine's own fields are read, so the data manager continues reading
		// the stream from where the state and map end.
		_dataManager = new BDataManager(a_Manager.getConnectorFactory(),
				_syncEvent, false, a_Database.DbId, parameter, a_DataInput,
				a_ClientId, _manager.getSyncInfos().getContext());
		// A resumed session opens the data manager in its resume mode and treats the next outgoing
		// item as a continuation; a fresh one opens normally.
		if (_state == STATE_RESUME) {
			_newItem = false;
			_dataManager.open(_databaseParameter.nSyncTask, true);
		} else {
			_newItem = true;
			_dataManager.open(_databaseParameter.nSyncTask, false);
		}
		// terminate only saves and closes while this flag is true, so a second terminate, or one
		// after close(), does nothing.
		_dbOpen = true;
		if (AppConfig.DEBUG) {
			BSyncDBLogger.debug("BDataManager /Open");
		}
	}
	/**
	 * Reads past one saved engine record without building an engine: the state int, the map when
	 * the state is not STATE_WAITING_FOR_SYNC, then one boolean. Read errors are only logged,
	 * leaving the stream wherever the failure happened.
	 */
	public static void skipData( DataInputStream a_DataInput)
	{
		if (a_DataInput != null) {
			try {
				int state = a_DataInput.readInt();
				if (state != STATE_WAITING_FOR_SYNC) {
					loadMap(a_DataInput);
				}
				a_DataInput.readBoolean();
			} catch (IOException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(e);
				}
			}
		}
	}

	/**
	 * With an output stream it saves what a later constructor needs: a waiting engine writes 0 and
	 * closes the data manager with a_Action, and any other engine writes its state and pending
	 * mappings and closes with action 0, handing over the item and folder result maps only while
	 * it is still sending items. Without a stream it just closes with a_Action.
	 */
	public void terminate(int a_Action, DataOutputStream a_DataOutput) {
		if (_dbOpen) {
			if (a_DataOutput != null) {
				// isWaitingForSync is also true before the first sendItems call, so an engine that
				// has only sent its alert is saved as a fresh session without a map.
				if (isWaitingForSync()) {
					try {
						a_DataOutput.writeInt(STATE_WAITING_FOR_SYNC);
					} catch (IOException e) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.error(e);
						}
					}
					_dataManager.close(a_Action, null, null, a_DataOutput);
				} else {
					try {
						a_DataOutput.writeInt(_state);
					} catch (IOException e) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.error(e);
						}
					}
					// The map follows the state int, the same order in which the constructor and
					// skipData read it.
					saveMap(a_DataOutput);
					if (isSendingItems()) {
						_dataManager.close(0, _databaseParameter.ItemsStatus,
								_databaseParameter.FoldersStatus, a_DataOutput);
					} else {
						_dataManager.close(0, null, null, a_DataOutput);
					}
				}
			} else {
				_dataManager.close(a_Action, null, null, null);
			}
			_dbOpen = false;
		}
	}

	/**
	 * Only requests a stop: the send loops and endMessage test the flag and the data manager is
	 * told to stop, but the state is not changed here.
	 */
	public void stop() {
		_suspend = true;
		_dataManager.stop();
	}

	/**
	 * Called before each outgoing message. Unless a stop was requested, it drops the previous
	 * message's mappings and leaves the sending state once every counted change is written with
	 * nothing pending. For example, with 3 items and 1 folder to send and counts of 3 and 1, the
	 * sum 4 reaches the total 4, so the state becomes STATE_RECEIVING_ITEMS and the four counters
	 * restart at zero.
	 */
	public void startMessage() {
		_upload = false;
		if (!_suspend) {
			_mapList.clear();
			// The _firstSendSync test matters: before the first sendItems the total is still -1,
			// and 0 >= -1 would switch to receiving before anything was sent.
			if (!_firstSendSync && _state == STATE_SENDING_ITEMS
					&& (_folderCount + _itemCount) >= (_totalItems + _totalFolders)
					&& _truncatedCmd == null && _eventInf.isEmpty()) {
				_state = STATE_RECEIVING_ITEMS;
				_itemCount = 0;
				_folderCount = 0;
				_totalItems = 0;
				_totalFolders = 0;
			}
		}
	}

	/**
	 * Called after each message and decides, from a_Final and the state, whether to answer get
	 * requests, finalize with mappings or close. It returns true only when a pending stop is
	 * dropped because this database's final message arrived while receiving and no suspend alert
	 * had been sent.
	 */
	public boolean endMessage(boolean a_Final, boolean a_OtherEngine,
			boolean a_SuspendAlertSent) {
		boolean res = false;
		_receiveStartSync = false;
		if (_suspend && a_Final && !a_SuspendAlertSent
				&& _state == STATE_RECEIVING_ITEMS) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger
						.debug("suspend cancelled for this engine because we just received last packet for this database");
			}
			_suspend = false;
			res = true;
		}
		if (!_suspend) {
			// A final message with queued get requests switches to sending results before any
			// finalizing is considered.
			if (a_Final && _state == STATE_RECEIVING_ITEMS && isSendingResult()) {
				_state = STATE_SENDING_RESULTS;
			} else if (!isSendingResult()
					&& (a_Final && (_state == STATE_RECEIVING_ITEMS || _state == STATE_SYNC_FINALIZING) || 
						!_firstSendSync && _state == STATE_RECEIVING_ITEMS && PARSERENUM.SyncMode.isExportMode(_databaseParameter.nSyncTask) && _syncItemRef.size() == 0)) {
				// The session ends on a final message while receiving or finalizing or, in an
				// export mode after the first send, as soon as isSyncCmd has matched every written
				// command. With no mappings it closes at once; otherwise it waits in
				// STATE_SYNC_FINALIZING, which status() case 5 closes.
				if (_mapList.size() == 0) {
					close();
				} else {
					if (_syncEvent != null && !a_OtherEngine) {
						// Event 14 is fired only when a_OtherEngine is false.
						_syncEvent.event(14,
								_databaseParameter.DbId, null);
					}
					_state = STATE_SYNC_FINALIZING;
				}
			}
		}
		// A StartSync after the first that brought no command leaves mReceivedCmd false; while
		// still receiving, this stops the whole sync through the manager with code 8213.
		if(_state == STATE_RECEIVING_ITEMS && !mReceivedCmd)
		{
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error("no command was received: setting state to STATE_ERROR and stopping sync");
			}
			_state = STATE_ERROR;
			_manager.stopSync(8213);
		}

		return res;
	}

	public TDataBaseParameters getDataBaseParameters() {
		return _databaseParameter;
	}

	public TDataStore getDataStore() {
		return _dataManager.getDataStore();
	}

	public void setDataStore(TDataStore a_DataStore) {
		_dataManager.setDataStore(a_DataStore);
		return;
	}

	public void setLastError(int a_RetCode) {
		_databaseParameter.LastError = a_RetCode;
	}

	public boolean sendDevInf() {
		return _dataManager.sendDevInf();
	}

	public String getServerDbName() {
		return _dataManager.getRemoteName();
	}

	/**
	 * In an export-mode sync task, reaching the receiving state already counts as finished, on top
	 * of the terminated and error states.
	 */
	public boolean isTerminatedEx() {
		return isTerminated()
				|| _state == STATE_RECEIVING_ITEMS
				&& PARSERENUM.SyncMode.isExportMode(_databaseParameter.nSyncTask);
	}

	public boolean isTerminated() {
		return _state == STATE_SYNC_TERMINATED || _state == STATE_ERROR;
	}

	/**
	 * Stays true until the first sendItems call, even after sendAlert has moved the state to
	 * STATE_SENDING_ITEMS.
	 */
	public boolean isWaitingForSync() {
		return _state == STATE_WAITING_FOR_SYNC || _firstSendSync;
	}

	public boolean isSendingItems() {
		return _state == STATE_SENDING_ITEMS;
	}

	public boolean isUploading() {
		return _upload;
	}

	public boolean isSendingResults() {
		return _state == STATE_SENDING_RESULTS;
	}

	/**
	 * Includes STATE_SYNC_FINALIZING, so the engine still counts as receiving while it waits for
	 * the status that closes it.
	 */
	public boolean isReceivingItems() {
		return _state == STATE_RECEIVING_ITEMS || _state == STATE_SYNC_FINALIZING;
	}

	/**
	 * Consumes the first reference whose command id and message id both match, so each written
	 * command matches at most once and a repeated call for the same pair returns false unless that
	 * pair was recorded more than once. The loop breaks right after the removal, so the iterator
	 * is not used after the list changes.
	 */
	public boolean isSyncCmd(int a_CmdId, int a_MsgId) {
		boolean res = false;
		TItemRef itemRef;
		Iterator enumeration = _syncItemRef.iterator();
		while (enumeration.hasNext()) {
			itemRef = (TItemRef) enumeration.next();
			if (itemRef.CmdId == a_CmdId && itemRef.MsgId == a_MsgId) {
				_syncItemRef.remove(itemRef);
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Builds the alert on the first call and reuses it afterwards with only a new command id; each
	 * call records a reference and moves to STATE_SENDING_ITEMS. Filters and the sync mode come
	 * from the data manager first, with the database parameters as the fallback.
	 */
	public TAlert sendAlert() throws IOException, SyncException {
		String filterRecord;
		TProperty[] filterFields;
		if (mAlert == null) {
			mAlert = new TAlert();
			mAlert.CmdId = _manager.getCmdId();
			mAlert.Source = new TSourceTarget();
			mAlert.Source.LocUri = _dataManager.getLocalName();
			mAlert.Target = new TSourceTarget();
			mAlert.Target.LocUri = _dataManager.getRemoteName();
			if (_dataManager.getParameters() != null) {
				// Connector parameters are appended directly to the remote name; no separator is
				// added here.
				mAlert.Target.LocUri += _dataManager.getParameters();
			}
			mAlert.NewSync = BUtils.dateToUTC(_dataManager.getNewSyncDate());
			filterRecord = _dataManager.getFilterRecord();
			filterFields = _dataManager.getFilterFields();
			// A filter record from the data manager goes out as INCLUSIVE. A record from the
			// parameters goes out with no filter type but with the parameters' field list, which
			// the field checks below may replace.
			if (filterRecord != null) {
				mAlert.Target.Filter = new TFilter();
				mAlert.Target.Filter.Record = filterRecord;
				mAlert.Target.Filter.FilterType = "INCLUSIVE";
			} else if (_databaseParameter.FilterRecord != null
					&& _databaseParameter.FilterRecord.length() > 0) {
				mAlert.Target.Filter = new TFilter();
				mAlert.Target.Filter.Record = _databaseParameter.FilterRecord;
				mAlert.Target.Filter.FieldProperties = _databaseParameter.FilterFields;
			}
			// Backup mode on a one-way-from-client task forces the filter type to BACKUP,
			// replacing INCLUSIVE if it was set.
			if (_manager.isBackupMode()
					&& _databaseParameter.nSyncTask == PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT) {
				if (mAlert.Target.Filter == null) {
					mAlert.Target.Filter = new TFilter();
				}
				mAlert.Target.Filter.FilterType = "BACKUP";
			}
			if (filterFields != null) {
				if (mAlert.Target.Filter == null) {
					mAlert.Target.Filter = new TFilter();
				}
				mAlert.Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
				mAlert.Target.Filter.FieldProperties = filterFields;
			} else if (_databaseParameter.FilterFields != null
					&& _databaseParameter.FilterFields.length > 0) {
				if (mAlert.Target.Filter == null) {
					mAlert.Target.Filter = new TFilter();
				}
				mAlert.Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
				mAlert.Target.Filter.FieldProperties = _databaseParameter.FilterFields;
			}
			// Resume sends mode 225 with no last-sync date. A refresh reported by the data manager
			// on a non-slow task converts the task to its slow form and stores it back in the
			// parameters, so later checks of nSyncTask see slow mode. Only a non-slow task sends
			// the last sync date.
			if (_state == STATE_RESUME) {
				mAlert.SyncMode = 225;
			} else if (_dataManager.isResfresh()
					&& !PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask)) {
				_databaseParameter.nSyncTask = PARSERENUM.SyncMode
						.toSlowSync(_databaseParameter.nSyncTask);
				mAlert.SyncMode = _databaseParameter.nSyncTask;
			} else {
				mAlert.SyncMode = _databaseParameter.nSyncTask;
				if (!PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask)) {
					mAlert.LastSync = BUtils.dateToUTC(_dataManager
							.getLastSyncDate());
				}
			}
		} else {
			mAlert.CmdId = _manager.getCmdId();
		}
		_syncItemRef.add(new TItemRef(mAlert.CmdId, _manager.getMsgId()));
		_state = STATE_SENDING_ITEMS;
		return mAlert;
	}

	/**
	 * Fires event 17, closes the data manager without result maps and marks the engine terminated;
	 * terminate does nothing after this.
	 */
	private void close() {
		if (_syncEvent != null) {
			_syncEvent.event(17, _databaseParameter.DbId, null);
		}
		_dataManager.close(0, null, null, null);
		_dbOpen = false;
		_state = STATE_SYNC_TERMINATED;
	}

	/**
	 * Splits the single item of a_SyncCmd at a_Size bytes. The first a_Size bytes go into
	 * a_TruncatedCmd, marked truncated with the full length as Size, and the rest stays in
	 * a_SyncCmd, kept in _truncatedCmd for the next message. For example, 1000 bytes split at 300
	 * returns a command with 300 bytes and Size 1000 and leaves 700 bytes pending. With a_Size of
	 * zero or less the whole command is deferred and null is returned. a_Size must not exceed the
	 * data length.
	 */
	protected TCmd fillTruncatedItem(TCmd a_SyncCmd, int a_Size,
			TCmd a_TruncatedCmd) {
		byte[] tmp;
		if (a_Size > 0) {
			a_TruncatedCmd.CmdId = a_SyncCmd.CmdId;
			a_TruncatedCmd.Items = new TItem[1];
			a_TruncatedCmd.Items[0] = new TItem();
			a_TruncatedCmd.Items[0].Source = a_SyncCmd.Items[0].Source;
			a_TruncatedCmd.Items[0].SourceParent = a_SyncCmd.Items[0].SourceParent;
			a_TruncatedCmd.EncodingType = a_SyncCmd.EncodingType;
			// Size is read before the data of a_SyncCmd is replaced by the remainder below, so it
			// is the full item length.
			a_TruncatedCmd.Size = a_SyncCmd.Items[0].Data.length;

			a_TruncatedCmd.Items[0].Data = new byte[a_Size];
			a_TruncatedCmd.Items[0].Truncated = true;
			tmp = new byte[a_SyncCmd.Items[0].Data.length - a_Size];
			for (int i = 0; i < a_SyncCmd.Items[0].Data.length; i++) {
				if (i < a_Size) {
					a_TruncatedCmd.Items[0].Data[i] = a_SyncCmd.Items[0].Data[i];
				} else {
					tmp[i - a_Size] = a_SyncCmd.Items[0].Data[i];
				}
			}
			_truncatedCmd = a_SyncCmd;
			_truncatedCmd.Items[0].Data = tmp;
		} else {
			_truncatedCmd = a_SyncCmd;
			a_TruncatedCmd = null;
		}
		return a_TruncatedCmd;
	}

	/**
	 * Both getters run the same check, so calling either one also refreshes the other total.
	 */
	public int getItemNumberOfChanges(boolean a_ReturnOnFirstChange)
			throws SyncException {
		checkNumberOfChanges(a_ReturnOnFirstChange);
		return _totalItems;
	}

	public int getFolderNumberOfChanges(boolean a_ReturnOnFirstChange)
			throws SyncException {
		checkNumberOfChanges(a_ReturnOnFirstChange);
		return _totalFolders;
	}

	public boolean refreshIfEmptyChanges() {
		return _dataManager.refreshIfEmptyChanges();
	}

	/**
	 * Scans the data manager only while _totalItems still holds the initial -1, so
	 * a_ReturnOnFirstChange affects only that first scan; later calls just reread its counts.
	 */
	private void checkNumberOfChanges(boolean a_ReturnOnFirstChange)
			throws SyncException {
		if (_totalItems == -1) {
			_dataManager.checkModifications(a_ReturnOnFirstChange);
		}
		_totalItems = _dataManager.getItemsChanges();
		_totalFolders = _dataManager.getFoldersChanges();
	}

	/**
	 * Writes one StartSync block for this message and fills it through getItems. The first call
	 * computes the totals, announces them with event 12 and sends their sum as NumberOfChanges;
	 * later calls send -1 there. Returns getItems' result, or true when _sendNoItems skips writing
	 * items.
	 */
	public boolean sendItems(BSyncMLWriter a_Writer) throws SyncException,
			IOException {
		TStartSync startParam = new TStartSync();
		startParam.CmdId = _manager.getCmdId();
		// In light mode the StartSync carries no source and asks for no response.
		if (!_manager.isSyncMLLight()) {
			startParam.Source = new TSourceTarget();
			startParam.Source.LocUri = _dataManager.getLocalName();
		} else {
			startParam.NoResponse = true;
		}
		startParam.Target = new TSourceTarget();
		startParam.Target.LocUri = _dataManager.getRemoteName();
		if (_firstSendSync) {
			_firstSendSync = false;
			// When resuming with _sendNoItems, the totals are zeroed and NumberOfChanges keeps its
			// default value.
			if (!_sendNoItems) {
				checkNumberOfChanges(false);
				startParam.NumberOfChanges = _totalItems + _totalFolders;
				// Slow-sync tasks let the data manager prepare its full item set before the first
				// item is read.
				if (PARSERENUM.SyncMode
						.isSlowMode(_databaseParameter.nSyncTask)) {
					_dataManager.prepareItems();
				}
				_itemCount = 0;
				_folderCount = 0;
				_eventInf.ItemCount = _totalItems;
				_eventInf.FolderCount = _totalFolders;
				if (_syncEvent != null) {
					_syncEvent.event(12,
							_databaseParameter.DbId, _eventInf);
				}
				_eventInf.clear();
			} else {
				_totalItems = 0;
				_totalFolders = 0;
			}
		} else {
			startParam.NumberOfChanges = -1;
		}
		a_Writer.startSync(startParam);
		_syncItemRef.add(new TItemRef(startParam.CmdId, _manager.getMsgId()));
		boolean res;
		if (_sendNoItems) {
			res = true;
		} else {
			res = getItems(a_Writer);
		}
		a_Writer.endSync();
		// Drops any incoming item that listReplace was still reassembling.
		_truncatedItem = null;
		return res;
	}
	
	/**
	 * Connectors that handle partial items are served request by request through sendResultsByUid.
	 * Other connectors go through sendResultsByArray, which hands all pending ids to the data
	 * manager at once.
	 */
	public boolean sendResults(BSyncMLWriter a_Writer) throws SyncException,
			IOException {
		boolean res = false;
		if(_dataManager.supportTruncatedItem())
		{
			res = sendResultsByUid(a_Writer);
		}
		else
		{
			res = sendResultsByArray(a_Writer);
		}
		return res;
	}

	/**
	 * Writes one Results command per queued get request in queue order, starting with any result
	 * left over from the previous message. Returns true when the queue is done or the engine was
	 * stopped (clearing the queue either way), and false when it ran out of room, after removing
	 * the fully handled requests from the head of the queue.
	 */
	public boolean sendResultsByUid(BSyncMLWriter a_Writer) throws SyncException,
	IOException {
		TGetItem res_item = null;
		TSyncItem item = null;
		TResults result = null;
		int nbItems = 0;
		boolean suspend = false;
		// Never set in this method, so the free-size test below always applies.
		boolean adaptativeMaxMsgSize = false;

		// The first call takes the number of queued requests as the item total and announces it
		// with event 12.
		if (_firstSendResult) {
			_firstSendResult = false;
			_itemCount = 0;
			_folderCount = 0;
			_totalItems = _getList.size();
			_totalFolders = 0;
			_eventInf.ItemCount = _totalItems;
			_eventInf.FolderCount = 0;
			if (_syncEvent != null) {
				_syncEvent.event(12,
						_databaseParameter.DbId, _eventInf);
			}
		}
		Iterator enumeration = _getList.iterator();
		// With no leftover result and an empty queue there is nothing to write, so it returns true
		// without changing the state.
		if (_truncatedCmd == null) {
			if (enumeration.hasNext()) {
				res_item = (TGetItem) enumeration.next();
				nbItems++;
				_itemCount++;
			} else {
				return true;
			}
		} else {
			result = ((TResults) _truncatedCmd);
			_truncatedCmd = null;
		}
		do {
			if (res_item != null) {
				// A failed lookup leaves item null, and the Results is still written with its
				// references but no items.
				try {
					item = _dataManager.getEntry(res_item.Id, a_Writer
							.getFreeSize());
				} catch (SyncException e) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(e);
					}
					item = null;
				}
				if (item != null) {
					// SendedSize restarts from the entry's offset only when a different item
					// begins; continuing the same id keeps the running total.
					if (_eventInf.ItemId == null
							|| !_eventInf.ItemId.equalsIgnoreCase(item.ClientId)) {
						_eventInf.SendedSize = item.Offset;
					}
					_eventInf.Display = item.Display;
					_eventInf.ItemId = item.ClientId;
					_eventInf.Folder = item.Folder;
				}
				result = new TResults();

				result.CmdId = _manager.getCmdId();
				result.CmdRef = res_item.CmdRef;
				result.MsgRef = res_item.MsgRef;
				result.TargetRef = res_item.TargetRef;
				if (item != null)
				{
					result.Items = new TItem[1];
					result.Items[0] = new TItem();
					result.Items[0].Truncated = false;
					result.Items[0].Source = new TSourceTarget();
					result.Items[0].Source.LocUri = item.ClientId;
					result.Items[0].Data = item.Data;
					result.Items[0].Writer = item.Writer;
					result.EncodingType = item.EncodingType;
					if (item.ClientParentId != null
							&& item.ClientParentId.length() > 0) {
						result.Items[0].SourceParent = new TSourceTarget();
						result.Items[0].SourceParent.LocUri = item.ClientParentId;
					}
					if (item.Truncated) {
						_eventInf.Size = item.Size;
						result.Items[0].Truncated = true;
						result.Size = item.Size;
						result.Offset = item.Offset;
					} else {
						if (item.Data != null) {
							_eventInf.Size = item.Data.length;
						} else if (item.Writer != null) {
							_eventInf.Size = item.Writer.getDataSize();
						}
					}
				}
			}
			try {
				a_Writer.result(result);
				_syncItemRef.add(new TItemRef(result.CmdId, _manager
						.getMsgId()));
				if (result.Items != null) {
					if (result.Items[0].Data != null) {
						_eventInf.SendedSize += result.Items[0].Data.length;
					} else if (result.Items[0].Writer != null) {
						_eventInf.SendedSize += result.Items[0].Writer
						.getDataSize();
					}
				}
				_eventInf.SendedItem = _itemCount;
				_eventInf.SendedFolder = _folderCount;
				_eventInf.ItemCount = _totalItems;
				_eventInf.FolderCount = _totalFolders;
				if (_syncEvent != null) {
					_syncEvent.event(4,
							_databaseParameter.DbId, _eventInf);
				}
				// A partial entry keeps its request in the queue: the counts are undone so the
				// same id is asked for again in the next message.
				if (item != null && item.Truncated) {
					nbItems--;
					_itemCount--;
					suspend = true;
					break;
				}
				_eventInf.clear();
			} catch (SyncParserException e) {
				// Only parser exception type 7 is recovered from, and its int parameter is used as
				// the byte count for splitting; any other type ends the message with an
				// IOException.
				if (e.getExceptionType() != 7) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(e);
					}
					throw new IOException();
				}
				int truncatedSize = e.getIntParameter();
				// Below the writer's lower size the request is uncounted and stays queued. Above
				// it, a result with data is split and its first part written, while a result
				// without items is deferred whole.
				if (truncatedSize < a_Writer.getLowerSize()) {
					nbItems--;
					_itemCount--;
				} else {
					if (result.Items != null) {
						result = (TResults) fillTruncatedItem(result,
								truncatedSize, new TResults(
										result.TargetRef));
						try {
							a_Writer.result(result);
						} catch (SyncParserException e1) {
							if (AppConfig.DEBUG) {
								BSyncDBLogger.error(e1);
							}
							throw new IOException();
						}
					} else {
						_truncatedCmd =  result;
					}
					_syncItemRef.add(new TItemRef(result.CmdId, _manager
							.getMsgId()));
					if (result.Items != null) {
						_eventInf.SendedSize += result.Items[0].Data.length;
					}
					_eventInf.SendedItem = _itemCount;
					_eventInf.SendedFolder = _folderCount;
					_eventInf.ItemCount = _totalItems;
					_eventInf.FolderCount = _totalFolders;
					if (_syncEvent != null) {
						_syncEvent.event(4,
								_databaseParameter.DbId, _eventInf);
					}
				}
				suspend = true;
				break;
			}
			// The message also ends when the connector handles partial items and a non-folder,
			// non-field-level item was written that was partial or had further requests after it,
			// which limits such items to one per message. When reached through sendResults, the
			// connector check is always true here.
			if ((!adaptativeMaxMsgSize && a_Writer.getFreeSize() < a_Writer
					.getLowerSize())
					|| (_dataManager.supportTruncatedItem()
							&& item != null
							&& !item.Folder
							&& !item.FieldLevel && 
							(item.Truncated || (_folderCount + _itemCount) < (_totalItems + _totalFolders)))) {
				suspend = true;
				break;
			}
			result = null;
			if (enumeration.hasNext()) {
				res_item = (TGetItem) enumeration.next();
				nbItems++;
				_itemCount++;
			} else {
				res_item = null;
			}
		} while (!_suspend && res_item != null);
		boolean res = false;
		if (_suspend) {
			_getList.clear();
			_truncatedItem = null;
			res = true;
		} else if (!suspend) {
			_getList.clear();
			_truncatedItem = null;
			_state = STATE_SYNC_FINALIZING;
			res = true;
		} else {
			// Drop the requests already handled from the queue
			for (int i = 0; i < nbItems; i++) {
				_getList.remove(0);
			}
		}
		return res;
	}

	/**
	 * Answers get requests by passing all pending ids to the data manager, which returns one entry
	 * whose Pos indexes its request. Sent requests are nulled in both arrays, and the loop ends
	 * when _itemCount reaches the number of requests. Returns true when finished or stopped,
	 * releasing the arrays; if it runs out of room it returns false and keeps them for the next
	 * call.
	 */
	public boolean sendResultsByArray(BSyncMLWriter a_Writer) throws SyncException,
	IOException {
		TSyncItem item = null;
		TResults result = null;
		int nbItems = 0;
		boolean suspend = false;
		if (_firstSendResult) {
			_firstSendResult = false;
			_itemCount = 0;
			_folderCount = 0;
			_totalItems = _getList.size();
			_totalFolders = 0;
			_eventInf.ItemCount = _totalItems;
			_eventInf.FolderCount = 0;
			if (_syncEvent != null) {
				_syncEvent.event(12,
						_databaseParameter.DbId, _eventInf);
			}
			// The queue is moved into arrays and _getList set to null, after which isSendingResult
			// relies on _getItems.
			_getItems = new TGetItem[_totalItems];
			_getIds = new String[_totalItems];
			_getList.toArray(_getItems);
			_getList.clear();
			_getList = null;
			for (int i = 0; i < _getIds.length; i++) {
				_getIds[i] = _getItems[i].Id;
			}
		}
		if (_truncatedCmd != null) {
			result = ((TResults) _truncatedCmd);
			_truncatedCmd = null;
		}
		do {
			if (result == null) {
				try {
					// The counts rise before the entry is checked, so a null entry returned
					// without an exception still moves the loop toward its end; an exception
					// leaves them unchanged.
					item = _dataManager.getEntry(_getIds, a_Writer
							.getFreeSize());
					nbItems++;
					_itemCount++;
				} catch (SyncException e) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(e);
					}
					item = null;
				}
				// A failed entry is not sent: a result without items cannot be written.
				if (item == null) {
					continue;
				}
				if (item != null) {
					if (_eventInf.ItemId == null
							|| !_eventInf.ItemId.equalsIgnoreCase(item.ClientId)) {
						_eventInf.SendedSize = item.Offset;
					}
					_eventInf.Display = item.Display;
					_eventInf.ItemId = item.ClientId;
					_eventInf.Folder = item.Folder;
				}
				result = new TResults();
				result.CmdId = _manager.getCmdId();
				result.CmdRef = _getItems[item.Pos].CmdRef;
				result.MsgRef = _getItems[item.Pos].MsgRef;
				result.TargetRef = _getItems[item.Pos].TargetRef;
				if (item != null)
				{
					result.Items = new TItem[1];
					result.Items[0] = new TItem();
					result.Items[0].Truncated = false;
					result.Items[0].Source = new TSourceTarget();
					result.Items[0].Source.LocUri = item.ClientId;
					result.Items[0].Data = item.Data;
					result.Items[0].Writer = item.Writer;
					result.EncodingType = item.EncodingType;
					if (item.ClientParentId != null
							&& item.ClientParentId.length() > 0) {
						result.Items[0].SourceParent = new TSourceTarget();
						result.Items[0].SourceParent.LocUri = item.ClientParentId;
					}
					if (item.Truncated) {
						_eventInf.Size = item.Size;
						result.Items[0].Truncated = true;
						result.Size = item.Size;
						result.Offset = item.Offset;
					} else {
						if (item.Data != null) {
							_eventInf.Size = item.Data.length;
						} else if (item.Writer != null) {
							_eventInf.Size = item.Writer.getDataSize();
						}
					}
				}
			}
			try {
				a_Writer.result(result);
				_syncItemRef.add(new TItemRef(result.CmdId, _manager
						.getMsgId()));
				if (result.Items != null) {
					if (result.Items[0].Data != null) {
						_eventInf.SendedSize += result.Items[0].Data.length;
					} else if (result.Items[0].Writer != null) {
						_eventInf.SendedSize += result.Items[0].Writer
						.getDataSize();
					}
				}
				_eventInf.SendedItem = _itemCount;
				_eventInf.SendedFolder = _folderCount;
				_eventInf.ItemCount = _totalItems;
				_eventInf.FolderCount = _totalFolders;
				if (_syncEvent != null) {
					_syncEvent.event(4,
							_databaseParameter.DbId, _eventInf);
				}
				if (item != null && item.Truncated) {
					nbItems--;
					_itemCount--;
					suspend = true;
					break;
				}
				if(item != null)
				{
					// A sent request's slots are nulled so its id is no longer among those passed
					// to getEntry.
					_getItems[item.Pos] = null;
					_getIds[item.Pos] = null;
				}
				_eventInf.clear();
			} catch (SyncParserException e) {
				if (e.getExceptionType() != 7) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(e);
					}
					throw new IOException();
				}
				int truncatedSize = e.getIntParameter();
				// Unlike sendResultsByUid, a split that is too small or a result without items is
				// deferred whole in _truncatedCmd, and in both branches the request's slots are
				// nulled.
				if (truncatedSize >= a_Writer.getLowerSize() && result.Items != null) {
					result = (TResults) fillTruncatedItem(result,
							truncatedSize, new TResults(
									result.TargetRef));
					try {
						a_Writer.result(result);
					} catch (SyncParserException e1) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.error(e);
						}
						throw new IOException();
					}
					_getItems[item.Pos] = null;
					_getIds[item.Pos] = null;
					_syncItemRef.add(new TItemRef(result.CmdId, _manager
							.getMsgId()));
					_eventInf.SendedSize += result.Items[0].Data.length;
					_eventInf.SendedItem = _itemCount;
					_eventInf.SendedFolder = _folderCount;
					_eventInf.ItemCount = _totalItems;
					_eventInf.FolderCount = _totalFolders;
					if (_syncEvent != null) {
						_syncEvent.event(4,
								_databaseParameter.DbId, _eventInf);
					}
				} else {
					if (item != null) {
						_getItems[item.Pos] = null;
						_getIds[item.Pos] = null;
					}
					_truncatedCmd = result;
				}
				suspend = true;
				break;
			}
			// When reached through sendResults the connector check is false here, so only the
			// free-space test ends the message.
			if ((a_Writer.getFreeSize() < a_Writer
					.getLowerSize())
					|| (_dataManager.supportTruncatedItem()
							&& item != null
							&& !item.Folder
							&& !item.FieldLevel
							&&
							(item.Truncated || (_folderCount + _itemCount) < (_totalItems + _totalFolders)))){
				suspend = true;
				break;
			}
			result = null;
		} while (!_suspend && _itemCount < _getItems.length);
		boolean res = false;
		if (_suspend) {
			_truncatedItem = null;
			_getItems = null;
			_getIds = null;
			res = true;
		} else if (!suspend) {
			_truncatedItem = null;
			_state = STATE_SYNC_FINALIZING;
			_getItems = null;
			_getIds = null;
			res = true;
		}
		return res;
	}

	/**
	 * Writes local changes into the open StartSync in three phases, replaces then deletes then
	 * moves, starting with any command left over from the previous message. It returns false when
	 * the message ran out of room or a stop came during deletes or moves, and true once the moves
	 * are done. After a stop or overflow during replaces it returns true only when every item was
	 * counted, the connector does not handle partial items and nothing is pending.
	 */
	private boolean getItems(BSyncMLWriter a_Writer) throws IOException {
		TSyncItem item = null;
		TSyncCmd result = null, tmpResult;
		boolean res = false;
		// Set when items are fetched with the adaptive size, which then turns off the 200-byte
		// free-space stop below.
		boolean adaptativeMaxMsgSize = false;
		if (_truncatedCmd == null) {
			// A continued item keeps its progress record, so its sent size keeps growing across
			// messages.
			if (_newItem) {
				_eventInf.clear();
			}
			do {
				res = false;
				try {
					// Connectors that handle partial items read with the configured adaptive size
					// when it is positive; otherwise the writer's free space is the budget.
					if (_dataManager.supportTruncatedItem() && _manager.getSyncInfos().getAdaptativeMaxMsgSize() > 0) {
						// In a client refresh, the first new item is requested with a fixed 1024-byte
						// budget instead of the adaptive size.
						if (_newItem && _databaseParameter.nSyncTask == PARSERENUM.SyncMode.REFRESH_FROM_CLIENT) {
							item = _dataManager.getNextReplaced(1024);
						} else {
						item = _dataManager.getNextReplaced(_manager.getSyncInfos().getAdaptativeMaxMsgSize());
						adaptativeMaxMsgSize = true;
						}
					} else {
						item = _dataManager.getNextReplaced(a_Writer.getFreeSize());
					}
				} catch (SyncException e) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(e);
					}
					if (e.getId() != null) {
						_dataManager.itemStatusError(e.getId());
					}
					_itemCount++;
					res = true;
				}
			} while (res);
			// A continuation of the item last reported, with the same ClientId as the progress
			// record, is not counted again.
			if (item != null
					&& item.ClientId != null
					&& (_eventInf == null || _eventInf.ItemId == null || !_eventInf.ItemId
							.equals(item.ClientId))) {
				if (item.Folder) {
					_folderCount++;
				} else {
					_itemCount++;
				}
			}
		} else {
			// A leftover command is written again under a fresh command id.
			result = ((TSyncCmd) _truncatedCmd);
			result.CmdId = _manager.getCmdId();
			_truncatedCmd = null;
		}
		if (item != null || result != null) {
			do {
				if (item != null) {
					if (!_suspend) {
						if (_eventInf.ItemId == null
								|| !_eventInf.ItemId.equalsIgnoreCase(item.ClientId)) {
							_eventInf.SendedSize = item.Offset;
						}
						_eventInf.Display = item.Display;
						_eventInf.ItemId = item.ClientId;
						_eventInf.Folder = item.Folder;
						result = new TSyncCmd(4);
						result.CmdId = _manager.getCmdId();
						result.FieldLevel = item.FieldLevel;
						result.Items = new TItem[1];
						result.Items[0] = new TItem();
						result.Items[0].Truncated = false;
						result.Items[0].Source = new TSourceTarget();
						result.Items[0].Source.LocUri = item.ClientId;
						result.Items[0].Data = item.Data;
						result.Items[0].Writer = item.Writer;
						result.EncodingType = item.EncodingType;
						result.EncodingVersion = item.EncodingVersion;
						if (item.ClientParentId != null
								&& item.ClientParentId.length() > 0) {
							result.Items[0].SourceParent = new TSourceTarget();
							result.Items[0].SourceParent.LocUri = item.ClientParentId;
						}
						if (item.Truncated) {
							_eventInf.Size = item.Size;
							result.Items[0].Truncated = true;
							result.Size = item.Size;
							result.Offset = item.Offset;
						} else {
							if (item.Data != null) {
								_eventInf.Size = item.Data.length;
							} else if (item.Writer != null) {
								_eventInf.Size = item.Writer.getDataSize();
							}
						}
					}
					// The recorded result type depends on item.State: state 1 records type 0,
					// state 4 records nothing and any other state records type 4, each with error
					// code 2 until a status updates it.
					if (item.State == 1) {
						addSyncResult(item.ClientId, item.Folder, 0, 2, item.Display);
					} else if (item.State != 4) {
						addSyncResult(item.ClientId, item.Folder, 4, 2, item.Display);
					}
					// After a stop request the item is still recorded but nothing is written, and
					// the phase ends with res true.
					if (_suspend) {
						res = true;
						break;
					}
				}
				try {
					a_Writer.replace(result);
					_syncItemRef.add(new TItemRef(result.CmdId, _manager
							.getMsgId()));
					if (result.Items[0].Data != null) {
						_eventInf.SendedSize += result.Items[0].Data.length;
					} else if (result.Items[0].Writer != null) {
						_eventInf.SendedSize += result.Items[0].Writer
						.getDataSize();
					}
					_eventInf.SendedItem = _itemCount;
					_eventInf.SendedFolder = _folderCount;
					_eventInf.ItemCount = _totalItems;
					_eventInf.FolderCount = _totalFolders;
					if (_syncEvent != null) {
						_syncEvent.event(4,
								_databaseParameter.DbId, _eventInf);
					}
					// A partial item ends the message so the next one continues it.
					if (item != null && item.Truncated) {
						_newItem = false;
						res = true;
						break;
					}
					_newItem = true;
					_eventInf.clear();
				} catch (SyncParserException e) {
					if (e.getExceptionType() != 7) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.error(e);
						}
						throw new IOException();
					}
					// When the connector handles partial items the whole command is deferred;
					// otherwise the engine splits it at the reported size and writes the first
					// part now, writing nothing if that size is zero or less.
					if (_dataManager.supportTruncatedItem()) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.debug("truncated item managed by the connector");
						}
						_truncatedCmd = result;
						res = true;
						break;
					} else {
						BSyncDBLogger.debug("truncated item managed by the syncengine");
						tmpResult = (TSyncCmd) fillTruncatedItem(result,
								e.getIntParameter(), new TSyncCmd(
										result.Cmd));
						if (tmpResult != null) {
							_eventInf.SendedSize += tmpResult.Items[0].Data.length;
							_eventInf.SendedItem = _itemCount;
							_eventInf.SendedFolder = _folderCount;
							_eventInf.ItemCount = _totalItems;
							_eventInf.FolderCount = _totalFolders;
							if (_syncEvent != null) {
								_syncEvent.event(
										4,
										_databaseParameter.DbId, _eventInf);
							}
							try {
								a_Writer.replace(tmpResult);
							} catch (SyncParserException e1) {
								if (AppConfig.DEBUG) {
									BSyncDBLogger.error(e);
								}
								throw new IOException();
							}
							_syncItemRef.add(new TItemRef(tmpResult.CmdId,
									_manager.getMsgId()));
						}
						res = true;
						break;
					}
				}
				// The message ends when fewer than 200 bytes are free (unless the adaptive size is
				// in use), or when the data manager wants one item per package and a non-folder,
				// non-field-level item was partial or more changes remain.
				if (!adaptativeMaxMsgSize
						&& a_Writer.getFreeSize() < 200
						|| (_dataManager
								.oneItemPerPackage()
								&& item != null
								&& !item.Folder
								&& !item.FieldLevel && 
								(item.Truncated|| (_folderCount + _itemCount) < (_totalItems + _totalFolders)))) {
					res = true;
					break;
				}
				do {
					res = false;
					try {
						// Later items in the same message use the writer's free space, even when
						// the first one used the adaptive size.
						item = _dataManager.getNextReplaced(a_Writer
								.getFreeSize());
					} catch (SyncException e) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.error(e);
						}
						_itemCount++;
						res = true;
					}
				} while (res);
				if (item != null) {
					if (item.Folder) {
						_folderCount++;
					} else {
						_itemCount++;
					}
				}
				if (item != null && _suspend) {
					res = true;
					break;
				}
			} while (item != null);
		}
		// For example, with 10 items of which 2 are deletions and only 6 counted, _itemCount
		// becomes 8, and the two deletes written next bring it to 10.
		if (!res && item == null && _itemCount < _totalItems - _dataManager.getItemsDeletedCount()) {
			// The connector returned null before all changes were read: consider them sent
			_itemCount = (_totalItems - _dataManager.getItemsDeletedCount());
			_eventInf.clear();
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error("we stop the synchronization on the database " + _dataManager.getRemoteName() +" because the connector return null on a getEntrie call");
			}

		}
		if (AppConfig.DEBUG) {
			BSyncDBLogger.debug("end send items, itemCount = " + _itemCount + " itemDeleted = " + _dataManager.getItemsDeletedCount() + " totalItems = " + _totalItems + " Stop = " + res + " Free = " + a_Writer.getFreeSize());
		}
		// Deletes and moves are only written after the replace phase ended without a stop or
		// overflow.
		if (res) {
			res = _itemCount == _totalItems && !_dataManager.supportTruncatedItem() &&_truncatedCmd == null;
		} else {
			TSyncId tmpId = null;
			// A delete that overflowed the previous message is written first.
			if (_deletedId == null) {
				tmpId = _dataManager.getNextDeleted();
			} else {
				tmpId = _deletedId;
			}
			TSyncCmd deleteCmd = null;
			if (tmpId != null) {
				do {
					// Each delete is counted before writing and uncounted if the writer has no
					// room, so its id is kept in _deletedId for the next message.
					_itemCount++;
					try {
						deleteCmd = new TSyncCmd(3);
						deleteCmd.CmdId = _manager.getCmdId();
						deleteCmd.Items = new TItem[1];
						deleteCmd.Items[0] = new TItem();
						deleteCmd.Items[0].Source = new TSourceTarget();
						deleteCmd.Items[0].Source.LocUri = tmpId.getId();
						if (_dataManager.useSoftDelete()) {
							deleteCmd.SoftDelete = true;
						}
						a_Writer.delete(deleteCmd);
						_eventInf.SendedItem = _itemCount;
						_eventInf.ItemCount = _totalItems;
						_eventInf.FolderCount = _totalFolders;
						if (_syncEvent != null) {
							_syncEvent.event(4,
									_databaseParameter.DbId, _eventInf);
						}
					} catch (SyncParserException e) {
						if (e.getExceptionType() != 7) {
							throw new IOException();
						}
						_itemCount--;
						res = true;
						break;
					}
					_syncItemRef.add(new TItemRef(deleteCmd.CmdId,
							_manager.getMsgId()));
					// Each written delete is recorded as result type 2 with error code 2.
					addSyncResult(tmpId.getId(), false,
							2, 2, null);
					tmpId = _dataManager.getNextDeleted();
					if (tmpId != null && _suspend) {
						res = true;
						break;
					}
					_eventInf.clear();
				} while (tmpId != null);
			}
			// After an overflow or stop the pending id is kept and false returned; moves are
			// started only after every delete has gone out.
			if (res) {
				_deletedId = tmpId;
				res = false;
			} else {
				_deletedId = null;
				if (_movedItem == null) {
					item = _dataManager.getNextMoved();
				} else {
					item = _movedItem;
				}
				if (item != null) {
					do {
						if (item.Folder) {
							_folderCount++;
						} else {
							_itemCount++;
						}
						try {
							// Moves reuse the deleteCmd variable but with command kind 14,
							// carrying the item's new parent id.
							deleteCmd = new TSyncCmd(14);
							deleteCmd.CmdId = _manager.getCmdId();
							deleteCmd.Items = new TItem[1];
							deleteCmd.Items[0] = new TItem();
							deleteCmd.Items[0].Source = new TSourceTarget();
							deleteCmd.Items[0].Source.LocUri = item.ClientId;
							deleteCmd.Items[0].SourceParent = new TSourceTarget();
							deleteCmd.Items[0].SourceParent.LocUri = item.ClientParentId;
							deleteCmd.EncodingType = item.EncodingType;
							a_Writer.move(deleteCmd);
							_eventInf.SendedItem = _itemCount;
							_eventInf.SendedFolder = _folderCount;
							_eventInf.ItemCount = _totalItems;
							_eventInf.FolderCount = _totalFolders;
							if (_syncEvent != null) {
								_syncEvent.event(4,
										_databaseParameter.DbId, _eventInf);
							}
						} catch (SyncParserException e) {
							if (e.getExceptionType() != 7) {
								throw new IOException();
							}
							if (item.Folder) {
								_folderCount--;
							} else {
								_itemCount--;
							}
							res = true;
							break;
						}
						item = _dataManager.getNextMoved();
						if (item != null && _suspend) {
							res = true;
							break;
						}
						_eventInf.clear();
					} while (item != null);
				}
				// An unsent move is kept for the next message and false returned; true is returned
				// only when every move has been written.
				if (res) {
					_movedItem = item;
					res = false;
				} else {
					res = true;
				}
			}
		}

		return res;
	}

	/**
	 * Writes all saved resume pairs in one Map command, at most once per engine, with the saved
	 * server id as target and the local id as source. Nothing is written when there is no saved
	 * map or listReplace has already used every pair.
	 */
	public void sendMapResume(BSyncMLWriter a_Writer) throws IOException {
		if (!_sendMapResume) {
			if (_mapResume != null && _mapResume.size() > 0) {
				Iterator enumeration = _mapResume.keySet().iterator();
				TMap map = new TMap();
				int i = 0;
				map.CmdId = _manager.getCmdId();
				map.Source = new TSourceTarget();
				map.Source.LocUri = _dataManager.getLocalName();
				map.Target = new TSourceTarget();
				map.Target.LocUri = _dataManager.getRemoteName();
				map.Items = new TMapItem[_mapResume.size()];
				while (enumeration.hasNext()) {
					map.Items[i] = new TMapItem();
					map.Items[i].Target.LocUri = (String) enumeration.next();
					map.Items[i].Source.LocUri = (String) _mapResume
					.get(map.Items[i].Target.LocUri);
					i++;
				}
				_syncItemRef.add(new TItemRef(map.CmdId, _manager.getMsgId()));
				a_Writer.map(map);
				_sendMapResume = true;
			}
		}
	}

	/**
	 * Writes every mapping collected since the last startMessage in one Map command; only
	 * startMessage clears the list.
	 */
	public void sendMap(BSyncMLWriter a_Writer) throws IOException {
		if (_mapList.size() > 0) {
			Iterator enumeration = _mapList.iterator();
			TMap map = new TMap();
			int i = 0;
			map.CmdId = _manager.getCmdId();
			map.Source = new TSourceTarget();
			map.Source.LocUri = _dataManager.getLocalName();
			map.Target = new TSourceTarget();
			map.Target.LocUri = _dataManager.getRemoteName();
			map.Items = new TMapItem[_mapList.size()];
			while (enumeration.hasNext()) {
				map.Items[i++] = (TMapItem) enumeration.next();
			}
			_syncItemRef.add(new TItemRef(map.CmdId, _manager.getMsgId()));
			a_Writer.map(map);
		}
	}

	/**
	 * The first StartSync of the session sets the receiving totals from NumberOfChanges and fires
	 * event 13 with ItemsCount as the size. Each later one clears mReceivedCmd so endMessage can
	 * catch a message that brought no command.
	 */
	public void startSync(TStartSync a_StartSync) {
		_receiveStartSync = true;
		_upload = false;
		mReceivedCmd = false;
		if (_firstReceiveSync) {
			mReceivedCmd = true;
			_firstReceiveSync = false;
			_totalItems = a_StartSync.NumberOfChanges;
			_itemCount = 0;
			_folderCount = 0;
			_eventInf.ItemCount = _totalItems;
			_eventInf.FolderCount = _totalFolders;
			_eventInf.Size = a_StartSync.ItemsCount;
			if (_syncEvent != null) {
				_syncEvent.event(13,
						_databaseParameter.DbId, _eventInf);
			}
		}
	}

	/**
	 * Deletes the target id through the data manager and queues a status carrying its code, with 0
	 * sent as 200. It reports progress with event 5 and records result type 3. The command must
	 * carry an item with a target.
	 */
	public void listDeleted(TSyncCmd a_Item) throws IOException {
		mReceivedCmd = true;
		_itemCount++;
		TStatus status = new TStatus();
		status.Cmd = a_Item.Cmd;
		status.CmdRef = a_Item.CmdId;
		status.MsgRef = _manager.getMsgId();
		status.TargetRef = a_Item.Items[0].Target.LocUri;
		int ret = _dataManager.deleteEntry(a_Item.Items[0].Target.LocUri);
		if (ret == 0) {
			status.RetCode = 200;
		} else {
			status.RetCode = ret;
		}
		_eventInf.SendedItem = _itemCount;
		_eventInf.SendedFolder = _folderCount;
		_eventInf.ItemCount = _totalItems;
		_eventInf.FolderCount = _totalFolders;
		if (_syncEvent != null) {
			_syncEvent.event(5,
					_databaseParameter.DbId, _eventInf);
		}
		_manager.addStatus(status);
		if (status.TargetRef != null) {
			addSyncResult(status.TargetRef, false,
					3, status.RetCode, null);
		}
	}

	/**
	 * Moves the target id through the data manager; a target parent, unless it is "/", gives the
	 * new parent id, and the source parent is passed only when no target parent is given. For
	 * example, a TargetParent of "/" passes null for both parent arguments.
	 */
	final public void listMoved(TSyncCmd a_Item) {
		String parentId = null;
		String parent = null;
		mReceivedCmd = true;
		_itemCount++;
		TStatus status = new TStatus();
		status.Cmd = a_Item.Cmd;
		status.CmdRef = a_Item.CmdId;
		status.MsgRef = _manager.getMsgId();
		status.TargetRef = a_Item.Items[0].Target.LocUri;
		if ((a_Item.Items[0].TargetParent != null)
				&& (a_Item.Items[0].TargetParent.LocUri != null)) {
			if (!a_Item.Items[0].TargetParent.LocUri.equals("/")) {
				parentId = a_Item.Items[0].TargetParent.LocUri;
			}
		} else if ((a_Item.Items[0].SourceParent != null)
				&& (a_Item.Items[0].SourceParent.LocUri != null)) {
			parent = a_Item.Items[0].SourceParent.LocUri;
		}
		int ret = _dataManager.moveEntry(a_Item.Items[0].Target.LocUri,
				parentId, parent);
		if (ret == 0) {
			status.RetCode = 200;
		} else {
			status.RetCode = ret;
		}
		_eventInf.SendedItem = _itemCount;
		_eventInf.SendedFolder = _folderCount;
		_eventInf.ItemCount = _totalItems;
		_eventInf.FolderCount = _totalFolders;
		if (_syncEvent != null) {
			_syncEvent.event(5,
					_databaseParameter.DbId, _eventInf);
		}
		_manager.addStatus(status);
		if (status.TargetRef != null) {
			addSyncResult(status.TargetRef, false, 3,
					status.RetCode, null);
		}
	}

	/**
	 * Updates progress for one received replace. A complete item is counted; a chunk is not, but
	 * the shown count is one ahead when the connector handles partial items. The sent size starts
	 * from the item's offset when the record is fresh, then grows by each chunk or follows the
	 * output stream's size, and the record is cleared once the item is complete.
	 */
	private void receivingItem(TSyncCmd a_SyncCmd, TSyncItem a_SyncItem) {
		if (!a_SyncCmd.Items[0].Truncated) {
			_itemCount++;
			_eventInf.SendedItem = _itemCount;
		} else {
			_eventInf.SendedItem = _itemCount;
			if (_dataManager.supportTruncatedItem()) {
				_eventInf.SendedItem++;
			}
		}
		if (a_SyncCmd.Size > 0) {
			_eventInf.Size = a_SyncCmd.Size;
		}
		_eventInf.Display = a_SyncItem.Display;
		_eventInf.ItemId = a_SyncItem.ServerId;
		if (_eventInf.SendedSize == 0) {
			_eventInf.SendedSize = a_SyncItem.Offset;
		}
		if (a_SyncCmd.Items[0].Data != null) {
			_eventInf.SendedSize += a_SyncCmd.Items[0].Data.length;
		} else if (a_SyncItem.Output != null) {
			_eventInf.SendedSize = a_SyncItem.Output.currentSize;
		}
		_eventInf.ItemCount = _totalItems;
		_eventInf.FolderCount = _totalFolders;
		_eventInf.Folder = a_SyncItem.Folder;
		if (_syncEvent != null) {
			_syncEvent.event(5,
					_databaseParameter.DbId, _eventInf);
		}
		if (!a_SyncItem.Truncated) {
			_eventInf.clear();
		}
	}

	/**
	 * Applies an incoming replace or add and queues its status. When the connector cannot take
	 * partial items, chunked items are reassembled here before being passed whole; otherwise each
	 * command goes straight to the data manager. Returns the output stream the data manager
	 * attached for streamed data, or null.
	 */
	public TOutputStream listReplace(TSyncCmd a_SyncCmd) throws IOException {
		TOutputStream output = null;
		boolean update = true;
		boolean add = false;
		TSyncItem syncItem = null;
		TStatus status = new TStatus();
		TMapItem mapItem;
		mReceivedCmd = true;
		status.Cmd = a_SyncCmd.Cmd;
		status.CmdRef = a_SyncCmd.CmdId;
		status.MsgRef = _manager.getMsgId();
		if (a_SyncCmd.Items[0].Source != null) {
			status.SourceRef = a_SyncCmd.Items[0].Source.LocUri;
		}
		if (a_SyncCmd.Items[0].Target != null) {
			status.TargetRef = a_SyncCmd.Items[0].Target.LocUri;
		}
		// On resume, a command with a server id but no local id takes its local id from the saved
		// pairs and is treated as an add; _truncatedAdd carries that over the later chunks of the
		// item.
		if (_mapResume != null && a_SyncCmd.Items[0].Source != null
				&& a_SyncCmd.Items[0].Source.LocUri != null
				&& (a_SyncCmd.Items[0].Target == null || a_SyncCmd.Items[0].Target.LocUri == null)) {
			if (a_SyncCmd.Items[0].Target == null) {
				a_SyncCmd.Items[0].Target = new TSourceTarget();
			}
			a_SyncCmd.Items[0].Target.LocUri = (String) _mapResume
			.remove(a_SyncCmd.Items[0].Source.LocUri);
			if (a_SyncCmd.Items[0].Target.LocUri != null) {
				if (a_SyncCmd.Items[0].Truncated) {
					_truncatedAdd = true;
				}
				add = true;
			}
			if (_mapResume.size() == 0) {
				_mapResume = null;
			}
		}
		// Reassembly applies when the connector cannot take partial items and this command is a
		// chunk or a buffer is already open.
		if (!_dataManager.supportTruncatedItem()
				&& (a_SyncCmd.Items[0].Truncated || _truncatedItem != null)) {
			int chunkLength = a_SyncCmd.Items[0].Data != null ? a_SyncCmd.Items[0].Data.length : 0;
			if (_truncatedItem == null) {
				_truncatedItem = new TSyncItem();
				if (a_SyncCmd.Items[0].Target != null) {
					_truncatedItem.ClientId = a_SyncCmd.Items[0].Target.LocUri;
				}
				if (a_SyncCmd.Items[0].Source != null) {
					_truncatedItem.ServerId = a_SyncCmd.Items[0].Source.LocUri;
				}
				if (a_SyncCmd.Items[0].TargetParent != null) {
					_truncatedItem.ClientParentId = a_SyncCmd.Items[0].TargetParent.LocUri;
				}
				if (a_SyncCmd.Items[0].SourceParent != null) {
					_truncatedItem.ServerParentId = a_SyncCmd.Items[0].SourceParent.LocUri;
				}

				_truncatedItem.EncodingType = a_SyncCmd.EncodingType;
				// The declared size must fit an int; a negative or larger value is stored as -1
				// and fails the check below.
				_truncatedItemSize = (a_SyncCmd.Size >= 0 && a_SyncCmd.Size <= Integer.MAX_VALUE) ? (int) a_SyncCmd.Size : -1;
				_truncatedItem.Data = new byte[0];
			}
			// For example, with a declared size of 1000 and 700 bytes received, a 400-byte chunk
			// exceeds the 300 remaining, and a final 200-byte chunk would end at 900 instead of
			// 1000; both give 424 and drop the buffer.
			if (_truncatedItemSize < 0
					|| chunkLength > _truncatedItemSize - _truncatedItemPos
					|| (!a_SyncCmd.Items[0].Truncated && _truncatedItemPos + chunkLength != _truncatedItemSize)) {
				// Declared size does not match the received chunks
				status.RetCode = 424;
				syncItem = _truncatedItem;
				_truncatedItemPos = 0;
				_truncatedItem = null;
				_truncatedAdd = false;
			} else {
			int required = _truncatedItemPos + chunkLength;
			if (required > _truncatedItem.Data.length) {
				// Capacity doubles but never beyond the declared size, and the checks above keep
				// required within it, so the finished buffer is exactly the declared size. For
				// 1000 bytes sent as 300, 300 and 400-byte chunks, the capacity goes 300, 600,
				// 1000.
				int capacity = Math.max(required, Math.min(_truncatedItem.Data.length * 2, _truncatedItemSize));
				byte[] grown = new byte[capacity];
				System.arraycopy(_truncatedItem.Data, 0, grown, 0, _truncatedItemPos);
				_truncatedItem.Data = grown;
			}
			if (chunkLength > 0) {
				System.arraycopy(a_SyncCmd.Items[0].Data, 0, _truncatedItem.Data, _truncatedItemPos, chunkLength);
			}
			_truncatedItemPos += chunkLength;
			if (!a_SyncCmd.Items[0].Truncated) {
				// Once LastError is 8212, later items get 420 without calling the data manager; a
				// 420 from the data manager sets it.
				if (_databaseParameter.LastError == 8212) { // We should do
					// nothing if there
					// are no more
					// space
					status.RetCode = 420;
				} else {
					status.RetCode = _dataManager.replaceEntry(_truncatedItem);
					if (status.RetCode == 420) {
						_databaseParameter.LastError = 8212;
					}
				}
				add = _truncatedAdd;
				syncItem = _truncatedItem;
				_truncatedItemPos = 0;
				_truncatedItem = null;
				_truncatedAdd = false;
				receivingItem(a_SyncCmd, syncItem);
			} else {
				// An intermediate chunk is answered with 213, and nothing is stored or recorded
				// yet.
				status.RetCode = 213;
			}
			}
		} else {
			// Connectors that handle partial items get each chunk as it arrives, with its offset
			// and truncated flag.
			syncItem = new TSyncItem();
			if (a_SyncCmd.Items[0].Target != null) {
				syncItem.ClientId = a_SyncCmd.Items[0].Target.LocUri;
			}
			if (a_SyncCmd.Items[0].Source != null) {
				syncItem.ServerId = a_SyncCmd.Items[0].Source.LocUri;
			}
			if (a_SyncCmd.Items[0].TargetParent != null) {
				syncItem.ClientParentId = a_SyncCmd.Items[0].TargetParent.LocUri;
			}
			if (a_SyncCmd.Items[0].SourceParent != null) {
				syncItem.ServerParentId = a_SyncCmd.Items[0].SourceParent.LocUri;
			}

			syncItem.EncodingType = a_SyncCmd.EncodingType;
			// We use Item[0].Data because there is only one item per
			// replace
			syncItem.Data = a_SyncCmd.Items[0].Data;
			syncItem.Truncated = a_SyncCmd.Items[0].Truncated;
			syncItem.Offset = a_SyncCmd.Offset;
			syncItem.FieldLevel = a_SyncCmd.FieldLevel;
			if (_databaseParameter.LastError == 8212) { // We should do
				// nothing if there
				// are no more
				// space
				status.RetCode = 420;
			} else {
				status.RetCode = _dataManager.replaceEntry(syncItem);
				if (status.RetCode == 420) {
					_databaseParameter.LastError = 8212;
				}
				// A streaming output without an id is labelled with the server id.
				if (syncItem.Output != null) {
					if (syncItem.Output.id == null) {
						syncItem.Output.id = syncItem.ServerId;
					}
				}
				output = syncItem.Output;
			}
			receivingItem(a_SyncCmd, syncItem);
		}
		// A successful add is reported as 201 instead of 200.
		if (add && status.RetCode == 200) {
			status.RetCode = 201;
		}
		_manager.addStatus(status);
		// The 213 test comes first because syncItem is still null for an intermediate chunk. An
		// item with no local id is recorded under its server id with error 500 (420 is kept), and
		// counts as an update only when the command named a target.
		if ( status.RetCode != 213 && (syncItem.ClientId == null || syncItem.ClientId.length() == 0)) {
			if (a_SyncCmd.Items[0].Target != null && a_SyncCmd.Items[0].Target.LocUri != null && a_SyncCmd.Items[0].Target.LocUri.length() > 0) {
				update = true;
			} else {
				update = false;
			}
			if (status.RetCode != 420) {
				status.RetCode = 500;
			}
			syncItem.ClientId = a_SyncCmd.Items[0].Source.LocUri;
			if (a_SyncCmd.Items[0].Truncated) {
				_itemCount++;
			}
		} else {
			// A successful add with mapping enabled queues a local-to-server pair in _mapList and
			// is recorded as type 1 instead of 5.
			if (status.RetCode == 201 && _dataManager.sendMapping()) {
				update = false;
				mapItem = new TMapItem();
				mapItem.Source = new TSourceTarget();
				mapItem.Source.LocUri = syncItem.ClientId;
				mapItem.Target = new TSourceTarget();
				mapItem.Target.LocUri = syncItem.ServerId;
				_mapList.add(mapItem);
			}
		}
		if (status.RetCode != 213) {
			if (update) {
				addSyncResult(syncItem.ClientId, syncItem.Folder,
						5, status.RetCode, syncItem.Display);
			} else {
				addSyncResult(syncItem.ClientId, syncItem.Folder,
						1, status.RetCode, syncItem.Display);
			}
		}
		return output;
	}

	/**
	 * Handles a status according to the kind of command it answers. Cases 1, 2 and 5 move to
	 * STATE_ERROR on anything but 200, except 508 on case 1; cases 3, 4 and 9 update the recorded
	 * result and pass the item's status to the data manager.
	 */
	public void status(TStatus a_Param) {
		switch (a_Param.Cmd) {
		case 1:
			// A 508 restarts this database as a slow sync: the data manager is refreshed, resume
			// data is dropped, item sending is enabled again and the task takes its slow form.
			if (a_Param.RetCode == 508) {
				_newItem = true;
				_sendNoItems = false;
				_mapResume = null;
				_dataManager.refresh();
				_databaseParameter.nSyncTask = PARSERENUM.SyncMode
						.toSlowSync(_databaseParameter.nSyncTask);
			} else if (a_Param.RetCode != 200) {
				_state = STATE_ERROR;
			}
			break;
		case 2:
			if (a_Param.RetCode != 200) {
				_state = STATE_ERROR;
			}
			break;
		case 3:
			if (a_Param.SourceRef != null && a_Param.SourceRef.length() > 0) {
				updateSyncResult(a_Param.SourceRef, a_Param.RetCode);
				_dataManager.itemStatus(a_Param.Cmd, a_Param.SourceRef,
						a_Param.TargetRef, a_Param.RetCode);
			}
			break;
		case 4:
		case 9:
			if (a_Param.SourceRef != null && a_Param.SourceRef.length() > 0) {
				updateSyncResult(a_Param.SourceRef, a_Param.RetCode);
				_dataManager.itemStatus(a_Param.Cmd, a_Param.SourceRef,
						a_Param.TargetRef, a_Param.RetCode);
				// A 420 here sets LastError to 8224.
				if (a_Param.RetCode == 420) {
					_databaseParameter.LastError = 8224; // Local status
				}
				// With connectors that handle partial items, a code other than 213, 0 or 201 while
				// a progress record is open reports the item as fully sent; 418 also makes the
				// next outgoing replace start a fresh item.
				if (_dataManager.supportTruncatedItem()
						&& !_eventInf.isEmpty()
						&& a_Param.RetCode != 213 && a_Param.RetCode != 0 && a_Param.RetCode != 201) {
					_eventInf.SendedSize = _eventInf.Size;
					if (_syncEvent != null) {
						_syncEvent.event(4,
								_databaseParameter.DbId, _eventInf);
						_eventInf.clear();
					}
					if (a_Param.RetCode == 418) {
						_newItem = true;
					}
				}
			}
			break;
		case 5:
			if (a_Param.RetCode != 200) {
				_state = STATE_ERROR;
			}
			// Closes only if the engine is still finalizing, so a non-200 status leaves it in
			// error without closing.
			if (_state == STATE_SYNC_FINALIZING) {
				close();
			}
		}
	}

	/**
	 * Stores a result for a local id in the folder or item map of the database parameters,
	 * creating the LinkedHashMap on first use; terminate hands these maps to the data manager. A
	 * repeated id replaces the earlier result but keeps its first position, as LinkedHashMap does,
	 * and a null id is ignored.
	 */
	private void addSyncResult(String a_Id, boolean a_Folder, int a_nType,
			int a_nError, String a_DisplayName) {
		if (a_Id != null) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("addSyncResult() - DbId = "
						+ _databaseParameter.DbId + " Type = " + a_nType
						+ " Id = " + a_Id + " Error = " + a_nError);
			TSyncResult tmpSyncResult = new TSyncResult();
			tmpSyncResult.Id = a_Id;
			tmpSyncResult.nError = a_nError;
			tmpSyncResult.Type = a_nType;
			tmpSyncResult.DisplayName = a_DisplayName;
			if (a_Folder) {
				if (_databaseParameter.FoldersStatus == null) {
					_databaseParameter.FoldersStatus = new LinkedHashMap();
				}
				_databaseParameter.FoldersStatus.put(tmpSyncResult.Id, tmpSyncResult);
			} else {
				if (_databaseParameter.ItemsStatus == null) {
					_databaseParameter.ItemsStatus = new LinkedHashMap();
				}
				_databaseParameter.ItemsStatus.put(tmpSyncResult.Id, tmpSyncResult);
			}
		}
	}

	/**
	 * Sets the error code of an existing result, looking in folders first and then items; an
	 * unknown or null id changes nothing.
	 */
	private void updateSyncResult(String a_Id, int a_nError) {
		TSyncResult result = null;
		if (a_Id != null) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("updateSyncResult() - DbId = "
						+ _databaseParameter.DbId + " Id = " + a_Id
						+ " Error = " + a_nError);
			if (_databaseParameter.FoldersStatus != null) {
				result = (TSyncResult) _databaseParameter.FoldersStatus
				.get(a_Id);
			}
			if (result == null && _databaseParameter.ItemsStatus != null) {
				result = (TSyncResult) _databaseParameter.ItemsStatus.get(a_Id);
			}
			if (result != null) {
				result.nError = a_nError;
			}
		}
	}

	/**
	 * Writes the mapping count followed by each pair as local id then server id, the order loadMap
	 * reads back. A null id is written as an empty string so each pair keeps two fields. Write
	 * errors are only logged.
	 */
	private void saveMap(DataOutputStream a_DataOutput) {
		try {
			a_DataOutput.writeInt(_mapList.size());
			Iterator enumeration = _mapList.iterator();
			TMapItem mapItem;
			while (enumeration.hasNext()) {
				mapItem = (TMapItem) enumeration.next();
				if (mapItem != null) {
					if (mapItem.Source.LocUri != null) {
						a_DataOutput.writeUTF(mapItem.Source.LocUri);
					} else {
						a_DataOutput.writeUTF("");
					}
					if (mapItem.Target.LocUri != null) {
						a_DataOutput.writeUTF(mapItem.Target.LocUri);
					} else {
						a_DataOutput.writeUTF("");
					}
				}
			}
		} catch (IOException e) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(e);
			}
		}
	}

	/**
	 * Reads the pairs written by saveMap into a map from server id to local id, the direction
	 * listReplace looks them up in. Returns null when no pair was read, including when reading the
	 * count fails.
	 */
	private static HashMap loadMap(DataInputStream a_DataInput) {
		HashMap res = new HashMap();
		String source, dest;
		try {
			int nb = a_DataInput.readInt();
			for (int i = 0; i < nb; i++) {
				source = a_DataInput.readUTF();
				dest = a_DataInput.readUTF();
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("loadMap(), resume - serverId = "
							+ dest + " clientId = " + source);
				}
				res.put(dest, source);
			}
		} catch (IOException e) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(e);
			}
		}
		if (res.size() == 0) {
			res = null;
		}
		return res;
	}

	/**
	 * Queues a get request; endMessage switches to sending results when requests are queued on a
	 * final message.
	 */
	public void get(TGetItem a_Param) {
		_getList.add(a_Param);
	}

	/**
	 * True from an incoming startSync until the next endMessage.
	 */
	public boolean hasReceiveStartSync() {
		return _receiveStartSync;
	}
	/**
	 * True while get requests are pending in either form; && binds tighter than ||, so each half
	 * is tested on its own.
	 */
	private boolean isSendingResult()
	{
		return 	_getList != null && _getList.size() > 0 ||
		_getItems != null && _getItems.length > 0;			
	}
	
}
