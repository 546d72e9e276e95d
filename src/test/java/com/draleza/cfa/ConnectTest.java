/*
 * Runs the client classes, from ApplicationProxy and GenericApplication down to the transport
 * Pipe, against real sockets. One ApplicationServer instance is shared by the whole class: it
 * serves a port chosen by the system from a daemon thread. Its port and the REFUSED text are
 * public so other test classes can reuse them. answerInPieces makes one-shot servers that write a
 * fixed reply in timed pieces, to show how reply headers and bodies are read. Failures are checked
 * by their exact message through assertFails.
 */
package com.draleza.cfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import appserver.ApplicationServer;
import com.draleza.cfa.transport.Application;
import com.draleza.cfa.transport.Pipe;
import com.draleza.service.RequestHandlerFactory;
import com.draleza.service.TCAConnection;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

// The client library over a real socket against the application server stand-in in stubs/,
// which refuses every connect with a licence error. The service tests start it through here too.
public class ConnectTest {
  /**
   * The full message a refused connect throws: the client's own prefix followed by the server's
   * licence text. AppFrameTest expects the same text in its messages.
   */
  public static final String REFUSED = "Connect failed! License Error: " + ApplicationServer.LICENCE_ERROR;
  static ServerSocket server;
  public static int port;

  @BeforeClass
  public static void startStandIn() throws IOException {
    // Port 0 lets the system pick a free port, and it is read back into port before the serving
    // thread starts, so tests never depend on a fixed number.
    server = new ServerSocket(0);
    port = server.getLocalPort();
    // serve blocks on the socket, so it runs on its own thread; closing server in stopStandIn
    // makes it throw IOException, which ends the thread.
    Thread t = new Thread(() -> {
      try {
        ApplicationServer.serve(server);
      } catch (IOException e) {
        // closed after the tests
      }
    });
    // A daemon thread cannot keep the JVM alive if the socket is left open.
    t.setDaemon(true);
    t.start();
  }

  @AfterClass
  public static void stopStandIn() throws IOException {
    server.close();
  }

  /**
   * Any Exception subclass passes; only the message is compared, so tests that care about the type
   * call assertThrows themselves.
   */
  static void assertFails(String message, ThrowingRunnable call) {
    assertEquals(message, assertThrows(Exception.class, call).getMessage());
  }

  @Test
  public void applicationProxyIsRefusedAndItsOpenPipeStillDisconnects() throws Exception {
    ApplicationProxy app = new ApplicationProxy();
    assertFails(REFUSED, () -> app.connect("localhost", port));
    app.disconnect();        // the refused connection's pipe stays open; the server answers
    // The second connect on the same object is refused the same way, so the disconnect left the
    // proxy usable.
    assertFails(REFUSED, () -> app.connect("localhost", port));
  }

  @Test
  public void genericApplicationIsRefusedAndServiceRequestsGetTheServersErrorText() {
    GenericApplication app = new GenericApplication();
    assertFails(REFUSED, () -> app.connect("localhost", port));
    // After a refused connect there are no service names at all, null rather than an empty list.
    assertNull(app.getServiceNames());
    // a reply with a non-zero status digit becomes a CFAException with the server's text
    assertFails("service refused: not connected (" + ApplicationServer.LICENCE_ERROR + ")",
        () -> app.getService("orders"));
  }

  @Test
  public void connectWhereNothingListensFails() throws IOException {
    int free;
    // The socket is closed before the connect, so nothing listens on that port when the connect is
    // tried.
    try (ServerSocket s = new ServerSocket(0)) {
      free = s.getLocalPort();
    }
    CFAException e = assertThrows(CFAException.class, () -> new ApplicationProxy().connect("localhost", free));
    assertEquals("Connect Failed", e.getMessage());
    // The socket's own ConnectException is kept as the originating exception under the general
    // "Connect Failed" message.
    assertTrue(e.getOriginatingException() instanceof java.net.ConnectException);
  }

  @Test
  public void pooledConnectionsAreRefusedWithoutUsingUpTheLimit() {
    Properties p = new Properties();
    // A limit of one connection; each TCAConnection.<name> value gives the class to use, then host
    // and port.
    p.setProperty("TCAConnection.maxconnections", "1");
    p.setProperty("TCAConnection.orders", "com.draleza.cfa.ApplicationProxy:localhost:" + port);
    RequestHandlerFactory.getFactory().setProperties(p);
    // a refused connect is not counted, so the second try is refused again, not "Maximum ..."
    assertFails(REFUSED, () -> TCAConnection.getConnection("orders"));
    assertFails(REFUSED, () -> TCAConnection.getConnection("orders"));
    // A name with no TCAConnection.<name> key fails with the key that was looked up.
    assertFails("Key not found: TCAConnection.stock", () -> TCAConnection.getConnection("stock"));
  }

  // A server that reads one request and answers with the pieces, each sent on its own.
  public static int answerInPieces(String... pieces) throws IOException {
    ServerSocket server = new ServerSocket(0);
    new Thread(() -> {
      // Both the listening socket and the connection close once the pieces are sent, and the
      // client then sees the end of the stream.
      try (ServerSocket ss = server; Socket s = ss.accept()) {
        // The request is taken in one read of up to 256 bytes and is not parsed.
        s.getInputStream().read(new byte[256]);
        OutputStream out = s.getOutputStream();
        for (String piece : pieces) {
          out.write(piece.getBytes(StandardCharsets.US_ASCII));
          out.flush();
          // The 300 ms pause is there so each piece is likely to reach the client in a separate
          // read.
          Thread.sleep(300);
        }
      } catch (Exception e) {
        // the client sees the end of the stream
      }
    }).start();
    return server.getLocalPort();
  }

  @Test
  public void replyHeaderMayComeInPiecesButItsBodyMustBeWhole() throws Exception {
    Application app = new Application();
    // The first two pieces join into the header "00005" and its 0 byte, so the header is
    // reassembled across reads; the 5 byte body, handle 7, info "i" and an empty field, then comes
    // in one piece.
    app.connect("localhost", answerInPieces("00", "005\0", "7\0i\0\0"));
    assertEquals(7, app.getHandle());
    assertEquals("i", app.getApplicationInfo());
    assertFails("Pipe Error: buffer length",
        () -> new Application().connect("localhost", answerInPieces("00010\0abc")));
  }

  @Test
  public void requestLongerThanTheHeaderCanAnnounceIsRefused() throws Exception {
    Pipe pipe = new Pipe();
    pipe.connect("localhost", answerInPieces("00000\0"));
    pipe.putCmd("x".repeat(9999));         // with its 0 byte, 10000 bytes
    assertFails("Pipe Error: buffer too long", pipe::exchange);
    pipe.close();
  }

  @Test
  public void genericApplicationInTestModeCallsNothing() throws Exception {
    GenericApplication app = new GenericApplication();
    // In test mode, connecting to the refusing server by host and by an open socket both succeed,
    // which shows that nothing was sent; execute and fetch return without rows.
    app.setTest(true);
    app.connect("localhost", port);
    try (Socket socket = new Socket("localhost", port)) {
      app.connect(socket);
    }
    assertNull(app.getServiceNames());
    GenericService service = app.getService("orders");
    service.execute();
    assertFalse(service.fetch());
    app.disconnect();
  }
}
