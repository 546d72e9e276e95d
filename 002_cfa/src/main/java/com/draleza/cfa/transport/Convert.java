/*
 * Converts between strings, numbers, booleans and their byte-array text form, and escapes binary
 * data. Numbers travel as decimal text in the default charset. Booleans travel as one '1' or '0'
 * byte. encodeBinary and decodeBinary are inverses: 0x01 is the escape byte, a literal 0x01
 * becomes 0x01 0x01, and a run of n zeros (n from 1 to 254) becomes 0x01 followed by n+1. As a
 * result, the encoded output contains no zero bytes.
 */
package com.draleza.cfa.transport;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;

public class Convert {
  public static String BytesToStr(byte[] b) {
    return new String(b);
  }
  /**
   * Convert the byte array, holding decimal text, to an int.
   *
   * @param b The byte array
   * @return The integer
   */
  public static int BytesToInt(byte[] b) {
    return StrToInt(new String(b));
  }

  public static double BytesToDbl(byte[] b) {
    String s = new String(b);
    return StrToDbl(s);
  }
  
  public static byte[] StrToBytes(String s) {
      return s.getBytes();
    }

  public static int StrToInt(String s) {
    // Empty text yields 0 instead of a NumberFormatException; any other non-numeric text still
    // throws.
    return s.length()==0?0:Integer.parseInt(s);
  }

  public static double StrToDbl(String s) {
    return s.length()==0?0.0:Double.valueOf(s).doubleValue();
  }

  public static byte[] IntToBytes(int i) {
    return String.valueOf(i).getBytes();
  }

  public static String IntToStr(int i) {
    return String.valueOf(i);
  }

  public static double IntToDbl(int i) {
    return (double)i;
  }

  public static byte[] DblToBytes(double d) {
    String s = DblToStr(d);
    return s.getBytes();
  }

  static DecimalFormat df =
      new DecimalFormat("#.#############################");
  public static String DblToStr(double d) {
    return df.format(d);
  }

  public static int DblToInt(double d) {
    // The cast truncates toward zero, so -2.7 gives -2.
    return (int)d;
  }

  public static byte[] BoolToBytes(boolean b) {
    byte[] by = new byte[1];
    Boolean b2 = new Boolean(b);
    by[0] = (byte)(b2.booleanValue() ? '1' : '0');
    return by;
  }

  public static boolean BytesToBool(byte[] b) {
    Byte b2 = new Byte(b[0]);
    // Any first byte other than '0' reads as true; an empty array throws
    // ArrayIndexOutOfBoundsException.
    return b2.intValue() != '0';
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
};
