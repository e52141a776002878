package com.dalvato.sync.client.engine.parser;

/**
 * WBXML tables of the engine. The readers and writers name tags by the engine's own ids; TagTable
 * maps them to the tokens of each code page: the OMA SyncML 1.2 page (0), MetInf (1) and DevInf
 * (2, code page 0 of a DevInf document), and the engine's file, folder, message, feed and
 * conversation pages.
 */
public class SYNCMLENUM
{
  public static final TWbXmlExtension SyncMlExtension = new TWbXmlExtension(SyncMLParam.SYNCML_12, TagTable.PAGE_SYNCML);
  public static final TWbXmlExtension DevInfExtension = new TWbXmlExtension(SyncMLParam.DEVINF_12, TagTable.PAGE_DEVINF);
  public static final TWbXmlExtension FileExtension = new TWbXmlExtension(SyncMLParam.FILE, TagTable.PAGE_FILE);
  public static final TWbXmlExtension FolderExtension = new TWbXmlExtension(SyncMLParam.FOLDER, TagTable.PAGE_FOLDER);
  public static final TWbXmlExtension MessageExtension = new TWbXmlExtension(SyncMLParam.MESSAGE, TagTable.PAGE_MESSAGE);
  public static final TWbXmlExtension FeedExtension = new TWbXmlExtension(SyncMLParam.FEED, TagTable.PAGE_FEED);
  public static final TWbXmlExtension ConversationExtension = new TWbXmlExtension(SyncMLParam.CONVERSATION, TagTable.PAGE_CONVERSATION);

  /**
   * WBXML public identifiers of the documents.
   */
  public static class SyncMLParam
  {
    public static final int SYNCML_12 = 0x1201;
    public static final int FILE = 0x1202;
    public static final int DEVINF_12 = 0x1203;
    public static final int FOLDER = 0x1204;
    public static final int MESSAGE = 0x1205;
    public static final int FEED = 0x1208;
    public static final int CONVERSATION = 0x1209;

    public static final String SYNCML_12_NAME = "-//SYNCML//DTD SyncML 1.2//EN";
    public static final String DEVINF_12_NAME = "-//SYNCML//DTD DevInf 1.2//EN";

    /**
     * The string form of a public identifier, written in the string table; null for the
     * documents that have none, which are then identified by number.
     */
    public static String getStringIdentifier(int a_PublicIdentifier)
    {
      switch (a_PublicIdentifier)
      {
      case SYNCML_12:
        return SYNCML_12_NAME;
      case DEVINF_12:
        return DEVINF_12_NAME;
      default:
        return null;
      }
    }
  }

  public static class TagTable
  {
    public static final int PAGE_SYNCML = 0;
    public static final int PAGE_METINF = 1;
    public static final int PAGE_DEVINF = 2;
    public static final int PAGE_FILE = 3;
    public static final int PAGE_FOLDER = 4;
    public static final int PAGE_MESSAGE = 6;
    public static final int PAGE_FEED = 8;
    public static final int PAGE_CONVERSATION = 9;

    /** The first tag token of a code page; lower values are global tokens. */
    private static final int FIRST_TOKEN = 0x05;

    /**
     * Engine tag id of each token of a page, from token 0x05 on; 0 for a token with no tag.
     */
    private static final int[][] PAGES = new int[10][];

    /** Token of each engine tag id, by page; 0 when the page has no such tag. */
    private static final int[][] TOKENS = new int[10][];

    static
    {
      // SyncML 1.2: Add (0x05) .. Sequence (0x24), SessionID (0x25) .. SyncML (0x2D),
      // Target (0x2E), TargetRef (0x2F), reserved (0x30), VerDTD (0x31), VerProto (0x32),
      // NumberOfChanges, MoreData, Field, Filter, Record, FilterType, SourceParent,
      // TargetParent, Move, Correlator (0x3C)
      PAGES[PAGE_SYNCML] = concat(new int[][] {
          range(1, 4), range(6, 33), range(35, 43), {45, 46, 0, 47, 48},
          {100, 101, 123, 106, 107, 122, 119, 120, 121, 0}});
      // MetInf 1.2: Anchor (0x05) .. Version (0x14), MaxObjSize, FieldLevel
      PAGES[PAGE_METINF] = concat(new int[][] {range(49, 64), {102, 108}});
      // DevInf 1.2: CTCap (0x05) .. XVal (0x27), UTC, SupportNumberOfChanges, SupportLargeObjs,
      // Property, PropParam, MaxOccur, NoTruncate (0x2E), reserved (0x2F), Filter-Rx,
      // FilterCap, FilterKeyword, FieldLevel, SupportHierarchicalSync (0x34)
      PAGES[PAGE_DEVINF] = concat(new int[][] {range(65, 99),
          {103, 104, 105, 109, 110, 111, 113, 0, 114, 115, 116, 117, 118}});
      PAGES[PAGE_FILE] = range(124, 141);
      PAGES[PAGE_FOLDER] = range(150, 160);
      PAGES[PAGE_MESSAGE] = concat(new int[][] {range(212, 224), {150}});
      PAGES[PAGE_FEED] = range(186, 201);
      PAGES[PAGE_CONVERSATION] = range(230, 237);

      for (int page = 0; page < PAGES.length; page++)
      {
        if (PAGES[page] == null)
          continue;
        TOKENS[page] = new int[256];
        for (int i = 0; i < PAGES[page].length; i++)
          if (PAGES[page][i] != 0)
            TOKENS[page][PAGES[page][i]] = i + FIRST_TOKEN;
      }
    }

    private static int[] range(int a_First, int a_Last)
    {
      int[] result = new int[a_Last - a_First + 1];
      for (int i = 0; i < result.length; i++)
        result[i] = a_First + i;
      return result;
    }

    private static int[] concat(int[][] a_Parts)
    {
      int len = 0;
      for (int i = 0; i < a_Parts.length; i++)
        len += a_Parts[i].length;
      int[] result = new int[len];
      int pos = 0;
      for (int i = 0; i < a_Parts.length; i++)
      {
        System.arraycopy(a_Parts[i], 0, result, pos, a_Parts[i].length);
        pos += a_Parts[i].length;
      }
      return result;
    }

    /**
     * The WBXML token of an engine tag in a code page, 0 if the page has no such tag.
     */
    public static int getWbxmlId(int a_Page, int a_Id)
    {
      if (a_Page < 0 || a_Page >= TOKENS.length || TOKENS[a_Page] == null || a_Id < 0 || a_Id >= 256)
        return 0;
      return TOKENS[a_Page][a_Id];
    }

    /**
     * The engine tag of a WBXML token (without its attribute and content bits) in a code page,
     * 0 if the token is unknown.
     */
    public static int getSyncMlId(int a_Page, int a_Token)
    {
      if (a_Page < 0 || a_Page >= PAGES.length || PAGES[a_Page] == null)
        return 0;
      int index = (a_Token & 0x3F) - FIRST_TOKEN;
      if (index < 0 || index >= PAGES[a_Page].length)
        return 0;
      return PAGES[a_Page][index];
    }
  }
}
