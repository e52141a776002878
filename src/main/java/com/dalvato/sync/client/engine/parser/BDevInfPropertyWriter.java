/*
 * Encodes TProperty arrays, with their nested TPropParam entries, as WBXML using the same tag ids
 * that BDevInfPropertyReader reads. The static helpers write into a caller's WbXmlWriter, so
 * properties can be embedded in a larger document. An instance instead owns a writer: write starts
 * a new document and adds the properties, then getData returns the encoded bytes. Each property
 * becomes a 109 element holding its fields and one 110 element per param. Optional text fields are
 * left out when null or empty.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * The class <code>BDevInfPropertyWriter</code> writes Properties to a devInf.xml document
 * 
 */
public class BDevInfPropertyWriter
{
    private static void propParam(WbXmlWriter writer, TPropParam prop)
    {
        if (prop.DisplayName != null && prop.DisplayName.length() > 0)
        {
            writer.element(72, prop.DisplayName);
        }
        // Name is written even when null or empty, unlike the optional fields around it.
        writer.element(83, prop.Name);
        if (prop.Type != null && prop.Type.length() > 0)
        {
            writer.element(68, prop.Type);
        }
        if (prop.ValEnums != null)
        {
            for (int i = 0; i < prop.ValEnums.length; i++)
            {
                writer.element(95, prop.ValEnums[i]);
            }
        }
    }

    private static void property(WbXmlWriter writer, TProperty prop)
    {
        writer.startElement(109);

        if (prop.DisplayName != null && prop.DisplayName.length() > 0)
        {
            writer.element(72, prop.DisplayName);
        }
        writer.element(84, prop.Name);

        // A MaxSize of zero or less counts as unset and is left out of the output.
        if (prop.MaxSize > 0)
        {
            writer.element(88, Integer.toString(prop.MaxSize));
        }

        if (prop.ValEnums != null)
        {
            for (int i = 0; i < prop.ValEnums.length; i++)
            {
                writer.element(95, prop.ValEnums[i]);
            }
        }

        // Each param gets its own 110 element, nested inside the 109 element that is still open.
        if (prop.PropParams != null)
        {
            for (int i = 0; i < prop.PropParams.length; i++)
            {
                writer.startElement(110);
                propParam(writer, prop.PropParams[i]);
                writer.endElement(110);
            }
        }
        writer.endElement(109);
    }

    public static void properties(WbXmlWriter writer, TProperty[] properties)
    {
        if (properties != null)
        {
            for (int i = 0; i < properties.length; i++)
            {
                property(writer, properties[i]);
            }
        }

    }

    protected WbXmlWriter _writer;

    /**
     * Construct BDevInfPropertyWriter
     */
    public BDevInfPropertyWriter()
    {
        // The writer is created once per instance, so calling write twice appends to the same
        // buffer.
        _writer = new WbXmlWriter(500);
    }

    /**
     * Writes the properties into a new WBXML document
     * 
     * @param properties
     *            Properties to write
     */
    public void write(TProperty[] properties)
    {
        if (properties != null)
        {
            // The document header is only written when there is an array to write; with null,
            // nothing is written and getData returns whatever the writer holds.
            _writer.startDocument(2, 4611, false);
            for (int i = 0; i < properties.length; i++)
            {
                property(_writer, properties[i]);
            }
        }
    }

    /**
     * Returns the written data
     * 
     * @return The encoded document
     */
    public byte[] getData()
    {
        return _writer.getData();
    }
}
