/*
 * Leaf IParameter that wraps a single string and has no children, so add is ignored and
 * getChildNames is always empty. Its typed getters return the caller's fallback whenever the
 * string is missing or cannot be converted.
 */
package com.dalvato.service;

import com.dalvato.util.PlatformLib;

public class ParameterValue implements IParameter {

    private String value = null;

    public ParameterValue(String val) {
        this.value = val;
    }

    public void add(String str, IParameter val) {
        // Do nothing.
    }

    /**
     * A leaf holding a value returns a fresh empty leaf for any key, and an empty leaf returns
     * itself, so chained getP calls never yield null.
     */
    public IParameter getP(String str) {
        if (value != null) {
            return new ParameterValue(null);
        }
        return this;
    }

    public String toString() {
        return value;
    }

    public String getString(String defval) {
        return value != null ? value : defval;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric value, and that
     * exception is caught, so "12" gives 12 while "abc" or null give defval.
     */
    public int getInt(int defval) {
        int val = defval;
        try {
            val = Integer.parseInt(value);
        } catch (Exception e) {
            // Do nothing.
        }
        return val;
    }

    public boolean getBoolean(boolean defval) {
        boolean val = defval;
        // A null value skips parsing and keeps defval, as does any exception thrown by the parse.
        if (value != null) {
            try {
                val = PlatformLib.Boolean.parseBoolean(value);
            } catch (Exception e) {
                // Do nothing.
            }
        }
        return val;
    }

    public String[] getChildNames() {
        return new String[0];
    }
}
