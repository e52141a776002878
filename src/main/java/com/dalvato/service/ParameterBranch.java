package com.dalvato.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parameter with children, each under its name; it may hold a value of its own as well.
 */
public class ParameterBranch implements IParameter {

    private final Map<String, IParameter> children = new LinkedHashMap<String, IParameter>();

    private final ParameterValue value;

    public ParameterBranch(String val) {
        this.value = new ParameterValue(val);
    }

    public void add(String key, IParameter val) {
        children.put(key, val);
    }

    /**
     * A missing child answers as an empty value, so that its getters give their defaults.
     */
    public IParameter getP(String key) {
        IParameter child = children.get(key);
        return child != null ? child : new ParameterValue(null);
    }

    public String toString() {
        return value.toString();
    }

    public String getString(String defval) {
        return value.getString(defval);
    }

    public int getInt(int defval) {
        return value.getInt(defval);
    }

    public boolean getBoolean(boolean defval) {
        return value.getBoolean(defval);
    }

    public String[] getChildNames() {
        return children.keySet().toArray(new String[children.size()]);
    }
}
