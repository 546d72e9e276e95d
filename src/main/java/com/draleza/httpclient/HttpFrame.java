/*
 * A Swing window for writing raw HTTP request text in tabs and sending it to a host picked from or
 * typed into an editable combo. Each tab is a ViewPane. getSendText and getReceiveText always act
 * on the selected tab, so every action works on the current view. Submit passes the request text
 * to HttpMessage, which connects to the host string, and shows the response or a stack trace in
 * the response area. The headers combo appends the chosen line to the request, and Update Length
 * rewrites the request through HttpMessage.updateContentLength. Closing the window or choosing
 * Exit ends the JVM.
 */
package com.draleza.httpclient;

import com.draleza.service.HttpMessage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * A minimal HTTP client that sends the request text of the selected view
 * to a host and shows the response.
 */

public class HttpFrame extends JFrame {

   public static final String GET =  "GET";
   public static final String POST = "POST";
   
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel mainPanel = new JPanel();
	JMenuBar menuBar = new JMenuBar();
	JMenu menuFile = new JMenu();
	JMenuItem menuFileOpen = new JMenuItem();
	JMenuItem menuFileClose = new JMenuItem();
	JMenuItem menuFileSave = new JMenuItem();
	JMenuItem menuFileSaveAs = new JMenuItem();
	JMenuItem menuFileExit = new JMenuItem();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel topPanel = new JPanel();
	JMenu menuEdit = new JMenu();
	JMenuItem menuEditCut = new JMenuItem();
	JMenuItem menuEditCopy = new JMenuItem();
	JMenuItem menuEditPaste = new JMenuItem();
	JMenu menuHelp = new JMenu();
	JMenuItem menuHelpAbout = new JMenuItem();
   JTabbedPane tabPane = new JTabbedPane();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JButton submitButton = new JButton();
	JComboBox urlCombo = new JComboBox();

	/**
	 * Entries in host:port form are passed unchanged to HttpMessage.connect; a typed host joins
	 * this model only after a submit succeeds.
	 */
	DefaultComboBoxModel urlComboModel = new DefaultComboBoxModel( new String[] {
			"localhost:8080",
			"203.0.113.10:8080",
			"server.example" }
	);

	
	/**
	 * Choosing an entry appends it as a new line to the request text.
	 */
	DefaultComboBoxModel headersModel = new DefaultComboBoxModel( new String[] {
			"Content-Type: text/plain",
			"Content-Type: text/html",
			"Accept: */*",
			"Accept: text/plain",
         "User: Generic",
         "Connection: close",
         "Connection: Keep-Alive"
	});
	JMenu viewMenu = new JMenu();
	JMenuItem menuViewAdd = new JMenuItem();
	JMenuItem menuViewClear = new JMenuItem();
	JMenuItem menuViewClearAll = new JMenuItem();
	JMenuItem menuEditDelete = new JMenuItem();
	JMenuItem menuSelectAll = new JMenuItem();
	JMenuItem menuViewDuplicate = new JMenuItem();
	JMenu menuOptions = new JMenu();
	JCheckBoxMenuItem menuOptionsViewHeaders = new JCheckBoxMenuItem();
	JMenuItem menuViewDelete = new JMenuItem();
	JMenuItem menuViewInsert = new JMenuItem();
   JLabel hostLabel = new JLabel();
   JButton updateLengthButton = new JButton();
   JComboBox headersCombo = new JComboBox();
   JButton duplicateButton = new JButton();

