package com.draleza.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.draleza.cfa.CFAException;
import com.draleza.cfa.ConnectTest;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// TCAServices as the generated code and the client window use it (info, config, connect, service):
// test mode from the example files, live mode against the application server stand-in; and the
// rules of the SDL parser and of the test files that they rest on.
public class TCAServicesTest {
  @ClassRule public static TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void startStandIn() throws IOException {
    ConnectTest.startStandIn();
  }

  @AfterClass
  public static void stopStandIn() throws IOException {
    ConnectTest.stopStandIn();
  }

  static Map parse(String sdl) throws Exception {
    // A TreeMap keeps the service names sorted, which the keySet check in
    // sdlTypesCommentsDirectionsAndSkippedServices relies on.
    Map map = new TreeMap();
    ServiceInfo.parseSDL(new StringReader(sdl), map);
    return map;
  }

  static TCAServices configured(String conf, Map info) throws Exception {
    File file = folder.newFile();
    Files.write(file.toPath(), conf.getBytes());
    TCAServices services = new TCAServices();
    services.info(info);
    services.config(file.getPath());
    return services;
  }

  @Test
  public void exampleSdlDescribesBothServices() throws Exception {
    Map map = new HashMap();
    // parseSDL returns the application name and fills the map with one ServiceInfo per service.
    assertEquals("orders", ServiceInfo.parseSDL("example/orders.sdl", map));
    // Each item prints as name, type, length, decimals and direction; result columns carry no
    // direction.
    assertEquals("@service getOrder\n orderNo N,9,0,in\n customer C,30,0,out\n total N,9,2,out\n"
        + " paid B,1,0,out\n@results\n item C,20,0,\n qty N,5,0,\n price N,7,2,\n", map.get("getOrder").toString());
    assertEquals("@service setStatus\n orderNo N,9,0,in\n status C,10,0,inout\n", map.get("setStatus").toString());
  }

  @Test
  public void exampleConfigAnswersFromTheTestFiles() throws Exception {
    Map map = new HashMap();
    ServiceInfo.parseSDL("example/orders.sdl", map);
    TCAServices services = new TCAServices();
    services.info(map);
    services.config("example/tcaservices.conf");
    services.connect();
    services.setTestDirectory("example");   // its testdir=. is where a user starts, example/
    // values has one slot per item in SDL order; service overwrites the outputs and leaves the
    // input 1001 as it is.
    String[] values = {"1001", null, null, null};
    String[][] rows = services.service("getOrder", values);
    assertArrayEquals(new String[] {"1001", "Smith & Co", "250.50", "1"}, values);
    assertArrayEquals(new String[][] {{"bolt", "100", "0.50"}, {"nut", "400", "0.50"}}, rows);
    // setStatus's inout status goes in as "new" and comes back as "shipped"; a service without
    // results returns null.
    values = new String[] {"1001", "new"};
    assertNull(services.service("setStatus", values));
    assertEquals("shipped", values[1]);
  }

  @Test
  public void liveConfigIsRefusedByTheStandIn() throws Exception {
    TCAServices services = configured("host=localhost\nport=" + ConnectTest.port + "\n",
        parse("application orders service getOrder ( orderNo N(9) in )"));
    assertEquals(ConnectTest.REFUSED, assertThrows(CFAException.class, services::connect).getMessage());
    assertFalse(services.isConnected());
    // After a failed connect, service refuses at once with "not connected!".
    assertEquals("not connected!",
        assertThrows(RuntimeException.class, () -> services.service("getOrder", new String[1])).getMessage());
  }

