package com.dalvato.sync.client.engine.parser;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * WBXML construction
 */
public class WbXmlWriter {
	
	/**
	 * Working buffer size
	 */
	protected final static int MAX_BUFFER_SIZE = 2048;
	
	/**
	 * Output stream to store WBXML
	 */
	protected OutputStream _output;
	
	/**
	 * Previous working tag extension type
	 */
	protected int _oldExtension = -1;
	
	/**
	 * Previous root tag extension
	 */
	protected int _oldRootExtension = -1;
	
	/**
	 * Root tag extension
	 */
	protected int _rootExtension;
	
	/**
	 * Current working extension tag
	 */
	protected int _currentExtension = 0;
	
	/**
	 * Total size of the written data
	 */
	protected int _size = 0;
	
	/**
	 * Default constructor
	 */
	public WbXmlWriter() {}
	
	/**
	 * Constructor
	 * @param a_Size Initial size of underlying byte arrays
	 */
	public WbXmlWriter(int a_Size) {
		// The no-argument constructor leaves the output null; only this one gives getData() a byte
		// buffer to read back.
		this();
		_output = new ByteArrayOutputStream(a_Size);
	}
	
	/**
	 * Sets output and resets the extension state and the written size
	 */
	public void setOutput(OutputStream a_Output) {
		_oldExtension = _oldRootExtension = -1;
		_output = null;
		_output = a_Output;
		_currentExtension = 0;
		_size = 0;
	}
	
	/**
	 * Gets the content of the current output stream
	 * @return The data
	 */
	public byte[] getData() {
		// Only works when the output is a ByteArrayOutputStream; the buffer is emptied after
		// copying, so each call returns only what was written since the last one.
		byte[] data = ((ByteArrayOutputStream)_output).toByteArray();
		((ByteArrayOutputStream)_output).reset();
		_size = 0;
		return data;
	}
	
	/**
	 * Gets the size of the compressed data already written
	 * @return The complete size of the data (header + data) already written...
	 */
	public int size() {
		return _size;
	}
	
