/*
 * Reads a service description text with a StreamTokenizer and builds one ServiceInfo per service
 * block, each holding its data items and returned result items, stored by service name in a
 * caller-supplied map. parseSDL skips to the application keyword and takes the application name.
 * It then scans to each service keyword in turn and hands the tokenizer to parseSDLService, which
 * consumes that service's parenthesized item list and its optional returns list. All helpers share
 * the one tokenizer: the get methods demand a token and throw ParseException through abort, while
 * the check methods peek and push back on a mismatch. A ParseException drops only the current
 * service, and log messages go to the static writer.
 */
package com.draleza.service;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceInfo {
/**
 * Destination for log messages; it autoflushes to standard output, and setting it to null silences
 * log.
 */
public static PrintWriter wr = new PrintWriter (System.out, true);
	public final String name;
	/**
	 * Counts of data items whose location word contained "in" or "out"; an item marked inout
	 * raises both.
	 */
	public int nin = 0;
	public int nout = 0;
	public final List<Item> data = new ArrayList<Item>();
	public final List<Item> results = new ArrayList<Item>();
	public boolean testmode = false;

	/**
	 * One typed field of a service. Equality and ordering use the name only, so two items with the
	 * same name but different types count as equal.
	 */
	public static class Item implements Comparable {
		public final String name;
		public final char type;
		public final int len;
		public final int dec;		
		public final boolean in;
		public final boolean out;
		public String progid = NONE;
		public Item( String nam, char typ, int ln, int d ) {
			this( nam, typ, ln, d, false, false );
		}
		public Item( String nam, char typ, int ln, int d, boolean in, boolean out ){
			this.name = nam;
			this.type = typ;
			this.len = ln;
			this.dec = d;
			this.in = in;
			this.out = out;
			// Only the local copies change here, so a 'B' item keeps its given len and dec in the
			// fields; the reset just lets the decimals checks below pass for booleans.
			if( typ == 'B' ) {
				ln = 1;
				d = 0;
			}
			// type() is -1 for any letter outside C, N, D and B. These checks throw plain
			// RuntimeException, not ParseException, so the skip logic in parseSDL does not catch
			// them and the whole parse ends.
			if( type() < 0 )
				throw new RuntimeException( "invalid type '" + typ + "' for item: " + nam );
			if( typ != 'N' && d != 0 )
				throw new RuntimeException( "invalid decimals (" + d + ") for item: " + nam );
			// Decimals must be below the length: N(7,2) passes, N(2,2) throws.
			if( d < 0 || d >= ln )
				throw new RuntimeException( "invalid decimals (" + d + ") for item: " + nam );
		}
		public int type(){ return "CNDB".indexOf( type ); }
		/**
		 * N(7,2) gives double, N(9) int, N(15) long and N(25) double; C and D both give String.
		 */
		public String jtype() {
			if( type == 'C' ) return "String";
			if( type == 'N' ) {
				if( dec > 0 ) return "double";
				if( len < 10 )return "int";
				if( len < 20 )return "long";
				return "double";
			}
			if( type == 'D' ) return "String";
			if( type == 'B' ) return "boolean";
			return "UNKNOWN";
		}
		public boolean equals( Object o ){
			if( this == o ) return true;
			if( o instanceof Item )
				return name.equals( ((Item)o).name );
			return false;
		}
		public int compareTo( Object o ){
			return name.compareTo( ((Item)o).name );
		}		
		public String toString() {
			return name + " " + type + "," + len + "," + dec + "," 
					+ (in?"in":"") + (out?"out":"");
		}
	}
	public ServiceInfo( String nam ){
		name = nam;
	}
	public Item getData( int i ){ return data.get( i ); }
	public Item getResult( int i ){ return results.get( i ); }	
	/**
	 * loc is the location word from the definition, matched by substring, so "inout" sets both
	 * flags.
	 */
	public Item addData( String nam, char typ, int len, int dec, String loc ) {
		boolean in =  loc.indexOf( "in" )  >= 0;
		boolean out = loc.indexOf( "out" ) >= 0;
		Item itm = new Item( nam, typ, len, dec, in, out );
		data.add( itm );
		if( in ) nin++;
		if( out) nout++;
		return itm;
	}
	public Item addResult( String nam, char typ, int len, int dec ){
		Item itm = new Item( nam, typ, len, dec );
		results.add( itm );
		return itm;
	}
	public String toString(){
		String out = "@service " + name + nl;
		for( int i=0; i < data.size(); i++ ){
			out += " " + getData( i ).toString() + nl;
		}
		if( results.size() > 0 ) {
			out += "@results" + nl;
			for( int i=0; i < results.size(); i++ ){
				out += " " + getResult( i ).toString() + nl;
			}
		}
		return out;
	}
	public static String parseSDL( String file, Map sinfos ) throws Exception {
		try( Reader reader = new BufferedReader( new FileReader( file ) ) ){
			return parseSDL( reader, sinfos );
		}
	}
	/**
	 * Returns the word after the first application keyword; if there is none, getWord throws
	 * ParseException out of this method. Services are stored by name, so a later service with the
	 * same name replaces the earlier one.
	 */
	public static String parseSDL( Reader reader, Map sinfos ) throws Exception {
		StreamTokenizer st = new StreamTokenizer( reader );
		// '/' is made ordinary to drop the tokenizer's default comment character, and '.' so that
		// a qualified name splits into word, '.', word. '#' starts a line comment, and '_' joins
		// words.
		st.ordinaryChar( '/' );
		st.ordinaryChar( '.' );
		st.commentChar( '#' );
		st.wordChars( '_', '_' );
		findWord( st, APPLICATION );
		String appName = getWord( st );
		for(;;){
			findWord( st, SERVICE );
			// findWord returns with TT_EOF when no further service keyword exists.
			if( st.ttype == StreamTokenizer.TT_EOF ) break;
			ServiceInfo sinfo = null;
			try {
				sinfo = parseSDLService( st );
			} catch( ParseException e ) {
				// sinfo == null, the service is skipped
			}
			if( sinfo == null ) continue;
			sinfos.put( sinfo.name, sinfo );
		}
		return appName;
	}
	static final String NONE = ""; // default PROGID
	static final String APPLICATION = "application";
	static final String CONTEXT = "context";
	static final String COMPONENT = "component";
	static final String SERVICE = "service";
	static final String RETURNS = "returns";	
	static final String PROGID = "progid";
	static final String SQL = "sql";
	static final String ENDSQL = "endsql";	
	static final String nl = "\n";		
	/**
	 * Expects the tokens after a service keyword: a name, an optional .name, then "( item, item )
	 * returns ( item, ... )". Returns null for sql bodies and for lists with syntax errors. If the
	 * next word is service, component or context, it consumes that word and returns an info with
	 * no items.
	 */
	private static ServiceInfo parseSDLService( StreamTokenizer st ) throws IOException {
		// A ParseException here is outside the try below, so it reaches the catch in parseSDL
		// instead.
		String servName = getWord( st );
		if( checkToken( st, '.' ) )
			servName = getWord( st );
		ServiceInfo sinfo = new ServiceInfo( servName );
		if( checkWord( st, SERVICE ) || checkWord( st, COMPONENT ) || checkWord( st, CONTEXT ) )
			return sinfo;
		try {	
			getToken( st, '(' );
			if( checkWord( st, SQL ) ){
				log( "Skipping sql service: " + servName );
				findWord( st, ENDSQL );
				return null;
			}
			// state switches once from SERVICE to RETURNS; a second returns is not accepted.
			String state = SERVICE;		
			for(;;){
				if( checkToken( st, ')' ) ){
					if( state.equals( SERVICE ) && checkWord( st, RETURNS ) ) {
						state = RETURNS;
						getToken( st, '(' );
						continue;
					}
					break; // we are done with service parse (reader may be non-empty)
				}
				String itemName = getWord( st );
				// Only the first letter of the type word counts, upper-cased, so "number" and
				// "Num" both give N.
				char itemType = Character.toUpperCase( getWord( st ).charAt( 0 ) );
				int itemLen = 1;
				int itemDec = 0;
				// B and D take no size: B gets length 1 and D length 10. Any other type needs
				// (len) or (len,dec), e.g. C(30) or N(7,2).
				if( itemType == 'B' ){
					itemLen = 1;
				} else if( itemType == 'D' ){
					itemLen = 10;
				} else {
					getToken( st, '(' );
					itemLen = getInt( st ); 
					if( checkToken( st, ',' ) )
						itemDec = getInt( st );
					getToken( st, ')' );
				}
				Item itm;
				if( state.equals( SERVICE ) ){
					// Data items need a location word such as in, out or inout; result items have
					// none.
					String loc = getWord( st );
					itm = sinfo.addData( itemName, itemType, itemLen, itemDec, loc );
				} else { // RETURNS
					itm = sinfo.addResult( itemName, itemType, itemLen, itemDec );
				}
				// other properties
				for(;;){				
					// Skips trailing tokens up to the item's comma. A ')' is pushed back so the
					// outer loop sees the list end. "progid 'x'" sets the item's progid, and a
					// parenthesized group is skipped to its first ')', without nesting.
					if( checkToken( st, ',' ) ) break;
					if( checkToken( st, ')' ) ){
						st.pushBack();
						break;
					}
					if( checkWord( st, PROGID ) ){
						itm.progid = getString( st );
						continue;
					}
					if( checkToken( st, '(' ) ){
						findToken( st, ')' );
						continue;
					}
					if( st.nextToken() == StreamTokenizer.TT_EOF )
						abort( st, "unexpected end of input" );
				}
			}
		} catch( ParseException e ){
			log( "Skipping service: " + servName );
			return null;
		}
		return sinfo;
	}
	/**
	 * The scan ignores case. At end of input it returns with ttype TT_EOF, leaving the caller to
	 * check.
	 */
	private static void findWord( StreamTokenizer st, String s ) throws IOException {
		for(;;){
			if( st.nextToken() == StreamTokenizer.TT_EOF ) return;
			if( st.ttype == StreamTokenizer.TT_WORD ) {
				if( st.sval.equalsIgnoreCase( s ) ) return;
			}
		}
	}
	private static void findToken( StreamTokenizer st, int t ) throws IOException {
		for(;;){
			if( st.nextToken() == StreamTokenizer.TT_EOF ) return;
			if( st.ttype == t ) 
				return;
		}
	}
	private static void getToken( StreamTokenizer st, int t ) throws IOException {
		if( st.nextToken() != t )
			abort( st, "expected '" + (char)t + "'" );
	}
	/**
	 * One-token lookahead: it consumes t or pushes the token back. StreamTokenizer keeps a single
	 * pushed-back token, so consecutive checks see the same token until one matches.
	 */
	private static boolean checkToken( StreamTokenizer st, int t ) throws IOException {
		if( st.nextToken() != t ){
			st.pushBack();
			return false;
		}
		return true;
	}
	private static String getString( StreamTokenizer st ) throws IOException {
		if( st.nextToken() != '\'' && st.ttype != '\"' )
			abort( st, "expected string literal" );
		return st.sval;
	}
	private static String getWord( StreamTokenizer st ) throws IOException {
		if( st.nextToken() != StreamTokenizer.TT_WORD )
			abort( st, "expected word" );
		return st.sval;
	}
	/**
	 * Unlike findWord, this match is case-sensitive.
	 */
	private static boolean checkWord( StreamTokenizer st, String word ) throws IOException {
		if( st.nextToken() != StreamTokenizer.TT_WORD || !st.sval.equals( word ) ){
			st.pushBack();
			return false;
		}
		return true;
	}
	private static int getInt( StreamTokenizer st ) throws IOException {
		if( st.nextToken() != StreamTokenizer.TT_NUMBER )
			abort( st, "expected number" );
		// The cast truncates. Because '.' is ordinary, "7.5" arrives as 7, '.', 5, so this returns
		// 7.
		return (int)st.nval;
	}
	// abort parse handling
	private static void abort( StreamTokenizer st, String s ) {
		// st.toString() names the current token and line number, which the message carries.
		String msg = "Parse error: " + s + " at " + st.toString();
		log( msg );
		throw new ParseException( msg );
	}
	private static void log( String msg ){
		if( wr != null )
			wr.println( msg );
	}
	/**
	 * It is unchecked, so helpers can throw it through signatures that declare only IOException.
	 */
	public static class ParseException extends RuntimeException {
		public ParseException( String msg ){
			super( msg );
		}
	}
}
