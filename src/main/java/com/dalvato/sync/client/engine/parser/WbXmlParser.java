/*
 * Decodes a WBXML byte stream and reports it to an IWbXmlEvent as element starts and ends with
 * their extension id and attributes, text, and opaque bytes. parseBuffer or parseStream set the
 * size bound, parse reads the header and string table and picks the starting extension, then
 * process pulls tokens from getNextToken, which reads tags through getNextTag and data through
 * getString and getBytes. A stack of open tags lets an END byte close the right element, and a
 * stack of extensions follows page switches. Parsing can pause: a text event returning true stops
 * process until resume(), and opaque data longer than the bytes left is delivered in parts
 * continued by resume(byte[]).
 */
package com.dalvato.sync.client.engine.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

public class WbXmlParser
{  
  public static class WbXmlVersions
  {
      public static final int VERSION11 = 1;
  }
  
  /**
   * One attribute read from a tag: id is its start byte, key its string-table name when it starts
   * with LITERAL, value the last inline string among its value tokens.
   */
  public static class Attribute
  {
    public String key;
    public Integer id;
    public String value;
  }
  
  /**
   * An extension id in force and the tag stack depth at which it was switched in; a tag opened at
   * that depth is marked rootExtension.
   */
  private static class Extension
  {
    public int id;
    public int position;
    
    public Extension()
    {
      this.id = 0;
      this.position = 0;
    }
    
    public Extension(int a_Id, int a_Position)
    {
      this.id = a_Id;
      this.position = a_Position;
    }
    
  }
  
  /**
   * A decoded tag byte; for an END byte getNextTag returns the same Tag object pushed when the
   * element opened, with end set.
   */
  private static class Tag
  {
    public Tag()
    {
    }
        
    /**
     * Keyed by the attribute's Integer start byte; attributes named by LITERAL are not stored.
     */
    public Hashtable attributes = new Hashtable();
    public boolean hasContent;
    public boolean hasAttribute;
    public int tagId;
    public boolean end;
    public int extension;
    public boolean rootExtension;
    /**
     * Set when a page switch pushed a new extension right after this tag was read.
     */
    public boolean pushExtension;
  }
  
  /**
   * Only the field matching type is filled: tag for TAG, stringData for STRING_DATA, bytesData for
   * BYTES_DATA.
   */
  static class Token
  {
    public int type;
    public Tag  tag;
    public byte[] bytesData;
    public String stringData;
    
    public static final int TAG = 0;
    public static final int STRING_DATA = 1;
    public static final int BYTES_DATA = 2;
  }
    
  /**
   * Byte count the caller gave for the current input; opaque reads are capped at _size - _pos.
   */
  protected int         _size;
  /**
   * -1 after an opaque value is read in full; otherwise the bytes of a split value still to
   * deliver, counted down as parts arrive.
   */
  protected int         _sizeData;
  
  /**
   * Open tags that have content, so each END byte pops the element it closes.
   */
  protected Stack       _stackTag;
  /**
   * Extensions left by page switches, restored when the document switches back to one of them.
   */
  protected Stack       _stackExtension;
  protected InputStream _dataInput;
  
  protected TOutputStream _outputStream; // used to store TOutputStream link to an Item 
  
  protected Tag                 _currentTag;
  /**
   * Bytes consumed since the last reset by parseBuffer, parseStream or resume(byte[]).
   */
  protected int                 _pos;
  protected byte                _version;
  /**
   * Each string of the table keyed by the Integer offset of its first byte.
   */
  protected HashMap             _stringTable;
  /**
   * Raw table bytes, used by getString(int) so STR_T offsets can point into the middle of a
   * string.
   */
  protected byte[]              _stringTableData;
  protected int                 _publicIdentifier;
  protected int                 _publicIdentifierIndex;
  protected int                 _charset;
  protected IWbXmlEvent         _wbxmlEvent;
  protected Extension              _currentExtension;
  protected TWbXmlExtension _wbxmlExtension;
  protected Token           _pendingToken; // token read after a text, handled next
  
