/*
 * Tests HttpMessage from its command line down to its socket reads. main and process post a file
 * to RequestServlet in embedded Jetty. serveOnce runs a one-connection server that captures the
 * raw request, headers and then exactly Content-Length bytes of body, and answers a fixed reply,
 * so the tests can compare the exact request text and see where the reply is cut. URL mode sets
 * the content type and length and escapes only form bodies; raw mode rewrites the Content-Length
 * line from the body's UTF-8 byte count.
 */
package com.draleza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// HttpMessage's command line against RequestServlet in embedded Jetty, and its request and reply
// rules against a one-shot socket server that records what it gets.
public class HttpMessageTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    RequestServletTest.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    RequestServletTest.stop();
  }

  // Runs main with url, a file holding content, and last, and returns what it printed.
  String main(String content, String url, String last) throws Exception {
    File in = folder.newFile();
    Files.write(in.toPath(), content.getBytes("UTF-8"));
    // The last argument is the content type, or "-raw" when the url is a host:port and the file
    // holds the whole request.
    String[] all = {url, in.getPath(), last};
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // main prints the reply, so System.out is captured and restored in finally.
    System.setOut(new PrintStream(out, true));
    try {
      HttpMessage.main(all);
    } finally {
      System.setOut(old);
    }
    // Decoded as UTF-8, the same charset the file was written in.
    return out.toString("UTF-8");
  }

  @Test
  public void postsAnXmlFileToAUrlAndPrintsTheReply() throws Exception {
    String r = main("<order>\n<id>42</id>\n</order>\n", RequestServletTest.base + "?cmd=xmlecho",
        "text/xml");
    assertTrue(r, r.startsWith("RequestServlet: "));
    // All whitespace is removed before comparing, so line breaks in the echoed XML don't matter.
    assertTrue(r, r.replaceAll("\\s", "").endsWith("<order><id>42</id></order>"));
    // A missing input file makes process throw rather than print an error.
    assertThrows(FileNotFoundException.class,
        () -> HttpMessage.process(new String[] {RequestServletTest.base, "no/such/file"}));
  }

  @Test
  public void rawModeSendsTheFileWithItsLengthRecomputed() throws Exception {
    String r = main("POST /request?cmd=echo HTTP/1.0\nContent-Length: 1\nContent-Type: text/plain\n"
        + "\nhello\nworld\n", RequestServletTest.hostPort, "-raw");
    assertTrue(r, r.startsWith("HTTP/1.1 200 OK\n"));
    // the stale length 1 would have cut the body to "h"
    assertTrue(r, r.endsWith("\n\nhello\nworld\n"));
  }

  @Test
  public void contentLengthIsInsertedOrReplacedBeforeTheBlankLine() {
    // "abc" gives Content-Length 3, inserted as the last header just before the blank line.
    StringBuffer m = new StringBuffer("POST / HTTP/1.0\nHost: h\n\nabc");
    HttpMessage.updateContentLength(m);
    assertEquals("POST / HTTP/1.0\nHost: h\nContent-Length: 3\n\nabc", m.toString());
    // An existing header in any case is replaced where it stands, written as Content-Length with
    // the body's 5 bytes.
    m = new StringBuffer("POST / HTTP/1.0\ncontent-length: 99\nHost: h\n\nabcde");
    HttpMessage.updateContentLength(m);
    assertEquals("POST / HTTP/1.0\nContent-Length: 5\nHost: h\n\nabcde", m.toString());
    // With no blank line there is no body, and the text is left unchanged.
    m = new StringBuffer("POST / HTTP/1.0\nHost: h\n");
    HttpMessage.updateContentLength(m);
    assertEquals("POST / HTTP/1.0\nHost: h\n", m.toString());
  }

  // A server for one exchange: request[0] gets the head and body it read, and it answers reply.
  static int serveOnce(String reply, String[] request) throws Exception {
    ServerSocket server = new ServerSocket(0);
    Thread t = new Thread(() -> {
      try (ServerSocket s = server; Socket c = s.accept()) {
        InputStream in = c.getInputStream();
        StringBuilder b = new StringBuilder();
        // Stays 0 when no Content-Length header comes, so no body is read.
        int length = 0;
        // Reads one character at a time until a blank line ends the headers, with either CRLF or
        // LF line ends.
        while (!b.toString().endsWith("\r\n\r\n") && !b.toString().endsWith("\n\n")) {
          b.append((char) in.read());
          // Searching back from length - 2 skips the newline just appended, so line is the last
          // line together with its terminator.
          String line = b.substring(b.lastIndexOf("\n", b.length() - 2) + 1);
          if (line.toLowerCase().startsWith("content-length:") && line.endsWith("\n")) {
            // The number starts after the 15 characters of "content-length:"; the header is
            // matched in any case and taken only once its line is complete.
            length = Integer.parseInt(line.substring(15).trim());
          }
        }
        // readNBytes blocks until length bytes or the end of the stream.
        b.append(new String(in.readNBytes(length), "UTF-8"));
        request[0] = b.toString();
        c.getOutputStream().write(reply.getBytes("UTF-8"));
        // The server never closes first, so the client has to stop reading by length or by a blank
        // line, not at the end of the stream.
        in.read();                                   // the connection stays until the client ends it
      } catch (Exception ex) {
        request[0] = ex.toString();
      }
    });
    t.start();
    return server.getLocalPort();
  }

  @Test
  public void urlModeSetsTypeAndLengthAndEscapesOnlyFormBodies() throws Exception {
    String[] got = new String[1];
    String reply = "HTTP/1.0 200 OK\r\nContent-Type: " + HttpMessage.TYPE_URLENCODED
        + "\r\nContent-Length: 7\r\n\r\na+b%3Dc";
    StringBuffer out = new StringBuffer();
    // "<a>&b c" is escaped to "%3Ca%3E%26b+c", 13 bytes, and the urlencoded reply "a+b%3Dc" is
    // decoded to "a b=c".
    HttpMessage.send("http://localhost:" + serveOnce(reply, got) + "/x", "<a>&b c", out,
        HttpMessage.TYPE_URLENCODED);
    assertTrue(got[0], got[0].startsWith("POST /x HTTP/1.1\r\n"));
    assertTrue(got[0], got[0].contains("\r\nContent-Type: " + HttpMessage.TYPE_URLENCODED + "\r\n"));
    assertTrue(got[0], got[0].contains("\r\nContent-Length: 13\r\n"));
    assertTrue(got[0], got[0].endsWith("\r\n\r\n%3Ca%3E%26b+c"));
    assertEquals("a b=c", out.toString());
    reply = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\na+b%3";
    out = new StringBuffer();
    // Without a type the body goes as text/plain, unescaped and 7 bytes long, and the reply is
    // kept as it came, even though "a+b%3" is not a valid escape.
    HttpMessage.send("http://localhost:" + serveOnce(reply, got) + "/x", "<a>&b c", out);
    assertTrue(got[0], got[0].contains("\r\nContent-Type: text/plain\r\n"));
    assertTrue(got[0], got[0].contains("\r\nContent-Length: 7\r\n"));
    assertTrue(got[0], got[0].endsWith("\r\n\r\n<a>&b c"));
    assertEquals("a+b%3", out.toString());
  }

  @Test
  public void socketRepliesAreReadByLengthOrToTheFirstBlankLine() throws Exception {
    String[] got = new String[1];
    HttpMessage m = new HttpMessage();
    // The reply announces 3 body bytes but carries 6, so only "abc" is kept.
    m.connect("localhost:" + serveOnce("HTTP/1.0 404 Not Found\r\ncontent-length: 3\r\n\r\nabcdef",
        got));
    m.send("GET / HTTP/1.0\n\n");
    StringBuffer r = new StringBuffer();
    m.readResponse(r);
    // send writes the text exactly as given, with no length added and no line ends changed.
    assertEquals("GET / HTTP/1.0\n\n", got[0]);
    assertEquals(404, m.status);
    // Only the first word after the status code becomes the description.
    assertEquals("Not", m.description);
    assertEquals(3, m.contentLength);
    // Reply lines are stored with \n in place of \r\n.
    assertEquals("HTTP/1.0 404 Not Found\ncontent-length: 3\n\nabc", r.toString());
    r = new StringBuffer();
    // With the flag true, sendRaw adds Content-Length 2 for "xy" before the blank line.
    HttpMessage.sendRaw("localhost:" + serveOnce("HTTP/1.0 200 OK\n\none\n\ntwo\n", got),
        new StringBuffer("POST / HTTP/1.0\n\nxy"), r, true);
    assertEquals("POST / HTTP/1.0\nContent-Length: 2\n\nxy", got[0]);
    // With no length, the reply is read up to the first blank line after the body, so "two" is
    // dropped.
    assertEquals("HTTP/1.0 200 OK\n\none\n", r.toString());
    // lengths count bytes: "x\u00e9" is 3 and "na\u00efve" 6 in UTF-8
    r = new StringBuffer();
    HttpMessage.sendRaw("localhost:" + serveOnce("HTTP/1.1 200 OK\nContent-Length: 6\n\nna\u00efve", got),
        new StringBuffer("POST / HTTP/1.0\n\nx\u00e9"), r, true);
    assertEquals("POST / HTTP/1.0\nContent-Length: 3\n\nx\u00e9", got[0]);
    assertEquals("HTTP/1.1 200 OK\nContent-Length: 6\n\nna\u00efve", r.toString());
  }
}
