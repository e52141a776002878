/*
 * Builds WBXML documents that describe a file and carry its bytes in chunks, and on the receiving
 * side hands incoming documents to a BFileObjectParser and reads the parsed fields back from it.
 * To send, call setName, setSize, setModificationDate and optionally setMetaData, then setBody,
 * then encode(int) repeatedly while moreData() is true. The first chunk opens a document with the
 * description and the start of the data element, later chunks append raw bytes, and a chunk after
 * a positive start offset reopens a document with only the size and data. The flags _first and
 * _resume and the counters _offset and _availableSize decide which form each call writes, and
 * getEncodedSize predicts its length from the same state.
 */
package com.dalvato.sync.client.engine.encoder.file;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BFileObjectEncoder implements IEncoderWriter {

	//Einfo parameters ----------------------------------------------------------------------

	public final static String CONTENT_TYPE = "application/vnd.omads-file+wbxml";

	public final static String CONTENT_VERSION = "1.2";

	//Object parameters ---------------------------------------------------------------------

	private String _uid;

	private String _name;

	/**
	 * Length of the name in UTF-8 bytes, used by the size estimates. It stays 0 while no name is
	 * set.
	 */
	private int _nameSize;

	private long _size;
	/**
	 * Decimal text of the size that gets written. setBody replaces it with the remaining size, so
	 * a 1000-byte file resumed at offset 400 is sent as "600".
	 */
	private String _stringSize;

	/**
	 * Bytes of the body already sent. setBody sets it, and encode(WbXmlWriter) adds each chunk to
	 * it before writing.
	 */
	private long _offset;

	private String _modificationDate;

	private String _title;

	private int _titleSize;

	private String _description;

	private int _descriptionSize;

	private String _tags;

	private int _tagsSize;

	private String _transform;

	private String _publishers;

	//Body parameters -----------------------------------------------------------------------

	private InputStream _inputStream;

	/**
	 * Set by setAvailableSize: true while offset plus the next chunk is still short of the total
	 * size.
	 */
	private boolean _moreData;

	/**
	 * True only after setBody with a positive offset, and cleared by the next encode, so only one
	 * chunk takes the resume form.
	 */
	private boolean _resume;

	/**
	 * Remaining body bytes (size minus offset), as computed by setAvailableSize.
	 */
	private int _streamSize;

	//Encoding parameters -------------------------------------------------------------------

	private boolean _first = true;

	/**
	 * Number of body bytes the next encode writes, fixed by setAvailableSize.
	 */
	private int _availableSize;

	//Decoding parameters -------------------------------------------------------------------

	private BFileObjectParser _fileObjectParser;

	public BFileObjectEncoder()
	{

	}

	//-------------------------------------------------------------------------------------
	// Setters of the object (to set when sending)
	//-------------------------------------------------------------------------------------

	public void setName(String a_Name) {
		_name = a_Name;
		if(_name!=null)
		{
			try {
				// getBytes with a charset name declares UnsupportedEncodingException, an
				// IOException, which is why this catch exists.
				_nameSize = _name.getBytes("UTF-8").length;
			} catch (IOException e) {
				if ( AppConfig.DEBUG )
				{
					BSyncDBLogger.error(e);
				}
			}
		}
	}

	public void setUid(String a_Uid) {
		_uid = a_Uid;
	}

	public void setSize(long a_Size) {
		_size = a_Size;
		// Holds the full size until setBody replaces it with the remaining size.
		_stringSize = Long.toString(_size);
	}

	public void setModificationDate(long a_ModificationDate) {
		_modificationDate = BUtils.dateToUTC(a_ModificationDate);
	}

	public void setMetaData(int a_Publishers, String a_Title, String a_Description, String[] a_Tags, int a_Transform) {
		// Both values are always turned into text here, so once this is called they are non-empty
		// and always counted and encoded.
		_publishers = Integer.toString(a_Publishers);
		_transform = Integer.toString(a_Transform);
		if(a_Title!=null && a_Title.length()>0) {
			_title = a_Title;
			try {
				_titleSize = _title.getBytes("UTF-8").length;
			} catch (IOException e) {
				if ( AppConfig.DEBUG )
				{
					BSyncDBLogger.error(e);
				}
			}
		}
		if(a_Description!=null && a_Description.length()>0) {
			_description = a_Description;
			try {
				_descriptionSize = _description.getBytes("UTF-8").length;
			} catch (IOException e) {
				BSyncDBLogger.error(e);
			}
		}
		if(a_Tags!=null && a_Tags.length>0) {
			_tags = "";
			// Tags are joined with single spaces, so {"a","bc"} gives "a bc" with a UTF-8 size of
			// 4.
			for(int i=0; i<a_Tags.length; i++) {
				if(i>0) _tags += " ";
				_tags += a_Tags[i];
			}
			try {
				_tagsSize = _tags.getBytes("UTF-8").length;
			} catch (IOException e) {
				BSyncDBLogger.error(e);
			}
	}
	}

	//-------------------------------------------------------------------------------------
	// Getters of the object (to set when receiving)
	//-------------------------------------------------------------------------------------

	public String getFileName()
	{
		// On the sending side the name set locally wins. Otherwise this, like the getters below,
		// needs a parser created by setOutput or by the first decode.
		if (_name != null)
		{
			return _name;
		}

		return _fileObjectParser.getName();
	}

	public String getUid() 
	{
		return _fileObjectParser.getUid();
	}

	public String getModified()
	{
		return _fileObjectParser.getModified();
	}

	public long getFileSize()
	{
		return _fileObjectParser.getSize();
	}

	public long getFileSizeReceive()
	{
		return _fileObjectParser.getSizeReceive();
	}

	public long getBodySize()
	{
		return _fileObjectParser.getBodySize();
	}

	public String getUrlThumbnail()
	{
		return _fileObjectParser.getUrlThumbnail();
	}

	public String getUrlPreview()
	{
		return _fileObjectParser.getUrlPreview();
	}

	public String getUrlPrivate()
{
	return _fileObjectParser.getUrlPrivate();
}

	public String getUrlPublic()
	{
		return _fileObjectParser.getUrlPublic();
	}

	public int getType()
	{
		return _fileObjectParser.getType();
	}

	public long getOffset()
	{
		return _offset;
	}
	
	//-------------------------------------------------------------------------------------
	// Used method
	//-------------------------------------------------------------------------------------	

	public long getSize() {
		// Estimates the encoded length of the whole transfer. It returns 0 without a body stream
		// or a name, and it needs setModificationDate to have been called.
		long size = 0;
		if(_inputStream!=null && _name!=null) {
			long streamSize = _size;
			// Document header: public id, version, charset and string table length
			size += WbXmlWriter.getSize(4610) + 1 + WbXmlWriter.getSize(106) + WbXmlWriter.getSize(0);
			// Adding the name
			size += 1 + 1 + 1 + _nameSize + 1;
			// Adding the last modified date
			size += 1 + 1 + 1 + _modificationDate.length() + 1;
			// Adding the size
			size += 1 + 1 + 1 + _stringSize.length() + 1;
			// Adding the data
			size += 1 + 1 + 1 + WbXmlWriter.getSize(streamSize) + streamSize + 1 + 1;
			// Adding the FileMetadata if needed
			if(_titleSize>0) {
				// Each optional metadata element adds its content length plus four framing bytes,
				// and is counted under the same conditions encode uses to write it.
				size += 1 + 1 + _titleSize + 1 + 1;
			}
			if(_descriptionSize>0) {
				size += 1 + 1 + _descriptionSize + 1 + 1;
			}
			if(_tagsSize>0) {
				size += 1 + 1 + _tagsSize + 1 + 1;
			}
			if(_publishers!=null && _publishers.length()>0) {
				size += 1 + 1 + _publishers.length() + 1 + 1;
			}
			if(_transform!=null && _transform.length()>0) {
				size += 1 + 1 + _transform.length() + 1 + 1;
			}
		}
		return size;
	}

	public int getDataSize()
	{
		return _availableSize;
	}

	public void setBody (InputStream a_InputStream, long a_Offset) 
	{
		// Any earlier body stream is closed first. setSize must come before this call because the
		// remaining size is derived from _size.
		closeInput();
		_inputStream = a_InputStream;
		_offset = a_Offset;
		_stringSize = Long.toString(_size - _offset);
		if(a_Offset > 0)
		{
			_resume = true;
			// With a positive offset the descriptive first chunk is skipped and the next chunk
			// uses the resume form.
			_first = false;
		}

	}

	public void setOutput(OutputStream a_OuputStream) 
	{
		// The parser is created once. Later calls only swap its output stream.
		if ( _fileObjectParser == null )
		{
			_fileObjectParser = new BFileObjectParser(0);
		}
		_fileObjectParser.setOutput(a_OuputStream);
	}

	public void setOutput(OutputStream a_OuputStream, long a_StartSize) 
	{
		if ( _fileObjectParser == null )
		{
			// The start size seeds the received-byte count, but only when this call creates the
			// parser.
			_fileObjectParser = new BFileObjectParser(a_StartSize);
		}
		_fileObjectParser.setOutput(a_OuputStream);
	}

	public TOutputStream getOutput()
	{
		if (_fileObjectParser != null)
		{
			return _fileObjectParser.getOutput();
		}
		return null;
	}

	public void closeOutput() 
	{
		if ( _fileObjectParser != null )
		{
			_fileObjectParser.closeOutput();
		}
	}

	public void closeInput()
	{
		if ( _inputStream != null)
		{
			try {
				_inputStream.close();
			} 
			catch (IOException e) 
			{
				if ( AppConfig.DEBUG )
				{
					BSyncDBLogger.error(e);
				}
			}
			_inputStream = null;
		}
	}

	public void close() 
	{
		if ( AppConfig.DEBUG )
		{
			BSyncDBLogger.debug("BFileObjectEncoder : close");
		}
		closeOutput();
		closeInput();
		// Dropping the parser makes the next setOutput or decode start a fresh one.
		_fileObjectParser = null;
	}

	public boolean moreData()
	{
		return _moreData;
	}

	// Encoding methods

	public byte[] encode() throws SyncException {
		// Produces a description-only document with no body, written into a fresh writer.
		WbXmlWriter wbXmlWriter = new WbXmlWriter(100);
		wbXmlWriter.startDocument(3, 4610, false);
		wbXmlWriter.startElement(124);
		wbXmlWriter.element(125, _name);
		if(_modificationDate!=null) {
			wbXmlWriter.element(128, _modificationDate);
		}
		wbXmlWriter.element(127, _stringSize);
		if(_uid != null)
		{
			wbXmlWriter.element(129, _uid);
		}
		wbXmlWriter.endElement(124);
		return wbXmlWriter.getData();
	}

	public void decode(byte[] a_Data, boolean a_Ignore) throws SyncException
	{
		if(a_Data!=null)
		{
			try 
			{
				// The first data parses a new document, and every later call resumes the same
				// parser. _first is shared with the sending side.
				if ( _first )
				{
					if ( _fileObjectParser == null )
					{
						_fileObjectParser = new BFileObjectParser(0);
					}
					_fileObjectParser.parse(a_Data, a_Ignore);
					_first = false;
				} else 
				{
					_fileObjectParser.resume(a_Data);
				}
			} 
			catch (IOException e)
			{
				if ( AppConfig.DEBUG )
				{
					BSyncDBLogger.error(e);
				}
				// Any I/O failure while parsing reaches the caller as SyncException code 10.
				throw new SyncException(10);
			}
		}
	}

	public void decode() throws SyncException
	{
		_fileObjectParser.resume();
	}

	public void setAvailableSize(int a_Size) throws SyncException
	{
		// When _size is -1 nothing is computed, and _availableSize and _moreData keep their
		// earlier values.
		if ( _size != -1)
		{
			if ( _resume ) 
			{
				try 
				{
					// A resumed transfer must skip the bytes already sent. A short skip fails with
					// code 14 and leaves the stream open, while an IOException also closes
					// everything.
					long real = _inputStream.skip(_offset);
					if (real != _offset)
					{
						if ( AppConfig.DEBUG )
						{
							BSyncDBLogger.error("Bad skipping  of the file : we want to skip " + _offset + " and we skip " + real);
						}
						throw new SyncException(14);
					}
				} 
				catch (IOException e) 
				{
					BSyncDBLogger.error(e);
					close();
					throw new SyncException(14);
				}
			}

			_streamSize = (int)(_size - _offset);
			if(_first) 
			{
				// The first chunk reserves room for the name's character count. For example, with
				// a_Size 4096, the name "photo.jpg" (9 chars) and 10000 remaining, 4087 bytes are
				// sent and moreData is true because 0+4087<10000.
				if(_streamSize > a_Size-_name.length()) {
					_availableSize = a_Size - _name.length();
				} else {
					_availableSize = _streamSize;
				}
			} else {
				if(_streamSize>a_Size) {
					_availableSize = a_Size;
				} else {
					_availableSize = _streamSize;
				}
			}
			// This uses the offset before encode advances it, so it tells whether bytes remain
			// after this chunk.
			if(_offset + _availableSize < _size)
			{    			
				_moreData = true;
			}
			else
			{    			
				_moreData = false;
			}
		}
	}


	public byte[] encode(int a_Size) throws SyncException
	{
		// The writer gets 100 bytes beyond the chunk as room for the document framing.
		WbXmlWriter wbXmlWriter = new WbXmlWriter(a_Size + 100);
		setAvailableSize(a_Size);
		try {
			encode(wbXmlWriter);
		} catch (SyncParserException e) {
			throw new SyncException(9);
		}
		return wbXmlWriter.getData();

	}

	public void encode(WbXmlWriter a_Writer) throws SyncParserException
	{
		boolean encodingFileDescription = false;
		// The offset is advanced before writing, so afterwards it counts every byte sent including
		// this chunk.
		_offset += _availableSize;
		if(_first) {
			encodingFileDescription = true;
			a_Writer.startDocument(3, 4610, false);
			a_Writer.startElement(124);
			a_Writer.element(125,_name);
			a_Writer.element(128,_modificationDate);
			a_Writer.element(127,_stringSize);
			if(_titleSize>0) 
			{
				a_Writer.element(132, _title);
			}
			if(_descriptionSize>0) 
			{
				a_Writer.element(133, _description);
			}
			if(_tagsSize>0) 
			{
				a_Writer.element(134, _tags);
			}
			if(_publishers!=null && _publishers.length()>0) 
			{
				a_Writer.element(135, _publishers);
			}
			if(_transform!=null && _transform.length()>0) 
			{
				a_Writer.element(136, _transform);
			}
			// The data element is opened with the full remaining length, but only _availableSize
			// bytes of the stream are written now.
			a_Writer.element(126, _streamSize, _inputStream, _availableSize);
		} else { // The offset already took into account the previous write
			if ( _resume ) 
			{
				encodingFileDescription = true;
				a_Writer.startDocument(3, 4610, false);
				a_Writer.startElement(124);
				a_Writer.element(127,_stringSize);
				a_Writer.element(126, _streamSize, _inputStream, _availableSize);
			} else 
			{
				// A plain continuation chunk is raw bytes that continue the data element opened by
				// the first chunk.
				a_Writer.writeBytes(_inputStream, _availableSize);
			}
		}
		if(!_moreData)
		{
			if (AppConfig.DEBUG)
            {
                BSyncDBLogger.debug("BFileObjectEncoder.encode : no more data");
            }
			
			// The input stream and parser are released before the closing tags, and the writer is
			// not affected.
			close();
			// Element 126 is closed here only on a continuation chunk. First and resume chunks end
			// with only element 124.
			if (!_first && !_resume) 
			{
				a_Writer.endElement(126);
			}
			a_Writer.endElement(124);
		}
		// Only chunks that opened a document close one.
		if(encodingFileDescription) 
		{
			a_Writer.endDocument();
		}
		// Clearing both flags sends the next call down the continuation path.
		if(_first) {
			_first = false;
		}
		if(_resume){
			_resume = false;
		}
	}

	@Override
	public int getEncodedSize() {
		// Predicts the length of the next encode output from the state left by setAvailableSize,
		// so it must be called after it. For size -1 only the header and name are counted.
		int size;
		if(_size==-1)
		{
			// Document header: public id, version, charset and string table length
			size = WbXmlWriter.getSize(4610) + 1 + WbXmlWriter.getSize(106) + WbXmlWriter.getSize(0);
			// Adding the name
			size += 1 + 1 + 1 + _nameSize + 1 + 1 + 1;
		} else {
			if(_first) {
				// Document header: public id, version, charset and string table length
				size = WbXmlWriter.getSize(4610) + 1 + WbXmlWriter.getSize(106) + WbXmlWriter.getSize(0);
				// Adding the name
				size += 1 + 1 + 1 + _nameSize + 1;
				// Adding the size
				size += 1 + 1 + 1 + _stringSize.length() + 1 + 1; 
				if(_modificationDate!=null) {
					size += _modificationDate.length()+2+1+1;
				}
				if(_titleSize>0) {
					size += _titleSize+2+1+1;
				}
				if(_descriptionSize>0) {
					size += _descriptionSize+2+1+1;
				}
				if(_tagsSize>0) {
					size += _tagsSize+2+1+1;
				}
				if(_publishers!=null && _publishers.length()>0) {
					size += _publishers.length()+2+1+1;
				}
				if(_transform!=null && _transform.length()>0) {
					size += _transform.length()+2+1+1;
				}
				if(_inputStream!=null) {
					size +=  WbXmlWriter.getSize(_streamSize)+2+_availableSize;
				}
			} else
				if(_resume)
				{
					// Document header: public id, version, charset and string table length
					size = WbXmlWriter.getSize(4610) + 1 + WbXmlWriter.getSize(106) + WbXmlWriter.getSize(0);
					size += 1 + 1 + 1 + _stringSize.length() + 1 + 1;
					size += 1 + 1 + WbXmlWriter.getSize(_streamSize) + _availableSize;
				} else
				{
					// A continuation chunk is just its payload bytes.
					size = _availableSize;
				}
			if(!_moreData){
				// The final chunk adds two bytes for its closing tags.
				size += 2;
			}
		}
		return size;
	}
}
