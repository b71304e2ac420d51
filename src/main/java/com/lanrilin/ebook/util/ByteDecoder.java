/*
 * Converts byte arrays to strings in a named charset. A null array gives null, and an unknown
 * charset becomes an unchecked IllegalStateException whose message starts with the charset name.
 */
package com.lanrilin.ebook.util;

import java.io.UnsupportedEncodingException;

public class ByteDecoder
{
    private static IllegalStateException wrapEncodingError(String charsetName, UnsupportedEncodingException e)
    {
        return new IllegalStateException(charsetName + ": " + e);
    }

    public static String decode(byte bytes[], String charsetName)
    {
        String result;
        if (bytes == null)
        {
            result = null;
        } else
        {
            try
            {
                result = new String(bytes, charsetName);
            }
            catch (UnsupportedEncodingException e)
            {
                throw wrapEncodingError(charsetName, e);
            }
        }
        return result;
    }

    public static String decodeUtf8(byte bytes[])
    {
        // Every Java runtime must support UTF-8, so this call never hits the exception path.
        return decode(bytes, "UTF-8");
    }
}
