/*
 * Wraps one servlet request and response: a fresh instance is made per HTTP request and handed to
 * the handler chain, which appends text to output and may set contentType, status or context
 * values. writeOutput then sends the buffer with matching headers, or answers with an error when
 * status is not 200, and the complete flag turns later writes into no-ops. Request input is read
 * lazily and cached on the first getInput call, and the key/value context map is created only on
 * the first put.
 */
package com.draleza.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@code Request} class is a wrapper for an HTTP request. A
 * {@code Request} is created for each HTTP request received by {@code
 * RequestServlet}, which is used to dispatch each {@code Request}.
 *
 * As a request is processed, the output (response) is accumulated
 * within {@code Request} for delivery.
 */
public class Request {
  /**
   * Line separator appended after each input line and in the diagnostic stamp.
   */
  public static final String nl = "\n";
  
  public final HttpServlet servlet;
  public final HttpServletRequest request;
  public final HttpServletResponse response;
  
  /**
   * a user-defined context object to support an Extensions capability
   */
  protected HashMap map = null;
  /**
   * a transient place to accumulate the request input receive from the client 
   */
  protected StringBuffer input = null;
  /** 
   * the MIME type of the results returned in the response
   */
  public String contentType = "text/plain";
  /**
   * a transient place to accumulate the request output send to the client 
   */
  public final StringBuffer output = new StringBuffer();
  /**
   * the status of the request. Ultimately, this reflects the same status that
   * would be returned to the client in an HTTP response, e.g. 200-OK
   * 
   * */
  public int status = HttpServletResponse.SC_OK;
  /**
   * the error message to send to the client, if status indicates an HTTP error
   */
  public String errorMessage = "";
  /**
   * indicates that an exception occurred while processing the request
   */
  public Exception exception = null;
  /**
   * indicates that the request is ready to send
   * a request cannot be modified after this flag is true
   */
  public boolean complete = false;
  /**
   * indicates that the headers have been sent
   */
  public boolean headers = false;
  
  /**
   * used to identify the request
   */
  protected final int count = nextCount();
  /**
   * Each construction increments this through the count field initializer, so the first request is
   * numbered 1; the increment is synchronized, since requests are built on several threads.
   */
  public static int counter = 0;

  private static synchronized int nextCount() {
    return ++counter;
  }

  /**
   * @param servlet the servlet from which the request originates
   * @param request  a wrapper for the HTTP request 
   * @param response  a wrapper for the HTTP response
   */
  public Request(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) {
    this.servlet = servlet;
    this.request = request;
    this.response = response;
  }

  /**
   * Get the value of a request parameter.
   * @return The value of the parameter, or a null String.
   */
  public String getParameter(String name) {
    // Delegates to the servlet request, so null means the parameter is absent.
    return request.getParameter(name);
  }

  /**
   * Get the input buffer.
   * @return The request input.
   */
  public StringBuffer getInput() {
    // The request body can be read only once, so the first result is cached and later calls return
    // the same buffer.
    if (input == null) {
      input = readInput(request);
    }
    return input;
  }

  /**
   * Read the request input buffer, if POST.
   * @return The input read from the request.
   */
  public StringBuffer readInput(HttpServletRequest request) {
    // read the request contents
    StringBuffer inbound = new StringBuffer();

    // Only POST bodies are read; GET and other methods get an empty buffer, and the method name is
    // compared case-sensitively.
    if (!request.getMethod().equals("POST")) {
      return inbound;
    }

    try {
      BufferedReader reader = request.getReader();
      int contentLength = request.getContentLength();
      // With a declared length the loop reads at most that many characters, in portions of up to
      // 8192, and runs no more than contentLength times.
      if (contentLength > 0) {
        // there is a defined request content length
        char[] buffer = new char[Math.min(contentLength, 8192)];
        int countToRead = contentLength;
        // bound the number of read calls
        int attempts = contentLength;
        while (countToRead > 0) {
          int bytes = reader.read(buffer, 0, Math.min(buffer.length, countToRead));
          if (bytes < 0) {
            break;
          }
          inbound.append(buffer, 0, bytes);
          // update the remaining bytes to read
          countToRead -= bytes;
          if (--attempts == 0) {
            break;
          }
        }
      } else {
        // no Content-Length; read until the end of the stream
        String line;
        // Without a declared length every line up to the end of the stream is kept, each ended by
        // nl.
        while ((line = reader.readLine()) != null) {
          inbound.append(line).append(nl);
        }
      }
    } catch (IOException ex) {
      // A read error fails the request instead of handing on a partial body as complete.
      throw new UncheckedIOException(ex);
    }

    return inbound;
  }

