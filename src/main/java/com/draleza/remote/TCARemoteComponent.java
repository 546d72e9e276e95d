/*
 * Base class for service components. ComponentWrapper makes itself the owner of each component it
 * serves, and every accessor and action here delegates to that owner, so each call reaches the
 * maps and reply state of the service call in progress on that connection. Calling these before an
 * owner is set throws NullPointerException.
 */
package com.draleza.remote;

//***************************************************************************
//
public abstract class TCARemoteComponent implements Messages {
	
	private ComponentWrapper owner = null;
	private Logger logger = Logger.getReference();
    private TCARemoteServer server;

    //***********************************************************************
    //
    public TCARemoteComponent() {
    	server = TCARemoteServer.getReference();
    }
    
    //***********************************************************************
    //
    void setOwner(ComponentWrapper owner) {
    	// Called from the ComponentWrapper constructor; the last wrapper to call it owns the
    	// component.
    	this.owner = owner;
    }
    
    //***********************************************************************
    //
    public void init() {}
    
    //***********************************************************************
    //
    public TCAMap getContext() {
        return owner.getContext();
    }

    public TCAMap getInputs() {
        return owner.getInputs();
    }

    public TCAMap getOutputs() {
        return owner.getOutputs();
    }
    
    public TCAMap getResults() {
        return owner.getResults();
    }
    
    //***********************************************************************
    //
    public void sendResults() {
    	owner.sendResults();
    }

    public void sendError(String emsg) {
    	owner.sendError(emsg);
    }

    public void lock() {
    	owner.lock();
    }

    public void unlock() {
    	owner.unlock();
    }
}
