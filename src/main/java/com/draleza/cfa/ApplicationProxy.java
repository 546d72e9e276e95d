/*
 * Holds one connection to an application server and hands out Service objects from it to service
 * proxies. A connect call disconnects any previous Application, then creates and connects a new
 * one. Next, register passes this object to a proxy, whose init calls back into newService to get
 * its Service, and remove and disconnect release them. The test flag is copied to each proxy at
 * register time. While it is set, connecting, registering, removing and disconnecting do nothing,
 * so a client can run without a server.
 */
package com.draleza.cfa;

import com.draleza.cfa.transport.Application;
import com.draleza.cfa.transport.Service;

import java.net.Socket;

/**
 * This is the main class used to represent/communicate with a
 * CFA&trade; application server.<br>
 * Service proxies are registered with an instance of this class to
 * obtain services on its connection to the application server.<br>
 */
public class ApplicationProxy
{
    /**
     * Package-visible so that subclasses in this package can read the server's application info
     * after connecting; it is null until connected and null again after disconnect.
     */
    Application           app = null;
    /**
     * When true, every server operation in this class returns early.
     */
    private boolean       test = false;
    private boolean       logging = false;


    /**
     * return the current "test" state of the application.
     *
     * @return the current test mode setting
     */
    public boolean isTest()
    {
        return test;
    }

    /**
     * set the test state of the application.
     *
     * @param b - boolean, the new test mode setting
     */
    public void setTest (boolean b)
    {
        test = b;
    }


    /**
     * Connects to the application server.
     * @param host the host name where the application server is running.
     * @param port the port number to use to connect.
     * @exception CFAException
     */
    public void connect (String host, int port) throws CFAException
    {
        // Routed through connect2 with a null socket, so a new socket is opened to host and port.
        connect2 (null, host, port);
    }

    /**
     * Connects to the application server over an already open socket
     * instead of opening a new one.
     * @param socket the open socket to use for the connection
     * @exception CFAException
     */
    public void connect (Socket socket) throws CFAException
    {
        // A null host and a zero port are passed because the given socket already fixes the peer.
        connect2 (socket, null, 0);
    }

    /**
     * This version of connect allows you to pass in an overall settings
     * parameter - typically this would be set to true only for testing
     * so CFA&trade; communication messages will not actually be sent
     * <p>
     * For example, in a servlet
     * <br><code><pre>
     * ApplicationProxy a = new ApplicationProxy();
     * a.connect("hostname", 1234, "true".equalsIgnoreCase (req.getParameter("testmode")));
     * </pre></code>
     * would create a connection to hostname on port 1234 with test mode
     * on &quot;true&quot; if a value for &quot;testmode&quot; parameter matches
     * the string &quot;true&quot; with case ignored, and off (false) otherwise.
     * @param host the host to connect to
     * @param port the port number to use to connect
     * @param test the initial test mode
     * @throws CFAException
     */
    public void connect (String host, int port, boolean test) throws CFAException
    {
        // The flag is stored before connecting so that connect2's test check sees the new value.
        this.test = test;
        // This calls the overridable two-argument connect, so a subclass override, such as
        // GenericApplication loading its service names, also runs here.
        if (! test)
            connect (host, port);
    }

    private void connect2 (Socket socket, String host, int port) throws CFAException
    {
        // In test mode no Application is created, and app keeps whatever value it had.
        if (test) return;

        // Disconnecting the old Application first means a second connect replaces the connection
        // rather than leaving the old one open.
        if (app != null)
            app.disconnect();
        app = new Application();
        // Logging is copied only here, so changing it later affects the next connection, not the
        // current one.
        app.setLogging(logging);
        app.connect (socket, host, port);
    }

    /**
     * checks current connection status
     * @throws CFAException
     */
    private void checkConnected () throws CFAException
    {
          // Guards newService: before connect or after disconnect, app is null, so proxies get
          // this exception instead of a Service.
          if (app == null)
              throw new CFAException ("Service Error: Not connected to server");
    }


    /**
     * Gets a new service instance off this connection.
     * Applications would typically use this method to obtain services on the
     * application, execute those service calls to extract data.
     */
    protected Service newService () throws CFAException
    {
        // In test mode no connection exists, so null is returned without the connection check;
        // register never calls init in that mode.
        if (test) return null;
        checkConnected();
        return app.newService();
    }


    /**
     * This method registers the specific service proxy with this application
     * connection object.
     * It obtains a connection from the application object to the application
     * server specified which it will use to communicate with that server for
     * the duration of the service.
     * <p>
     * Example usage pattern:
     * <code><pre>
     * class GreetingService extends ServiceProxy
     * {
     *    ...
     * }
     *
     * // some point after connecting to the application ...
     *
     * try
     * {
     *     greet = new GreetingService();
     *     app.register (greet);      // allocate a service to call the greeting service
     *     ...
     * }
     * catch (Exception e)
     * {
     * }
     * </pre></code>
     * @param s the service to use for this service.
     * @exception CFAException
     */
    public void register (ServiceProxy s) throws CFAException
    {
        // Copied before the test check so that the proxy's own fetch and drop also become no-ops
        // in test mode.
        s.setTest (test);
        if (test) return;
        // init obtains a Service through newService and then runs the subclass setup, so the
        // connection must already be open.
        s.init (this);
    }

    /**
     * This method registers the specific service proxy with this application
     * connection object.
     * It obtains a connection from the application object to the application
     * server specified which it will use to communicate with that server for
     * the duration of the service.
     * <p>
     * Example usage pattern:
     * <code><pre>
     * class GreetingService extends ServiceProxy2
     * {
     *    ...
     * }
     *
     * // some point after connecting to the application ...
     *
     * try
     * {
     *     greet = new GreetingService();
     *     app.register (greet);      // allocate a service to call the greeting service
     *     ...
     * }
     * catch (Exception e)
     * {
     * }
     * </pre></code>
     * @param s the service to use for this service.
     * @exception CFAException
     */
    public void register (ServiceProxy2 s) throws CFAException
    {
        // Same sequence as the ServiceProxy overload; GenericService registrations come here
        // because GenericService extends ServiceProxy2.
        s.setTest (test);
        if (test) return;
        s.init (this);
    }


    /**
     * Removes a previously registered service
     * @param s the service proxy to remove
     * @throws CFAException
     */
    public void remove (ServiceProxy s) throws CFAException
    {
        if (test) return;
        // drop releases the proxy's Service and clears its references.
        s.drop();
    }

    /**
     * Disconnects from the current application server.
     * Note: the disconnect method is called by the finalizer when
     * this object is disposed of, but it is recommended to call disconnect
     * when you are done rather than relying on the finalizer.
     * @exception CFAException
     */
    public void disconnect () throws CFAException
    {
        // Without a connection, such as a second call or the finalizer's after an explicit one,
        // there is nothing to disconnect.
        if (test || app == null) return;
        // Clearing app afterwards makes later newService calls fail in checkConnected until
        // connect is called again.
        app.disconnect();
        app = null;
    }

    /**
     * cleans up the class when no one else is using the application.
     * To reemphasise a point that is relevant for all instances
     * of this object you <b>should always call disconnect</b> when you
     * have finished using this object - you should <b>not</b> rely on the
     * finalize method to disconnect from any open connections when you do
     * not need it.
     */
    protected void finalize()
    {
        try
        {
            // A CFAException from disconnect is swallowed because a finalizer has no caller to
            // report it to.
            disconnect();
        }
        catch (CFAException e)
        {
            // nothing we can do here
        }
    }

    public void setLogging(boolean b) {
        logging = b;
    }
    public boolean getLogging() {
        return logging;
    }

}
