/*
 * Sends HTTP requests and collects the replies in two ways: over a plain socket, where a
 * caller-built request is written unchanged and the status line, headers and body are parsed here,
 * or through URLConnection, which posts a body and appends the reply body to a buffer. The socket
 * path needs connect, then send, then readResponse. connect resets the parsed status, description
 * and length. send writes the bytes and creates the reader. readResponse reads the headers once,
 * reads the body by Content-Length or line by line, then closes and drops the socket, so every
 * exchange needs a fresh connect. Static helpers read a body, rewrite the Content-Length of a raw
 * request, and let main post a file from the command line.
 */
package com.draleza.service;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Class HttpMessage is a utility class that supports direct communication with a
 * compatible HTTP server.  
 */
public class HttpMessage {
  public static final String TYPE_TEXT_PLAIN = "text/plain";
  public static final String TYPE_TEXT_HTML = "text/html";
  public static final String TYPE_URLENCODED =	"application/x-www-form-urlencoded";
  
  /**
   * Port used by connect(serverInfo) when the string has no ":port" part.
   */
  public static int HTTPPORT = 80;
  /**
   * Appended after every line copied into a buffer; updateContentLength also looks for two of
   * these in a row as the header/body break, so raw requests must separate lines with a bare
   * newline, not CR LF.
   */
  public static String nl = "\n";

  // receive timeout in milliseconds
  public static int defaultTimeout = 60000;
  
  // http keywords
  public static String lengthKey = "Content-Length:";
  /**
   * Content type used by the three-argument static send.
   */
  public static String defaultContentType = TYPE_TEXT_PLAIN;

  // http header data
  public String description;
  /**
   * -1 means no Content-Length header was seen, which makes read() fall back to reading lines
   * until a blank line or the end of the stream.
   */
  public int contentLength = -1;
  
  /**
   * Set by readHeaders so a second call, or readResponse after an explicit readHeaders, does not
   * consume body lines as headers.
   */
  protected boolean haveHeaders = false;
  // server response status
  public int status = -1;
  
  // connection objects
  public Socket socket = null;
  public BufferedReader reader = null;

  public HttpMessage() {
  }

  /**
   * Construct a socket connection to serverInfo ("address" + ":" +
   * "port") and initialize response processing parameters.
   * @param serverInfo
   * @throws IOException
   */
  public void connect(String serverInfo) throws IOException {
    // "example.org:8080" splits into address "example.org" and port 8080, while "example.org"
    // alone keeps HTTPPORT; an empty string makes nextToken throw NoSuchElementException.
    StringTokenizer st = new StringTokenizer(serverInfo, ":");
    String address = st.nextToken();
    int port = HTTPPORT;
    if (st.hasMoreTokens()) {
      String portString = st.nextToken();
      port = Integer.parseInt(portString);
    }
    connect(address, port);
  }

  /**
   * Construct a socket connection to address:port and initialize 
   * response processing parameters.
   * @param address
   * @param port
   * @throws IOException
   */
  public void connect(String address, int port) throws IOException {
    socket = new Socket(address, port);
    // Disabling linger lets close return at once while the system sends any unsent data in the
    // background; no-delay sends small writes without waiting to batch them.
    socket.setSoLinger(false, 0);
    socket.setTcpNoDelay(true);
    // set the socket timeout to be enforced during a read operation 
    // value 0 means an indefinite timeout
    socket.setSoTimeout(defaultTimeout);

    // initialize response processing parameters
    haveHeaders = false;
    // These values belong to the previous exchange and must be cleared before readHeaders tests
    // status and haveHeaders.
    status = -1;
    description = "";
    contentLength = -1;
  }

  /**
   * Method send transmits an outbound message to the connected HTTP server,
   * and initializes inbound processing.
   * @param outbound  the message to transmit
   * @throws IOException
   */
  public void send(String outbound) throws IOException {
    // send outbound message
    OutputStream out = socket.getOutputStream();
    // getBytes uses the platform default charset, so non-ASCII text is sent in whatever encoding
    // the JVM defaults to.
    out.write(outbound.getBytes());
    out.flush();

    // setup reader for the response inbound
    InputStream in = socket.getInputStream();
    // A new reader is made for each send, so buffered data from an earlier exchange is never
    // reused.
    reader = new BufferedReader(new InputStreamReader(in));
  }

