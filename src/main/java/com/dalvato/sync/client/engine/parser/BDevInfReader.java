/*
 * Fills a caller-supplied TDevInf from a WBXML device information document. processData runs a
 * WbXmlParser with this object as its event sink. startElement, endElement and dataElement map
 * each WBXML tag to an id and pass it to start, end and data. Containers such as DataStore, DSMem,
 * SyncCap, FilterCap and the encoding preferences are built in _currentObject; their parents wait
 * on _stackObject until the matching end tag attaches the child and restores the parent. Children
 * inside a SyncCap go to a BDevInfPropertyReader created for that SyncCap and collected when it
 * closes.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class BDevInfReader extends BSyncMLCommonReader implements IWbXmlEvent
{
    /**
     * Buffers the keywords and property names of the FilterCap being read until end(115) turns
     * them into arrays.
     */
    private static class TFilterParam
    {
        public Vector KeyWords;// String
        public Vector PropNames;// String

        public TFilterParam()
        {
            super();
            KeyWords = new Vector();
            PropNames = new Vector();
        }

    }

    protected TDevInf _devInf;
    protected Vector _syncCapList;// Of String
    protected TFilterParam _filterParam;
    protected BDevInfPropertyReader _propertyReader;
    /**
     * Not read or written by any method in this class.
     */
    protected boolean _ctCap;

    public BDevInfReader(TDevInf devInf)
    {
        // The parsed data is written into this object, so the caller sees the results in the
        // instance it passed in.
        _devInf = devInf;
    }

    public void processData(String mime, byte[] buffer, int len)
    {
        WbXmlParser parser = new WbXmlParser(this, SYNCMLENUM.DevInfExtension);
        try
        {
            // Parse failures are only printed; whatever was filled in before the error stays in
            // the TDevInf.
            parser.parseBuffer(buffer, len);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void start(int tagId)
    {
        switch (tagId)
        {
        case 70: // DevInf
        {
            // Wrapping the caller's object, not a new one, is what makes the parse visible through
            // _devInf.
            _currentObject = new TObject(_devInf, tagId);
        }
        break;
        case 67: // DataStore
        {
            _stackObject.push(_currentObject);
            TObject obj = new TObject(new TDataStore(), tagId);
            // The data store joins its parent's list as soon as it opens; end(70) turns that list
            // into DataStores in document order.
            _currentObject._itemList.addElement(obj._object);
            _currentObject = obj;
        }
        break;
        case 73: // DSMem
        {
            _stackObject.push(_currentObject);
            // DSMem is not added to any list; end(73) stores it as the parent data store's Memory.
            _currentObject = new TObject(new TDSMem(), tagId);
        }
        break;
        case 87: // DSMem shared
            if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TDSMem.class))
            {
                ((TDSMem) _currentObject._object).Shared = true;
            }
            break;
        case 103:
            break;
        case 65: // SyncCap
        {
            _stackObject.push(_currentObject);
            TObject obj = new TObject(new TSyncCapabilities(), tagId);
            // Capabilities collect in the data store's list and become SyncCapabilities at
            // end(67).
            _currentObject._itemList.addElement(obj._object);
            _currentObject = obj;
            // A new property reader per SyncCap keeps each capability's properties separate.
            _propertyReader = new BDevInfPropertyReader();
        }
        break;
        case 91: // sync types list
            // Values arrive as tag 92 text and are parsed into SyncModes at end(91).
            _syncCapList = new Vector();
            break;
        case 118:
            // Tags 118, 105 and 104 are flags: opening the tag sets the field, and the tag carries
            // no text.
            if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TDataStore.class))
            {
                ((TDataStore) _currentObject._object).SupportHierarchicalSync = true;
            }
            break;
        case 105:
            if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TDevInf.class))
            {
                ((TDevInf) _currentObject._object).SupportLargeObjs = true;
            }
            break;
        case 104:
            if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TDevInf.class))
            {
                ((TDevInf) _currentObject._object).SupportNumberOfChanges = true;
            }
            break;
        case 86: // DecPref
        case 94: // EncPref
        case 114: // FilterRx
        {
            _stackObject.push(_currentObject);
            // All three tags build the same TEncodingInf; at the end tag, setEncodingInf uses the
            // object's type to choose the field it fills.
            _currentObject = new TObject(new TEncodingInf(), tagId);
        }
        break;
        case 115: // FilterCap
            _stackObject.push(_currentObject);
            _currentObject = new TObject(new TFilterCapabilities(), tagId);
            // Fresh buffers per FilterCap, so keywords from one filter never reach another.
            _filterParam = new TFilterParam();
            break;
        case 117: // field level
            if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TSyncCapabilities.class))
            {
                ((TSyncCapabilities) _currentObject._object).FieldLevel = true;
            }
            break;
        default:
            // Tags inside a SyncCap are handled by the property reader
            if (_propertyReader != null && _currentObject != null && _currentObject._type == 65)
            {
                _propertyReader.start(tagId);
            }
        }
        _currentTag = tagId;
    }

    public void end(int tagId)
    {
        switch (tagId)
        {
        case 70: // DevInf
        {
            if (_currentObject._itemList.size() > 0)
            {
                ((TDevInf) _currentObject._object).DataStores = new TDataStore[_currentObject._itemList.size()];
                // Two DataStore elements give a DataStores array of length 2, in document order.
                _currentObject._itemList.copyInto(((TDevInf) _currentObject._object).DataStores);
                _currentObject._itemList.removeAllElements();
            }
        }
        break;
        case 67: // DataStore
        {
            TObject obj = (TObject) _stackObject.pop();
            if (_currentObject._itemList.size() > 0)
            {
                ((TDataStore) _currentObject._object).SyncCapabilities = new TSyncCapabilities[_currentObject._itemList.size()];
                // Each SyncCap was already added to this list when it opened, so the array holds
                // them in document order.
                _currentObject._itemList.copyInto(((TDataStore) _currentObject._object).SyncCapabilities);
                _currentObject._itemList.removeAllElements();
            }
            _currentObject = obj;
        }
        break;
        case 73: // DSMem
        {
            TObject obj = (TObject) _stackObject.pop();
            ((TDataStore) obj._object).Memory = (TDSMem) _currentObject._object;
            _currentObject = obj;
        }
        break;
        case 65: // SyncCap
        {
            TObject obj = (TObject) _stackObject.pop();
            ((TSyncCapabilities) _currentObject._object).Properties = _propertyReader.getProperties();
            _currentObject._itemList.removeAllElements();
            _currentObject = obj;
            // Dropping the reader stops later tags from being forwarded once the SyncCap has
            // closed.
            _propertyReader = null;
        }
        break;
        case 91: // sync types list
        {
            if (_syncCapList != null)
            {
                int len = _syncCapList.size();
                if (len > 0)
                {
                    ((TDataStore) _currentObject._object).SyncModes = new int[_syncCapList.size()];
                    for (int i = 0; i < len; i++)
                    {
                        ((TDataStore) _currentObject._object).SyncModes[i] = Integer.parseInt((String) _syncCapList.elementAt(i));
                    }
                }
                // The list is dropped even when empty, so stray tag 92 text after this is not
                // collected.
                _syncCapList = null;
            }
        }
        break;
        case 114: // FilterRx
        {
            setEncodingInf();
        }
        break;
        case 94: // EncPref
        {
            setEncodingInf();
        }
        break;
        case 86: // DecPref
        {
            setEncodingInf();
        }
        break;
        case 115: // FilterCap
        {
            TObject obj = (TObject) _stackObject.pop();
            // Arrays are only created when entries were read, so filters without keywords or names
            // keep those fields untouched.
            if (_filterParam.KeyWords.size() > 0)
            {
                ((TFilterCapabilities) _currentObject._object).KeyWords = new String[_filterParam.KeyWords.size()];
                _filterParam.KeyWords.copyInto(((TFilterCapabilities) _currentObject._object).KeyWords);
            }
            if (_filterParam.PropNames.size() > 0)
            {
                ((TFilterCapabilities) _currentObject._object).PropNames = new String[_filterParam.PropNames.size()];
                _filterParam.PropNames.copyInto(((TFilterCapabilities) _currentObject._object).PropNames);
            }
            ((TDataStore) obj._object).FilterCapabilities = (TFilterCapabilities) _currentObject._object;
            _currentObject = obj;
            _filterParam = null;
            break;
        }
        default:
            if (_propertyReader != null && _currentObject != null && _currentObject._type == 65)
            {
                _propertyReader.end(tagId);
            }

        }
        // Reset so text after a closing tag is not stored in a field of the closed element.
        _currentTag = 0;
    }

    public void data(String data)
    {
        if (_currentObject != null)
        {
            // Text is routed by the type of the container being built; each handler then uses
            // _currentTag to choose the field.
            switch (_currentObject._type)
            {
            case 70: // DevInf
                devinf(data);
                break;
            case 67: // DataStore
                dataStore(data);
                break;
            case 65: // SyncCap
                syncCap(data);
                // SyncCap text is offered both to this reader, for content type and version, and
                // to the property reader, for property fields.
                if (_propertyReader != null)
                    _propertyReader.data(data);
                break;
            case 114: // FilterRx
            case 94: // EncPref
            case 86: // DecPref
                encodingInf(data);
                break;
            case 115: // FilterCap
                filterCap(data);
                break;
            case 73: // DSMem
                dsMem(data);
                break;
            }
            // Only the first text event after a start tag is used; later text finds _currentTag at
            // zero and matches no field.
            _currentTag = 0;
        }
    }

    protected void devinf(String data)
    {
        switch (_currentTag)
        {
        case 97:
            ((TDevInf) _currentObject._object).VersionDtd = data;
            break;
        case 77:
            ((TDevInf) _currentObject._object).Manufacturer = data;
            break;
        case 81:
            ((TDevInf) _currentObject._object).Model = data;
            break;
        case 90:
            ((TDevInf) _currentObject._object).Software = data;
            break;
        case 75:
            ((TDevInf) _currentObject._object).Firmware = data;
            break;
        case 69:
            ((TDevInf) _currentObject._object).DeviceId = data;
            break;
        case 71:
            ((TDevInf) _currentObject._object).DeviceType = data;
            break;
        }
    }

    protected void dataStore(String data)
    {
        switch (_currentTag)
        {
        case 89:
            ((TDataStore) _currentObject._object).SourceRef = data;
            break;
        case 78:
            ((TDataStore) _currentObject._object).MaxGuidSize = Integer.parseInt(data);
            break;
        case 92: // sync type value
            // Sync type values are only kept while a sync types list is open; otherwise they are
            // dropped.
            if (_syncCapList != null)
                _syncCapList.addElement(data);
            break;
        case 72:
            ((TDataStore) _currentObject._object).DisplayName = data;
            break;
        default:
            break;
        }
    }

    protected void encodingInf(String data)
    {
        switch (_currentTag)
        {
        case 66:
            ((TEncodingInf) _currentObject._object).ContentType = data;
            break;

        case 96:
            ((TEncodingInf) _currentObject._object).Version = data;
            break;
        default:
            break;
        }
    }

    protected void syncCap(String data)
    {
        switch (_currentTag)
        {
        case 66:
            ((TSyncCapabilities) _currentObject._object).ContentType = data;
            break;
        case 96:
            ((TSyncCapabilities) _currentObject._object).Version = data;
            break;
        }

    }

    protected void filterCap(String data)
    {
        switch (_currentTag)
        {
        case 66:
            ((TFilterCapabilities) _currentObject._object).Type = data;
            break;
        case 96:
            ((TFilterCapabilities) _currentObject._object).Version = data;
            break;

        // Tag 84 inside a FilterCap is buffered as a property name rather than set on an object.
        case 84:
            _filterParam.PropNames.addElement(data);
            break;

        case 116:
            _filterParam.KeyWords.addElement(data);
            break;
        }
    }

    protected void dsMem(String data)
    {
        switch (_currentTag)
        {
        case 79:
            ((TDSMem) _currentObject._object).MaxId = Integer.parseInt(data);
            break;
        case 80:
            ((TDSMem) _currentObject._object).MaxMem = Integer.parseInt(data);
            break;
        }
    }

    /**
     * Called from end for FilterRx, EncPref and DecPref, each of which pushed its parent data
     * store at start.
     */
    protected void setEncodingInf()
    {
        // The popped object must hold a TDataStore, or the cast in the chosen case fails.
        TObject obj = (TObject) _stackObject.pop();
        switch (_currentObject._type)
        {
        case 94: // EncPref
            ((TDataStore) obj._object).EncodingPref = (TEncodingInf) _currentObject._object;
            _currentObject = obj;
            break;
        case 86: // DecPref
            ((TDataStore) obj._object).DecodingPref = (TEncodingInf) _currentObject._object;
            _currentObject = obj;
            break;
        case 114: // FilterRx
            ((TDataStore) obj._object).FilterRx = (TEncodingInf) _currentObject._object;
            _currentObject = obj;
            break;
        }
    }

    public TOutputStream startElement(int Extension, boolean isApp, int lTag, Hashtable arrTable)
        throws IOException
    {
        // An id of zero means the tag has no mapping, and such elements are skipped.
        int tid = SYNCMLENUM.TagTable.getSyncMlId(Extension, lTag);
        if (tid != 0)
            start(tid);
        // Returns null for every element.
        return null;
    }

    public void endElement(int Extension, int lTag) throws IOException
    {
        int tid = SYNCMLENUM.TagTable.getSyncMlId(Extension, lTag);
        if (tid != 0)
            end(tid);
    }

    public boolean dataElement(String tagData) throws IOException
    {
        // Empty and null text never reaches data(), so it cannot clear _currentTag.
        if (tagData != null && tagData.length() > 0)
            data(tagData);
        // Always returns false.
        return false;
    }

    public void dataElement(byte[] tagData) throws IOException
    {
        if (tagData != null && tagData.length > 0)
            data(new String(tagData));
    }

    public void dataElement(byte[] buf, int nSize) throws IOException
    {
    }

    /**
     * Assigns each capability to every data store whose EncodingPref content type matches its
     * ContentType, ignoring case. A capability can land in several stores. Stores with no match
     * keep their current SyncCapabilities. Example: capabilities A "text/x-vcard" and B
     * "text/calendar", stores s0 with preference "TEXT/X-VCARD" and s1 with no preference; s0 gets
     * [A], and s1 is unchanged.
     */
    protected void ctCapInDataStore(Vector ctCaps)
    {
        if (_devInf.DataStores == null || _devInf.DataStores.length == 0 || ctCaps == null || ctCaps.size() == 0)
            return;
        // One bucket per data store, indexed like DataStores; a bucket stays null until a
        // capability matches that store.
        Vector[] arrDataStore = new Vector[_devInf.DataStores.length];
        TSyncCapabilities ctCap;
        int len = ctCaps.size();
        for (int j = 0; j < len; j++)
        {
            ctCap = (TSyncCapabilities) ctCaps.elementAt(j);
            for (int i = 0; i < _devInf.DataStores.length; i++)
            {
                // Stores without an EncodingPref are skipped, so they never receive capabilities
                // here.
                if (_devInf.DataStores[i].EncodingPref != null
                        && ctCap.ContentType.equalsIgnoreCase(_devInf.DataStores[i].EncodingPref.ContentType))
                {
                    if (arrDataStore[i] == null)
                        arrDataStore[i] = new Vector();
                    arrDataStore[i].addElement(ctCap);
                }
            }
        }
        for (int i = 0; i < arrDataStore.length; i++)
        {
            if (arrDataStore[i] != null)
            {
                // A matched store's SyncCapabilities is replaced by the capabilities in ctCaps
                // order.
                _devInf.DataStores[i].SyncCapabilities = new TSyncCapabilities[arrDataStore[i].size()];
                for (int k = 0; k < arrDataStore[i].size(); k++)
                {
                    _devInf.DataStores[i].SyncCapabilities[k] = (TSyncCapabilities) arrDataStore[i].elementAt(k);
                }
            }
        }
    }
}
