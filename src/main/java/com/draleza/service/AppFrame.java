/*
 * Swing client window that connects to a host:port, loads service definitions from a file and runs
 * the services they describe. Entering a file name, or picking one with the chooser, parses it
 * into a map of ServiceInfo objects that goes to the shared TCAServices object, whose names then
 * fill the services list. Double-clicking an entry opens a ServicePane tab with editable input
 * values and, when the service has results, a results table. Execute sends the current tab's
 * values through TCAServices and shows the returned rows. Status and error text goes through a
 * PrintWriter over MessageWriter into the Messages tab, which stays at index 0 and comes to the
 * front on each message.
 */
package com.draleza.service;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class AppFrame extends JFrame {
    /**
     * Shared by every ServicePane through frame.services; it holds the connection state and the
     * service definitions that initServices passes in.
     */
    TCAServices services = new TCAServices();
    JFileChooser fileChooser = new JFileChooser(".");
    /**
     * Starting directory of the chooser; chooseFile uses it to shorten selected paths to relative
     * ones.
     */
    String currentDir = fileChooser.getCurrentDirectory().getPath();
    /**
     * Null until init runs; msg writes through it, so msg must not be called before init.
     */
    PrintWriter pw = null;

    JPanel contentPane;
    BorderLayout borderLayout1 = new BorderLayout();
    JMenuBar menuBar = new JMenuBar();
    JMenu fileMenu = new JMenu();
    JMenuItem fileOpenMenu = new JMenuItem();
    JMenuItem fileExitMenu = new JMenuItem();
    JMenuItem fileSaveMenu = new JMenuItem();
    JPanel mainPanel = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel topPanel = new JPanel();
    JLabel hostLabel = new JLabel();
    JTextField hostField = new JTextField();
    JSplitPane splitPane = new JSplitPane();
    JPanel leftPanel = new JPanel();
    JTabbedPane tabbedPane = new JTabbedPane();
    BorderLayout borderLayout3 = new BorderLayout();
    JLabel servicesLabel = new JLabel();
    JScrollPane messagesPane = new JScrollPane();
    JTextArea messagesText = new JTextArea();
    JScrollPane servicesPane = new JScrollPane();
    JList servicesList = new JList();
    JTextField fileField = new JTextField();
    JLabel fileLabel = new JLabel();
    JMenu editMenu = new JMenu();
    JMenuItem clearMessagesMenu = new JMenuItem();
    JMenuItem fileConnectMenu = new JMenuItem();
    JButton executeButton = new JButton();
    JMenuItem fileDisconnectMenu = new JMenuItem();
    JLabel spacerLabel = new JLabel();
    JButton fileButton = new JButton();

    //Construct the frame
    public AppFrame() {
        // Needed so that processWindowEvent receives window events and can exit when the window
        // closes.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // The window takes 80% of the screen each way, e.g. 1920x1080 gives 1536x864.
        d.height = d.height*8/10; 
        d.width = d.width*8/10;
        setSize(d);
        try  {
            // jbInit builds the components before init creates the message writer; an exception
            // from either is only printed, which leaves the frame partly set up.
            jbInit();
            init();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    //Start the client window
    public static void main(String[] args) {
        new AppFrame().setVisible(true);
    }
    //Component initialization
    private void jbInit() throws Exception  {
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setJMenuBar(menuBar);
        this.setTitle("TCA Java Client");
        fileOpenMenu.setActionCommand("Open");
        fileOpenMenu.setMnemonic('O');
        fileOpenMenu.setText("Open");
        fileOpenMenu.addActionListener(new ActionListener() { 
					   public void actionPerformed(ActionEvent e) {
					       fileOpenMenu_actionPerformed(e);
					   }
				       });
        fileMenu.setMnemonic('F');
        fileMenu.setText("File");
        fileExitMenu.setMnemonic('X');
        fileExitMenu.setText("Exit");
        fileExitMenu.addActionListener(new ActionListener() {
					   public void actionPerformed(ActionEvent e) {
					       fileExitMenu_actionPerformed(e);
					   }
				       });
        fileSaveMenu.setEnabled(false);
        fileSaveMenu.setMnemonic('S');
        fileSaveMenu.setText("Save");
        mainPanel.setLayout(borderLayout2);
        hostLabel.setText("      Host:Port");
        hostField.setPreferredSize(new Dimension(100, 21));
        hostField.setText("localhost:7000");
        hostField.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    hostField_actionPerformed(e);
						}
					    });
        hostField.addFocusListener(new HostFieldFocusListener(this));
        leftPanel.setLayout(borderLayout3);
        servicesLabel.setHorizontalAlignment(SwingConstants.CENTER);
        servicesLabel.setText("Services");
        servicesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double-click on a list entry opens that service's tab; see servicesList_mousePressed.
        servicesList.addMouseListener(new ServicesListMouseListener(this));
        fileLabel.setText("File:");
        fileField.setPreferredSize(new Dimension(200, 21));
        fileField.setText("*.sdl, *.java, *.def");
        fileField.addFocusListener(new FileFieldFocusListener(this));
        fileField.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    fileField_actionPerformed(e);
						}
					    });
        editMenu.setMnemonic('E');
        editMenu.setText("Edit");
        clearMessagesMenu.setMnemonic('C');
        clearMessagesMenu.setText("Clear Messages");
        clearMessagesMenu.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    clearMessagesMenu_actionPerformed(e);
						}
					    });
        fileConnectMenu.setMnemonic('C');
        fileConnectMenu.setText("Connect");
        fileConnectMenu.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    fileConnectMenu_actionPerformed(e);
						}
					    });
        // Execute and Disconnect start disabled; uiupdate enables them once a connection is made.
        executeButton.setEnabled(false);
        executeButton.setPreferredSize(new Dimension(77, 25));
        executeButton.setMnemonic('X');
        executeButton.setText("Execute");
        executeButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    executeButton_actionPerformed(e);
						}
					    });
        fileDisconnectMenu.setEnabled(false);
        fileDisconnectMenu.setMnemonic('D');
        fileDisconnectMenu.setText("Disconnect");
        fileDisconnectMenu.addActionListener(new ActionListener() {
						 public void actionPerformed(ActionEvent e) {
						     fileDisconnectMenu_actionPerformed(e);
						 }
					     });
        servicesPane.setBorder(BorderFactory.createLoweredBevelBorder());
        messagesPane.setBorder(BorderFactory.createLoweredBevelBorder());
        spacerLabel.setText("      ");
        fileButton.setPreferredSize(new Dimension(27, 25));
        fileButton.setMargin(new Insets(2, 2, 2, 2));
        fileButton.setText("...");
        fileButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            fileButton_actionPerformed(e);
          }
        });
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        fileMenu.add(fileConnectMenu);
        fileMenu.add(fileDisconnectMenu);
        fileMenu.addSeparator();
        fileMenu.add(fileOpenMenu);
        fileMenu.add(fileSaveMenu);
        fileMenu.addSeparator();
        fileMenu.add(fileExitMenu);
        contentPane.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(topPanel, BorderLayout.NORTH);
        topPanel.add(fileLabel, null);
        topPanel.add(fileField, null);
        topPanel.add(fileButton, null);
        topPanel.add(hostLabel, null);
        topPanel.add(hostField, null);
        topPanel.add(spacerLabel, null);
        topPanel.add(executeButton, null);
        mainPanel.add(splitPane, BorderLayout.CENTER);
        // The services list goes on the left and the tabs on the right; the Messages tab added
        // next becomes index 0, which execute and removeServicePanes rely on.
        splitPane.add(leftPanel, JSplitPane.LEFT);
        splitPane.add(tabbedPane, JSplitPane.RIGHT);

        tabbedPane.add(messagesPane, "Messages");
        messagesPane.getViewport().add(messagesText, null);
        leftPanel.add(servicesLabel, BorderLayout.NORTH);
        leftPanel.add(servicesPane, BorderLayout.CENTER);
        servicesPane.getViewport().add(servicesList, null);
        editMenu.add(clearMessagesMenu);
    }

    //Message writer and file chooser initialization
    private void init() throws Exception  {
        MessageWriter mw = new MessageWriter(this);

        // println output goes to MessageWriter, which appends it to the Messages text area.
        pw = new PrintWriter(mw, true);
        fileChooser.setPreferredSize(new Dimension(500, 500));
    }

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // Closing the window goes through exit, so an open connection is closed before the JVM
        // stops.
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            exit(0);
        }
    }

    //Exit
    void exit(int code) {
        if (services.isConnected()) services.disconnect();
        System.exit(code);
    }

    /**
     * Does nothing but refresh the controls when already connected; otherwise it parses host:port
     * from the host field and connects.
     */
    void connect() {
        if (!services.isConnected()) {
            try {
                String host = hostField.getText();
                String portStr;
                int port = 0;

                try {
                    // Splits at the first colon: "localhost:7000" gives host "localhost" and port
                    // 7000. With no colon, indexOf is -1 and the whole text is parsed as the port;
                    // "localhost" then fails parseInt and "7000" fails substring(0, -1), and both
                    // cases show the format message.
                    int colon = host.indexOf(':');

                    portStr = host.substring(colon+1);
                    port = Integer.parseInt(portStr);
                    host = host.substring(0, colon);
                }
                catch (Exception e) {
                    msg("Error: require format host:port (eg localhost:7000, or 127.0.0.1:7000)");
                    return;
                }
                services.connect(host, port);
                msg("Connected OK ...");
            }
            catch (Exception e) {
                // After a failed connect the error text is shown and disconnect is called before
                // the controls are refreshed.
                msg(e.toString());
                services.disconnect();
            }
        }
        uiupdate();
    }

    void disconnect() {
        if (services.isConnected()) {
            services.disconnect();
            msg("Disconnected.");
        }
        uiupdate();
    }

    void execute() {
        // Index 0 is the Messages tab and -1 means no tab is selected, so only a service tab is
        // executed.
        if (tabbedPane.getSelectedIndex() <= 0) return;

        ServicePane pane = (ServicePane) tabbedPane.getSelectedComponent();

        try {
            pane.execute();
        }
        catch (Exception e) {
            msg(e.toString());
        }
    }

    void chooseFile() {
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String fn = fileChooser.getSelectedFile().getPath();
            // Makes the path relative to the chooser's start directory and also drops the
            // separator: with currentDir /work, /work/a.sdl becomes a.sdl.
            if (fn.startsWith(currentDir)) {
            	fn = fn.substring(currentDir.length()+1);
            }
            fileField.setText(fn);
            // Choosing a file reloads the services at once, just like pressing Enter in the file
            // field.
            initServices();
        }
    }

    /**
     * Host field editability and the enabled state of Execute, Connect and Disconnect follow the
     * connection state; it runs after every connect and disconnect attempt.
     */
    void uiupdate() {
        boolean isConnected = services.isConnected();

        hostField.setEditable(!isConnected);
        executeButton.setEnabled(isConnected);
        fileConnectMenu.setEnabled(!isConnected);
        fileDisconnectMenu.setEnabled(isConnected);
    }

    void clearMessages() {
        messagesText.setText("");
    }

    void initServices() {
        // Old service tabs and messages are cleared before reparsing, so no tab is left over from
        // the previous file.
        removeServicePanes();

        // A ParseException leaves the services list as it was and adds no further message here; an
        // I/O error shows its message and any other exception a full stack trace.
        try {
            String name = fileField.getText();

            // The parser gets the message writer only for the length of this call; the finally
            // block clears it again.
            ServiceInfo.wr = pw;
            Map map = new HashMap();
            // parseSDL fills the map, keyed by service name, and services.info then receives the
            // whole map.
            ServiceInfo.parseSDL(name, map);
            services.info(map);
            String[] names = services.getNames();

            // Each name becomes a list label made of name, nin and nout, plus the result count
            // when there are results; e.g. GETCUST with 2, 3 and 4 gives "GETCUST    (2,3,4)".
            // addServicePane takes the first token back out.
            for (int i = 0 ; i < names.length ; i ++) {
                ServiceInfo si = (ServiceInfo) map.get(names[i]);
                String s = si.name + "    (" + si.nin + "," + si.nout;
                if (si.results.size() > 0)
                    s += "," + si.results.size();
                names[i] = s + ")";
            }
            servicesList.setListData(names);
            splitPane.resetToPreferredSizes();
        }
        catch (ServiceInfo.ParseException e) {
        }
        catch (IOException e) {
            msg("I/O Error: " + e.getMessage());
        }
        catch (Exception e) {
            msg(e);
        }
        finally {
            ServiceInfo.wr = null;
        }
    }

    void removeServicePanes() {
        // Counts down to 1 so that removals do not shift the indices still to be removed, and the
        // Messages tab at 0 is kept.
        for (int i = tabbedPane.getTabCount()-1 ; i > 0 ; i--) {
            tabbedPane.removeTabAt(i);
        }
        clearMessages();
    }

    void addServicePane() {
        String name = (String) servicesList.getSelectedValue();
        StringTokenizer st;

        if (name == null) return;

        st = new StringTokenizer(name);

        // A label looks like "name    (...)"; its first whitespace-separated token is the service
        // name used as the lookup key.
        if (!st.hasMoreTokens()) return;

        name = st.nextToken();

        ServiceInfo si = services.getInfo(name);

        // An unknown name is ignored without a message.
        if (si == null) return;

        ServicePane pc = new ServicePane(this, si);

        // Each double-click adds and selects a new tab, even for a service that already has one
        // open.
        tabbedPane.add(pc, name);
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
    }

    void msg(String s) {
        // Switching to tab 0 makes the new message visible.
        pw.println(s);
        tabbedPane.setSelectedIndex(0);
    }

    void msg(Exception e) {
        // The full stack trace goes to the Messages text instead of standard error.
        e.printStackTrace(pw);
        tabbedPane.setSelectedIndex(0);
    }

    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    void fileExitMenu_actionPerformed(ActionEvent e) {
        exit(0);
    }

    void clearMessagesMenu_actionPerformed(ActionEvent e) {
        clearMessages();
    }

    void fileDisconnectMenu_actionPerformed(ActionEvent e) {
        disconnect();
    }

    void fileConnectMenu_actionPerformed(ActionEvent e) {
        connect();
    }

    void executeButton_actionPerformed(ActionEvent e) {
        execute();
    }

    void servicesList_mousePressed(MouseEvent e) {
        // Only double-clicks open a tab; a single press just selects the entry in the list.
        if (e.getClickCount() != 2) return;

        addServicePane();
    }

    void fileField_actionPerformed(ActionEvent e) {
        initServices();
    }

    void fileButton_actionPerformed(ActionEvent e) {
      chooseFile();
    }

    void fileOpenMenu_actionPerformed(ActionEvent e) {
      chooseFile();
    }

    void hostField_focusGained(FocusEvent e) {
      hostField.selectAll();
    }

    void fileField_focusGained(FocusEvent e) {
      fileField.selectAll();
    }

    void hostField_actionPerformed(ActionEvent e) {
        connect();
    }

    /**
     * One tab per opened service: a four-column table of its data items and, when it has results,
     * a results table below it in a vertical split.
     */
    static class ServicePane extends JPanel {
        ServiceInfo info = null;
        DataModel dataModel = null;
        ResultsModel resultsModel = null;
        JSplitPane splitPane = null;
        JTable dataTable = null;
        JTable resultsTable = null;
        private final AppFrame frame;

        public ServicePane(AppFrame frame, ServiceInfo si) {
            this.frame = frame;
            info = si;

            try {
                jbInit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void jbInit() throws Exception {
            setLayout(new BorderLayout());
            dataModel = new DataModel(frame, info);
            dataTable = new JTable(dataModel);
            dataTable.setCellSelectionEnabled(false);

            TableColumnModel cm = dataTable.getColumnModel();

            // The columns are name, type, I/O and value, matching DataModel's column count of 4.
            cm.getColumn(0).setPreferredWidth(300);
            cm.getColumn(1).setPreferredWidth(80);
            cm.getColumn(2).setPreferredWidth(40);
            cm.getColumn(3).setPreferredWidth(800);

            if (info.results.size() != 0) {
                splitPane = new JSplitPane();
                splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
                // The top table gets 250 pixels above the divider.
                splitPane.setDividerLocation(250);
                add(splitPane, BorderLayout.CENTER);

                JScrollPane topPane = new JScrollPane();

                splitPane.add(topPane, JSplitPane.TOP);
                topPane.getViewport().add(dataTable, null);

                JScrollPane bottomPane = new JScrollPane();

                splitPane.add(bottomPane, JSplitPane.BOTTOM);

                resultsModel = new ResultsModel(frame, info);
                resultsTable = new JTable(resultsModel);
                resultsTable.setCellSelectionEnabled(false);

                cm = resultsTable.getColumnModel();

                for (int i = 0 ; i < cm.getColumnCount() ; i ++) {
                    // Width grows with the result item length, so len 8 gives 90 pixels; there is
                    // one column per result, as ResultsModel reports.
                    cm.getColumn(i).setPreferredWidth(info.getResult(i).len * 10 + 10);
                }

                bottomPane.getViewport().add(resultsTable, null);
            }
            else {
                JScrollPane scrollPane = new JScrollPane();

                add(scrollPane, BorderLayout.CENTER);
                scrollPane.getViewport().add(dataTable, null);
            }
        }
        // -------------------------------------------------------------------
        // Actions
        // -------------------------------------------------------------------
        public void execute() throws Exception {
            // A cell that is still being edited has not reached the model yet, so its editor text
            // is written into column 3 by hand before the values are read.
            if (dataTable.isEditing()) {
                String value = ((JTextField)dataTable.getEditorComponent()).getText();
                dataModel.setValueAt(value, dataTable.getEditingRow(), 3);
            }

            // This is the model's own array, so the defaults filled in below also show in the
            // table.
            String[] data = dataModel.data;

            for (int i = 0 ; i < data.length ; i ++) {
                // An empty input value defaults to "0" for a type 'N' item and to "" otherwise;
                // entries that are not input stay null.
                if (info.getData(i).in && data[i] == null) {
                    data[i] = (info.getData(i).type == 'N') ? "0" : "";
                }
            }

            // Runs the named service over the shared connection with every value, input and output
            // rows alike.
            String[][] results = frame.services.service(info.name, data);

            if (resultsModel != null) {
                // The returned rows replace the results table contents, and the row count then
                // follows results.length.
                resultsModel.results = results;
                resultsModel.fireTableDataChanged();
            }
            // Refreshes the data table so the defaults filled in above appear.
            dataModel.fireTableDataChanged();
        }

    }

    /**
     * Table model for a service's data items: one row per item, showing name, type spec, I/O
     * direction and value; only the value of an input item can be edited.
     */
    static class DataModel extends AbstractTableModel {
        ServiceInfo info;
        /**
         * One value per data item, index-matched to info.getData; each stays null until it is
         * edited or given a default by execute.
         */
        final String[] data;
        private final AppFrame frame;

        public DataModel(AppFrame frame, ServiceInfo si) {
            this.frame = frame;
            info = si;
            data = new String[info.data.size()];
        }

        // -----------------------------------------------------------------------------
        // Query values
        // -----------------------------------------------------------------------------
        public int getRowCount() {
            return data.length;
        }

        public int getColumnCount() {
            return 4;
        }

        // -----------------------------------------------------------------------------
        // Editing
        // -----------------------------------------------------------------------------
        public Class getColumnClass(int columnIndex) {
            // Every column reports String.
            return String.class;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
            case 0:
                return info.getData(rowIndex).name;
            case 1:
                return spec(info.getData(rowIndex));
            case 2:
                return io(info.getData(rowIndex));
            case 3:
                return data[rowIndex];
            default:
                return null;
            }
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (isCellEditable(rowIndex, columnIndex)) {
                // Writes to read-only cells are dropped, so output items keep whatever value they
                // already had.
                data[rowIndex] = (String) aValue;
            }
        }

        // -----------------------------------------------------------------------------
        // Presentation
        // -----------------------------------------------------------------------------
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return "Property Name";
            case 1:
                return "Type";
            case 2:
                return "I/O";
            case 3:
                return "Value";
            default:
                return "";
            }

        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the value column of an input item is editable, and this check also gates
            // setValueAt.
            return (columnIndex == 3) && info.getData(rowIndex).in;
        }

        String spec(ServiceInfo.Item item) {
            // E.g. type N, len 9, dec 2 gives "N 9.2"; with dec 0 the decimal part is left off,
            // giving "N 9".
            return "" + item.type + " " + item.len + ((item.dec > 0) ? ("." + item.dec) : "");
        }

        String io(ServiceInfo.Item item) {
            // An item that is both in and out shows "inout"; an item that is neither shows an
            // empty string.
            return "" + (item.in ? "in" : "") + (item.out ? "out" : "");
        }

    }

    /**
     * Table model over the rows returned by a service call, with one column per result item, named
     * after that item.
     */
    static class ResultsModel extends AbstractTableModel {
        ServiceInfo info;
        String[][] results;
        private final AppFrame frame;

        public ResultsModel(AppFrame frame, ServiceInfo si) {
            this.frame = frame;
            info = si;
            // Starts as one empty row, so the table shows its headers and a blank line before the
            // first execute.
            results = new String[1][info.results.size()];
        }

        // -----------------------------------------------------------------------------
        // Query values
        // -----------------------------------------------------------------------------
        public int getRowCount() {
            return results.length;
        }

        public int getColumnCount() {
            return info.results.size();
        }

        // -----------------------------------------------------------------------------
        // Editing
        // -----------------------------------------------------------------------------
        public Class getColumnClass(int columnIndex) {
            return String.class;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // Each returned row must have at least as many entries as there are result columns.
            return results[rowIndex][columnIndex];
        }

        // -----------------------------------------------------------------------------
        // Presentation
        // -----------------------------------------------------------------------------
        public String getColumnName(int columnIndex) {
            return info.getResult(columnIndex).name;
        }

    }

}
