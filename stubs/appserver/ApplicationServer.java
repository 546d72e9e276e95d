/*
 * STAND-IN for the transaction application server, which can't be had here (see the README). It is
 * not that server: it speaks the client wire format that com.draleza.cfa.transport.Pipe writes and
 * reads (a six-byte header: status digit, four length digits, 0; then 0-terminated fields) and
 * refuses every connect with a licence error, which the client turns into
 * CFAException("Connect failed! License Error: ..."). A disconnect is answered; any other request
 * gets a reply with status 1 and an error text, as nothing is ever connected.
 *
 * Its component face is the caller of com.draleza.remote.TCARemoteServer: it does the application
 * server's part of the remote protocol that ComponentWrapper answers (set-up, one service request
 * with the definitions from an SDL file and the input values, the replies up to the end of the
 * results, the end message) and prints the outputs, result rows or error that come back.
 *
 * Start: java appserver.ApplicationServer [port]   (default port 7001)
 *        java appserver.ApplicationServer host port sdlfile service [input ...]
 */
package appserver;

import com.draleza.cfa.transport.PipeBuffer;
import com.draleza.service.ServiceInfo;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationServer {
  public static final int DEFAULT_PORT = 7001;
  public static final String LICENCE_ERROR = "no licence is installed on this application server";
  private static final AtomicInteger handles = new AtomicInteger();

  public static void main(String[] args) throws Exception {
    if (args.length >= 4) {
      Map<String, ServiceInfo> services = new HashMap<>();
      ServiceInfo.parseSDL(args[2], services);
      // a service that the SDL doesn't describe is sent without items
      ServiceInfo info = services.getOrDefault(args[3], new ServiceInfo(args[3]));
      String[] inputs = Arrays.copyOfRange(args, 4, args.length);
      callComponent(args[0], Integer.parseInt(args[1]), info, inputs).forEach(System.out::println);
      return;
    }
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
      // buffered, so that header and fields leave in one piece at flush
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      while (true) {
        PipeBuffer request;
        try {
          request = receive(in);
        } catch (EOFException e) {
          return;
        }
        String cmd = field(request);
        if (cmd.equals("connect")) {
          int handle = handles.incrementAndGet();
          System.out.println("connect from " + client + ": handle " + handle + " refused: " + LICENCE_ERROR);
          send(out, 0, String.valueOf(handle), "", LICENCE_ERROR);
        } else if (cmd.equals("disconnect")) {
          System.out.println("disconnect from " + client + ": handle " + field(request));
          send(out, 0);
        } else {
          System.out.println(cmd + " from " + client + ": refused, not connected");
          send(out, 1, cmd + " refused: not connected (" + LICENCE_ERROR + ")");
        }
      }
    } catch (IOException e) {
      System.out.println("connection from " + client + " ended: " + e);
    }
  }

  /**
   * Calls one service of a remote component server as the application server does, and returns
   * what came back, a line each: the outputs as "name = value" and the result rows as "row: a | b",
   * or "error: " and the component's error message.
   */
  public static List<String> callComponent(String host, int port, ServiceInfo info, String... inputs)
      throws IOException {
    List<String> lines = new ArrayList<>();
    List<ServiceInfo.Item> ins = new ArrayList<>();
    List<ServiceInfo.Item> outs = new ArrayList<>();
    for (ServiceInfo.Item item : info.data) {
      if (item.in) ins.add(item);
      if (item.out) outs.add(item);
    }
    try (Socket s = new Socket(host, port)) {
      s.setSoTimeout(30000);
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      // set-up: message 1, no arguments, an empty context, mustWait 0; the reply names the component
      send(out, 0, "1", "", "0", "0");
      receive(in);
      // service: message 2, client id, name, the definitions of inputs, outputs and results, inputs
      List<String> request = new ArrayList<>(List.of("2", "1", info.name,
          definition(ins), definition(outs), definition(info.results)));
      for (int i = 0; i < ins.size(); i++) {
        request.add(i < inputs.length ? inputs[i] : "");
      }
      send(out, 0, request.toArray(new String[0]));
      PipeBuffer reply = receive(in);
      String type = field(reply);
      field(reply); // lock flags
      if (type.equals("8")) {
        lines.add("error: " + field(reply));
      } else {
        for (ServiceInfo.Item item : outs) {
          lines.add(item.name + " = " + field(reply));
        }
        // results: messages 3, then a last message 4 whose records end with length -1
        boolean last = info.results.isEmpty();
        while (!last) {
          reply = receive(in);
          last = field(reply).equals("4");
          field(reply);
          while (!reply.Empty() && reply.getRecLen() != -1) {
            StringJoiner row = new StringJoiner(" | ", "row: ", "");
            for (int i = 0; i < info.results.size(); i++) {
              row.add(field(reply));
            }
            lines.add(row.toString());
          }
        }
      }
      send(out, 0, "9");
    }
    return lines;
  }

  /** The definition that TCAMap reads: count, then name;type;precision;scale of each item. */
  private static String definition(List<ServiceInfo.Item> items) {
    StringBuilder def = new StringBuilder().append(items.size());
    for (ServiceInfo.Item item : items) {
      def.append(';').append(item.name).append(';').append(item.type() + 1)
          .append(';').append(item.len).append(';').append(item.dec);
    }
    return def.toString();
  }

  private static PipeBuffer receive(DataInputStream in) throws IOException {
    byte[] header = new byte[6];
    in.readFully(header);
    int length = Integer.parseInt(new String(header, 1, 4, StandardCharsets.US_ASCII));
    PipeBuffer message = new PipeBuffer();
    message.Allow(length);
    in.readFully(message.Buffer(), 0, length);
    return message;
  }

  private static String field(PipeBuffer message) {
    return new String(message.getBytes());
  }

  private static void send(OutputStream out, int status, String... fields) throws IOException {
    PipeBuffer body = new PipeBuffer();
    for (String field : fields) {
      body.putBytes(field.getBytes());
      body.putByte((byte) 0);
    }
    out.write((status + String.format("%04d", body.Length()) + "\0").getBytes(StandardCharsets.US_ASCII));
    out.write(body.Buffer(), 0, body.Length());
    out.flush();
  }
}
