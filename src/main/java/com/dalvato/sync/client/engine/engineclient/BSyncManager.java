/*
 * Runs one client SyncML session, from building per-database engines to sending messages and
 * parsing the server's replies. initialize() or resume() fills _syncEngines (BSyncEngine) and
 * _getEngines (BCmdsEngine for tasks 2001 to 2003), and synchronise() then drives sync(), which
 * loops over messages. Each round, BSyncMLWriter builds a message, BHttpConnection posts it and
 * fills the shared mBufferIn, and BSyncMLReader parses the reply by calling back into the
 * ISyncHandler methods here. Those callbacks queue TStatus replies in _statusList and update
 * _authenticated, _lastErrorCode and the final flags, which decide whether another round is sent.
 * At the end, terminate() closes the engines, or suspend() saves their state through BSuspendInfos
 * so resume() can continue later.
 */
package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.http.BHttpConnection;
import com.dalvato.http.BHttpException;
import com.dalvato.http.HttpRedirectException;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.connection.BSyncConnectionFactory;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.parser.BSyncMLReader;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.ISyncHandler;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TAlert;
import com.dalvato.sync.client.engine.parser.TCredential;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TDevInf;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TPut;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStartSync;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.sync.client.engine.parser.TSyncHeader;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;
import com.dalvato.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Main component to synchronize databases
 */
public class BSyncManager implements ISyncHandler {

	/** Message should not be considered as new version available */
	private static final int NEW_VERSION_NONE = 0;
	/** Message should be considered as new version available */
	private static final int NEW_VERSION_AVAILABLE = 1;
	/** Message should be considered as new version critical */
	private static final int NEW_VERSION_CRITICAL = 2;

	// Auth Header
	public static String mCrid = null;
	/**
	 * Static and shared by every instance; when SmapiLog tracing is enabled it is sent with mCrid
	 * as a trace header on requests made before the first authenticated response.
	 */
	public static String mOpco = null;
	/**
	 * Trace header names are added to the shared HTTP headers in sync() while mAuthCounter is
	 * zero, and all five are removed in smapiFirstCallAuth once authentication succeeds.
	 */
	protected static final String PARAM_SMAPI_TRACE_TRANSACTION_ID = "x-vf-trace-transaction-id";
	protected static final String PARAM_SMAPI_TRACE_SUBJECT_REGION = "x-vf-trace-subject-region";
	protected static final String PARAM_SMAPI_SUBJECT_ID = "x-vf-trace-subject-id";
	protected static final String PARAM_SMAPI_TRACE_SOURCE = "x-vf-trace-source";
	protected static final String PARAM_SMAPI_TRACE_SOURCE_VERSION = "x-vf-trace-source-version";

	protected static final String TRACE_SOURCE_VALUE_ANDROID = "vf-contact-client-android";

	/**
	 * Static redirect counter for the message being sent; sync() resets it to zero before each
	 * message and allows at most five redirects for that message.
	 */
	public static int redoRetries;

	/**
	 * Path parameter inserted before the query string of the server URL in init(), and searched
	 * for in the server's ResponseUri in startMessage() to capture a new session id.
	 */
	private static final String JSESSIONID = ";jsessionid=";
	private IConnectorFactory _connectorFactory;
	private boolean _sendDevInf;
	private boolean _devInfSent;
	/**
	 * Current SyncML message number; init() sets it to 1 and sync() increments it after each
	 * parsed reply, and every queued status uses it as MsgRef.
	 */
	private int _msgId;

	/**
	 * Command counter for the message being built; it is reset to 1 for each new message and
	 * handed out through getCmdId().
	 */
	private int _cmdId;
	/**
	 * Stays zero until the first authenticated reply; while it is zero, sync() adds trace headers
	 * and smapiFirstCallAuth logs the request event.
	 */
	private int mAuthCounter = 0;

	/**
	 * Set by status() when the SyncHdr status is 212 or 217, and cleared again if a later SyncHdr
	 * status reports a failure; it controls whether credentials are sent.
	 */
	private boolean _authenticated;

	private BSyncMLWriter _writer;
	private BSyncMLReader _reader;

	private BHttpConnection _connection;

	/**
	 * Created by initialize() or resume(), compacted by sendAlerts() when an alert fails, and set
	 * to null by terminate() and suspend().
	 */
	private BSyncEngine[] _syncEngines;
	private BCmdsEngine[] _getEngines;

	/**
	 * Statuses queued by the handler callbacks while a reply is parsed; sendStatus() writes them
	 * into the next message, and sync() then clears the list. Its size also feeds isTerminated().
	 */
	private ArrayList _statusList;
	/**
	 * A device-info Get received from the server; sendResult() answers it in the next message and
	 * then clears it.
	 */
	private TGet _get;
	private String _serverUrl;

	private ISyncEvent _syncEvent;
	/**
	 * Zero means no error; any other value makes isTerminated() true and becomes the return code
	 * of sync().
	 */
	private int _lastErrorCode;

	/**
	 * Starts from the configuration, and startMessage() switches it off when the server replies
	 * with a DTD version other than "1.2L".
	 */
	private boolean _light;

	private boolean _noDevInf;
	/**
	 * Engine addressed by the server's current Sync command; it is set in startSync() and cleared
	 * in endSync(), and listSyncCmd() routes item commands to it.
	 */
	private BSyncEngine _currentSyncEngine;
	/**
	 * Result of the last sendSync(); false means an engine still has items that did not fit into
	 * the message.
	 */
	private boolean _syncFinal;
	/**
	 * Final flag of the last server message as filtered by endMessage(); while it is false, sync()
	 * sends no new sync items.
	 */
	private boolean _syncServerFinal;

	private BSyncInfos _syncInfos;

	/**
	 * Receive buffer shared with the connection; sendRequest() writes each reply into it and the
	 * reader parses the same bytes.
	 */
	private byte[] mBufferIn;

	/**
	 * Counts MD5 authentication retries; only one retry is allowed after a 401 challenge.
	 */
	private int mAuthRetry;
	/**
	 * Nonce decoded from the server's 401 challenge and used by authMd5() on the retry.
	 */
	private String mNonce;

	private boolean _backup;

	private BSuspendInfos _suspendInfos;
	/**
	 * When false, suspend() closes the engines without writing any resume state.
	 */
	private boolean _saveSuspendInfos;
	/**
	 * Set only when the server sends a suspend alert (SyncMode 224).
	 */
	private boolean _serverSuspend;
	/**
	 * Set by stop() and terminate(); while it is true, synchronise() and resume() return 8197
	 * without starting.
	 */
	private boolean _suspend;
	private boolean _suspendAlertSent;
	/**
	 * Set by resume() so the saved state is deleted only after the first authenticated request has
	 * been sent successfully.
	 */
	private boolean _shouldCleanSuspendInfos;
	/**
	 * Millisecond timestamp taken at the start of sync(); it is used as the SyncML SessionId only
	 * when a proxy is used, otherwise the header carries "1".
	 */
	private String mSessionId;

	/**
	 * Static SyncMode of the last alert received from the server; getMode() and the trace event in
	 * smapiFirstCallAuth read it.
	 */
	private static int mSyncType;

	public static long mduration = 0;

	/**
	 * Trace event created for the first request and passed to smapiFirstCallAuth after the reply
	 * is parsed.
	 */
	Event requestEvent = null;

	/**
	 * True when the SyncMode of the last server alert is a slow sync, as classified by
	 * PARSERENUM.SyncMode.
	 */
	public static boolean getMode() {
		boolean isSlow = PARSERENUM.SyncMode.isSlowMode(mSyncType);
		return isSlow;
	}

	/**
	 * Wall-clock duration in milliseconds of the most recent sync() loop; it is static, so it
	 * holds the value from the last session run by any instance.
	 */
	public static long getDuration() {
		return mduration;
	}

