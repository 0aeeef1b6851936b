package DrabeRel.Playlist;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.NetworkConfigPane;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Idle.PlaybackActivity;
import DrabeRel.Idle.StagingActivity;
import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Tour.TourAnchors;
import DrabeRel.Utils.ColumnVisibilityManager;
import DrabeRel.Utils.PlaylistPaneTableColorCellRenderer;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;
import DrabeRel.Utils.SkinButton;
import DrabeRel.Utils.TableColumnPreferences;
import DrabeRel.Utils.TableRowStyle;
import DrabeRel.Utils.TransferHandlers.PlaylistEntryTransferable;

import ElnoRa.HTTP.HTTPServer;

import com.cyvatix.plugin.PlaylistEntryInfo;
import com.cyvatix.plugin.SongInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * The Playlist Panel
 */
public class PlaylistPane extends JPanel {
	/* Reference to the global PlaylistEngine */
	private PlaylistEngine pe = null;
	private RotationEngine re = null;
	private FilelistPane fp = null;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private int selectedRow;
	
	private boolean wasMouseDragged = false;
		
  /* Class Globals */
  JPanel f = this;
  JFrame parentFrame;
  
  // --- LED tab buttons ---
  JPanel playlistTabBtn;
  JPanel fillerTabBtn;
  JPanel historyTabBtn;
  // --- Card panel: displays the playlist, filler or history card ---
  CardLayout playlistCards;
  JPanel playlistCardPanel;

  // Store grid row components for dockable pane deadzone menus
  public JComponent gridRow1;
  public JComponent gridRow2;
  public JComponent gridRow3;
  public JComponent gridRow4;

  // Which view is showing: PLAYLIST, FILLER or HISTORY
  private enum ViewMode { PLAYLIST, FILLER, HISTORY }
  private ViewMode viewMode = ViewMode.PLAYLIST;

  JPopupMenu pop = new JPopupMenu();
	ListSelectionModel selectionModel;
	Point p;
  DataFlavor songDataFlavor;
  DataFlavor playlistEntryDataFlavor;
	
  
  
  
  
	public JTextField jtfSearch;

	/* Setup The Playlist Table */	
	DefaultTableModel playlistModel =  new DefaultTableModel() {
		@Override
		public boolean isCellEditable(int rowIndex, int mColIndex) {
			return false;
		}
	};
	/* Filler queue table model */
	DefaultTableModel fillerQueueModel = new DefaultTableModel() {
		@Override
		public boolean isCellEditable(int rowIndex, int mColIndex) {
			return false;
		}
	};
	JTable playlistTable = new JTable(playlistModel) {
		public boolean getScrollableTracksViewportHeight() {
			// Returning true while the rows are shorter than the viewport stretches the table over
			// the whole viewport. Clicks and drops below the last row then still reach the table,
			// with rowAtPoint() giving -1 there.
			return getPreferredSize().height < getParent().getHeight();
		}
	};
	
	private TableRowSorter<DefaultTableModel> playlistSorter = new TableRowSorter<DefaultTableModel>(playlistModel);
	private TableRowSorter<DefaultTableModel> fillerQueueSorter = new TableRowSorter<DefaultTableModel>(fillerQueueModel);

	/* Filler queue table */
	JTable fillerTable;
	private TableColumnPreferences colPrefs;
	/** Forward ref to the Playlist tab click handler, so callers can switch
	 *  the Playlist box back to the Playlist view. */
	private Runnable showPlaylistTab;

