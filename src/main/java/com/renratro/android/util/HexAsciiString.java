package com.renratro.android.util;

import java.util.Random;

/**
 * Converts binary data into a String of Hex values and their corresponding ASCII representation, if applicable.  The goal of this class is to 
 * create a quick utility to transform binary data into something more human-readable and standardized.  Non-printable characters can be
 * controlled with a character that prints out in place of that character.  If the length of the buffer to convert is not specified, then it is assumed to 
 * take up the entire byte buffer available.  
 * @see HexPrinter
 */
public class HexAsciiString {
    private static final int BYTES_PER_LINE = 16;
    
    private static final char DEFAULT_NON_ASCII_PRINT_CHAR = '_';
    
    
    /**
     * Main utility method to convert a binary byte buffer into a String representation of its Hex and ASCII values
     * @param bytes The binary data to print
     * @return A String representing the binary data
     */
    public static String fromBuffer(byte[] bytes) {
        return fromBuffer(bytes, 0, bytes.length, DEFAULT_NON_ASCII_PRINT_CHAR);
    }
    
    /**
     * Main utility method to convert a binary byte buffer into a String representation of its Hex and ASCII values
     * @param bytes The binary data to print
     * @param len How much data from the buffer to print
     * @return A String representing the binary data
     */
    public static String fromBuffer(byte[] bytes, int len) {
        return fromBuffer(bytes, 0, len, DEFAULT_NON_ASCII_PRINT_CHAR);
    }
    
    /**
     * Main utility method to convert a binary byte buffer into a String representation of its Hex and ASCII values
     * @param bytes The binary data to print
     * @param nonAsciiPrintChar The character to print out in place of bytes that cannot be printed
     * @return A String representing the binary data
     */
    public static String fromBuffer(byte[] bytes, char nonAsciiPrintChar) {
        return fromBuffer(bytes, 0, bytes.length, nonAsciiPrintChar);
    }
    
    /**
     * Main utility method to convert a binary byte buffer into a String representation of its Hex and ASCII values
     * @param bytes The binary data to print
     * @param len How much data from the buffer to print
     * @param nonAsciiPrintChar The character to print out in place of bytes that cannot be printed
     * @return A String representing the binary data
     */
    public static String fromBuffer(byte[] bytes, int len, char nonAsciiPrintChar) {
        return fromBuffer(bytes, 0, len, nonAsciiPrintChar);
    }
    
    /**
     * Main utility method to convert a binary byte buffer into a String representation of its Hex and ASCII values
     * @param bytes The binary data to print
     * @param offset The start of how much to begin printing the buffer from
     * @param len How much data from the buffer to print
     * @return A String representing the binary data
     */
    public static String fromBuffer(byte[] bytes, int offset, int len) {
        return fromBuffer(bytes, offset, len, DEFAULT_NON_ASCII_PRINT_CHAR);
    }
    
    /**
     * Main utility method to convert a binary byte buffer into a String representation of its Hex and ASCII values
     * @param bytes The binary data to print
     * @param offset The start of how much to begin printing the buffer from
     * @param len How much data from the buffer to print
     * @param nonAsciiPrintChar The character to print out in place of bytes that cannot be printed
     * @return A String representing the binary data
     */
    public static String fromBuffer(byte[] bytes, int offset, int len, char nonAsciiPrintChar) {
        // Each row lists the hex values separated by spaces, then a tab, then each ASCII character
        // followed by a space, then a newline.
        StringBuilder retStr = new StringBuilder();
        StringBuilder asciiPart = new StringBuilder();
        
        //Find extra bytes that will be read from the buffer, so we can further break down the appropriate ASCII 
        int remainder = BYTES_PER_LINE - (len % BYTES_PER_LINE);
        
        for (int i = 0; i < len; i++) {
            retStr.append(HexPrinter.getPrinter().getString(bytes[offset]) + " ");
            // bytes are signed, so 0x80-0xFF are negative. Those values, along with space and
            // control codes, print as nonAsciiPrintChar.
            if (bytes[offset] > 32) {
                asciiPart.append((char) bytes[offset]);
            }
            else {
                asciiPart.append(nonAsciiPrintChar);
            }
            asciiPart.append(" ");
            // The row break uses the absolute buffer position, not the count printed so far, so
            // rows line up with multiples of 16 within bytes.
            if ((offset + 1) % BYTES_PER_LINE == 0) {
                retStr.append("\t");
                retStr.append(asciiPart.toString());
                asciiPart.setLength(0);
                retStr.append("\n");
            }
            offset++;
        }
        
        if (remainder != BYTES_PER_LINE) {
            // One three-space slot stands in for each missing byte's entry, so the tab and ASCII
            // part stay in line with full rows.
            for (int i = 0; i < remainder; i++) {
                retStr.append("   ");
            }
            retStr.append("\t");
            retStr.append(asciiPart.toString());
            asciiPart.setLength(0);
            retStr.append("\n");
        }
        
        return retStr.toString();
    }
    
    public static void main(String[] args) {
        byte[] tester = new byte[500];
        Random r = new Random();
        r.nextBytes(tester);
        // Prints the first 300 of 500 random bytes: 18 full rows, then a 12-byte row padded by 4
        // slots.
        System.out.println(HexAsciiString.fromBuffer(tester, 300, DEFAULT_NON_ASCII_PRINT_CHAR));
    }
    
    
    
}
