package com.dalvato.service.event;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BUtils;

/**
 * Encodeur d'objet WbXml au format ServeurFeed pour l'evenement.
 */
public class BFeedObjectEncoder
{
  /** Contenu du type. */
  public static final String CONTENT_TYPE = "application/dalvato-feed+wbxml";

  /** Le evenement. */
  private TEvent _item;

  /** Version du type contenu. */
  public static final String CONTENT_VERSION = "1.0";

  /**
   * Ecrit l'item.
   * @param a_Item item a encoder
   */
  public BFeedObjectEncoder(TEvent a_Item)
  {
    _item = a_Item;
  }

  /**
   * Encode l'evenement.
   * @param a_Partial encodage partiel
   * @return tableau encode
   * @throws SyncException exception
   */
  public byte[] encode(boolean a_Partial) throws SyncException
  {
    // The numeric codes here must match the tag ids that BFeedObjectParser.data() handles: 186
    // wraps the item, and 187 to 201 are the fields.
    WbXmlWriter writer = new WbXmlWriter(100);
    writer.startDocument(8, 4616, false);
    writer.startElement(186);

    // Types are sent in the server numbering. A client type with no mapping is sent as -1.
    writer.element(187, 
        Integer.toString(BFeedObjectParser.convertClientTypeToServerType(_item.Type)));
    writer.element(188, Integer.toString(_item.Read));
    writer.element(189, Integer.toString(_item.Status));
    writer.element(190, Integer.toString(_item.Priority));
    // Times are sent as UTC strings built from the millisecond values in the item.
    writer.element(191, BUtils.dateToUTC(_item.Begin));
    writer.element(192, BUtils.dateToUTC(_item.End));
    writer.element(193, Long.toString(_item.ContactGUID));
    writer.element(198, Long.toString(_item.ExId));
    writer.element(194, _item.Msisdn);
    writer.element(195, _item.Data);
    writer.element(196, BUtils.dateToUTC(_item.Modified));
    writer.element(197, BUtils.dateToUTC(_item.Created));
    writer.element(199, _item.XmppId);
    writer.element(200, Long.toString(_item.LParam));
    writer.element(201, _item.sService);
    
    writer.endElement(186);
    writer.endDocument();
    return writer.getData();
  }
}
