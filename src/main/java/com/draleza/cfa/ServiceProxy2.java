/*
 * Base for service proxies with the same life cycle as ServiceProxy, except that init and execute
 * may throw only CFAException as a checked type; GenericService builds on it. register copies the
 * test flag, then init(ApplicationProxy) takes a Service from the application and runs the
 * subclass init. execute and fetch move values through that Service, and drop releases it.
 * Implementing DataItem.Constants lets subclasses name storage types such as CHARACTER or NUMBER
 * without qualification.
 */
package com.draleza.cfa;

import com.draleza.cfa.transport.DataItem;
import com.draleza.cfa.transport.Service;

/**
 * This class is the parent class for all objects used in calling a CFA service using Java.
 * The main purpose of this class is to remove the restriction that the parameters passed to
 * or from the service must be Strings. The proxy class for the service should derive from
 * this class, and implement the
 * {@link #init()}, {@link #fetch()}, and {@link #execute()} methods.
 * All parameter access should be provided by the proxy classes which wrap the Data item values.
 */
public abstract class ServiceProxy2 implements DataItem.Constants
{
    /**
     * Null until init(ApplicationProxy) runs outside test mode, and null again after drop.
     */
    protected Service     service = null;      // instance of inner class for the actual comms process
    /**
     * Kept only from init until drop.
     */
    private ApplicationProxy    app = null;    // outer/creating class
    /**
     * Copied from the ApplicationProxy by register before init runs.
     */
    private boolean       test = false;

    /**
     * protected constructor - only sub-classes can be instantiated
     */
    protected ServiceProxy2 ()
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
     * {@link com.draleza.cfa.ApplicationProxy#register(ServiceProxy2)} method.
     * @param app the ApplicationProxy through which the call to the service
     *        should be made
     * @throws CFAException
     */
    protected final void init (ApplicationProxy app) throws CFAException
    {
        // In test mode no Service is requested, so service stays null; fetch and drop check the
        // same flag.
        if (test) return;
        this.app = app;
        // Throws CFAException if the application has not connected, before the subclass init is
        // called.
        service = this.app.newService();
        try
        {
            // The subclass init uses service, which is set just above, so this call must come
            // after newService.
            init();
        }
        catch (CFAException e)
        {
            // Passed through unchanged so that its message and originating exception are kept.
            throw e;
        }
        catch (Exception e)
        {
            // Since the abstract init may throw only CFAException as a checked type, this catches
            // runtime exceptions, for example parsing errors from GenericService, and wraps them
            // with the cause kept.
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
     * @throws CFAException
     */
    protected abstract void init() throws CFAException;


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
     * <p>
     *
     * Normally, when using ServiceProxy2 as the base class for a Service Proxy
     * you would pass the data to the run-time engine using a Data item object
     * created by the proxy class logic and the input and output integer values
     * will be the index into a table of these Data Item values created as part of
     * the proxy class initialisation.
     * <p>
     * @throws CFAException
     */
    public abstract void execute () throws CFAException;


    /**
     * This method checks to see if any more data is available to be retrieved
     * from a call to a service. If it is possible to return from the method
     * the data should be retrieved into the output and result set parameters.
     * <p>
     * If the service returns a dataset which may be returned by sending multiple
     * results back from the application this method should be called in a
     * loop until it returns false. At that point, there is no more data to be
     * retrieved from the service. <p>
     * If the services returns only a single &quot;row&quot; the following code
     * should suffice (exception handling has been omitted):
     * <pre><code>
     * while (serviceobj.fetch())
     * { ...  retrieve the data from the service }
     * </code></pre>
     * <p>
     *
     * @return true if a row is returned into the output parameters,
     * else false
     * @throws CFAException
     */
    public boolean fetch () throws CFAException
    {
        // In test mode no row is ever returned, so a fetch loop ends at once.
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
            // A CFAException from drop is swallowed because a finalizer cannot report it.
            drop();
        }
        catch (CFAException e)
        {
            // nothing we can do here
        }
    }
}
