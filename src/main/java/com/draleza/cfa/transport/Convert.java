/*
 * Static conversions between Java values and the byte arrays used for field values, which hold
 * numbers and text as characters. Bytes and Strings convert with the platform default charset, and
 * numeric conversions go through decimal text.
 */
package com.draleza.cfa.transport;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;

/**
 * Conversion class used to translate between CFA datatypes and
 * native Java types. This class is used internally by the transport layer.
 * <br>No examples or details on the internal behaviour are provided.
 */
public class Convert {

    /**
     * Convert a raw byte array to a String
     * <br>Since all data values are passed around internally as
     * raw byte arrays, this method is used to convert to a Java String
     * @param b the data value
     * @return the Java String equivalent
     */
    public static String BytesToStr (byte[] b)
    {
        // Uses the default charset, and the whole array becomes the string.
        return new String (b);
    }

    /**
     * Convert a raw byte array to a Java int
     * <br>Since all data values are passed around internally as
     * raw byte arrays, this method is used to convert to a Java int
     * @param b the data value
     * @return the Java int equivalent
     */
    public static int BytesToInt (byte[] b)
    {
        // Parsed as decimal text, so the bytes of "42" give 42.
        return StrToInt (new String (b));
    }

    /**
     * Convert a raw byte array to a Java double
     * <br>Since all data values are passed around internally as
     * raw byte arrays, this method is used to convert to a Java double
     * @param b the data value
     * @return the Java double equivalent
     */
    public static double BytesToDbl (byte[] b)
    {
        return StrToDbl (new String (b));
    }



    /**
     * Convert a String to a raw byte array
     * @param str the string to convert
     * @return the raw byte array
     */
    public static byte[] StrToBytes (String str)
    {
        // Uses the default charset, matching BytesToStr.
        return str.getBytes();
    }

    /**
     * Convert a String to an int
     * @param str the string to convert
     * @return the int
     */
    public static int StrToInt (String str)
    {
        // An empty string gives 0; any other text must be a plain decimal int, so " 42" or "4.2"
        // throws NumberFormatException.
        if (str.length() == 0) return 0;
        return Integer.parseInt (str);
    }

    /**
     * Convert a String to a double
     * @param str the string to convert
     * @return the double
     */
    public static double StrToDbl (String str)
    {
        // An empty string gives 0.0; otherwise Double.valueOf accepts forms such as "1.5" or
        // "1.0E7".
        if (str.length() == 0) return 0.0;
        return Double.valueOf (str).doubleValue();
    }



    /**
     * Convert an int to raw byte array
     * @param i the int to convert
     * @return the raw byte array
     */
    public static byte[] IntToBytes (int i)
    {
        // Decimal text: -7 becomes the bytes of "-7".
        return String.valueOf (i).getBytes();
    }

    /**
     * Convert an int to String
     * @param i the int to convert
     * @return the String
     */
    public static String IntToStr (int i)
    {
        return String.valueOf(i);
    }

    /**
     * Convert an int to double data value
     * @param i the int to convert
     * @return the double
     */
    public static double IntToDbl (int i)
    {
        return i;
    }



    /**
     * Convert a double to a raw byte array
     * @param d the double to convert
     * @return the raw byte array
     */
    public static byte[] DblToBytes (double d)
    {
         // Uses DblToStr's plain decimal form, so 1.5 gives "1.5" and 1.0e7 gives "10000000".
         return DblToStr (d).getBytes();
    }

    /**
     * Convert a double to a String
     * @param d the double to convert
     * @return the String
     */
    static DecimalFormat df =
        new DecimalFormat("#.#############################");
    public static String DblToStr (double d)
    {
        return df.format(d);
    }

    /**
     * Convert a double to an int
     * @param d the double to convert
     * @return the int
     */
    public static int DblToInt (double d)
    {
        // The cast drops the fraction toward zero: 2.9 gives 2 and -2.9 gives -2; NaN gives 0, and
        // values beyond the int range clamp to its limits.
        return (int) d;
    }

    /**
     * Convert a Boolean to a raw byte array
     * @param bool the boolean to convert
     * @return the raw byte array
     */
    public static byte[] BoolToBytes (boolean bool)
    {
        byte[] b = new byte[1];
        // A single byte: the ASCII digit '0' for false or '1' for true.
        if (! bool)
            b[0] = 0x30;
        else
            b[0] = 0x31;
        return b;
    }

    /**
     * Convert a raw byte array to a Boolean
     * @param b the raw byte array to convert
     * @return the boolean
     */
    public static boolean BytesToBool (byte[] b)
    {
        // Only the first byte counts; any byte other than ASCII '0' reads as true, so "1" and "Y"
        // are both true.
        return b[0] != 0x30;
    }

    public static byte[] encodeBinary(byte[] b) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(b.length);
        int nnull = 0;
        for (int i=0; i < b.length; i++) {
            int c = b[i];
            // Runs are capped at 0xFE so the marker n+1 still fits in one byte; for example, 300 zeros
            // encode as 01 FF (254 zeros) then 01 2F (46 zeros).
            if (c == 0 && nnull < 0xFE) {
                nnull = nnull+1;
            } else {
                if (nnull > 0) {
                    os.write(0x01);
                    // Writing n+1 rather than n keeps the marker at 2 or more, so it never collides with
                    // 0x00 or the escaped 0x01.
                    os.write(nnull+1);
                    nnull = 0;
                }
                if (c == 0) {  // run reached 0xFE zeros; start a new run
                    nnull=nnull+1;
                } else if (c == 0x01) {
                    os.write(0x01);  os.write(0x01);
                } else {
                    os.write(c);
                }
            }
        }
        if (nnull > 0) {
            os.write(0x01); os.write(nnull+1);
        }
        return os.toByteArray();
    }

    public static byte[] decodeBinary(byte[] b) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(b.length);
        for (int i=0; i < b.length; i++) {
            int c = b[i];
            if (c != 0x01) {    //if not 1 just add it
                os.write(c);
                continue;
            }
            i++;                    //get the next
            // Masking keeps a marker such as 0xFF at 255 rather than -1, so the loop below writes 254
            // zeros.
            c = b[i] & 0xFF;
            if (c == 0x01) {                //if second is 1 then it is the escaped
                os.write(0x01);
            } else {                        //its a compressed set of '\0'
                for (int j=0; j < c-1; j++) {
                    os.write(0);
                }
            }
        }
        return os.toByteArray();
    }
}
