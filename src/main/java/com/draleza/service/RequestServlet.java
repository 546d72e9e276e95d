/*
 * Connects the servlet container to the handler chain. init gets the shared factory and
 * initialises it with this servlet, which builds the root dispatcher from the configured
 * properties file. GET and POST are handled the same way: each call wraps the request and response
 * in a new Request, passes it to the root handler and writes whatever output has not been sent
 * yet.
 */
package com.draleza.service;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * class RequestServlet is the HTTPServlet that processes a request on behalf
 * of the client by passing it to the root RequestHandler.
 */
public class RequestServlet extends HttpServlet {
  /**
   * Set in init and used for each request to reach the root handler.
   */
  RequestHandlerFactory factory;

  /**
   * Initialize the servlet and the RequestHandlerFactory.
   * @param config The servlet configuration
   * @throws javax.servlet.ServletException 
   */
  public void init (ServletConfig config) throws ServletException {
    super.init(config);
    
    // initialize the service with the RequestHandlerFactory
    try {
      factory = RequestHandlerFactory.getFactory();
      factory.init(this);
    } catch (Exception ex) {
      // A failed factory init is logged and fails the servlet's init, so the container takes no
      // requests for it.
      log(ex.toString());
      throw new ServletException(ex);
    }
  }

  /**
   * The doGet method is a simple wrapper for the doPost method.
   * @param request
   * @param response
   * @throws javax.servlet.ServletException
   * @throws java.io.IOException
   */
  public void doGet (HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
    // GET requests follow the same path as POST; Request.readInput gives them an empty body.
    doPost(request, response);
  }

  /**
   * doPost is the actual HttpServlet processing method.
   * The request is passed to the root RequestHandler, and the accumulated
   * output is then written to the response.
   * 
   * @param request an HttpServletRequest object that contains the request from the client to the servlet
   * @param response an HttpServletResponse object that contains the response the servlet returns to the client
   * @exception ServletException
   * @exception IOException
   */
  public void doPost (HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
    Request req = new Request (this, request, response);
    try {
      factory.getRootRequestHandler().handleRequest(req);
      // Needed when the root handler does not write the output itself; after the dispatcher has
      // written, complete makes this call do nothing.
      req.writeOutput();
    } catch (Exception ex) {
      // Any handler or write failure reaches the container as a ServletException with the original
      // exception as its cause.
      throw new ServletException(ex);
    }
  }

  /**
   * @return A string containing servlet information
   */
  public String getServletInfo() {
    return super.getServletInfo();
  }

  /**
   * The servlet engine calls destroy() when the servlet is unloaded.
   */
  public void destroy() {
    RequestHandlerFactory.getFactory().destroy();
  }
}
