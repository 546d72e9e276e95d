/*
 * Writer that appends each written character range straight to the frame's Messages text area;
 * flush and close do nothing.
 */
package com.draleza.service;

import java.io.Writer;

class MessageWriter extends Writer {
  MessageWriter(AppFrame wr) {
    appFrame = wr;
  }

  public void close() throws java.io.IOException {
  }

  public void flush() throws java.io.IOException {
  }

  public void write(char[] buf, int ofs, int len) throws java.io.IOException {
     appFrame.messagesText.append(new String(buf, ofs, len));
  }

  private final AppFrame appFrame;
}
