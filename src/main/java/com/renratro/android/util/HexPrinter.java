package com.renratro.android.util;

/**
 * Prints single bytes as hex, for HexAsciiString.
 */
public class HexPrinter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static final HexPrinter s_printer = new HexPrinter();

    public static HexPrinter getPrinter() {
        return s_printer;
    }

    /**
     * @return the byte as two hex characters, for example 0F or FF
     */
    public String getString(byte b) {
        return new String(new char[] { HEX_DIGITS[(b >> 4) & 0x0f], HEX_DIGITS[b & 0x0f] });
    }
}