  /**
   * Global WBXML token bytes; TERM_STR has the same value 0 as SWITCH_PAGE, so a zero byte matches
   * either name in comparisons.
   */
  public static final byte SWITCH_PAGE= 0x00;
  public static final byte END        = 0x01;
  public static final byte ENTITY     = 0x02;
  public static final byte STR_I      = 0x03;
  public static final byte LITERAL    = 0x04;
  public static final byte EXT_I_0    = 0x40;
  public static final byte EXT_I_1    = 0x41;
  public static final byte EXT_I_2    = 0x42;
  public static final byte EXT_T_0    = (byte)0x80;
  public static final byte EXT_T_1    = (byte)0x81;
  public static final byte EXT_T_2    = (byte)0x82;
  public static final byte STR_T      = (byte)0x83;
  public static final byte EXT_0      = (byte)0xC0;
  public static final byte EXT_1      = (byte)0xC1;
  public static final byte EXT_2      = (byte)0xC2;
  public static final byte OPAQUE     = (byte)0xC3;
    
  public static final byte TERM_STR = 0x00;
  /**
   * Public identifier value for which parse falls back to the caller's extension.
   */
  public static final byte UNKNOWN_PUBLIC_IDENTIFIER = 0x1;
  
  /**
   * The stacks and string table are made once per parser; parse adds to them without clearing, and
   * it resets _currentExtension itself.
   */
  public WbXmlParser(IWbXmlEvent a_WbXmlEvent, TWbXmlExtension a_WbxmlExtension)
  {
    _wbxmlEvent = a_WbXmlEvent;
    _stringTable = new HashMap();
    _stackTag = new Stack();
    _stackExtension = new Stack();
    _currentExtension = new Extension();
    
    _wbxmlExtension = a_WbxmlExtension;
  }
  
  /**
   * Events raised afterwards, including those from resume, go to the new receiver.
   */
  public void setWbXmlEvent(IWbXmlEvent a_WbXmlEvent)
  {
      _wbxmlEvent = a_WbXmlEvent;
  }
  
  //--------------------------------------------------
  // Read the tag and attributes of a document
  //--------------------------------------------------
  private Tag getNextTag(byte a_UInt8) throws IOException
  {
    Tag tag;
    Attribute attribute;
    byte u_int8 = a_UInt8;    
    
    // a_UInt8 is the tag byte already read by getNextToken after any page switch; END takes the
    // tag from the stack so endElement gets the id and extension it opened with.
    if (u_int8 == END)
      { 
          tag = (Tag)_stackTag.pop();
          tag.end = true;
      }
    else
    {
        tag = new Tag();
        tag.extension = _currentExtension.id;
        // The low six bits give the tag id, bit 0x40 marks content and 0x80 attributes; for
        // example 0x45 gives id 5 with content and no attributes.
        tag.tagId = (byte)(u_int8 & 0x3F);
        
        if ((u_int8 & 0x80) != 0) //if attribute present in WbXml
        	tag.hasAttribute = true;
        
        if ((u_int8 & 0x40) != 0) //if content present in WbXml
        {
        	// The tag is a root of its extension when opened at the depth where that extension was
        	// switched in.
        	if (_currentExtension.position == _stackTag.size())
        		tag.rootExtension = true;
        	
            tag.hasContent = true;
            // Only tags with content are pushed, as only they are closed later by an END byte; a
            // tag without content gets its endElement at once in process.
            _stackTag.push(tag);
        }
        
        if (tag.hasAttribute)
        {
            u_int8 = getByte();
            
          while (u_int8 != END)
          {
            // Traitement du first attribute token
            while (u_int8 == SWITCH_PAGE)
              {
                // A zero byte before an attribute start switches page; its page byte is skipped,
                // so attribute ids are not tied to a page.
                u_int8 = getByte();
                u_int8 = getByte();
              }
            
              attribute = new Attribute();
              // A LITERAL start names the attribute by a string-table index; such attributes are
              // read but not stored.
              if (u_int8 == LITERAL)
                  attribute.key = (String)_stringTable.get(new Integer(getInteger()));
              else
                  attribute.id = new Integer(u_int8);
            // read the value tokens following the attribute start
            u_int8= getByte();
            // Value tokens are bytes above 128 and the listed data tokens; the loop ends at the
            // next attribute start byte or at END, which the outer loop then checks.
            while (((u_int8 & 0xFF) > 128 || u_int8 == TERM_STR || u_int8 == ENTITY || u_int8 == STR_I || u_int8 == STR_T)  ||
                    (u_int8 >= EXT_I_0 && u_int8 <= EXT_I_2) || (u_int8 >= EXT_T_0 && u_int8 <= EXT_T_2))
            {
                switch (u_int8)
                {
                    case EXT_T_0:
                    case EXT_T_1:
                    case EXT_T_2:
                  case  STR_T:
                  case  END:
                  case EXT_0:
                  case EXT_1:
                  case EXT_2:
                  case EXT_I_0:
                  case EXT_I_1:
                  case EXT_I_2:
                  // Extension isn't take in charge
                    break;
                  // A zero byte reaching here is taken as a page switch and its page byte skipped.
                  case  SWITCH_PAGE:
                    getByte();
                    break;
                  case ENTITY:
                    getInteger();
                    break;
                  // Each inline string overwrites value, so with several the last one is kept.
                  case STR_I :
                      attribute.value = getString();
                      break;
                  // The opaque length comes first as a multi-byte integer, then that many bytes
                  // are skipped.
                  case OPAQUE:
                    for (int skip = getInteger(); skip > 0; skip--)
                        getByte();
                    break;

                        default:
                  // LITERAL forms are followed by a string table index
                    int test = u_int8 & 0x7F;                                        
                    test =  (test - 0x05);
                    if (test == -1)
                        getInteger();  
                      break;
                }
                
                u_int8 = getByte();
            }

            if (attribute.id != null)
                tag.attributes.put(attribute.id, attribute);
          }
        }
    }
    
    return tag;
  }
  
