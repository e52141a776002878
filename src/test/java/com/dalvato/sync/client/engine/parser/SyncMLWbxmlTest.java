package com.dalvato.sync.client.engine.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParser;

/**
 * SyncML 1.2 WBXML as the engine writes and reads it, checked against kXML2's encoder and decoder
 * with the OMA SyncML and MetInf code pages.
 */
public class SyncMLWbxmlTest {

    /** Code page 0 of a DevInf 1.2 document (OMA DS DevInf 1.2), from token 0x05 on. */
    private static final String[] DEVINF_12 = {
        "CTCap", "CTType", "DataStore", "DataType", "DevID", "DevInf", "DevTyp", "DisplayName", "DSMem",
        "Ext", "FwV", "HwV", "Man", "MaxGUIDSize", "MaxID", "MaxMem", "Mod", "OEM", "ParamName",
        "PropName", "Rx", "Rx-Pref", "SharedMem", "MaxSize", "SourceRef", "SwV", "SyncCap", "SyncType",
        "Tx", "Tx-Pref", "ValEnum", "VerCT", "VerDTD", "XNam", "XVal", "UTC", "SupportNumberOfChanges",
        "SupportLargeObjs", "Property", "PropParam", "MaxOccur", "NoTruncate", null, "Filter-Rx",
        "FilterCap", "FilterKeyword", "FieldLevel", "SupportHierarchicalSync"};

    private static TSourceTarget locUri(String uri) {
        TSourceTarget st = new TSourceTarget();
        st.LocUri = uri;
        return st;
    }

    /** The opaque data met by the last decode, in order. */
    private final List<byte[]> opaques = new ArrayList<byte[]>();

