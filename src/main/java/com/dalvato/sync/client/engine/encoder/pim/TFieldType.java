/*
 * Integer codes for the kind of data a PIM field holds, from UNKNOWN (0) to BOOLEAN (6).
 */
package com.dalvato.sync.client.engine.encoder.pim;

public class TFieldType {
    public static final int UNKNOWN = 0;
    public static final int BINARY = 1;
    public static final int INT = 2;
    public static final int DATE = 3;
    public static final int STRING = 4;
    public static final int STRING_ARRAY = 5;
    public static final int BOOLEAN = 6;
}
