/*
 * Drives AppFrame through its Swing controls. Text fields fire their action as Enter would, and a
 * synthesized double click on the services list opens a ServicePane tab for the selected service.
 * With host $$TEST:0 and a test directory set, execute answers from data files in that directory
 * instead of a server, so inputs, outputs, result rows and messages can be checked without a
 * network. Each test gets a new frame and its own temporary folder.
 */
package com.draleza.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;

import com.draleza.cfa.ConnectTest;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The client window driven through its own controls, unshown: it needs a display (Xvfb in
// .ci/run) and is skipped without one.
public class AppFrameTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  AppFrame frame;

  @BeforeClass
  public static void needsADisplay() {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
  }

  @Before
  public void openFrame() {
    frame = new AppFrame();
  }

  @After
  public void closeFrame() {
    frame.dispose();
  }

  void enter(javax.swing.JTextField field, String text) {
    field.setText(text);
    // Fires the field's action listeners as pressing Enter would.
    field.postActionEvent();
  }

  AppFrame.ServicePane doubleClickFirstService() {
    frame.servicesList.setSelectedIndex(0);
    // A MOUSE_PRESSED event with a click count of 2, sent straight to the list; the tab it opens
    // becomes the selected one, which is returned.
    frame.servicesList.dispatchEvent(new MouseEvent(frame.servicesList, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false));
    return (AppFrame.ServicePane) frame.tabbedPane.getSelectedComponent();
  }

  @Test
  public void opensTheExampleAndExecutesAServiceInTestMode() {
    enter(frame.fileField, "example/orders.sdl");
    assertEquals("getOrder    (1,3,3)", frame.servicesList.getModel().getElementAt(0));
    assertEquals("setStatus    (2,1)", frame.servicesList.getModel().getElementAt(1));
    enter(frame.hostField, "$$TEST:0");
    frame.services.setTestDirectory("example");   // where a user starts the window
    AppFrame.ServicePane pane = doubleClickFirstService();
    // Column 3 of row 0 is the cell that holds the input value.
    pane.dataModel.setValueAt("1001", 0, 3);
    frame.executeButton.doClick();
    assertArrayEquals(new String[] {"1001", "Smith & Co", "250.50", "1"}, pane.dataModel.data);
    assertEquals(2, pane.resultsModel.getRowCount());
    assertEquals("nut", pane.resultsModel.getValueAt(1, 0));
    assertEquals("0.50", pane.resultsModel.getValueAt(1, 2));
  }

  @Test
  public void messagesShowParseAndExecuteErrors() throws Exception {
    File sdl = folder.newFile("broken.sdl");
    Files.write(sdl.toPath(), "application shop\nservice broken ( id N in )\nservice fine ( id N(3) in )\n".getBytes());
    enter(frame.fileField, sdl.getPath());
    // A numeric field without a length is a parse error; that service is skipped and the one after
    // it is still read.
    assertEquals("Parse error: expected '(' at Token[in], line 2\nSkipping service: broken\n", frame.messagesText.getText());
    assertEquals(1, frame.servicesList.getModel().getSize());
    frame.clearMessagesMenu.doClick();
    assertEquals("", frame.messagesText.getText());

    // The file is named after the service inside the test directory; its i: line holds the inputs
    // to match, and its o: line the outputs.
    Files.write(new File(folder.getRoot(), "fine_test.txt").toPath(), "i:0\no:\n".getBytes());
    enter(frame.hostField, "$$TEST:0");
    frame.services.setTestDirectory(folder.getRoot().getPath());
    AppFrame.ServicePane pane = doubleClickFirstService();
    // The "0" then matches the file's i:0 line, so this execute succeeds.
    frame.executeButton.doClick();        // the empty N input goes as "0"
    assertEquals("0", pane.dataModel.data[0]);
    pane.dataModel.setValueAt("7", 0, 3);
    // "7" matches no test data, so the error is shown in the messages and the first tab is
    // selected.
    frame.executeButton.doClick();
    assertEquals(0, frame.tabbedPane.getSelectedIndex());
    assertEquals("Connected OK ...\njava.lang.RuntimeException: No matching test data\n", frame.messagesText.getText());
  }

  @Test
  public void liveHostIsRefusedByTheStandIn() throws IOException {
    // ConnectTest's class set-up never runs for this class, so the shared server is started here
    // and stopped once both entries have been made.
    ConnectTest.startStandIn();
    // A host without a port fails the format check before any connect is tried.
    enter(frame.hostField, "localhost");
    enter(frame.hostField, "localhost:" + ConnectTest.port);
    ConnectTest.stopStandIn();
    assertEquals("Error: require format host:port (eg localhost:7000, or 127.0.0.1:7000)\n"
        + "com.draleza.cfa.CFAException: " + ConnectTest.REFUSED + "\n", frame.messagesText.getText());
    // After the refusal, execute stays disabled and the services are not connected.
    assertFalse(frame.executeButton.isEnabled());
    assertFalse(frame.services.isConnected());
  }
}
