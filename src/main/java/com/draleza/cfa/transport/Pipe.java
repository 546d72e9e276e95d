/*
 * Carries request/response exchanges with the application server over one socket, using a single
 * reusable PipeBuffer. A caller starts a request with putCmd, which clears the buffer, and appends
 * fields with the other put methods. It then calls exchange, which writes a six-byte header and
 * the buffer, clears the buffer and reads the whole reply into it. The reply's fields are then
 * read in order with getInt, getStr or getBytes. Fields written by putStr and putInt are ASCII
 * text ended by a 0 byte, and a non-zero status digit in a reply header turns the reply into a
 * CFAException.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The Pipe class handles communication between the client and the application server.<br>
 * Calling a single method, one of the putx methods, followed by a set of putx methods and
 * then exchange will write a buffer to a Pipe and return a buffer from the Pipe.<br>
 * Data in a buffer is accessed using getx methods. Care must be taken not to accidentally
 * use putx methods on the wrong buffer.<br>
 */
public final class Pipe {
    /**
     * Set by connect(Socket); the streams come from it.
     */
    private Socket          socket;
    private InputStream     input;
    private OutputStream    output;
    /**
     * Shared by the request and the reply: exchange overwrites the request with the reply, so a
     * request must be fully built before exchange and the reply fully read before the next putCmd.
     */
    private PipeBuffer      buffer = new PipeBuffer();
    private String          ErrorMsg;
    /**
     * Status digit from the last reply header, which is also written into the next request header;
     * read resets it to 0 after reporting an error.
     */
    private int             status;

    /**
     * Constructs a Pipe object which is not connected to anything.
     * <p>It is usually preferable to create an {@link Application} object for each
     * intended client-server connection.
     */
    public Pipe()
    {
    }

    /**
     * Builds a connection using the {@link #connect connect (Socket)} method.
     * @param host the host name where the application server is running.
     * @param port the port number to use to connect.
     * @throws CFAException
     */
    public void connect (String host, int port) throws CFAException
    {
        try {
            // Opening the socket can fail with an unknown host or an I/O error, which is wrapped
            // below.
            connect (new Socket (host, port));
        }
        catch (CFAException p)  {close(); throw p;}
        catch (Exception e)
        {
              // Failures that are not already a CFAException are wrapped, so callers see only
              // CFAException.
              throw new CFAException ("Connect Failed", e);
        }
    }

    /**
     * Assigns socket to an existing socket and
     * constructs input &amp; output streams.
     *
     * @param soc the socket to use for the connection
     * @throws CFAException
     */
    public void connect (Socket soc) throws CFAException
    {
        try
        {
            socket = soc;
            // try to make the socket fast
            socket.setTcpNoDelay (true);

            // Pipe out via the streams
            input=socket.getInputStream();
            // Both streams are taken once here and reused for every exchange.
            output=socket.getOutputStream();
        }
        catch (Exception e)
        {
            // Also covers failures from setTcpNoDelay and from stream creation.
            throw new CFAException ("Connect Failed", e);
        }
    }

