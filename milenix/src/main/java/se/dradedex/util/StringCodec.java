package se.dradedex.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Character set questions.
 */
public class StringCodec {

    private StringCodec() {
    }

    /**
     * True if every character of s can be written in the named character set. An unknown
     * character set can encode nothing.
     */
    public static boolean isEncodable(String s, String charset) {
        try {
            return Charset.forName(charset).newEncoder().canEncode(s);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException | UnsupportedOperationException ex) {
            return false;
        }
    }
}
