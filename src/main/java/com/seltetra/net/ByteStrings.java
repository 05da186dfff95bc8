/*
 * Decodes byte arrays with a named charset. Null input returns null, and an unsupported charset's
 * checked exception is rethrown as an unchecked IllegalStateException.
 */
package com.seltetra.net;

import java.io.UnsupportedEncodingException;

public class ByteStrings {
    private static IllegalStateException wrapEncodingError(String encoding,
                                                           UnsupportedEncodingException error) {
        // The message is the encoding name, a colon, and the original exception's text.
        return new IllegalStateException(encoding + ": " + error);
    }

    public static String bytesToString(byte[] contents, String encoding) {
        if (null == contents) {
            return null;
        }
        try {
            return new String(contents, encoding);
        } catch (UnsupportedEncodingException e) {
            throw wrapEncodingError(encoding, e);
        }
    }

    public static String bytesToUtf8(byte[] contents) {
        return bytesToString(contents, "UTF-8");
    }
}
