/*
 * Starts one embedded Jetty server for the class on a free port, with RequestServlet mapped at
 * /request and set up from the shipped ini file, then drives it over HTTP through call, which
 * folds status and body into one string. The tests match replies against the stamped pattern,
 * check which query parameter picks the handler, how failures fall back, that stopping the server
 * empties the handler factory, and that the factory keeps handlers it has already resolved. All
 * tests share the static server and base URL, so the restart test starts the server again before
 * it returns.
 */
package com.draleza.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// RequestServlet in an embedded Jetty with the shipped requesthandler.ini, as web.xml sets it up.
public class RequestServletTest {
  /**
   * resolvedHandlersStayCachedWhenPropertiesChange reads this same path through
   * RequestHandlerFactory.loadProperties and later resets the factory from it.
   */
  static final String INI = "src/main/webapp/WEB-INF/requesthandler.ini";
  static Server server;
  public static String hostPort;
  public static String base;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port, which the start method reads back from the first
    // connector into hostPort.
    server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = context.addServlet(RequestServlet.class, "/request");
    holder.setInitParameter("propertiesFileName", INI);
    // A positive init order makes the container initialise the servlet when the server starts, not
    // on the first request.
    holder.setInitOrder(1);
    server.setHandler(context);
    server.start();
    hostPort = "localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    base = "http://" + hostPort + "/request";
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  // Returns "status\nbody" (the error message for a status other than 200).
  static String call(String query, String body, String type) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
    // Only a non-null body turns the request into a POST with a Content-Type; otherwise it stays a
    // plain GET.
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes("UTF-8"));
      }
    }
    int status = c.getResponseCode();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // For a status other than 200, getInputStream throws, so the error stream carries the body.
    try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
      in.transferTo(b);
    }
    // ISO-8859-1 maps each byte to one char, so the é checked in xmlListListsSimpleChildElements
    // matches only if the servlet writes it as a single byte.
    return status + "\n" + b.toString("ISO-8859-1");   // the servlet's reply charset
  }

  // The pattern of a 200 reply that holds Request.appendStamp's stamp for that query, then the rest.
  static String stamped(String query, String rest) {
    // The query goes into the regex unescaped, and "." does not cross a newline, so the Date
    // header must fit on one line; stamped("cmd=ping", "") gives "200\nRequestServlet: \d+
    // cmd=ping\nDate: .*\n\n".
    return "200\nRequestServlet: \\d+ " + query + "\nDate: .*\n\n" + rest;
  }

  @Test
  public void pingAnswersWithStampAndIsTheDefault() throws Exception {
    assertTrue(call("?cmd=ping", null, null).matches(stamped("cmd=ping", "")));
    // Without a query string the stamp shows "null", and the reply is still ping's.
    assertTrue(call("", null, null).matches(stamped("null", "")));
  }

  @Test
  public void echoReturnsStampAndBody() throws Exception {
    String r = call("?cmd=echo&name=x", "hello\nworld", "text/plain");
    assertTrue(r, r.matches(stamped("cmd=echo&name=x", "hello\nworld")));
  }

  @Test
  public void xmlEchoWritesTheParsedDocument() throws Exception {
    String r = call("?cmd=xmlecho", "<order><id>42</id><item>pen</item></order>", "text/xml");
    assertTrue(r, r.startsWith("200\nRequestServlet: "));
    // Whitespace is stripped before comparing, so layout does not matter; this also joins "xml
    // version" into "xmlversion".
    assertTrue(r, r.replaceAll("\\s", "").endsWith(
        "<?xmlversion=\"1.0\"?><order><id>42</id><item>pen</item></order>"));
  }

  @Test
  public void xmlListListsSimpleChildElements() throws Exception {
    String r = call("?cmd=xmllist",
        "<order><id>42</id><lines><l>1</l></lines><item>pen</item><note/></order>", "text/xml");
    assertTrue(r, r.startsWith("200\nRequestServlet: "));
    // Only elements without child elements are listed, in document order: lines is skipped and the
    // empty note gives an empty value.
    assertTrue(r, r.endsWith("\n\nid=42\nitem=pen\nnote=\n"));
    // the body arrives as UTF-8 text, whatever encoding its declaration names
    r = call("?cmd=xmllist", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a><b>caf\u00e9</b></a>",
        "text/xml; charset=UTF-8");
    assertTrue(r, r.endsWith("\n\nb=caf\u00e9\n"));
  }

  @Test
  public void firstListedParameterWinsAndRedirectsFollowAnotherParameter() throws Exception {
    String xml = "<a><b>1</b></a>";
    // op=list comes first in the query, yet the reply has no listing, so cmd is consulted before
    // op whatever order the query uses.
    assertFalse(call("?op=list&cmd=ping", xml, "text/xml").contains("b=1"));
    assertTrue(call("?cmd=xml&op=list", xml, "text/xml").endsWith("\nb=1\n"));
    // a redirect to a missing parameter finds no handler: 400
    assertTrue(call("?cmd=xml", xml, "text/xml").startsWith("400\n"));
  }

  @Test
  public void failuresGoToTheExceptionHandler() throws Exception {
    // The unclosed b makes parsing fail, and the reply is the stamp plus the echoed body, the same
    // as for an unknown cmd.
    String r = call("?cmd=xmllist", "<a><b>1</a>", "text/xml");
    assertTrue(r, r.matches(stamped("cmd=xmllist", "<a><b>1</a>")));
    r = call("?cmd=nosuch", "hello", "text/plain");
    assertTrue(r, r.matches(stamped("cmd=nosuch", "hello")));
  }

  @Test
  public void unloadingTheServletShutsDownTheFactory() throws Exception {
    RequestHandlerFactory factory = RequestHandlerFactory.getFactory();
    stop();
    start();
    // The factory taken before the restart has no root handler after stop, while the restarted
    // servlet still answers ping.
    assertNull(factory.getRootRequestHandler());
    assertTrue(call("?cmd=ping", null, null).matches(stamped("cmd=ping", "")));
  }

  @Test
  public void resolvedHandlersStayCachedWhenPropertiesChange() throws Exception {
    // This ping resolves ping's handler before the properties are swapped.
    call("?cmd=ping", null, null);
    RequestHandlerFactory factory = RequestHandlerFactory.getFactory();
    Properties p = RequestHandlerFactory.loadProperties(INI);
    p.setProperty("handler.cmd.ping", EchoHandler.class.getName());
    p.setProperty("handler.cmd.fresh", EchoHandler.class.getName());
    factory.setProperties(p);
    try {
      // Ping keeps its cached handler and does not echo, while fresh was never resolved and takes
      // the new mapping.
      assertFalse(call("?cmd=ping", "hello", "text/plain").endsWith("hello"));
      assertTrue(call("?cmd=fresh", "hello", "text/plain").endsWith("hello"));
    } finally {
      // Resetting from the file restores the shipped mapping for the tests that follow.
      factory.setProperties(INI);
    }
  }
}
