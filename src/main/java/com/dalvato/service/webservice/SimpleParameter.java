package com.dalvato.service.webservice;

/**
 * A name and value pair sent with a call.
 */
public class SimpleParameter implements IWsParameter {

    private String mName;

    private String mValue;

    public static SimpleParameter get(String a_Name, String a_Value) {
        SimpleParameter parameter = new SimpleParameter();
        parameter.setName(a_Name);
        parameter.setValue(a_Value);
        return parameter;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