	/**
	 * The writer is sized from the maximum message size, and the reader reports parsed commands
	 * back to this object; the light, no-devinf and backup flags are read from the configuration
	 * only here.
	 */
	public BSyncManager(IConnectorFactory a_ConnectorFactory,
			ISyncEvent a_SyncEvent, BSyncInfos a_SyncInfos) {

		_connectorFactory = a_ConnectorFactory;
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;
		_writer = new BSyncMLWriter(_syncInfos.getMaxMsgSize());
		_reader = new BSyncMLReader(this);
		_statusList = new ArrayList();
		_sendDevInf = false;

		_light = _syncInfos.getApplicationConfig().SYNCML_LIGHT;
		_noDevInf = _syncInfos.getApplicationConfig().NO_DEVINF;
		_backup = _syncInfos.getApplicationConfig().BACKUP_MODE;

		// Suspend state is stored per user parameter and prefixed with the device id; a failure to
		// set the prefix is only logged, and the object is still used.
		_suspendInfos = new BSuspendInfos(_syncInfos.getUserInfos()
				.getParameter());
		try {
			_suspendInfos.setObjectIdCustomPrefix(a_SyncInfos.getDeviceId());
		} catch (IOException ex) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
		}
		_saveSuspendInfos = true;
	}

	/**
	 * Get the connector factory object
	 * 
	 * @return The object
	 */
	public IConnectorFactory getConnectorFactory() {
		return _connectorFactory;
	}

	/**
	 * Indicates if there are suspend informations for the current subscriber
	 * 
	 * @return true if the suspend informations exist
	 */
	public boolean isSuspended() {
		return _suspendInfos.alreadyExist();
	}

	/**
	 * Gives indication about synchronisation suspension decided by the server
	 * 
	 * @return true if the synchronisation has been suspended by the server
	 */
	public boolean isSuspendedByServer() {
		return _serverSuspend;
	}

	/**
	 * Gives indication about synchronisation suspension decided by the client
	 * 
	 * @return true if the synchronisation has been suspended by the client
	 */
	public boolean isSuspendedByClient() {
		return _suspend;
	}

	/**
	 * Indicates if the current subscriber is in backup mode
	 * 
	 * @return true if the subscriber is in backup mode
	 */
	public boolean isBackupMode() {
		return _backup;
	}

	/**
	 * Indicates if suspend informations is to be saved
	 * 
	 * @return true if suspend informations is to be saved
	 */
	public boolean savesSuspendInfos() {
		return _saveSuspendInfos;
	}

	/**
	 * Indicates if suspend informations is to be saved
	 * 
	 * @param a_SaveSuspendInfos
	 *            true if suspend informations is to be saved
	 */
	public void setSaveSuspendInfos(boolean a_SaveSuspendInfos) {
		_saveSuspendInfos = a_SaveSuspendInfos;
	}

	/**
	 * Clean suspend informations for the current subscriber
	 * 
	 * @param a_ConnectorFactory
	 *            The connector factory
	 * @param a_SyncInfos
	 *            The synchronisation informations
	 */
	public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory,
			BSyncInfos a_SyncInfos) {
		// Discards saved resume state without running a session: each record is replayed into a
		// fresh connector so the connector can release what it kept, and then the record store is
		// deleted.
		BSuspendInfos suspendInfos = new BSuspendInfos(a_SyncInfos
				.getUserInfos().getParameter());
		try {
			suspendInfos.setObjectIdCustomPrefix(a_SyncInfos.getDeviceId());
		} catch (IOException ex) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
		}
		// Nothing is done when no state was saved; otherwise the store is deleted at the end even
		// if reading a record fails.
		if (suspendInfos.alreadyExist()) {
			try {
				suspendInfos.load();
				Vector datas = suspendInfos.getByteArrays();
				// A store that exists but holds no records is deleted right away.
				if (datas == null) {
					suspendInfos.clean();
					return;
				}
				Enumeration suspendedDatabasesEnum = datas.elements();
				while (suspendedDatabasesEnum.hasMoreElements()) {
					byte[] byteArray = (byte[]) suspendedDatabasesEnum
							.nextElement();
					// Each record uses the layout written by suspend(): int dbId, int nSyncTask, a
					// UTF server database name, then the engine's own data.
					DataInputStream dataInput = new DataInputStream(
							new ByteArrayInputStream(byteArray));
					int dbId = dataInput.readInt();
					int nSyncTask = dataInput.readInt();
					// The server database name is read only to move the stream past it.
					dataInput.readUTF();
					HashMap parameters = new HashMap();
					// "CR" carries the stored sync task; the device object is added only when
					// DeviceFactory has an instance.
					parameters.put("CR", nSyncTask);
					if (DeviceFactory.getInstance() != null)
						parameters.put("DEVICE", DeviceFactory.getInstance());
					IDataConnector connector = a_ConnectorFactory
							.newConnector(dbId, a_SyncInfos.getUserInfos().getParameter());
					if (connector != null) {
						try {
							// Moves past the engine's saved section so the connector's init reads
							// the data that follows it; an exception here only affects this
							// connector.
							BSyncEngine.skipData(dataInput);
							connector.init(parameters, dataInput);
							connector.terminate();
						} catch (Exception ex) {
							if (AppConfig.DEBUG)
								BSyncDBLogger.error(ex);
						}
					}
					dataInput.close();
					// Connectors that declare ClearMappingIfNeeded also lose their stored id
					// mapping for this database.
					if (connector != null && connector.getCapabilities().ClearMappingIfNeeded)
						BDataManager.removeMapping(a_SyncInfos.getContext(), dbId);
				}
			} catch (Exception ex) {
				if (AppConfig.DEBUG)
					BSyncDBLogger.debug(ex);
			} catch (OutOfMemoryError ex) {
				if (AppConfig.DEBUG)
					BSyncDBLogger.debug(ex);
			} catch (Throwable ex) {
				if (AppConfig.DEBUG)
					BSyncDBLogger.debug(ex);
			}
			// Reached after any Throwable as well, so a corrupt store is removed rather than being
			// read again.
			suspendInfos.clean();
		}
	}

	/**
	 * Handles basic synchronisation initialisations
	 */
	private void init() {

		// Resets per-session state; init() must run before any message is built, because it
		// creates the connection and receive buffer that sync() uses.
		mAuthRetry = 0;

		_msgId = 1;
		_cmdId = 1;
		_authenticated = false;
		// Leaves 1000 bytes of slack over the maximum message size; for example a 10000-byte limit
		// gives an 11000-byte buffer.
		mBufferIn = new byte[_syncInfos.getMaxMsgSize() + 1000];

		_connection = BSyncConnectionFactory.createConnection(
				(Context) _syncInfos.getContext(), _syncInfos, mBufferIn,
				_syncEvent, _syncInfos.getHttpParams());
		_serverUrl = _syncInfos.getServerURL();
		String jsessionId = _syncInfos.getJSessionId();
		// A stored session id is reused only while it is younger than JSESSIONID_VALIDITY
		// milliseconds; an older one is reset and the plain URL is used.
		if (jsessionId != null && jsessionId.length() > 0) {
			long jsessionIdDate = _syncInfos.getJSessionIdDate();
			long l = System.currentTimeMillis() - jsessionIdDate;
			if (l > AppSyncConfig.JSESSIONID_VALIDITY) {
				_syncInfos.resetJSessionId();
			} else {
				// Constructs a URI
				int i = _serverUrl.indexOf("?");
				if (i == -1) {
					_serverUrl = _serverUrl + JSESSIONID + jsessionId;
				} else {
					_serverUrl = _serverUrl.substring(0, i) + JSESSIONID
							+ jsessionId + _serverUrl.substring(i);
				}
			}
		}
		// Both flags start true so the first round after authentication sends sync items.
		_syncFinal = true;
		_syncServerFinal = true;

		_lastErrorCode = 0;
		_suspend = false;
		_suspendAlertSent = false;

		// A different server URL or login than last time forces device info to be sent, and
		// initialize() then turns every sync task into a slow sync.
		if (!_syncInfos.getServerURL().equals(_syncInfos.getLastServerURL()))
			_sendDevInf = true;

		if (!_syncInfos.getUserInfos().getLogin().equals(
				_syncInfos.getLastLogin()))
			_sendDevInf = true;

		_writer.setMaxBufferSize(_syncInfos.getMaxMsgSize());
		// The last-sync date records the start of the session, not its end.
		_syncInfos.getLastSyncInfos().setLastSyncDate(
				System.currentTimeMillis());
	}

	/**
	 * Handle basic synchronisation terminations
	 * 
	 * @param a_Error
	 *            Indicates if an error has occured
	 */
	private void terminate(boolean a_Error) {
		// Leaves _suspend set, so synchronise() and resume() on this instance return 8197
		// afterwards.
		_suspend = true;
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				// Engine action code: 1 when the session ended with an error, 2 when it never
				// authenticated, otherwise 0.
				int action = 0;
				if (a_Error)
					action = 1;
				else if (!_authenticated)
					action = 2;
				_syncEngines[i].terminate(action, null);
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++)
				_getEngines[i].terminate();
		}
		// Records the total bytes sent and received before the connection reference is dropped.
		if (_connection != null)
			_syncInfos.getLastSyncInfos().setLastSyncSize(
					_connection.getSizeReceived() + _connection.getSizeSent());

		_syncEngines = null;
		_getEngines = null;
		_connection = null;
		_serverUrl = null;
		mBufferIn = null;
	}

	/**
	 * Initialises the synchronisation
	 * 
	 * @return The status of the operation, 0 indicates no error
	 */
	public int initialize() {
		// Builds the engines for a fresh session from the databases listed in the last-sync infos;
		// it returns 0, 8194 or 8195.
		int returnCode = 0;
		ArrayList syncEngines = new ArrayList();
		ArrayList getEngines = new ArrayList();
		try {
			_shouldCleanSuspendInfos = false;
			// Any saved resume state is discarded, because a fresh session replaces it.
			_suspendInfos.clean();
			init();

			_connection.setSyncType(_syncInfos.getSyncType());

			Iterator enumeration = _syncInfos.getLastSyncInfos().getDatabases();
			if (enumeration != null && enumeration.hasNext()) {
				while (enumeration.hasNext()) {
					TDataBaseParameters dbParam = (TDataBaseParameters) enumeration
							.next();
					try {
						// Tasks 2001, 2002 and 2003 are served by command engines; all other tasks
						// get a sync engine.
						if (dbParam.nSyncTask == 2001
								|| dbParam.nSyncTask == 2002
								|| dbParam.nSyncTask == 2003) {
							BCmdsEngine getEngine = new BCmdsEngine(this,
									dbParam, _syncEvent, null, _syncInfos
											.getDeviceId());
							getEngines.add(getEngine);
						} else {
							// When device info has to be sent, the task is converted to its
							// slow-sync form before the engine is built.
							if (_sendDevInf)
								dbParam.nSyncTask = PARSERENUM.SyncMode
										.toSlowSync(dbParam.nSyncTask);

							BSyncEngine syncEngine = new BSyncEngine(this,
									dbParam, _syncEvent, null, _syncInfos
											.getDeviceId(), true);
							syncEngines.add(syncEngine);
						}
					} catch (SyncException ex) {
						BSyncDBLogger.error("Error creating engine for database: "
								+ dbParam.DbId, ex);
						returnCode = 8194;
					}
				}
				// The arrays are left null when no engine of that kind was built; the rest of the
				// class checks for null.
				if (getEngines.size() > 0) {
					_getEngines = new BCmdsEngine[getEngines.size()];
					getEngines.toArray(_getEngines);
				}
				if (syncEngines.size() > 0) {
					_syncEngines = new BSyncEngine[syncEngines.size()];
					syncEngines.toArray(_syncEngines);
				}
			}
		} catch (OutOfMemoryError ex) {
			returnCode = 8195;
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
				BSyncDBLogger.debug("Error returned " + returnCode);
			}
		} catch (Throwable ex) {
			returnCode = 8194;
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
				BSyncDBLogger.debug("Error returned " + returnCode);
			}
		}
		return returnCode;
	}

	/**
	 * Gets the number of changes for a synchronisation
	 * 
	 * @param a_DbId
	 *            The database ID of the synchronisation
	 * @return The number of changes
	 */
	public int getNumberOfChanges(int a_DbId) {
		try {
			if (_syncEngines == null)
				return -1;
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].getDataBaseParameters().DbId == a_DbId)
					return _syncEngines[i].getItemNumberOfChanges(false);
			}
		} catch (SyncException ex) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
		}
		return -1;
	}

	/**
	 * Updates the changes of a synchronisation only if it has not already been
	 * updated
	 * 
	 * @param a_DbId
	 *            The database ID of the synchronisation
	 * @return true if the changes have been updated
	 */
	public boolean refreshIfEmptyChanges(int a_DbId) {
		if (_syncEngines == null)
			return false;

		for (int i = 0; i < _syncEngines.length; i++) {
			if (_syncEngines[i].getDataBaseParameters().DbId == a_DbId)
				return _syncEngines[i].refreshIfEmptyChanges();
		}

		return false;
	}

	/**
	 * Launches the synchronisation
	 * 
	 * @return The status of the operation, 0 indicates no error
	 */
	public int synchronise() {
		// Returns 8197 at once after stop() or terminate(); otherwise it runs one whole session
		// and always persists the outcome in the finally block.
		int returnCode = 0;
		long begin = System.currentTimeMillis();
		if (_suspend) {
			returnCode = 8197;
		} else {
			// resume() has already created the connection and engines, so initialize() runs only
			// when no connection exists.
			if (_connection == null)
				returnCode = initialize();
			if (returnCode == 0) {
				try {
					returnCode = sync();
				} catch (OutOfMemoryError ex) {
					returnCode = 8195;
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(ex);
						BSyncDBLogger.debug("Error returned " + returnCode);
					}
				} catch (Throwable ex) {
					returnCode = 8194;
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(ex);
						BSyncDBLogger.debug("Error returned " + returnCode);
					}
				} finally {
					saveLastSyncInfos(begin, returnCode);
					// The first-sync flag is cleared on success and on the codes 8225, 8200 and
					// 8222 as well.
					if (returnCode == 0
							|| returnCode == 8225
							|| returnCode == 8200
							|| returnCode == 8222) {
						_syncInfos.unsetFirstSync();
					}

					// The device-info exchange state is reset only after an error-free session.
					if (returnCode == 0)
						ConnectorParamFactory.getInstance(_syncInfos.getContext()).resetDevInfExchange(_syncInfos.getContext());

					_syncInfos.save();
					_syncInfos.getUserInfos().save();
				}
			}
		}
		return returnCode;
	}

	/**
	 * Enables to reactivate a synchronisation which has been done in several
	 * times.
	 * 
	 * @param a_ConnectorParameters
	 *            Database parameters of the synchronisation
	 * @return The status of the operation, 0 indicates no error
	 */
	public int resume(Hashtable a_ConnectorParameters) {
		// Rebuilds engines from the saved state so an interrupted session can continue; it returns
		// 8201 when nothing usable was saved, after falling back to a fresh initialize().
		int returnCode = 0;
		ArrayList syncEngines = new ArrayList();

		if (_suspend) {
			returnCode = 8197;
		} else {
			init();
			try {
				// The saved state is kept until the first authenticated request succeeds, so a
				// resume that fails early can be tried again.
				_shouldCleanSuspendInfos = true;
				_suspendInfos.load();
				Vector datas = _suspendInfos.getByteArrays();
				// No records: a fresh initialize() builds the normal engines, and 8201 tells the
				// caller that this is not a resume.
				if (datas == null) {
					initialize();
					return 8201;
				}
				Enumeration suspendedDatabasesEnum = datas.elements();
				TDataBaseParameters dbParameters;
				while (suspendedDatabasesEnum.hasMoreElements()) {
					byte[] byteArray = (byte[]) suspendedDatabasesEnum
							.nextElement();
					DataInputStream dataInput = new DataInputStream(
							new ByteArrayInputStream(byteArray));
					int dbId = dataInput.readInt();
					int nSyncTask = dataInput.readInt();
					dataInput.readUTF();
					Object o = null;
					// Caller-supplied connector parameters are looked up by the database id boxed
					// as an Integer.
					if (a_ConnectorParameters != null)
						o = a_ConnectorParameters.get(new Integer(dbId));
					dbParameters = _syncInfos.getLastSyncInfos().addDatabase(
							dbId, nSyncTask, o, null);
					// The engine reads its own saved section from the rest of the same stream.
					syncEngines.add(new BSyncEngine(this, dbParameters,
							_syncEvent, dataInput, _syncInfos.getDeviceId(),
							true));
					dataInput.close();
				}
			} catch (Exception ex) {
				returnCode = 8194;
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
					BSyncDBLogger.error("Error returned " + returnCode);
				}
			} catch (OutOfMemoryError ex) {
				returnCode = 8195;
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
					BSyncDBLogger.error("Error returned " + returnCode);
				}
			} catch (Throwable ex) {
				returnCode = 8194;
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
					BSyncDBLogger.error("Error returned " + returnCode);
				}
			}

			// After an exception partway through, engines built before it are still installed
			// while the nonzero code is returned.
			if (syncEngines.size() > 0) {
				_connection.setResume(true);
				_syncEngines = new BSyncEngine[syncEngines.size()];
				syncEngines.toArray(_syncEngines);
			} else {
				initialize();
				returnCode = 8201;
			}
		}


		return returnCode;
	}

	/**
	 * Saves the informations about the last synchronisation
	 * 
	 * @param a_Begin
	 *            The timestamp which determines the beginning of the
	 *            synchronisation
	 * @param a_SyncError
	 *            The synchronisation error code
	 */
	private void saveLastSyncInfos(long a_Begin, int a_SyncError) {
		// Stores duration, error code and the derived result, then saves them at once, because
		// synchronise() calls this in its finally block.
		_syncInfos.getLastSyncInfos().setLastSyncDuration(
				System.currentTimeMillis()
						- a_Begin);
		_syncInfos.getLastSyncInfos().setLastSyncError(a_SyncError);
		_syncInfos.getLastSyncInfos().determineSyncResult();
		_syncInfos.getLastSyncInfos().save();
	}

	/**
	 * Saves synchronisation informations in order to reactivate it later, see
	 * the resume method
	 * 
	 * @param a_CloseOnly
	 *            Indicates if informations is to be saved or not
	 */
	private void suspend(boolean a_CloseOnly) {
		// Ends the session but keeps each unfinished engine's state for resume(); with a_CloseOnly
		// true, or when saving is disabled, the engines are only terminated.
		BSuspendInfos suspendedDatabases = null;
		// State is written only when there is at least one engine; a_CloseOnly is true in sync()
		// until an authenticated request has been sent.
		if (!a_CloseOnly && _saveSuspendInfos && _syncEngines != null
				&& _syncEngines.length > 0) {
			suspendedDatabases = new BSuspendInfos(_syncInfos.getUserInfos().getParameter(),
					_syncEngines.length);
			try {
				suspendedDatabases.setObjectIdCustomPrefix(_syncInfos
						.getDeviceId());
			} catch (IOException ex) {
				if (AppConfig.DEBUG)
					BSyncDBLogger.error(ex);
			}
		}
		try {
			if (_syncEngines != null) {
				for (int i = 0; i < _syncEngines.length; i++) {
					if (!_syncEngines[i].isTerminated()) {
						// An engine that is sending results is terminated normally and is not
						// included in the saved state.
						if (_syncEngines[i].isSendingResults()) {
							// doesn't manage resume
							_syncEngines[i]
									.terminate(0, null);
						} else if (suspendedDatabases != null) {
							// Header in the layout read back by resume() and
							// removeSuspendedInfos(): dbId, nSyncTask, server name; terminate(0,
							// dataOutput) then appends the engine's own data.
							ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream(
									50);
							DataOutputStream dataOutput = new DataOutputStream(
									bytesOutput);
							dataOutput.writeInt(_syncEngines[i]
									.getDataBaseParameters().DbId);
							dataOutput.writeInt(_syncEngines[i]
									.getDataBaseParameters().nSyncTask);
							dataOutput.writeUTF(_syncEngines[i]
									.getServerDbName());

							_syncEngines[i]
									.terminate(0,
											dataOutput);
							byte[] byteArray = bytesOutput.toByteArray();
							suspendedDatabases.add(byteArray);
							dataOutput.close();
						} else {
							// Without a store to write to, unfinished engines are closed with
							// action 2.
							_syncEngines[i].terminate(2, null);
						}
					}
				}
			}
			if (suspendedDatabases != null) {
				suspendedDatabases.save();
			}
		} catch (IOException ex) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
		} finally {
			// Runs even after an IOException, so the references are always dropped and a later
			// synchronise() builds a new session.
			if (_connection != null)
				_syncInfos.getLastSyncInfos().setLastSyncSize(
						_connection.getSizeReceived()
								+ _connection.getSizeSent());
			_syncEngines = null;
			_getEngines = null;
			_connection = null;
			_serverUrl = null;
		}
	}

	/**
	 * Stops the current synchronisation
	 * 
	 * @param a_ForceCloseConnection
	 *            Indicates if connection must be forced closed or not
	 */
	public void stop(boolean a_ForceCloseConnection) {
		// Only the first call has an effect; it closes the connection right away when forced or
		// still unauthenticated, otherwise the running exchange finishes and sync() sends a
		// suspend alert on the next round.
		if (!_suspend) {
			_suspend = true;
			if (_connection != null
					&& (a_ForceCloseConnection || !_authenticated))
				_connection.stop();
			if (_syncEngines != null) {
				for (int i = 0; i < _syncEngines.length; i++) {
					if (_syncEngines[i] != null)
						_syncEngines[i].stop();
				}
			}
			_syncEvent.event(6, 8197, null);
		}
	}

	/**
	 * Send the first message of synchronisation
	 * 
	 */
	private void sendFirstMessage() throws SyncException, IOException {
		// The order is fixed: header with credentials, optional device info, one alert per sync
		// engine, command engines' requests, then a final end.
		sendStartMessage();
		if (_sendDevInf)
			sendAndGetDeviceInf();
		sendAlerts();
		sendGets();
		sendEndMessage(true);
	}

	/**
	 * Launches the synchronisation
	 * 
	 * @return The status of the operation, 0 indicates no error
	 */
	private int sync() {
		// Main message loop; it returns 0 or an error code and always ends in terminate() or
		// suspend().
		int errorCode;
		boolean suspend = false;
		boolean authRetry = false;
		// Stays true until an authenticated request is sent, so a failure before then closes the
		// session without saving resume state.
		boolean closeOnly = true;
		int readOctets = 0;
		long mstartTime = System.currentTimeMillis();

		if (AppConfig.DEBUG)
			BSyncDBLogger.debug("sync, Start at : " + mstartTime);

		mSessionId = String.valueOf(System.currentTimeMillis());

		// Sends start alerts
		if (_syncEvent != null)
			_syncEvent.event(1, 0, null);

		try {
			// A failure while building the first message ends the session with 8194 before
			// anything is sent.
			sendFirstMessage();
		} catch (SyncException ex) {
			_lastErrorCode = 8194;
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
			terminate(true);
			return _lastErrorCode;
		} catch (IOException ex) {
			_lastErrorCode = 8194;
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
			terminate(true);
			return _lastErrorCode;
		}

		// Each pass sends one message and handles the reply; "continue" sends the next message and
		// "break" leaves the loop.
		while (true) {
			byte[] data = _writer.getData();
			boolean redo = true;
			redoRetries = 0;
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("BSyncManager.sync(): data to send = "
						+ data.length);
			// Repeats the same message only after a redirect.
			while (redo) {
				redo = false;

				// Sends data to server
				try {
					if (AppConfig.DEBUG)
						BSyncDBLogger.debug("BSyncManager sync, _serverUrl : "
								+ _serverUrl);

					if (AppConfig.ENABLE_SMAPI) {
						if (AppConfig.DEBUG)
							BSyncDBLogger.debug("mAuthCounter : " + mAuthCounter);
						// Trace headers are added only until the first authenticated reply,
						// because smapiFirstCallAuth removes them after that.
						if (mAuthCounter == 0) {
							if (AppConfig.DEBUG)
								BSyncDBLogger
										.debug("Inside IF createRequestEventforId : "
												+ mAuthCounter);
							requestEvent = SmapiLog.createRequestEventforId(null, "SyncFirstAuthRequest",
									_syncInfos.getServerURL(), data, "POST");
							if (requestEvent != null) {
								_syncInfos
										.getHttpParams()
										.getHeaders()
										.put(PARAM_SMAPI_TRACE_TRANSACTION_ID,
												requestEvent.getTransactionId());
								_syncInfos.getHttpParams().getHeaders()
										.put(PARAM_SMAPI_SUBJECT_ID, mCrid);
								_syncInfos.getHttpParams().getHeaders()
										.put(PARAM_SMAPI_TRACE_SUBJECT_REGION, mOpco);
								_syncInfos.getHttpParams().getHeaders()
										.put(PARAM_SMAPI_TRACE_SOURCE, TRACE_SOURCE_VALUE_ANDROID);
								_syncInfos
										.getHttpParams()
										.getHeaders()
										.put(PARAM_SMAPI_TRACE_SOURCE_VERSION,
												VersionTools.getVersionName(_syncInfos.getContext()));
								BSyncDBLogger.debug("requestEvent.getTransactionId() : "
										+ requestEvent.getTransactionId());
							}
						}
					}

					// The reply is written into mBufferIn and its length is returned for the
					// reader.
					readOctets = _connection.sendRequest(_serverUrl, data);
					if (_authenticated) {
						closeOnly = false;
						// Successful authenticated send during a resume: the saved state is no
						// longer needed, so it is deleted once.
						if (_shouldCleanSuspendInfos) {
							_shouldCleanSuspendInfos = false;
							_suspendInfos.clean();
						}
					}
				} catch (HttpRedirectException ex) {
					// Type 24 carries the new URL in the message; the sixth redirect for the same
					// message suspends the session with 8213.
					if (ex.getExceptionType() == 24) {
						_serverUrl = ex.getMessage();
						if (_serverUrl != null && _serverUrl.length() > 0) {
							if (redoRetries < 5) {
								redo = true;
								redoRetries++;
							} else {
								suspend(closeOnly);
								_lastErrorCode = 8213;
								return _lastErrorCode;
							}
						}
					}
				} catch (BHttpException ex) {
					// Every other HTTP failure suspends the session first, then maps the exception
					// type (and for type 26 the status code and SITE_MINDER_AUTH) to a return
					// code.
					suspend(closeOnly);
					if (ex.getExceptionType() == 16
							|| ex.getExceptionType() == 23) {
						if (AppConfig.DEBUG)
							BSyncDBLogger.error(ex);
						_lastErrorCode = 8196;
					} else if (ex.getExceptionType() == 27) {
						if (AppConfig.DEBUG)
							BSyncDBLogger
									.debug("Status code = 500, 502, 503, 504 received, starting wifi authentication process");
						_lastErrorCode = 8233;
					} else if (ex.getExceptionType() == 25) {
						if (AppConfig.DEBUG)
							BSyncDBLogger
									.debug("Status code = 401 received, starting wifi authentication process");
						_lastErrorCode = 8230;
					} else if (ex.getExceptionType() == 26) {
						if (ex.getStatusCode() == 403
								&& _syncInfos.getApplicationConfig().SITE_MINDER_AUTH) {
							if (AppConfig.DEBUG)
								BSyncDBLogger
										.debug("Status code forbidden");
							_lastErrorCode = 8206;

						} else if (ex.getStatusCode() == 401
								&& _syncInfos.getApplicationConfig().SITE_MINDER_AUTH) {
							if (AppConfig.DEBUG)
								BSyncDBLogger
										.debug("Status code unauthorized");
							_lastErrorCode = 8209;

						} else {

							if (AppConfig.DEBUG)
								BSyncDBLogger
										.debug("Status code = 403 received, wifi authentication denied because cookie expired");
							_lastErrorCode = 8232;
						}
					} else if (ex.getExceptionType() == 28) {
						if (AppConfig.DEBUG)
							BSyncDBLogger
									.debug("SSL error : SSLPeerUnverifiedException");
						_lastErrorCode = 8234;
					} else if (ex.getExceptionType() == 29) {
						if (AppConfig.DEBUG)
							BSyncDBLogger
									.debug("Status code = 412 received : PRECONFITION_FAILED");
						_lastErrorCode = 8235;
					} else {
						if (AppConfig.DEBUG)
							BSyncDBLogger.error(ex);
						_lastErrorCode = 8213;
					}
					errorCode = _lastErrorCode;
					return errorCode;
				} catch (IOException ex) {
					suspend(closeOnly);
					if (AppConfig.DEBUG)
						BSyncDBLogger.error(ex);
					_lastErrorCode = 8196;
					errorCode = _lastErrorCode;
					return errorCode;
				}
			}
			// Analyse data received
			if (readOctets > 0) {
				_reader.setData(mBufferIn, readOctets);
				try {
					_reader.processData();
					// For SMAPI First Auth Event

					smapiFirstCallAuth(_authenticated, requestEvent);

				} catch (IOException ex) {
					if (AppConfig.DEBUG)
						BSyncDBLogger.error(ex);
					suspend(closeOnly);
					_lastErrorCode = 8194;
					errorCode = _lastErrorCode;
					break;
				}
				// The loop keeps going only while there is no error and the writer still holds
				// data, so a message already built can still be sent.
				if (_serverSuspend || isTerminated()) {
					// stops synchronisation
					_writer.setOutput(null);
					if (_lastErrorCode == 0
							&& _writer.getSize() > 0)
						continue;
				} else if (!suspend) {
					// quits in case of fatal error
					if (!_authenticated) {
						// With MD5 enabled, the first unauthenticated reply clears the error and
						// triggers one retry that uses the nonce taken from the challenge.
						if (mAuthRetry == 0
								&& _syncInfos.getApplicationConfig().AUTH_MD5) {
							// md5 authentication has been asked
							_lastErrorCode = 0;
							mAuthRetry++;
							authRetry = true;
						} else {
							terminate(false);
							errorCode = _lastErrorCode;
							break;
						}
					}
					// The next message gets a new number and its command ids start again at 1.
					_msgId++;
					_cmdId = 1;
					// builds sync alert for each database to sync
					try {
						if (authRetry) {
							authRetry = false;
							sendFirstMessage();
						} else {
							// Normal round: header, queued statuses, maps for received items, then
							// either a suspend alert or results and new sync items.
							sendStartMessage();
							sendStatus();
							sendMap();
							if (_suspend) {
								sendSuspend();
								suspend = true;
								_suspendAlertSent = true;
								sendEndMessage(true);
							} else {
								if (_get != null)
									sendResult();
								// New sync items are sent only after the server has ended its
								// package; otherwise an empty non-final message asks for the rest.
								if (_syncServerFinal) {
									_syncFinal = sendSync();
									sendEndMessage(_syncFinal);
								} else {
									sendEndMessage(false);
									_syncFinal = true;
								}
							}
						}
						// Statuses have been written to the writer, so they are not sent twice.
						_statusList.clear();
					} catch (SyncException ex) {
						_lastErrorCode = 8194;
						if (AppConfig.DEBUG)
							BSyncDBLogger.error(ex);
						terminate(true);
						errorCode = _lastErrorCode;
						break;
					} catch (IOException ex) {
						_lastErrorCode = 8194;
						if (AppConfig.DEBUG)
							BSyncDBLogger.error(ex);
						terminate(true);
						errorCode = _lastErrorCode;
						break;
					}
					if (_lastErrorCode == 0
							&& _writer.getSize() > 0)
						continue;
				}
			}
			// Reached when no bytes came back, the session is over, or nothing was left to send.
			long mendtTime = System.currentTimeMillis();
			mduration = mendtTime - mstartTime;
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("sync, end at : " + mendtTime);
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("sync, Duration : " + mduration);
			// The URL and login are recorded only after an error-free session, so device info is
			// resent next time if this one failed.
			if (_sendDevInf && _lastErrorCode == 0) {
				_syncInfos.setLastServerURL(_syncInfos.getServerURL());
				_syncInfos.setLastLogin(_syncInfos.getUserInfos().getLogin());
			}

			// A client stop that left engines unfinished saves their state and returns 8197.
			if (!isTerminated() && _suspend) {
				suspend(closeOnly);
				_lastErrorCode = 8197;
			} else {
				terminate(false);
			}
			errorCode = _lastErrorCode;
			break;
		}
		return errorCode;
	}

	/**
	 * Get and increment the id of pending sync commands managed by the device
	 * 
	 * @return The ID of commands available to a sync
	 */
	public int getCmdId() {
		// Post-increment: the first call in a message returns 1, the next returns 2.
		return _cmdId++;
	}

	/**
	 * Get the id of messages selected for a sync commands.
	 * 
	 * @return The ID of messages available to a sync
	 */
	public int getMsgId() {
		return _msgId;
	}

	/**
	 * Add status. Values of pending status are sent before the message end.
	 * 
	 * @param a_Status
	 *            Status item
	 */
	public void addStatus(TStatus a_Status) {
		_statusList.add(a_Status);
	}

	/**
	 * Find the engine that correspond to pendig commands
	 * 
	 * @param a_CmdId
	 *            The command ID requested
	 * @param a_MsgId
	 *            The message ID requested
	 * @return The engine returned if found, null otherwise
	 */
	private BSyncEngine findSyncEngine(int a_CmdId, int a_MsgId) {
		// Finds the engine that sent the command that a server status refers to.
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isSyncCmd(a_CmdId, a_MsgId))
					return _syncEngines[i];
			}
		}
		return null;
	}

	/**
	 * Find the engine of a server database name
	 * 
	 * @param a_RemoteName
	 *            The server database name
	 * @return the associated engine if found
	 */
	private BSyncEngine findSyncEngine(String a_RemoteName) {
		// Case-insensitive match on the server database name; engines without a name are skipped.
		for (int i = 0; i < _syncEngines.length; i++) {
			String strRemoteName = _syncEngines[i].getServerDbName();
			if (strRemoteName == null)
				continue;
			if (strRemoteName.equalsIgnoreCase(a_RemoteName))
				return _syncEngines[i];
		}
		return null;
	}

	/**
	 * Indicates if a synchronisation is terminated for all databases to be
	 * synched
	 * 
	 * @return true if the synchronisation is terminated
	 */
	private boolean isTerminated() {
		// Decides whether sync() stops sending; during the first MD5 round it returns false so the
		// retry can happen.
		if (!_authenticated && _syncInfos.getApplicationConfig().AUTH_MD5
				&& mAuthRetry == 0)
			return false;
		if (_lastErrorCode != 0)
			return true;
		// Outside light mode startMessage() always queues one SyncHdr status, so only a second
		// status forces another message; in light mode any queued status does.
		if (!_light && _statusList.size() > 1)
			return false;
		if (_light && _statusList.size() > 0)
			return false;
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (!_syncEngines[i].isTerminated())
					return false;
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (!_getEngines[i].isTerminated())
					return false;
			}
		}
		return true;
	}

	/**
	 * Lighter method which avoids to check if _authenticated is false or not.
	 */
	private boolean isTerminatedEx() {
		// Same checks as isTerminated() without the MD5 retry case, using each engine's
		// isTerminatedEx(); status() uses it to ignore a 407 at the very end.
		if (_lastErrorCode != 0)
			return true;
		if (!_light && _statusList.size() > 1)
			return false;
		if (_light && _statusList.size() > 0)
			return false;
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (!_syncEngines[i].isTerminatedEx())
					return false;
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (!_getEngines[i].isTerminated())
					return false;
			}
		}
		return true;
	}

	/**
	 * Sets the sync start message
	 * 
	 * @throws IOException
	 */
	private void sendStartMessage() throws IOException {
		// Builds the SyncHdr; once authenticated in light mode it is reduced to a "1.2L" header
		// marked no-response.
		boolean noResponse = false;
		TSyncHeader start = new TSyncHeader();
		start.Source = new TSourceTarget();
		start.Source.LocUri = _syncInfos.getDeviceId();
		start.MsgId = _msgId;

		if (!_light) {
			start.VersionDtd = "1.2";
			start.VersionProto = "SyncML/1.2";
			// Only with a proxy does the session id vary between sessions.
			if (_syncInfos.isProxyUsed()) {
				start.SessionId = mSessionId;
			} else {
				start.SessionId = "1";
			}
			start.Target = new TSourceTarget();
			// Uses the current URL, which may carry a session id or a server-given response URI,
			// and falls back to the configured one.
			if (_serverUrl != null && _serverUrl.length() > 0)
				start.Target.LocUri = _serverUrl;
			else
				start.Target.LocUri = _syncInfos.getServerURL();
			if (!_authenticated)
				start.Target.LocName = _syncInfos.getXVoxKey();
			start.MaxMsgSize = _syncInfos.getMaxMsgSize();
		} else if (_authenticated) {
			noResponse = true;
			start.VersionDtd = "1.2L";
		}

		// Credentials and the target name are sent only until the server accepts authentication;
		// in light mode the full header is also sent then.
		if (!_authenticated) {
			if (_light) {
				start.VersionDtd = "1.2L";
				start.VersionProto = "SyncML/1.2";
				if (_syncInfos.isProxyUsed()) {
					start.SessionId = mSessionId;
				} else {
					start.SessionId = "1";
				}
				start.Target = new TSourceTarget();
				start.Target.LocUri = _syncInfos.getServerURL();
				start.Target.LocName = _syncInfos.getXVoxKey();
				start.MaxMsgSize = _syncInfos.getMaxMsgSize();
			}

			if (!_syncInfos.getApplicationConfig().AUTH_MD5) {
				authBasic(start);
			} else {
				authMd5(start);
			}
		}

		_writer.startMessage(start, noResponse);
	}

	/**
	 * Sets the BASIC authentication with sync message
	 * 
	 * @param a_Start
	 *            Sync message
	 */
	private void authBasic(TSyncHeader a_Start) {
		// Basic credential: for login "bob" and password "pw" the data is the Base64 of "bob:pw".
		StringBuilder stringBuffer = new StringBuilder(100);

		stringBuffer.append(_syncInfos.getUserInfos().getLogin());
		stringBuffer.append(":");
		stringBuffer.append(_syncInfos.getUserInfos().getPassword());

		a_Start.Credential = new TCredential();
		a_Start.Credential.Format = "b64";
		a_Start.Credential.Type = "syncml:auth-basic";
		a_Start.Credential.Data = new String(Base64.encodeBase64(stringBuffer.toString().getBytes()));
	}

	/**
	 * Sets the MD5 authentication with sync message
	 * 
	 * @param a_Start
	 *            Sync message
	 */
	private void authMd5(TSyncHeader a_Start) {
		// MD5 mode also sends the login as the source name; before a challenge arrives, an empty
		// nonce is used.
		a_Start.Source.LocName = _syncInfos.getUserInfos().getLogin();

		a_Start.Credential = new TCredential();
		a_Start.Credential.Format = "md5";
		a_Start.Credential.Type = "syncml:auth-md5";

		if (mNonce != null && mNonce.length() > 0) {
			a_Start.Credential.Data = BUtils.getMD5Key(_syncInfos
					.getUserInfos().getLogin(), _syncInfos.getUserInfos()
					.getPassword(), mNonce);
		} else {
			a_Start.Credential.Data = BUtils.getMD5Key(_syncInfos
					.getUserInfos().getLogin(), _syncInfos.getUserInfos()
					.getPassword(), "");
		}
	}

	/**
	 * Sets the sync end message
	 * 
	 * @param a_Final
	 *            Indicates to the server that there is no other command to
	 *            execute
	 * @throws IOException
	 */
	private void sendEndMessage(boolean a_Final) throws IOException {
		_writer.endMessage(a_Final);
	}

	/**
	 * Sets the results and its pending non processed get attached
	 * 
	 * @throws IOException
	 */
	private void sendResult() throws IOException {
		// Answers the server's device-info Get in the message after it was received: CmdRef and
		// MsgRef point at that Get, and there is one data store per sync engine.
		TResults result = new TResults();
		result.CmdId = getCmdId();
		result.CmdRef = _get.CmdId;
		result.MsgRef = _get.MsgId;
		result.EncodingType = _get.Type;
		result.Items = new TItem[1];
		result.Items[0] = new TItem();
		result.Items[0].Source = _get.Items[0].Target;
		result.Items[0].DevInf = new TDevInf();
		result.Items[0].DevInf.Model = DeviceFactory.getInstance()
				.getFullModelName();
		result.Items[0].DevInf.Hardware = DeviceFactory.getInstance()
				.getSoftwareVersion();
		result.Items[0].DevInf.Firmware = DeviceFactory.getInstance()
				.getSoftwareVersion();
		result.Items[0].DevInf.Software = _syncInfos.getApplicationConfig().VERSION;
		result.Items[0].DevInf.Manufacturer = DeviceFactory.getInstance()
				.getSoftwareManufacturer();
		result.Items[0].DevInf.OEM = DeviceFactory.getInstance().getOEM();
		result.Items[0].DevInf.Utc = true;
		result.Items[0].DevInf.DeviceId = _syncInfos.getDeviceId();
		result.Items[0].DevInf.DeviceType = "Phone";
		result.Items[0].DevInf.SupportLargeObjs = true;
		result.Items[0].DevInf.SupportNumberOfChanges = true;
		result.Items[0].DevInf.DataStores = new TDataStore[_syncEngines.length];

		result.NoResponse = true;
		for (int i = 0; i < _syncEngines.length; i++)
			result.Items[0].DevInf.DataStores[i] = _syncEngines[i]
					.getDataStore();
		// A writer parse error is only logged, and the pending Get is cleared either way.
		try {
			_writer.result(result);
		} catch (SyncParserException ex) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
		}
		_get = null;
	}

	/**
	 * Sets the deviceinf sync import and get export
	 * 
	 * @throws IOException
	 */
	private void sendAndGetDeviceInf() throws IOException {
		// Device info is put and requested only when it is allowed and engines exist; _devInfSent
		// is set either way, so sendAlerts() does not add it again.
		TGet get = new TGet();
		TPut put = new TPut();

		if (!_noDevInf && _syncEngines != null) {
			put.DevInf = new TDevInf();
			put.CmdId = getCmdId();
			put.Source = new TSourceTarget();
			put.Source.LocUri = "./devinf12";
			put.DevInf.Model = DeviceFactory.getInstance().getFullModelName();
			put.DevInf.Hardware = DeviceFactory.getInstance()
					.getSoftwareVersion();
			put.DevInf.Firmware = DeviceFactory.getInstance()
					.getSoftwareVersion();
			put.DevInf.Software = _syncInfos.getApplicationConfig().VERSION;
			put.DevInf.Manufacturer = DeviceFactory.getInstance()
					.getSoftwareManufacturer();
			put.DevInf.OEM = DeviceFactory.getInstance().getOEM();
			put.DevInf.Utc = true;
			put.DevInf.DeviceId = _syncInfos.getDeviceId();
			put.DevInf.DeviceType = "Phone";
			put.Type = "application/vnd.syncml-devinf+wbxml";

			put.DevInf.DataStores = new TDataStore[_syncEngines.length];
			put.DevInf.SupportLargeObjs = true;
			put.DevInf.SupportNumberOfChanges = true;
			for (int i = 0; i < _syncEngines.length; i++) {
				put.DevInf.DataStores[i] = _syncEngines[i].getDataStore();
			}
			_writer.put(put);

			get.CmdId = getCmdId();
			get.Type = "application/vnd.syncml-devinf+wbxml";
			get.Items = new TItem[1];
			get.Items[0] = new TItem();
			get.Items[0].Target = new TSourceTarget();
			get.Items[0].Target.LocUri = "./devinf12";
			_writer.get(get);
		}

		_devInfSent = true;
	}

	/**
	 * Sets the sync alert for the server
	 * 
	 * @throws IOException
	 */
	private void sendAlerts() throws IOException {
		// Builds every alert first so that failing engines can be removed and device info can be
		// written ahead of the alerts.
		boolean sendDevInf = false;
		int removeCount = 0;
		if (_syncEngines != null) {
			TAlert[] alerts = new TAlert[_syncEngines.length];
			int i;
			for (i = 0; i < _syncEngines.length; i++) {
				try {
					alerts[i] = _syncEngines[i].sendAlert();
					if (!_devInfSent && !sendDevInf
							&& _syncEngines[i].sendDevInf())
						sendDevInf = true;
				} catch (SyncException ex) {
					// An engine whose alert fails is marked 8201 and dropped; for example, three
					// engines with the second failing leave a two-element array.
					if (AppConfig.DEBUG)
						BSyncDBLogger.debug(ex);
					_syncEngines[i].setLastError(8201);
					_syncEngines[i] = null;
					removeCount++;
				}
			}
			if (removeCount > 0) {
				BSyncEngine[] syncEngines = new BSyncEngine[_syncEngines.length
						- removeCount];
				int j = 0;
				for (i = 0; i < _syncEngines.length; i++) {
					if (_syncEngines[i] != null)
						syncEngines[j++] = _syncEngines[i];
				}
				_syncEngines = syncEngines;
			}
			if (sendDevInf)
				sendAndGetDeviceInf();
			// Alerts of removed engines stay null in this array and are skipped.
			for (i = 0; i < alerts.length; i++) {
				if (alerts[i] != null)
					_writer.alert(alerts[i]);
			}
		}
	}

	/**
	 * Packages one get per sync.
	 * 
	 * @throws SyncException
	 * @throws IOException
	 */
	private void sendGets() throws SyncException, IOException {
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].sendCmd(_writer);
			}
		}
	}

	/**
	 * sync the synchronisation
	 * 
	 * @return true if the synchronisation has been terminated
	 * @throws SyncException
	 * @throws IOException
	 */
	private boolean sendSync() throws SyncException, IOException {
		// Adds items from each unfinished engine until one reports non-final (message full) or a
		// stop is requested; the return value becomes the message's Final flag.
		boolean syncFinal = true;
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_suspend || !syncFinal)
					break;
				if (_syncEngines[i].isTerminated())
					continue;
				if (_syncEngines[i].isSendingItems()) {
					syncFinal = _syncEngines[i].sendItems(_writer);
					// In sequential mode an engine that finished sending ends the round, so the
					// next engine starts in a later message.
					if (syncFinal && _syncInfos.isSequential())
						return syncFinal;
				} else if (_syncEngines[i].isSendingResults()) {
					syncFinal = _syncEngines[i].sendResults(_writer);
					if (syncFinal && _syncInfos.isSequential())
						return syncFinal;
				}

			}
		}

		return syncFinal;
	}

	/**
	 * Sets the sync status as asked by the server
	 * 
	 * @throws IOException
	 */
	private void sendStatus() throws IOException {
		// Each queued status gets a fresh command id in this message; one that the writer rejects
		// is logged and skipped.
		Iterator enumeration = _statusList.iterator();
		while (enumeration.hasNext()) {
			try {
				TStatus status = (TStatus) enumeration.next();
				status.CmdId = getCmdId();
				_writer.status(status);
			} catch (SyncParserException ex) {
				if (AppConfig.DEBUG)
					BSyncDBLogger.error(ex);
			}
		}
	}

	/**
	 * Sends the map commands of the engines
	 * 
	 * @throws IOException
	 */
	private void sendMap() throws IOException {
		// Only engines receiving items send maps; any map from a resumed session is written before
		// the current one.
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isReceivingItems()) {
					_syncEngines[i].sendMapResume(_writer);
					_syncEngines[i].sendMap(_writer);
				}
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].sendMap(_writer);
			}
		}
	}

	/**
	 * Sends suspend alert
	 * 
	 * @throws IOException
	 */
	private void sendSuspend() throws IOException {
		// Client suspend request; 224 is also the alert mode that alert() treats as a server
		// suspend.
		TAlert alert = new TAlert();
		alert.CmdId = getCmdId();
		alert.Source = new TSourceTarget();
		alert.Source.LocUri = _syncInfos.getDeviceId();
		alert.Target = new TSourceTarget();
		alert.Target.LocUri = _syncInfos.getServerURL();
		alert.SyncMode = 224;
		_writer.alert(alert);
	}

	/**
	 * Handles a sync command received from the server. Commands which cannot
	 * be handled get a 500 status.
	 * 
	 * @param a_Item
	 *            The item to list
	 * @throws IOException
	 */
	public void listSyncCmd(TSyncCmd a_Item) throws IOException {
		// Server item commands go to the engine of the current Sync; Cmd 4 and 8 return a stream
		// that the reader fills with the item data.
		boolean unknownCmd = false;

		if (_currentSyncEngine != null) {
			switch (a_Item.Cmd) {
			case 4:
			case 8:
				_reader.setOutputStream(_currentSyncEngine.listReplace(a_Item));
				break;

			case 3:
				_currentSyncEngine.listDeleted(a_Item);
				break;

			case 14:
				_currentSyncEngine.listMoved(a_Item);
				break;

			default:
				unknownCmd = true;
				break;
			}
		} else {
			unknownCmd = true;
		}

		// A command that cannot be handled still gets a status (500), so the server receives a
		// reply for every command.
		if (unknownCmd) {
			TStatus status = new TStatus();
			status.Cmd = a_Item.Cmd;
			if (a_Item.Items != null && a_Item.Items.length > 0) {
				if (a_Item.Items[0].Target != null)
					status.TargetRef = a_Item.Items[0].Target.LocUri;
				if (a_Item.Items[0].Source != null)
					status.SourceRef = a_Item.Items[0].Source.LocUri;
			}
			status.MsgRef = _msgId;
			status.CmdRef = a_Item.CmdId;
			status.RetCode = 500;
			_statusList.add(status);
		}
	}

	/**
	 * Event handler for the alert. Stops the sync on a suspend alert,
	 * otherwise queues a status for it.
	 * 
	 */
	public void alert(TAlert a_Param) {
		// Alert 224 from the server stops the session; any other alert is acknowledged with 200,
		// and a Meta size is forwarded as event 24.
		mSyncType = a_Param.SyncMode;
		if (a_Param.SyncMode == 224) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("BSyncManager alert, server ask to stop the sync");
			_serverSuspend = true;
			stop(true);
		} else {
			TStatus status = new TStatus();
			status.Cmd = 1;
			status.MsgRef = _msgId;
			status.CmdRef = a_Param.CmdId;
			status.RetCode = 200;
			if (a_Param.Items != null && a_Param.Items.length > 0) {
				status.TargetRef = a_Param.Items[0].Target.LocUri;
				status.SourceRef = a_Param.Items[0].Source.LocUri;
				if (a_Param.Items[0].Meta != null
						&& a_Param.Items[0].Meta.Size != null
						&& _syncEvent != null) {
					TSyncInf syncInf = new TSyncInf();
					syncInf.Size = Long.parseLong(a_Param.Items[0].Meta.Size);
					_syncEvent.event(24, 0, syncInf);
				}
			}
			_statusList.add(status);
		}
	}

	/**
	 * Event handler for the startSync
	 * 
	 * @param a_StartSync
	 *            Initial informations about the synchronisation
	 */
	public void startSync(TStartSync a_StartSync) {
		// The engine is chosen by the server's Source LocUri; an unknown database gets 12295 and a
		// null current engine, so its item commands are answered with 500.
		int retCode;

		_currentSyncEngine = findSyncEngine(a_StartSync.Source.LocUri);
		if (_currentSyncEngine == null)
			retCode = 12295;
		else {
			retCode = 200;
			_currentSyncEngine.startSync(a_StartSync);
		}

		if (!a_StartSync.NoResponse) {
			TStatus status = new TStatus();
			status.Cmd = 2;
			status.TargetRef = a_StartSync.Target.LocUri;
			status.SourceRef = a_StartSync.Source.LocUri;
			status.MsgRef = _msgId;
			status.CmdRef = a_StartSync.CmdId;
			status.RetCode = retCode;
			_statusList.add(status);
		}
	}

	/**
	 * Event handler for the endSync
	 */
	public void endSync() {
		_currentSyncEngine = null;
	}

	/**
	 * Get the result of 'X-UPDATE-APP' for a given status
	 * 
	 * @param a_Status
	 *            The TStatus object
	 * @return One of the NEW_VERSION_XXXX
	 */
	private int getNewVersion(TStatus a_Status) {
		// The first item whose Meta format is "x-update-app" and whose Type is "available" or
		// "critical" decides the result; anything else means no new version.
		if (a_Status.Items == null || a_Status.Items.length <= 0)
			return NEW_VERSION_NONE;

		for (int i = 0; i < a_Status.Items.length; i++) {
			if (a_Status.Items[i] != null
					&& a_Status.Items[i].Meta != null
					&& a_Status.Items[i].Meta.Format != null
					&& a_Status.Items[i].Meta.Format.equals("x-update-app")
					&& a_Status.Items[i].Meta.Type != null) {
				if (a_Status.Items[i].Meta.Type
						.equals("available"))
					return NEW_VERSION_AVAILABLE;

				if (a_Status.Items[i].Meta.Type
						.equals("critical"))
					return NEW_VERSION_CRITICAL;
			}
		}

		return NEW_VERSION_NONE;
	}

	/**
	 * Check if the authentication should be updated by looking at the result of
	 * login response message if the meta/type is token.
	 * 
	 * @param a_Status
	 *            The TStatus object
	 * @return true if and only if the token should be update
	 */
	private boolean mustUpdateToken(TStatus a_Status) {
		// True when any item's Meta type is "dalvato/auth-token".
		if (a_Status.Items == null || a_Status.Items.length <= 0)
			return false;

		for (int i = 0; i < a_Status.Items.length; i++) {
			if (a_Status.Items[i] != null
					&& a_Status.Items[i].Meta != null
					&& a_Status.Items[i].Meta.Type != null
					&& a_Status.Items[i].Meta.Type
							.equals("dalvato/auth-token")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get the auth token if the meta/type of login response is token.
	 * 
	 * @param a_Status
	 *            The TStatus object
	 * @return The auth token.
	 */
	private String getToken(TStatus a_Status) {
		// Decodes the first token item's data as UTF-8; it returns null when that item has no
		// data.
		if (a_Status.Items == null || a_Status.Items.length <= 0)
			return null;

		for (int i = 0; i < a_Status.Items.length; i++) {
			if (a_Status.Items[i] != null
					&& a_Status.Items[i].Meta != null
					&& a_Status.Items[i].Meta.Type != null
					&& a_Status.Items[i].Meta.Type
							.equals("dalvato/auth-token")) {
				if (a_Status.Items[i].Data != null) {
					try {
						return new String(a_Status.Items[i].Data, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						BSyncDBLogger.error(ex);
						return null;
					}
				} else {
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Event handler for the status
	 */
	public void status(TStatus a_Status) {
		// Routes server statuses: command statuses go to the engine that sent the command, and
		// SyncHdr statuses (Cmd 10) drive authentication and the session error code.
		BSyncEngine syncEngine;
		switch (a_Status.Cmd) {
		case 1:
			// Alert statuses fall through to the engine lookup below unless an error is already
			// recorded.
			if (_lastErrorCode != 0)
				return;

		case 2:
		case 3:
		case 4:
		case 5:
		case 9:
			syncEngine = findSyncEngine(a_Status.CmdRef, a_Status.MsgRef);
			if (syncEngine != null)
				syncEngine.status(a_Status);
			break;

		case 10: {
			if (!_authenticated
					&& (a_Status.RetCode == 212 || a_Status.RetCode == 217)) {
				int res = getNewVersion(a_Status);
				if (res == NEW_VERSION_CRITICAL) {
					_lastErrorCode = 8215;
					return;
				} else if (res == NEW_VERSION_AVAILABLE) {
					_syncEvent.event(22, -1,
							null);
				} else if (a_Status.RetCode == 217) {
					_syncEvent.event(23,
							-1, null);
				}

				if (mustUpdateToken(a_Status))
					_syncInfos.setAuthToken(getToken(a_Status));

				_authenticated = true;
				if (_syncEvent != null)
					_syncEvent.event(21,
							0, null);

			} else if (_authenticated
					&& a_Status.RetCode != 212
					&& a_Status.RetCode != 200) {
				// A 407 that arrives when nothing is left to do is ignored; any other failure
				// after authentication clears it and sets 8210 for 406, otherwise 8194.
				if (a_Status.RetCode == 407
						&& isTerminatedEx()) {
					if (AppConfig.DEBUG)
						BSyncDBLogger.debug("internal error: SyncHdr "
								+ "response code = " + a_Status.RetCode);
					return;
				}

				_authenticated = false;
				if (a_Status.RetCode == 406) {
					_lastErrorCode = 8210;
				} else {
					_lastErrorCode = 8194;
				}

				if (AppConfig.DEBUG)
					BSyncDBLogger.error("internal error: SyncHdr "
							+ "response code = " + a_Status.RetCode
							+ " (was authenticated)");
			} else if (a_Status.RetCode == 401) {
				// Only the first 401 in MD5 mode can be retried; the Base64 NextNonce is decoded
				// for authMd5(), and a decoding failure is only logged.
				if (mAuthRetry > 0 || !_syncInfos.getApplicationConfig().AUTH_MD5) {
					// too many authentications try
					_lastErrorCode = 8209;
				} else {
					// md5 authentication
					if (a_Status.Chal != null
							&& a_Status.Chal.NextNonce != null) {
						try {
							byte[] nonce = a_Status.Chal.NextNonce
									.getBytes("UTF-8");
							mNonce = new String(Base64.decodeBase64(nonce),
									"UTF-8");
							if (AppConfig.DEBUG)
								BSyncDBLogger.debug("auth status, nonce = "
										+ mNonce);
						} catch (Exception ex) {
							if (AppConfig.DEBUG)
								BSyncDBLogger.error(ex);
						}
					}
				}
			} else if (a_Status.RetCode == 406) {
				_lastErrorCode = 8210;
			} else if (a_Status.RetCode == 403) {
				_lastErrorCode = 8206;
			} else if (a_Status.RetCode == 405) {
				_lastErrorCode = 8223;
			} else if (a_Status.RetCode == 503) {
				_lastErrorCode = 8226;
			} else if (a_Status.RetCode == 601) {
				_lastErrorCode = 8220;
			} else if (a_Status.RetCode == 425) {
				_lastErrorCode = 8208;
			} else if (a_Status.RetCode == 602) {
				_lastErrorCode = 8221;
			} else if (a_Status.RetCode == 603) {
				_lastErrorCode = 8229;
			} else if (a_Status.RetCode == 504) {
				_lastErrorCode = 8231;
			} else if (a_Status.RetCode != 200
					&& a_Status.RetCode != 212) {
				_lastErrorCode = 8194;
				if (AppConfig.DEBUG)
					BSyncDBLogger.debug("internal error: SyncHdr "
							+ "response code = " + a_Status.RetCode);
			}
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Event handler for the startMessage
	 */
	public void startMessage(TSyncHeader a_Param) {
		// Light mode is dropped for the rest of the session as soon as the server answers with
		// another DTD version.
		if (_light && a_Param.VersionDtd != null
				&& !a_Param.VersionDtd.equals("1.2L")) {
			_light = false;
		}

		if (a_Param.ResponseUri != null && a_Param.ResponseUri.length() > 0) {
			if (_syncInfos.isProxyUsed()) {
				int i = a_Param.ResponseUri.indexOf("?");
				if (i != -1)
					_serverUrl = _syncInfos.getServerURL()
							+ a_Param.ResponseUri.substring(i);
			} else {
				_serverUrl = a_Param.ResponseUri;
			}

			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("startMessage: serverUrl = " + _serverUrl);
			if (a_Param.ResponseUri != null) {
				// Everything after ";jsessionid=" is stored; for example ".../s;jsessionid=A1"
				// saves "A1".
				int i = a_Param.ResponseUri.indexOf(JSESSIONID);
				if (i != -1) {
					String jsessionId = a_Param.ResponseUri.substring(i
							+ JSESSIONID.length());
					if (jsessionId != null && jsessionId.length() > 0)
						_syncInfos.setJSessionId(jsessionId);
				}
			}
		}

		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (!_syncEngines[i].isTerminated())
					_syncEngines[i].startMessage();
			}
		}

		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (!_getEngines[i].isTerminated())
					_getEngines[i].startMessage();
			}
		}

		// Outside light mode each server header gets a 200 status; this is the status that
		// isTerminated() allows without forcing another round.
		if (!_light) {
			TStatus status = new TStatus();
			status.Cmd = 10;
			status.MsgRef = _msgId;
			status.CmdRef = 0;
			status.RetCode = 200;
			if (a_Param.Target != null)
				status.TargetRef = a_Param.Target.LocUri;
			if (a_Param.Source != null)
				status.SourceRef = a_Param.Source.LocUri;
			_statusList.add(status);
		}
	}

	/**
	 * Event handler for the Map
	 */
	public void map(TMap a_Param) {
		// Map commands from the server are ignored
	}

	/**
	 * Event handler for the Put
	 */
	public void put(TPut a_Param) {
		// Copies the server's data store description to each engine whose server database name
		// equals a store's SourceRef; the first match wins.
		if (a_Param.DevInf != null && a_Param.DevInf.DataStores != null
				&& a_Param.DevInf.DataStores.length > 0) {
			for (int i = 0; i < _syncEngines.length; i++) {
				String serverDbName = _syncEngines[i].getServerDbName();
				if (serverDbName != null) {
					boolean found = false;
					for (int j = 0; !found
							&& j < a_Param.DevInf.DataStores.length; j++) {
						if (a_Param.DevInf.DataStores[j] != null
								&& serverDbName
										.equals(a_Param.DevInf.DataStores[j].SourceRef)) {
							_syncEngines[i]
									.setDataStore(a_Param.DevInf.DataStores[j]);
							found = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Event handler for the Get
	 */
	public void get(TGet a_Param) {
		// A device-info Get is kept for sendResult(); any other Get must target "db/id", for
		// example "contacts/42" gives database "contacts" and id "42".
		int retCode = 200;

		if (a_Param.Type != null
				&& a_Param.Type
						.equalsIgnoreCase("application/vnd.syncml-devinf+wbxml")) {

			_get = a_Param;
			_get.MsgId = _msgId;
		} else if (a_Param.Items[0].Target.LocUri != null) {
			int pos = a_Param.Items[0].Target.LocUri.lastIndexOf('/');
			if (pos != -1) {
				String dbName = a_Param.Items[0].Target.LocUri
						.substring(0, pos);
				String id = a_Param.Items[0].Target.LocUri.substring(pos + 1);
				BSyncEngine syncEngine = findSyncEngine(dbName);
				if (syncEngine != null)
					syncEngine.get(new TGetItem(
							a_Param.Items[0].Target.LocUri, _msgId, a_Param.CmdId,
							id));
				else
					retCode = 12295;
			} else
				retCode = 12295;

		} else {
			retCode = 12295;
		}

		// Unless NoResponse is set, a Get status is queued with 200 or 12295.
		if (!a_Param.NoResponse) {
			TStatus status = new TStatus();
			status.Cmd = 7;
			status.MsgRef = _msgId;
			status.CmdRef = a_Param.CmdId;
			status.RetCode = retCode;
			if (a_Param.Items[0].Target != null)
				status.TargetRef = a_Param.Items[0].Target.LocUri;
			_statusList.add(status);
		}
	}

	/**
	 * Find the pending command using the get cmd command and msg id
	 */
	private BCmdsEngine findGetEngine(int a_CmdId, int a_MsgId) {
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (_getEngines[i].isSyncCmd(a_CmdId, a_MsgId))
					return _getEngines[i];
			}
		}
		return null;
	}

	/**
	 * Event handler for the results @throws IOException
	 */
	public void results(TResults a_Param) throws IOException {
		// Results for a pending command engine are streamed to it; otherwise they are treated as
		// device info and update the engines' data stores.
		BCmdsEngine getEngine = findGetEngine(a_Param.CmdRef, a_Param.MsgRef);
		if (a_Param != null && a_Param.Items != null
				&& a_Param.Items.length > 0) {
			if (getEngine == null) {
				for (int i = 0; i < a_Param.Items.length; i++) {
					if (a_Param.Items[i] == null
							|| a_Param.Items[i].DevInf == null
							|| a_Param.Items[i].DevInf.DataStores == null
							|| a_Param.Items[i].DevInf.DataStores.length <= 0)
						continue;
					for (int k = 0; k < _syncEngines.length; k++) {
						String serverDbName = _syncEngines[k]
								.getServerDbName();
						if (serverDbName != null) {
							boolean found = false;
							for (int j = 0; !found
									&& j < a_Param.Items[i].DevInf.DataStores.length; j++) {
								if (a_Param.Items[i].DevInf.DataStores[j] != null
										&& serverDbName
												.equals(a_Param.Items[i].DevInf.DataStores[j].SourceRef)) {
									_syncEngines[k]
											.setDataStore(a_Param.Items[i].DevInf.DataStores[j]);
									found = true;
								}
							}
						}
					}
					// Only the first item that carries data stores is applied.
					break;
				}
				if (!a_Param.NoResponse) {
					TStatus status = new TStatus();
					status.Cmd = 9;
					status.MsgRef = _msgId;
					status.CmdRef = a_Param.CmdId;
					status.RetCode = 200;
					if (a_Param.Items[0].Target != null)
						status.TargetRef = a_Param.Items[0].Target.LocUri;
					if (a_Param.Items[0].Source != null)
						status.SourceRef = a_Param.Items[0].Source.LocUri;
					_statusList.add(status);
				}
			} else {
				_reader.setOutputStream(getEngine.results(a_Param));
			}
		}
	}

	/**
	 * Event handler for the endMessage
	 */
	public void endMessage(boolean a_Final) {
		// When the server message is not final, an engine is told it is final if the next engine
		// has already received its Sync, since the server has moved on to that one.
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isTerminated())
					continue;
				boolean engineFinal = a_Final;
				boolean otherEngine = false;
				if (!a_Final && i + 1 < _syncEngines.length) {
					otherEngine = _syncEngines[i + 1].hasReceiveStartSync();
					engineFinal = otherEngine;
				}
				// A true result from the last engine clears the client suspend flag.
				if (_syncEngines[i].endMessage(engineFinal, otherEngine,
						_suspendAlertSent) && i + 1 >= _syncEngines.length)
					_suspend = false;
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (!_getEngines[i].isTerminated())
					_getEngines[i].endMessage(a_Final);
			}
		}
		// The server's final flag is taken only when our last message was final or the server's
		// is, so a non-final server reply during our own multi-message send is not recorded.
		if (_syncFinal || a_Final)
			_syncServerFinal = a_Final;
	}

	/**
	 * Get the synchronisation informations
	 * 
	 * @return The object
	 */
	public BSyncInfos getSyncInfos() {
		return _syncInfos;
	}

	/**
	 * Get current database IDs
	 * 
	 * @return An array of database IDs for the current synchronisation
	 */
	public int[] getDbIds() {
		// Returns null without engines; a null entry would leave 0 at its index.
		int[] dbIds = null;
		int i;
		if (_syncEngines != null) {
			dbIds = new int[_syncEngines.length];
			for (i = 0; i < _syncEngines.length; i++)
				if (_syncEngines[i] != null)
					dbIds[i] = _syncEngines[i].getDataBaseParameters().DbId;
		}
		return dbIds;
	}

	/**
	 * Indicates if the current synchronisation is using SyncMLLight protocol
	 * 
	 * @return true if the current synchronisation is using SyncMLLight protocol
	 */
	public boolean isSyncMLLight() {
		return _light;
	}

	/**
	 * Stops the synchronisation
	 * 
	 * @param a_Error
	 *            The error code to return at the end of the
	 *            synchronisation
	 */
	public void stopSync(int a_Error) {
		// Any nonzero code makes isTerminated() true, so sync() stops after the current reply.
		_lastErrorCode = a_Error;
	}

	// For Smapi - Auth Calls
	public void smapiFirstCallAuth(boolean auth, Event requestEvent) {
		// Logs the trace event while mAuthCounter is zero, using the round-trip time, response
		// code and headers of the last request and "slow" or "fast" from the last alert mode; the
		// first authenticated call increments the counter and removes the trace headers from later
		// requests.
		if (AppConfig.ENABLE_SMAPI) {
			try {
				if (AppConfig.DEBUG)
					BSyncDBLogger.debug("smapiFirstCallAuth mAuthCounter : "
							+ mAuthCounter + "auth  :" + auth);
				if (mAuthCounter == 0) {

					SmapiLog.createRequestEvent(
							null,
							requestEvent,
							"SyncFirstAuthRequest",
							"",
							false,
							-1,
							-1,
							"",
							_syncInfos.getHttpParams().getRoundTripTime(),
							_syncInfos.getHttpParams().getResponseCode(),
							_syncInfos.getHttpParams().getHeaders(),
							_syncInfos.getHttpParams().getResponseHeaders(),
							null,
							PARSERENUM.SyncMode.isSlowMode(mSyncType) ? "slow"
									: "fast");
					if (auth) {
						mAuthCounter++;
						_syncInfos.getHttpParams().getHeaders()
								.remove(PARAM_SMAPI_TRACE_TRANSACTION_ID);
						_syncInfos.getHttpParams().getHeaders()
								.remove(PARAM_SMAPI_TRACE_SOURCE_VERSION);
						_syncInfos.getHttpParams().getHeaders()
								.remove(PARAM_SMAPI_TRACE_SUBJECT_REGION);
						_syncInfos.getHttpParams().getHeaders()
								.remove(PARAM_SMAPI_SUBJECT_ID);
						_syncInfos.getHttpParams().getHeaders()
								.remove(PARAM_SMAPI_TRACE_SOURCE);
					}
				}
			} catch (Exception ex) {
				if (AppConfig.DEBUG)
					Log.e("SMAPI", ex.getMessage());
			}
		}
	}

}
