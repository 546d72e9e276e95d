/*
 * Checks TCARemoteServer end to end. Each server runs as a separate JVM in its own temporary
 * folder, with TestComponent named as its component. Services are called through
 * ApplicationServer.callComponent, which returns each reply as lines such as "name = value", "row:
 * x" or "error: ...". TestComponent's execute methods supply the services by name, and its other
 * methods cover error replies and which methods count as services. The server's log file both
 * signals that it is ready and is inspected by one test.
 */
package com.draleza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.ApplicationServer;
import com.draleza.service.ServiceInfo;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// TCARemoteServer started as its own process from a folder holding tcaserver.properties, called
// over a local socket by the application server stand-in, and ended by StopServer.
public class RemoteServerTest {
  @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
  private static Process server;
  private static int port;
  private static ServiceInfo upper;

  /**
   * Named in tcaserver.properties by getName(), so the server process can load it from the shared
   * class path and call its methods by service name.
   */
  public static class TestComponent extends TCARemoteComponent {
    public void executeUpper() {
      String text = getInputs().getString("text");
      if (text.isEmpty()) {
        // With an error sent and the method left at once, the reply holds only the error line,
        // with no outputs.
        sendError("no text");
        return;
      }
      getOutputs().putString("text", text.toUpperCase());
      getOutputs().putInt("Length", text.length());   // names match in any case
      // One result row per character: each sendResults sends the row just filled through
      // getResults.
      for (char c : text.toCharArray()) {
        getResults().putString("letter", String.valueOf(c));
        sendResults();
      }
    }

    public void executeFail() {
      throw new IllegalStateException("broken");
    }

    /**
     * This method, the package-private one and the one with a parameter all carry the execute
     * prefix, but the test below shows none is served.
     */
    public static void executeStatic() {}

    void executeHidden() {}

    public void executeArgument(String s) {}
  }

  @BeforeClass
  public static void startTestServer() throws Exception {
    Map<String, ServiceInfo> services = new HashMap<>();
    // Upper takes text as C(5000) inout, which fits the 3000 character call, returns length as
    // N(5) out, and has one C(1) result column.
    ServiceInfo.parseSDL(new StringReader("application test service Upper "
        + "( text C(5000) inout, length N(5) out ) returns ( letter C(1) )"), services);
    upper = services.get("Upper");
    // The port is picked by freePort and reaches the child process only through its properties
    // file.
    port = freePort();
    server = startServer(folder.newFolder("server"), port);
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  @Test
  public void serviceCallWithResultRows() throws Exception {
    assertEquals(List.of("text = ABC", "length = 3", "row: a", "row: b", "row: c"),
        ApplicationServer.callComponent("localhost", port, upper, "abc"));
    // 3000 rows do not fit one 4000 byte message: they come in several
    List<String> lines = ApplicationServer.callComponent("localhost", port, upper, "x".repeat(3000));
    // Two output lines, text and length, and then one row per character: 2 + 3000.
    assertEquals(2 + 3000, lines.size());
    assertEquals("row: x", lines.get(lines.size() - 1));
    String log = Files.readString(new File(folder.getRoot(), "server/tcaserver.log").toPath());
    // The log gives the service name as declared when the method is found, and in lower case when
    // it is called.
    assertTrue(log, log.contains("Found method for service Upper") && log.contains("Called service upper"));
  }

  @Test
  public void errorReplies() throws Exception {
    assertEquals(List.of("error: no text"), ApplicationServer.callComponent("localhost", port, upper, ""));
    // An exception thrown by a service method comes back as an error reply carrying its class and
    // message.
    assertEquals(List.of("error: Service Error: java.lang.IllegalStateException: broken"),
        ApplicationServer.callComponent("localhost", port, new ServiceInfo("fail")));
  }

  @Test
  public void onlyPublicInstanceMethodsWithoutParametersAreServices() throws Exception {
    // The three methods give the same "no method supplied" reply as a name with no method at all.
    for (String name : new String[] {"static", "hidden", "argument"}) {
      assertEquals(List.of("error: Error! no method supplied for service " + name),
          ApplicationServer.callComponent("localhost", port, new ServiceInfo(name)));
    }
  }

  @Test
  public void stopServerEndsTheServer() throws Exception {
    File dir = folder.newFolder("stop");
    Process other = startServer(dir, freePort());
    // StopServer is started in the second server's folder and gets no arguments; its exit 0, then
    // the server's own exit 0 within 30 seconds, show that the stop reached it.
    Process stop = start(dir, "com.draleza.remote.StopServer");
    assertEquals(0, stop.waitFor());
    assertTrue(other.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, other.exitValue());
  }

  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  // Writes tcaserver.properties into dir, starts the server there and waits until it logs that it
  // accepts connections.
  private static Process startServer(File dir, int port) throws Exception {
    // The log path is relative, so the file lands in dir, the process's working directory.
    Files.writeString(new File(dir, "tcaserver.properties").toPath(), "remote.port=" + port
        + "\nremote.logfile=tcaserver.log\nremote.component=" + TestComponent.class.getName() + "\n");
    Process p = start(dir, "com.draleza.remote.TCARemoteServer");
    File log = new File(dir, "tcaserver.log");
    // Polls for at most about 10 seconds, 100 tries 100 ms apart, and returns the process even if
    // the line never appears; calls then fail later.
    for (int i = 0; i < 100; i++) {
      if (log.exists() && Files.readString(log.toPath()).contains("Waiting for connections")) {
        break;
      }
      Thread.sleep(100);
    }
    return p;
  }

  private static Process start(File dir, String mainClass) throws Exception {
    // Uses the running JVM's own java binary and class path, so the child finds TestComponent and
    // the server classes; its console output goes to a file named after the main class.
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
        .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, mainClass + ".out")).start();
  }
}