  //-------------------------------------------------------
  // Read a byte from a document
  //-------------------------------------------------------
  private byte getByte() throws IOException
  {
    return getRequiredByte();
  }
  
  //-------------------------------------------------------
  // Read a byte which must be present in the document
  //-------------------------------------------------------
  private byte getRequiredByte() throws IOException
  {
    // Each byte read advances _pos, which getBytes uses to cap opaque reads; end of stream becomes
    // an IOException.
    int value = _dataInput.read();
    
    if (value == -1)
      throw new IOException("Unexpected end of wbxml data.");
    
    _pos++;
    return (byte)value;
  }
  //-------------------------------------------------------
  // Read a multi-byte integer from a document
  //-------------------------------------------------------
  private int getInteger() throws IOException
  {
    byte u_int8;
    int result = 0;
    
    do
    {
      u_int8 = getRequiredByte();
      // Each byte adds its low seven bits and the loop stops at the first byte with the high bit
      // clear; for example 0x81 0x20 gives (1 << 7) | 0x20 = 160.
      result = (result << 7) | (u_int8 & 0x7f);
    }
    while ((u_int8 & (0xFFFFFFFF & 0x80)) != 0);
    
    return result;
  }
  
  //-------------------------------------------------------
  // Lit la valeur d'un element de donnée
  //-------------------------------------------------------
  private String getString() throws IOException
  {
    
    String result;
    byte u_int8;
    // Collects bytes up to the zero terminator, which is consumed but not kept, then decodes them
    // as UTF-8; a leading zero gives an empty string.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    
    do
    {
      // Bufferisation du champs data
      u_int8 = getRequiredByte();
      if (u_int8 != TERM_STR)
        buffer.write(u_int8);
    }
    while (u_int8 != TERM_STR);
    
    result = new String(buffer.toByteArray(),"UTF-8");
    return(result);
  }
  
