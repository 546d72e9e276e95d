/*
 * Runs one client connection on its own thread. run reads framed messages from the Pipe and
 * dispatches setup, service calls and shutdown. A service call takes the input, output and result
 * field layouts, fills the inputs and context from the pipe, and invokes the registered method
 * reflectively on the matching component. It then replies with outputs, batched result records and
 * the context. Components reach the current maps and send results, errors and lock flags back
 * through this object, whose fields hold the state of the request in progress, so requests on one
 * connection are handled one after another.
 */
package com.draleza.remote;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//***************************************************************************
//
// Serves one remote connection, dispatching service requests to its components
//
class ComponentWrapper implements Runnable, Messages {
    private Logger logger;
    private Pipe pipe;
    /**
     * Each component gets this wrapper as owner in the constructor; services go to the first one
     * that is an instance of the registered class.
     */
    private TCARemoteComponent[] components;
    private TCAMap inputs;
    private TCAMap outputs;
    private TCAMap results;
    private TCAMap context;
    /**
     * Copies taken by sendResults during the current service; a new list is made for each request.
     */
    private ArrayList resultList;

    private TCARemoteServer server;
    /**
     * Maps each lower-cased service name to its cached Params, so field layouts are read from the
     * pipe only on the first call for that name.
     */
    private Map svcDetails;
    /**
     * Set by sendError and reset to null before each service run; a non-null value after the run
     * turns the reply into an error message.
     */
    private String emsg;

    /**
     * Bit 2 is set by lock and bit 4 by unlock; they go out in the next reply header and are then
     * cleared. For example, lock then unlock gives 6, which is sent once and then becomes 0.
     */
    private int flags;
    /**
     * Set by setUp; when true, every new result exchange, including the first, waits for the
     * client's reply to the previous message.
     */
    private boolean mustWait;
	private RemoteServerListener listener;

    //***********************************************************************
    //
    public ComponentWrapper(Pipe pipe, TCARemoteComponent[] components) {
	flags = 0;
	mustWait = false;
	logger = Logger.getReference();
	listener = null;
	server = TCARemoteServer.getReference();
	this.pipe = pipe;
	this.components = components;
	for (int i = 0; i < this.components.length; i++) {
	    this.components[i].setOwner(this);
	}
	svcDetails = new HashMap();
	init();
    }
   
    public void init() {}
    
    //***********************************************************************
    //
    public TCAMap getContext() {
	return context;
    }

    public TCAMap getInputs() {
	return inputs;
    }

   public TCAMap getOutputs() {
	return outputs;
    }
   
	//***********************************************************************
	//
   public TCAMap getResults() {
		return results;
   }
   
	//***********************************************************************
	//
   // remote interface methods
   //
   public void sendResults() {
	// A results set with no fields cannot carry rows. The clone copies each Item, so clearing
	// values for the next row leaves the stored row intact.
	if (results.size() == 0) {
	    throw new RuntimeException("Service does not have a results set");
	}
	resultList.add(results.clone());
	results.clearValues();
   }

   public void sendError(String emsg) {
       logger.log(Logger.ERROR, "Sending user error: "+ emsg);
       this.emsg = emsg;
   }

   public void lock() {
	flags |= 2;
   }

   public void unlock() {
	flags |= 4;
   }

	//***********************************************************************
	//
   public void run() {
	try {
		while(true) {
			// Read returns false on an interrupted read, which skips dispatch and goes to the
			// interrupt check; unknown message codes are ignored.
			if (pipe.Read()) {
				int message = pipe.getInt();
				switch(message) {
					case 1:
						setUp();
					break;
					case 2:
						processService();
					break;
					case 9:
						notifyComponentEnding(false);
					return;
					case 99:
						// ending the server as well
						notifyComponentEnding(true);
					return;
				}
			}
			logger.log(Logger.SYSTEM, "Checking thread status");
			// Thread.interrupted also clears the interrupt status; interruption is noticed only
			// between messages, after Read returns.
			if (Thread.interrupted()) {
				logger.log(Logger.DEBUG, "Thread interrupted!");
				notifyComponentEnding(false);
				break;
			}
		}
	} catch(IOException io_ex) {
		// An IOException ends the thread; unlike codes 9 and 99 and interruption, the listener is
		// not notified here.
		logger.log(Logger.ERROR, io_ex);
	} finally {
		logger.log(Logger.INFO, "Component ending");
	}
   }

	//***********************************************************************
	//
   private void setUp() throws IOException {
	logger.log(Logger.DEBUG, "Setting up component");
	// The argument string is only logged; the context layout and the wait flag follow it, and the
	// reply is code 1 with two fixed strings.
	String args = pipe.getStr();
	logger.log(Logger.DEBUG, "Args are : "+ args);
	context = new TCAMap(pipe.getStr());
	mustWait = (pipe.getInt() != 0);
	pipe.putInt(1);
	pipe.putStr("99999");
	pipe.putStr("Java Component");
	pipe.Write();
   }

