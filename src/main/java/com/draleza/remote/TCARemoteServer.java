/*
 * Runs a socket server that exposes methods of configured component classes as named services.
 * main loads tcaserver.properties, creates the single listening socket, then initServer registers
 * each public, non-static, parameterless method named execute<Name> under its lowercased <Name>,
 * along with its class. mainLoop then accepts connections one at a time, gives each a fresh set of
 * component instances, and runs them in a ComponentWrapper on its own thread in a shared group. A
 * listener that receives a closeAll event interrupts every component thread and the server thread,
 * which ends the accept loop. props must be loaded before getReference, and initServer must run
 * before mainLoop.
 */
package com.draleza.remote;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The remote server process for TCA components
 */
public class TCARemoteServer extends ServerSocket {
	
	/**
	 * Created lazily by getReference; stays null if socket creation failed, so the next call tries
	 * again.
	 */
	static private TCARemoteServer	server = null;
	/**
	 * Loaded by main; getReference reads remote.port from it, so it must be set first.
	 */
	static private Properties props = null;
	private Logger logger = Logger.getReference();
	/**
	 * Keys are lowercased service names without the "execute" prefix; values are ComponentMethod
	 * entries.
	 */
	private HashMap svcMethods = null;  // List of TCA Methods
	/**
	 * Holds the most recently accepted pipe; each accept replaces it, and getCurrentPipe returns
	 * it.
	 */
	private Pipe pipe = null;
	/**
	 * In seconds; used for both the accept timeout and each client socket's read timeout.
	 */
	private int timeout = 5;
	private ThreadGroup componentThreads; // holds the threads
	private Thread serverThread;
	private Class[] compClasses=null;
	private int m_port;


	/**
	 * The constructor to use to create (the server) object.
	 */
	private TCARemoteServer(int inPort) throws IOException {
		// Create the listening (server) socket.
		super(inPort);
		m_port= inPort;
		componentThreads = new ThreadGroup("Components");
		// The constructing thread is the one that later runs mainLoop, so interrupting it stops
		// that loop.
		serverThread = Thread.currentThread();
		// accept now gives up every 5 seconds, letting mainLoop recheck its interrupt flag.
		setSoTimeout(timeout*1000);
	}

	/**
	 * Use this method to get the reference to our singleton server class.  It will 
	 * ensure that only one can be created per process.
	 */
	static TCARemoteServer getReference() {
		if (server==null) {
			try {
				// Port defaults to 8989 when remote.port is unset.
				server = new TCARemoteServer(Integer.parseInt(
				props.getProperty("remote.port", "8989")));
			} catch (IOException e) {
				Logger.getReference().log(Logger.ERROR, e);
			}
		}
		return server;
	}
   