  private String getString(int a_Index)
  {
    String result = null;
    
    // The index may point into a string of the table: the text runs from there to the string's
    // end, in the UTF-8 of the document.
    if (_stringTableData != null && a_Index >= 0 && a_Index < _stringTableData.length)
      {
        // With table bytes "ab\0cd\0", index 3 gives "cd" and index 1 gives "b"; no table or an
        // index out of range gives null.
        int end = a_Index;
        while (end < _stringTableData.length && _stringTableData[end] != TERM_STR)
          end++;
        try
          {
            result = new String(_stringTableData, a_Index, end - a_Index, "UTF-8");
          }
        catch (UnsupportedEncodingException e)
          {
            result = null;
          }
      }
    
    return(result);
  }
  
  private byte[] getBytes() throws IOException
  {
    byte[] result = null;
    byte[] buffer;
    long offset = 0;
    int  readBytes;
    int size = this.getInteger();
    
	// Reads no further than the declared size allows: with _size 1000, _pos 900 and a length of
	// 300, _sizeData becomes 300 and only 100 bytes are read now; process then reports 300 and
	// leaves 200 for resume(byte[]).
	if (size > (_size - _pos))
    {
    	_sizeData = size;
    	size = (_size - _pos);
    }
	else
		_sizeData = -1;
    
    // _outputStream comes from the latest startElement; when set, the bytes go to that stream and
    // null is returned instead of an array.
    if (_outputStream != null)
    {
    	int nb;    
    
	    // Reads use chunks of at most 5000 bytes; a size of 12000 takes chunks of 5000, 5000 and
	    // 2000 when each read fills its buffer.
	    if (size > 5000)
	    	nb = 5000;
	    else
	    	nb = size;
	    
	    buffer = new byte[nb];
	    
	    do
	    {
	    	readBytes = _dataInput.read(buffer, 0, nb);
	        offset += readBytes;
	        _outputStream.currentSize += readBytes;
	        // If more received bytes than expected then we extract the extra received bytes
	        if (_outputStream.currentSize > _outputStream.totalSize)
	        {
	        	// Bytes beyond totalSize are not written: with totalSize 100, currentSize 95 and
	        	// 10 bytes read, currentSize reaches 105, so only 10 - 5 = 5 bytes are written and
	        	// currentSize is set back to 100.
	        	readBytes = (int)(readBytes - (_outputStream.currentSize - _outputStream.totalSize));
	        	_outputStream.currentSize = _outputStream.totalSize; 
	        }
	        _outputStream.outputStream.write(buffer, 0, readBytes);
	        _pos += readBytes;
	        
	        // A read may return fewer bytes than asked, so the next chunk is sized from what is
	        // still missing, never larger than the buffer.
	        if (offset < size)
	        {
		        if ((size - offset) > buffer.length)
		        	nb = buffer.length;
		        else
		        	nb = (int)(size - offset);
	        }
	    }
	    while (offset < size);
	    
	    // if no user stream, then we set the data in the result buffer
    }
    else
    {
    	result = new byte[size];

		for (int i = 0; i < size; i++)
			result[i] = this.getByte();
    }
    
    return result;
   }
  
  private byte[] getBytes(int a_Size) throws IOException
  {
    byte[] result;
    
    int size;
    
	  // Same cap as the no-argument getBytes, used by resume(byte[]) to read the rest of a split
	  // opaque value from a new buffer.
	  if (a_Size > (_size - _pos))
	  {
		  _sizeData = a_Size;
	  	size = (_size - _pos);
	  }
	  else
	  {
	    size = a_Size;
	    _sizeData = -1;
	  }
    
    result = new byte[size];

    for (int i = 0; i < size; i++)
    {
      result[i] = this.getByte();
    }
    
    return result;
  }
    
