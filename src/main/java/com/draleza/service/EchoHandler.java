/*
 * Request handler that echoes its input: it reads the request's input buffer, calls appendStamp on
 * the request, then appends the input text to the request's output. Its init and destroy do
 * nothing.
 */
package com.draleza.service;

public class EchoHandler implements RequestHandler {

    /* (non-Javadoc)
     * @see com.draleza.service.RequestHandler#init()
     */
    public void init() throws Exception {
    }

    /* (non-Javadoc)
     * @see com.draleza.service.RequestHandler#handleRequest(com.draleza.service.Request)
     */
    public void handleRequest(Request request) throws Exception {
        // Simplest example is to re-constitute the request data as output ...
        StringBuffer data = request.getInput();

        request.appendStamp();

        request.output.append(data.toString());
    }

    /* (non-Javadoc)
     * @see com.draleza.service.RequestHandler#destroy()
     */
    public void destroy() {
    }

}