	/**
	 * Enabling window events lets processWindowEvent receive the closing event without any
	 * listener. If building the window fails, the stack trace is printed and the frame is still
	 * returned.
	 */
	public HttpFrame() {

		// Enable closing of window.

      enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		try  {
			jbInit();
			// init adds the first tab, so a selected view exists before any handler reads it.
			init();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}


   /**
    * Start the HTTP client window.
    */

   public static void main(String[] args) {
      new HttpFrame().setVisible(true);
   }


   /**
    * Initialize the application.
    */

	private void init() throws Exception {
      addTab( 0, "" );
	}


   /**
    * Component initialization.
    */

	private void jbInit() throws Exception  {

		this.getContentPane().setLayout(borderLayout1);
		this.setSize(new Dimension(800, 900));
		this.setTitle("HTTP Client");
		menuFile.setMnemonic('F');
      menuFile.setText("File");
		menuFileOpen.setEnabled(false);
		menuFileOpen.setText("Open...");
		menuFileClose.setEnabled(false);
		menuFileClose.setText("Close");
		menuFileSave.setText("Save");
		menuFileSaveAs.setEnabled(false);
		menuFileSaveAs.setText("Save As...");
		menuFileExit.setText("Exit");
      // Every listener below forwards to a package-level handler method of the same name.
      menuFileExit.addActionListener(
	      new ActionListener() {
			   public void actionPerformed(ActionEvent e) {
				   menuFileExit_actionPerformed(e);
			   }
		   }
	   );
		mainPanel.setLayout(borderLayout2);
		topPanel.setLayout(gridBagLayout1);
		menuEdit.setMnemonic('E');
		menuEdit.setText("Edit");
		menuEditCut.setText("Cut");
		menuEditCopy.setText("Copy");
		menuEditPaste.setText("Paste");
		menuHelp.setMnemonic('H');
		menuHelp.setText("Help");
		menuHelpAbout.setText("About");

		submitButton.setText("Submit");
      submitButton.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      submitButton_actionPerformed(e);
		      }
	      }
      );

		urlCombo.setPreferredSize(new Dimension(80, 24));
		// Editable so a new host can be typed in; typed text that is not in the model gives a
		// selected index of -1, which the submit handler relies on.
		urlCombo.setEditable(true);
		urlCombo.setModel(urlComboModel);
		viewMenu.setMnemonic('V');
		viewMenu.setText("View");
		menuViewAdd.setText("Add");
      menuViewAdd.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      menuViewAdd_actionPerformed(e);
		      }
	      }
      );

		menuViewClear.setText("Clear");
      menuViewClear.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      menuViewClear_actionPerformed(e);
		      }
	      }
	   );

		menuViewClearAll.setEnabled(false);
		menuViewClearAll.setText("Clear All");
		menuEditDelete.setText("Delete");
		menuSelectAll.setText("Select All");
      menuSelectAll.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      menuSelectAll_actionPerformed(e);
		      }
	      }
	   );

		menuViewDuplicate.setText("Duplicate");
      menuViewDuplicate.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      menuViewDuplicate_actionPerformed(e);
		      }
	      }
	   );

		menuOptions.setMnemonic('O');
		menuOptions.setText("Options");
		menuOptionsViewHeaders.setText("View Headers");
      menuOptionsViewHeaders.setSelected(true);
		menuViewDelete.setText("Delete");
      menuViewDelete.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      menuViewDelete_actionPerformed(e);
		      }
	      }
	   );
		menuViewInsert.setText("Insert");
      menuViewInsert.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      menuViewInsert_actionPerformed(e);
		      }
	      }
      );

		hostLabel.setText("Host:");
		updateLengthButton.setMargin(new Insets(2, 4, 2, 4));
		updateLengthButton.setText("Update Length");
      updateLengthButton.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      updateLengthButton_actionPerformed(e);
		      }
	      }
      );

		headersCombo.setMinimumSize(new Dimension(140, 21));
		headersCombo.setPreferredSize(new Dimension(150, 24));
		headersCombo.setEditable(true);
		headersCombo.setModel(headersModel);
	   // Fires on each selection and when edited text is committed, so each firing appends one
	   // line.
	   headersCombo.addActionListener(
		   new ActionListener() {
			   public void actionPerformed(ActionEvent e) {
				   headersCombo_actionPerformed(e);
			   }
		   }
      );

		duplicateButton.setText("Duplicate");
      duplicateButton.addActionListener(
	      new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
			      duplicateButton_actionPerformed(e);
		      }
	      }
      );

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(topPanel, BorderLayout.NORTH);
		// Grid columns in row 0 run: 0 Duplicate, 1 Submit, 2 Host label, 3 host combo, 4 Update
		// Length, 5 headers. Only the host combo has weightx 1.0, so it alone takes up the extra
		// width.
		topPanel.add(urlCombo,
             new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

		topPanel.add(submitButton,
             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		topPanel.add(hostLabel,
             new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		topPanel.add(updateLengthButton,
             new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

		topPanel.add(headersCombo,
             new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		topPanel.add(duplicateButton,
             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		mainPanel.add(tabPane, BorderLayout.CENTER);
		menuBar.add(menuFile);
		menuBar.add(menuEdit);
		menuBar.add(viewMenu);
		menuBar.add(menuOptions);
		menuBar.add(menuHelp);
		menuFile.add(menuFileOpen);
		menuFile.add(menuFileClose);
		menuFile.addSeparator();
		menuFile.add(menuFileSave);
		menuFile.add(menuFileSaveAs);
		menuFile.addSeparator();
		menuFile.add(menuFileExit);
		menuEdit.add(menuEditCut);
		menuEdit.add(menuEditCopy);
		menuEdit.add(menuEditPaste);
		menuEdit.add(menuEditDelete);
		menuEdit.addSeparator();
		menuEdit.add(menuSelectAll);
		menuHelp.add(menuHelpAbout);
		viewMenu.add(menuViewDuplicate);
		viewMenu.add(menuViewAdd);
		viewMenu.add(menuViewInsert);
		viewMenu.addSeparator();
		viewMenu.add(menuViewClear);
		viewMenu.add(menuViewClearAll);
		viewMenu.addSeparator();
		viewMenu.add(menuViewDelete);
		menuOptions.add(menuOptionsViewHeaders);
		setJMenuBar(menuBar);
	}


   /**
    * Overridden so we can exit when window is closed.
    */

	protected void processWindowEvent(WindowEvent e) {

	   // The superclass handles the event first, and only a closing event then leads to exit.
	   super.processWindowEvent(e);

	   if (e.getID() == WindowEvent.WINDOW_CLOSING) {
		   shutdown(0,e);
	   }
	}


   /**
    * Controlled shutdown.
    *
    * @param status status to provide when calling System.exit()
    * @param e event causing shutdown to be started
    */

	void shutdown(int status, AWTEvent e) {

		// The event argument is not used; the process exits with the given status.
		System.exit(status);
	}

   /**
    * The tab is selected before its text is set, because getSendText reads the selected tab;
    * reversing the order would fill the previous view. For example, with View 1 and View 2 open,
    * inserting at 1 gives View 1, the new View 2 and the old tab renamed to View 3.
    */
   void addTab( int idx, String text ) {

      tabPane.insertTab("", null, new ViewPane(), null, idx);
      retitleTabs();
      tabPane.setSelectedIndex( idx );
      getSendText().setText( text );
   }

   void retitleTabs() {

      // Titles come from position, so numbering stays consecutive after inserts and deletes.
      for ( int i = 0; i < tabPane.getTabCount(); ++i )
         tabPane.setTitleAt( i, "View " + (i + 1) );
   }

   ViewPane getView() {
      // If no tab is selected this returns null; delete re-adds a tab when the last one is
      // removed, which keeps one selected.
      return (ViewPane)tabPane.getSelectedComponent();
   }

   JTextArea getSendText() {
      return getView().requestText;
   }

   JTextArea getReceiveText() {
      return getView().responseText;
   }

	void menuFileExit_actionPerformed(ActionEvent e) {
		shutdown(0, e);
	}
	
	void submitButton_actionPerformed(ActionEvent e) {

      JTextComponent sendField = getSendText();
      JTextComponent receiveField = getReceiveText();
	   // The old response is cleared first, so on failure the area shows only this attempt's
	   // output.
	   receiveField.setText( "" );
	   StringBuffer response = new StringBuffer();
		try {
			String url = (String)urlCombo.getSelectedItem();
			// An index of -1 means the host was typed and is not yet in the list.
			int idx = urlCombo.getSelectedIndex();
         HttpMessage m = new HttpMessage();
         m.connect( url );
         m.send( sendField.getText() );
         m.readResponse( response );
			// This is reached only if connect, send and readResponse did not throw, so only hosts
			// that answered are added.
			if ( idx < 0 ) {
				urlCombo.addItem( url );
         }
		} catch ( Exception ex ) {
         StringWriter s = new StringWriter();
         PrintWriter pw = new PrintWriter( s );
         ex.printStackTrace( pw );
			response.append( s.toString() );
		}
      receiveField.setText( response.toString() );
	}

	void menuViewAdd_actionPerformed(ActionEvent e) {

	   addTab( tabPane.getTabCount(), "" );
	}

	void menuViewDelete_actionPerformed(ActionEvent e) {

	   // Removes the selected tab; when none remain, a blank one is added so a view is always
	   // selected.
	   tabPane.removeTabAt( tabPane.getSelectedIndex() );
		if ( tabPane.getTabCount() == 0 ) {
		   addTab( 0, "" );
         }
		retitleTabs();
	}

	void menuViewClear_actionPerformed(ActionEvent e) {
      getSendText().setText( "" );
      getReceiveText().setText( "" );
	}

	void menuViewDuplicate_actionPerformed(ActionEvent e) {
		// Passes a null event; the duplicate handler does not use its argument.
		duplicateButton_actionPerformed( null );
	}

   void menuViewInsert_actionPerformed(ActionEvent e) {
	   // Inserts a blank tab directly after the selected one.
	   addTab( tabPane.getSelectedIndex() + 1, "" );
	} 

	void menuSelectAll_actionPerformed(ActionEvent e) {
      getSendText().selectAll();
	}

   void headersCombo_actionPerformed(ActionEvent e) {
	   String header = (String)headersCombo.getSelectedItem();
      // Appends the combo's current text plus a newline to the request text of the selected tab.
      getSendText().append( header + "\n" );
	}

	void duplicateButton_actionPerformed(ActionEvent e) {
      // Copies only the request text, not the response, into a new tab placed right after the
      // current one.
      String sendText =  getSendText().getText();
	   addTab( tabPane.getSelectedIndex() + 1, sendText );
	}

	void updateLengthButton_actionPerformed(ActionEvent e) {

      // A StringBuffer is passed so that updateContentLength can edit the text in place; the caret
      // then goes back to the top.
      StringBuffer text = new StringBuffer( getSendText().getText() );
		HttpMessage.updateContentLength( text );
      getSendText().setText( text.toString() );
      getSendText().setCaretPosition(0);
   }
}
