package com.dalvato.sync.client.engine.xml;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The Class BXmlParser.
 */
public class BXmlParser
	implements
		ContentHandler
{
	
	/** The _xml reader. */
	private XMLReader _xmlReader;

	/** The _xml event. */
	private IXmlEvent _xmlEvent;

	/** The _xml content. */
	private StringBuffer _xmlContent;

	/**
	 * Constructor.
	 * 
	 * @param a_FileXmlEvent xml event listener
	 */
	public BXmlParser(final IXmlEvent a_FileXmlEvent)
	{
		SAXParserFactory spf;
		SAXParser sp;
		try
		{
			spf = SAXParserFactory.newInstance();
			// Local names are reported only with namespace processing, Android's default.
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();
			_xmlReader = sp.getXMLReader();
			// External general entities, external parameter entities and external DTD loading are
			// switched off, so a parsed document cannot make the parser read outside resources.
			setReaderFeature(_xmlReader, "http://xml.org/sax/features/external-general-entities", false);
			setReaderFeature(_xmlReader, "http://xml.org/sax/features/external-parameter-entities", false);
			setReaderFeature(_xmlReader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception se)
		{
			se.printStackTrace();
		}
		_xmlReader.setContentHandler(this);
		_xmlEvent = a_FileXmlEvent;
	}

	/**
	 * Sets a feature on the reader when the underlying implementation knows it.
	 */
	private static void setReaderFeature(final XMLReader a_Reader, final String a_Name, final boolean a_Value)
	{
		// Features the underlying SAX implementation does not know are ignored. Parser creation
		// therefore still succeeds on implementations that lack one of the settings.
		try
		{
			a_Reader.setFeature(a_Name, a_Value);
		}
		catch (SAXException ex)
		{
			// feature not recognized or not supported by this implementation
		}
	}

	/**
	 * Sets the events listenener for XML file parsing.
	 * 
	 * @param a_FileXmlEvent events listener for XML file parsing
	 */
	public void setXmlEvent (final IXmlEvent a_FileXmlEvent)
	{
		_xmlEvent = a_FileXmlEvent;
	}

	/**
	 * Analyse the XML contained in <code>a_FileName</code> file.
	 * 
	 * @param a_FileName xml file name to parse
	 * 
	 * @throws XmlParserException parsing file error
	 */
	public void parseFile (final String a_FileName) throws XmlParserException
	{
		FileReader file;

		try
		{
			file = new FileReader(a_FileName);
		}
		catch (FileNotFoundException ex)
		{
			throw new XmlParserException(XmlParserException.FILE_NOT_FOUND, ex);
		}
		try
		{
			// The reader is closed here only after a successful parse. It is not closed on the
			// error paths below.
			_xmlReader.parse(new InputSource(file));
			file.close();
		}
		catch (IOException ex)
		{
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		}
		catch (SAXException ex)
		{
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		}
	}

	/**
	 * Analyse the XML contained in <code>a_Buffer</code> buffer.
	 * 
	 * @param a_Buffer xml buffer to parse
	 * 
	 * @throws XmlParserException parsing file error
	 */
	public void parseBuffer (final byte[] a_Buffer) throws XmlParserException
	{
		// The whole buffer is parsed from memory, and the encoding is detected by the parser from
		// the bytes.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(a_Buffer);
        try
		{
        	_xmlReader.parse(new InputSource(inputStream));
		}
		catch (IOException ex)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		}
		catch (SAXException ex)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		}
	}

	/**
	 * Analyse the XML contained in <code>a_Stream</code> stream.
	 * 
	 * @param a_Stream xml stream to parse
	 * 
	 * @throws XmlParserException parsing file error
	 */
	public void parseStream (final InputStream a_Stream) throws XmlParserException
	{
        try
		{
        	_xmlReader.parse(new InputSource(a_Stream));
		}
		catch (IOException ex)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		}
		catch (SAXException ex)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		}
	}

    @Override
    public void characters (final char[] a_Ch, final int a_Start, final int a_Length) {
        if (_xmlContent == null) {
            _xmlContent = new StringBuffer();
        }
        // SAX may split one text node into several calls, so chunks accumulate until the element
        // ends. If a chunk begins with '\n' and the char just before it in the same array is '\r',
        // every leading '\n' is written as "\r\n". For example, with "\r\n\nab" and start on the
        // first '\n', the result is "\r\n\r\nab". The start > 0 check keeps a_Ch[start - 1] inside
        // the array.
        int start = a_Start;
        int len = a_Length;
        // Keep '\r\n' for line feeds that follow a carriage return
        if (start > 0 && a_Ch[start] == '\n' && a_Ch[start - 1] == '\r') {
            while (len > 0 && a_Ch[start] == '\n') {
                _xmlContent.append("\r\n");
                start++;
                len--;
            }
        }
        if (len > 0) {
            _xmlContent.append(a_Ch, start, len);
        }
    }
    
    @Override
	public void endDocument ()
	{
	}

	@Override
	public void endElement (final String a_NamespaceURI, final String a_LocalName, final String a_qName)
	{
		// Text is reported only when non-empty, and is always reported before endElement. The
		// buffer is emptied so it can be reused for the next element.
		if (_xmlContent != null && _xmlContent.length() > 0)
		{
			_xmlEvent.dataElement(_xmlContent.toString());
			_xmlContent.delete(0,_xmlContent.length());
		}
		_xmlEvent.endElement(a_LocalName);
	}

	@Override
	public void endPrefixMapping (final String a_Prefix)
	{
	}

	@Override
	public void ignorableWhitespace (final char[] a_Ch, final int a_Start, final int a_Length)
	{
	}

	@Override
	public void processingInstruction (final String a_Target, final String a_Data)
	{
	}

	@Override
	public void setDocumentLocator (final Locator a_Locator)
	{
	}

	@Override
	public void skippedEntity (final String a_Name)
	{
	}

	@Override
	public void startDocument ()
	{
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startElement (final String a_NamespaceURI, final String a_LocalName,
							  final String a_qName, final Attributes a_Atts)
	{
		// Attributes are keyed by local name. Two attributes with the same local name in different
		// namespaces overwrite each other, and the last one wins.
		Map map = new HashMap(a_Atts.getLength());
		for (int i = 0; i < a_Atts.getLength(); i++)
		{
			String uri = a_Atts.getLocalName(i);
			String value = a_Atts.getValue(i);
			map.put(uri, value);
		}
		if (_xmlContent != null)
		{
			// Any text collected before a child element starts is dropped, so only text directly
			// before an end tag reaches dataElement.
			_xmlContent.delete(0,_xmlContent.length());
		}
		_xmlEvent.startElement(a_LocalName, map);
	}

	@Override
	public void startPrefixMapping (final String a_Prefix, final String a_Uri)
	{
	}
}