    /**
     * The elements of a WBXML document in order: "path" for each element, "path=text" for its text
     * (opaque data read as UTF-8).
     */
    private List<String> decode(WbxmlParser parser, byte[] wbxml) throws Exception {
        opaques.clear();
        parser.setInput(new ByteArrayInputStream(wbxml), null);
        List<String> out = new ArrayList<String>();
        List<String> path = new ArrayList<String>();
        for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
            if (event == XmlPullParser.START_TAG) {
                path.add(parser.getName());
                out.add(join(path));
            } else if (event == XmlPullParser.END_TAG) {
                path.remove(path.size() - 1);
            } else if (event == XmlPullParser.TEXT) {
                out.add(join(path) + "=" + parser.getText());
            } else if (event == WbxmlParser.WAP_EXTENSION && parser.getWapCode() == Wbxml.OPAQUE) {
                opaques.add((byte[]) parser.getWapExtensionData());
                out.add(join(path) + "=" + new String((byte[]) parser.getWapExtensionData(), "UTF-8"));
            }
        }
        return out;
    }

    private static String join(List<String> path) {
        StringBuilder b = new StringBuilder();
        for (String p : path) {
            b.append(b.length() > 0 ? "/" : "").append(p);
        }
        return b.toString();
    }

    @Test
    public void messageWrittenByTheEngineDecodesWithKxml() throws Exception {
        BSyncMLWriter writer = new BSyncMLWriter(4000);
        writer.setMaxBufferSize(4000);

        TSyncHeader header = new TSyncHeader();
        header.VersionDtd = "1.2";
        header.VersionProto = "SyncML/1.2";
        header.SessionId = "17";
        header.MsgId = 1;
        header.Source = locUri("IMEI:490154203237518");
        header.Target = locUri("http://127.0.0.1:18081/sync");
        header.MaxMsgSize = 4000;
        header.Credential = new TCredential();
        header.Credential.Type = "syncml:auth-basic";
        header.Credential.Format = "b64";
        header.Credential.Data = "dXNlcjpwYXNz";
        writer.startMessage(header, false);

        TAlert alert = new TAlert();
        alert.CmdId = 1;
        alert.SyncMode = 201;
        alert.Source.LocUri = "contacts";
        alert.Target.LocUri = "card";
        alert.NewSync = "20240101T120000Z";
        writer.alert(alert);

        TStatus status = new TStatus();
        status.CmdId = 2;
        status.MsgRef = 1;
        status.CmdRef = 0;
        status.Cmd = PARSERENUM.SyncCmd.SYNCHDR;
        status.TargetRef = "IMEI:490154203237518";
        status.SourceRef = "http://127.0.0.1:18081/sync";
        status.RetCode = 200;
        writer.status(status);

        writer.startSync(new TStartSync("contacts", "card", 1, 0, 3));
        TSyncCmd replace = new TSyncCmd(PARSERENUM.SyncCmd.REPLACE);
        replace.CmdId = 4;
        replace.EncodingType = "text/x-vcard";
        replace.Items = new TItem[] {new TItem()};
        replace.Items[0].Source = locUri("12");
        replace.Items[0].Data = "BEGIN:VCARD\r\nFN:Ann\r\nEND:VCARD\r\n".getBytes("UTF-8");
        writer.replace(replace);
        TSyncCmd delete = new TSyncCmd(PARSERENUM.SyncCmd.DELETE);
        delete.CmdId = 5;
        delete.Items = new TItem[] {new TItem()};
        delete.Items[0].Source = locUri("13");
        writer.delete(delete);
        writer.endSync();

        TMap map = new TMap();
        map.CmdId = 6;
        map.Source = locUri("contacts");
        map.Target = locUri("card");
        map.Items = new TMapItem[] {new TMapItem()};
        map.Items[0].Source.LocUri = "14";
        map.Items[0].Target.LocUri = "g-9";
        writer.map(map);
        writer.endMessage(true);

        byte[] message = writer.getData();
        // WBXML 1.2, public identifier in the string table at index 0, UTF-8, string table
        byte[] identifier = "-//SYNCML//DTD SyncML 1.2//EN\0".getBytes("UTF-8");
        assertArrayEquals(new byte[] {0x02, 0x00, 0x00, 0x6A, (byte) identifier.length}, Arrays.copyOf(message, 5));
        assertArrayEquals(identifier, Arrays.copyOfRange(message, 5, 5 + identifier.length));
        assertEquals(Arrays.asList(
                "SyncML", "SyncML/SyncHdr",
                "SyncML/SyncHdr/VerDTD", "SyncML/SyncHdr/VerDTD=1.2",
                "SyncML/SyncHdr/VerProto", "SyncML/SyncHdr/VerProto=SyncML/1.2",
                "SyncML/SyncHdr/SessionID", "SyncML/SyncHdr/SessionID=17",
                "SyncML/SyncHdr/MsgID", "SyncML/SyncHdr/MsgID=1",
                "SyncML/SyncHdr/Source", "SyncML/SyncHdr/Source/LocURI",
                "SyncML/SyncHdr/Source/LocURI=IMEI:490154203237518",
                "SyncML/SyncHdr/Target", "SyncML/SyncHdr/Target/LocURI",
                "SyncML/SyncHdr/Target/LocURI=http://127.0.0.1:18081/sync",
                "SyncML/SyncHdr/Meta", "SyncML/SyncHdr/Meta/MaxMsgSize", "SyncML/SyncHdr/Meta/MaxMsgSize=4000",
                "SyncML/SyncHdr/Cred", "SyncML/SyncHdr/Cred/Meta",
                "SyncML/SyncHdr/Cred/Meta/Type", "SyncML/SyncHdr/Cred/Meta/Type=syncml:auth-basic",
                "SyncML/SyncHdr/Cred/Meta/Format", "SyncML/SyncHdr/Cred/Meta/Format=b64",
                "SyncML/SyncHdr/Cred/Data", "SyncML/SyncHdr/Cred/Data=dXNlcjpwYXNz",
                "SyncML/SyncBody",
                "SyncML/SyncBody/Alert", "SyncML/SyncBody/Alert/CmdID", "SyncML/SyncBody/Alert/CmdID=1",
                "SyncML/SyncBody/Alert/Data", "SyncML/SyncBody/Alert/Data=201",
                "SyncML/SyncBody/Alert/Item",
                "SyncML/SyncBody/Alert/Item/Target", "SyncML/SyncBody/Alert/Item/Target/LocURI",
                "SyncML/SyncBody/Alert/Item/Target/LocURI=card",
                "SyncML/SyncBody/Alert/Item/Source", "SyncML/SyncBody/Alert/Item/Source/LocURI",
                "SyncML/SyncBody/Alert/Item/Source/LocURI=contacts",
                "SyncML/SyncBody/Alert/Item/Meta", "SyncML/SyncBody/Alert/Item/Meta/Anchor",
                "SyncML/SyncBody/Alert/Item/Meta/Anchor/Next",
                "SyncML/SyncBody/Alert/Item/Meta/Anchor/Next=20240101T120000Z",
                "SyncML/SyncBody/Status", "SyncML/SyncBody/Status/CmdID", "SyncML/SyncBody/Status/CmdID=2",
                "SyncML/SyncBody/Status/MsgRef", "SyncML/SyncBody/Status/MsgRef=1",
                "SyncML/SyncBody/Status/CmdRef", "SyncML/SyncBody/Status/CmdRef=0",
                "SyncML/SyncBody/Status/Cmd", "SyncML/SyncBody/Status/Cmd=SyncHdr",
                "SyncML/SyncBody/Status/TargetRef", "SyncML/SyncBody/Status/TargetRef=IMEI:490154203237518",
                "SyncML/SyncBody/Status/SourceRef", "SyncML/SyncBody/Status/SourceRef=http://127.0.0.1:18081/sync",
                "SyncML/SyncBody/Status/Data", "SyncML/SyncBody/Status/Data=200",
                "SyncML/SyncBody/Sync", "SyncML/SyncBody/Sync/CmdID", "SyncML/SyncBody/Sync/CmdID=3",
                "SyncML/SyncBody/Sync/Target", "SyncML/SyncBody/Sync/Target/LocURI",
                "SyncML/SyncBody/Sync/Target/LocURI=card",
                "SyncML/SyncBody/Sync/Source", "SyncML/SyncBody/Sync/Source/LocURI",
                "SyncML/SyncBody/Sync/Source/LocURI=contacts",
                // kXML2 names token 0x33 (NumberOfChanges) "NumberOfChanged"
                "SyncML/SyncBody/Sync/NumberOfChanged", "SyncML/SyncBody/Sync/NumberOfChanged=1",
                "SyncML/SyncBody/Sync/Replace", "SyncML/SyncBody/Sync/Replace/CmdID",
                "SyncML/SyncBody/Sync/Replace/CmdID=4",
                "SyncML/SyncBody/Sync/Replace/Meta", "SyncML/SyncBody/Sync/Replace/Meta/Type",
                "SyncML/SyncBody/Sync/Replace/Meta/Type=text/x-vcard",
                "SyncML/SyncBody/Sync/Replace/Item", "SyncML/SyncBody/Sync/Replace/Item/Source",
                "SyncML/SyncBody/Sync/Replace/Item/Source/LocURI",
                "SyncML/SyncBody/Sync/Replace/Item/Source/LocURI=12",
                "SyncML/SyncBody/Sync/Replace/Item/Data",
                "SyncML/SyncBody/Sync/Replace/Item/Data=BEGIN:VCARD\r\nFN:Ann\r\nEND:VCARD\r\n",
                "SyncML/SyncBody/Sync/Delete", "SyncML/SyncBody/Sync/Delete/CmdID",
                "SyncML/SyncBody/Sync/Delete/CmdID=5",
                "SyncML/SyncBody/Sync/Delete/Item", "SyncML/SyncBody/Sync/Delete/Item/Source",
                "SyncML/SyncBody/Sync/Delete/Item/Source/LocURI",
                "SyncML/SyncBody/Sync/Delete/Item/Source/LocURI=13",
                "SyncML/SyncBody/Map", "SyncML/SyncBody/Map/CmdID", "SyncML/SyncBody/Map/CmdID=6",
                "SyncML/SyncBody/Map/Target", "SyncML/SyncBody/Map/Target/LocURI",
                "SyncML/SyncBody/Map/Target/LocURI=card",
                "SyncML/SyncBody/Map/Source", "SyncML/SyncBody/Map/Source/LocURI",
                "SyncML/SyncBody/Map/Source/LocURI=contacts",
                "SyncML/SyncBody/Map/MapItem", "SyncML/SyncBody/Map/MapItem/Target",
                "SyncML/SyncBody/Map/MapItem/Target/LocURI", "SyncML/SyncBody/Map/MapItem/Target/LocURI=g-9",
                "SyncML/SyncBody/Map/MapItem/Source", "SyncML/SyncBody/Map/MapItem/Source/LocURI",
                "SyncML/SyncBody/Map/MapItem/Source/LocURI=14",
                "SyncML/SyncBody/Final"),
                decode(SyncML.createParser(), message));
    }

    @Test
    public void deviceInfoPutByTheEngineDecodesWithTheDevInfPage() throws Exception {
        BSyncMLWriter writer = new BSyncMLWriter(4000);
        TSyncHeader header = new TSyncHeader();
        header.MsgId = 1;
        writer.startMessage(header, true);
        TPut put = new TPut();
        put.CmdId = 1;
        put.Type = "application/vnd.syncml-devinf+wbxml";
        put.Source = locUri("./devinf12");
        put.DevInf.Manufacturer = "ACME";
        put.DevInf.Model = "Phone 1";
        put.DevInf.OEM = "ACME";
        put.DevInf.Firmware = "15";
        put.DevInf.Software = "3.2";
        put.DevInf.Hardware = "15";
        put.DevInf.DeviceId = "IMEI:490154203237518";
        put.DevInf.DeviceType = "Phone";
        put.DevInf.Utc = true;
        put.DevInf.SupportLargeObjs = true;
        TDataStore store = new TDataStore();
        store.SourceRef = "contacts";
        store.MaxGuidSize = 32;
        store.DecodingPref = new TEncodingInf();
        store.DecodingPref.ContentType = "text/x-vcard";
        store.DecodingPref.Version = "2.1";
        store.SyncModes = new int[] {1, 2};
        put.DevInf.DataStores = new TDataStore[] {store};
        writer.put(put);
        writer.endMessage(true);

        byte[] message = writer.getData();
        // optimized header: public identifier 0x1201 as a multi-byte integer, no string table
        assertArrayEquals(new byte[] {0x02, (byte) 0xA4, 0x01, 0x6A, 0x00}, Arrays.copyOf(message, 5));
        List<String> decoded = decode(SyncML.createParser(), message);
        assertEquals(1, opaques.size());
        byte[] devInf = opaques.get(0);
        assertTrue(decoded.containsAll(Arrays.asList("SyncML/SyncBody/Put/CmdID=1",
                "SyncML/SyncBody/Put/Meta/Type=application/vnd.syncml-devinf+wbxml",
                "SyncML/SyncBody/Put/Item/Source/LocURI=./devinf12", "SyncML/SyncBody/Final")));

        WbxmlParser devInfParser = new WbxmlParser();
        devInfParser.setTagTable(0, DEVINF_12);
        assertEquals(Arrays.asList(
                "DevInf", "DevInf/VerDTD", "DevInf/VerDTD=1.2", "DevInf/Man", "DevInf/Man=ACME",
                "DevInf/Mod", "DevInf/Mod=Phone 1", "DevInf/OEM", "DevInf/OEM=ACME", "DevInf/FwV",
                "DevInf/FwV=15", "DevInf/SwV", "DevInf/SwV=3.2", "DevInf/HwV", "DevInf/HwV=15", "DevInf/DevID", "DevInf/DevID=IMEI:490154203237518",
                "DevInf/DevTyp", "DevInf/DevTyp=Phone", "DevInf/UTC", "DevInf/SupportLargeObjs",
                "DevInf/DataStore", "DevInf/DataStore/SourceRef", "DevInf/DataStore/SourceRef=contacts",
                "DevInf/DataStore/MaxGUIDSize", "DevInf/DataStore/MaxGUIDSize=32",
                "DevInf/DataStore/Rx-Pref", "DevInf/DataStore/Rx-Pref/CTType",
                "DevInf/DataStore/Rx-Pref/CTType=text/x-vcard",
                "DevInf/DataStore/Rx-Pref/VerCT", "DevInf/DataStore/Rx-Pref/VerCT=2.1",
                "DevInf/DataStore/SyncCap", "DevInf/DataStore/SyncCap/SyncType",
                "DevInf/DataStore/SyncCap/SyncType=1", "DevInf/DataStore/SyncCap/SyncType",
                "DevInf/DataStore/SyncCap/SyncType=2"),
                decode(devInfParser, devInf));
    }

    @Test
    public void deviceInfoWritesItsExtensionsAfterTheDataStores() throws Exception {
        TDevInf devInf = new TDevInf();
        devInf.DeviceId = "IMEI:490154203237518";
        devInf.DeviceType = "Phone";
        devInf.DataStores = new TDataStore[] {new TDataStore()};
        devInf.DataStores[0].SourceRef = "contacts";
        devInf.Ext = new TDevInfExt[] {new TDevInfExt()};
        devInf.Ext[0].XNam = "X-Photo";
        devInf.Ext[0].XVal = new String[] {"1"};
        BDevInfWriter writer = new BDevInfWriter();
        writer.write(devInf);
        WbxmlParser parser = new WbxmlParser();
        parser.setTagTable(0, DEVINF_12);
        List<String> decoded = decode(parser, writer.getData());
        // DevInf 1.2: (..., DataStore+, Ext*)
        assertTrue(decoded.indexOf("DevInf/DataStore") < decoded.indexOf("DevInf/Ext"));
    }

    /** Records what the reader reports. */
    private static class Recorder implements ISyncHandler {
        final List<Object> calls = new ArrayList<Object>();

        public void startMessage(TSyncHeader a_SyncHeader) { calls.add(a_SyncHeader); }
        public void alert(TAlert a_Alert) { calls.add(a_Alert); }
        public void startSync(TStartSync a_Header) { calls.add(a_Header); }
        public void endSync() { calls.add("endSync"); }
        public void endMessage(boolean a_Final) { calls.add("endMessage final=" + a_Final); }
        public void listSyncCmd(TSyncCmd a_Cmd) { calls.add(a_Cmd); }
        public void results(TResults a_Cmd) { calls.add(a_Cmd); }
        public void status(TStatus a_Status) { calls.add(a_Status); }
        public void get(TGet a_Get) { calls.add(a_Get); }
        public void put(TPut a_Put) { calls.add(a_Put); }
        public void map(TMap a_Map) { calls.add(a_Map); }
    }

    private static void leaf(WbxmlSerializer s, String tag, String text) throws Exception {
        s.startTag(null, tag);
        s.text(text);
        s.endTag(null, tag);
    }

    private static void locUri(WbxmlSerializer s, String tag, String uri) throws Exception {
        s.startTag(null, tag);
        leaf(s, "LocURI", uri);
        s.endTag(null, tag);
    }

    /**
     * Sets the public identifier of a document written by kXML2 (which writes "unknown", 0x01):
     * 0x12nn, as a two-byte multi-byte integer.
     */
    private static byte[] withPublicId(byte[] kxml, int id) {
        assertEquals(0x01, kxml[1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(kxml, 0, 1);
        out.write(0xA4);
        out.write(id);
        out.write(kxml, 2, kxml.length - 2);
        return out.toByteArray();
    }

    private static List<Object> read(byte[] message) throws Exception {
        Recorder recorder = new Recorder();
        BSyncMLReader reader = new BSyncMLReader(recorder);
        reader.setData(message, message.length);
        reader.processData();
        return recorder.calls;
    }

    @Test
    public void messageWrittenByKxmlIsReadByTheEngine() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WbxmlSerializer s = SyncML.createSerializer();
        s.setOutput(bytes, null);
        s.startDocument("UTF-8", null);
        s.startTag(null, "SyncML");
        s.startTag(null, "SyncHdr");
        leaf(s, "VerDTD", "1.2");
        leaf(s, "VerProto", "SyncML/1.2");
        leaf(s, "SessionID", "17");
        leaf(s, "MsgID", "1");
        locUri(s, "Target", "IMEI:490154203237518");
        locUri(s, "Source", "http://127.0.0.1:18081/sync");
        leaf(s, "RespURI", "http://127.0.0.1:18081/sync?s=17");
        s.endTag(null, "SyncHdr");
        s.startTag(null, "SyncBody");
        s.startTag(null, "Status");
        leaf(s, "CmdID", "1");
        leaf(s, "MsgRef", "1");
        leaf(s, "CmdRef", "0");
        leaf(s, "Cmd", "SyncHdr");
        leaf(s, "TargetRef", "http://127.0.0.1:18081/sync");
        leaf(s, "SourceRef", "IMEI:490154203237518");
        leaf(s, "Data", "212");
        s.endTag(null, "Status");
        s.startTag(null, "Alert");
        leaf(s, "CmdID", "2");
        leaf(s, "Data", "201");
        s.startTag(null, "Item");
        locUri(s, "Target", "contacts");
        locUri(s, "Source", "card");
        s.startTag(null, "Meta");
        s.startTag(null, "Anchor");
        leaf(s, "Next", "7");
        s.endTag(null, "Anchor");
        s.endTag(null, "Meta");
        s.endTag(null, "Item");
        s.endTag(null, "Alert");
        s.startTag(null, "Sync");
        leaf(s, "CmdID", "3");
        locUri(s, "Target", "contacts");
        locUri(s, "Source", "card");
        leaf(s, "NumberOfChanged", "2");
        s.startTag(null, "Add");
        leaf(s, "CmdID", "4");
        s.startTag(null, "Meta");
        leaf(s, "Type", "text/x-vcard");
        s.endTag(null, "Meta");
        s.startTag(null, "Item");
        locUri(s, "Source", "g-9");
        // kXML2 writes the words of more than 10 letters as string table references, apart from
        // the rest of the text
        leaf(s, "Data", "BEGIN:VCARD\r\nN:Lefran\u00e7oise;Christopher\r\nEND:VCARD\r\n");
        s.endTag(null, "Item");
        s.endTag(null, "Add");
        s.startTag(null, "Delete");
        leaf(s, "CmdID", "5");
        s.startTag(null, "Item");
        locUri(s, "Target", "13");
        s.endTag(null, "Item");
        s.endTag(null, "Delete");
        s.endTag(null, "Sync");
        s.startTag(null, "Final");
        s.endTag(null, "Final");
        s.endTag(null, "SyncBody");
        s.endTag(null, "SyncML");
        s.endDocument();
        // kXML2 writes the public identifier "unknown" (0x01): read as the SyncML message expected
        List<Object> calls = read(bytes.toByteArray());
        assertEquals(8, calls.size());
        TSyncHeader header = (TSyncHeader) calls.get(0);
        assertEquals("1.2", header.VersionDtd);
        assertEquals("SyncML/1.2", header.VersionProto);
        assertEquals("17", header.SessionId);
        assertEquals(1, header.MsgId);
        assertEquals("IMEI:490154203237518", header.Target.LocUri);
        assertEquals("http://127.0.0.1:18081/sync", header.Source.LocUri);
        assertEquals("http://127.0.0.1:18081/sync?s=17", header.ResponseUri);

        TStatus status = (TStatus) calls.get(1);
        assertEquals(PARSERENUM.SyncCmd.SYNCHDR, status.Cmd);
        assertEquals(1, status.CmdId);
        assertEquals(1, status.MsgRef);
        assertEquals(0, status.CmdRef);
        assertEquals("http://127.0.0.1:18081/sync", status.TargetRef);
        assertEquals("IMEI:490154203237518", status.SourceRef);
        assertEquals(212, status.RetCode);

        TAlert alert = (TAlert) calls.get(2);
        assertEquals(2, alert.CmdId);
        assertEquals(201, alert.SyncMode);
        assertEquals("contacts", alert.Items[0].Target.LocUri);
        assertEquals("card", alert.Items[0].Source.LocUri);
        assertEquals("7", alert.Items[0].Meta.Next);

        TStartSync sync = (TStartSync) calls.get(3);
        assertEquals(3, sync.CmdId);
        assertEquals("contacts", sync.Target.LocUri);
        assertEquals("card", sync.Source.LocUri);
        assertEquals(2, sync.NumberOfChanges);

        TSyncCmd add = (TSyncCmd) calls.get(4);
        assertEquals(PARSERENUM.SyncCmd.ADD, add.Cmd);
        assertEquals(4, add.CmdId);
        assertEquals("text/x-vcard", add.EncodingType);
        assertEquals("g-9", add.Items[0].Source.LocUri);
        assertEquals("text/x-vcard", add.Items[0].Meta.Type);
        assertEquals("BEGIN:VCARD\r\nN:Lefran\u00e7oise;Christopher\r\nEND:VCARD\r\n", new String(add.Items[0].Data, "UTF-8"));

        TSyncCmd delete = (TSyncCmd) calls.get(5);
        assertEquals(PARSERENUM.SyncCmd.DELETE, delete.Cmd);
        assertEquals(5, delete.CmdId);
        assertEquals("13", delete.Items[0].Target.LocUri);

        assertEquals("endSync", calls.get(6));
        assertEquals("endMessage final=true", calls.get(7));
    }

    @Test
    public void deviceInfoPutByKxmlIsReadIntoThePut() throws Exception {
        ByteArrayOutputStream devInf = new ByteArrayOutputStream();
        WbxmlSerializer d = new WbxmlSerializer();
        d.setTagTable(0, DEVINF_12);
        d.setOutput(devInf, null);
        d.startDocument("UTF-8", null);
        d.startTag(null, "DevInf");
        leaf(d, "VerDTD", "1.2");
        leaf(d, "Man", "Stand-in");
        leaf(d, "DevID", "server");
        d.startTag(null, "SupportLargeObjs");
        d.endTag(null, "SupportLargeObjs");
        d.startTag(null, "DataStore");
        leaf(d, "SourceRef", "card");
        leaf(d, "MaxGUIDSize", "36");
        d.startTag(null, "Tx-Pref");
        leaf(d, "CTType", "text/x-vcard");
        leaf(d, "VerCT", "2.1");
        d.endTag(null, "Tx-Pref");
        d.startTag(null, "SyncCap");
        leaf(d, "SyncType", "1");
        leaf(d, "SyncType", "7");
        d.endTag(null, "SyncCap");
        d.endTag(null, "DataStore");
        d.endTag(null, "DevInf");
        d.endDocument();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WbxmlSerializer s = SyncML.createSerializer();
        s.setOutput(bytes, null);
        s.startDocument("UTF-8", null);
        s.startTag(null, "SyncML");
        s.startTag(null, "SyncHdr");
        leaf(s, "MsgID", "2");
        s.endTag(null, "SyncHdr");
        s.startTag(null, "SyncBody");
        s.startTag(null, "Put");
        leaf(s, "CmdID", "1");
        s.startTag(null, "Meta");
        leaf(s, "Type", "application/vnd.syncml-devinf+wbxml");
        s.endTag(null, "Meta");
        s.startTag(null, "Item");
        locUri(s, "Source", "./devinf12");
        s.startTag(null, "Data");
        s.writeWapExtension(Wbxml.OPAQUE, withPublicId(devInf.toByteArray(), 0x03));
        s.endTag(null, "Data");
        s.endTag(null, "Item");
        s.endTag(null, "Put");
        s.endTag(null, "SyncBody");
        s.endTag(null, "SyncML");
        s.endDocument();

        List<Object> calls = read(withPublicId(bytes.toByteArray(), 0x01));
        TPut put = (TPut) calls.get(1);
        assertEquals(1, put.CmdId);
        assertEquals("application/vnd.syncml-devinf+wbxml", put.Type);
        assertEquals("./devinf12", put.Source.LocUri);
        assertEquals("1.2", put.DevInf.VersionDtd);
        assertEquals("Stand-in", put.DevInf.Manufacturer);
        assertEquals("server", put.DevInf.DeviceId);
        assertTrue(put.DevInf.SupportLargeObjs);
        assertEquals(1, put.DevInf.DataStores.length);
        TDataStore store = put.DevInf.DataStores[0];
        assertEquals("card", store.SourceRef);
        assertEquals(36, store.MaxGuidSize);
        assertEquals("text/x-vcard", store.EncodingPref.ContentType);
        assertEquals("2.1", store.EncodingPref.Version);
        assertArrayEquals(new int[] {1, 7}, store.SyncModes);
    }
}
