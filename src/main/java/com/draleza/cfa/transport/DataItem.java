/*
 * Holds one typed parameter value as raw bytes, together with its type, precision and scale.
 * Setters turn Java values into bytes through Convert, or take bytes as they are. Getters decode
 * the same bytes as text, numbers or booleans, and getValueObj chooses the wrapper object from the
 * declared type. Dates use a yyyyMMdd text form in both directions.
 */
package com.draleza.cfa.transport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is used internally to help encapsulate the different
 * types of CFA datatype (Number, Character, Date, etc.) for data values.
 * This is done so a consistent conversion process can be used to translate the
 * storage data type to a numeric or string value, as they make sense in Java.
 * <br>No further examples or details on the internal behaviour are provided
 */
public final class DataItem
{
    /**
     * Holds a single data value (in an encapsulated type) and performs data type
     * conversions to and from Java datatypes as required.
     */

    private String    name;
    /**
     * One of the Constants storage codes; getValueObj switches on it.
     */
    private int       type;
    /**
     * For NUMBER, a precision of 10 or more makes getValueObj return text.
     */
    private int       precision;
    /**
     * For NUMBER with a precision below 10, a positive scale selects Double instead of Integer.
     */
    private int       scale;
    /**
     * Null until a setter runs.
     */
    private byte[]    value;

    /**
     * Static, so every DataItem instance shares this one formatter; each use locks it, since
     * SimpleDateFormat is not safe for threads.
     */
    private static SimpleDateFormat df = new SimpleDateFormat ("yyyyMMdd");

    /**
     * Constructs the basic information for a data item.
     * @param Name - Name of the data item
     * @param Type - Data Type of the dataitem
     * @param Precision - precision of the dataitem (ignored for char)
     * @param Scale - scale of the data item (used for numeric)
     */
    public DataItem (String Name, int Type, int Precision, int Scale)
    {
        name = Name;
        type = Type;
        precision = Precision;
        scale = Scale;
        value = null;
    }

    /**
     * @param v - A raw byte array to set the value
     */
    public void setValue (byte[] v)
    {
        value = v;
    }

    /**
     * @param v - A raw byte array to set the value
     */
    public void setValueBin (byte[] v)
    {
        // Binary values are stored as given, without conversion.
        setValue (v);
    }

    /**
     * @param v - A java string to set the value
     */
    public void setValueStr (String v)
    {
        value = Convert.StrToBytes (v);
    }

    /**
     * @param v - A Java int to set the value
     */
    public void setValueInt (int    v)
    {
        value = Convert.IntToBytes (v);
    }

    /**
     * @param v - A Java double to set the value
     */
    public void setValueDbl (double v)
    {
        value = Convert.DblToBytes (v);
    }

    /**
     * @param v - A Java boolean to set the value
     */
    public void setValueBool (boolean v)
    {
        value = Convert.BoolToBytes (v);
    }

    /**
     * Set the value based on the java object represented by the
     * supplied parameter. The Object should be either a String, Integer, Double, Date or Boolean
     * depending on the field that it is being set into.
     * @param o - A java object to set the value.
     */
    public void setValueObj (Object o)
    {
        if (o instanceof String)
        {
            setValueStr ((String) o);
        }
        else if (o instanceof Integer || o instanceof Short)
        {
            // A Short widens to int text; a Long is not matched here and reaches the toString
            // branch, which gives the same decimal digits.
            setValueInt( ((Number) o).intValue() );
        }
        else if (o instanceof Double || o instanceof Float)
        {
            // A Float is widened first, so 1.1f is stored as the text of 1.100000023841858.
            setValueDbl( ((Number) o).doubleValue() );
        }
        else if (o instanceof Date)
        {
        	// A Date is written as eight digits for year, month and day, in the default time zone.
        	synchronized (df) { setValueStr (df.format ((Date) o)); }
        }
        else if (o instanceof Boolean)
        {
            // Unboxed and stored as a single ASCII '0' or '1' byte.
            setValueBool ((Boolean) o);
        }
        else if (o instanceof byte [])
        {
            setValueBin ((byte[]) o);
        }
        else        // treat as java String
        {
        	// Any other object, for example a BigDecimal, is stored as its toString text.
        	setValueStr (o.toString());
        }
    }


    /**
     * Storage type codes; ServiceProxy and ServiceProxy2 implement this interface so that their
     * subclasses can use the names directly.
     */
    public interface Constants
    {
        /**
         * storage types for data items
         */
        int   CHARACTER = 1;
        int   NUMBER    = 2;
        int   DATE      = 3;
        int   BOOLEAN   = 4;
        int   BINARY    = 5;
    }


    /**
     * @return byte array of raw data value.
     */
    public byte[] getBytes()
    {
        return value;
    }

    /**
     * @return byte array of raw data value.
     */
    public byte[] getValueBin()
    {
        return getBytes();
    }

    /**
     * @return String representation of raw data value.
     */
    public String getValueStr()
    {
        return Convert.BytesToStr(getBytes());
    }

    /**
     * @return Integer representation of raw data value.
     */
    public int getValueInt()
    {
        return Convert.BytesToInt(getBytes());
    }

    /**
     * @return Double representation of raw data value.
     */
    public double getValueDbl()
    {
        return Convert.BytesToDbl(getBytes());
    }

    /**
     * @return Boolean representation of raw data value.
     */
    public boolean getValueBool()
    {
        return Convert.BytesToBool(getBytes());
    }

    /**
     * @param b - A raw byte array to set the value
     */
    public void setBytes (byte[] b)
    {
        value = b;
    }

    /**
     * @return represents the dataitem by an java.lang.* wrapper object
     */
    public Object getValueObj()
    {
        switch (type)
        {
            case Constants.CHARACTER:
                return  getValueStr();
            case Constants.NUMBER:
                // Precision 8 with scale 2 gives a Double, precision 8 with scale 0 gives an
                // Integer, and precision 12 gives the raw text.
                if (precision >= 10)
                    return getValueStr();
                else
                    if (scale > 0)
                        return new Double (getValueDbl());
                    else
                        return new Integer (getValueInt());
            case Constants.DATE:
                try
                {
                     // Expects yyyyMMdd text, the same form setValueObj writes.
                     synchronized (df) { return df.parse (getValueStr()); }
                }
                catch (ParseException pe)
                {
                    // Text that cannot be parsed gives the epoch date rather than an exception.
                    return new Date (0); 
                }
            case Constants.BINARY:
                return getValueBin();
            case Constants.BOOLEAN:
                return new Boolean (getValueBool());
           default:
                // Unknown type codes give null.
                return null;
        }
    }
}