	/**
	 * The static "main" method
	 */
	static public void main(String[] args) throws Exception {
		props = new Properties();
		try (FileInputStream in = new FileInputStream("tcaserver.properties")) {
			props.load(in);
		}
		// getReference logs why the port could not be bound and gives null.
		if (getReference() == null)
			throw new TCARemoteException("Cannot listen on remote.port");
		// Must run before mainLoop, which reads compClasses.
		server.initServer();
		server.mainLoop();
	}
	/**
	 * Initialize the server parameters
	 */
	private void   initServer() throws Exception {
		// Log level defaults to 3.
		logger.setLoglevel(
			Integer.parseInt(props.getProperty("remote.loglevel", "3")));
		String logfile = props.getProperty("remote.logfile");
		if (logfile != null) {
			logger.setLogFile(logfile);
		}
		String compList = null;
		if ( (compList = props.getProperty("remote.component")) == null) {
			throw new TCARemoteException("You must specify a remote.component value");
		}

		// determine if we've got a class we can use
		svcMethods = new HashMap();
		// Comma and space are both delimiters, so "a.B, c.D" yields two class names and a
		// two-element array.
		StringTokenizer stk = new StringTokenizer(compList, ", ");
		compClasses = new Class[stk.countTokens()];
		int i=0;
		while (stk.hasMoreTokens()) {
			String className = stk.nextToken();
			Class cl = Class.forName(className);
			if (!TCARemoteComponent.class.isAssignableFrom(cl)) {
				throw new TCARemoteException(
				"Specified class " + className + " is not a subclass of " +
				"TCARemoteComponent");
			}
			// add it at the next available position.
			compClasses[i++] = cl;
			// Now get the list of declared methods
			Method meth[] = cl.getDeclaredMethods();
			for (int j = 0; j < meth.length; j++) {
				String methName;
				if ( (methName = methodIsValid(meth[j], "execute")) != null) {
					logger.log(Logger.INFO, 
						"Found method for service " + methName);
					ComponentMethod ctm = new ComponentMethod();
					ctm.compClass = cl;
					ctm.method = meth[j];
					// Example: executeStatus is stored under "status"; a later method mapping to
					// the same name replaces the earlier entry.
					svcMethods.put(methName.toLowerCase(), ctm);
				}
			}
		}
	}
	/**
	 * Determine if the specified method is "valid"
	 *@param method Method to check
	 *@param prefix Required prefix for desired methods
	 */
	private String methodIsValid(Method method, String prefix) {
		String name = method.getName();
		// A method named exactly "execute" is rejected because no service name would remain.
		if (name.length() <= prefix.length())
			return null;
		if (!name.startsWith(prefix))
			return null;

		Class[] params = method.getParameterTypes();
		if (params.length>0) // service method should have no parameters
			return null;

		int modifiers = method.getModifiers(); // must be public, non-static
		if (!Modifier.isPublic(modifiers)) {
			return null;
		}
		if (Modifier.isStatic(modifiers)) {
			return null;
		}
		// It's a keeper. We'll return the method name without the prefix.
		return name.substring(prefix.length());
	}
	/**
	 * get method reference for the specified service name
	 */
	Method getSvcMethod(String svcName) {
		// The lookup is exact, and keys are stored lowercase, so callers must pass a lowercase
		// name.
		ComponentMethod cm = (ComponentMethod)svcMethods.get(svcName);
		if (cm==null) 
			return null;
		else 
			return cm.method;
	}
	/**
	 * get component class for the specified service name
	 */
	Class getSvcClass(String svcName) {
		ComponentMethod cm = (ComponentMethod)svcMethods.get(svcName);
		if (cm==null) 
			return null;
		else 
			return cm.compClass;
	}
	/**
	 * Listen to socket for any connections
	 */
	private void mainLoop() throws IOException {
		logger.log(Logger.INFO, "Waiting for connections on " + getLocalPort());
		// Thread.interrupted also clears the flag while testing it.
		while (!Thread.interrupted()) {
			try {
				pipe = acceptPipe();
				// Instantiate our components for the pipe
				TCARemoteComponent[] components =
					new TCARemoteComponent[compClasses.length]; 
				// Each connection gets new instances, in configuration order; a class that fails
				// to instantiate leaves a null slot.
				for (int i=0; i<compClasses.length; i++)
					components[i] = instantiateComp(compClasses[i]);
					
				if (components!=null) {
					ComponentWrapper cw = 
						new ComponentWrapper(pipe, components);
					cw.addRemoteServerListener(new RemoteServerListener() {
						public void componentEnding(RemoteServerEvent evt) {
							logger.log(Logger.DEBUG, "Component Ending Message received");
							// The server thread notices the interrupt at its next loop check, at
							// most one accept timeout later.
							if (evt.closeAll()) {
								logger.log(Logger.INFO, "Ending all threads");
								componentThreads.interrupt();
								serverThread.interrupt();
							}
						}
					});
					// Placing the thread in componentThreads lets the group interrupt reach it.
					Thread t = new Thread(componentThreads, cw);
					t.start();
				}
			} catch (InterruptedIOException e) {
				// An accept timeout lands here; the loop then rechecks for interruption.
				logger.log(Logger.SYSTEM, "Checking main thread status");
			}
		}
		logger.log(Logger.SYSTEM, "Ending server thread");
	}
   
	/**
	 * Create a pipe connecting to the client
	 */
	private Pipe acceptPipe() throws IOException {
		Socket s = accept();
		s.setSoTimeout(timeout*1000);
		logger.log(Logger.INFO, "Accepted connection on port " + s.getPort());
		return new Pipe(s);
	}
	/**
	 * Get a reference to the current Pipe
	 */
	Pipe getCurrentPipe() {
		return pipe;
	}
	/**
	 * Instantiate the component used for this pipe
	 */
	private TCARemoteComponent instantiateComp(Class cl) {
		try {
			// Requires an accessible no-argument constructor; any failure is logged and yields
			// null.
			return (TCARemoteComponent)cl.newInstance();
		} catch (Exception e) {
			logger.log(Logger.ERROR, e);
			return null;
		}
	}
	/**
	 * Handler for any "end" message received from client
	 */
	void endAll() {
		System.out.println("End message received");
	}
	
	/**
	 * Holds Method information for TCA components
	 */
	class ComponentMethod {
		Class compClass = null;
		Method method = null;
	}
}
