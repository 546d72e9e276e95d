/*
 * Lets a client discover and call services without writing a proxy class for each service.
 * Connecting also reads the application info string the server returned and splits it into service
 * names. getService then builds a GenericService for a name and registers it, which makes the
 * service read its own parameter layout from the server.
 */
package com.draleza.cfa;

import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to represent/communicate with an &quot;unknown application&quot;
 * in a manner which does not require the existence of distinct "service" proxies
 * and associated classes.
 * The lack of service proxies means that services must be called in a more generic manner
 * than is available with {@link com.draleza.cfa.ApplicationProxy} as used in combination with
 * {@link com.draleza.cfa.ServiceProxy}.
 */
public class GenericApplication extends ApplicationProxy
{
    /**
     * Null until a connect succeeds; then filled from the application info string.
     */
    private String[]  serviceNames = null;       // list of service names for the app

    /**
     * Gets a Service object for the application to enable calling
     * the specified service.
     * @param servicename the name of the service required
     * @return the appropriate service object
     * @throws CFAException
     */
    public GenericService getService (String servicename) throws CFAException
    {
        GenericService s = new GenericService (servicename);
        // Registration runs the service's init, which queries the server for the parameter
        // definitions; in test mode that step is skipped and the service gets no parameter tables.
        register (s);
        return s;
    }

    /**
     * Connects to the application and extracts a list of available
     * services
     * @param host the remote host name where the application server is running.
     * @param port the port number to use to connect.
     * @see com.draleza.cfa.ApplicationProxy#connect (String, int)
     * @throws CFAException
     */
    public void connect (String host, int port) throws CFAException
    {
        super.connect (host, port);
        // Reads the package field app that the superclass connect has just set, so this line must
        // come after that call; in test mode no app is set and there are no names.
        if (! isTest())
            serviceNames = makeServiceNames (app.getApplicationInfo());
    }

    /**
     * Connects to the application over an already open socket and
     * extracts a list of available services.
     * @param socket an open socket to be used for the connection
     * @throws CFAException
     */
    public void connect (Socket socket) throws CFAException
    {
        super.connect (socket);
        if (! isTest())
            serviceNames = makeServiceNames (app.getApplicationInfo());
    }

    /**
     * returns an array of strings describing the list of services
     * supported by the application.
     * @return the names of the available services.
     */
    public String[] getServiceNames()
    {
        return serviceNames;
    }

    /**
     * utility method for parsing Application info string.
     * @param appinfostr the application info string
     * @return an array of the names of the available services.
     */
    private String[] makeServiceNames (String appinfostr)
    {
        Vector v = new Vector();
        StringTokenizer parts = new StringTokenizer (appinfostr, ".");
        StringTokenizer info;
        while (parts.hasMoreTokens())
        {
            // The string is split on dots into tokens that alternate between a skipped token and a
            // semicolon-separated name list; for "A.x;y.B.z" the names are x, y and z.
            parts.nextToken();                            // skip the token before each service list
            // A trailing token with no list after it ends the loop without adding names.
            if (! parts.hasMoreTokens()) break;
            info = new StringTokenizer (parts.nextToken(), ";");
            while (info.hasMoreTokens())
                v.add (info.nextToken());
        }
        // An empty info string yields a zero-length array.
        return (String[]) v.toArray (new String [v.size()]);
    }



}
