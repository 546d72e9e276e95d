/*
 * Holds a fixed set of named string values described by a definition string, used for service
 * inputs, outputs, results and context. Keys are lower-cased on every lookup, so access is
 * case-insensitive. They also keep their definition order in keys, so values can be read and
 * written by position, which is how the pipe moves them. Each value is an Item whose type sets its
 * default, and the typed getters and putters convert to and from the stored text. Only existing
 * keys can be set, and adding or removing entries is refused.
 */
package com.draleza.remote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

//***************************************************************************
//
public class TCAMap extends HashMap {

    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on
     * it.
     */
    private static SimpleDateFormat tcaDateFormat = new SimpleDateFormat("yyyyMMdd");
    
    /**
     * Keys in definition order; position i in get(int) and put(int, ...) maps to keys[i].
     */
    private Object[] keys;
    private int      items;
    private Logger logger = Logger.getReference();
    
    static final int CHAR_TYPE = 1;
    static final int NUM_TYPE = 2;
    static final int DATE_TYPE = 3;
    static final int BOOL_TYPE = 4;
    static final int BIN_TYPE = 5;
    
    class Item implements Cloneable {
	
	    private int type;
	    private int prec;
	    private int scale;
	    private String value;

	    //***********************************************************************
	    //
	    public Item(int type, int prec, int scale) {
			this.type = type;
			this.prec = prec;
			this.scale = scale;
			clearValue();
	    }

	    //*****************************************************************
	    //
	    public String toString() {
			return value;
	    }

	    //*****************************************************************
	    //
	    public String getValue() {
	    	return this.value;
	    }
	
	    //*****************************************************************
	    //
	    public void setValue(String value) {
	    	this.value = value;
	    }

	    //*****************************************************************
	    //
	    public void clearValue() {
			// Defaults by type: empty for text and unknown types, "0" for numbers and booleans,
			// and a fixed date for dates.
			switch (type) {
			    case CHAR_TYPE:
				    setValue("");
				    break;
			    case NUM_TYPE:
			    case BOOL_TYPE:
				    setValue("0");
				    break;
			    case DATE_TYPE:
				    setValue("19010101");
				    break;
			    default:
				    setValue("");
				    break;
			}
	    }

	    //*****************************************************************
	    //
	    public Object clone() throws CloneNotSupportedException {
		    // Gives the copy its own value string, so a cloned row stays separate from the Item it
		    // came from.
		    Item i = (Item) super.clone();
		    i.setValue(new String(getValue()));
		    return i;	
	    }
	}
    //******************************************************************
    //*****************************************************************
    
    //*****************************************************************
    //
    TCAMap(String definition) {
		// The definition is a count followed by key, type, precision and scale for each field,
		// split on semicolons. For example, "2;Name;1;30;0;Qty;2;5;0" gives keys name and qty with
		// types 1 and 2, and too few tokens throws NoSuchElementException.
		StringTokenizer tk = new StringTokenizer(definition, ";");
		items = Integer.parseInt(tk.nextToken());
		keys = new Object[items];
			
		for (int i = 0; i < items; i++) {
			String key = tk.nextToken().toLowerCase();
		    Item item = new Item(Integer.parseInt(tk.nextToken()), Integer.parseInt(tk.nextToken()),
		    		Integer.parseInt(tk.nextToken()));
		    keys[i] = key;
		    item.clearValue();
		    logger.log(Logger.DEBUG, "TCAMap: Adding " + key + " as " + item.type);
		    // Uses super.put because this class's put refuses a key that is not yet present.
		    super.put(key, item);
		}
    }

    //*****************************************************************
    //
    public Object clone() {
		try {
		    // HashMap.clone shares the Item objects, so each entry is given a cloned Item; the
		    // keys array is shared with the original.
		    TCAMap m = (TCAMap) super.clone();
		    Iterator iter = m.entrySet().iterator();
	
		    while (iter.hasNext()) {
			    Map.Entry e = (Map.Entry) iter.next();
			    e.setValue( ((Item) e.getValue()).clone() );
		    }
		    return m;
		} catch (CloneNotSupportedException e) {
			logger.log(Logger.ERROR, "Help! Error cloning TCAMap");
		    return null;
		}
    }

    //*****************************************************************
    //
    public boolean getBoolean(Object key) {
    	// Any nonzero integer is true; text that is not an integer throws NumberFormatException.
    	if (getInt(key) == 0) {
    		return false;
    	} else {
    		return true;
    	}
    }

    //*****************************************************************
    //
    public int getInt(Object key) {
		String value = getString(key);
		return Integer.parseInt(value);
    }

