/*
 * Node in a named-parameter tree; ParameterValue treats each getter argument as a fallback value.
 */
package com.dalvato.service;

public interface IParameter {

    void add(String key, IParameter val);

    IParameter getP(String key);

    String getString(String key);

    int getInt(int key);

    boolean getBoolean(boolean key);

    String[] getChildNames();
}
