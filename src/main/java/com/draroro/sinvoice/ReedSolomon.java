package com.draroro.sinvoice;

public class ReedSolomon {

    static {
       // Loaded on first use of the class; both native methods need it.
       System.loadLibrary("rs");
    }

    public static native String rsEncode(String s1);
    public static native String rsDecode(String s1);
}
