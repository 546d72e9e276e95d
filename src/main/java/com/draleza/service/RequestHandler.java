package com.draleza.service;

/**
 * <code>RequestHandler</code> is the interface that defines the life
 * cycle of an object used to handle HTTP requests.
 */
public interface RequestHandler {

  /**
   * Initialize the handler for normal processing. The method 
   * is called to put the handler into service.
   * @exception Exception
   *    if an exception occurs during initialization
   */
  void init() throws Exception;

  /**
   * Process a client request. The method is called 
   * to handle a client request. The handler can use both the servlet 
   * and the request for gaining access to resources in the process of 
   * handling the request.
   * 
   * Note that the <code>HttpServletRequest</code> contains the 
   * input information from the client, and the <code>Request</code> 
   * contains the output that must be returned to the client.
   * @param request
   *      The <code>Request</code> object - contains both the 
   *      request input and the response output
   * 
   * @exception Exception
   *    if an exception occurs while handling the request
   */
  void handleRequest(Request request) throws Exception;

  /**
   * Terminate normal processing. The method
   * is called to take the handler out of service.
   */
  void destroy();
}
