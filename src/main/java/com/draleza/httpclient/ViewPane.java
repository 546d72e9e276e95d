/*
 * A vertical split pane with the request text area in the top half and the response area in the
 * bottom half, each inside a scroll pane within a titled panel. The two text areas are public so
 * that HttpFrame can read and write them directly.
 */
package com.draleza.httpclient;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class ViewPane extends JSplitPane {

   public JTextArea requestText = new JTextArea();
   public JTextArea responseText = new JTextArea();

	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
   BorderLayout borderLayout1 = new BorderLayout();
   BorderLayout borderLayout2 = new BorderLayout();
   JScrollPane jScrollPane1 = new JScrollPane();
   JScrollPane jScrollPane2 = new JScrollPane();


   public ViewPane() {

      try {
         jbInit();
      } catch( Exception ex ) {
         ex.printStackTrace();
      }
   }


   private void jbInit() throws Exception {

      this.setOrientation(JSplitPane.VERTICAL_SPLIT);
      this.setBorder(null);
      // The divider is 15 pixels thick and starts 300 pixels from the top; 300 is also stored as
      // the last divider location.
      this.setDividerSize(15);
      this.setLastDividerLocation(300);
      this.setDividerLocation(300);

      jPanel1.setLayout(borderLayout1);
      jPanel2.setLayout(borderLayout2);
      jPanel1.setBorder(
         new TitledBorder(
             BorderFactory.createEtchedBorder(),
             "Request"
         ) );

      jPanel2.setBorder(
         new TitledBorder(
             BorderFactory.createEtchedBorder(),
             "Response"
         ) );

      jScrollPane2.setBorder(BorderFactory.createLoweredBevelBorder());
      jScrollPane1.setBorder(BorderFactory.createLoweredBevelBorder());
      // The TOP and BOTTOM constraints place the request panel above the response panel.
      this.add(jPanel1, JSplitPane.TOP);
      jPanel1.add(jScrollPane1, BorderLayout.CENTER);
      // Each text area is set as the view of its scroll pane's viewport, so long text scrolls and
      // does not stretch the panel.
      jScrollPane1.getViewport().add(requestText, null);
      this.add(jPanel2, JSplitPane.BOTTOM);
      jPanel2.add(jScrollPane2, BorderLayout.CENTER);
      jScrollPane2.getViewport().add(responseText, null);
   }
}
