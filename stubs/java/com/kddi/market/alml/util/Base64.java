// Stand-in for the KDDI au Market licence library's Base64 decoder. It decodes nothing (the
// licence library cannot be had, and the app's hidden key stays encoded): decode returns no
// bytes, so the app's licence check refuses, as the licence stand-in always does.
package com.kddi.market.alml.util;

public class Base64 {
    private Base64() {}

    public static byte[] decode(String str, int flags) {
        return new byte[0];
    }
}
