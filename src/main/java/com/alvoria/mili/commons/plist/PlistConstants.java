/*
 * Holds the element names of a property-list XML document: root, dictionary, array, key and
 * string.
 */
package com.alvoria.mili.commons.plist;

public abstract class PlistConstants {
    public static final String TAG_PLIST = "plist";
    public static final String TAG_DICT = "dict";
    public static final String TAG_ARRAY = "array";
    public static final String TAG_KEY = "key";
    public static final String TAG_STRING = "string";
}
