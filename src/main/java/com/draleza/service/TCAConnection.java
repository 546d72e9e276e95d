/*
 * Keeps pools of idle connections per id, each wrapping an ApplicationProxy created by class name
 * together with its cached ServiceProxy objects. getConnection takes the longest-idle connection
 * for an id. If none is idle, it builds a new one from the id's property while a shared counter
 * stays below maxconnections. Callers hand it back with returnConnection, which either re-pools it
 * or disconnects it and lowers the counter.
 */
package com.draleza.service;

import com.draleza.cfa.ApplicationProxy;
import com.draleza.cfa.ServiceProxy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Repository for pooled ApplicationProxy connections.
 */
public class TCAConnection {
	/** prefix of the property keys */
	public static    String        prefix = "TCAConnection.";
	public static    String        delim  = ":";  // connstring delimiter
	protected static Hashtable     pools  = new Hashtable(); // id -> Vector (pool) of TCAConnections
	protected static String        lock   = "lock";
	/**
	 * Live connections over all ids, idle or in use; only a discard lowers it.
	 */
	protected static int           count  = 0;
	String params   = null;
	ApplicationProxy app    = null;
	Map              services;
	/**
	 * The property prefix+conn must exist before a pool is created. The pool is looked up again
	 * under the lock so that two threads do not both create one.
	 */
	public static TCAConnection getConnection( String conn ) throws Exception {
		TCAConnection out = null;
		Vector pool = (Vector) pools.get( conn );
		if( pool == null ) {
			String key = prefix+conn;
			if( getProperty( key ) == null )
				throw new RuntimeException( "Key not found: " + key );
			synchronized( pools ){
				pool = (Vector) pools.get( conn );
				if( pool == null ){
					pool = new Vector();
					pools.put( conn, pool );
				}
			}
		}
		// The idle check and the take happen under the pool's lock, so two callers never take
		// the same idle connection.
		TCAConnection idle = null;
		synchronized( pool ){ if( pool.size() > 0 ) idle = (TCAConnection)pool.remove( 0 ); }
		if( idle == null ) {
			String params = getProperty( prefix+conn );
			// The limit is one global property, prefix + "maxconnections"; a missing or
			// non-numeric value makes parseInt throw.
			int max = Integer.parseInt( getProperty( prefix+"maxconnections" ) );
			// The check, the connect and the count happen under one lock, so the maximum holds.
			synchronized( lock ){
				if( count >= max )
					throw new RuntimeException( "Maximum connections reached" );
				out = new TCAConnection();
				out.connect( params );
				count++;
			}
		} else {
			// Taking index 0 while returns append at the end reuses the longest-idle connection
			// first.
			out = idle;
		}
		return out;
	}
	public static void returnConnection( String conn, TCAConnection connection ) {
		returnConnection( conn, connection, true );
	}
	/**
	 * recycle false closes the connection and frees its slot in count; disconnect errors are
	 * ignored.
	 */
	public static void returnConnection( String conn, TCAConnection connection, boolean recycle ) {
		Vector pool = (Vector) pools.get( conn );
		if( pool == null )
			throw new RuntimeException( "Invalid connection id: " + conn );
		if( recycle )
			pool.add( connection );
		else {
			synchronized( lock ){ count--; }
			try { connection.disconnect(); } catch( Exception e ) {}
		}
	}
	protected static String getProperty( String key ){
		return RequestHandlerFactory.getFactory().getProperty( key );
	}
	// instance use
	public TCAConnection(){ services = new HashMap(); }
	/**
	 * params is class:host:port split on delim; a missing field throws NoSuchElementException and
	 * extra fields are ignored. The named class needs a no-argument constructor.
	 */
	public void connect( String params ) throws Exception {
		this.params = params;
		StringTokenizer st = new StringTokenizer( params, delim );
		String className = st.nextToken();
		String host = st.nextToken();
		int port = Integer.parseInt( st.nextToken() );
		app = (ApplicationProxy)Class.forName( className ).newInstance();
		app.connect( host, port );
	}
	/**
	 * Proxies are created by class name and registered with this connection's app once, then
	 * reused from services on later calls.
	 */
	public ServiceProxy getService( String sname ) throws Exception {
		ServiceProxy out = (ServiceProxy)services.get( sname );
		if( out == null ){
			out = (ServiceProxy)Class.forName( sname ).newInstance();
			app.register( out );
			services.put( sname, out );
		}
		return out;
	}
	public void disconnect(){
		try { app.disconnect(); } catch( Exception e ){}
	}
}
