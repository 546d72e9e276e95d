/*
 * Pairs the client classes Application and Service from cfa.transport with a hand-written server
 * thread built on remote.Pipe, so each request's fields and each reply are checked from both sides
 * of one socket. The server thread records what it read, and any exception, in seen; the list is
 * compared only after the thread is joined. Two smaller tests check that Pipe.Read waits for a
 * header that arrives in pieces, and how Convert formats numbers and escapes binary data.
 */
package com.draleza.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draleza.cfa.ConnectTest;
import com.draleza.cfa.transport.Application;
import com.draleza.cfa.transport.Convert;
import com.draleza.cfa.transport.DataItem;
import com.draleza.cfa.transport.Service;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

// The client transport (cfa.transport) against a server side written with remote.Pipe:
// both read and write the same header, 0-terminated fields and record lengths.
public class TransportTest {

  @Test
  public void serviceCallWithResultRowsOverOneBuffer() throws Exception {
    // Filled by the server thread and read by the test only after server.join.
    List<String> seen = new ArrayList<>();
    try (ServerSocket ss = new ServerSocket(0)) {
      Thread server = new Thread(() -> {
        try (Socket s = ss.accept()) {
          Pipe p = new Pipe(s);
          p.Read();                                    // connect request
          seen.add(p.getStr() + "|" + p.getStr());
          // The connect reply gives the application handle, its info and an empty third field.
          p.putInt(7); p.putStr("app info"); p.putStr(""); p.Write();
          p.Read();                                    // service request
          seen.add(p.getStr() + "|" + p.getInt() + "|" + p.getStr());
          // The service handle 11 returned here is what execute and fetch send back; disconnect
          // sends the application handle 7.
          p.putInt(11); p.putStr("svc info"); p.Write();
          p.Read();                                    // execute with one input
          seen.add(p.getStr() + "|" + p.getInt() + "|" + p.getStr());
          p.putStr("HELLO"); p.Write();
          p.Read();                                    // fetch: two rows, then the end
          seen.add(p.getStr() + "|" + p.getInt());
          for (String row : new String[] {"a", "bb"}) {
            // Each record length counts the text and its 0 byte: 2 for "a", 3 for "bb".
            p.putRecLen(row.length() + 1); p.putStr(row);
          }
          p.putRecLen(-1); p.Write();
          p.Read();                                    // disconnect
          seen.add(p.getStr() + "|" + p.getInt());
          // Answers the disconnect with no fields.
          p.Write();
          s.setSoTimeout(5000);                        // then the client closes the socket
          // The client closes the socket after disconnect, so this Read fails with "header
          // length", the last entry of seen; the 5 second timeout bounds the wait if no close
          // comes.
          seen.add("read again: " + p.Read());
        } catch (Exception e) {
          seen.add(e.toString());
        }
      });
      server.start();

      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      Application app = new Application();
      app.setLogging(true);
      // System.out is swapped only around connect to capture the logging, and is restored in
      // finally even if connect throws.
      System.setOut(new PrintStream(log, true));
      try {
        app.connect("localhost", ss.getLocalPort());
      } finally {
        System.setOut(out);
      }
      assertEquals(7, app.getHandle());
      assertEquals("app info", app.getApplicationInfo());
      assertTrue(log.toString(), log.toString().contains("handle 7, info [app info]"));

      Service svc = app.newService();
      // The three counts match the one input, one output and one result parameter set up below.
      svc.init("upper", 1, 1, 1);
      assertEquals("svc info", svc.getServiceInfo());
      svc.initInParameter(0, "text", DataItem.Constants.CHARACTER, 10, 0);
      svc.initOutParameter(0, "result", DataItem.Constants.CHARACTER, 10, 0);
      svc.initResultParameter(0, "row", DataItem.Constants.CHARACTER, 10, 0);
      svc.setInputStr(0, "hello");
      svc.execute();
      assertEquals("HELLO", svc.getOutputStr(0));
      List<String> rows = new ArrayList<>();
      // fetch is true once per record and false at the -1 record length.
      while (svc.fetch()) {
        rows.add(svc.getResultStr(0));
      }
      assertEquals(List.of("a", "bb"), rows);
      app.disconnect();
      server.join(5000);
    }
    assertEquals(List.of("connect|localhost", "service|7|upper", "execute|11|hello",
        "fetch|11", "disconnect|7", new TCARemoteException("Pipe Error: header length").toString()), seen);
  }

  @Test
  public void headerInPiecesIsReadWhole() throws Exception {
    // The header "00003" and its 0 byte are split over two writes, so Read has to wait for the
    // second piece before it takes the body.
    try (Socket s = new Socket("localhost", ConnectTest.answerInPieces("00", "003\0ab\0"))) {
      // answerInPieces reads a request before it answers, so one byte is sent first.
      s.getOutputStream().write(0);                  // the request it answers
      Pipe p = new Pipe(s);
      assertTrue(p.Read());                          // while the rest is still on its way
      assertEquals("ab", p.getStr());
    }
  }

  @Test
  public void convertFormatsDecimalsAndEscapesBinary() {
    // Large values are written as plain digits, with no exponent.
    assertEquals("10000000", Convert.DblToStr(1.0e7));
    assertEquals("1.5", new String(Convert.DblToBytes(1.5)));
    byte[] data = new byte[300 + 3];
    data[0] = 1; data[301] = 'x'; data[302] = 0;
    // The encoded bytes contain no 0 byte, so they can travel as a 0-terminated field, and
    // decoding gives back the original bytes exactly.
    byte[] enc = Convert.encodeBinary(data);
    for (byte b : enc) {
      assertFalse(b == 0);
    }
    assertArrayEquals(new byte[] {1, 1, 1, (byte) 0xFF, 1, 0x2F, 'x', 1, 2}, enc);
    assertArrayEquals(data, Convert.decodeBinary(enc));
  }
}
