/*
 * Immutable name and object pair that a service publishes; ServiceFactory shares it with other
 * services only when both are non-null.
 */
package com.dalvato.service;

public class ShareObject {

    private String mName;

    private Object mShareObject;

    public ShareObject(String a_Name, Object a_Object) {
        mName = a_Name;
        mShareObject = a_Object;
    }

    public String getName() {
        return mName;
    }

    public Object getShareObject() {
        return mShareObject;
    }
}