	//***********************************************************************
	//
   private void processService() throws IOException {
	String svcName;
	int wid = pipe.getInt();
	logger.log(Logger.DEBUG, "Client ID is "+ wid);

	// Collect service details (and possible context) from pipe
	svcName = pipe.getStr().toLowerCase();
	logger.log(Logger.INFO, "Called service "+ svcName);
	// Definitions are read only for a name not yet cached, so the client sends them only on the
	// first call of each service on this connection.
	if (svcDetails.containsKey(svcName)) {
		Params params = (Params) svcDetails.get(svcName);
		inputs = params.inputs;
		outputs = params.outputs;
		results = params.results;
	} else {
		inputs = new TCAMap(pipe.getStr());
		outputs = new TCAMap(pipe.getStr());
		results = new TCAMap(pipe.getStr());
		Params params = new Params();
		params.inputs = inputs;
		params.outputs = outputs;
		params.results = results;
		svcDetails.put(svcName, params);
	}
	
	resultList = new ArrayList();
	
	// Collect service inputs (and maybe context)
	getData(inputs);
	// When the context has fields, its values arrive in a separate message that must carry code 5.
	if (context.size() > 0) {
	    pipe.Read();
	    int message = pipe.getInt();
	    if (message != 5) {
			throw new RuntimeException("TCA Error! illegal message type "+ message);
	    }
	    getData(context);
	}

	// Clear outputs and results prior to execution
	outputs.clearValues();
	results.clearValues();

	// Execute the service
	emsg = null;
	doExecute(svcName);
	
	// An error reply carries code 8, the flags and the message; no outputs, results or context
	// follow, and the flags are not cleared on this path.
	if (emsg != null) {
		pipe.putInt(8);
		pipe.putInt(flags);
		pipe.putStr(emsg);
		pipe.Write();
		return;
	}

	// Service was successful - send outputs
	pipe.putInt(2);
	pipe.putInt(flags);
	flags &= ~(2 + 4);	// flags are now sent (and reset)
	putData(outputs);
	pipe.Write();
	outputs.clearValues();

	// Send any results as they were appended to the list
	if (results.size() > 0) {
	    for (Iterator i = resultList.iterator(); i.hasNext(); ) {
		TCAMap result = (TCAMap) i.next();
		int length = result.recordLength();
		// Write also empties the buffer, so after a flush Length is zero and a new code 3 exchange
		// opens; the first row always opens one because the outputs were just written.
		if (pipe.wontTake(length)) {
		    // flush pipe
		    pipe.Write();
		}
		if (pipe.Length() == 0) {
		    // wait for previous exchange to return if need be
		    if (mustWait) {
			pipe.Read();
		    }
		    // start a new result exchange
		    pipe.putInt(3);
		    pipe.putInt(flags);
		    flags &= ~(2 + 4);
		}
		
		// Each row is a record length followed by its values; recordLength counts one terminator
		// per value, as putStr writes them.
		pipe.putRecLen(length);
		putData(result);
	    }
		if (pipe.wontTake(0)) {	// room for the end-of-records marker
			// flush pipe
			pipe.Write();
		}
		if (pipe.Length() == 0) {
			// wait for previous exchange to return if need be
			if (mustWait) {
				pipe.Read();
		    }
			// start a new exchange for the last record
			pipe.putInt(4);
			pipe.putInt(flags);
			flags &= ~(2 + 4);
		}
		// A length of -1 ends the rows, and setType retags the leading code of the buffered
		// message as 4, so a pending 3 exchange becomes the last one.
		pipe.putRecLen(-1);		// signal last record
	    pipe.setType(4);
	    pipe.Write();
	}

	// Send the context (if any) back to client
	if (context.size() > 0) {
		// The context goes back with code 5 and no flags, even when the service left it unchanged.
		pipe.putInt(5);
		putData(context);
		pipe.Write();
	}
   }

	//***********************************************************************
	//
   private void doExecute(String svcName) {
	Method method = server.getSvcMethod(svcName);
	if (method == null) {
	    sendError("Error! no method supplied for service "+ svcName);
	    return;
	}
	try {
	    // findComponent runs inside the try, so a missing component becomes an Internal Error
	    // reply and does not escape as an exception.
	    method.invoke(findComponent(svcName));
	} catch (InvocationTargetException ite) {
	    // Exceptions thrown by the service itself arrive wrapped; the wrapped cause is the one
	    // reported.
	    sendError("Service Error: "+ ite.getTargetException().toString());
	    logger.log(Logger.ERROR, ite.getTargetException());
	} catch(Exception ex) {
	    sendError("Internal Error: "+ ex.toString());
	    logger.log(Logger.ERROR, ex);
	}
   }

	//***********************************************************************
	//
   private void getData(TCAMap params) {
		// Values are read in definition order, one pipe string per field; an empty string resets a
		// field to its type default.
		for (int i = 0; i < params.size(); i++) {
			params.putString(i, pipe.getStr());
		}
   }

	//***********************************************************************
	//
   private void putData(TCAMap params) {
		for (int i = 0; i < params.size(); i++) {
			String s = params.getString(i);
			logger.log(Logger.DEBUG, "ComponentWrapper: Sending " + s);
			pipe.putStr(s);
		}
   }

   //***********************************************************************
   //
   public void addRemoteServerListener(RemoteServerListener listener) {
       	this.listener = listener;
   }
   
   //***********************************************************************
   //
   private void notifyComponentEnding(boolean endServer) {
	    if (listener != null) {
	    	listener.componentEnding(new RemoteServerEvent(this, endServer));
	    }
   }
   
   //***********************************************************************
   //
   private TCARemoteComponent findComponent(String svcName) throws TCARemoteException {
		// The first component that is an instance of the registered class handles the service, so
		// an instance of a subclass also matches.
		Class whichClass = server.getSvcClass(svcName);
		if (whichClass == null) {
			throw new TCARemoteException("Couldn't find a component for " + svcName);
		}
		for (int i = 0; i < components.length; i++) {
			if (whichClass.isInstance(components[i])) {
				return components[i];
			}
		}
		throw new TCARemoteException("Couldn't find instance of " + whichClass);
   }

    //***********************************************************************
    //***********************************************************************
   
   class Params {
		TCAMap inputs;
		TCAMap outputs;
		TCAMap results;
   }
   
}
