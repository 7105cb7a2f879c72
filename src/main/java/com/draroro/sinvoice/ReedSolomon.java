/*
 * Declares two native string-to-string functions from the "rs" library, loaded at class
 * initialization.
 */
package com.draroro.sinvoice;

public class ReedSolomon {

    static {
       System.loadLibrary("rs");
    }

    public static native String rsEncode(String text);
    public static native String rsDecode(String text);
}
