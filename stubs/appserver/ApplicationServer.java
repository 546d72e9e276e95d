/*
 * STAND-IN for the transaction application server, which can't be had here (see the README). It is
 * not that server: it speaks the client wire format that com.draleza.cfa.transport.Pipe writes and
 * reads (a six-byte header: status digit, four length digits, 0; then 0-terminated fields) and
 * refuses every connect with a licence error, which the client turns into
 * CFAException("Connect failed! License Error: ..."). A disconnect is answered; any other request
 * gets a reply with status 1 and an error text, as nothing is ever connected.
 *
 * Start: java appserver.ApplicationServer [port]   (default port 7001)
 */
package appserver;

import com.draleza.cfa.transport.PipeBuffer;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationServer {
  public static final int DEFAULT_PORT = 7001;
  public static final String LICENCE_ERROR = "no licence is installed on this application server";
  private static final AtomicInteger handles = new AtomicInteger();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    ServerSocket server = new ServerSocket(port);
    System.out.println("application server stand-in listening on port " + server.getLocalPort());
    serve(server);
  }

  /** Accepts clients until the server socket is closed, one thread each. */
  public static void serve(ServerSocket server) throws IOException {
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> session(socket)).start();
    }
  }

  private static void session(Socket socket) {
    String client = socket.getInetAddress().getHostAddress();
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      // buffered, so that header and fields leave in one piece at flush: the client reads the
      // header in a single read
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      byte[] header = new byte[6];
      while (true) {
        try {
          in.readFully(header);
        } catch (EOFException e) {
          return;
        }
        int length = Integer.parseInt(new String(header, 1, 4, StandardCharsets.US_ASCII));
        PipeBuffer request = new PipeBuffer();
        request.Allow(length);
        in.readFully(request.Buffer(), 0, length);
        String cmd = new String(request.getBytes(), StandardCharsets.ISO_8859_1);
        if (cmd.equals("connect")) {
          int handle = handles.incrementAndGet();
          System.out.println("connect from " + client + ": handle " + handle + " refused: " + LICENCE_ERROR);
          reply(out, 0, String.valueOf(handle), "", LICENCE_ERROR);
        } else if (cmd.equals("disconnect")) {
          System.out.println("disconnect from " + client + ": handle " + new String(request.getBytes()));
          reply(out, 0);
        } else {
          System.out.println(cmd + " from " + client + ": refused, not connected");
          reply(out, 1, cmd + " refused: not connected (" + LICENCE_ERROR + ")");
        }
      }
    } catch (IOException e) {
      System.out.println("connection from " + client + " ended: " + e);
    }
  }

  private static void reply(OutputStream out, int status, String... fields) throws IOException {
    PipeBuffer body = new PipeBuffer();
    for (String field : fields) {
      body.putBytes(field.getBytes(StandardCharsets.ISO_8859_1));
      body.putByte((byte) 0);
    }
    out.write((status + String.format("%04d", body.Length()) + "\0").getBytes(StandardCharsets.US_ASCII));
    out.write(body.Buffer(), 0, body.Length());
    out.flush();
  }
}
