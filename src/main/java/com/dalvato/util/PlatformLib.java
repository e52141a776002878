package com.dalvato.util;

/**
 * Class PlatformLib. Wraps JavaSE methods so that callers are decoupled from
 * SDK dependencies.
 */
public class PlatformLib {

    /**
     * Get the simple name (without package) of a full class name
     * 
     * @param a_FullName
     * @return
     */
    public static java.lang.String getSimpleName(java.lang.String a_FullName) {
        // Takes everything after the last dot, so "a.b.Outer$Inner" gives "Outer$Inner"; a name
        // with no dot comes back unchanged. A null name throws NullPointerException.
        int dotIndex = a_FullName.lastIndexOf('.');
        if (dotIndex >= 0) {
            return a_FullName.substring(dotIndex + 1);
        } else {
            return a_FullName;
        }
    }

    /**
     * Represents the java.lang.String class
     */
    public static class String {

        /**
         * Delegates to java.lang.String.format.
         */
        public static java.lang.String format(java.lang.String a_String1,
                java.lang.String a_String2) {
            // Takes exactly one argument, so a_String1 should hold at most one format specifier
            // that a String can fill.
            return java.lang.String.format(a_String1, a_String2);
        }
    }

    /**
     * Represents the java.lang.Boolean class
     */
    public static class Boolean {

        /**
         * Delegates to java.lang.Boolean.parseBoolean.
         */
        public static boolean parseBoolean(java.lang.String aValue) {
            // Returns true only for "true" in any letter case; null and every other text give
            // false.
            return java.lang.Boolean.parseBoolean(aValue);
        }

        /**
         * Delegates to java.lang.Boolean.toString.
         */
        public static java.lang.String toString(boolean b) {
            return java.lang.Boolean.toString(b);
        }
    }
}
