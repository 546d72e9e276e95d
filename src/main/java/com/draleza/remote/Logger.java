/*
 * Keeps one shared logger that prints messages to standard output or a chosen file. Messages whose
 * level number is above the configured threshold are dropped, and lower numbers are more severe.
 */
package com.draleza.remote;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

//***************************************************************************
//
class Logger {
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
	public static final int SYSTEM = 5;
	
	/**
	 * Created lazily by getReference; calling the constructor directly gives a separate instance.
	 */
	private static Logger ref = null;
	private PrintStream out;
	private int loglevel;
	
	//***********************************************************************
	//
	public static Logger getReference() {
		if (ref == null) {
		    ref = new Logger();			
		}
		return ref;
	}
	
	//***********************************************************************
	//
	public Logger() {
	    out = System.out;
	    // The default threshold keeps levels 1 to 4, so SYSTEM messages are dropped.
	    loglevel = DEBUG;
	}
	
	//***********************************************************************
	//
	public void log(int level, Throwable e) {
	    if (level > loglevel) {
		return;
	    }
	    logmsg(e.toString());
	    e.printStackTrace(out);
	}
	
	//***********************************************************************
	//
	public void log(int level, String msg) {
	    if (level > loglevel) {
		return;
	    }
	    logmsg(msg);
	}
	
//***********************************************************************
	//
	private synchronized void logmsg(final String msg) {
	    // Synchronized so lines from several connection threads do not interleave; at DEBUG and
	    // above each line is prefixed with the thread name.
	    if (loglevel >= DEBUG) {
		out.print("[" + Thread.currentThread().getName() + "] ");
	    }
	    out.println(msg);
	}

	//***********************************************************************
	//
	public void setLoglevel(int level) {
	    loglevel = level;
	}

	//***********************************************************************
	//
	public void setLogFile(String filename) {
	    try {
		// On failure the previous stream stays in use and the error is logged to it.
		out = new PrintStream(new FileOutputStream(filename));
	    } catch (FileNotFoundException fnf) {
		log(ERROR, fnf);
	    }
	}
}