	/**
	 * Starts a new document and its header
	 * @param a_Ext
	 * @param a_PublicIdentifier
	 * @param a_Optimize
	 */
	public void startDocument(int a_Ext, int a_PublicIdentifier, boolean a_Optimize) {
		// The previous extensions are kept so endDocument() can restore them, which allows one
		// nested document at a time.
		_oldExtension = _currentExtension;
		_oldRootExtension = _rootExtension;
		_rootExtension = a_Ext;
		_currentExtension = a_Ext;

		// Optimized mode writes the public identifier as a number; otherwise the identifier string
		// goes into the string table.
		String identifier = a_Optimize ? null : SYNCMLENUM.SyncMLParam.getStringIdentifier(a_PublicIdentifier);

		try {
			// Header
			write(0x01+0x01); // WBXML version
			// When a string identifier is used, the public id is written as 0 followed by index 0
			// into the string table.
			if(identifier == null)
				writeInteger(a_PublicIdentifier);
			else {
				writeInteger(0);
				writeInteger(0);
			}
			// 106 is the IANA MIBenum for UTF-8.
			writeInteger(106); // UTF-8 charset
			// String Table
			if(identifier == null)
				writeInteger(0);
			else {
				// The length is the character count, which equals the byte count only for
				// single-byte text such as ASCII; the string ends with its terminator.
				writeInteger(identifier.length() + 1);
				write(identifier.getBytes());
				write(0x00);
			}
		} catch (IOException ex) {
			// Write failures are only logged, so a broken header is not reported to the caller.
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
	}
	
	/**
	 * Ends the current document
	 */
	public void endDocument() {
		_rootExtension = _oldRootExtension;
		_currentExtension = _oldExtension;
	}
	
	/**
	 * Every write goes through these helpers so that _size stays equal to the bytes sent to the
	 * output.
	 */
	private void write(int a_Byte) throws IOException {
		_output.write(a_Byte);
		_size++;
	}
	
	private void write(byte[] a_Bytes) throws IOException {
		_output.write(a_Bytes);
		_size += a_Bytes.length;
	}
	
	private void write(byte[] a_Bytes, int a_Count) throws IOException {
		_output.write(a_Bytes, 0, a_Count);
		_size += a_Count;
	}
	
	private void write(byte[] a_Bytes, int a_Offset, int a_Count) throws IOException {
		_output.write(a_Bytes, a_Offset, a_Count);
		_size += a_Count;
	}
	
	/**
	 * Starts a new start element
	 * @param a_Ext Extension of the tag
	 * @param a_rootExt Extension to put on the root level (if it's changed)
	 * @param a_Id Id of the tag
	 */
	public void startElement(int a_Ext, boolean a_rootExt, int a_Id) {
		// A code page switch (0x00 then the page) is written only when the page differs from the
		// current one, so repeated tags in one page cost one byte each.
		int id = SYNCMLENUM.TagTable.getWbxmlId(a_Ext, a_Id);
		try {
			if(a_rootExt && _currentExtension != a_Ext) {
				_currentExtension = a_Ext;
				write(0x00);
				write(a_Ext);
			}
			// Bit 0x40 marks the tag as having content, which must later be closed by
			// endElement().
			write(id | 0x40);
		} catch (IOException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
	}

	/**
	 * Ends the start element
	 * @param a_Ext
	 * @param a_Id
	 */
	public void endElement(int a_Ext, int a_Id) {
		try {
			// 0x01 is the WBXML END token; the arguments are not used, so closing is purely by
			// nesting order.
			write(0x01);
		} catch (IOException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
	}
	
	/**
	 * Starts and ends an element
	 * @param a_Ext
	 * @param a_rootExt
	 * @param a_Id
	 */
	public void element(int a_Ext, boolean a_rootExt, int a_Id) {
		int id = SYNCMLENUM.TagTable.getWbxmlId(a_Ext, a_Id);
		try {
			if(a_rootExt && _currentExtension != a_Ext) {
				_currentExtension = a_Ext;
				write(0x00);
				write(a_Ext);
			}
			// Without the 0x40 content bit this is an empty tag and needs no END token.
			write(id);
		} catch (IOException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
	}
	
	/**
	 * Writes a data
	 * @param a_Data Data to write
	 * @throws IOException
	 */
	public void dataElement(String a_Data) throws IOException {
		// Inline string: 0x03, UTF-8 bytes, then a 0x00 terminator, so the data itself must not
		// contain a zero byte.
		write(0x03);
		try {
			write(a_Data.getBytes("UTF-8"));
		} catch (IOException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
		write(0x00);
	}
	
	/**
	 * Writes a dataElement based on the array length
	 * @param a_Data Data to write
	 * @throws IOException
	 */
	public void dataElement(byte[] a_Data) throws IOException {
		// 0xc3 is OPAQUE: a multi-byte length followed by exactly that many raw bytes.
		write(0xc3);
		writeInteger(a_Data.length);
		write(a_Data);
	}
	
	private void write(InputStream a_InputStream, int a_InputSize) throws IOException {
		int size = 0;
		int packets = 0;
		int last = 0;
		// Input is copied in 2048-byte chunks; for example 5000 bytes gives 2 full packets and a
		// last packet of 904.
		if(a_InputSize > MAX_BUFFER_SIZE) {
			size = MAX_BUFFER_SIZE;
			packets = a_InputSize / MAX_BUFFER_SIZE;
			last = a_InputSize - packets * MAX_BUFFER_SIZE;
		} else {
			size = a_InputSize;
			packets = 1;
		}
		// Writing packets first
		byte[] buffer = new byte[size];
		for(int i = 0; i < packets; i++) {
			// Each packet is read until the buffer is full or the stream ends, and only the bytes
			// read are written.
			write(buffer, readFully(a_InputStream, buffer, size));
		}
		// Writing last packet
		if(last > 0) {
			write(buffer, readFully(a_InputStream, buffer, last));
		}
	}
	
	private int readFully(InputStream a_InputStream, byte[] a_Buffer, int a_Count) throws IOException {
		int total = 0;
		while(total < a_Count) {
			int read = a_InputStream.read(a_Buffer, total, a_Count - total);
			if(read < 0)
				break;
			total += read;
		}
		return total;
	}
	
	/**
	 * Writes a dataElement based on a stream size
	 * @param a_Size The ammount of bytes announced in the header
	 * @param a_InputStream Stream to read data from
	 * @param a_InputSize The ammount of bytes to read from the stream
	 * @throws IOException
	 */
	public void dataElement(int a_Size, InputStream a_InputStream, int a_InputSize) throws IOException {
		// The announced size may exceed the bytes written now, letting the rest follow later
		// through writeBytes().
		write(0xc3);
		writeInteger(a_Size);
		write(a_InputStream, a_InputSize);
	}
	
	/**
	 * Writes a dataElement based on a part of a byte array
	 * @param a_Size The ammount of bytes announced in the header
	 * @param a_Data Array to read data from
	 * @param a_Offset The offset from where to start reading data in the array
	 * @param a_InputSize The ammount of bytes to write
	 * @throws IOException
	 */
	public void dataElement(int a_Size, byte[] a_Data, int a_Offset, int a_InputSize) throws IOException {
		write(0xc3);
		writeInteger(a_Size);
		write(a_Data, a_Offset, a_InputSize);
	}
	
	/**
	 * Writes a dataElement header
	 * @param a_Size Size of the data
	 */
	public void dataElementHeader(int a_Size) {
		try {
			write(0xc3);
			writeInteger(a_Size);
		} catch (IOException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
	}
	
	/**
	 * Write a dataElement raw
	 * @param a_Size Size of the data
	 * @param a_Data Data to put in the dataElement
	 * @throws IOException
	 */
	public void dataElement(int a_Size, byte[] a_Data) throws IOException {
		write(0xc3);
		writeInteger(a_Size);
		// Writes through the helper, so these bytes are counted in _size.
		write(a_Data);
	}
	
	public void startElement(int a_Id) {
		this.startElement(this._rootExtension, true, a_Id);
	}
	
	public void endElement(int a_Id) {
		this.endElement(this._rootExtension, a_Id);
	}
	
	/**
	 * Start and end element directly using string
	 * @param a_Id
	 * @param a_Data may be null
	 */
	public void element(int a_Id, String a_Data) {
		if(a_Data != null) {
			try {
				startElement(_rootExtension, true, a_Id);
				dataElement(a_Data);
				endElement(_rootExtension, a_Id);
			} catch (IOException ex) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
			}
		} else
			element(_rootExtension, true, a_Id);
	}

	/**
	 * Start and end element directly using byte array
	 * @param a_Id
	 * @param a_Data may be null
	 */
	public void element(int a_Id, byte[] a_Data) {
		if(a_Data != null) {
			try {
				startElement(_rootExtension, true, a_Id);
				dataElement(a_Data);
				endElement(_rootExtension, a_Id);
			} catch (IOException ex) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
			}
		} else
			element(_rootExtension, true, a_Id);
	}
	
	/**
	 * Start element using byte array, ends it only if the whole data is written
	 * @param a_Id
	 * @param a_MaxSize possible maximum size
	 * @param a_Data may be null
	 */
	public void element(int a_Id, int a_MaxSize, byte[] a_Data) {
		if(a_Data != null)
			try {
				startElement(_rootExtension, true, a_Id);
				dataElement(a_MaxSize, a_Data);
				// The element is closed only when the whole announced payload is written;
				// otherwise the caller must finish the data and call endElement().
				if(a_Data.length == a_MaxSize)
					endElement(_rootExtension, a_Id);
			} catch (IOException ex) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
			}
	}
	
	/**
	 * Start element using InputStream, ends it only if the whole data is written
	 * @param a_Id
	 * @param a_MaxSize possible maximum size
	 * @param a_Data may be null
	 * @param a_InputSize
	 */
	public void element(int a_Id, int a_MaxSize, InputStream a_Data, int a_InputSize) {
		if(a_Data != null)
			try {
				startElement(_rootExtension, true, a_Id);
				dataElement(a_MaxSize, a_Data, a_InputSize);
				if(a_InputSize == a_MaxSize)
					endElement(_rootExtension, a_Id);
			} catch (IOException ex) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
			}
	}
	
	/**
	 * Start element using byte array, ends it only if the whole data is written
	 * @param a_Id
	 * @param a_MaxSize possible maximum size
	 * @param a_Data may be null
	 * @param a_Offset offset of the array from where to read data
	 * @param a_InputSize size of data to write
	 */
	public void element(int a_Id, int a_MaxSize, byte[] a_Data, int a_Offset, int a_InputSize) {
		if(a_Data != null) {
			try {
				startElement(_rootExtension, true, a_Id);
				dataElement(a_MaxSize, a_Data, a_Offset, a_InputSize);
				if(a_InputSize == a_MaxSize)
					endElement(_rootExtension, a_Id);
			} catch (IOException ex) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
			}
		}
	}
	/**
	 * Starts and ends an element
	 * @param a_Id
	 */
	public void element(int a_Id) {
		element(_rootExtension, true, a_Id);
	}
	
	public void element(int a_Ext, boolean a_rootExt, int a_Id, String a_Data) {
		if(a_Data != null)
			try {
				
				startElement(a_Ext, a_rootExt, a_Id);
				dataElement(a_Data);
				endElement(a_Ext, a_Id);
				
			} catch (IOException ex) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
			}
		else
			element(a_Ext, a_rootExt, a_Id);
	}
	
