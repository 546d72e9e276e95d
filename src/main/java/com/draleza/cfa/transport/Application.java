/*
 * Owns one connection to the application server: a Pipe, the handle the server assigned and the
 * application info string it returned. connect opens the Pipe on a new or given socket, sends a
 * connect request and reads the handle, the info and an error field from the reply. newService and
 * removeService keep the list of Service objects created on this connection. disconnect sends the
 * handle back in a disconnect request and then closes and drops the Pipe.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * An Application class represents the remote connection to the application
 * server. This class is used to negotiate the connection between
 * the client and the application server.<br>
 * The Application object handles communication with the server, and holds
 * the services created on the connection.
 * <br><br>
 * Synopsis:<br>
 * <i>Application application = new Application();</i><br>
 * <i>Service service = application.newService();</i><br>
 *
 * Error handling is via Exceptions.<br>
 */
public final class Application extends Object
{
    /**
     * Null before connect and after disconnect; disconnect tests it to decide whether to contact
     * the server.
     */
    private Pipe pipe;
    /**
     * Server-assigned id that disconnect sends back; it is readable through getHandle.
     */
    private int handle;
    /**
     * Services handed out by newService; they are removed only by removeService.
     */
    private Vector services = new Vector();
    private String ErrorMsg;
    /**
     * Raw info string from the connect reply; GenericApplication parses service names from it.
     */
    private String applicationInfo = null;
    /**
     * When true, connect and disconnect print what they send and receive to System.out.
     */
    private boolean logging = false;

    /**
     * Uses the {@link Pipe} class connect method to connect to the
     * application server, via a socket, at the specified host &amp; port.
     * <br>
     * Stores the handle used by the server to reference requests from this client,
     * and stores the application information returned by the server.
     *
     * @param host the host name where the application server is running.
     * @param port the port number to use to connect.
     * @exception CFAException
     */
    public void connect (String host, int port) throws CFAException
    {
        // A null socket makes the full connect open its own socket.
        connect (null, host, port);
    }

    /**
     * Connect to an application server, over the given socket if one is
     * supplied, otherwise by opening a socket to the host &amp; port.
     * <br><br>
     * Stores the handle used by the server to reference requests from this client,
     * and stores the application information returned by the server.
     *
     * @param socket an open socket to be used for the connection, or null
     * @param host the host name to use for the connection
     * @param port the port number to use for the connection.
     * @exception CFAException.
     */
    public void connect (Socket socket, String host, int port) throws CFAException
    {
        String clienthost;
        try
        {
            // The client's own IP address text is sent in the connect request; a failure to
            // resolve it aborts before any socket is opened.
            clienthost = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
            // invalid local host address
            throw new CFAException ("Could not get local host name", e);
        }

        // build pipe & connect to server
        pipe = new Pipe();
        if (socket == null)
            pipe.connect (host, port);
        else
        {
            pipe.connect (socket);
            // When a socket is supplied, the host sent in the request is the socket's remote
            // address, and the host argument is ignored.
            host = socket.getInetAddress().getHostAddress();
        }

        // connect request: server host, fixed protocol fields and client host
        pipe.putCmd ("connect");
        pipe.putStr (host);
        pipe.putStr ("4");
        pipe.putStr ("Java");
        pipe.putStr (clienthost);
        pipe.putStr ("0");
        pipe.putStr ("2");
        // Sends the request and waits for the reply; a non-zero reply status throws from here with
        // the server's message.
        pipe.exchange();
        // Reply fields are read in the order the server wrote them: handle, application info,
        // error text.
        handle = pipe.getInt();
        applicationInfo = pipe.getStr();
        String error = pipe.getStr();
        if (logging)
            System.out.println ("connect " + host + ":" + port + ": handle " + handle
                + ", info [" + applicationInfo + "], error [" + error + "]");
        // flag error back to client
        if (error.length()>0)
        {
            // An empty error field means success; any text fails the connect, after the handle and
            // the info have already been stored.
            throw new CFAException ("Connect failed! License Error: " + error);
        }

    }



    /**
     * Creates a Service instance which can be used to talk to and execute
     * services off the application server.
     * @return a {@link Service} object
     */
    public Service newService ()
    {
        // The new Service is given this Application and kept in services until removeService is
        // called.
        Service s = new Service (this);
        services.addElement (s);
        return s;
    }

    /**
     * Removes a service from the list of active services.
     * <br><br>
     * The service should have a drop method called before this method.
     * @param svc the service object to remove.
     */
    public void removeService (Service svc)
    {
        // Removing a Service that is not in the list leaves the list unchanged.
        services.removeElement (svc);
    }

    /**
     * Gets the current application handle. The handle is set at connection, and
     * acts as a reference for the application server to use in managing communications.
     * <br>This method should not normally need to be called.
     * @return the handle assigned by the server
     */
    public int getHandle()
    {
        return handle;
    }

    /**
     * returns the current Pipe object associated with this application.
     * <br><br>
     * This method should not normally need to be called.
     * @return the pipe object being used.
     */
    public Pipe getPipe()
    {
        return pipe;
    }

    /**
     * Returns the current error message for this class.
     * @return the message
     */
    public String getErrorMsg()
    {
        return ErrorMsg;
    }

    /**
     * Disconnects this client application from the application server.
     * <br>The disconnect message is passed to the server using the current handle
     *
     * @exception CFAException.
     */
    public void disconnect () throws CFAException
    {
        if (pipe != null)
        {
            if (logging)
                System.out.println ("disconnect handle " + handle);
            pipe.putCmd ("disconnect");
            pipe.putInt (handle);
            // Waits for the server's reply; a failed exchange throws before pipe is closed and cleared.
            pipe.exchange();
            pipe.close();
        }
        // Clearing pipe makes later disconnect calls, such as the one from finalize, send nothing.
        pipe = null;
    }


    /**
     * Sets whether connect and disconnect print their exchanges; set it before connect.
     * @param b the new logging setting
     */
    public void setLogging (boolean b)
    {
        logging = b;
    }

    /**
     * Returns a String containing the response from the server when connect
     * was called.
     * @return the application info string returned on connect
     */
    public String getApplicationInfo()
    {
        return applicationInfo;
    }


    /**
     * cleans up the class when no one else is using the application.
     * To reemphasise a point that is relevant for all instances
     * of this object you <b>should always call disconnect</b> when you
     * have finished using this object - you should <b>not</b> rely on the
     * finalize method to disconnect from any open connections when you do
     * not need it.
     */
    public void finalize()
    {
        try
        {
            // Any CFAException is swallowed because a finalizer cannot report it.
            disconnect();
        }
        catch (CFAException e)
        {
            // nothing we can do here
        }
    }
}
