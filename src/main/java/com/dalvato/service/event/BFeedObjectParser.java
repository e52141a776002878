/*
 * Decodes one WbXml feed item into the TEvent given to the constructor, and converts event types
 * between server and client numbering. parse hands the bytes to a WbXmlParser that calls back
 * startElement, dataElement and endElement on this object. startElement records the current tag,
 * dataElement passes non-empty text to data, which stores it in the matching TEvent field, and
 * endElement clears the tag. The static conversion methods are also used by BFeedObjectEncoder
 * when it writes the type.
 */
package com.dalvato.service.event;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Parseur d'objet WbXml pour l'event.
 */
public class BFeedObjectParser extends BSyncMLCommonReader implements IWbXmlEvent
{
  /** The SyncML parser. */
  private WbXmlParser _wbxmlParser;
  /** Evenement Vox. */
  private TEvent _item;
  
  /** Type systeme de l'evenement. */
  public static final int SERVER_TYPE_SYSTEM = 1;
  
  /** Lieu. */
  public static final int SERVER_TYPE_PLACE = 2;
  
  /** Activite. */
  public static final int SERVER_TYPE_ACTIVITY = 3;
  
  /** Rappel. */
  public static final int SERVER_TYPE_REMINDER = 4;
  
  /** Presentation. */
  public static final int SERVER_TYPE_INTRODUCE = 5;
  
  /** Decouverte. */
  public static final int SERVER_TYPE_DISCOVER = 6;
  
  /** Invitation. */
  public static final int SERVER_TYPE_INVITATION = 7;
  
  /** Commentaire. */
  public static final int SERVER_TYPE_COMMENT = 8;
  
  /** Appel. */
  public static final int SERVER_TYPE_CALL = 9;
  
  /** SMS. */
  public static final int SERVER_TYPE_SMS = 10;
  
  /** Message. */
  public static final int SERVER_TYPE_MESSAGE_APP = 11;
  
  /** IM. */
  public static final int SERVER_TYPE_IM = 12;
  
  /** VoiceMail. */
  public static final int SERVER_TYPE_VOICE_MAIL = 13;
  