    /**
     * Closes the socket, and with it both streams; a Pipe that never connected has nothing to close.
     */
    public void close()
    {
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
            // the connection is given up either way
        }
    }

    /**
     * Returns the last error message received from the server.
     *
     * @return the error message
     */
    public String getErrorMsg()
    {
        // Holds the text of the last error reply; it stays set after later successful exchanges.
        return ErrorMsg;
    }

    /**
     * Appends a byte array to the {@link PipeBuffer}
     * via the {@link PipeBuffer#putBytes putBytes (byte[])} method.
     * @param b byte array
     */
    public void putBytes (byte[] b)
    {
        buffer.putBytes(b);
    }

    /**
     * Appends an ASCII representation of a String, followed by a 0x0 byte
     * via the {@link #putBytes putBytes (byte[])} method.
     * @param s the String to add to the pipe
     */
    public void putStr (String s)
    {
        // putStr("ab") appends 'a', 'b' and 0, where the 0 marks where getStr stops reading.
        putBytes (Convert.StrToBytes (s));
        buffer.putByte ((byte) 0);
    }

    /**
     * Appends a byte to the {@link PipeBuffer}, via the
     * {@link PipeBuffer#putByte putByte (byte)} method.
     * @param b A raw byte
     */
    public void putByte (byte b)
    {
        buffer.putByte (b);
    }

    /**
     * Converts an int to an ASCII byte array, followed by 0x0 to delimit the number.
     * @param i the int to add to PipeBuffer by converting to a String,
     */
    public void putInt (int i)
    {
        // The number travels as decimal text: 42 becomes '4', '2', 0.
        putStr (Convert.IntToStr (i));
    }

    /**
     * Resets PipeBuffer via the {@link #reset reset()} method, then adds a string to it.
     *
     * @param cmd the String to add to PipeBuffer, as per {@link #putStr putStr()}
     */
    public void putCmd (String cmd)
    {
        // Clearing first discards the previous reply, so the command becomes the first field of
        // the new request.
        reset();
        putStr (cmd);
    }

    /**
     * adds the record length using the {@link PipeBuffer#putRecLen putRecLen(int)} method
     */
    public void putRecLen (int l)
    {
        buffer.putRecLen (l);
    }



    /**
     * Gets the next byte array from the {@link PipeBuffer} and converts it to an int.
     *
     * @return an ASCII coded int
     */
    public int getInt()
    {
        // Reads the next field as decimal text; an empty field gives 0.
        return Convert.BytesToInt (getBytes());
    }

    /**
     * Gets an ASCII representation of the next byte array of up to 0x0 delimitation,
     * by a call to the
     * {@link PipeBuffer#getBytes getBytes()} method.
     * @return an ASCII representation of the bytes in the buffer.
     */
    public byte[] getBytes()
    {
        return buffer.getBytes();
    }

    /**
     * Gets an ASCII representation of the next String of up to 0x0 delimitation,
     * by a call to the {@link PipeBuffer#getBytes getBytes()} method.
     * @return an ASCII representation of the bytes in the buffer.
     */
    public String getStr()
    {
        return Convert.BytesToStr (getBytes());
    }


    /**
     * Writes {@link PipeBuffer buffer} to the pipe,
     * followed by a {@link PipeBuffer#Reset Reset()},
     * and finally a {@link #read read()} from the pipe into the buffer
     * @exception CFAException
     */
    public void exchange() throws CFAException
    {
        // The header and the buffer are sent before the buffer is cleared to receive the reply.
        write (buffer);
        // Without this reset, the reply would be appended after the request bytes.
        buffer.Reset();
        read (buffer);
    }

    /**
     * Writes the given buffer to the pipe, resets it, and then reads the
     * response back into the same buffer.
     * @param WriteBuffer buffer container.
     * @exception CFAException
     */
    public void exchange (PipeBuffer WriteBuffer) throws CFAException
    {
        // Same as exchange() but on a caller-supplied buffer, which also ends up holding the
        // reply.
        write (WriteBuffer);
        WriteBuffer.Reset();
        read (WriteBuffer);
    }

    /**
     * Resets PipeBuffer
     */
    public void reset()
    {
        buffer.Reset();
    }

    /**
     * Writes a 6 byte header (the status digit, four length digits and a 0 byte)
     * to the OutputStream, followed by another write
     * of the whole buffer.<br>
     * @param swritebuffer buffer container
     * @exception CFAException
     */
    private void write (PipeBuffer swritebuffer) throws CFAException
    {
        // The length is copied before the header is built because currnum is used up by the digit
        // loop.
        int currnum = swritebuffer.Length();
        int length = currnum;
        // Four digits cannot announce more than 9999 bytes.
        if (length > 9999)
            throw new CFAException ("Pipe Error: buffer too long");
        byte header[] = new byte[6];
        //  set the singular status char
        header[0] = (byte) ('0' + status);
        //setup the length info
        for (int off = 0; off < 4; off++)
        {
            // Digits are written from header[4] back to header[1]: a length of 123 gives
            // '0','1','2','3', so with status 0 the header is "00123" followed by a 0 byte.
            header[4 - off] = (byte) ('0' + (currnum % 10));
            currnum /= 10;
        }
        // The 0 byte ends the digit run, which read relies on to stop parsing the length.
        header[5] = (byte) '\0';

        try
        {
            output.write (header, 0, header.length);
            output.write (swritebuffer.Buffer(), 0, length);
            // Flushing pushes both writes out before read starts waiting for the reply.
            output.flush();
           
        }
        catch (IOException e)
        {
            throw new CFAException ("Pipe Error: write failed", e);
        }
    }


    /**
     * Reads 6 bytes from the Inputstream and converts to ascii.
     * The first byte is the status of the response, the following digits give the
     * "length" of the expected response.<br>
     *
     * As long as there is data, reads through Inputstream until it runs out.
     * @param sreadbuffer buffer container
     * @exception CFAException
     */
    private void read (PipeBuffer sreadbuffer) throws CFAException
    {
        byte    header[] = new byte[6];
        int     result;
        int     length = 0;
        int     offset = 0;

        try
        {
            // The six header bytes may arrive in pieces; only a stream that ends before all six
            // leads to the header length error below.
            result = input.readNBytes (header, 0, header.length);
            if (result == header.length)
            {
                // pull Status
                status = header[0] - '0';
                // Digits are accumulated until the first non-digit, normally the 0 byte at index
                // 5: "0", then "0045", then 0 gives status 0 and length 45.
                for (int i = 1; i < header.length; i++)
                    if (header[i] >= '0' && header[i] <= '9')
                        length = (length * 10) + (header[i] - '0');
                    else
                        break;

                // Prepares the buffer to take length bytes.
                sreadbuffer.Allow (length);

                while (length > 0)
                {
                    // InputStream.read may return fewer bytes than asked for, so the loop advances
                    // offset and reduces length until the whole body has arrived.
                    result = input.read (sreadbuffer.Buffer(), offset, length);
                    if (result <0)
                    {
                        // A negative result means the stream ended before the announced length was
                        // read.
                        throw new CFAException ("Pipe Error: buffer length");
                    }
                    length -= result;
                    offset += result;

                }
            }
            else
                throw new CFAException ("Pipe Error: header length");
            if (status != 0)
            {
                // The first field of the body is taken as the error text.
                ErrorMsg = new String (sreadbuffer.getBytes());
                // Reset before throwing so that the next request header carries status 0.
                status = 0;
                throw new CFAException (ErrorMsg);
            }
        }

        catch (IOException e)
        {
            // Socket I/O failures are wrapped, while CFAExceptions raised above are passed on
            // unchanged.
            throw new CFAException ("Pipe Error: read failed", e);
        }
        catch (CFAException e2)
        {
            throw e2;
        }
   }
}