  /**
   * The timeout ends the test if the parser fails to stop on input that ends mid-service, as in
   * the last parse.
   */
  @Test(timeout = 10000)
  public void sdlTypesCommentsDirectionsAndSkippedServices() throws Exception {
    // Text after # is ignored, so hidden is never seen; broken, whose N has no length, and the sql
    // service are dropped without an error, and parsing goes on to after.
    Map map = parse("application shop  # comment\n"
        + "# service hidden ( x N(1) in )\n"
        + "service types ( c C(8) in, n number(7,2) out, d D inout, b bool out ) returns ( when D, flag B )\n"
        + "service broken ( id N in )\n"
        + "service query ( sql select 1 endsql )\n"
        + "service after ( id N(3) in )\n");
    assertEquals("[after, types]", map.keySet().toString());
    ServiceInfo types = (ServiceInfo) map.get("types");
    // number is read as N; D defaults to length 10 and B to 1, and decimals default to 0.
    assertEquals("@service types\n c C,8,0,in\n n N,7,2,out\n d D,10,0,inout\n b B,1,0,out\n"
        + "@results\n when D,10,0,\n flag B,1,0,\n", types.toString());
    // nin counts the in and inout items c and d, 2; nout counts the out and inout items n, d and
    // b, 3.
    assertEquals(2, types.nin);
    assertEquals(3, types.nout);

    assertEquals("invalid type 'X' for item: x",
        assertThrows(RuntimeException.class, () -> parse("application a service s ( x X(3) in )")).getMessage());
    // Decimals equal to the length are rejected.
    assertEquals("invalid decimals (2) for item: x",
        assertThrows(RuntimeException.class, () -> parse("application a service s ( x N(2,2) in )")).getMessage());
    // Without the application header the parser throws ParseException.
    assertThrows(ServiceInfo.ParseException.class, () -> parse("service s ( x N(2) in )"));
    // Input that ends inside a service adds nothing and throws nothing.
    assertEquals("{}", parse("application a service s ( x N(2) in extra").toString());   // input ends
  }

  @Test
  public void testFileLinesMatchInputsWildcardsDefaultAndDelimiter() throws Exception {
    // Host $$TEST selects test mode, and testdir points at the temporary folder.
    TCAServices services = configured("host=$$TEST\ntestdir=" + folder.getRoot() + "\n",
        parse("application a service t ( a N(3) in, b C(5) inout, c C(5) out ) returns ( r C(5), s C(5) )"
            + " service u ( a N(3) in, b C(5) out )"));
    // In t's file, a row shorter than the columns leaves null; the indented i:5 block is skipped,
    // so 5 falls through to @default; after @delimeter ;, fields split on ; and the short o:P
    // leaves c null.
    Files.write(new File(folder.getRoot(), "t_test.txt").toPath(), ("# t\n"
        + "i:1|x\no:B|C\n+:r1|s1\n+:r2\n\n"
        + "  i:5|x\n  o:skipped|indented\n"
        + "i:2|*\no:W|V\n"
        + "@default\no:D|E\n"
        + "@delimeter ;\ni:3;y\no:P\n").getBytes());
    // u's file has an i: line with no o: line, which is the invalid format that the first u call
    // reports.
    Files.write(new File(folder.getRoot(), "u_test.txt").toPath(), "i:1\n+:no output line\n".getBytes());
    services.log = false;
    services.connect();

    String[] values = {"1", "x", null};
    assertArrayEquals(new String[][] {{"r1", "s1"}, {"r2", null}}, services.service("t", values));
    assertArrayEquals(new String[] {"1", "B", "C"}, values);
    values = new String[] {"2", "any", null};
    services.service("t", values);
    assertArrayEquals(new String[] {"2", "W", "V"}, values);
    values = new String[] {"3", "y", null};   // an exact line after @default still wins
    // t has results, so no rows gives an empty array rather than null.
    assertEquals(0, services.service("t", values).length);
    assertArrayEquals(new String[] {"3", "P", null}, values);
    values = new String[] {"5", "x", null};
    services.service("t", values);
    assertArrayEquals(new String[] {"5", "D", "E"}, values);

    // The format error is wrapped with a "Test data: " prefix followed by the inner exception's
    // toString.
    assertEquals("Test data: java.lang.RuntimeException: Invalid test data format",
        assertThrows(RuntimeException.class, () -> services.service("u", new String[] {"1", null})).getMessage());
    // Input 2 matches no line, and u's file has no @default to fall back on.
    assertEquals("No matching test data",
        assertThrows(RuntimeException.class, () -> services.service("u", new String[] {"2", null})).getMessage());
  }
}
