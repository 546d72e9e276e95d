/*
 * Frames messages over a socket. Values are appended to a PipeBuffer as zero-terminated text, and
 * write sends a six-byte header followed by the buffered bytes. read fills the buffer from one
 * incoming frame, so get calls take the values back out in order. The status digit of the last
 * frame read is echoed in the header of every frame written. A frame body is limited to 9999 bytes
 * by its four-digit length, and the record helpers keep batches within MAXBUF.
 */
package com.draleza.remote;

import com.draleza.cfa.transport.PipeBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

//***************************************************************************
//
// The Pipe manages the protocol between the client and the server.
final class Pipe
{
  private Socket socket;
  private String ErrorMsg;
  private InputStream input;
  private OutputStream output;
  private PipeBuffer buffer;
  /**
   * Soft limit on a frame body, used by putRecLen and wontTake; for example, 3990 bytes buffered
   * plus a 10-byte record plus 2 gives 4002, which does not fit.
   */
  private int MAXBUF;
  /**
   * Set by read from the incoming header and sent back in write's header; it is zero until a frame
   * is read.
   */
  private int status;

	//***********************************************************************
	//
  public Pipe()
  {
    MAXBUF = 4000;
    buffer = new PipeBuffer();
  }

	//***********************************************************************
	//
  public Pipe(Socket socket) throws IOException
  {
    MAXBUF = 4000;
    this.socket = socket;
    buffer = new PipeBuffer();
    input  = this.socket.getInputStream();
    output = this.socket.getOutputStream();
  }

	//***********************************************************************
	//
  public void connect(String host, int port) throws IOException
  {
    socket = new Socket(host, port);
    // TCP_NODELAY disables Nagle's algorithm, so small frames go out without delay.
    socket.setTcpNoDelay(true);
    input  = socket.getInputStream();
    output = socket.getOutputStream();
  }

	//***********************************************************************
	//
  public String getErrorMsg()
  {
    return ErrorMsg;
  }

	//***********************************************************************
	//
  public void putBytes(byte[] buf)
  {
    buffer.putBytes(buf);
  }

	//***********************************************************************
	//
  public void putStr(String sval)
  {
    putBytes(Convert.StrToBytes(sval));
    // The zero byte after every string is what separates values on the wire.
    buffer.putByte((byte)0);//null termination
  }

	//***********************************************************************
	//
  public void putByte(byte bval)
  {
    buffer.putByte(bval);
  }

	//***********************************************************************
	//
  public void putInt(int ival)
  {
    // Integers travel as decimal text, so 8 becomes "8" followed by a zero byte.
    putStr(Convert.IntToStr(ival));
  }


	//***********************************************************************
	//
  public void putCmd(String sval)
  {
    // Starts a new message by discarding whatever is buffered.
    reset();
    putStr(sval);
  }

	//***********************************************************************
	//
  public int getRecLen()
  {
    return buffer.getRecLen();
  }

	//***********************************************************************
	//
  public void putRecLen(int recLen) throws IOException
  {
    // Flushes first when the record would not fit, using the same test as wontTake.
    if (buffer.Length() + recLen + 2 > MAXBUF)
      write(buffer);
    buffer.putRecLen(recLen);
  }

	//***********************************************************************
	//
  public boolean wontTake(int recLen)
  {
	return buffer.Length() + recLen + 2 > MAXBUF;
  }
	
	//***********************************************************************
	//
  public void setType(int msgType)
  {
    // Overwrites the first byte, which holds the digit of the leading message code put with
    // putInt, so a single-digit code can be retagged.
    buffer.Buffer()[0] = (byte)('0' + msgType);
  }

	//***********************************************************************
	//
  public int Length()
  {
    return buffer.Length();
  }

	//***********************************************************************
	//
  public int getInt()
  {
    return Convert.BytesToInt(getBytes());
  }

	//***********************************************************************
	//
  public byte[] getBytes()
  {
    return buffer.getBytes();
  }

	//***********************************************************************
	//
  public String getStr()
  {
    return Convert.BytesToStr(getBytes());
  }

	//***********************************************************************
	//
  public void exchange() throws IOException
  {
    // A request and reply round trip: write sends and empties the buffer, and read refills it with
    // the reply.
    write(buffer);//exchange with server
    buffer.Reset();
    read(buffer);
  }

	//***********************************************************************
	//
  public void exchange(PipeBuffer pbuf) throws IOException
  {
    write(pbuf);//exchange with server
    pbuf.Reset();
    read(pbuf);
  }

	//***********************************************************************
	//
  public void reset()
  {
    buffer.Reset();
  }

	//***********************************************************************
	//
  // Header: status digit, four-digit length, terminating zero
  private void write(PipeBuffer pbuf) throws IOException
  {
    int todo = pbuf.Length();
    int rem  = todo;
    // Four ASCII digits can announce at most 9999 bytes.
    if (todo > 9999)  // more than four digits can announce
      throw new TCARemoteException("Pipe Error: buffer too long");
    byte[] hdr = new byte[6];
    hdr[0] = (byte)('0' + status);
    for (int i=0; i < 4; ++i) {
      // Fills the length digits from the right, so 123 gives 0,1,2,3 in header bytes 1 to 4.
      hdr[4-i] = (byte)('0' + rem%10);
      rem/=10;
    }
    hdr[5] = 0;
    output.write(hdr,0,6);
    output.write(pbuf.Buffer(),0,todo);
    output.flush();
    // Emptying the buffer after sending lets callers test Length() == 0 to tell that a new message
    // must be started.
    pbuf.Reset();
  }

	//***********************************************************************
	//
  private void read(PipeBuffer pbuf) throws IOException
  {
    int sofar=0, todo=0;
    byte[] hdr = new byte[6];
    // readNBytes blocks until all six header bytes arrive or the stream ends.
    int len = input.readNBytes(hdr, 0, hdr.length);
    if (len != hdr.length)
      throw new TCARemoteException("Pipe Error: header length");
    // a non-zero status carries an error message
    status   = hdr[0] - '0';
    for (int i=0; i < 4; ++i) {
      // Header digits 0,1,2,3 give a body length of 123.
      todo = todo*10 + hdr[1+i] - '0';
    }
    pbuf.Allow(todo);
    // A read may return fewer bytes than asked, so the loop runs until the whole body is in; -1
    // means the stream ended early.
    while (todo>0) {
	  len = input.read(pbuf.Buffer(), sofar, todo);
	  if (len >= 0) {
		sofar+=len;
		todo -=len;
      } else
        throw new TCARemoteException("Pipe Error: buffer length");
    }
    if (status != 0) {
      // A non-zero status makes the body an error text, which is kept for getErrorMsg and thrown.
      ErrorMsg = new String(pbuf.getBytes());
      throw new TCARemoteException(ErrorMsg);
    }
  }

	//***********************************************************************
	//
  public boolean Read() throws IOException
  {
    buffer.Reset();
    try {
      read(buffer);
      return true;
    } catch (InterruptedIOException iio) {
      return false;
	}
  }

	//***********************************************************************
	//
  public void Write() throws IOException
  {
    // Sends even an empty buffer, as a frame of length zero, while Flush skips that case.
    write(buffer);
  }

	//***********************************************************************
	//
  public void Flush() throws IOException
  {
    if (buffer.Length() > 0)
      write(buffer);
  }

	//***********************************************************************
	//
  public boolean Empty()
  {
    return buffer.Empty();
  }
}
