/*
 * Chooses and runs the handler for each request from properties loaded through the shared factory.
 * init reads the properties file named by a servlet init parameter, takes the comma-separated
 * parameter names under "handler.parameters" and loads an optional exception handler.
 * handleRequest uses the first listed parameter present on the request to build a key such as
 * "handler.cmd.ping" and maps it to a class name, where a value starting with "@" redirects the
 * lookup to another parameter; with no parameter present, "handler.default" is used. Resolved
 * handlers are cached per key, the handler runs, the request output is written, and failures go to
 * the exception handler when one is configured.
 */
package com.draleza.service;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <code>RequestHandlerDispatcher</code> dispatches incoming client requests to
 * a chain of RequestHandlers. Each request is passed to an identified
 * handler, which processes the request.
 * <p>
 * <code>RequestHandlerDispatcher</code> uses a set of application-specific
 * parameters to identify the handler to process a request.
 */
public class RequestHandlerDispatcher implements RequestHandler {
  // configure RequestHandlerDispatcher
  public static String propertiesFileParameter = "propertiesFileName";
  /**
   * Used when the servlet has no propertiesFileName init parameter; a relative name is resolved
   * against the working directory.
   */
  public static String propertiesFileDefault = "requesthandler.ini";
  // prefix of every handler property key
  public static String prefix = "handler";
  // a handler property value starting with this prefix names another
  // request parameter to look up
  public static String redirectPrefix = "@";
  // [prefix].parameters
  // an ordered set of request parameter names whose values are used
  // to identify the RequestHandler
  public static String parametersKey = new StringBuffer().append(prefix).
  append(".parameters").toString();
  // [prefix].default
  // a RequestHandler to process a request that is not identified by a
  // parameter value
  public static String defaultHandlerKey = new StringBuffer().append(prefix).
  append(".default").toString();
  // [prefix].exception
  // if an exception occurs in handling a request, the default is to throw
  // the exception through the servlet.
  // mapping this property allows the exception to be handled by the
  // RequestHandler of the given class name
  public static String exceptionHandlerKey = new StringBuffer().append(prefix).
  append(".exception").toString();
  public RequestHandlerDispatcher() {
  }

  protected String propertiesFileName = propertiesFileDefault;
  /**
   * Stays empty until init finds handler.parameters, in which case every request goes to the
   * default handler.
   */
  protected String[] parameters = new String[0];
        
  // these hashtable objects are thread-safe
  protected final  Hashtable handlers = new Hashtable();
  /**
   * The shared singleton factory, set in init; it supplies properties, init parameters and handler
   * instances.
   */
  protected RequestHandlerFactory factory;
  /**
   * Set only when handler.exception names a class; its presence decides whether exceptions are
   * rethrown or handled.
   */
  protected RequestHandler exceptionHandler = null;

  /* (non-Javadoc)
   * @see com.draleza.service.RequestHandler#init()
   */
  public void init() throws Exception {
    // retrieve the factory
    factory = RequestHandlerFactory.getFactory();
    // the properties file name is a servlet init parameter
    String propertiesFileNameValue =
      factory.getInitParameter(propertiesFileParameter);
    if (propertiesFileNameValue == null) {
      propertiesFileNameValue = propertiesFileDefault;
    }
    propertiesFileName = propertiesFileNameValue;
    factory.setProperties(propertiesFileName);

    // get the parameter names specified in the properties file
    String p = getProperty(parametersKey);
    // Names are split on commas without trimming, so "cmd, op" yields " op" with its leading
    // space.
    if (p != null && p.length() > 0) {
      StringTokenizer st = new StringTokenizer(p, ",");
      String[] values = new String[st.countTokens()];
      for (int i = 0; i < values.length; i++) {
        values[i] = st.nextToken();
      }
      parameters = values;
    }
    
    // load exception handler
    String exceptionHandlerClassName = getProperty(exceptionHandlerKey);
    if (exceptionHandlerClassName != null) {
      // Obtained through the factory, so it is created and initialised once and shared with any
      // key that maps to the same class.
      exceptionHandler = factory.getRequestHandler(exceptionHandlerClassName);
    }
  }

