/*
 * Encodes URL components with URLEncoder and then undoes the ways its form encoding differs from
 * encodeURIComponent.
 */
package org.dorvonor.gfapplib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Common {

    /**
     * Encodes s as JavaScript's encodeURIComponent does: UTF-8, leaving letters, digits and
     * - _ . ! ~ * ' ( ) as they are.
     */
    public static String encodeURIComponent(String s) {
        try {
            // URLEncoder writes a space as + and escapes ! ' ( ) ~, so each is put back; a literal
            // + in the input was already %2B, so only spaces become %20, and "a b!" gives
            // "a%20b!".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
                    .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }
}