	public void writeBytes(InputStream a_InputStream, int a_InputSize) {
		try {
			write(a_InputStream, a_InputSize);
		} catch (IOException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
	}
	
	public void writeBytes(byte[] a_bytes) {
		try {
			write(a_bytes);
		} catch (IOException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
	}
	public void writeBytes(byte[] a_bytes, int a_Offset, int a_Count) {
		try {
			write(a_bytes, a_Offset, a_Count);
		} catch (IOException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
	}
	
	/**
	 * Multi-byte integer, most significant 7-bit group first, with 0x80 on every byte except the
	 * last; for example 300 gives 0x82 0x2C. Five bytes hold any 32-bit value.
	 */
	public void writeInteger(int a_Integer) throws IOException {
		int idx = 0;
		byte[] buf = new byte[5];

		do {
			buf[idx++] = (byte)(a_Integer & 0x7f);
			// Arithmetic shift, so a negative value keeps its sign bits and this loop never ends.
			a_Integer >>= 7;
		} while (a_Integer != 0);
		while (idx > 1) {
			idx--;
			write(buf[idx] | 0x80);
		}
		write(buf[0]);
	}
	
	/**
	 * Gets the number of 7-bit groups needed to encode a value
	 * @param a_Integer value to encode
	 * @return the encoded size in bytes
	 */
	public static int getSize(long a_Integer) {
		// Matches the byte count of writeInteger(); for example 127 needs 1 and 128 needs 2.
		int idx = 0;

		do {
			idx++;
			a_Integer >>= 7;
		} while (a_Integer != 0);
		return idx;
	}
}
