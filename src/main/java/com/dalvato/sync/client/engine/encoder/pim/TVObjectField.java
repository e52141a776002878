package com.dalvato.sync.client.engine.encoder.pim;

/**
 * The TVObjectField class is associated to a field of a vObject.
 */
public class TVObjectField {
    /**
     * The name of the field.
     */
    public String Name;

    public String Type;

    public String Encoding;

    public String Charset;

    /**
     * One entry per ";"-separated part of the value.
     */
    public String[] Value;
}
