/*
 * Base for hand-written proxies that describe a service's parameters in init and call the service
 * in execute and fetch. ApplicationProxy.register copies its test flag here and calls the final
 * init(ApplicationProxy). That method stores the application, takes a new Service from it and runs
 * the subclass init; drop later releases that Service. In test mode, init returns before obtaining
 * a Service, and fetch and drop return at once.
 */
package com.draleza.cfa;

import com.draleza.cfa.transport.DataItem;
import com.draleza.cfa.transport.Service;

/**
 * This class is the parent class for all objects used in calling a CFA service using Java.
 * A proxy class for the service should derive from this class, and implement the
 * init, fetch, and execute methods.
 */
public abstract class ServiceProxy implements DataItem.Constants
{
    /**
     * Set by init(ApplicationProxy) and cleared by drop; subclasses use it to declare parameters
     * and move their values.
     */
    protected Service     service = null;
    /**
     * Held only between init and drop.
     */
    private ApplicationProxy    app = null;
    /**
     * Copied from the ApplicationProxy at registration.
     */
    private boolean       test = false;

    /**
     * protected constructor - only sub-classes can be instantiated
     */
    protected ServiceProxy ()
    {

    }

    /**
     * return the current "test" state of the service - test mode is useful
     * when writing test scripts/scenarios using the client class which is
     * calling a service, as the service being called doesn't do anything/return
     * anything specific.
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
     * initialises the connection to the server for this service.
     * This should cause the service to create a connection to the
     * application, and should normally be called by the
     * {@link com.draleza.cfa.ApplicationProxy#register(ServiceProxy)} method.
     * @param app the ApplicationProxy through which the call to the service
     *        should be made
     * @throws CFAException
     */
    protected final void init (ApplicationProxy app) throws CFAException
    {
        // Returning here leaves service null, which is why fetch and drop also check the flag.
        if (test) return;
        this.app = app;
        // newService throws if the application is not connected, before any subclass code runs.
        service = this.app.newService();
        try
        {
            init();
        }
        catch (CFAException e)
        {
            // Rethrown unchanged so that framework errors keep their own message.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure in the subclass init, including runtime exceptions, is wrapped and
            // kept as the originating exception.
            throw new CFAException ("Initialisation failed", e);
        }
    }

    /**
     * This is an abstract method that is called by init and must be defined
     * by the class being constructed. <p>
     * A sample definition for a class TestService might be:
     * <pre><code>
     * private String            abcin = null;
     * private String            defin = null;
     * private short             i = 0;
     * private String            xyz = null;
     * private long              defout = 0;
     * private double            mno = 0.0;
     * private double            ghi = 0.0;
     *
     * protected void init() throws Exception
     * {
     *     service.init ("tests/testservice", 2, 4, 0);
     *     service.initInParameter  (i++, "abcin", CHARACTER, 10, 0);
     *     service.initInParameter  (i++, "defin", CHARACTER, 10, 0);
     *     i = 0;
     *     service.initOutParameter (i++, "defout", NUMBER, 8, 0);
     *     service.initOutParameter (i++, "xyz", CHARACTER, 10, 0);
     *     service.initOutParameter (i++, "ghi", NUMBER, 10, 2);
     *     service.initResultParameter (0, "mno", NUMBER, 10, 2);
     * }
     * </code></pre>
     *
     * @throws Exception
     */
    protected abstract void init() throws Exception;


    /**
     * The execute method is used to actually initiate a call to the service,
     * pushing IN parameter values, and setting the results up to be retrieved.
     * <p>
     *
     * A sample definition for a class TestService might be:
     * <pre><code>
     * public void execute () throws Exception
     * {
     *      setInParam (abcc, 0);
     *      setInParam (defn, 1);
     *      super.execute();
     *      defo = getOutParam (0).aslong();
     *      xyzo = getOutParam (1).asString();
     *      ghio = getOutParam (2).asDbl();
     * }
     * </code></pre>
     *
     * @throws Exception
     */
    public abstract void execute () throws Exception;


    /**
     * This method checks to see if any more data is available to be retrieved
     * from a call to a service. If it is possible to return from the method
     * the data should be retrieved into the output and result set parameters.
     * <p>
     * If the service returns a dataset which may be returned by sending multiple
     * results back from the application this method should be called in a
     * loop until it returns false. At that point, there is no more data to be
     * retrieved from the service.
     * <p>
     * If the services returns only a single &quot;row&quot; the following code
     * should suffice (exception handling has been omitted):
     * <pre><code>
     * while (serviceobj.fetch())
     * { ...  retrieve the data from the service }
     * </code></pre><br>
     *
     * @return true if a row is returned into the output parameters,
     * else false
     * @throws Exception
     */
    public boolean fetch () throws Exception
    {
        // Returning false ends a while (fetch()) loop at once in test mode.
        if (test) return false;
        return service.fetch();
    }


    /**
     * removes the service, as well as dropping all the resources allocated
     * for the service. It will no longer be tied to a connection to the Application.
     * @throws CFAException
     */
    public void drop () throws CFAException
    {
        // After an earlier drop, or without init, there is no Service to drop.
        if (test || service == null) return;
        // The Service is dropped first; both references are then cleared, so the proxy is no
        // longer tied to the connection.
        service.drop();
        service = null;
        app = null;
    }

    /**
     * cleanup the class when no one else is using the service.
     * To reemphasise a point that is relevant for all instances
     * of this object you <b>should always call drop</b> when you
     * have finished using this object - you should <b>not</b> rely on the
     * finalize method to disconnect from any open connections when you do
     * not need it.
     */
    protected void finalize()
    {
        try
        {
            // A CFAException from drop is swallowed because a finalizer has no caller to report it
            // to.
            drop();
        }
        catch (CFAException e)
        {
            // nothing we can do here
        }
    }
}
