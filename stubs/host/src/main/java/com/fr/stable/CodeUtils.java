package com.fr.stable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Host stand-in: the BI platform's CodeUtils, with only the members the plug-in calls.
 */
public class CodeUtils {

    /**
     * Encodes like JavaScript's encodeURIComponent: UTF-8, with space as %20 and
     * ! ' ( ) ~ left as they are.
     */
    public static String encodeURIComponent(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%21", "!")
                    .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