  /**
   * Set the content type and content length of the response.
   */
  public void writeHeaders() throws IOException {
    // Headers are set only once, so the length written is the output size at the first call.
    if (headers) {
      return;
    }
    response.setContentType(contentType); 
    // The length is the number of characters in output, so output must be final before this call.
    response.setContentLength(output.length());
    // headers are sent automatically when the output is committed
    headers = true;
  }

  /**
   * Respond to the client request with the current contents of the output buffer.
   */
  public void writeOutput() throws IOException {
    if (complete) {
      return;
    } 
    // Any status other than 200 is answered through sendError, which replaces the status with 400:
    // a handler that sets 404 produces a 400 reply.
    if (status != HttpServletResponse.SC_OK) {
      sendError();
      return;
    } 
    if (!headers) {
      writeHeaders();
    }
    
    PrintWriter writer = response.getWriter();
    writer.print(output);
    writer.flush();
    // Clearing output and setting complete makes the second writeOutput call, from the servlet
    // after the dispatcher has already written, return at once.
    output.setLength(0);
    complete = true;
  }

  /**
   * process an error on the request; send an HTTP error message to the client
   * as the response; no more output is allowed after calling this method.
   * calls {@link HttpServletResponse#sendError(int, String)} with a bad request
   * status code; see {@link javax.servlet.http.HttpServletResponse} for details
   *
   * @throws IOException
   */
  public void sendError() throws IOException {
    // The status is always set to 400, whatever value led here.
    status = HttpServletResponse.SC_BAD_REQUEST;
    output.setLength(0);
    complete = true;
    // A request with no query string gives "Invalid request: null", because StringBuffer appends
    // the text "null".
    response.sendError(status, new StringBuffer().
        append("Invalid request: ").
        append(request.getQueryString()).toString());
  }

  /**
   * append a diagnostic message to the output buffer.
   */
  public void appendStamp() {
    // append request count and query string to output buffer
    output.append(new StringBuffer().
        append("RequestServlet: ").
        append(count).
        append(" ").
        append(request.getQueryString()).toString());
    // The stamp reads, for example, "RequestServlet: 3 cmd=ping", then "Date: " with the current
    // time, then a blank line.
    output.append("\n");
    
    // append request time stamp to output buffer
    output.append("Date: ").append(new Date());
    output.append("\n").append("\n");
  }

  /**
   * store an object in the request context for future retrieval
   * note that objects stored in the request context exist only during
   * processing of a servlet request, and the request context is destroyed 
   * when the request is complete
   * @param key - the first part of a key/value-pair to store
   * @param value - the second part of a key/value-pair to store
   * @return the previous value stored for key, or null
   */
  public Object put(Object key, Object value) {
    // The map is created on the first put; get returns null until then without creating it.
    if (map == null) {
      map = new HashMap();
    }
    return map.put(key, value);
  }

  /**
   * retrieve an object from the request context if present
   * note that the request context is available only during processing of a servlet request
   * @param key
   * @return the stored object, or null
   */
  public Object get(Object key) {
    if (map == null) {
      return null; 
    }
    return map.get(key);
  }

  public String getProperty(String key) {
    // A non-String value stored under the key with put makes this cast throw ClassCastException.
    return (String) get(key);
  }

  public void setProperty(String key, String property) {
    put(key, property);
  }
}