  public void readResponseHeader(StringBuffer response) throws IOException {
    String statusLine = reader.readLine();
    // A missing or empty status line leaves status at -1, and readHeaders then treats the
    // following lines as headers.
    if (statusLine == null || statusLine.length() == 0) {
      return;
    }
    
    if (response != null) {
      response.append(statusLine).append(nl);
    }

    // "HTTP/1.1 200 OK" splits on whitespace into the version, "200" and "OK"; only the first word
    // of the reason text is kept, so "404 Not Found" stores "Not".
    StringTokenizer st = new StringTokenizer(statusLine);
    if (st.hasMoreTokens()) {
      // skip the http version
      st.nextToken();
    }
    
    if (st.hasMoreTokens()) {
      try {
        // A non-numeric code is ignored and status stays -1.
        status = Integer.parseInt(st.nextToken());
      } catch (Exception ex) {
      }
    }
    
    if (st.hasMoreTokens()) {
      description = st.nextToken();
    }
  }

  public void readHeaders(StringBuffer response) throws IOException {
    if (haveHeaders) {
      return;
    }

    // Status -1 means the status line has not been read yet, so it is read here before the header
    // lines.
    if (status == -1) {
      readResponseHeader(response);
    }

    while (true) {
      String line = reader.readLine();
      if (line == null) {
        break;
      }

      if (response != null) {
        response.append(line).append(nl);
      }

      // The blank line that ends the headers is still copied into the response before the loop
      // stops.
      if (line.length() == 0) {
        break;
      }

      // Prefix matching ignores case, and the value starts one character after the colon:
      // "content-length: 42" gives 42; a value that does not parse leaves contentLength unchanged.
      if (line.regionMatches(true, 0, lengthKey, 0, lengthKey.length())) {
        try {
          contentLength =
            Integer.parseInt(line.substring(lengthKey.length()+1));
        } catch (Exception ex) {
        }
      }
    }
    
    // have all the headers now
    haveHeaders = true;
  }

  /**
   * Method readResponse processes the server response 
   * to an outbound message (send).
   * @param response  the buffer receiving the response from the server
   * @throws IOException
   */
  public void readResponse(StringBuffer response) throws IOException {
    if (!haveHeaders) {
      readHeaders(response);
    }
    // The body is appended to the same buffer as the status line and headers, after the blank
    // line.
    read(reader, response, contentLength);

    // Closing ends the exchange; nulling the socket and reader means send or readResponse without
    // a new connect fails.
    socket.close();
    // throw away invalid objects
    socket = null;
    reader = null;
  }

  /**
   * Read content from the reader for length bytes,
   * or until there is no more data.
   * @param reader
   * @param content
   * @param length
   * @throws IOException
   */
  public static void read(BufferedReader reader,
      StringBuffer content, int length) throws IOException {
    int count = length;
    // With a known length, characters are read until they make that many bytes in the reader's
    // (default) charset, unless the stream ends first; the buffer is at most 8192 characters, so a
    // length of 20000 takes at least three reads.
    if (length > 0) {
      // read the content in portions of at most the receive buffer size
      char[] buffer = new char[Math.min(count, 8192)];
      while (count > 0) {
        // read may return fewer characters than asked, so the loop subtracts the bytes of what
        // actually arrived; -1 means the stream ended early and what was read so far is kept.
        int bytes = reader.read(buffer, 0, Math.min(buffer.length, count));
        if (bytes < 0) {
          break;
        }
        content.append(buffer, 0, bytes);
        count -= new String(buffer, 0, bytes).getBytes().length;
      };
    } else {
      // no Content-Length: read until an empty line or the end of stream
      while (true) {
        String line = reader.readLine();
        // In line mode the first empty line ends the body, so a body containing a blank line is
        // cut there.
        if (line == null || line.length() == 0) {
          break;
        }
        content.append(line).append(nl);
      }
    }
  }

  /**
   * Submit a raw http request to hostPort and return the response.
   * @param hostPort
   * @param requestBuffer
   * @param responseBuffer
   * @param updateContentLength
   * @throws IOException
   */
  public static void sendRaw(String hostPort, StringBuffer
      requestBuffer, StringBuffer responseBuffer,
      boolean updateContentLength) throws IOException {
    // The length is fixed in the caller's buffer before sending, so the caller also sees the
    // rewritten request.
    if (updateContentLength) {
      updateContentLength(requestBuffer); 
    }
    HttpMessage request = new HttpMessage();
    // hostPort is "address:port" or just "address", as parsed by connect(String).
    request.connect(hostPort);
    request.send(requestBuffer.toString());
    request.readResponse(responseBuffer);
  }

  /**
   * Submit an http request to url and append the response to outbound.
   * @param url
   * @param inbound
   * @param outbound
   * @throws Exception
   */
   public static void send(String url, String inbound,
       StringBuffer outbound) throws Exception {
     send(url, inbound, outbound, defaultContentType);
   }

