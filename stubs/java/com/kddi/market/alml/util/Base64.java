// Stand-in for the KDDI au Market licence library's Base64 decoder. Characters outside the
// alphabet (spaces, line breaks) are skipped; flag 8 (URL_SAFE) reads '-' and '_'.
package com.kddi.market.alml.util;

public class Base64 {
    public static final int DEFAULT = 0;
    public static final int NO_PADDING = 1;
    public static final int NO_WRAP = 2;
    public static final int CRLF = 4;
    public static final int URL_SAFE = 8;

    private Base64() {}

    public static byte[] decode(String str, int flags) {
        String s = str;
        if ((flags & URL_SAFE) != 0) {
            s = s.replace('-', '+').replace('_', '/');
        }
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