  //-------------------------------------------------------
  // Lit le prochain token en fonction de son type
  //-------------------------------------------------------
  private Token getNextToken() throws IOException
  {
    // Reads one token: inline or table text, opaque bytes, or a tag preceded by at most one page
    // switch.
    Token token = new Token();
    
    byte  u_int8;
   
    u_int8 = getByte();
    
    if (u_int8 == STR_I)
    {
        token.type = Token.STRING_DATA;
        token.stringData = getString();
    }
    else if (u_int8 == STR_T)
      {
        token.type = Token.STRING_DATA;
        // STR_T is followed by a byte offset into the string table.
        token.stringData = getString(getInteger());
      }
    else if (u_int8 == OPAQUE)
    { 
      token.type = Token.BYTES_DATA;
      token.bytesData = getBytes();
    }
    else
    {
      // A page switch is followed by the new extension id and then the tag byte itself.
      if (u_int8 == SWITCH_PAGE)
      {
          byte id = getByte();
          
          // A switch to the extension already in force changes nothing.
          if (id != _currentExtension.id)
          {
              // Switching to the extension on top of the stack returns to it; any other id saves
              // the current one and starts a new extension at the present tag depth.
              if (_stackExtension.size() != 0 && ((Extension)_stackExtension.peek()).id == id)
                  _currentExtension = (Extension)_stackExtension.pop();
              else
              {
                  _stackExtension.push(_currentExtension);
                  _currentExtension = new Extension(id,_stackTag.size());
                  
                  if (_currentTag != null)
                      _currentTag.pushExtension = true;
              }
          }
          
          u_int8 = getByte();
      }
      
      token.type = Token.TAG;
      token.tag = getNextTag(u_int8);
      
      // Kept so a page switch read before the next tag can mark this tag with pushExtension.
      _currentTag = token.tag;
    }

    return token;
  }

  private void parse(InputStream a_StreamData) throws IOException
  {
    _dataInput = a_StreamData;

    // Cleared so the extension comes only from this document's header; if none is found the
    // document is rejected below.
    _currentExtension = null;
    // Header order: version byte, public identifier, its string-table index when the identifier is
    // 0, charset, then the string table length.
    _version = getByte();
    _publicIdentifier = getInteger();
    
    if (_publicIdentifier == 0)
      _publicIdentifierIndex = getInteger();
    
    _charset = getInteger();
    
    int stringTableLen = getInteger();
    
    // The table must fit in the bytes declared by the caller.
    if (stringTableLen < 0 || stringTableLen > (_size - _pos))
        throw new IOException("Invalid data received in wbxml.");
    
    // A declared identifier equal to the caller's, or the unknown identifier 1, starts the
    // document in the caller's extension at depth 0.
    if (_publicIdentifier > 0 && _publicIdentifier == _wbxmlExtension.IdIdentifier)
        _currentExtension = new Extension(_wbxmlExtension.Extension,0);
    // An unknown public identifier leaves the document to the extension the caller expects.
    else if (_publicIdentifier == UNKNOWN_PUBLIC_IDENTIFIER)
        _currentExtension = new Extension(_wbxmlExtension.Extension,0);
    
    if (stringTableLen > 0)
    {
      byte[] stringTableData = new byte[stringTableLen];
      int readLen = 0;
      // A stream read may return fewer bytes than asked, so reading repeats until the whole table
      // is in.
      while (readLen < stringTableLen)
      {
        int n = _dataInput.read(stringTableData, readLen, stringTableLen - readLen);
        if (n == -1)
          throw new IOException("Unexpected end of wbxml data.");
        readLen += n;
      }
      _pos += stringTableLen;
      _stringTableData = stringTableData;
      
      StringBuffer temp = new StringBuffer(stringTableLen);
      int offset = 0;
      // Splits the table at zero bytes, one char per byte, keyed by each string's start offset:
      // "ab\0cd\0" gives 0 -> "ab" and 3 -> "cd"; consecutive zeros add nothing.
      for (int i = 0; i < stringTableLen; i++)
      {
        if (stringTableData[i] == TERM_STR)
        {
          if (temp.length() > 0)
          {
            _stringTable.put(new Integer(offset), temp.toString());
            temp = new StringBuffer(stringTableLen);
          }
        }
        else
        {
          if (temp.length() == 0)
            offset = i;
        
          temp.append((char)stringTableData[i]);
        }
      }
      
      if (temp.length() > 0)
      {
        _stringTable.put(new Integer(offset), temp.toString());
      }

      // With identifier 0 the table string at _publicIdentifierIndex picks extension 0 or 2, but
      // only if no extension was set above.
      if (_publicIdentifier == 0 && _stringTable.size() > 0 && _currentExtension == null)
          if (((String)_stringTable.get(new Integer(_publicIdentifierIndex))).equalsIgnoreCase("-//SYNCML//DTD SyncML 1.2//EN"))
              _currentExtension = new Extension(0,0);
          else if (((String)_stringTable.get(_publicIdentifierIndex)).equalsIgnoreCase("-//SYNCML//DTD DevInf 1.2//EN"))
              _currentExtension = new Extension(2,0);
    }
    
    if (_currentExtension == null)
        throw new IOException("Invalid data received in wbxml.");
    
    process();
   }
  
