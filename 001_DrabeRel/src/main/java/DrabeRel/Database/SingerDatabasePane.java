/*
 * A Swing panel that lists the singer accounts returned by dbm.sdb in a 29-column table that can
 * be searched and sorted, with add, edit and delete actions through a popup menu and double-click.
 * The table model is static, so every instance shares the same rows, and the static initialized
 * flag ensures its columns are added only once. updateDatabaseUserList refills the model only
 * while the static needUpdate flag is set. Column 28 holds the singer hash, which is the key used
 * both to fetch entries with getUserByHash and to find rows in updateModelRow and removeModelRow.
 * Column widths and order are restored by loadPreferences at the end of the constructor and
 * written back by closeDown.
 */
package DrabeRel.Database;

import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;
import DrabeRel.Utils.SkinnedOptionPane;
import DrabeRel.Utils.TableColorCellRenderer;
import DrabeRel.Utils.TableColumnPreferences;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class SingerDatabasePane extends JPanel {

    /**
     * Can be swapped later through registerDatabaseManager. Every account lookup, delete and
     * reload goes through its sdb field.
     */
    DatabaseManager dbm = null;
    JPanel panel = this;
    
    JMenuItem popDeleteUser, popEditUser;
    public JMenuItem popAddUser;
    
    /**
     * Static, so one flag covers all instances. updateDatabaseUserList clears it after every call,
     * so another reload happens only once something sets it back to true.
     */
    public static boolean needUpdate = true;
    boolean selectMode;
    /**
     * Shared by all instances, with its columns added once. isCellEditable always returns false,
     * so cells cannot be edited in place; changes go through UserEditorDialog and come back
     * through updateModelRow or a reload.
     */
    private static DefaultTableModel model = new DefaultTableModel() {

        @Override
        public boolean isCellEditable(int rowIndex, int mColIndex) {
            return false;
        }
    };
    /**
     * Each instance has its own sorter over the shared model. The numeric comparators and the
     * search row filter are both set on this sorter.
     */
    TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
    /**
     * Stretches the table to fill the viewport when its rows are shorter than the view. For
     * example, a preferred height of 200 in a 500-pixel viewport returns true, so the blank area
     * below the last row still belongs to the table, and a click there reaches its mouse listeners
     * with rowAtPoint returning -1.
     */
    private JTable table = new JTable(model) {
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return getPreferredSize().height < getParent().getHeight();
        }
    };
   
    /**
     * Static guard that ensures the shared model receives its 29 columns only once, whichever
     * instance is built first.
     */
    public static boolean initialized = false;
    /**
     * Static and volatile. It is set when a double-click opens the editor and makes further
     * double-clicks return early. It is cleared by the next single press on the table.
     */
    private static volatile boolean editOpen = false;
   

    JTextField jtfSearch = new JTextField();
    JLabel searchLabel = new JLabel("Search: ");
    JPanel searchPanel = new JPanel(new MigLayout("", "[pref!][grow,fill]"));

    /**
     * The last pointer position, written by both mouse listeners and read straight away to find
     * the row and column under the click.
     */
    Point mousePoint;
    private RotationEngine re;
    private javax.swing.JFrame parentFrame;

    Color backgroundColor = SkinTheme.get().panelBg;
    Color foregroundColor = SkinTheme.get().textPrimary;
    String response;

    /**
     * Stays null until loadPreferences runs, which is why savePreferences checks it first.
     */
    private TableColumnPreferences colPrefs;

    
    public SingerDatabasePane(DatabaseManager dbm, boolean selectMode, RotationEngine re) {
    	this.re = re;
        this.dbm = dbm;
        panel.setBorder(new TitledBorder(new LineBorder(Color.orange, 1, false), "Singer Dataase", TitledBorder.CENTER, TitledBorder.ABOVE_TOP, this.getFont(), Color.red));
        panel.setLayout(new MigLayout("fill"));

        // Created before the menu items exist. showPopup checks all three items for null, so in
        // select mode no popup appears at all.
        MouseListener popupListener = new PopupListener();
        // Every insert, remove or attribute change in the search field rebuilds the row filter
        // from the current words.
        jtfSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                newFilter(getWords());
                System.out.println("Document event changedUpdate");
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                newFilter(getWords());
                System.out.println("Document event insertUpdate");
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                newFilter(getWords());
                System.out.println("Document event removeUpdate");
            }
        });

        table.setOpaque(true);
        table.setBackground(backgroundColor);
        table.setForeground(foregroundColor);
        table.setGridColor(SkinTheme.get().panelBorder);
        table.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
        table.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
        table.getTableHeader().setForeground(SkinTheme.get().textPrimary);
        table.getTableHeader().setBorder(new LineBorder(SkinTheme.get().panelBorder, 1));
        table.setSelectionBackground(SkinTheme.get().rowActiveBg);
        table.setSelectionForeground(SkinTheme.get().textActive);
        table.setDefaultRenderer(Object.class, new TableColorCellRenderer());
        // With auto-resize off, columns keep their own widths, and the horizontal scroll bar that
        // is always shown lets wide rows scroll.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.addMouseListener(popupListener);
        // Replaces the sorter that setAutoCreateRowSorter installed, so the comparators and search
        // filter set on the sorter field are the ones the table actually uses.
        table.setRowSorter(sorter);

        // The index comments match the numeric column references used elsewhere: 2 is the karaoke
        // name shown in the delete prompt, and 28 is the hash used for every lookup.
        if (!initialized) {
            //0
            model.addColumn("DBID");
            //1
            model.addColumn("Status");
            //2
            model.addColumn("Karaoke Name");
            //3
            model.addColumn("First Name");
            //4
            model.addColumn("Last Name");
            //5
            model.addColumn("ID Card #");
            //6
            model.addColumn("Email");
            //7
            model.addColumn("Cell #");
            //8
            model.addColumn("Pin Code");
            //9
            model.addColumn("$ Balance");
            //10
            model.addColumn("Song Queue $ To Date");
            //11
            model.addColumn("Song Purchas $ To Date");
            //12
            model.addColumn("Bribe $ To Date");
            //13
            model.addColumn("Bribe $ This Session");
            //14
            model.addColumn("Card Init Date");
            //15
            model.addColumn("Last Card Scan Date");
            //16
            model.addColumn("Last Song Queued Date");
            //17
            model.addColumn("User Name Changed Date");
            //18
            model.addColumn("Last Song 1");
            //19
            model.addColumn("Last Song 2");
            //20
            model.addColumn("Last Song 3");
            //21
            model.addColumn("Last Song 4");
            //22
            model.addColumn("Last Song 5");
            //23
            model.addColumn("Favorite Song 1");
            //24
            model.addColumn("Favorite Song 2");
            //25
            model.addColumn("Favorite Song 3");
            //26
            model.addColumn("Favorite Song 4");
            //27
            model.addColumn("Favorite Song 5");
            //28
            model.addColumn("SingerHash");
            initialized = true;
        }
        

        // OrdenaUtil compares by parsed number rather than by text, so "9.00" sorts before
        // "10.50". Columns without a comparator here use the sorter's default text ordering.
        sorter.setComparator(0, new OrdenaUtil());
        sorter.setComparator(9, new OrdenaUtil());
        sorter.setComparator(10, new OrdenaUtil());
        sorter.setComparator(11, new OrdenaUtil());
        sorter.setComparator(12, new OrdenaUtil());

        // In select mode the three items stay null, so neither popup can be shown. showPopAddUser
        // builds its own PopAddUser and still works.
        if (!selectMode) {
            popDeleteUser = new JMenuItem("Delete Singer Account");
            popDeleteUser.addActionListener(new PopDeleteUser());

            popEditUser = new JMenuItem("Edit Singer Account");
            popEditUser.addActionListener(new PopEditUser());

            popAddUser = new JMenuItem("Add New Singer Account");
            popAddUser.addActionListener(new PopAddUser());
        }

        panel.setBackground(backgroundColor);
        panel.setForeground(foregroundColor);
       
        JScrollPane sp = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        sp.getViewport().setBackground(table.getBackground());
        // The color is passed as a lambda, so it is looked up from SkinTheme.get() each time the
        // scroll bar UI calls it rather than being fixed at construction.
        sp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().panelBorder));
        sp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().panelBorder));
        sp.setBackground(backgroundColor);
        searchLabel.setForeground(SkinTheme.get().textActive);
        searchPanel.setBackground(SkinTheme.get().panelBgDark);
        searchPanel.add(searchLabel);
        searchPanel.add(jtfSearch, "growx");

        panel.add(searchPanel, "dock north, growx");
        panel.add(sp, "grow");

        // A second listener next to the popup one. It handles double-click editing, resets the
        // edit guard, and prints the clicked cell value.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Any single press clears editOpen, so once the editor has been dismissed the next
                // click on the table turns double-click editing back on.
                if (e.getClickCount() == 1) {
                    if (editOpen) {
                        editOpen = false;
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                mousePoint = e.getPoint();

                // Only a left-button double-click opens the editor. It is ignored while editOpen
                // is set, or when the pointer is below the last row (rowAtPoint returns -1).
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    if (editOpen) {
                        return;
                    }
                    if (table.rowAtPoint(mousePoint) < 0) {
                        return;
                    }
                    // Sorting and filtering change the view order, so the view row is converted to
                    // a model row before column 28 is read from the model.
                    int selectedRow = table.convertRowIndexToModel(table.rowAtPoint(mousePoint));
                    SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(table.getModel().getValueAt(selectedRow, 28).toString());
                    if (sdbe == null) {
                        return;
                    }
                    editOpen = true;

                    int viewRow = table.rowAtPoint(mousePoint);
                    java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(table);
                    // Drops the parent window's always-on-top state so the editor dialog can
                    // appear above it. The state is restored only if it was set, after the
                    // UserEditorDialog constructor returns.
                    boolean wasAOT = false;
                    if (parentWindow != null) {
                        wasAOT = parentWindow.isAlwaysOnTop();
                        parentWindow.setAlwaysOnTop(false);
                    }
                    new UserEditorDialog(parentWindow, sdbe, dbm, "Edit Existing User", false, true, re);
                    if (parentWindow != null && wasAOT) {
                        parentWindow.setAlwaysOnTop(true);
                    }

                    model.fireTableRowsUpdated(viewRow, viewRow);
                    return;
                }

                // Right-clicks and multi-clicks stop here. A single left or middle click on a row
                // prints the value of the cell under the pointer, read through view coordinates.
                if (e.getButton() == MouseEvent.BUTTON3 || e.getClickCount() != 1) {
                    return;
                }
                if (table.rowAtPoint(mousePoint) >= 0) {
                    int row = table.rowAtPoint(mousePoint);
                    int col = table.columnAtPoint(mousePoint);
                    String value = String.valueOf(table.getValueAt(row, col));
                    System.out.println(value);
                }
            }

        });

       panel.setVisible(true);
		setVisible(true);

        loadPreferences();

    }

	/**
	 * Clears the model and rebuilds it from getUserList, one row per entry, in the column order
	 * set up in the constructor. Amounts go through getDollarsCents and the four dates through
	 * getDateTimeString, so every date field of every entry must be non-null. needUpdate is
	 * cleared on every call, whether or not a reload happened.
	 */
	public void updateDatabaseUserList() {
		
		
        if (needUpdate) {
            System.out.println("Updating User List Pane");
            ArrayList<SingerDatabaseEntry> userList = dbm.sdb.getUserList();

            // Emptying the model first makes a reload replace the rows instead of appending
            // duplicates.
            model.setRowCount(0);
            for (int i = 0; i < userList.size(); i++) {
                model.addRow(new Object[]{
                    userList.get(i).dbID,
                   userList.get(i).status,
                    userList.get(i).karaokeName, 
                    userList.get(i).realFirstName,
                    userList.get(i).realLastName,
                    userList.get(i).idCard,
                    userList.get(i).email,
                    userList.get(i).cellNumber,
                    userList.get(i).pincode,
                    
                    getDollarsCents(userList.get(i).creditBalance),
                    getDollarsCents(userList.get(i).songCreditsToDate),
                    getDollarsCents(userList.get(i).songPurchaseCreditsToDate),
                    getDollarsCents(userList.get(i).bribeCreditsToDate),
                    getDollarsCents(userList.get(i).bribeCreditsThisSession),
                    
                    getDateTimeString(userList.get(i).initDate),
                    getDateTimeString(userList.get(i).lastCardScanDate),
                    getDateTimeString(userList.get(i).lastSongQueuedDate),
                    getDateTimeString(userList.get(i).usernameChangedDate),
                    
                    userList.get(i).lastSong1,
                    userList.get(i).lastSong2,
                    userList.get(i).lastSong3,
                    userList.get(i).lastSong4,
                    userList.get(i).lastSong5,
                    
                    userList.get(i).favoriteSong1,
                    userList.get(i).favoriteSong2,
                    userList.get(i).favoriteSong3,
                    userList.get(i).favoriteSong4,
                    userList.get(i).favoriteSong5,
                    
                    
                    userList.get(i).singerHash
                    
                });
            }
            
        }
        needUpdate = false;
    }

    /**
     * Runs the same add-account flow as the popup item, by calling a fresh PopAddUser directly
     * with a synthetic event.
     */
    public void showPopAddUser() {
        PopAddUser pau = new PopAddUser();
        pau.actionPerformed(new ActionEvent(SingerDatabasePane.this, 1, "event"));
    }

  
    

    /**
     * Checks for the popup on both press and release, because Swing reports isPopupTrigger on
     * press on some platforms and on release on others.
     */
    class PopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger() && popDeleteUser != null && popEditUser != null && popAddUser != null) {
                mousePoint = e.getPoint();
                if (table.rowAtPoint(mousePoint) >= 0) {
                	// Selects the row under the pointer before the menu opens. The delete and edit
                	// actions read getSelectedRow, so they act on the row that was right-clicked.
                	table.setRowSelectionInterval(table.rowAtPoint(mousePoint), table.rowAtPoint(mousePoint));
                    JPopupMenu pop = new JPopupMenu();
                    pop.add(popDeleteUser);
                    pop.add(popEditUser);
                    pop.add(popAddUser);
                    pop.show(e.getComponent(), e.getX(), e.getY());
                    return;
                }
               // A popup trigger below the last row offers only the add action, since there is no
               // account to delete or edit.
               System.out.println("Clicked on empty row, add new user??");
                JPopupMenu pop = new JPopupMenu();
                pop.add(popAddUser);
                pop.show(e.getComponent(), e.getX(), e.getY());
                
            }
        }
    }

    /**
     * Asks for confirmation, naming the account by its karaoke name from column 2, then deletes it
     * by the hash in column 28. The row leaves the model only when deleteExistingUser returns
     * true, so a failed delete leaves the table as it was.
     */
    class PopDeleteUser implements ActionListener {

        boolean confirmDelete = false;

        @Override
        public void actionPerformed(ActionEvent e) {
            // Needs a selected row; showPopup makes sure one is selected before the menu can be
            // opened.
            int selectedRow = table.convertRowIndexToModel(table.getSelectedRow());

            confirmDelete = SkinnedOptionPane.showConfirmDialog(javax.swing.SwingUtilities.getWindowAncestor(table), "Really Delete '" + table.getModel().getValueAt(selectedRow, 2).toString() + "'?\nNote: This CANNOT be undone!", "Delete User Account") == JOptionPane.YES_OPTION;
            if (confirmDelete) {
                if (dbm.sdb.deleteExistingUser(table.getModel().getValueAt(selectedRow, 28).toString())) {
                    model.removeRow(selectedRow);
                }
            }
        }
    }

    /**
     * Opens the editor for the selected account, using the same always-on-top handling as
     * double-click. Afterwards it fires an update for the selected row index.
     */
    class PopEditUser implements ActionListener {

    	

        @Override
        public void actionPerformed(ActionEvent e) {
            System.out.println("[SDB-POPUP] PopEditUser.actionPerformed fired");
            int selectedRow = table.convertRowIndexToModel(table.getSelectedRow());
            SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(table.getModel().getValueAt(selectedRow, 28).toString());
            if (sdbe != null) {
                System.out.println("[SDB-POPUP] Opening dialog for: " + sdbe.karaokeName);
                java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(table);
                boolean wasAOT = false;
                if (parentWindow != null) {
                    wasAOT = parentWindow.isAlwaysOnTop();
                    parentWindow.setAlwaysOnTop(false);
                }
                new UserEditorDialog(parentWindow, sdbe, dbm, "Edit Existing User", false, true, re);
                if (parentWindow != null && wasAOT) {
                    parentWindow.setAlwaysOnTop(true);
                }
            }
            model.fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
        }
    }

    /**
     * Asks for a karaoke name in a loop until the name is non-empty and getUserByName finds no
     * account with it. It then opens UserEditorDialog on a new SingerDatabaseEntry built from that
     * name. Cancelling or closing the prompt leaves without creating anything.
     */
    class PopAddUser implements ActionListener {

        boolean inputIsValid;

        @Override
        public void actionPerformed(ActionEvent e) {

            // Created once, outside the loop, so the typed name is kept when the prompt is shown
            // again after a validation error.
            JTextField karaokeNameTextField = new JTextField();

            karaokeNameTextField.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override
                public void keyReleased(java.awt.event.KeyEvent evt) {
                    karaokeNameTextFieldKeyReleased(evt);
                }
            });

            do {
                // Reset at the start of every pass, so only a failure in this pass can force
                // another prompt.
                inputIsValid = true;
                Object[] msg = {"You must enter a unique Karaoke Singer Name\nto create a new account.\n", null, "Karaoke Name", karaokeNameTextField};

                JOptionPane op = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null);

                Window sdbParent = SwingUtilities.getWindowAncestor(SingerDatabasePane.this);

                JDialog dialog = op.createDialog(sdbParent, "Add New User");

                // give the name field focus shortly after the dialog becomes active
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowActivated(WindowEvent ev) {
                        // Non-repeating, so focus is requested once each time the dialog is
                        // activated, including when it regains focus from another window.
                        Timer timer = new Timer(50, ae -> karaokeNameTextField.requestFocus(true));
                        timer.setRepeats(false);
                        timer.start();
                    }
                });

                dialog.setVisible(true);

                // op.getValue returns the pressed button as an Integer, or null when the dialog is
                // closed from its frame. Unboxing null throws, the exception is caught, and result
                // stays -1, which counts as a cancel.
                int result = -1;
                try {
                    result = (Integer) op.getValue();
                } catch (Exception ex) {
                    System.err.println("[WARN] Caught " + ex.getMessage());
                }

                // 0 is JOptionPane.OK_OPTION. Cancel (2) and a closed window (-1) both return
                // without creating an account.
                if (result != 0) {
                    System.out.println("Canceled");
                    return;
                }
                System.out.println("Clicked ok");
                // Only an empty name is rejected here. A single space has length 1 and passes this
                // check.
                if (karaokeNameTextField.getText().length() < 1) {
                    SkinnedOptionPane.showMessageDialog(sdbParent, "Invalid input - User Name Too Short", "Validation Error");
                    inputIsValid = false;
                }

                if (inputIsValid) {
                    // A non-null result means the name already belongs to an account, so the user
                    // is prompted again.
                    SingerDatabaseEntry sdbe = dbm.sdb.getUserByName(karaokeNameTextField.getText());
                    
                    if (sdbe != null) {
                    	SkinnedOptionPane.showMessageDialog(sdbParent, "Invalid input - Karaoke name is already in use!", "Validation Error");
                        inputIsValid = false;

                    }
                }

            } while (!inputIsValid);
            SingerDatabaseEntry sdbe = new SingerDatabaseEntry(karaokeNameTextField.getText());
            java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(table);
            new UserEditorDialog(parentWindow, sdbe, dbm, "Add New User", true, false, null);
        }

        private void karaokeNameTextFieldKeyReleased(java.awt.event.KeyEvent evt) {

        }

        private void updateInvalid() {

        }
    }

    /**
     * Builds one case-insensitive regex filter per word over columns 0 to 3 (DBID, Status, Karaoke
     * Name, First Name) and ANDs them together. For "ann 12", a row is shown only if some of those
     * columns contains "ann" and some contains "12". Empty text splits to a single empty word,
     * which matches every row, so every row is shown.
     */
    private void newFilter(String[] words) {
        List<RowFilter<Object, Object>> filters = new ArrayList<>(words.length);
        try {
    
            for (int i = 0; i < words.length; i++) {
                filters.add(RowFilter.regexFilter("(?i)" + words[i], 0, 1, 2, 3));
            }
        } catch (PatternSyntaxException e) {
            System.out.println("rowFilterPattern Exception! " + e);
            return;
        }
        RowFilter<DefaultTableModel, Object> rf = RowFilter.andFilter(filters);
        // The worker thread only hands setRowFilter back to the event dispatch thread, so the
        // filter itself is always applied on the Swing thread.
        Runnable runnable  = () -> SwingUtilities.invokeLater(() ->sorter.setRowFilter(rf));
        new Thread(runnable, "SingerDB-SearchFilter").start();
        

    }

    private String[] getWords() {
        String s = jtfSearch.getText();
        // Splitting on single spaces turns repeated spaces into empty words. Those match every
        // row, so they do not narrow the result.
        String words[] = s.split(" ");
        return words;
    }

    /**
     * Formats a second count as minutes and zero-padded seconds. For example, 125 gives min 2 and
     * sec 5, which formats as "2:05".
     */
    private String secsToMinSecs(int seconds) {
        int min = (int) Math.floor(seconds / 60);
        int sec = seconds % 60;
        String minSt = Integer.toString(min);
        String secSt;
        if (sec < 10) {
            secSt = "0" + Integer.toString(sec);
        } else {
            secSt = Integer.toString(sec);
        }
        return minSt + ":" + secSt;
    }

    /**
     * Scans the model for the first row whose column 28 equals sdbe.singerHash and rewrites that
     * row through the row-index overload. Nothing happens if no row matches.
     */
    public void updateModelRow(SingerDatabaseEntry sdbe, String singerHash) {
        // find the model row holding the entry's hash; if no match just return
        int row = -1;
        boolean rowFound = false;
        for (int i = 0; i <= model.getRowCount() - 1; i++) {
            //get the hash value in the model row
            if (model.getValueAt(i, 28).toString().equals(sdbe.singerHash)) {
                row = i;
                rowFound = true;
                break;
            }
        }
        if (rowFound) {
            updateModelRow(sdbe, row);
        }

    }

    /**
     * Removes the first model row whose column 28 equals the given hash. If no row matches, the
     * model is left unchanged.
     */
    public void removeModelRow(String singerHash) {
        int row = -1;
        boolean rowFound = false;
        for (int i = 0; i <= model.getRowCount() - 1; i++) {
            //get the hash value in the model row
            if (model.getValueAt(i, 28).toString().equals(singerHash)) {
                row = i;
                rowFound = true;
                break;
            }
        }
        if (rowFound) {
            model.removeRow(row);
        }
    }

    /**
     * The row is a model index, not a view index. Writes all 29 cells in the same order and
     * formats as addModelRow and updateDatabaseUserList, so a column change must be made in all
     * three places.
     */
    public void updateModelRow(SingerDatabaseEntry sdbe, int row) {
    
        model.setValueAt(sdbe.dbID, row, 0);
        model.setValueAt(sdbe.status, row, 1);
        model.setValueAt(sdbe.karaokeName, row, 2);
        model.setValueAt(sdbe.realFirstName, row, 3);
        model.setValueAt(sdbe.realLastName, row, 4);
        
        model.setValueAt(sdbe.idCard, row, 5);
        model.setValueAt(sdbe.email, row, 6);
        model.setValueAt(sdbe.cellNumber, row, 7);
        model.setValueAt(sdbe.pincode, row, 8);
        model.setValueAt(getDollarsCents(sdbe.creditBalance), row, 9);
        model.setValueAt(getDollarsCents(sdbe.songCreditsToDate), row, 10);        
        model.setValueAt(getDollarsCents(sdbe.songPurchaseCreditsToDate), row, 11);
        model.setValueAt(getDollarsCents(sdbe.bribeCreditsToDate), row, 12);
        model.setValueAt(getDollarsCents(sdbe.bribeCreditsThisSession), row, 13);
        
        model.setValueAt(getDateTimeString(sdbe.initDate), row, 14);
        model.setValueAt(getDateTimeString(sdbe.lastCardScanDate), row, 15);
        model.setValueAt(getDateTimeString(sdbe.lastSongQueuedDate), row, 16);
        model.setValueAt(getDateTimeString(sdbe.usernameChangedDate), row, 17);
        
        model.setValueAt(sdbe.lastSong1, row, 18);
        model.setValueAt(sdbe.lastSong2, row, 19);
        model.setValueAt(sdbe.lastSong3, row, 20);
        model.setValueAt(sdbe.lastSong4, row, 21);
        model.setValueAt(sdbe.lastSong5, row, 22);
        
        model.setValueAt(sdbe.favoriteSong1, row, 23);
        model.setValueAt(sdbe.favoriteSong2, row, 24);
        model.setValueAt(sdbe.favoriteSong3, row, 25);
        model.setValueAt(sdbe.favoriteSong4, row, 26);
        model.setValueAt(sdbe.favoriteSong5, row, 27);
        
        model.setValueAt(sdbe.singerHash, row, 28);
        // Each setValueAt already sends a cell update. This sends one more event covering the
        // whole row.
        model.fireTableRowsUpdated(row, row);
  
    }
    
    /**
     * Appends one row in the column layout above. The sorter and filter decide where it appears
     * and whether it is visible. needUpdate is not changed.
     */
    public void addModelRow(SingerDatabaseEntry s) {
        model.addRow(new Object[]{
        		
        		s.dbID,
                s.status,
                s.karaokeName,
                s.realFirstName,
                s.realLastName,
                
                s.idCard,
                s.email,
                s.cellNumber,
                s.pincode,
                getDollarsCents(s.creditBalance),
                getDollarsCents(s.songCreditsToDate),
                getDollarsCents(s.songPurchaseCreditsToDate),
                getDollarsCents(s.bribeCreditsToDate),
                getDollarsCents(s.bribeCreditsThisSession),
                getDateTimeString(s.initDate),
                getDateTimeString(s.lastCardScanDate),
                getDateTimeString(s.lastSongQueuedDate),
                getDateTimeString(s.usernameChangedDate),
                s.lastSong1,
                s.lastSong2,
                s.lastSong3,
                s.lastSong4,
                s.lastSong5,
                s.favoriteSong1,
                s.favoriteSong2,
                s.favoriteSong3,
                s.favoriteSong4,
                s.favoriteSong5,
                s.singerHash
        });

    }
    
    private void loadPreferences() {
        // The key "SingerDatabasePane" identifies this table's saved column layout.
        colPrefs = TableColumnPreferences.install(table, "SingerDatabasePane");
    }

    private void savePreferences() {
        if (colPrefs != null) {
            colPrefs.save();
        }
    }
    
    /**
     * hh is the 12-hour clock field, so a time of 14:05:09 formats as 02:05:09. A null Calendar
     * throws on getTime.
     */
    private String getDateTimeString(Calendar c) {
    	DateFormat df = new java.text.SimpleDateFormat("MM-dd-yyyy hh:mm:ss"); 
    	return df.format(c.getTime());
    }
    
    /**
     * Converts a whole number of cents into a dollars-and-cents string. For example, 1234 gives 12
     * and 34, which formats as "12.34", and 5 formats as "0.05". For a negative value such as
     * -250, dollars keeps the sign (-2), cents is made positive (50), and the result is "-2.50".
     */
    private String getDollarsCents(int credit) {
	    String dollarCents = "0.00";
	    int dollars = credit / 100;
	    int cents = credit % 100;
	    if (cents <= -1) {
	    	cents = cents * -1;
	    }
	    dollarCents = dollars + "." + (cents < 10 ? "0" : "") + cents;
	    return dollarCents;
	}
    
    /**
     * Get currently highlighted/selected singer 
     */
    public SingerDatabaseEntry getSelectedSinger() {
    	// Needs a selected row. The view row is converted to a model row, and the account is then
    	// fetched by its hash from column 28.
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 28).toString());
    	return sdbe;
    }
    
    
    /**
     * Writes the current column layout through the preferences object installed in the
     * constructor.
     */
    public void closeDown() {
        savePreferences();
    }

    /**
     * Only swaps the manager. The table is reloaded from it on the next updateDatabaseUserList
     * call, and only while needUpdate is true.
     */
    public void registerDatabaseManager(DatabaseManager dbm) {
        this.dbm = dbm;
    }

    /**
     * Orders cells by their numeric value. Both cells' toString values are parsed as doubles, so
     * comparing "10.50" with "9.00" compares 10.5 with 9.0 and returns 1. A cell that does not
     * parse throws NumberFormatException during sorting.
     */
    public class OrdenaUtil implements Comparator {

        @Override
        public int compare(Object este, Object aquele) {

            int comparacao = 0;
            String cEste = este.toString();
            String cAquele = aquele.toString();
            // money columns hold "dollars.cents" strings, so parse as decimal
            double nEste = Double.parseDouble(cEste);
            double nAquele = Double.parseDouble(cAquele);

            if (nEste == nAquele) {
                comparacao = 0;
            } else if (nEste < nAquele) {
                comparacao = -1;
            } else {
                comparacao = 1;
            }

            return comparacao;

        }

    }

	/**
	 * Returns 0 when the text cannot be parsed. For example, both "12a" and null give 0, because
	 * Integer.parseInt throws for each.
	 */
	private int safeParseInt(String userItem) {
        int i = 0;
        try {
            i = Integer.parseInt(userItem);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

}