  /* (non-Javadoc)
   * @see com.draleza.service.RequestHandler#handleRequest(com.draleza.service.Request)
   */
  public void handleRequest(Request request) throws Exception {
    // determine the appropriate handler for this request
    RequestHandler handler = null;
    String value = null;
    String parameter = null;
  
    try {
      // determine the handler from whatever parameter is present
      // iterate on parameterNames until a value is found to map the requestHandler
      for (int i = 0; i < parameters.length; i++) {
        // The list order is the priority: with ?op=x&cmd=y and parameters "cmd,op", cmd wins.
        parameter = parameters[i];
        value = request.getParameter(parameter);
        if (value != null)
        {
          break;
        }
      }
      
      // lookup default if value is still null
      // note: if default is not mapped, then handler is null here
      if (value == null && defaultHandlerKey != null &&
          defaultHandlerKey.length() > 0) {
        // The default handler is used only when no listed parameter is present; a present
        // parameter with an unmapped value throws below instead.
        String requestHandlerClassName = getProperty(defaultHandlerKey);
        if (requestHandlerClassName != null) {
          handler = factory.getRequestHandler(requestHandlerClassName);
        }
      }
      
      // Counts "@" redirects so a cycle such as handler.a.1=@a with ?a=1 stops with an exception
      // after 20 redirects.
      int redirectLevel = 0;
      while (handler == null ) {
        // A redirect to a parameter the request lacks leaves value null, ending the loop with no
        // handler.
        if (value == null) {
          break;
        }
        
        // lookup the RequestHandler class name for this parameter
        String key = getKey(parameter, value);
        // Cached handlers are used before the properties are checked, so changing properties later
        // does not change a key already resolved.
        handler = (RequestHandler) handlers.get(key);
        if (handler == null) {
          String requestHandlerClassName = getProperty(key);
          // a requestHandlerClassName is not found for parameterName & value
          if (requestHandlerClassName == null) {
            throw new RuntimeException(new StringBuffer().
                append("Handler not found for: ").
                append(parameter).append("=").append(value).
                toString());
          }
          // simple preprocessing of an alternate parameter with the same value
          if (requestHandlerClassName.startsWith(redirectPrefix)) {
            // For handler.cmd.x=@op and ?cmd=x&op=y, the lookup continues with key handler.op.y.
            parameter = requestHandlerClassName.substring(redirectPrefix.length());
            value = request.getParameter(parameter);
            redirectLevel++;
            if (redirectLevel>20) {
              throw new RuntimeException(new StringBuffer().
                  append("Circular reference in: ").
                  append(parameter).append("=").append(value).
                  toString());
            }
            continue;
          }
          handler = factory.getRequestHandler(requestHandlerClassName);
          // Only real class names are cached under the key; redirect entries are looked up again
          // on every request.
          handlers.put(key, handler);
        }
      }
  
      // With no handler found and an exception handler configured, the request gets a 400 error
      // response instead of reaching a handler.
      if (handler == null && exceptionHandler != null) {
        request.sendError();
        return;
      }
      
      handler.handleRequest(request);
      // Writing here marks the request complete, so the servlet's own writeOutput afterwards sends
      // nothing more.
      request.writeOutput();
    } catch (Exception ex) {
      if (exceptionHandler == null) {
        throw ex;
      }

      // The exception handler gets the failure through request.exception and produces the output
      // itself; the servlet's writeOutput afterwards sends what it appended.
      request.exception = ex;
      exceptionHandler.handleRequest(request);
    }
  }

  /* (non-Javadoc)
   * @see com.draleza.service.RequestHandler#destroy()
   */
  public void destroy() {
  }

  protected String getKey(String parameterName, String parameterValue) {
    return new StringBuffer().append(prefix).append(".").
    append(parameterName).append(".").append(parameterValue).toString();
  }

  protected String getProperty(String key) {
    return factory.getProperty(key);
  }
}