	/* **************************************************************************** */
	/** Constructor. Initializes everything in the PlaylistPane. 
	 * @param parentFrame */
	public PlaylistPane(JFrame parentFrame) {
		try {
			// The class parameter has to name the transferred class exactly. If the class cannot
			// be loaded, the flavor field stays null.
			songDataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=DrabeRel.Singer.Song");
            playlistEntryDataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=DrabeRel.Playlist.PlaylistEntry");
		} catch (ClassNotFoundException cnfe) {
			System.err.println("[WARN] Caught ClassNotFoundException: " + cnfe.getMessage());
		}
		this.parentFrame = parentFrame;
		// This is the playlist table's selection model. The popup uses it to select the
		// right-clicked row before building its menu.
		selectionModel = playlistTable.getSelectionModel();
		/* Right mouse button click on the pane (no action). */
		addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getButton()==3){
				}			
			}
		});
	  	
		// ---------------------------------------------------
		// PlaylistPanel Main Frame
		// ---------------------------------------------------
        f.setLayout(new MigLayout("fill, insets 0, gap 0"));
    f.setBackground(SkinTheme.get().panelBg);
    f.setForeground(SkinTheme.get().textPrimary);
    
    // The size given is the button's icon size. The tooltip set just below replaces the text given
    // here.
    SkinButton clearSearchButton = new SkinButton(SkinButton.Icon.X_BOX, 26, "Clear search");
    clearSearchButton.setBackground(SkinTheme.get().panelBg);
    clearSearchButton.setToolTipText("Configuration");
    clearSearchButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e){
	    	jtfSearch.setText("");
	    }
	});
    
    jtfSearch = new JTextField();
    jtfSearch.setForeground(SkinTheme.get().vfdOn);
    jtfSearch.setBackground(SkinTheme.get().panelBgDark);
    jtfSearch.setCaretColor(SkinTheme.get().vfdOn);
    // Every edit of the search text rebuilds the row filter. Typing, deleting and clearing all
    // give the same result.
    jtfSearch.getDocument().addDocumentListener(new DocumentListener() {
    	  public void changedUpdate(DocumentEvent e) {
    		  newFilter(getWords());
    		  System.out.println("Document event changedUpdate");
    	  }
    	  public void insertUpdate(DocumentEvent e) {
    		  newFilter(getWords());  
    		  System.out.println("Document event insertUpdate");
    	  }
    	  public void removeUpdate(DocumentEvent e) {
    		  newFilter(getWords());     
    		  System.out.println("Document event removeUpdate");
    	  }
    	});
    
    JLabel searchLabel = new JLabel("Search: ");
		// The label keeps its preferred width and the text field takes the remaining width.
		JPanel searchPanel = new JPanel(new MigLayout("insets 0 2 0 2", "[pref!][grow,fill]"));
		
		/* Setup Scrolling for the playlist menu */
	    JScrollPane sp = new JScrollPane(playlistTable,
	            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
	            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	    sp.setForeground(SkinTheme.get().textPrimary);
	    sp.setBackground(SkinTheme.get().panelBg);
	    sp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
	    sp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
	    sp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));

	    playlistTable.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
	    playlistTable.getTableHeader().setBackground(SkinTheme.get().panelBgDark);

	    // ── Filler queue table ──
	    fillerTable = new JTable(fillerQueueModel) {
	      public boolean getScrollableTracksViewportHeight() {
	        // Stretches the table to the viewport height when it has few rows, so a drop below the
	        // last row still lands on the table.
	        return getPreferredSize().height < getParent().getHeight();
	      }
	    };
	    fillerTable.setBackground(SkinTheme.get().panelBg);
	    fillerTable.setForeground(SkinTheme.get().vfdFillerOn);
	    fillerTable.setSelectionBackground(SkinTheme.get().rowActiveBg);
	    fillerTable.setSelectionForeground(SkinTheme.get().textActive);
	    fillerTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	    fillerTable.setAutoCreateRowSorter(false);
	    fillerTable.setShowGrid(false);
	    fillerTable.setGridColor(SkinTheme.get().panelBorder);
	    fillerTable.setShowHorizontalLines(true);
	    fillerTable.setRowHeight(22);
	    fillerTable.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
	    fillerTable.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
	    // The sorter is attached but its columns are made unsortable in updateFillerView(). View
	    // row and model row are then always the same index.
	    fillerTable.setRowSorter(fillerQueueSorter);
	    fillerTable.getColumnModel().setColumnMargin(2);
	    // Double-click plays the selected row
	    fillerTable.addMouseListener(new MouseAdapter() {
	      @Override
	      public void mouseClicked(MouseEvent e) {
	        if (e.getClickCount() == 2) {
	          // A click below the last row gives -1 and is ignored.
	          int row = fillerTable.rowAtPoint(e.getPoint());
	          if (row < 0) return;
	          int modelRow = fillerTable.convertRowIndexToModel(row);
	          if (Main.fillerPlaylist != null) {
	            // The queue is moved to the clicked model index first, then the player is started,
	            // so playback begins at that track.
	            Main.fillerPlaylist.playFromIndex(modelRow);
	          }
	          if (Main.fillerPlayer != null) {
	            Main.fillerPlayer.play();
	          }
	        }
	      }
	    });
	    // Ctrl+A / DEL row selection
	    fillerTable.addKeyListener(new KeyAdapter() {
	      @Override
	      public void keyPressed(KeyEvent e) {
	        if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A) {
	          fillerTable.selectAll();
	        } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
	          // DEL removes every selected row, the same as the popup's Remove item.
	          removeSelectedFillerRows();
	        }
	      }
	    });
	    fillerTable.setFocusable(true);

	    // Right-click popup on the Filler queue: Remove
	    final JPopupMenu fillerQueuePopup = new JPopupMenu();
	    JMenuItem miRemove = new JMenuItem("Remove");
	    miRemove.addActionListener(ae -> removeSelectedFillerRows());
	    fillerQueuePopup.add(miRemove);
	    fillerQueuePopup.addSeparator();
	    fillerQueuePopup.add(TableRowStyle.buildToggleMenuItem());
	    fillerTable.addMouseListener(new MouseAdapter() {
	      @Override public void mousePressed(MouseEvent e)  { maybeShow(e); }
	      @Override public void mouseReleased(MouseEvent e) { maybeShow(e); }
	      private void maybeShow(MouseEvent e) {
	        if (!e.isPopupTrigger()) return;
	        int viewRow = fillerTable.rowAtPoint(e.getPoint());
	        // Right-clicking an unselected row makes it the only selection, so Remove acts on the
	        // row under the pointer. Right-clicking inside an existing multi-row selection keeps
	        // that selection.
	        if (viewRow >= 0 && !fillerTable.isRowSelected(viewRow)) {
	          fillerTable.setRowSelectionInterval(viewRow, viewRow);
	        }
	        fillerQueuePopup.show(fillerTable, e.getX(), e.getY());
	      }
	    });

	    // Drag-to-reorder the upcoming queue (not the row you're playing)
	    fillerTable.setDragEnabled(true);
	    fillerTable.setDropMode(DropMode.INSERT_ROWS);
	    fillerTable.setTransferHandler(new TransferHandler() {
	      // The payload is the dragged row's model index boxed as an Integer. It is only
	      // understood by this table's own handler.
	      static final DataFlavor ROW_FLAVOR = new DataFlavor(Integer.class, "Filler Row Index");
	      private int dragRow = -1;

	      // Convert a (possibly sorted) view row to the underlying model index
	      private int toFillerModelRow(int viewRow) {
	        // Maps a drop row to a model index. Negative values pass through unchanged. A row past
	        // the end maps to the model size, meaning append. Example: with 5 rows, a drop at view
	        // row 5 gives 5.
	        if (viewRow < 0) return viewRow;
	        if (viewRow >= fillerTable.getRowCount()) return fillerQueueModel.getRowCount();
	        return fillerTable.convertRowIndexToModel(viewRow);
	      }

	      @Override public int getSourceActions(JComponent c) { return MOVE; }

	      @Override
	      protected Transferable createTransferable(JComponent c) {
	        JTable t = (JTable) c;
	        // Only the lead selected row is dragged, even when several rows are selected.
	        dragRow = t.getSelectedRow();
	        if (dragRow < 0) return null;
	        dragRow = t.convertRowIndexToModel(dragRow);
	        final int r = dragRow;
	        return new Transferable() {
	          public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{ROW_FLAVOR}; }
	          public boolean isDataFlavorSupported(DataFlavor f) { return ROW_FLAVOR.equals(f); }
	          public Object getTransferData(DataFlavor f) { return r; }
	        };
	      }

	      @Override
	      public boolean canImport(TransferSupport support) {
	        if (!support.isDrop() || !support.isDataFlavorSupported(ROW_FLAVOR)
	            || Main.fillerPlaylist == null) return false;
	        // Disallow dropping onto/above the row currently playing
	        if (Main.fillerPlaylist.isCurrentStarted()) {
	          JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
	          // While the current filler track has started, model row 0 is the track playing. A
	          // drop at index 0 or above it is refused so nothing is placed ahead of it.
	          if (dl != null && toFillerModelRow(dl.getRow()) <= 0) return false;
	        }
	        return true;
	      }

	      @Override
	      public boolean importData(TransferSupport support) {
	        if (!canImport(support)) return false;
	        try {
	          // from is the model index captured in createTransferable when the drag began.
	          int from = (Integer) support.getTransferable().getTransferData(ROW_FLAVOR);
	          JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
	          int to = toFillerModelRow(dl.getRow());
	          // For a downward drag the insert index is one past the final position.
	          if (from < to) to--;
	          int qSize = Main.fillerPlaylist.size();
	          // moveTo takes a final position, not an insert point, so any position past the end
	          // is clamped to the last slot.
	          if (to >= qSize) to = qSize - 1;
	          if (to < 0) to = 0;
	          // Dropping a row onto its own position changes nothing and reports no import.
	          if (from == to) return false;
	          Main.fillerPlaylist.moveTo(from, to);
	          // The new order is saved before the view is rebuilt, so the table shows the saved
	          // queue.
	          Main.fillerPlaylist.save();
	          updateFillerView();
	          final int selectRow = to;
	          // Selection is restored on a later event cycle, after updateFillerView() has cleared
	          // and refilled the rows. selectRow is a model index, and it can be used as a view
	          // row here only because this table is never sorted.
	          javax.swing.SwingUtilities.invokeLater(() -> {
	            if (selectRow >= 0 && selectRow < fillerTable.getRowCount()) {
	              fillerTable.setRowSelectionInterval(selectRow, selectRow);
	              fillerTable.scrollRectToVisible(fillerTable.getCellRect(selectRow, 0, true));
	            }
	          });
	          return true;
	        } catch (Exception ex) {
	          return false;
	        }
	      }

	      @Override
	      protected void exportDone(JComponent c, Transferable t, int action) { dragRow = -1; }
	    });
	    JScrollPane fillerSp = new JScrollPane(fillerTable,
	            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
	            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	    fillerSp.setForeground(SkinTheme.get().textPrimary);
	    fillerSp.setBackground(SkinTheme.get().panelBg);
	    fillerSp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
	    fillerSp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
	    fillerSp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));

	    searchLabel.setForeground(SkinTheme.get().textPrimary);
	    searchLabel.setBackground(SkinTheme.get().panelBg);
	    searchPanel.add(searchLabel);
	    searchPanel.add(jtfSearch, "growx");
	    searchPanel.add(clearSearchButton, "dock east");
	    searchPanel.setForeground(SkinTheme.get().textPrimary);
	    searchPanel.setBackground(SkinTheme.get().panelBg);

	    // ── Cards: Playlist, Filler and History ──
	    // Each table is wrapped in a card-content JPanel; the History card
	    // borrows the playlist scroll pane when it is shown.
	    JPanel playlistContent = new JPanel(new MigLayout("fill, insets 0", "[grow,fill]", "[grow,fill]"));
	    playlistContent.setBackground(SkinTheme.get().panelBg);
	    playlistContent.add(sp, "grow");
	    JPanel fillerContent = new JPanel(new MigLayout("fill, insets 0", "[grow,fill]", "[grow,fill]"));
	    fillerContent.setBackground(SkinTheme.get().panelBg);
	    fillerContent.add(fillerSp, "grow");
	    JPanel historyContent = new JPanel(new MigLayout("fill, insets 0", "[grow,fill]", "[grow,fill]"));
	    historyContent.setBackground(SkinTheme.get().panelBg);
	    playlistCards = new CardLayout();
	    playlistCardPanel = new JPanel(playlistCards);
	    playlistCardPanel.add(playlistContent, "PLAYLIST");
	    playlistCardPanel.add(fillerContent, "FILLER");
	    playlistCardPanel.add(historyContent, "HISTORY");

	    // ── LED tab buttons for Playlist / Filler / History ──
	    playlistTabBtn = FilelistPane.makeLedTab("Playlist", true);
	    fillerTabBtn = FilelistPane.makeLedTab("Filler", false);
	    historyTabBtn = FilelistPane.makeLedTab("History", false);

	    final JScrollPane _sp = sp;
	    final JPanel _playlistContent = playlistContent;
	    final JPanel _historyContent = historyContent;
	    // Show the Playlist tab regardless of which tab (Filler/History) is active.
	    showPlaylistTab = () -> {
	      viewMode = ViewMode.PLAYLIST;
	      FilelistPane.setLedTabActive(playlistTabBtn, true);
	      FilelistPane.setLedTabActive(fillerTabBtn, false);
	      FilelistPane.setLedTabActive(historyTabBtn, false);
	      // A Swing component has only one parent. Adding the scroll pane to the history card
	      // takes it out of the playlist card, so it has to be put back here before the playlist
	      // card is shown.
	      if (_sp.getParent() != _playlistContent) {
	        _playlistContent.add(_sp, "grow");
	        _playlistContent.revalidate();
	      }
	      playlistCards.show(playlistCardPanel, "PLAYLIST");
	      // updateView() reapplies the filter for the new mode. Switching the card alone would
	      // leave the previous played or unplayed filter in place.
	      updateView();
	    };

	    playlistTabBtn.addMouseListener(new MouseAdapter() {
	      public void mouseClicked(MouseEvent e) { showPlaylistTab.run(); }
	    });
	    TourAnchors.register("playlist.table", playlistTable);

	    fillerTabBtn.addMouseListener(new MouseAdapter() {
	      public void mouseClicked(MouseEvent e) {
	        viewMode = ViewMode.FILLER;
	        FilelistPane.setLedTabActive(playlistTabBtn, false);
	        FilelistPane.setLedTabActive(fillerTabBtn, true);
	        FilelistPane.setLedTabActive(historyTabBtn, false);
	        playlistCards.show(playlistCardPanel, "FILLER");
	        updateView();
	      }
	    });

	    historyTabBtn.addMouseListener(new MouseAdapter() {
	      public void mouseClicked(MouseEvent e) {
	        viewMode = ViewMode.HISTORY;
	        FilelistPane.setLedTabActive(playlistTabBtn, false);
	        FilelistPane.setLedTabActive(fillerTabBtn, false);
	        FilelistPane.setLedTabActive(historyTabBtn, true);
	        // Show the same table in history card — need to move it
	        // so it's visible in the card layout
	        _historyContent.removeAll();
	        _historyContent.add(_sp, "grow");
	        _historyContent.revalidate();
	        playlistCards.show(playlistCardPanel, "HISTORY");
	        updateView();
	      }
	    });

	    // Pack the three LED tab buttons into a single strip at the
	    // top of the pane, sized to the tab buttons' preferred height.
	    // rtl so the added order [history, filler, playlist] renders
	    // playlist leftmost.
	    JPanel tabStrip = new JPanel(new MigLayout("insets 0, gap 2, rtl", "", "[pref!]"));
	    tabStrip.setBackground(SkinTheme.get().panelBg);
	    tabStrip.add(historyTabBtn);
	    tabStrip.add(fillerTabBtn);
	    tabStrip.add(playlistTabBtn);

	    // Open kcombo in default browser
	    JButton kcomboBtn = new JButton("Open kcombo") {
	      @Override
	      protected void paintComponent(Graphics g0) {
	        Graphics2D g = (Graphics2D) g0.create();
	        SkinTheme sk = SkinTheme.get();
	        g.setColor(sk.panelBg);
	        g.fillRect(0, 0, getWidth(), getHeight());
	        g.setFont(getFont());
	        g.setColor(sk.textDim);
	        FontMetrics fm = g.getFontMetrics();
	        int tx = (getWidth() - fm.stringWidth(getText())) / 2;
	        // Centers the text vertically. The baseline sits at the top of the centered line box
	        // plus the ascent.
	        int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
	        g.drawString(getText(), tx, ty);
	        g.dispose();
	      }
	    };
	    kcomboBtn.setFont(new Font("Dialog", Font.PLAIN, 9));
	    kcomboBtn.setFocusPainted(false);
	    kcomboBtn.setContentAreaFilled(true);
	    kcomboBtn.setBorder(BorderFactory.createCompoundBorder(
	            BorderFactory.createRaisedBevelBorder(),
	            BorderFactory.createEmptyBorder(3, 8, 3, 8)));
	    kcomboBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    kcomboBtn.addActionListener(e -> {
	      try {
	    	String port = NetworkConfigPane.HTTP_PORT;
	    	// A missing or empty port counts as 80. Port 80 is left out of the URL and any other
	    	// port is written after the host.
	    	if (port == null || port.isEmpty()) port = "80";
	    	String url = port.equals("80")
	    	  ? "http://localhost/kcombo"
	    	  : "http://localhost:" + port + "/kcombo";
	        Desktop.getDesktop().browse(new URI(url));
	      } catch (Exception ex) {
	        // Any failure, such as an unsupported desktop or a malformed URI, is shown to the user
	        // instead of being thrown.
	        JOptionPane.showMessageDialog(null, "Could not open browser:\n" + ex.getMessage());
	      }
	    });
	    JPanel bottomRow = new JPanel(new MigLayout(
	            "insets 0, gap 0, align center",
	            "[]", "[pref!]"));
	    bottomRow.setBackground(SkinTheme.get().panelBg);
	    bottomRow.add(kcomboBtn);
	    // Caps the button at its preferred size so the row layout cannot stretch it.
	    kcomboBtn.setMaximumSize(kcomboBtn.getPreferredSize());

	    // Create a grid of 4 rows so each deadzone is independently
	    // attachable. Heights are explicit:
	    //   row1: tab strip — sized to the LED tab buttons
	    //   row2: search bar — fixed height to avoid stretching
	    //   row3: playlist table with "push" grabbing leftover
	    //   row4: bottom row (kcombo button)
	    this.gridRow1 = tabStrip;
	    this.gridRow2 = searchPanel;
	    this.gridRow3 = playlistCardPanel;
	    this.gridRow4 = bottomRow;

	    // Rows 1, 2 and 4 have fixed heights ("!"). Only row 3 has push, so the table card takes
	    // all the extra height.
	    f.add(gridRow1, "growx, h 28!, wrap");
	    f.add(gridRow2, "growx, h 26!, wrap");
	    f.add(gridRow3, "grow, push, wrap");
	    f.add(gridRow4, "growx, h 20!");
		

	    /* Setup Playlist Table Views */
		playlistTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		playlistTable.setAutoCreateRowSorter(false);
		playlistTable.setBackground(SkinTheme.get().panelBg);
		playlistTable.setForeground(SkinTheme.get().textPrimary);
		playlistTable.setSelectionBackground(SkinTheme.get().rowActiveBg);
		playlistTable.setSelectionForeground(SkinTheme.get().textActive);
		playlistModel.addColumn("Index");
		playlistModel.addColumn("Singer Name");
		playlistModel.addColumn("Song Title");
		
		playlistModel.addColumn("KJ Override");
		playlistModel.addColumn("Repeat");
		playlistModel.addColumn("Round");
		playlistModel.addColumn("Type");
		playlistModel.addColumn("Wait Time");
		playlistModel.addColumn("Est Time");
		playlistModel.addColumn("Played?");
		playlistModel.addColumn("Locked?");
		playlistModel.addColumn("Tuning");
		playlistModel.addColumn("Tempo");
		playlistModel.addColumn("Enter Time");
		playlistModel.addColumn("Song Len");
		// Model column 15 is the key that the popup and the transfer handler use to find the
		// PlaylistEntry. Its position must not change.
		playlistModel.addColumn("PlaylistEntryHash"); // 15 Contains the playlist hash string
		playlistModel.addColumn("Error with File"); // 16 Identifies if there was a problem loading the file into the player.
		// Model column numbers 7, 8, 9, 15 and 16 are used by index elsewhere in this class and in
		// the renderer. Adding a column before them shifts all of them.
		playlistModel.addColumn("Playlist #"); // 17 The row index + 1
		
		/* Stop the JTable from sorting by default. */
		for (int c = 0; c < playlistModel.getColumnCount(); c++) {
		    playlistSorter.setSortable(c, false);
		}		
		playlistSorter.setSortKeys(null);
		
		/* Setup Playlist Table Mouse Listener */
		playlistTable.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				Point p = e.getPoint();
				int row;
				if (e.getClickCount() == 2) {
					// A double-click row is converted to a model row because the filter hides rows
					// and view positions differ from model positions.
					row = playlistTable.rowAtPoint(p);
					if (row < 0) return;
					row = playlistTable.convertRowIndexToModel(row);
					// The engine's last index is set before getNextSong() is asked for the song at
					// that row.
					pe.lastEntryIndex = row;
					SongFile f = pe.getNextSong(row);
					if (f != null) {
						pe.playSong(f.file, f.pitch, f.tempo, false);
					}
				} // end if		
				if(e.getButton()==3){
				}								
			} // end mouseClicked
		});  // Adding the row selection listener
		playlistTable.setDragEnabled(true);
		playlistTable.setDropMode(DropMode.INSERT_ROWS);
		playlistTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		playlistTable.setColumnSelectionAllowed(false);
		playlistTable.setRowSelectionAllowed(true);
		playlistTable.setTransferHandler(new PlaylistPaneTransferHandler());
		playlistTable.setShowGrid(false);
		playlistTable.setRowSorter(playlistSorter);
		playlistTable.setGridColor(SkinTheme.get().panelBorder);
		playlistTable.setShowHorizontalLines(true);
		// The renderer is given the model columns for "Played?" (9) and "Error with File" (16).
		playlistTable.setDefaultRenderer(Object.class, new PlaylistPaneTableColorCellRenderer(9,16));
		TableRowStyle.register(playlistTable);
		playlistTable.setVisible(true);
	    /* Setup KRemote Popup & add MouseListeners*/
		MouseListener popupListener = new PopupMenuListener();
		playlistTable.addMouseListener(popupListener);
		f.setVisible(true);		
		// Saved column widths and order are restored before the visibility manager is installed on
		// the same table.
		loadPreferences();
		// Install column visibility manager
		// Playlist pane — columns: Index, Singer, Song, KJ Override, Repeat, Round, Type,
		//   Wait Time, Est Time, Played?, Locked?, Tuning, Tempo, Enter Time,
		//   Song Len, PlaylistEntryHash(idx15), Error(idx16), Playlist #(idx17)
		ColumnVisibilityManager.install(playlistTable, "playlist");
	} // end Constructor
	
	/* **************************************************************************** */
	/** Updates the View from a List<PlaylistEntry> */
	public void update(List<PlaylistEntry> r) {
		// A null list leaves the table and the HTTP clients unchanged.
		if (r == null) return;
		
		// Notify HTTP clients that the playlist has changed
		HTTPServer.broadcast();
		
		int songQueuedTime = 0;
		// All rows are rebuilt from the list on every call. Model row i always matches list entry
		// i, and updatePlaylistTimes() relies on that.
		playlistModel.getDataVector().removeAllElements();
		playlistModel.fireTableDataChanged();
		int playlistNumber = 0;  // Sequential numbering for non-played entries
		// Now Playing is based on PlaylistEngine.getCurrentSongPlaying(), the
		// index of the row actually playing.
		int nowPlayingIndex = pe.getCurrentSongPlaying();
		for (int i = 0; i < r.size(); i++) {
			// Compute locked from the engine's queue lock and the entry's own flag
			int locked = pe.isSongEntryQueueLocked(r.get(i), i);
			// A row shows as locked if either the engine's queue lock or the entry's own flag says
			// so.
			boolean songLocked = (locked >= 1) || r.get(i).locked;

			// The song actually playing right now.
			boolean isNowPlaying = (i == nowPlayingIndex);

			// Show "YES" when played — but NOT for the song currently playing
			boolean showAsPlayed = r.get(i).played && !isNowPlaying;

			// Numbering: number unplayed entries sequentially (1, 2, 3...)
			// Played entries show "0", the now-playing entry shows "Now Singing>"
			String indexLabel;
			// The now-playing row uses up a number even though it shows "Now Singing>". Example:
			// played, now playing, unplayed, unplayed shows 0, Now Singing>, 2, 3.
			if (isNowPlaying) {
				playlistNumber++;
				indexLabel = "Now Singing>";
			} else if (r.get(i).played) {
				indexLabel = "0";
			} else {
				playlistNumber++;
				indexLabel = String.valueOf(playlistNumber);
			}

			// Compute Wait Time — only active singer shows elapsed time
			String waitTimeStr;
			if (r.get(i).played && !isNowPlaying) {
				// Played (but not currently playing) — show nothing
				waitTimeStr = "";
			} else if (isNowPlaying) {
				// The song the player is actually on
				if (r.get(i).promotedAt == null) r.get(i).promotedAt = Calendar.getInstance();
				waitTimeStr = getTimeDifference(r.get(i).promotedAt(), Calendar.getInstance());
			} else if (isSingersFirstUnplayedEntry(r, i)) {
				// First unplayed entry for this singer — show elapsed time (stopwatch)
				if (r.get(i).promotedAt == null) r.get(i).promotedAt = Calendar.getInstance();
				waitTimeStr = getTimeDifference(r.get(i).promotedAt(), Calendar.getInstance());
			} else {
				// Pending entry for a singer who has other songs in front
				waitTimeStr = "PENDING";
			}

			playlistModel.addRow(new Object[]{
				indexLabel,
				r.get(i).getSingerName(),									
				r.get(i).songTitle, // The Song Title
				(r.get(i).override ? "TRUE" : "FALSE"),
				toOrdinal(r.get(i).singerRepeatValue),
				"R" + r.get(i).targetRotation(),
				r.get(i).type,
				waitTimeStr,
				isNowPlaying ? "NOW" : (r.get(i).played ? "" : toEstTime(songQueuedTime)),
				showAsPlayed ? "YES" : "no",
				songLocked ? "YES" : "no",
				r.get(i).pitchTweak,
				r.get(i).speedTweak,
				getHourMinSecs(r.get(i).timeEntered()),
				(r.get(i).songLength > 0 ? secsToMinSecs(r.get(i).songLength) : "—"),
				r.get(i).entryHash,
				(r.get(i).error == true) ? "TRUE" :"FALSE",
				i+1   // Playlist # — 1-based row index within the current playlist
			});
			// Accumulate time: the song the player is actually on uses its
			// live remaining time (so the next entry's estimate shrinks as
			// this song plays out); other unplayed entries use the same
			// estimate Est Time shows.
			if (isNowPlaying) {
				// Live remaining time of the current song; getCurrentSongPlayingPosition returns the
				// player's time left. A negative value adds 0.
				int remaining = (pe != null) ? pe.getCurrentSongPlayingPosition()
				                             : Math.max(0, r.get(i).songLength);
				songQueuedTime += Math.max(0, remaining);
			} else if (!r.get(i).played) {
				// Waiting entries add their planned length. Played entries add nothing.
				songQueuedTime += r.get(i).plannedSeconds();
			}
		} // end for
		playlistModel.fireTableDataChanged();
		// Kept in a public field so other code can read the total queue time from the last
		// rebuild.
		totalSongQueuedTime = songQueuedTime;

		// Refresh whatever view is active (filter table or filler queue)
		updateView();
	} // end update
	
	
	/* **************************************************************************** */
	/** Updates the Times in the Playlist View */
	public void updatePlaylistTimes(List<PlaylistEntry> r) {
		int totalSongQueueTime = 0;

		// Nothing is rewritten until update() has built the rows. The list is expected to match
		// the model row for row.
		if (playlistModel.getRowCount() < 1) return;

		int nowPlayingIndex = (pe != null) ? pe.getCurrentSongPlaying() : -1;

		for (int i = 0; i < r.size(); i++) {
			String wt;
			String et;
			// Same rules as update(): the now-playing row shows NOW, played rows are blank, a
			// singer's later songs show PENDING and the first unplayed song runs a stopwatch.
			boolean isNowPlaying = (i == nowPlayingIndex);
			if (isNowPlaying) {
				if (r.get(i).promotedAt == null) r.get(i).promotedAt = Calendar.getInstance();
				wt = getTimeDifference(r.get(i).promotedAt(), Calendar.getInstance());
				et = "NOW";
			} else if (r.get(i).played) {
				wt = "";
				et = "";
			} else if (!isSingersFirstUnplayedEntry(r, i)) {
				// Singer has other songs in front — no stopwatch
				wt = "PENDING";
				et = toEstTime(totalSongQueueTime);
			} else {
				if (r.get(i).promotedAt == null) r.get(i).promotedAt = Calendar.getInstance();
				wt = getTimeDifference(r.get(i).promotedAt(), Calendar.getInstance());
				et = toEstTime(totalSongQueueTime);
			}

			// Model columns 7 and 8 are Wait Time and Est Time. They are written on the model, so
			// filtered-out rows are updated too.
			playlistTable.getModel().setValueAt(wt, i, 7);
			playlistTable.getModel().setValueAt(et, i, 8);

			// Keep estimate accurate: the song the player is actually on
			// counts at its live remaining time, waiting songs at their estimated length.
			if (isNowPlaying) {
				int remaining = (pe != null) ? pe.getCurrentSongPlayingPosition()
				                             : Math.max(0, r.get(i).songLength);
				totalSongQueueTime += Math.max(0, remaining);
			} else if (!r.get(i).played) {
				totalSongQueueTime += r.get(i).plannedSeconds();
			}
		}
	}
	
	/*****************************************************************************************/
	/** Get time difference (Used to calculate a singers estimated start time 
	 *  or how long they've been waiting) **/
	/*****************************************************************************************/
	public String getTimeDifference(Calendar timeQueued, Calendar currentTime){
		long timeQueuedMillis = timeQueued.getTimeInMillis();
		long currentTimeMillis = currentTime.getTimeInMillis();
		long diffInMillis = currentTimeMillis - timeQueuedMillis;
		
		// Despite its name, this value holds milliseconds. Every divisor below is in milliseconds.
		long totalSeconds = diffInMillis;
		int hour = (int) totalSeconds / (3600 * 1000);
		int minute = (int) (totalSeconds % (3600 * 1000))/ (60 * 1000);
		int second = (int)(totalSeconds % (3600 * 1000) % (60 * 1000)) / 1000;
		
		String sHour = "";
		String sMin = "";
		String sSec = "";
		
		if (hour < 10) sHour = "0" + hour; else sHour = hour+"";
		if (minute < 10) sMin = "0"+minute; else sMin = minute+"";
		if (second < 10) sSec = "0"+second; else sSec = second+"";
		
		String hms = hour + " hrs, " + minute + " mins, "+ second + " secs";
		
		return hms;
	}
	
	/* ********************************************************************************************** */
	/** Processes the swap action when a user drags and drops an entry on the playlist pane.
	 * 
	 * @param movedFrom
	 * @param movedTo */
	private void processTableDrag(int movedFrom, int movedTo) {
		// A negative index means no valid source or target, and the playlist is left as it is.
		if (movedFrom <= -1 || movedTo <= -1) return;
		
		// The periodic playlist refresh is paused while the entry is moved and the playlist
		// rebuilt. It is started again afterwards.
		pe.updatePlaylistTimer.stop();
		
	    // Move the PlaylistEntry to its new queue location.
	    pe.overridePlaylistEntryQueueLocation(movedFrom, movedTo);
	    pe.updatePlaylist();
	    pe.updatePlaylistTimer.start();
	}  // End processTableDrag
	
	/* ********************************************************************************************** */
	/** HH:MM:SS String from a java.util.Calendar Class (this time is how we know when someone entered into the karaoke playlist) */
	private String getHourMinSecs(Calendar time) {
		String t = "";
		// Calendar.HOUR is the 12-hour field (0 to 11) and no AM/PM is added. 1 PM and 1 AM both
		// show "01".
		int hour = time.get(Calendar.HOUR);
		int min = time.get(Calendar.MINUTE);
		int sec = time.get(Calendar.SECOND);
		if (hour < 10) t = t + "0";
		t = t + hour + ":";
		if (min  < 10) t = t + "0";
		t = t + min + ":";
		if (sec < 10) t = t + "0";
		t = t + sec;
		return t;
	} // end HHMMSS
	
	/* ********************************************************************************************** */
	/** Minutes:seconds String from an int number of seconds */
	private String secsToMinSecs(int seconds) {
	    //Minutes calculation
	    int min = (int)Math.floor(seconds/60);
	    //Seconds calculation.
	    int sec = seconds % 60;
	    String secSt = Integer.toString(sec);
	    String minSt = Integer.toString(min);
	    if(sec < 10) {
	    	secSt = "0" + Integer.toString(sec);
	    }
	    return minSt + ":" + secSt;
	}
	
	/* ********************************************************************************************** */
	/** Converts an integer to its ordinal form: 1→FIRST, 2→2nd, 3→3rd, 4→4th, etc. */
	private String toOrdinal(int n) {
		// Zero and negative values come back as plain numbers. 1 is spelled out as "FIRST".
		if (n <= 0) return String.valueOf(n);
		if (n == 1) return "FIRST";
		String suffix;
		int mod100 = n % 100;
		// 11, 12 and 13 (and 111 to 113 and so on) take "th". Example: 12 gives "12th", 22 gives
		// "22nd" and 101 gives "101st".
		if (mod100 >= 11 && mod100 <= 13) {
			suffix = "th";
		} else {
			switch (n % 10) {
				case 1:  suffix = "st"; break;
				case 2:  suffix = "nd"; break;
				case 3:  suffix = "rd"; break;
				default: suffix = "th"; break;
			}
		}
		return n + suffix;
	}

	/* ********************************************************************************************** */
	/** Converts an estimated seconds-until-play value to a human-friendly string.
	 *  0s or less → "NOW", otherwise rounds to the nearest minute.
	 *  Example: 600s → "10 mins", 300s → "5 mins", 20s → "NOW", 112s → "2 mins" */
	private String toEstTime(int seconds) {
		if (seconds <= 0) return "NOW";
		// Adding 30 before dividing rounds half-minutes up. Example: 29 s gives 0 (NOW), 30 s
		// gives 1 min, 89 s gives 1 min and 90 s gives 2 mins.
		int mins = (seconds + 30) / 60;
		if (mins <= 0) return "NOW";
		return mins + " mins";
	}

	/* ********************************************************************************************** */
	/** Returns true if this entry is the first unplayed entry belonging to its singer
	 *  AND the singer is not currently playing. Used to determine whether to show a stopwatch. */
	private boolean isSingersFirstUnplayedEntry(List<PlaylistEntry> r, int index) {
		String singerHash = r.get(index).singerHash;
		// An entry with no singer hash is treated as its singer's first song and gets a stopwatch.
		if (singerHash == null) return true;

		// If this singer is currently playing, their next queued song
		// doesn't get a stopwatch.
		if (pe != null && pe.lastEntryPlayed != null && pe.getCurrentSongPlaying() >= 0
				&& singerHash.equalsIgnoreCase(pe.lastEntryPlayed.singerHash)) {
			return false;
		}

		// Otherwise, only the first unplayed entry for this singer gets the stopwatch
		for (int i = 0; i < index; i++) {
			PlaylistEntry earlier = r.get(i);
			// Singer hashes are compared without regard to case, both here and against the playing
			// entry.
			if (!earlier.played && singerHash.equalsIgnoreCase(earlier.singerHash)) {
				return false;
			}
		}
		return true;
	}

	/* Playlist: clears the JTable, not actually the playlist. */
	public void clearCurrentPlaylist(){
		while (playlistModel.getRowCount()> 0) playlistModel.removeRow(0);
	}
	
	public int totalSongQueuedTime = 0;
	
	/* ********************************************************************************************** */
	/** Load Preferences */
	private void loadPreferences() {
		// The returned handle is kept so closeDown() can save column widths and order under the
		// "PlaylistPane" key.
		colPrefs = TableColumnPreferences.install(playlistTable, "PlaylistPane", false);
	}
	
	private void savePreferences() {
		if (colPrefs != null) colPrefs.save();
	}
	
	/** Remove the selected rows from the FILLER QUEUE (Main.fillerPlaylist),
	 *  NOT the singer playlist table. Handles right-click + DEL on the Filler view. */
	private void removeSelectedFillerRows() {
		// getSelectedRows() returns view rows, and they are converted to model rows below.
		int[] rows = fillerTable.getSelectedRows();
		if (rows.length == 0 || Main.fillerPlaylist == null) return;
		// Convert to model indices and remove highest first so positions stay valid
		TreeSet<Integer> modelRows = new TreeSet<>(java.util.Collections.reverseOrder());
		for (int r : rows) modelRows.add(fillerTable.convertRowIndexToModel(r));
		for (int modelRow : modelRows) {
			Main.fillerPlaylist.remove(modelRow);
		}
		// The queue is saved once after all removals, not once per row.
		Main.fillerPlaylist.save();
		updateFillerView();
	}

	/**
	 * Attach the dockable pane's deadzone context menu to all grid rows.
	 */
	public void attachDeadzoneMenu(DockablePane pane) {
		if (gridRow1 != null) pane.attachContextMenu(gridRow1);
		if (gridRow2 != null) pane.attachContextMenu(gridRow2);
		if (gridRow3 != null) pane.attachContextMenu(gridRow3);
		if (gridRow4 != null) pane.attachContextMenu(gridRow4);
	}

	/* Clears the Playlist if configured and saves its state. */
	public void closeDown(){
		// The optional clear runs before the save, so with the option on, an empty playlist is
		// what gets saved.
		if (KaraokeConfigPane.CLEAR_PLAYLIST_UPON_CLOSE) {
			pe.clearCurrentPlaylist();
		}
		pe.savePlaylistEngineState(); // <---Saves the playlist!
		savePreferences();
	}
	
	public void registerPlaylistEngine(PlaylistEngine pe) {
		this.pe = pe;
	}

	public void registerFilelistPane(FilelistPane fp) {
		this.fp = fp;
	}

	/* Register the RotationEngine used by the context menu to replace
	   singers and remove singers from rotation. */
	public void registerRotationEngine(RotationEngine re) {
		this.re = re;
	}

	/* ********************************************************************************************************** */
	/* Setup Dialog Item Box & Table Search */
	/* ********************************************************************************************************** */
	/** Updates the View as well. Only shows "played" and "not played" entries. 
	 * 
	 */
	private void newFilter(String[] words) {
		List<RowFilter<Object, Object>> filters = new
		ArrayList<RowFilter<Object, Object>>(words.length);
		RowFilter<DefaultTableModel, Object> rf = null;
		try {
			// Each word is used as a regular expression, so characters like "." or "*" keep their
			// regex meaning.
			for (int i = 00; i < words.length; i++) {
				/* (?i)  makes the RegexFilter case INSENSITIVE FYI  */
				filters.add(RowFilter.regexFilter("(?i)"+words[i], 1, 2, 3)); // 1 is Singer, 2 is Song Title, 3 is KJ Override.
			}
		} catch (PatternSyntaxException e) {
			// An unfinished pattern, such as a lone "[", keeps the previous filter until the text
			// becomes a valid regex.
			return;
		}
		// Column 9 is "Played?". Add a filter that only shows
		// unplayed entries ("no") in PLAYLIST mode, or only
		// played entries ("YES") in HISTORY mode.
		 if (viewMode == ViewMode.PLAYLIST) {
			 // Model column 9 holds exactly "no" or "YES". The anchors stop partial matches.
			 filters.add(RowFilter.regexFilter("^no$", 9));
		 } else if (viewMode == ViewMode.HISTORY) {
			 filters.add(RowFilter.regexFilter("^YES$", 9));
		 }
		 // In FILLER mode, no played filter is added to the playlist table. Only the search words
		 // apply there.
		 rf = RowFilter.andFilter(filters);
		playlistSorter.setRowFilter(rf);
		} // end filter
	
	private String[] getWords() {
		String s = jtfSearch.getText();
		// An empty field splits into one empty word, which matches every row. Repeated spaces
		// likewise give empty words that match everything.
		String[] words = s.split(" ");
		return words;
	}
	
	public ImageIcon scaledImageIcon (URL imgName, int x, int y) 
	{
		ImageIcon ic1 = new ImageIcon(imgName);                                              
		Image img1 = ic1.getImage();                                                             
		Image img2 = img1.getScaledInstance(x, y,  java.awt.Image.SCALE_SMOOTH);       
		ImageIcon ic = new ImageIcon(img2);
		return ic;
	}
	
	/* ********************************************************************************************************** */
	/* Utilities */
	/* ********************************************************************************************************** */
	/** Cycle to the next tab: Playlist → Filler → History → Playlist. */
	private void togglePlaylistHistory() {
		switch (viewMode) {
			case PLAYLIST:
				fillerTabBtn.dispatchEvent(new MouseEvent(fillerTabBtn,
					MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					0, 5, 5, 1, false));
				break;
			case FILLER:
				historyTabBtn.dispatchEvent(new MouseEvent(historyTabBtn,
					MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					0, 5, 5, 1, false));
				break;
			default:
				playlistTabBtn.dispatchEvent(new MouseEvent(playlistTabBtn,
					MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					0, 5, 5, 1, false));
				break;
		}
	}

	/**
	 * Refresh whichever view is currently active (filter mode or filler queue).
	 */
	private void updateView() {
		switch (viewMode) {
			case FILLER:
				updateFillerView();
				break;
			case HISTORY:
				// History is driven by the playlist update() call — just refilter
				newFilter(getWords());
				break;
			default:
				newFilter(getWords());
				break;
		}
	}

	/** Refresh the Filler queue table from Main.fillerPlaylist. */
	public void updateFillerView() {
		// Set up columns on first call
		if (fillerQueueModel.getColumnCount() == 0) {
			fillerQueueModel.addColumn("#");
			fillerQueueModel.addColumn("Status");
			fillerQueueModel.addColumn("Type");
			fillerQueueModel.addColumn("Track");
			fillerTable.getColumnModel().getColumn(0).setPreferredWidth(35);
			fillerTable.getColumnModel().getColumn(0).setMaxWidth(40);
			fillerTable.getColumnModel().getColumn(1).setPreferredWidth(65);
			fillerTable.getColumnModel().getColumn(1).setMaxWidth(70);
			fillerTable.getColumnModel().getColumn(2).setPreferredWidth(50);
			fillerTable.getColumnModel().getColumn(2).setMaxWidth(55);
			// Restore column widths/order saved from a previous session.
			TableColumnPreferences.install(fillerTable, "PlaylistFiller", false);
			// Bind ColumnVisibilityManager once the columns exist.
			ColumnVisibilityManager.install(fillerTable, "filler_queue");
			// Cell renderer and row style
			fillerTable.setDefaultRenderer(Object.class, new PlaylistPaneTableColorCellRenderer());
			TableRowStyle.register(fillerTable);
			// Stop the filler table from sorting
			for (int c = 0; c < fillerQueueModel.getColumnCount(); c++) {
				fillerQueueSorter.setSortable(c, false);
			}
			fillerQueueSorter.setSortKeys(null);
		}
		fillerQueueModel.getDataVector().removeAllElements();
		fillerQueueModel.fireTableDataChanged();
		// The rows are cleared before this check. A null filler playlist leaves an empty table.
		if (Main.fillerPlaylist == null) return;
		// Show the full filler queue; the row at the current index is marked NOW.
		List<FillerEntry> queue = Main.fillerPlaylist.getQueue();
		int nowIdx = Main.fillerPlaylist.getCurrentIndex();
		if (queue.isEmpty()) {
			// An empty queue shows a single placeholder row. A double-click on it calls
			// playFromIndex(0) and a drag offers model row 0.
			fillerQueueModel.addRow(new Object[]{"-", "Empty", "-",
				"Double-click a track in the Filler database to add it here"});
		} else {
			for (int i = 0; i < queue.size(); i++) {
				FillerEntry e = queue.get(i);
				fillerQueueModel.addRow(new Object[]{
					i + 1, (i == nowIdx) ? "- NOW" : "",
					e.isUrl() ? "URL" : "FILE", e.displayName
				});
			}
		}
		fillerQueueModel.fireTableDataChanged();
	}

	/** Which tab the Playlist box is currently showing. */
	public boolean isShowingFiller() { return viewMode == ViewMode.FILLER; }
	public boolean isShowingPlaylist() { return viewMode == ViewMode.PLAYLIST; }

	/** ----------------------
	 * Switch the Playlist box to the Playlist tab. Fires the same code
	 * path the tab's mouse listener runs. No-op if the handler is not set.
	 */
	public void showPlaylistView() {
		// The handler is set in the constructor, so this is a no-op only if it is called while
		// construction is still running.
		if (showPlaylistTab != null) showPlaylistTab.run();
	}

	public JTable getPlaylistTable() {
		return playlistTable;
	}

	/* ********************************************************************************************************** */
	/* Main Pop Menu */
	/* ********************************************************************************************************** */
	class PopupMenuListener extends MouseAdapter {
		/**
		 * Popup triggers fire on press on some platforms and on release on others, so both are
		 * checked.
		 */
		public void mousePressed(MouseEvent e){
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e){
			showPopup(e);
		}

		private void showPopup(MouseEvent e){
			// Show popup menu upon Isolating the right mouse button (using e.isPopupTrigger())		
			if(!e.isPopupTrigger()) return;						
			p = e.getPoint();
			pop.removeAll();
			
			int rowAtPoint = playlistTable.rowAtPoint(p);
			// On the empty area below the rows, only the global actions are offered.
			if (rowAtPoint < 0) {
				pop.add(makeItem("Clear Playlist", ae -> actionClearPlaylist()));
				pop.addSeparator();
				pop.add(TableRowStyle.buildToggleMenuItem());
				pop.show(e.getComponent(), e.getX(), e.getY());
				return;
			}
			selectionModel.setSelectionInterval(rowAtPoint, rowAtPoint);  // Select Row at the "p" (point) of the right click menu.
			
			// ---- Get the selected PlaylistEntry directly ----
			int modelRow = playlistTable.convertRowIndexToModel(rowAtPoint);
			// The entry is found through the hidden hash in model column 15, not by row position.
			String entryHash = (String) playlistTable.getModel().getValueAt(modelRow, 15);
			PlaylistEntry selected = pe.getPlaylistEntryFromHash(entryHash);
			// If the hash no longer resolves to an entry, no menu is shown for that row.
			if (selected == null) return;
			
			String singerHash = selected.singerHash;
			String singerName = selected.karaokeSingerName;
			
			// ================================================================
			// SECTION 1: Exchange Queued Song
			// ================================================================
			List<PlaylistEntry> singerSongs = pe.getSingerQueuedSongList(singerHash);
			// An exchange needs at least two songs for this singer.
			if (singerSongs != null && singerSongs.size() > 1) {
				JMenu exchangeMenu = new JMenu("Exchange Song");
				int idx = 0;
				for (PlaylistEntry other : pe.getCurrentPlaylist()) {
					// The label number is the entry's 1-based position in the full playlist,
					// played rows included. It can differ from the number shown in the Index
					// column.
					idx++;
					if (other == selected) continue;
					if (other.played) continue;
					if (!singerHash.equals(other.singerHash)) continue;
					final String otherHash = other.entryHash;
					final String label = "with " + idx + ". " + other.karaokeSingerName + " - " + other.songTitle;
					exchangeMenu.add(makeItem(label, ae -> pe.swapQueuedSongs(entryHash, otherHash)));
				}
				if (exchangeMenu.getItemCount() > 0) {
					pop.add(exchangeMenu);
				}
			}
			
			// ================================================================
			// SECTION 1b: Replace Singer on Queued Song
			// ================================================================
			if (re != null) {
				List<RotationEntry> singers = re.getSingerNamesList();
				if (singers != null && singers.size() > 1) {
					JMenu replaceSingerMenu = new JMenu("Replace Singer");
					for (RotationEntry singer : singers) {
						// The entry's current singer is left out of the replacement choices.
						if (singer.singerHash.equals(singerHash)) continue;
						final String newSingerHash = singer.singerHash;
						final String newSingerName = singer.getSingerName();
						replaceSingerMenu.add(makeItem(newSingerName, ae -> {
							// The entry's singer fields are changed directly, then the playlist is
							// rebuilt to show the change.
							selected.singerHash = newSingerHash;
							selected.karaokeSingerName = newSingerName;
							pe.updatePlaylist();
						}));
					}
					if (replaceSingerMenu.getItemCount() > 0) {
						pop.add(replaceSingerMenu);
					}
				}
			}

			// ================================================================
			// SECTION 2: Song Management (this song)
			// ================================================================
			pop.addSeparator();
			
			// --- Toggle Lock In Rotation ---
			String lockLabel = selected.override ?
					"Unlock This Song In Rotation" : "Lock This Song In Rotation";
			pop.add(makeItem(lockLabel, ae -> {
				selected.override = !selected.override;					
				pe.updatePlaylist();
			}));
			
			// --- Set As Lowest Priority ---
			pop.add(makeItem("Mark This Song As Lowest Priority", ae -> {
				// Lowest priority also clears override, locked and played, so only the standby
				// flag decides where the entry goes.
				selected.isStandbyEntry = true;
				selected.override = false;
				selected.locked = false;
				selected.played = false;
				pe.updatePlaylist();
			}));

			// --- Toggle Played Status ---
			pop.add(makeItem("Toggle Song Played", ae -> {
				pe.toggleSongPlayedStatus(entryHash);
			}));
			
			// --- Show Singer History ---
			pop.addSeparator();
			pop.add(makeItem("Show This Singer's History", ae -> {
				// The history item does nothing when the singer database or the singer's record is
				// not there.
				if (pe == null || pe.dbm == null || pe.dbm.sdb == null) return;
				SingerDatabaseEntry sdbe = pe.dbm.sdb.getUserByHash(singerHash);
				if (sdbe == null) return;
				StringBuilder sb = new StringBuilder();
				sb.append("Singer: ").append(sdbe.karaokeName).append("\n");
				sb.append("Status: ").append(sdbe.status).append("\n");
				sb.append("Credit Balance: ").append(sdbe.creditBalance).append("\n");
				sb.append("Song Credits To Date: ").append(sdbe.songCreditsToDate).append("\n");
				sb.append("Bribe Credits To Date: ").append(sdbe.bribeCreditsToDate).append("\n");
				sb.append("Bribe Credits This Session: ").append(sdbe.bribeCreditsThisSession).append("\n");
				JOptionPane.showMessageDialog(null, sb.toString(),
					"Singer History - " + singerName, JOptionPane.INFORMATION_MESSAGE);
			}));

			// --- Dequeue (Remove Single Entry) ---
			pop.addSeparator();
			pop.add(makeItem("Dequeue This Song", ae -> {
				int confirm = JOptionPane.showConfirmDialog(null,
						"Dequeue: " + selected.karaokeSingerName + " - " + selected.songTitle + "?",
						"Confirm", JOptionPane.YES_NO_OPTION);
				if (confirm == JOptionPane.YES_OPTION) {
					pe.removeQueuedSong(entryHash);
				}
			}));
			
			// --- Dequeue All ---
			pop.add(makeItem("Dequeue All Songs from " + singerName, ae -> {
				int confirm = JOptionPane.showConfirmDialog(null,
						"Dequeue ALL songs from " + singerName + "?",
						"Confirm", JOptionPane.YES_NO_OPTION);
				if (confirm == JOptionPane.YES_OPTION) {
					pe.removeAllEntryForSinger(singerHash);
				}
			}));
			
			// --- Remove Singer From Rotation ---
			pop.add(makeItem("Remove " + singerName + " from Rotation", ae -> {
				int confirm = JOptionPane.showConfirmDialog(null,
						"Remove " + singerName + " from rotation?\n"
						+ "This will also dequeue all their songs.",
						"Confirm", JOptionPane.YES_NO_OPTION);
				if (confirm == JOptionPane.YES_OPTION) {
					// The singer's songs are removed from the playlist first, then the singer is
					// taken out of rotation if a rotation engine is registered.
					pe.removeAllEntryForSinger(singerHash);
					if (re != null) {
						re.removeSingerFromRotation(singerHash);
					}
				}
			}));
			pop.addSeparator();
			
			// --- Bad File ---
			if (!selected.isFiller && !selected.isPlaceholderEntry
					&& selected.songHash != null && !selected.songHash.isEmpty() && fp != null) {
				final String songHash = selected.songHash;
				// The bad-file state is read when the menu is built, and the label and the action
				// both follow that reading.
				boolean markedBad = isMarkedBad(songHash);
				pop.add(makeItem(markedBad ? "Unmark Bad File" : "Note Bad File", ae -> {
					if (markedBad) {
						fp.markFileGood(songHash);
					} else {
						fp.markFileBad(songHash);
					}
				}));
				pop.addSeparator();
			}

			// ================================================================
			// SECTION 3: Global Actions
			// ================================================================
			pop.add(makeItem("Clear Playlist", ae -> actionClearPlaylist()));
			pop.addSeparator();
			pop.add(TableRowStyle.buildToggleMenuItem());

			// ================================================================
			// SECTION 4: Plugin-contributed Playlist rows
			// ================================================================
			appendPluginItems(selected);

			// Display the popup!
			pop.show(e.getComponent(), e.getX(), e.getY());
		} // end showPopup
	} // end MouseAdapter

	/** "Bad file" flag for a song hash so the context menu can show
	 *  "Note Bad" or "Unmark Bad" as the correct toggle label. */
	private boolean isMarkedBad(String songHash) {
		try {
			Song s =
				pe != null && pe.dbm != null && pe.dbm.mdb != null
					? pe.dbm.mdb.getSongByHash(songHash) : null;
			return s != null && s.getMarkedBad();
		} catch (Exception ex) { return false; }
	}

	/** Append each registered plugin's playlist menu for the right-clicked
	 *  PlaylistEntry. Failures are isolated per plugin — a broken provider
	 *  is skipped, never breaking the menu. No-op when no provider is registered. */
	private void appendPluginItems(PlaylistEntry selected) {
		List<PluginLoader.PlaylistMenuRegistration> regs = PluginLoader.getPlaylistMenus();
		if (regs.isEmpty()) return;
		// Providers receive a one-element list holding the right-clicked entry.
		List<PlaylistEntryInfo> rows = Collections.singletonList(toEntryInfo(selected));
		boolean first = true;
		for (PluginLoader.PlaylistMenuRegistration r : regs) {
			try {
				JMenuItem item = r.provider.buildMenu(rows);
				if (item == null) continue;
				// One separator is added before the first plugin item only, and only if some
				// provider returns an item.
				if (first) { pop.addSeparator(); first = false; }
				pop.add(item);
			} catch (Throwable t) {
				System.err.println("[PlaylistPane] playlist menu provider "
					+ r.pluginId + " failed and was skipped: " + t);
			}
		}
	}

	/** Map a right-clicked engine PlaylistEntry to the PlaylistEntryInfo DTO
	 *  (isFiller / played / locked / isCurrent + a SongInfo for the track). */
	PlaylistEntryInfo toEntryInfo(PlaylistEntry en) {
		String name = en.songFileName != null ? en.songFileName : "";
		// The extension is the text after the last dot. Example: "song.mp3" gives "mp3", and a
		// name with no dot gives "".
		int dot = name.lastIndexOf('.');
		SongInfo song = new SongInfo(nz(en.songArtist), nz(en.songTitle), null, null,
				name, nz(en.songPath), dot >= 0 ? name.substring(dot + 1) : "",
				nz(en.songHash), en.isFiller, 0);
		// Position in the current playlist (1-based display index).
		int pos = 0;
		boolean current = false;
		java.util.List<PlaylistEntry> list = pe.getCurrentPlaylist();
		for (int i = 0; i < list.size(); i++) {
			// The search is by identity. pos stays 0 when the entry is not in the current
			// playlist.
			if (list.get(i) == en) { pos = i + 1; break; }
		}
		try {
			boolean busy = PlaybackActivity.busy();
			// The entry counts as current only while playback is busy, and only if it is the last
			// entry played or if staging is active and it is unplayed.
			current = busy && (en == pe.lastEntryPlayed
				|| (StagingActivity.active() && !en.played));
		} catch (Exception ex) { current = true; }
		return new PlaylistEntryInfo(song, en.isFiller ? "" : nz(en.karaokeSingerName),
				pos, en.played, en.locked, current);
	}
	private static String nz(String s) { return s != null ? s : ""; }

	/** Build a JMenuItem with an ActionListener that forwards to the given action. */
	private JMenuItem makeItem(String text, Consumer<ActionEvent> action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.accept(e));
		return item;
	}

	/** Shared clear-playlist action used by the right-click menus */
	private void actionClearPlaylist() {
		int confirm = JOptionPane.showConfirmDialog(null,
				"Really Clear the current playlist?\n"
				+ "Note: This CANNOT be undone!",
				"Clear Current Playlist", JOptionPane.YES_NO_OPTION);
		if (confirm == JOptionPane.YES_OPTION) {
			// The engine's playlist is cleared, then the table rows, so the table does not keep
			// rows the engine no longer has.
			pe.clearCurrentPlaylist();
			this.clearCurrentPlaylist();
		}
	}

	/**
	 * Confirmation dialog for removing a singer from rotation.
	 */
	public class ChangeSongDialog extends JDialog implements ActionListener {
		JRadioButton removeQueuedSongs;
		JRadioButton noRemoveQueuedSongs;
		JRadioButton doNotRemoveSinger;
		ButtonGroup buttonGroup;
		JButton okButton;
		JButton cancelButton;
		String singerName;
		
		String removeQueuedSongsAction = "removeQueuedSongsAction";
		String noRemoveQueuedSongsAction = "noRemoveQueuedSongsAction";
		String doNotRemoveSingerAction = "doNotRemoveSingerAction";
		JFrame parent;
		JLabel l2;
		
		public ChangeSongDialog(JFrame parent, String title, String singerName) {
			// The dialog has no owner. The parent is only used to place it a quarter of the way
			// into the parent's bounds.
			super((JFrame) null, title, true);
			this.parent = parent;
			this.singerName = singerName;
			
			// Comment the following line out if you like window's titlebars better!
			this.setUndecorated(true);
			
			((JPanel) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.blue, 4));
			
			if (parent != null) {
				Dimension parentSize = parent.getSize();
				Point p = parent.getLocation();
				setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
			}
			
			// Set Radio Buttons
			removeQueuedSongs = new JRadioButton("Remove this singer AND all songs queued by this singer");
	        removeQueuedSongs.setSelected(false);
	        removeQueuedSongs.setActionCommand(removeQueuedSongsAction);

	        noRemoveQueuedSongs = new JRadioButton("Remove the singer, but keep the queued songs");
	        noRemoveQueuedSongs.setSelected(false);
	        noRemoveQueuedSongs.setActionCommand(noRemoveQueuedSongsAction);

	        doNotRemoveSinger = new JRadioButton("Oops, don't remove the singer or any songs!");
	        doNotRemoveSinger.setSelected(true);
	        doNotRemoveSinger.setActionCommand(doNotRemoveSingerAction);

	        buttonGroup = new ButtonGroup();
	        buttonGroup.add(removeQueuedSongs);
	        buttonGroup.add(noRemoveQueuedSongs);
	        buttonGroup.add(doNotRemoveSinger);
			
			JPanel messagePane = new JPanel(new MigLayout("fill"));
			JPanel titlePane = new JPanel(new MigLayout("fill"));
			JPanel iconPane = new JPanel(new MigLayout("fill"));
			
			// Top Title
			JLabel l1 = new JLabel("Confirm removing "+singerName+" from rotation:");
			l1.setFont(new Font("sansserif",Font.BOLD,18));
			l1.setForeground(SkinTheme.get().vuRed);
			titlePane.add(l1,"center");
			
			messagePane.add(titlePane,"north,spanx,center");
			messagePane.add(new JLabel(" "),"wrap");
			getContentPane().add(messagePane);
			
			JPanel buttonPane = new JPanel();
			messagePane.add(removeQueuedSongs,"wrap");
			messagePane.add(noRemoveQueuedSongs,"wrap");
			messagePane.add(doNotRemoveSinger,"wrap");
			okButton = new JButton("OK");
			buttonPane.add(okButton);
			okButton.addActionListener(this);
			cancelButton = new JButton("CANCEL");
			buttonPane.add(cancelButton);
			cancelButton.addActionListener(this);
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			// The dialog is modal, so this call blocks the constructor until the dialog is closed.
			setVisible(true);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == okButton) {
				if (!doNotRemoveSinger.isSelected()) {
				}
				if (removeQueuedSongs.isSelected()) {
				}
				// Both buttons hide and dispose the dialog. The selected choice is read only on
				// OK.
				setVisible(false);
				dispose();
			} else if (e.getSource() == cancelButton) {
				setVisible(false);
				dispose();
			}
		}
	}
	
	
	/**
	 * Transfer handler for the playlist (All the drag and droppy stuff)
	 */
	public class PlaylistPaneTransferHandler extends MultiTransferHandler{
		public PlaylistPaneTransferHandler(){super();}

		private int[] rows = null;
		private int row;
		private int addIndex = -1; //Location where items were added
		private int addCount = 0;  //Number of items added.
		
		/* --------------------------------------------------------------------- */
		@Override
		protected PlaylistEntry exportPlaylistEntry(JComponent c) {
			JTable table = (JTable) c;
			row = table.getSelectedRow();        //Select a row
			if (row < 0) return null;

			// Convert the visible view row to a model row, then look up
			// the entry by hash (the reliable key across sort changes).
			int modelRow = table.convertRowIndexToModel(row);
			String entryHash = (String) table.getModel().getValueAt(modelRow, 15);
			return pe.getPlaylistEntryFromHash(entryHash);        //Return the playlist entry for the hash
		} // end exportPlaylistEntry

		
		/* ---------------------------------------------------------------------
		 * Builds a comma-separated string of the selected rows, one line per row. */
		protected String exportString(JComponent c) {
			JTable table = (JTable) c;
			rows = table.getSelectedRows();  // This is the selected rows from the source, as numbers
			
			int colCount = table.getColumnCount();   //Getting the column of the data

			StringBuffer buff = new StringBuffer();

			for (int i = 0; i < rows.length; i++) { //Create the string that will be sent
				for (int j = 0; j < colCount; j++) {
					// The values are read from the view in visible column order, so hidden or
					// reordered columns change the text.
					Object val = table.getValueAt(rows[i], j); // get a piece of the string
					buff.append(val==null? "":val.toString());   //   if null, sending a empty string
					if (j != colCount - 1) {
						buff.append(","); //  separate each piece
					} // end if
				} // end j++
				if (i != rows.length - 1) buff.append("\n"); //  add a new line 
			} // end i++
			return buff.toString(); //  returning the row
		} // end exportString
		
		
		/* --------------------------------------------------------------------- */
		protected void importString(JComponent c, String str) {
			// Do not need import string for Playlist
		}
		
		/* --------------------------------------------------------------------- */
		@Override
		protected void movePlaylistEntry(JComponent c) {
			JTable table = (JTable) c;
			int viewSource = table.getSelectedRow(); // view-row the drag started from
			// The drop location is read from the table itself. The caller passes only the
			// component.
			JTable.DropLocation dl = table.getDropLocation();
			if (viewSource < 0 || dl == null) return;

			int sourceIndex = table.convertRowIndexToModel(viewSource);
			int viewDest = dl.getRow(); // view-row where the drop landed
			if (viewDest < 0) return; // off the table — ignore
			// A drop past the last visible row means append, at the model size.
			int destIndex = (viewDest >= table.getRowCount())
					? table.getModel().getRowCount()
					: table.convertRowIndexToModel(viewDest);
			// When the entry is dragged down, the insert index is one past
			// the final position. Subtract 1 so the entry settles at the
			// correct position. For upward drags no adjustment is needed.
			if (sourceIndex < destIndex) destIndex--;

			// Process the swap
			processTableDrag(sourceIndex, destIndex);
		} // end movePlaylistEntry
	
		
		/* --------------------------------------------------------------------- */
		@Override
		protected void replacePlaylistEntrySongSelection(JComponent c, Song s) {
			// This is OK because c is the table, not transfer handler.
			JTable target = (JTable) c; //  getting a pointer to the table.
			// A song drop uses DropMode.ON, so the row is the target row rather than an insert
			// gap. -1 means the drop missed every row.
			int destIndex = target.getDropLocation().getRow(); // get drop Index from the table
			if (destIndex > -1) { // destIndex > -1 = drop on a row
				pe.replaceSong(
					(String) playlistTable.getModel().getValueAt(
						playlistTable.convertRowIndexToModel(destIndex), 15),
					s);
			}
			else fp.showPopAddNewEntry();
		} // end replacePlaylistEntrySongSelection
		

		/** Performs actions that need to happen after an export event
		 *  - Called from the TransferHandler's exportDone()
		 */
		@Override
		protected void cleanup(JComponent c, boolean remove) { // exportDone() method
			rows = null;
			addCount = 0;
			addIndex = -1;
		}
	}  // end PlayListTransferHandler
	
	
	/********************************
	 * Base transfer handler for the playlist table.
	 */
	abstract class MultiTransferHandler extends TransferHandler {
		
	    /** Called as the source that will export a PlaylistEntry object.
	     * Gets the data object used to pass data for exporting. */
		protected abstract PlaylistEntry exportPlaylistEntry(JComponent c);
		
	    /** Import the given string into the component. */
		protected abstract void importString(JComponent c, String str);
		
	    /** Called to move (import) a PlaylistEntry within the component. */
		protected abstract void movePlaylistEntry(JComponent c);
	 	
	    /** Called to replace the song of the PlaylistEntry at the drop location. */
		protected abstract void replacePlaylistEntrySongSelection(JComponent c, Song s);
	 	
	    /** Called when the export is complete. */
	    protected abstract void cleanup(JComponent c, boolean remove);
	
		
	    /** Create a Transferable to use as the source for a data transfer.
	     * Returns the representation of the data for use with the DnD mechanism. */
		@Override
		protected Transferable createTransferable(JComponent c) {
			// When no row is selected, this wraps null.
			Object o = exportPlaylistEntry(c);
			return new PlaylistEntryTransferable(o); // Wraps the PlaylistEntry in a PlaylistEntryTransferable 
	    }

	    /** Indicates whether a component will allow an export of the
	     * data to another component.
	     * @return acceptable operations (copy or move).
	     */
		public int getSourceActions(JComponent c) {
			// Move is used for reordering within the table and copy for drops from other sources.
			return COPY_OR_MOVE;
	    }

	    /** Causes a transfer from a Transferable source to a Swing
	     * component from the drop area.  Return false if no transfer. */
		public boolean importData(JComponent c, Transferable t) {
			if (canImport(c, t.getTransferDataFlavors())) {
		    	// The checks run in a fixed order: PlaylistEntry moves first, then Song
		    	// replacement, then file lists, then plain text.
		    	if (t.isDataFlavorSupported(playlistEntryDataFlavor)) { // PlaylistEntry
		    		movePlaylistEntry(c);
		    		return true;
		    	} else if (t.isDataFlavorSupported(songDataFlavor)) {// Song
		    		// Send In The Song
					try {
						Song song = (Song) t.getTransferData(songDataFlavor); // creates new song based on dataflavor found from transferable
						replacePlaylistEntrySongSelection(c,song);
						return true;
					} catch (UnsupportedFlavorException e) {
						return false;
					} catch (IOException e) {
						return false;
					} catch (Exception e) {
						return false;
					}
		    	} else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) { // file list
					try {
						List list = (List) t.getTransferData(DataFlavor.javaFileListFlavor); // takes a list from transfering {songlist}
						for (int j = 0; j < list.size(); j++) {
						}
						return true;
					} catch (UnsupportedFlavorException e) {
						return false;
					} catch (IOException e) {
						return false;
					}
		    	} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						String str = (String) t.getTransferData(DataFlavor.stringFlavor);
						importString(c, str);
						return true;
					} catch (UnsupportedFlavorException e) {
						return false;
					} catch (IOException e) {
						return false;
					} catch (Exception e) {
						return false;
					}
		    	}
			} // end if()
			return false;
		}

	    /** Called when the drag export is done. */
		@Override
		protected void exportDone(JComponent c, Transferable data, int action) {
			// When the drop action is done
			cleanup(c, action == MOVE);
			// Drop mode goes back to INSERT_ROWS after every drag, because canImport() may have
			// switched it to ON for a song.
			playlistTable.setDropMode(DropMode.INSERT_ROWS);
	    }

	    /** This is not robust, we just look for certain types */
	    public boolean canImport(JComponent c, DataFlavor[] flavors) { // Finds the right type of Data Import
	      for (int i = 0; i < flavors.length; i++) {
	        if ((DataFlavor.stringFlavor.equals(flavors[i])) 
	        	|| (DataFlavor.javaFileListFlavor.equals(flavors[i])) 
	        	|| (songDataFlavor.equals(flavors[i])) // Song
	        	|| (playlistEntryDataFlavor.equals(flavors[i]))) { // PlaylistEntry
	        		if (playlistEntryDataFlavor.equals(flavors[i])) {
	        			// Need to move 
	        			playlistTable.setDropMode(DropMode.INSERT_ROWS);
	        		} else {
	        			// otherwise we might be sending in a song
	        			playlistTable.setDropMode(DropMode.ON);
	        		}
	        		return true;
	        } // end if
        } // end for 
        return false;
      } // end canImport
	} // end MultiTransferHandler
	
	/**
	 * Any value that cannot be parsed, null included, gives 0.
	 */
	private int safeParseInt(String s){
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (Exception e) {
			i=0;
		}
		return i;
	}

	public void registerSkinIds() {
		// The skin IDs are the keys the skin system uses to find and style these components.
		SkinIds.reg(getPlaylistTable(), "playlist.table", SkinKind.TABLE, SkinState.CONTROL);
		SkinIds.reg(fillerTable, "playlist.filler.table", SkinKind.TABLE, SkinState.CONTROL);
		SkinIds.reg(jtfSearch, "playlist.search", SkinKind.TEXT_FIELD, SkinState.CONTROL);
		SkinIds.reg(playlistTabBtn, "playlist.tab.playlist", SkinKind.TAB, SkinState.TOGGLE);
		SkinIds.reg(fillerTabBtn, "playlist.tab.filler", SkinKind.TAB, SkinState.TOGGLE);
		SkinIds.reg(historyTabBtn, "playlist.tab.history", SkinKind.TAB, SkinState.TOGGLE);
	}
	
	
	
} // end class PlaylistPane
