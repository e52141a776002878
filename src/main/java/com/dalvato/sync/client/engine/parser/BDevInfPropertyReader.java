/*
 * Builds TProperty objects, each with its TPropParam entries, from a stream of start, data and end
 * tag events. Opening a Property wraps a new TProperty in _currentObject. Opening a PropParam
 * pushes that property on _stackObject and makes a TPropParam current until end(110) pops the
 * property back. data() stores text in the current object's field chosen by _currentTag, which
 * start() sets and data() and end() reset. When a property closes, its collected enumerated values
 * and buffered params become arrays and the property joins _properties, which getProperties
 * drains.
 */
package com.dalvato.sync.client.engine.parser;

import java.util.Vector;

/**
 * The class <code>BDevInfPropertyReader</code> parses Properties from a devInf.xml document
 * 
 */
public class BDevInfPropertyReader extends BSyncMLCommonReader
{
    /**
     * Finished TProperty objects in the order their end tags arrived; emptied by getProperties.
     */
    protected Vector _properties;
    /**
     * Params read since the last property closed; end(109) moves them into that property, so each
     * param belongs to whichever property ends next.
     */
    protected Vector _propParams;

    public BDevInfPropertyReader()
    {
        super();
        _properties = new Vector();
        _propParams = new Vector();
    }

    /**
	 * Start tag event fired by WbXmlReader extensions
	 * 
	 * @param tagId
	 *            The id of the tag which gets opened
	 */
    public void start(int tagId)
    {
        switch (tagId)
        {
        case 109: // Property
            _currentObject = new TObject(new TProperty(), tagId);
            break;
        case 110: // PropParam
            // The enclosing property is saved here so end(110) can pop it back and make it current
            // again.
            _stackObject.push(_currentObject);
            _currentObject = new TObject(new TPropParam(), tagId);
            break;
        case 113: // NoTruncate
            // The flag is only set when the current object's class is TProperty or one of its
            // supertypes; with no object open the tag is ignored.
            if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TProperty.class))
            {
                ((TProperty) _currentObject._object).NoTruncate = true;
            }
            break;
        }
        // Remembers the opened tag so the next data event knows which field its text belongs to.
        _currentTag = tagId;
    }

    /**
	 * End tag event fired by the WbXmlReader
	 * 
	 * @param tagId
	 *            The id of the tag which gets closed
	 */
    public void end(int tagId)
    {
        switch (tagId)
        {
        case 109: // Property
        {
            // Text gathered from repeated tag 95 becomes ValEnums; with no values the field is
            // left untouched.
            if (_currentObject._itemList.size() > 0)
            {
                ((TProperty) _currentObject._object).ValEnums = new String[_currentObject._itemList.size()];
                _currentObject._itemList.copyInto(((TProperty) _currentObject._object).ValEnums);
                _currentObject._itemList.removeAllElements();
            }
            // Two params read before this end give PropParams of length 2, in the order their end
            // tags arrived.
            if (_propParams.size() > 0)
            {
                ((TProperty) _currentObject._object).PropParams = new TPropParam[_propParams.size()];
                _propParams.copyInto(((TProperty) _currentObject._object).PropParams);
                _currentObject._itemList.removeAllElements();
                _propParams.removeAllElements();
            }
            // Clearing _currentObject makes data() ignore any text that arrives between
            // properties.
            _properties.addElement(_currentObject._object);
            _currentObject = null;
            break;
        }
        case 110: // PropParam
        {
            // Pops the property pushed by start(110) so later text and the closing tag go to it
            // again.
            TObject obj = (TObject) _stackObject.pop();
            if (_currentObject._itemList.size() > 0)
            {
                ((TPropParam) _currentObject._object).ValEnums = new String[_currentObject._itemList.size()];
                _currentObject._itemList.copyInto(((TPropParam) _currentObject._object).ValEnums);
                _currentObject._itemList.removeAllElements();
            }
            // The param is only buffered here; it reaches its property when end(109) runs.
            _propParams.addElement(_currentObject._object);
            _currentObject = obj;
        }
        break;
        }
        // Reset so text after a closing tag is not stored in the field of the closed element.
        _currentTag = 0;
    }

    /**
	 * Data event for the current tag
	 * 
	 * @param data
	 *            Content of the tag
	 */
    public void data(String data)
    {
        if (_currentObject != null)
        {
            // The type of the object being built picks the handler, and _currentTag inside it
            // picks the field.
            switch (_currentObject._type)
            {
            case 109: // Property
                property(data);
                break;
            case 110: // PropParam
                propParam(data);
                break;
            }
            // Because the tag is cleared, only the first text event after a start tag is stored;
            // further text for the same element matches no case.
            _currentTag = 0;
        }
    }

    protected void property(String data)
    {
        switch (_currentTag)
        {
        case 72:
            ((TProperty) _currentObject._object).DisplayName = data;
            break;
        case 84:
            ((TProperty) _currentObject._object).Name = data;
            break;
        case 95:
            // Each value is appended, so a property keeps all of its repeated enumerated values in
            // document order.
            _currentObject._itemList.addElement(data);
            break;
        case 68:
            ((TProperty) _currentObject._object).Type = data;
            break;
        case 88:
            // Text that is not a whole number is printed and skipped, leaving MaxSize unchanged;
            // MaxOccur below is handled the same way.
            try
            {
                ((TProperty) _currentObject._object).MaxSize = Integer.parseInt(data);
            }
            catch (NumberFormatException ex)
            {
                ex.printStackTrace();
            }
            break;
        case 111:
            try
            {
                ((TProperty) _currentObject._object).MaxOccur = Integer.parseInt(data);
            }
            catch (NumberFormatException ex)
            {
                ex.printStackTrace();
            }
            break;
        }
    }

    protected void propParam(String data)
    {
        switch (_currentTag)
        {
        case 72:
            ((TPropParam) _currentObject._object).DisplayName = data;
            break;
        // A param's name comes from tag 83, while a property's name comes from tag 84; the writer
        // emits the same pair.
        case 83:
            ((TPropParam) _currentObject._object).Name = data;
            break;
        case 95:
            _currentObject._itemList.addElement(data);
            break;
        case 68:
            ((TPropParam) _currentObject._object).Type = data;
            break;
        }
    }

    public TProperty[] getProperties()
    {
        TProperty[] properties = null;
        // With nothing parsed the result is null, not an empty array.
        if (_properties.size() == 0)
        {
            return null;// no property
        }
        properties = new TProperty[_properties.size()];
        _properties.copyInto(properties);
        // Both lists are emptied so the same reader can collect the next batch without leftovers.
        _properties.removeAllElements();
        _propParams.removeAllElements();
        return properties;
    }
}