  /**
   * Permet de lire les donnees.
   * @param a_Item item a lire
   */
  public BFeedObjectParser(TEvent a_Item)
  {
    // This object is registered as the callback target, with the feed extension tag set, so
    // parsing feeds the methods below.
    _wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FeedExtension);
    _item = a_Item;
  }

  /**
   * Retourne l'evenement lu.
   * @return l'evenement
   */
  public TEvent getItem()
  {
    return _item;
  }
  
  public void close()
  {
  }
  
  /**
   * Parse un tableau de byte au format WbXml
   * et le convertit en un evenement Vox.
   * @param a_Data les donnees a parser.
   * @throws SyncException Tout probleme.
   */
  public void parse(byte[] a_Data) throws SyncException
  {
    try
    {
      // The whole array is parsed; the TEvent is filled in place as callbacks arrive.
      _wbxmlParser.parseBuffer(a_Data, a_Data.length);
    }
    catch (IOException e)
    {
      if(AppConfig.DEBUG) BSyncDBLogger.error(e);
      // Only IOException is wrapped; a NumberFormatException from a numeric field in data is not
      // caught here and reaches the caller.
      throw new SyncException(10);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void start(int a_tagId)
  {
    // The tag is remembered so the next text callback knows which field it belongs to.
    _currentTag = a_tagId;
  }

  /**
   * {@inheritDoc}
   */
  public void end(int a_tagId)
  {
    // Resetting to 0 makes any text after an element's end fall into the default case and be
    // ignored.
    _currentTag = 0;
  }

  /**
   * {@inheritDoc}
   */
  public boolean data(String a_Data)
  {
    // Each tag id from 187 to 201 fills one TEvent field, the same ids BFeedObjectEncoder writes;
    // other tags are ignored.
    switch (_currentTag)
    {
    case 187:
      // The server type is converted, so server 9 becomes client 100, and an unknown type becomes
      // -1.
      _item.Type = convertServerTypeToClientType(Integer.parseInt(a_Data));
      break;
    case 188:
      _item.Read = Integer.parseInt(a_Data);
      break;
    case 189:
      _item.Status = Integer.parseInt(a_Data);
      break;
    case 190:
      _item.Priority = Integer.parseInt(a_Data);
      break;
    case 191:
      // Dates arrive as UTC strings and are stored as millisecond times.
      _item.Begin = BUtils.UTCToDate(a_Data).getTime();
      break;
    case 192:
      _item.End = BUtils.UTCToDate(a_Data).getTime();
      break;
    case 193:
      _item.ContactGUID = Long.parseLong(a_Data);
      break;
    case 194:
      _item.Msisdn = a_Data;
      break;
    case 195:
      _item.Data = a_Data;
      break;
    case 196:
      _item.Modified = BUtils.UTCToDate(a_Data).getTime();
      break;
    case 197:
      _item.Created = BUtils.UTCToDate(a_Data).getTime();
      break;
    case 198:
      _item.ExId = Long.parseLong(a_Data);
      break;
    case 199:
      _item.XmppId = a_Data;
      break;
    case 200:
      _item.LParam = Long.parseLong(a_Data);
      break;
      
    case 201:
        _item.sService = a_Data;
        break;
      
    default: // rien pour les autres
    }
    // Always returns false, whichever tag was handled.
    return false;
  }

  // --------------------------------------------------------------------------------------------------------------------
  // Implementation de IWbXmlEvent :
  /** {@inheritDoc}. */
  @Override
  public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException
  {
    // Extension and local id are turned into one tag id; a result of 0 leaves the current tag
    // unchanged.
    int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
    if (tagId != 0)
    {
      start(tagId);
    }
    return null;
  }

  /** {@inheritDoc}. */
  @Override
  public void endElement(int a_Ext, int a_Id) throws IOException
  {
    int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
    if (tagId != 0)
    {
      end(tagId);
    }
  }

  /** {@inheritDoc}. */
  @Override
  public boolean dataElement(String a_Data) throws IOException
  {
    // Null or empty text is not passed to data, so fields keep their previous values.
    return (a_Data != null && a_Data.length() > 0 ? data(a_Data) : false);
  }

  /** {@inheritDoc}. */
  @Override
  public void dataElement(byte[] a_Data) throws IOException
  {
    // Binary content is ignored for every tag.
    if (a_Data == null || a_Data.length == 0)
    {
      return;
    }
    
    switch (_currentTag)
    {
      case 0:
        // Nothing to do here
        break;
      default:
    }
  }

  /**
   * Rien de fonctionnel.
   * Ne sert à rien ici.
   * {@inheritDoc}
   */
  @Override
  public void dataElement(byte[] a_Data, int a_Size) throws IOException
  {
    // nothing
  }
  
  /**
   * Converti le type serveur vers client.
   * @param a_ServerType le type
   * @return le type converti
   */
  public static int convertServerTypeToClientType(int a_ServerType)
  {
    // Unknown server types return -1.
    int iRet = -1;
    
    switch (a_ServerType)
    {
    case SERVER_TYPE_SYSTEM:
      iRet = 1;
      break;
    case SERVER_TYPE_PLACE:
      iRet = 2;
      break;
    case SERVER_TYPE_ACTIVITY:
      iRet = 3;
      break;
    case SERVER_TYPE_REMINDER:
      iRet = 4;
      break;
    case SERVER_TYPE_INTRODUCE:
      iRet = 5;
      break;
    // Types 6 to 8 are not in order: server 6 maps to client 7, server 7 to client 8, and server 8
    // to client 6.
    case SERVER_TYPE_DISCOVER:
      iRet = 7;
      break;
    case SERVER_TYPE_INVITATION:
      iRet = 8;
      break;
    case SERVER_TYPE_COMMENT:
      iRet = 6;
      break;
    case SERVER_TYPE_CALL:
      // Server types 9 to 13 map to client types 100 to 104.
      iRet = 100;
      break;
    case SERVER_TYPE_SMS:
      iRet = 101;
      break;
    case SERVER_TYPE_MESSAGE_APP:
      iRet = 102;
      break;
    case SERVER_TYPE_IM:
      iRet = 103;
      break;
    case SERVER_TYPE_VOICE_MAIL:
      iRet = 104;
      break;
    default:
    }

    return iRet;
  }
  
  /**
   * Converti le type client vers serveur.
   * @param a_ClientType le type
   * @return le type converti
   */
  public static int convertClientTypeToServerType(int a_ClientType)
  {
    // Exact inverse of the method above, so a known client type survives a round trip, for example
    // client 6 to server 8 and back to client 6; unknown client types return -1.
    int iRet = -1;
    
    switch (a_ClientType)
    {
    case 1:
      iRet = SERVER_TYPE_SYSTEM;
      break;
    case 2:
      iRet = SERVER_TYPE_PLACE;
      break;
    case 3:
      iRet = SERVER_TYPE_ACTIVITY;
      break;
    case 4:
      iRet = SERVER_TYPE_REMINDER;
      break;
    case 5:
      iRet = SERVER_TYPE_INTRODUCE;
      break;
    case 6:
      iRet = SERVER_TYPE_COMMENT;
      break;
    case 7:
      iRet = SERVER_TYPE_DISCOVER;
      break;
    case 8:
      iRet = SERVER_TYPE_INVITATION;
      break;
    case 100:
      iRet = SERVER_TYPE_CALL;
      break;
    case 101:
      iRet = SERVER_TYPE_SMS;
      break;
    case 102:
      iRet = SERVER_TYPE_MESSAGE_APP;
      break;
    case 103:
      iRet = SERVER_TYPE_IM;
      break;
    case 104:
      iRet = SERVER_TYPE_VOICE_MAIL;
      break;
    default:
    }

    return iRet;
  }
}
