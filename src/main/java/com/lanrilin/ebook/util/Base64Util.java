/*
 * Base64-encodes bytes with android.util.Base64 and turns the encoded bytes into the returned
 * String through ByteDecoder.decodeUtf8.
 */
package com.lanrilin.ebook.util;

import android.util.Base64;

public class Base64Util {

    /**
     * Standard Base64 with no line breaks.
     */
    public static String encode(byte[] bytes) {
        return ByteDecoder.decodeUtf8(Base64.encode(bytes, Base64.NO_WRAP));
    }
}
