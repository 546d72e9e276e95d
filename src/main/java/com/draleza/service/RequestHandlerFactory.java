/*
 * Holds a process-wide singleton that owns the handler configuration: the servlet, the properties
 * loaded from file, the root dispatcher and a cache of handler instances keyed by class name. init
 * must run first, since it stores the servlet and then builds and initialises the root dispatcher,
 * which reads its init parameter and properties back through this factory. getRequestHandler
 * creates, initialises and caches each handler class once, so all keys mapped to one class share
 * an instance. destroy shuts down the root and every cached handler and drops the singleton.
 */
package com.draleza.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

/**
 * The <code>RequestHandlerFactory</code> maintains a table of properties used to create 
 * an instance of <code>RequestHandler</code> by class name. The RequestHandlers which
 * have been created are saved in a <code>Hashtable</code> indexed by class name, and 
 * are used during the <code>destroy</code> cycle.
 */
public class RequestHandlerFactory {
  /**
   * Created lazily by getFactory and set back to null by destroy, so the next getFactory builds a
   * new, empty factory.
   */
  protected static RequestHandlerFactory factory = null;
  /**
   * The dispatcher built by init; it is not placed in the handlers cache.
   */
  protected RequestHandler root = null;
  protected final Properties properties = new Properties();
  protected final Hashtable handlers = new Hashtable();
  protected HttpServlet servlet = null;
  
  public static RequestHandlerFactory getFactory() {
    if (factory == null) {
      factory = new RequestHandlerFactory();
    }
    return factory;
  }

  public void init(HttpServlet servlet) throws Exception {
    this.servlet = servlet;
    
    // The servlet is stored before the dispatcher is initialised, since dispatcher init reads its
    // properties file name through getInitParameter.
    root = new RequestHandlerDispatcher();
    // RequestHandlerDispatcher.init() depends on this.servlet
    root.init();
  }

  /**
   * @return the servlet
   */
  public HttpServlet getServlet() {
    return servlet;
  }

  /**
   * @param s the variable name of the init parameter
   * @return the value of the named init parameter
   */
  public String getInitParameter(String s) {
    return servlet.getInitParameter(s);
  }

  public RequestHandler getRootRequestHandler() {
    return root;
  }

  /**
   * The new root is installed before the old one is destroyed; root must already be set, because
   * the old one is destroyed unconditionally.
   */
  public void setRootRequestHandler(RequestHandler handler) {
    RequestHandler temp = root;
    root = handler;
    temp.destroy();
  }

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(String propertyFileName) throws IOException {
    setProperties(RequestHandlerFactory.loadProperties(propertyFileName));
  }

  /**
   * Replaces rather than merges: keys missing from p disappear, and the clear and refill happen
   * inside one block synchronized on the table.
   */
  public void setProperties(Properties p) {
    synchronized (properties) {
      properties.clear();
      properties.putAll(p);
    }
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getProperty(String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  public synchronized RequestHandler getRequestHandler(String className) throws Exception {
    RequestHandler handler = (RequestHandler) handlers.get(className);
    // A handler whose init throws is never cached, so the next request for that class builds a new
    // instance and retries init.
    if (handler == null) {
      handler = newRequestHandler(className);
      handler.init();
      handlers.put(className, handler);
    }

    return handler;
  }

  public Iterator getHandlerKeys() {
    return handlers.keySet().iterator();
  }

  public void removeRequestHandler(String key) {
    RequestHandler handler = (RequestHandler) handlers.remove(key);
    if (handler == null) {
      return; 
    }
    handler.destroy();
  }

  /**
   * The root is destroyed first, then every cached handler through removeRequestHandler, which
   * destroys each one as it is removed.
   */
  public void destroy() {
    root.destroy();
    root = null;

    // iterate over a copy of the keys, since handlers are removed in the loop
    Iterator iterator = new ArrayList(handlers.keySet()).iterator();
    while (iterator.hasNext()) {
      removeRequestHandler((String) iterator.next());
    }

    // Dropping the singleton makes a later getFactory return a fresh factory with no properties or
    // handlers.
    factory = null;
  }

  /**
   * The only interesting thing done by this method differs from a simple call
   * to <code>Class.forName(className).newInstance()</code> 
   * in that the resulting instance must be verified to
   * implement the RequestHandler interface.
   * @param className the name of the class to instantiate
   * @return an instance of className that conforms to the RequestHandler interface
   * @throws Exception if the Class.forName(className).newInstance() fails
   */
  protected RequestHandler newRequestHandler(String className) throws Exception {
    Class c = Class.forName(className);
    // The interface check happens before instantiation, so a class that does not implement
    // RequestHandler is never constructed.
    if (!RequestHandler.class.isAssignableFrom(c)) {
      throw new RuntimeException(new StringBuffer().
          append("Class ").append(c.getName()).
          append(" does not implement interface RequestHandler").
          toString());
    }
    // newInstance needs an accessible no-argument constructor, which every handler class must
    // provide.
    return (RequestHandler) c.newInstance();
  }

  /**
   * send a message to the servlet log
   * @param message the message to be written
   */
  public void log(String message) {
    servlet.log(message);
  }

  /**
   * send a message and exception to the servlet log file
   * @param message the message to be written
   * @param throwable the throwable exception to be logged
   */
  public void log(String message, Throwable throwable) {
    servlet.log(message, throwable);
  }

  /**
   * utility method to load properties from a file
   * @param propertyFileName the name of a property file, 
   * e.g. filename.properties
   * @return the Properties object loaded from the file
   * @throws IOException
   */
  public static Properties loadProperties(String propertyFileName) throws IOException {
    Properties p = new Properties();
    try {
      // open properties file as FileInputStream
      try (FileInputStream in = new FileInputStream(propertyFileName)) {
        // load the properties
        p.load(in);
      }
      return p;
    } catch (IOException ex) {
      // The error message includes the canonical working directory, because a relative file name
      // such as requesthandler.ini is resolved against it.
      String cd = new File(".").getCanonicalPath();
      throw new IOException(new StringBuffer().
          append("Current directory: ").append(cd).append("\n").
          append(ex.toString()).toString());
    }
  }
}
