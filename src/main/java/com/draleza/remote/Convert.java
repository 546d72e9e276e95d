/*
 * Converts between ints, doubles, strings and their decimal text as bytes, using the platform
 * default charset, for the pipe's string-based protocol.
 */
package com.draleza.remote;

//***************************************************************************
//
class Convert {

	//***********************************************************************
	//
  public static String BytesToStr(final byte[] buff) {
    return new String(buff);
  }

	//***********************************************************************
	//
  public static int BytesToInt(final byte[] buff) {
    return StrToInt(new String(buff));
  }

	//***********************************************************************
	//
  public static double BytesToDbl(final byte[] buff) {
    return StrToDbl(new String(buff));
  }

	//***********************************************************************
	//
  public static byte[] StrToBytes(String s) {
    return s.getBytes();
  }

	//***********************************************************************
	//
  public static int StrToInt(String s) {
    // An empty string reads as 0, "42" gives 42, and other non-numeric text throws
    // NumberFormatException.
    return (s.length() == 0) ? 0 : Integer.parseInt(s);
  }

	//***********************************************************************
	//
  public static double StrToDbl(String vstr) {
    // Treats an empty string as 0 in the same way, while malformed text throws
    // NumberFormatException.
    return (vstr.length() == 0) ? 0 : Double.valueOf(vstr).doubleValue();
  }

	//***********************************************************************
	//
  public static byte[] IntToBytes(int value) {
    // Writes decimal digits only, so 42 becomes the two bytes of "42"; no terminator is added
    // here.
    return String.valueOf(value).getBytes();
  }

	//***********************************************************************
	//
  public static String IntToStr(int value) {
    return String.valueOf(value);
  }

	//***********************************************************************
	//
  public static double IntToDbl(int value) {
    return value;
  }

	//***********************************************************************
	//
  public static byte[] DblToBytes(double vdbl) {
    // Uses Java's double text, so 1 becomes "1.0".
    return String.valueOf(vdbl).getBytes();
  }

	//***********************************************************************
	//
  public static String DblToStr(double vdbl) {
    return String.valueOf(vdbl);
  }

	//***********************************************************************
	//
  public static int DblToInt(double vdbl) {
    // The cast truncates toward zero, so -2.7 gives -2.
    return (int)vdbl;
  }
}