  private void process() throws IOException
  {
    boolean stop = false;
    
    // Runs while a kept token or unread input remains and no text event asked to stop.
    while ((_pendingToken != null || _dataInput.available() > 0) && !stop)
    {
      // A token read after a text run is handled before any new read.
      Token token = _pendingToken != null ? _pendingToken : getNextToken();
      _pendingToken = null;

      switch (token.type)
      {
        case Token.TAG:
            if (token.tag.end)
                _wbxmlEvent.endElement(token.tag.extension,token.tag.tagId);
            else
            {
                // The stream startElement returns is kept for the opaque data that follows; a tag
                // without content is closed at once since no END byte will come for it.
                _outputStream = _wbxmlEvent.startElement(
                    token.tag.extension,
                    token.tag.rootExtension,
                    token.tag.tagId, 
                    token.tag.attributes);
                if (!token.tag.hasContent)
                    _wbxmlEvent.endElement(token.tag.extension,token.tag.tagId);
            }
           break;
        case Token.STRING_DATA:
            // A text may come as several string tokens (inline strings and string table
            // references): they are given as one text, and the token read after them is kept.
            StringBuffer text = new StringBuffer();
            while (token != null && token.type == Token.STRING_DATA)
            {
              if (token.stringData != null)
                text.append(token.stringData);
              token = _dataInput.available() > 0 ? getNextToken() : null;
            }
            _pendingToken = token;
            // Returning true stops the loop; the kept token waits in _pendingToken for resume().
            if (_wbxmlEvent.dataElement(text.toString()))
                stop = true;
           break;
        case Token.BYTES_DATA:
            // -1 means the value came whole; otherwise the part is reported with the bytes still
            // expected in total, and that count drops by the part's length.
            if (_sizeData == -1)
                _wbxmlEvent.dataElement(token.bytesData);
            else
            {
            	_wbxmlEvent.dataElement(token.bytesData, _sizeData);
            	if (token.bytesData != null)
            	    _sizeData -= token.bytesData.length;
            }
           break;
      }
    }

  }
  
  /**
   *   Parse raw data received from server
   */
  public void parseBuffer(byte[] a_Buffer, int a_Size) throws IOException
  {
    // _size bounds opaque reads to the given byte count and _pos restarts at 0 for this document.
    _size = a_Size;
    _pos = 0;
   
    parse(new ByteArrayInputStream(a_Buffer, 0, a_Size));
  }
  
  public void parseStream(InputStream a_Stream, int a_Size) throws IOException
  {
    // a_Size plays the same role as in parseBuffer, bounding opaque reads from the stream.
    _size = a_Size;
    _pos = 0;
      
    parse(a_Stream);
  }

  public void resume() throws IOException
  {
	  // Continues after a text event stopped process, starting with the kept token.
	  process();
  }
  
  public void resume(byte[] a_Buffer) throws IOException
  {
    _size = a_Buffer.length;
    _pos = 0;
   
    _dataInput = new ByteArrayInputStream(a_Buffer);
    
    // Reads the bytes still owed for a split opaque value: with 3000 owed and a 2000-byte buffer,
    // 2000 are reported with 3000 and 1000 stay owed; with 1000 owed and a 4096-byte buffer,
    // getBytes sets _sizeData to -1, so the value ends and the rest of the buffer is parsed.
    byte[] datas = getBytes(_sizeData);
    
    if (_sizeData == -1)
    {
        _wbxmlEvent.dataElement(datas);
        process();
    }
    else
    {
        _wbxmlEvent.dataElement(datas, _sizeData);
        _sizeData -= datas.length;
    }
  }
}