   public static void send(String url, String inbound,
      StringBuffer outbound, String contentType) throws Exception {
    URL u = new URL(url);
    URLConnection urlConn = u.openConnection();
    // do not cache this response
    urlConn.setUseCaches(false);

    // send post data to the host
    if (inbound != null && inbound.length() > 0) {
      // Only an exact match with the form type causes escaping, and the whole inbound string is
      // escaped as one value.
      if (contentType.equals(TYPE_URLENCODED)) {
        // escape the inbound string
        inbound = URLEncoder.encode(inbound);
      }
      // send inbound report to host
      urlConn.setDoOutput(true);
      urlConn.setDoInput(true);
      // The declared length is taken after escaping, so it counts the bytes written below.
      urlConn.setRequestProperty("Content-Length", String.valueOf(inbound.getBytes().length));
      urlConn.setRequestProperty("Content-Type", contentType);

      OutputStream out = urlConn.getOutputStream();
      out.write(inbound.getBytes());
      out.flush();
    }

    // receive the host response to the report
    int contentLength = urlConn.getContentLength();
    String responseContentType = urlConn.getContentType();

    InputStream in = urlConn.getInputStream();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    StringBuffer buffer = new StringBuffer();

    read(reader, buffer, contentLength);
    // Decoding happens only when the response type equals the form type exactly; a type with a
    // charset suffix is left encoded.
    if (TYPE_URLENCODED.equals(responseContentType)) {
      String decodedString = URLDecoder.decode(buffer.toString());
      buffer.replace(0, buffer.length(), decodedString);
    }
    outbound.append(buffer.toString());
  }


  /**
   * Given "POST / HTTP/1.0\nHost: h\n\nabc", the header part is "POST / HTTP/1.0\nHost: h\n", no
   * length line exists, and "Content-Length: 3\n" is inserted at offset 24, just before the blank
   * line; an existing length line is replaced instead.
   */
  public static void updateContentLength(StringBuffer msg) {
    String sMsg = msg.toString();
    // indexOf gives -1 when no blank line exists, making messageStart 1, so a request without a
    // header/body break is left unchanged.
    int messageStart = sMsg.indexOf(nl+nl) + 2;
    if (messageStart < 2) {
      return;
    }

    // The substring stops before the second newline, so only header lines are scanned and the body
    // can never match the key.
    StringTokenizer st = new StringTokenizer(sMsg.substring(0, messageStart-1), nl);
    int lengthOffset = 0;
    String lengthString = "";
    while (st.hasMoreTokens()) {
      lengthString = st.nextToken();
      if (lengthString.regionMatches(true, 0, lengthKey, 0, lengthKey.length())) {
        break;
      }
      // reset
      lengthOffset += lengthString.length() + 1;
      lengthString = "";
    }

    // The body size counts the bytes after the blank line in the default charset, as send writes them.
    int messageSize = sMsg.substring(messageStart).getBytes().length;
    String newlengthString = new StringBuffer().append(lengthKey)
      .append(" ").append(messageSize).append(nl).toString();

    // An empty lengthString means no header matched; otherwise the old line and its newline are
    // replaced as one span.
    if (lengthString.length() == 0) {
      // insert Content-Length string
      msg.insert(lengthOffset, newlengthString);
    } else {
      // replace Content-Length string
      msg.replace(lengthOffset, lengthOffset + lengthString.length() + 1, newlengthString);
    }
  }


  public static void process(String[] args) throws Exception {
    // process command line arguments: -raw, url, infile, contentType
    boolean raw = false;
    String url = null;
    String infile = null;
    String contentType = null;
     
    // "-raw" may appear anywhere; the other arguments fill url, infile and contentType in order,
    // and any beyond the third are ignored.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-raw")) {
        raw = true;
      } else if (url == null) {
        url = args[i];
      } else if (infile == null) {
        infile = args[i];
      } else if (contentType == null) {
        contentType = args[i];
      }
    }
    // set the default if not set
    if (contentType == null) {
      // Without a fourth argument the file content is sent form-encoded.
      contentType = HttpMessage.TYPE_URLENCODED;
    }
     
    StringBuffer inbound = new StringBuffer();
    StringBuffer outbound = new StringBuffer();

    // open a BufferedReader with the input file
    BufferedReader reader = new BufferedReader(new FileReader(infile));
    // readLine drops each line ending and nl is appended, so the request sent has bare newline
    // separators, as updateContentLength requires.
    try {
      while (true) {
        String inboundString = reader.readLine();
        if (inboundString == null) {
          break;
        }
        inbound.append(inboundString).append(nl);
      }
    } finally {
      reader.close();
    }
    // In raw mode the url argument is used as "host:port" and the file must hold a complete HTTP
    // request; its Content-Length is recomputed before sending.
    if (raw) {
      sendRaw(url, inbound, outbound, true);
    } else {
      send(url, inbound.toString(), outbound, contentType);
    }
    System.out.print(outbound);
  }
  
  
  public static void main(String[] args) {
    try {
      // Any failure, including a missing input file, is printed as a stack trace instead of ending
      // main with an exception.
      process(args);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
