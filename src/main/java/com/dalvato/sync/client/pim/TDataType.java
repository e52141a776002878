/*
 * Extends the shared contact TDataType with a public Used flag.
 */
package com.dalvato.sync.client.pim;

public class TDataType extends com.dalvato.contact.TDataType {
    public boolean Used;
}
