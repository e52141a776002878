package com.dalvato.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.tools.IoUtils;
import com.dalvato.utils.BCompress;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public abstract class BAbstractHttpConnection {
    private static final String TAG = "BAbstractHttpConnection - ";

    protected static final int NUMBER_OF_RETRIES = 1;
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    protected static final String DEFAULT_USER_AGENT = "";
    protected static final String DEFAULT_CONTENT_TYPE = "application/vnd.syncml+wbxml";

    /** Minimum size to GZIP a POST (unit byte) */
    protected static final long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;
    protected static final String ENCODING_GZIP = "gzip";
    protected long _nUncompressPostLen = -1;

    protected static final String HTTP_HEADER_FIELD_USER_AGENT = "user-agent";
    protected static final String HTTP_HEADER_FIELD_CONTENT_TYPE = "Content-Type";
    protected static final String HTTP_HEADER_FIELD_CONTENT_ENCODING = "Content-Encoding";
    protected static final String HTTP_HEADER_FIELD_ACCEPT_ENCODING = "Accept-Encoding";
    protected static final String HTTP_HEADER_FIELD_X_VOX_COMPRESSED_LEN = "x-vox-compressed-len";
    protected static final String HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH = "x-vox-content-length";

    protected static int _msgId;
    protected ITransportParams _httpParams;
    protected String _syncType;

    /** Used to prevent the execution of the thread if it is stopped */
    protected boolean _stop;

    protected String _contentType;

    protected int _sizeSent;
    protected int _sizeReceived;

    protected boolean _resume;

    protected Context _context;

    protected BAbstractHttpConnection(Context aContext, ITransportParams a_HttpParams) {
        _httpParams = a_HttpParams;
        _sizeSent = 0;
        _sizeReceived = 0;
        _context = aContext;
        if (_httpParams == null) {
            _httpParams = BTransportParamsFactory.create();
        }

    }

    protected Context getContext() {
        return _context;
    }

    /** Initialize the connection. Should be called before current connection is used */
    public void initConnection() {

    }

    public void setHttpParms(ITransportParams a_Params) {
        _httpParams = a_Params;
    }

    // Access to methods.
    /** @return the number of received bytes */
    public int getSizeReceived() {
        return _sizeReceived;
    }

    /** @return the number of transmitted bytes */
    public int getSizeSent() {
        return _sizeSent;
    }

    /** Sets the sync type */
    public void setSyncType(String a_SyncType) {
        _syncType = a_SyncType;
    }

    public void setResume(boolean a_Resume) {
        _resume = a_Resume;
    }

    /** stop current connection and cancel all pending requests */
    public void stop() {
        closeHttpConnection();
        _stop = true;
    }

    protected int getRetryDelay() {

        return 0;
    }

    protected int getAdaptativeDelay() {

        return -1;
    }

    protected void onRequestSuccess() {
    }

    /**
     * @return the socket timeout of the transport parameters, or the default one if there are none
     */
    protected Integer getSocketTimeout() {
        int timeout = _httpParams != null ? _httpParams.getSocketTimeout() : SOCKET_TIMEOUT;
        return new Integer(timeout);
    }

    protected boolean isProxyManagementEnabled() {
        return _httpParams != null && _httpParams.isProxyManagementEnabled();
    }

    // Mothods for protocol independance.
    /**
     * Add an HTTP header field and its value to the current request
     * 
     * @param a_FieldLabel name of the HTTP field
     * @param a_FieldValue value of the HTTP field
     */
    protected abstract void addHTTPHeaderField(String a_FieldLabel, String a_FieldValue);

    /**
     * close the http connection
     */
    protected abstract void closeHttpConnection();

    /**
     * Return the data buffer to be read. this buffer will contain the http response body
     * 
     * @param a_bNoError if true, returned buffer must be writtable, otherwise, read only buffer is required
     * @return the buffer of data to be read
     */
    protected abstract byte[] getReadableBuffer(boolean a_bNoError);

    /**
     * Return the result of the http request
     * 
     * @return the response body
     */
    public abstract byte[] getResult();

    /**
     * Log packet
     * 
     * @param aBytesRead size read received
     * @param aData Data received
     */
    protected abstract void logPacket(int aBytesRead, byte[] aData);

    /**
     * Send an http request
     * 
     * @param a_Url url where to send the data
     * @param a_Data data to be sent
     * @return http response code
     * @throws IOException generic connection exception
     * @throws BHttpException exception specific to the http transport layer
     */
    protected abstract int send(String a_Url, byte[] a_Data) throws IOException, BHttpException;

    /**
     * Set the data buffer to be read. this buffer will contain the http response body
     * 
     * @param a_bNoError if true, returned buffer must be writtable, otherwise, read only buffer is required
     * @param aData data buffer to set
     */
    protected abstract void setWritableBuffer(boolean a_bNoError, byte[] aData);

    /**
     * Accessor to the client responsible for managing http sessions
     * 
     * @return http client
     */
    protected abstract Object getClient();

    /**
     * Setup the HTTP header for the request to be sent
     * 
     * @param a_ContentLength byte size of the request body to send
     */
    protected void setHTTPHeaderFields(int a_ContentLength) {
        String contentType = DEFAULT_CONTENT_TYPE;

        // _nUncompressPostLen is above 0 only after sendRequest replaced the body with a smaller
        // gzip version; a_ContentLength is then the compressed size.
        if (_nUncompressPostLen > 0) {
            addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_COMPRESSED_LEN, Integer.toString(a_ContentLength));
            addHTTPHeaderField(HTTP_HEADER_FIELD_CONTENT_ENCODING, ENCODING_GZIP);
            // Compressed: x-vox-compressed-len carries the sent size and x-vox-content-length the
            // original size, e.g. 400 and 1000.
            addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH, Long.toString(_nUncompressPostLen));
        } else {
            addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH, Integer.toString(a_ContentLength));
        }

        if (_httpParams != null) {
            // User-agent
            String temp = _httpParams.getUserAgent();
            if (temp != null) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug("setHTTPHeaderFields: User-Agent: " + temp);
                }
                addHTTPHeaderField(HTTP_HEADER_FIELD_USER_AGENT, temp);
            }

            // Cookies
            if (_httpParams.areCookiesEnabled()) {
                // Cookies and authentication are applied to the client object itself, so getClient
                // must already be valid when headers are built.
                _httpParams.setCookies(_context, getClient());
            }

            // Authentication
            _httpParams.setupAuthentication(_context, getClient());

            // Additionnal headers
            Map httpHeaders = _httpParams.getHeaders();
            if (httpHeaders != null && httpHeaders.size() > 0) {
                Iterator entriesMap = httpHeaders.entrySet().iterator();
                Map.Entry entryMap;
                while (entriesMap.hasNext()) {
                    entryMap = (Map.Entry) entriesMap.next();
                    String key = (String) entryMap.getKey();

                    final String value = (String) entryMap.getValue();

                    // A header mapped to null is skipped rather than sent with an empty value.
                    if (value != null) {
                        if (AppConfig.DEBUG) {
                            BSyncDBLogger.debug("setHTTPHeaderFields: HTTP Header Field: " + key + "=" + value);
                        }
                        addHTTPHeaderField(key, value);
                    } else {
                        if (AppConfig.DEBUG) {
                            BSyncDBLogger.debug("setHTTPHeaderFields: "
                                    + "HTTP Header Field cancelled as key " + key + " is set to null");
                        }
                    }
                }
            }

            // Content-type
            if (_httpParams.getContentType() != null) {
                contentType = _httpParams.getContentType();
            }
        }

        if (!TextUtils.isEmpty(contentType)) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("setHTTPHeaderFields: Content-Type: " + contentType);
            }
            addHTTPHeaderField(HTTP_HEADER_FIELD_CONTENT_TYPE, contentType);
        }

        // Unlike the block above, this dereferences _httpParams without a null check.
        if (_httpParams.isCompressionEnabled()) {
            addHTTPHeaderField(HTTP_HEADER_FIELD_ACCEPT_ENCODING, ENCODING_GZIP);
        }
    }

    /**
     * Construct the next url to be called depending on the retry index in the case of url list Parameters update
     * 
     * @param a_Url current url
     * @param a_RetryIndex the current retry index to build the next url
     * @return next url to send data, according to the current one
     */
    protected String getNextUrl(String a_Url, int a_RetryIndex) {

        return a_Url;
    }

    /**
     * send an http request
     * 
     * @param a_Url url to send data to
     * @param a_Data data to send
     * @return http resonse code
     * @throws IOException in case the transport layer failed to send data to the connection layer
     * @throws BHttpException in case the transport layer received an http response but failed to process it
     */
    public int sendRequest(String a_Url, byte[] a_Data) throws IOException, BHttpException {
        // cpt counts failed attempts that used up a retry; exception types 25 and 26 loop again
        // without raising it when the parameters allow.
        int cpt = 0;
        int httpStatus = 0;

        // Reset on every call so a gzip flag from an earlier request never leaks into the headers
        // of this one.
        _nUncompressPostLen = -1;

        // Compress the data to send if it is worth it
        if (_httpParams.isCompressionEnabled() && a_Data != null && a_Data.length > DEFAULT_SYNC_MIN_GZIP_BYTES) {
            byte[] data = BCompress.gzip(a_Data);

            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("sendRequest: gzip POST "
                        + (data == null ? "null" : a_Data.length + " --> " + data.length));
            }

            // The gzip result is kept only if it is strictly smaller, e.g. 1000 bytes giving 400
            // is used, while 300 giving 310 keeps the original body.
            if (data != null && data.length < a_Data.length) {
                _nUncompressPostLen = a_Data.length;
                a_Data = data;
            }
        }

        // Incremented once per call, not once per attempt, so all retries of one request share the
        // same message id.
        _msgId++;

        // Stopping only prevents another attempt; when _stop is set before a send, the loop exits
        // and 0 is returned instead of a status.
        while (!_stop) {
            String url = getNextUrl(a_Url, cpt);
            if (DeviceFactory.getInstance() != null) {
                url = DeviceFactory.getInstance().addUrlParameters(url, _httpParams);
            }
            if (_httpParams != null) {
                // Receives the base URL, not the one with per-attempt or device parameters added.
                _httpParams.setupRequest(_context, a_Url);
            }

            try {
                httpStatus = send(url, a_Data);

                return httpStatus;
            } catch (HttpRedirectException ex) {
                // Redirects are rethrown before the generic BHttpException handler, so they are
                // never retried.
                throw ex;
            } catch (BHttpException ex) {
                // For these exception types, the transport parameters decide whether to retry
                if ((ex.getExceptionType() == 25)
                        || (ex.getExceptionType() == 26)) {
                    // Types 25 and 26 neither count against the retry limit nor wait, so the
                    // parameters alone bound how often this repeats.
                    if (_httpParams != null && _httpParams.allowRetryNow(getContext(), getClient())) {
                        continue;
                    } else {
                        throw ex;
                    }
                }

                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error("redo = " + (cpt + 1));
                }

                cpt++;

                // Send at least one time, recheck in case '_httpParams' has changed
                if (_httpParams == null) {
                    // With a limit of N retries, the request goes out at most N+1 times, e.g. 0
                    // retries means a single attempt; type 23 always fails at once.
                    if (cpt > NUMBER_OF_RETRIES || ex.getExceptionType() == 23) {
                        throw ex;
                    }

                } else {
                    if (cpt > _httpParams.getConnectionRetries()
                            || ex.getExceptionType() == 23) {
                        throw ex;
                    }
                }

                // Wait before retrying the connection.
                try {
                    // The delay here is 0 in this class, so retries follow immediately unless a
                    // subclass overrides getRetryDelay.
                    Thread.sleep(getRetryDelay());
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.error(e);
                    }
                }
            } catch (IOException ex) {
                // Plain I/O errors are never retried here; only BHttpException takes the retry
                // path.
                throw ex;
            }
        }

        return 0;

    }

    /**
     * Uncompress response data.
     * 
     * @param is Response data to uncompress.
     * @param a_encoding HTTP header "content-encoding" or null.
     * @return The response data uncompressed
     * @throws IOException
     */
    public InputStream uncompressResponseIfNeeded(InputStream is, String a_encoding) throws IOException {
        if (is != null) {

            // Any encoding that contains "gzip" as a substring is treated as gzip.
            if ((a_encoding != null) && (-1 != a_encoding.indexOf(ENCODING_GZIP))) {
                is = BCompress.gunzip(is);

            } else if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("uncompressResponse: response not in GZIP - " + (a_encoding == null ? "empty" : a_encoding));
            }

        } else {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("uncompressResponse: no input stream.");
            }
        }

        return is;
    }
    
    /**
     * Read response data.
     * 
     * @param is Response input stream.
     * @param a_lenAdvice Length value from the underlying protocol.
     * @param a_lenHeader Header referencing the message data length or null.
     * @param a_encoding Header referencing the data encoding format or null.
     * @param a_bNoError selects the buffer to use and enables the empty response check
     * @return The number of bytes read.
     * @throws IOException
     * @throws BHttpException
     */
    protected int readResponse(InputStream is, int a_lenAdvice, String a_lenHeader, String a_encoding, boolean a_bNoError) throws IOException,
    BHttpException {
        // When this buffer is non-null, the response is read into it in place and truncated to its
        // length; when null, a new array is built.
        byte[] buffer = getReadableBuffer(a_bNoError);
        int nbBytesReceived = 0;
        int dataSize = 0;
        
        try {
            InputStream rawInput = uncompressResponseIfNeeded(is, a_encoding);

            // -1 means the protocol gave no length; then the length header is used only for an
            // uncompressed stream, since it would describe compressed bytes.
            dataSize = a_lenAdvice;

            if (dataSize == -1) {

                // The input stream has not been uncompressed, take the header value.
                if (rawInput == is && !TextUtils.isEmpty(a_lenHeader)) {
                    dataSize = Integer.parseInt(a_lenHeader);
                }
            }

            is = rawInput;

            if (dataSize > 0 || buffer != null) {

                if (buffer == null) {
                    // Grow the buffer with the data actually received instead of the announced length
                    ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
                    // Chunks are at most 8 KB, so a large announced length does not allocate the
                    // whole size up front.
                    byte[] chunk = new byte[Math.min(dataSize, 8192)];
                    int nbReceived = 0;

                    // Ends at the announced size or end of stream, so a short stream yields fewer
                    // bytes than dataSize.
                    while (nbBytesReceived < dataSize && nbReceived != -1) {

                        nbReceived = is.read(chunk, 0, Math.min(chunk.length, dataSize - nbBytesReceived));

                        if (nbReceived > 0) {
                            byte_out.write(chunk, 0, nbReceived);
                            nbBytesReceived += nbReceived;
                        }

                    }

                    buffer = byte_out.toByteArray();
                } else {

                    // Data beyond the buffer is left unread rather than overflowing.
                    if (dataSize > buffer.length) {
                        Log.e("SYNCBACKUP_SRV", TAG + "BHttpConnection.send(): size received greater than max expected (" + dataSize + ", "
                                + buffer.length + ")");
                        dataSize = buffer.length;
                    } else if (dataSize == -1) {
                        dataSize = buffer.length;
                    }

                    int nbReceived = 0;

                    while (nbBytesReceived < dataSize && nbReceived != -1) {

                        nbReceived = is.read(buffer, nbBytesReceived, dataSize - nbBytesReceived);

                        if (nbReceived > 0) {
                            nbBytesReceived += nbReceived;
                        }

                    }
                }
                _sizeReceived += nbBytesReceived;
            } else {

                // Neither a length nor a buffer is known: the whole stream is read until end.
                if (is != null) {
                    ByteArrayOutputStream byte_out = new ByteArrayOutputStream();

                    IoUtils.copy(is, byte_out);

                    buffer = byte_out.toByteArray();

                    nbBytesReceived = dataSize = buffer.length;
                }

                if (dataSize <= 0) {
                    if (AppConfig.DEBUG) {
                        Log.d("SYNCBACKUP_SRV", BAbstractHttpConnection.TAG + "We receive no data");
                    }

                    // An empty body is an error only for the a_bNoError path and only if the
                    // parameters do not allow empty responses.
                    if (a_bNoError && !_httpParams.allowsEmptyResponse()) {
                        throw new BHttpException(16, "No data");
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("SYNCBACKUP_SRV", BAbstractHttpConnection.TAG + "BHttpConnection.send(): uncaught exception", ex);
            // On the error path the caller reports the HTTP status whatever the body read gave.
            if (a_bNoError) {
                if (ex instanceof IOException) {
                    throw (IOException) ex;
                }
                if (ex instanceof BHttpException) {
                    throw (BHttpException) ex;
                }
                throw new IOException(ex.toString());
            }

        } finally {

            if (AppConfig.DEBUG) {
                Log.d("SYNCBACKUP_SRV", BAbstractHttpConnection.TAG + "BHttpConnection.send(): size received = " + dataSize + ", bytesRead = "
                        + nbBytesReceived);
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.e("SYNCBACKUP_SRV", BAbstractHttpConnection.TAG + "IOException on inputStream.close().", ex);
                }
            }
        }

        // If no stream and no buffer were available, buffer is still null here and an empty
        // string is printed.
        String printedData = buffer == null ? "" : new String(buffer);
        if (AppConfig.DEBUG) {
            Log.i("SYNCBACKUP_SRV", BAbstractHttpConnection.TAG + "buffer data = " + printedData);
        }

        setWritableBuffer(a_bNoError, buffer);

        // Log response packet
        if (AppConfig.LOG_HTTP_PACKETS && nbBytesReceived > 0) {
            logPacket(nbBytesReceived, buffer);
        }

        return nbBytesReceived;
    }
}
