/*
 * Drives HttpFrame's Swing controls, setting combo selections and clicking buttons, against
 * RequestServlet running in embedded Jetty, which RequestServletTest starts once for the class.
 * The tests check the request text the window builds, the reply it shows, and how view tabs are
 * numbered. A new frame is made and disposed around each test, so text and tabs never carry over.
 */
package com.draleza.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.draleza.service.RequestServletTest;
import java.awt.GraphicsEnvironment;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The HTTP Client window, unshown, driven through its own controls against RequestServlet in
// embedded Jetty; it needs a display (Xvfb in .ci/run) and is skipped without one.
public class HttpFrameTest {
  HttpFrame frame;

  @BeforeClass
  public static void start() throws Exception {
    // A failed assumption here skips every test of the class.
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    RequestServletTest.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    RequestServletTest.stop();
  }

  @Before
  public void openFrame() {
    frame = new HttpFrame();
  }

  @After
  public void closeFrame() {
    frame.dispose();
  }

  @Test
  public void sendsTheTypedRequestAndShowsTheReply() {
    String host = RequestServletTest.hostPort;
    frame.urlCombo.setSelectedItem(host);
    frame.getSendText().setText("POST /request?cmd=echo HTTP/1.0\n");
    // Selecting a header in the combo appends it as a line to the request text.
    frame.headersCombo.setSelectedItem("Connection: close");   // appends the header line
    frame.getSendText().append("\nhello window\n");
    // The length is counted from the body after the blank line, 13 characters for "hello
    // window\n", and its header is placed before that blank line.
    frame.updateLengthButton.doClick();
    assertEquals("POST /request?cmd=echo HTTP/1.0\nConnection: close\nContent-Length: 13\n"
        + "\nhello window\n", frame.getSendText().getText());
    frame.submitButton.doClick();
    String reply = frame.getReceiveText().getText();
    assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\n"));
    assertTrue(reply, reply.endsWith("\n\nhello window\n"));
    // A host that was used successfully is added at the end of the URL combo's list.
    assertEquals(host, frame.urlComboModel.getElementAt(frame.urlComboModel.getSize() - 1));
    // a malformed host ends in the stack trace, shown as the reply
    frame.urlCombo.setSelectedItem("localhost:abc");
    frame.submitButton.doClick();
    assertTrue(frame.getReceiveText().getText().startsWith("java.lang.NumberFormatException"));
  }

  /**
   * Joins the title and request text of tab i so a whole tab layout can be compared as one string.
   */
  String titleAndText(int i) {
    return frame.tabPane.getTitleAt(i) + ":"
        + ((ViewPane) frame.tabPane.getComponentAt(i)).requestText.getText();
  }

  @Test
  public void tabsAreAddedInsertedDuplicatedClearedAndDeleted() {
    frame.getSendText().setText("one");
    // Add selects the new tab, which is why the next text "two" lands in View 2.
    frame.menuViewAdd.doClick();
    frame.getSendText().setText("two");
    frame.tabPane.setSelectedIndex(0);
    frame.duplicateButton.doClick();
    frame.menuViewInsert.doClick();
    assertEquals(4, frame.tabPane.getTabCount());
    // Duplicating tab 0 puts the copy of "one" right after it, and Insert puts an empty tab at
    // index 2 and selects it, pushing "two" to the end; titles follow positions.
    assertEquals("View 1:one|View 2:one|View 3:|View 4:two", titleAndText(0) + "|"
        + titleAndText(1) + "|" + titleAndText(2) + "|" + titleAndText(3));
    assertEquals(2, frame.tabPane.getSelectedIndex());
    frame.menuViewDelete.doClick();
    // Deleting the selected tab moves "two" down and renames it View 3.
    assertEquals("View 3:two", titleAndText(2));
    frame.getReceiveText().setText("reply");
    frame.menuViewClear.doClick();
    assertEquals("", frame.getSendText().getText() + frame.getReceiveText().getText());
    while (frame.tabPane.getTabCount() > 1) {
      frame.menuViewDelete.doClick();
    }
    frame.getSendText().setText("last");
    // Deleting the last remaining tab keeps it but empties it, so one blank View 1 is left.
    frame.menuViewDelete.doClick();
    assertEquals(1, frame.tabPane.getTabCount());
    assertEquals("View 1:", titleAndText(0));
  }
}