    //*****************************************************************
    //
    public double getDouble(Object key) {
		String value = getString(key);
		return Double.parseDouble(value);
    }

    //*****************************************************************
    //
    public Date getDate(Object key) {
		String value = getString(key);
		try {
		    // Expects eight digits in yyyyMMdd form; unparsable text logs an error and returns
		    // null.
		    synchronized (tcaDateFormat) { return tcaDateFormat.parse(value); }
		} catch (ParseException e) {
			logger.log(Logger.ERROR, "Failed to parse " + value + " as date.");
		    return null;
		}
    }
        
    //*****************************************************************
    //
    public String getString(Object key) {
    	// For an unknown key get returns null, so this throws NullPointerException.
    	return ((Item) get(key)).value;
    }

    //*****************************************************************
	//
    public String getString(int indx) {
    	// get(int) resolves the position through keys, so 0 is the first key in the definition.
    	return ((Item) get(indx)).value;
    }

    //*****************************************************************
    //*****************************************************************

    //*****************************************************************
    //
    public void putBoolean(Object key, boolean value) {
    	if (value == true) {
    		putInt(key, 1);
    	} else {
    		putInt(key, 0);
    	}
    }

    //*****************************************************************
    //
    public void putInt(Object key, int value) {
		String stringValue = Integer.toString(value);
		putString(key, stringValue);
    }

    //*****************************************************************
    //
    public void putDouble(Object key, double value) {
		String stringValue = Double.toString(value);
		putString(key, stringValue);
    }

    //*****************************************************************
    //
    public void putDate(Object key, Date value) {
		String stringValue;
		synchronized (tcaDateFormat) { stringValue = tcaDateFormat.format(value); }
		putString(key, stringValue);
    }

    //*****************************************************************
    //
    public void putString(Object key, String value) {
        Item itm = (Item) get(key);
		// An empty string resets the item to its type default, so a numeric field set to "" holds
		// "0".
		if (value.length() == 0) {
			itm.clearValue();
		} else {
			itm.value = value;
		}
		// The Item is changed in place; put stores it again and logs the new value.
		put(key, itm);
    }

    //*****************************************************************
    //
    public void putString(int indx, String value) {
    	Item itm = (Item) get(indx);
		if (value.length() == 0) {
		    itm.clearValue();
		} else {
		    itm.value = value;
		}
		put(indx, itm);
    }
    
    //*****************************************************************
	//
    public boolean containsKey(Object key) {
        return super.containsKey(key.toString().toLowerCase());
    }
    
    //*****************************************************************
	//
    public Object get(Object key) {
        return super.get(key.toString().toLowerCase());
    }


    //*****************************************************************
    // Make sure that this key is in the map
    // 
    public Object put(Object key, Object value) {
		if (!(value instanceof Item)) {
			throw new UnsupportedOperationException("TCAMap only holds 'Item' types");
		}
		
		String mkey = key.toString().toLowerCase(); // Ensure lower case keys
	    // Only keys from the definition can be set, so callers cannot grow the map.
	    if (containsKey(mkey)) {
	    	logger.log(Logger.DEBUG, "TCAMap: Setting " + mkey + " to [" + value + "]");
	    	return super.put(mkey, value);
	    } else {
	    	throw new UnsupportedOperationException("Parameter " + mkey + " not allowed");
	    }
    }

    //*****************************************************************
    //	
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    //*****************************************************************
    //
    public void putAll(Map m) {
		throw new UnsupportedOperationException();
    }

    //*****************************************************************
    //
    public void clear() {
		throw new UnsupportedOperationException();
    }
    
    //*****************************************************************
    //*****************************************************************

    //*****************************************************************
    //
    void clearValues() {
    	// Only the Items change, not the map's structure, so iterating keySet while clearing is
    	// allowed.
    	Iterator it = keySet().iterator();
    	while (it.hasNext()) {
			Object key = it.next();
			Item itm = (Item) get(key);
			itm.clearValue();
    	}
    }

    //*****************************************************************
    //	
    Object put(int indx, Object value) { 
    	// Definition keys are already lower case, so positional access matches the stored entries.
    	return put(keys[indx], value);
    }

    //*****************************************************************
    //	
    Object get(int indx) { 
    	return get(keys[indx]);
    }
    
    //*****************************************************************
    // The size of TCAMap is the number of items in it!
    // The record length is the length of all values plus a separator
    // for each one.
    //
    public int recordLength() {
		int length = 0;
		
		// Values "abc" and "0" give (3+1)+(1+1) = 6, one terminator per value as putStr writes it.
		for (int i = 0; i < items; i++) {
			length += getString(i).length() + 1;
		}
		return length;
    }
    
}
