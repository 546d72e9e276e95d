/*
 * Answers each request with only the diagnostic stamp from Request.appendStamp (counter, query
 * string and current date); init and destroy do nothing.
 */
package com.draleza.service;

public class PingHandler implements RequestHandler {

    /**
     * constructor.
     */
    public PingHandler() {
    }

    /* (non-Javadoc)
     * @see com.draleza.service.RequestHandler#init()
     */
    public void init() throws Exception {
    }

    /* (non-Javadoc)
     * @see com.draleza.service.RequestHandler#handleRequest(com.draleza.service.Request)
     */
    public void handleRequest(Request request) throws Exception {
        // The dispatcher writes the output after this returns.
        request.appendStamp();
    }

    /* (non-Javadoc)
     * @see com.draleza.service.RequestHandler#destroy()
     */
    public void destroy() {
    }
}
