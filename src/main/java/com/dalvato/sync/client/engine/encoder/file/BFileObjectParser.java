/*
 * Receives WBXML parser events for a file document and collects what it contains. start and end
 * track the current tag, text data is stored into fields by tag id, and binary data under tag 126
 * is written to the output stream held in a TOutputStream, which also counts the bytes received.
 * parse handles the first buffer and resume handles later ones, so a document can arrive in
 * chunks. The stream is owned here until closeOutput closes it.
 */
package com.dalvato.sync.client.engine.encoder.file;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class BFileObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

	// Parsing parameters
	
	private WbXmlParser _wbxmlParser;
	
	private String _name;
	
	/**
	 * Stays -1 unless a mime type beginning with "image" (4) or "video" (2) arrives.
	 */
	private int _type = -1;
	
	private String _uid;
	private String _modified;
	
	private String _urlThumbnail;
	private String _urlPreview;
	private String _urlPrivate;
	private String _urlPublic;
	
    /**
     * Is 0 outside a recognised element. end resets it whatever the id, so text after a nested end
     * tag is not attributed to the outer element.
     */
    private int _currentTag;
    /**
     * Set by parse and cleared by resume. While true, file bytes are dropped but text fields are
     * still stored.
     */
    private boolean _ignore;
    private long _bodySize;
    
    private TOutputStream _currentOutput;
    
    public BFileObjectParser(long a_StartSize) {
    	super();
		_wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FileExtension);
		_currentOutput = new TOutputStream();
		// The start size lets the received count include bytes written in an earlier session.
		_currentOutput.currentSize = a_StartSize;    
    }

    public String getName() {
    	return _name;
    }
    
    public long getSize() {
    	// Comes from the value of the size element, not from the bytes received.
    	return _currentOutput.totalSize;
    }
    
    public long getSizeReceive() {
    	return _currentOutput.currentSize;
    }
    
    public long getBodySize() {
    	return _bodySize;
    }

    public String getUid() {
    	return _uid;
    }

    public String getModified()
    {
    	return _modified;
    }

    public String getUrlThumbnail()
    {
    	return _urlThumbnail;
    }

    public String getUrlPreview()
    {
    	return _urlPreview;
    }

    public String getUrlPrivate()
    {
    	return _urlPrivate;
    }

    public String getUrlPublic()
    {
    	return _urlPublic;
    }
    public int getType()
    {
    	return _type;
    }

	public void setOutput(OutputStream a_OuputStream) {
		_currentOutput.outputStream = a_OuputStream;
	}

	public TOutputStream getOutput() {
		return _currentOutput;
	}

	public void closeOutput() {
		if(_currentOutput.outputStream!=null) {
			try {
				_currentOutput.outputStream.close();
			} catch (IOException e) {
				if ( AppConfig.DEBUG )
				{
					BSyncDBLogger.error(e);
				}
			}
			// Nulling the stream makes a repeated close do nothing.
			_currentOutput.outputStream = null;	
		}
	}

    // Parsing methods
    public void parse(byte[] a_Data, boolean a_Ignore) throws IOException
    {
        _ignore = a_Ignore;

        try 
    	{
        	// Parse errors are logged and rethrown to the caller.
        	_wbxmlParser.parseBuffer(a_Data, a_Data.length);
    	} 
    	catch (IOException e) 
    	{
    		if ( AppConfig.DEBUG )
    		{
    			BSyncDBLogger.error(e);
    		}
    		throw e;
    	}
    }

    public void resume(byte[] a_Data) throws IOException
    {
        // Resumed chunks always write their file bytes.
        _ignore = false;
        try 
    	{
        	_wbxmlParser.resume(a_Data);
    	} 
    	catch (IOException e) 
    	{
    		if ( AppConfig.DEBUG )
    		{
    			BSyncDBLogger.error(e);
    		}
    		throw e;
    	}
    }

    public void resume()
    {
    	try 
    	{
    		// Unlike the other entry points, this one swallows I/O errors and logs them only in
    		// debug builds.
    		_wbxmlParser.resume();
    	} 
    	catch (IOException e) 
    	{
    		if ( AppConfig.DEBUG )
    		{
    			BSyncDBLogger.error(e);
    		}
    	}
    }

    public void start(int a_tagId)
    {
        _currentTag = a_tagId;
    }

    public void end(int a_tagId)
    {
        _currentTag = 0;
    }

    public boolean data(String a_Data) {
    	// Returns true only when the size element was read. Long.parseLong throws
    	// NumberFormatException on non-numeric text.
    	boolean containSize = false;
        switch(_currentTag)
        {
            case 125: // file name
            	_name = a_Data;
                break;
                
            case 127: // size
            	_currentOutput.totalSize = Long.parseLong(a_Data);
                containSize = true;
                break;                
                
            case 128: // modified
            	_modified = a_Data;
                break;                
                
            case 129: // uid
            	_uid = a_Data;
                break;                
                
            case 131: // body size
            	_bodySize = Long.parseLong(a_Data);
                break;                
                
            case 137:
                _urlThumbnail = a_Data;
                break;                
                
            case 138:
                _urlPublic = a_Data;
                break;
                
            case 139:
                _urlPrivate = a_Data;
                break;                
                
            case 140:
                _urlPreview = a_Data;
                break;
                
            case 141: // mime type
                // Other mime types leave _type unchanged.
                if (a_Data.startsWith("image"))
                {
                	_type = 4;
                }
                else if (a_Data.startsWith("video"))
                {
                	_type = 2;
                }
                break;                
        }

        return containSize;
    }

    //***************************************************************************************
    //         Implementing the WBXML parser events
    //***************************************************************************************

	@Override
	public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException
	{
		// Ids that the tag table maps to 0 are ignored, so the current tag is left unchanged.
		int tagId =  SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		if (tagId != 0)
		{
			start(tagId);
		}
		return null;
	}

	@Override
	public void endElement(int a_Ext, int a_Id) throws IOException {
		int tagId =  SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		if (tagId != 0)
		{
			end(tagId);
		}
	}

	@Override
	public boolean dataElement(String a_Data) throws IOException
	{
		// Null or empty text is skipped and reported as false.
		if (a_Data != null && a_Data.length() > 0)
		{
			return data(a_Data);
		} 
		return false;
	}

	@Override
	public void dataElement(byte[] a_Data) throws IOException {
		if ((a_Data != null) && (a_Data.length > 0) && !_ignore)
		{
		    switch(_currentTag)
			{
		    	case 126: // file data
		    		// An output stream must be set before file bytes arrive.
		    		_currentOutput.outputStream.write(a_Data);
		    		// The count includes any start size given to the constructor.
		    		_currentOutput.currentSize += a_Data.length;
		    		break;
			}
		}		
	}

	@Override
	public void dataElement(byte[] a_Data, int a_Size) throws IOException {
		if ((a_Data != null) && (a_Data.length > 0) && !_ignore)
		{
		    switch(_currentTag)
			{
		    	case 126: // file data
		    		// a_Size is the size still announced for the data, not the valid length of
		    		// a_Data, so the whole array is written and counted.
		    		_currentOutput.outputStream.write(a_Data);
		    		_currentOutput.currentSize += a_Data.length;
		    		break;
			}
		}
	}
}
