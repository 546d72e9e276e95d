/*
 * Wraps one transport Application connection together with a test flag and a logging flag. In test
 * mode, connect, newService, register, remove and disconnect all return early without touching the
 * transport, and newService returns null. Otherwise connect2 drops any previous Application before
 * creating and connecting a new one. Registering a proxy hands it the test flag first and then
 * calls its init with this object. Because the logging flag is read only when a connection is
 * made, setLogging must be called before connect.
 */
package com.draleza.cfa;

import com.draleza.cfa.transport.Application;
import com.draleza.cfa.transport.Service;

import java.net.Socket;

public class ApplicationProxy {
  Application app = null;
  private boolean test = false;
  private boolean logging = false;

  public boolean isTest() {
    return test;
  }
  public void setTest(boolean test) {
    this.test = test;
  }
  // Connect with the specified dsn and port 
  public void connect(String dsn, int port) throws CFAException {
    connect2(null, dsn, port);
  }
  // Connect with an existing socket
  public void connect(Socket s) throws CFAException {
    connect2(s, null, 0);
  }
  // Connect with the specified dsn and port; with the flag you can set your application into test mode
  public void connect(String dsn, int port, boolean test) throws CFAException {
    // The flag is stored even when false, so a later call with false clears an earlier test mode.
    this.test = test;
    if( test )
      return;
    connect(dsn, port);
  }
  // Connect with an existing socket or with dsn and port, dropping any previous connection
  private void connect2(Socket s, String dsn, int port) throws CFAException {
    if( test )
      return;
    // Disconnecting the old Application first keeps at most one live connection per proxy.
    if( app != null )
      app.disconnect();
    app = new Application();
    // Logging is copied only here, so changing it later affects the next connection, not the
    // current one.
    app.setLogging(logging);
    app.connect(s, dsn, port);
  }
  // Throw exception if not connected
  private void checkConnected() throws CFAException {
    if( app == null )
      throw new CFAException("Service Error: Not connected to server");
  }
  // Global service factory of the CFA service.
  protected Service newService() throws CFAException {
    if( test )
      return null;
    checkConnected();
    // Guarded by checkConnected, so calling before any connect raises "Not connected to server".
    return app.newService();
  }

  // Register a service proxy with this application
  public void register(ServiceProxy service) throws CFAException {
    // The test flag is passed before the early return, so the service learns it is in test mode
    // even though init is skipped.
    service.setTest(test);
    if( test )
      return;

    service.init(this);
  }
  // Register a service proxy with this application
  public void register(ServiceProxy2 service) throws CFAException {
    service.setTest(test);
    if( test )
      return;

    service.init(this);
  }
  // Drop a registered service proxy
  public void remove(ServiceProxy service) throws CFAException {
    if( test )
      return;
    service.drop();
  }

  // Disconnect the existing connection
  public void disconnect() throws CFAException {
    if( test )
      return;
    app.disconnect();
    app = null;
  }
  // Disconnect when the object is garbage collected.
  protected void finalize() {
    try {
      // finalize cannot throw CFAException, so any failure from disconnect is swallowed.
      disconnect();
    } catch( CFAException e ) {
    }
  }

  public void setLogging(boolean b) {
    logging = b;
  }
  public boolean getLogging() {
    return logging;
  }
};
