/*
 * Builds the library panel: a karaoke song table and a filler table stacked under a tab strip and
 * a search row, switched by a CardLayout. The constructor sets up tables, popups, drag handlers
 * and search; the DatabaseManager and the engines arrive later through the register methods.
 * registerEnqueueEngine builds the karaoke table panel from the current dbm and pe fields, so
 * registerDatabaseManager and registerPlaylistEngine should come first. Karaoke text search goes
 * through SearchController, whose active sorter follows the selected tab, while the filler filter
 * is applied here directly. Dropped files are imported on a SwingWorker that parses names into
 * songs, stores them through dbm.mdb and appends rows on the event thread.
 */
package DrabeRel.Filelist;

import DrabeRel.Config.DatabaseConfigPane;
import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Playlists.PlaylistCatalog;
import DrabeRel.Playlists.PlaylistFile;
import DrabeRel.Playlists.PlaylistOps;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Plugin.SongSources;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.RunMode;
import DrabeRel.Singer.Song;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ColumnVisibilityManager;
import DrabeRel.Utils.FilelistPaneTableColorCellRenderer;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.JGlowButton;
import DrabeRel.Utils.Msg;
import DrabeRel.Utils.NativeFileChooser;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;
import DrabeRel.Utils.SkinButton;
import DrabeRel.Utils.TableColumnPreferences;
import DrabeRel.Utils.TableRowStyle;
import DrabeRel.Utils.UnzipMP3ToMemory;

import FensaLix.JavaSoundPlayer;

import com.cyvatix.plugin.LibraryMenuProvider;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.SongInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Karaoke library browser: a table of tracks plus a tabbed "LED" header
 * (Karaoke / Filler).
 * <p>
 * Text filtering lives in {@link SearchController}, drag-and-drop import in
 * {@link FileImportHandler}. The record-level DnD machinery
 * (StringTransferHandler, ProcessDropTask, the Song/PlaylistEntry drags) and
 * the popup action handlers stay here.
 */
@SuppressWarnings("serial")
public class FilelistPane extends JPanel {

    // Column indices for the karaoke model.
    public static final int COL_CDID        = 0;
    public static final int COL_ARTIST      = 1;
    public static final int COL_TITLE       = 2;
    public static final int COL_GENRE       = 3;
    public static final int COL_FILENAME    = 4;
    public static final int COL_FILEPATH    = 5;
    public static final int COL_HASH        = 6;
    public static final int COL_LENGTH      = 7;
    public static final int COL_DBID        = 8;
    public static final int COL_TIMESPLAYED = 9;
    public static final int COL_MARKEDBAD   = 10;
    public static final int COL_DATEADDED   = 11;
    /**
     * Index 12 exists only in DJ mode, where the constructor adds a thirteenth BPM column; code
     * that reads it must check getColumnCount first, as the model's getColumnClass does.
     */
    public static final int COL_BPM         = 12;

    // Column indices for filler model.
    public static final int FILLER_COL_TITLE   = 0;
    public static final int FILLER_COL_ARTIST  = 1;
    public static final int FILLER_COL_GENRE   = 2;
    public static final int FILLER_COL_TYPE    = 3;
    /**
     * The path column keeps the backing file, playlist or URL path; the constructor shrinks it to
     * zero width so it stays in the model for lookups and drags but is not visible.
     */
    public static final int FILLER_COL_PATH    = 4;
    /**
     * Present only in DJ mode, like the karaoke BPM column.
     */
    public static final int FILLER_COL_BPM     = 5;

    /**
     * Alias for this panel; the constructor styles and lays out through it.
     */
    JPanel f = this;
    /**
     * Both start null and are filled by registerEnqueueEngine and registerPlaylistEngine; the
     * double-click handler checks ee and logs instead of opening the singer dialog while it is
     * still null.
     */
    EnqueueEngine ee = null;
    PlaylistEngine pe = null;
	public DatabaseManager dbm = null;
	/**
	 * Used only by getSongLength to measure tracks during drop import; set by registerBassPlayer.
	 */
	JavaSoundPlayer bp;

	/**
	 * Switches filelistCardPanel between the KARAOKE and FILLER cards, or a plugin card named by
	 * activePluginTabKey.
	 */
	private CardLayout filelistCards;
	private CardLayout countCards;
	private JPanel countCardPanel;
	private JPanel filelistCardPanel;
	private JPanel karaokeTabBtn, fillerTabBtn;
	private JPanel searchRow;
	private JPanel tabStrip;
	private JPanel karaokeTabPanel;
	private JPanel fillerTabPanel;
	/**
	 * The four stacked rows of this panel, public so code outside the class can reach them: tab
	 * strip, search row, card panel and an empty bottom spacer.
	 */
	public JComponent gridRow1, gridRow2, gridRow3, gridRow4;
	JLabel karaokeCountLabel;
	JLabel fillerCountLabel;
	JTextField fillerSearchField;
	JPanel fillerSearchPanel;
	boolean showTricerasoft = false;
	/**
	 * Builds the small button under a tab that pops a two-item menu above itself; isFiller is
	 * passed through to the folder and file prompts so they know which tab asked. The
	 * paintComponent override skips the look and feel and draws only a flat panelBg fill with
	 * centred dim text, reading the theme on each repaint.
	 */
	private JButton makeAddToLibraryButton(boolean isFiller) {
		JButton btn = new JButton("Add to Library") {
			@Override protected void paintComponent(java.awt.Graphics g) {
				java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
				SkinTheme sk = SkinTheme.get();
				g2.setColor(sk.panelBg);
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.setFont(getFont());
				g2.setColor(sk.textDim);
				java.awt.FontMetrics fm = g2.getFontMetrics();
				// Centres the text: a 100-pixel-wide button with a 60-pixel string gives tx = (100
				// - 60) / 2 = 20; adding the ascent to ty places the baseline, not the top, in the
				// middle band.
				int tx = (getWidth() - fm.stringWidth(getText())) / 2;
				int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
				g2.drawString(getText(), tx, ty);
				g2.dispose();
			}
		};
		btn.setFont(new Font("Dialog", Font.PLAIN, 9));
		btn.setFocusPainted(false);
		btn.setContentAreaFilled(true);
		btn.setBorder(javax.swing.BorderFactory.createCompoundBorder(
			javax.swing.BorderFactory.createRaisedBevelBorder(),
			javax.swing.BorderFactory.createEmptyBorder(3, 8, 3, 8)));
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		JPopupMenu menu = new JPopupMenu();
		JMenuItem addFolder = new JMenuItem("Add folder...");
		JMenuItem addFiles  = new JMenuItem("Add file(s)...");
		// Both menu items do nothing until Main.cp and its mcp exist.
		addFolder.addActionListener(e ->
			{ if (Main.cp != null && Main.cp.mcp != null) Main.cp.mcp.promptAddFolder(btn, isFiller); });
		addFiles.addActionListener(e ->
			{ if (Main.cp != null && Main.cp.mcp != null) Main.cp.mcp.promptAddFiles(btn, isFiller); });
		menu.add(addFolder);
		menu.add(addFiles);
		btn.addActionListener(e -> {
			// The negative y equal to the menu's height opens it above the button instead of over
			// it; a 50-pixel menu is shown at y = -50.
			java.awt.Dimension ms = menu.getPreferredSize();
			menu.show(btn, 0, -ms.height);
		});
		return btn;
	}

	public JPanel getKaraokePanel() { return karaokeTabPanel; }
	public JPanel getFillerPanel() { return fillerTabPanel; }
	public JPanel getKaraokeSearch() { return searchPanel; }

	/** Focus the karaoke search box. */
	public void focusKaraokeSearch() {
		jtfSearch.requestFocus();
	}
	public JPanel getFillerSearch() { return fillerSearchPanel; }

	public KaraokeTablePanel getKaraokeTablePanel() {
		return karaokeTablePanel;
	}

	/**
	 * Runs the same enqueue flow as the popup's Enqueue Song item; PopAddNewEntry does not read
	 * the event, so null is accepted.
	 */
	void openPopAddNewEntry() {
		new PopAddNewEntry().actionPerformed(null);
	}

	// -----------------------------------------------------------------------
	// Karaoke tab state

	/** Which card the filelist currently shows. */
	private enum FilelistView { MEDIA, FILLER, PLUGIN }
	/**
	 * Starts on MEDIA so the karaoke card shows first; only updateFilelistTabState turns a change
	 * here into a visible card switch.
	 */
	private FilelistView filelistView = FilelistView.MEDIA;

	// -----------------------------------------------------------------------
	// Plugin tab state
	private String activePluginTabKey = null;  // currently visible plugin card key
	/**
	 * Each entry pairs a plugin tab button with its card key; updateFilelistTabState lights the
	 * button whose key equals activePluginTabKey.
	 */
	private final java.util.List<PluginTabEntry> pluginTabs =
			new java.util.ArrayList<>();

	// -----------------------------------------------------------------------
	// Context menu
	JPopupMenu pop = new JPopupMenu();
	/**
	 * Built in the constructor with their listeners; the handlers resolve their row from the last
	 * click point p.
	 */
	JMenu popMenuEnqueue;
	JMenuItem popMenuExploreFolder;
	JMenuItem popMenuBadFile;
	JMenuItem popMenuUnmarkBadFile;
	JMenuItem popMenuDeleteSong;
	JMenuItem popMenuDeleteSongs;
	JMenuItem popMenuRemoveAllBadFiles;

	// -----------------------------------------------------------------------
	// Main library models and tables

	DefaultTableModel model = new DefaultTableModel() {
		// Cells are read-only in the table; changes go through the model from code, such as
		// setValueAt in setClickedRowMarkedBad.
		@Override public boolean isCellEditable(int rowIndex, int mColIndex) { return false; }
		// Col 12 is BPM (Integer) in DJ mode, so it sorts numerically rather
		// than on the string representation.
		@Override public Class<?> getColumnClass(int c) {
			// In karaoke mode there are 12 columns, so for c = 12 the count check fails and the
			// default column class is returned.
			return (c == COL_BPM && getColumnCount() > COL_BPM) ? Integer.class : super.getColumnClass(c);
		}
	};
	/**
	 * Separate model for the tricerasoft table, rebuilt in full by updateTricerasoftSonglistPane.
	 */
	DefaultTableModel tricerasoftModel = new DefaultTableModel() {
		@Override public boolean isCellEditable(int rowIndex, int mColIndex) { return false; }
	};
	/**
	 * The same sorter instance is installed on table and handed to SearchController and
	 * KaraokeTablePanel, so a filter set through either is what the table shows.
	 */
	private TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
	private TableRowSorter<DefaultTableModel> tricerasoftSorter = new TableRowSorter<>(tricerasoftModel);

	// -----------------------------------------------------------------------
	// Filler library model and table

	DefaultTableModel fillerModel = new DefaultTableModel() {
		@Override public boolean isCellEditable(int r, int c) { return false; }
		// Integer makes the BPM column sort numerically; the rest report Object, which
		// TableRowSorter compares by string form.
		@Override public Class<?> getColumnClass(int c) {
			return (c == FILLER_COL_BPM && getColumnCount() > FILLER_COL_BPM)
					? Integer.class : Object.class;
		}
	};
	private TableRowSorter<DefaultTableModel> fillerSorter = new TableRowSorter<>(fillerModel);
	JTable fillerTable = new JTable(fillerModel) {
		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Stretches the table to fill the viewport while its rows fit, so the empty area below
			// the last row still belongs to the table and receives clicks and drops; once rows
			// overflow it returns false and the scroll pane scrolls.
			return getPreferredSize().height < getParent().getHeight();
		}
	};
	JScrollPane fsp;

	// -----------------------------------------------------------------------
	// Core components

	JScrollPane sp;
	JTable table = new JTable(model) {
		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Same viewport rule as fillerTable; the karaoke click handler relies on it, because a
			// click below the last row then reaches the table with rowAtPoint returning -1.
			return getPreferredSize().height < getParent().getHeight();
		}
	};
	JTable tricerasoftTable = new JTable(tricerasoftModel) {
		@Override
		public boolean getScrollableTracksViewportHeight() {
			return getPreferredSize().height < getParent().getHeight();
		}
	};
	JScrollPane tsp;
	/**
	 * This is the table's own selection model, so the later table.setSelectionMode call acts on
	 * the same object.
	 */
	ListSelectionModel selectionModel = table.getSelectionModel();
	JTextField jtfSearch = new JTextField();
	/** Register skin identities for every styled widget in this class. */
	public void registerSkinIds() {
		// Gives each styled widget an id, kind and state for the skin engine; it reads
		// fillerSearchField, which the constructor creates, so it must run after construction.
		SkinIds.reg(table,          "library.karaoke.table",    SkinKind.TABLE,      SkinState.CONTROL);
		SkinIds.reg(fillerTable,    "library.filler.table",     SkinKind.TABLE,      SkinState.CONTROL);
		SkinIds.reg(tricerasoftTable,"library.tricerasoft.table",SkinKind.TABLE,     SkinState.CONTROL);
		SkinIds.reg(jtfSearch,      "library.karaoke.search",   SkinKind.TEXT_FIELD, SkinState.CONTROL);
		SkinIds.reg(fillerSearchField, "library.filler.search",  SkinKind.TEXT_FIELD, SkinState.CONTROL);
		SkinIds.reg(sourceScope,    "library.scope",            SkinKind.COMBO,      SkinState.CONTROL);
	}

	// -----------------------------------------------------------------------
	// Search row

	final JComboBox<String> sourceScope = new JComboBox<>();
	/**
	 * Fixed first two entries of the scope picker; every further entry is a catalog name from
	 * karaokeTablePanel.sourceNames().
	 */
	private static final String SCOPE_ALL = "All songs", SCOPE_LOCAL = "Local only";

	// -----------------------------------------------------------------------
	// Extracted collaborators (search + drop-import)

	private SearchController searchController;
	private FileImportHandler fileImportHandler;


	JLabel searchLabel = new JLabel("Search: ");
	JPanel searchPanel = new JPanel(new MigLayout("insets 0 2 0 2", "[pref!][grow,fill]"));
	SkinButton clearSearchButton;

	// -----------------------------------------------------------------------
	// Misc state

	JPanel addSongsHintPanel;
	JTextArea addSongsHintLabel;
	/**
	 * Last point clicked in the karaoke table; the explore, mark-bad and delete handlers pick
	 * their row from it rather than from the selection.
	 */
	Point p;

	RotationEngine re;
	JFrame parentFrame;

	// -----------------------------------------------------------------------
	// Colours

	Color backgroundColor = SkinTheme.get().panelBg;
	/**
	 * Read from the theme once at construction, so widgets styled from these fields keep the
	 * colours of that moment.
	 */
	Color foregroundColor = SkinTheme.get().textPrimary;

	// -----------------------------------------------------------------------
	// Drag and Drop

	DataFlavor songDataFlavor;
	DataFlavor playlistEntryDataFlavor;

	/**
	 * Null until registerEnqueueEngine runs; some callers check for null, but updateFilelistPane,
	 * markFileGood and markFileBad call it directly and so need that registration first.
	 */
	private KaraokeTablePanel karaokeTablePanel;

	// -----------------------------------------------------------------------
	private int totalTriceraCount = 0;

	// -----------------------------------------------------------------------
	// Plugin DJ deck routing.
	//
	// The deck menu is supplied by the DJ plugin through the
	// LibraryMenuProvider path; the branch is gated on RunMode.
	static final String DECK_PLUGIN_ID = "com.cyvatix.dj";

	// -----------------------------------------------------------------------
	// Instance state for popup dialogs
	SingerDatabaseEntry response;
	/**
	 * Results of the modal singer dialogs, kept on the pane because the dialogs write them and
	 * PopAddNewEntry reads them after the dialog returns; PopAddNewEntry resets all three before
	 * each run.
	 */
	int responseTempo;
	int responsePitch;

	// -----------------------------------------------------------------------
	// Table column preferences manager
	private TableColumnPreferences colPrefs;

	// -----------------------------------------------------------------------
	// Constructor

	public FilelistPane(RotationEngine re, JFrame parentFrame) {
		super();
		this.re = re;
		this.parentFrame = parentFrame;
		f.setBackground(backgroundColor);
		f.setForeground(foregroundColor);
		// Single column, fill everything; gap 0 so the stacked rows have
		// zero inter-component spacing.
		f.setLayout(new MigLayout("fill, insets 0, gap 0"));
		// The later table.setSelectionMode call changes this same model to
		// MULTIPLE_INTERVAL_SELECTION, so the table ends up allowing several rows.
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		clearSearchButton = new SkinButton(SkinButton.Icon.X_BOX, 26, "Clear search");
		clearSearchButton.setBackground(SkinTheme.get().panelBg);
		clearSearchButton.setToolTipText("Configuration");
		clearSearchButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Setting empty text fires the search document listener, so the controller
				// re-filters as for any edit.
				jtfSearch.setText("");
			}
		});

		jtfSearch.setForeground(SkinTheme.get().vfdOn);
		jtfSearch.setBackground(SkinTheme.get().panelBgDark);
		jtfSearch.setCaretColor(SkinTheme.get().vfdOn);
		// The controller gets both sorters; updateFilelistTabState tells it which one is active.
		searchController = new SearchController(jtfSearch, sorter, fillerSorter);
		jtfSearch.getDocument().addDocumentListener(searchController.createDocumentListener());

		// Data flavor setup
		try {
			// JVM-local object-reference flavors carry the live object, so these drags work only
			// within this JVM; the class after "class=" must load or the constructor throws
			// ClassNotFoundException, which is printed and leaves the flavor null.
			songDataFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=DrabeRel.Singer.Song");
			playlistEntryDataFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=DrabeRel.Playlist.PlaylistEntry");
		} catch (ClassNotFoundException cnfe) { cnfe.printStackTrace(System.err); }

		// =====================================================================
		// Karaoke library table setup

		table.setOpaque(true);
		table.setDragEnabled(true);
		// The handler starts song drags from the selected row and takes file-list drops for import
		// through processDrop.
		table.setTransferHandler(new FilelistPaneTransferHandler());
		table.setBackground(backgroundColor);
		table.setForeground(foregroundColor);
		table.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
		table.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// setAutoCreateRowSorter installs a default sorter at once; setRowSorter below replaces it
		// with the shared sorter that SearchController filters.
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setRowSorter(sorter);
		table.setShowGrid(false);
		table.setGridColor(SkinTheme.get().panelBorder);
		table.setShowHorizontalLines(true);
		// Row colouring keyed on the times-played column.
		table.setDefaultRenderer(Object.class, new FilelistPaneTableColorCellRenderer(COL_TIMESPLAYED));

        // Per-table row style.
        TableRowStyle.register(table);

		// Row height is the font size plus 6 pixels, so a 12-point list font gives 18-pixel rows.
		table.setFont(new Font("SansSerif", Font.PLAIN, SkinTheme.get().listFontSize));
		table.setRowHeight(SkinTheme.get().listFontSize + 6);

		// =====================================================================
		// Tricerasoft table setup

		tricerasoftTable.setOpaque(true);
		tricerasoftTable.setDragEnabled(true);
		tricerasoftTable.setBackground(backgroundColor);
		tricerasoftTable.setForeground(foregroundColor);
		tricerasoftTable.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
		tricerasoftTable.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
		tricerasoftTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tricerasoftTable.setAutoCreateRowSorter(true);
		tricerasoftTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tricerasoftTable.setColumnSelectionAllowed(false);
		tricerasoftTable.setRowSelectionAllowed(true);
		tricerasoftTable.setRowSorter(tricerasoftSorter);
		tricerasoftTable.setShowGrid(false);
		tricerasoftTable.setGridColor(SkinTheme.get().panelBorder);
		tricerasoftTable.setShowHorizontalLines(true);
		tricerasoftTable.setDefaultRenderer(Object.class, new FilelistPaneTableColorCellRenderer());
		// Column order and widths are stored under their own key, apart from the karaoke table's.
		TableColumnPreferences.install(tricerasoftTable, "FilelistTricerasoft");
		TableRowStyle.register(tricerasoftTable);
		// Right-click menu with the row-style toggle.
		JPopupMenu triceraPopup = new JPopupMenu();
		triceraPopup.add(TableRowStyle.buildToggleMenuItem());
		tricerasoftTable.setComponentPopupMenu(triceraPopup);

		tricerasoftTable.setFont(new Font("SansSerif", Font.PLAIN, SkinTheme.get().listFontSize));
		tricerasoftTable.setRowHeight(SkinTheme.get().listFontSize + 6);

		// =====================================================================
		// Column headers

		model.addColumn("CD-ID");
		model.addColumn("Artist");
		model.addColumn("Title");
		model.addColumn("Genre");
		model.addColumn("File Name");
		model.addColumn("File Path");
		model.addColumn("Hash");
		model.addColumn("Length");
		model.addColumn("DbID");
		model.addColumn("# Times Played");
		model.addColumn("Marked Bad?");
		model.addColumn("Date Added");
		// The karaoke model ends with 12 columns, or 13 in DJ mode with BPM last; rows added
		// elsewhere must match that count.
		if (RunMode.isDj()) {
             // BPM column, DJ mode only.
             model.addColumn("BPM");
		}

		// Column order differs from the karaoke model; updateTricerasoftSonglistPane writes each
		// row in this same order.
		tricerasoftModel.addColumn("Cost");
		tricerasoftModel.addColumn("Manufacturer");
		tricerasoftModel.addColumn("CD-ID");
		tricerasoftModel.addColumn("Artist");
		tricerasoftModel.addColumn("Title");
		tricerasoftModel.addColumn("File Name");
		tricerasoftModel.addColumn("Genre");
		tricerasoftModel.addColumn("Format");
		tricerasoftModel.addColumn("Release Date");
		tricerasoftModel.addColumn("Hash");

		// =====================================================================
		// Popup menu

		popMenuEnqueue = new JMenu("Enqueue Song");
		// A JMenu opens a submenu rather than firing an action when clicked, so a mouse listener
		// runs the enqueue flow and hides the popup by hand.
		popMenuEnqueue.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				pop.setVisible(false);
				new PopAddNewEntry().actionPerformed(null);
			}
		});

		popMenuExploreFolder = new JMenuItem("Explore Item Folder");
		popMenuExploreFolder.addActionListener(new PopExploreFolder());
		popMenuBadFile = new JMenuItem("Note Bad File");
		popMenuBadFile.addActionListener(new PopNoteBadFile());
		popMenuUnmarkBadFile = new JMenuItem("Unmark Bad File");
		popMenuUnmarkBadFile.addActionListener(new PopUnmarkBadFile());
		popMenuDeleteSong = new JMenuItem("Delete Song From Database");
		popMenuDeleteSong.addActionListener(new PopDeleteSong());
		popMenuDeleteSongs = new JMenuItem("Delete Songs From Database");
		popMenuDeleteSongs.addActionListener(new PopDeleteSongs());
		popMenuRemoveAllBadFiles = new JMenuItem("Remove All Bad Files From Library");
		popMenuRemoveAllBadFiles.addActionListener(new PopRemoveAllBadFiles());

		f.setBackground(backgroundColor);
		f.setForeground(foregroundColor);

		// =====================================================================
		// Scroll panes

		sp = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The scroll bars take a colour supplier, so they read the current accent on each paint
		// and follow skin changes.
		sp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
		sp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
		sp.setBackground(SkinTheme.get().panelBg);
		sp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));

		tsp = new JScrollPane(tricerasoftTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		tsp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
		tsp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
		tsp.setBackground(SkinTheme.get().panelBg);
		tsp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));

		// =====================================================================
		// Filler library table setup

		fillerModel.addColumn("Title / URL");
		fillerModel.addColumn("Artist");
		fillerModel.addColumn("Genre");
		fillerModel.addColumn("Type");   // FILE / M3U / URL
		fillerModel.addColumn("Path");   // hidden backing column
		if (RunMode.isDj()) {
			// BPM column, DJ mode only.
			fillerModel.addColumn("BPM");
		}

		fillerTable.setBackground(SkinTheme.get().panelBg);
		fillerTable.setForeground(SkinTheme.get().vfdFillerOn);
		fillerTable.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
		fillerTable.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
		fillerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        fillerTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		fillerTable.setColumnSelectionAllowed(false);
		fillerTable.setRowSelectionAllowed(true);
		fillerTable.setShowGrid(false);
		fillerTable.setGridColor(SkinTheme.get().panelBorder);
		fillerTable.setShowHorizontalLines(true);
		fillerTable.setDragEnabled(true);
		// Filler drags offer COPY only and carry plain text: the backing paths of the selected
		// rows, which any text drop target can read.
		fillerTable.setTransferHandler(new javax.swing.TransferHandler() {
			@Override public int getSourceActions(javax.swing.JComponent c) { return COPY; }
			@Override protected java.awt.datatransfer.Transferable createTransferable(javax.swing.JComponent c) {
				int[] rows = fillerTable.getSelectedRows();
				if (rows.length == 0) return null;
				StringBuilder sb = new StringBuilder();
				for (int r : rows) {
					// View rows are converted to model rows because the filler sorter may reorder
					// or hide rows; null and blank paths are skipped.
					Object v = fillerModel.getValueAt(fillerTable.convertRowIndexToModel(r), FILLER_COL_PATH);
					if (v == null) continue;
					String path = v.toString().trim();
					if (path.isEmpty()) continue;
					// Separators go only between paths, so two rows give "a.mp3", a line break and
					// "b.mp3" with nothing trailing.
					if (sb.length() > 0) sb.append(System.lineSeparator());
					sb.append(path);
				}
				// Returning null when no path survived means no drag starts.
				return sb.length() == 0 ? null
						: new StringSelection(sb.toString());
			}
		});
		fillerTable.setRowHeight(SkinTheme.get().listFontSize + 6);
		fillerTable.setFont(new Font("SansSerif", Font.PLAIN, SkinTheme.get().listFontSize));

		// Widths go by position: the title gets most of the space, artist and type stay narrow.
		fillerTable.getColumnModel().getColumn(0).setPreferredWidth(380);
		fillerTable.getColumnModel().getColumn(1).setPreferredWidth(60);
		fillerTable.getColumnModel().getColumn(2).setPreferredWidth(100);
		fillerTable.getColumnModel().getColumn(3).setPreferredWidth(60);
		// Zero preferred, max and min width hide the path column while keeping it in the model for
		// lookups, drags and enqueueing.
		fillerTable.getColumnModel().getColumn(4).setPreferredWidth(0);
		fillerTable.getColumnModel().getColumn(4).setMaxWidth(0);
		fillerTable.getColumnModel().getColumn(4).setMinWidth(0);
		// Guarded because the BPM column exists only in DJ mode.
		if (fillerTable.getColumnModel().getColumnCount() > FILLER_COL_BPM) {
			fillerTable.getColumnModel().getColumn(FILLER_COL_BPM).setPreferredWidth(50);
		}

		fillerTable.setDefaultRenderer(Object.class, new FilelistPaneTableColorCellRenderer());
		// Per-table row style.
		TableRowStyle.register(fillerTable);
		// Saved order and widths are keyed with RunMode.layoutSuffix(), the same suffix used for
		// the column-visibility key below.
		fillerTable.setRowSorter(fillerSorter);
		// Save/restore filler column order + user-set widths across restarts.
		TableColumnPreferences.install(fillerTable, "FilelistFiller" + RunMode.layoutSuffix());

		// Let users pick + reorder which filler columns are visible.
		ColumnVisibilityManager.install(fillerTable, "filler_library" + RunMode.layoutSuffix());
		fsp = new JScrollPane(fillerTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		fsp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
		fsp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
		fsp.setBackground(SkinTheme.get().panelBg);
		fsp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));

		// A left double-click queues the selection: DJ mode sends each selected path to the
		// mixer's default deck, otherwise enqueueSelectedFiller batches them into the filler
		// playlist.
		fillerTable.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					if (RunMode.isDj()) {
					    enqueueSelectedFillerToDeck(null); // default deck via DeckMixer seam
					} else {
					    enqueueSelectedFiller();
					}
				}
			}
			@Override public void mousePressed(MouseEvent e)  { maybeShowFillerPopup(e); }
			@Override public void mouseReleased(MouseEvent e) { maybeShowFillerPopup(e); }
			// Popup triggers come on press on some platforms and on release on others, so both
			// events call this; right-clicking an unselected row first makes it the only
			// selection, while a click inside an existing multi-selection keeps it.
			private void maybeShowFillerPopup(MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				int viewRow = fillerTable.rowAtPoint(e.getPoint());
				if (viewRow >= 0 && !fillerTable.isRowSelected(viewRow)) {
					fillerTable.setRowSelectionInterval(viewRow, viewRow);
				}
				// The popup is rebuilt on every trigger so plugin items, deck targets and the
				// playlist list reflect the current state.
				buildFillerPopup().show(fillerTable, e.getX(), e.getY());
			}
		});

		// =====================================================================
		// Search row (shared across tabs)

		searchLabel.setForeground(SkinTheme.get().textPrimary);
		searchLabel.setBackground(SkinTheme.get().panelBg);
		searchPanel.add(searchLabel);
		searchPanel.add(jtfSearch, "growx");
		searchPanel.add(clearSearchButton, "dock east");
		// Virtual libraries: a scope picker (All / Local / per catalog). Hidden
		// until a source is available (see sourceSongsReloaded()).
		sourceScope.setToolTipText("Which songs the search shows: your library, a streaming catalog, or both");
		sourceScope.setForeground(SkinTheme.get().textPrimary);
		sourceScope.setBackground(SkinTheme.get().panelBgDark);
		sourceScope.setVisible(false);
		// Every picker change re-applies the scope; sourceSongsReloaded detaches this listener
		// while it repopulates the items.
		sourceScope.addActionListener(ev -> applySourceScope());
		searchPanel.add(sourceScope, "dock east, gapx 4 4");
		searchPanel.setForeground(foregroundColor);
		searchPanel.setBackground(backgroundColor);

		// Filler search field
	fillerSearchField = new JTextField();
	fillerSearchField.setForeground(SkinTheme.get().vfdOn);
	fillerSearchField.setBackground(SkinTheme.get().panelBgDark);
	fillerSearchField.setCaretColor(SkinTheme.get().vfdOn);
	fillerSearchField.getDocument().addDocumentListener(new DocumentListener() {
		@Override public void changedUpdate(DocumentEvent e) { applyFillerFilter(); }
		@Override public void insertUpdate(DocumentEvent e)  { applyFillerFilter(); }
		@Override public void removeUpdate(DocumentEvent e)  { applyFillerFilter(); }
	});
	JLabel fillerSearchLabel = new JLabel("Search: ");
	fillerSearchLabel.setForeground(SkinTheme.get().textPrimary);
	fillerSearchLabel.setBackground(SkinTheme.get().panelBg);
	SkinButton fillerClearBtn = new SkinButton(SkinButton.Icon.X_BOX, 26, "Clear search");
	fillerClearBtn.setBackground(SkinTheme.get().panelBg);
	fillerClearBtn.addActionListener(ev -> fillerSearchField.setText(""));
	// Same two-column layout as the karaoke search panel, so the two can be swapped into searchRow
	// without a jump.
	fillerSearchPanel = new JPanel(new MigLayout("insets 0 2 0 2", "[pref!][grow,fill]"));
	fillerSearchPanel.add(fillerSearchLabel);
	fillerSearchPanel.add(fillerSearchField, "growx");
	fillerSearchPanel.add(fillerClearBtn, "dock east");
	fillerSearchPanel.setForeground(foregroundColor);
	fillerSearchPanel.setBackground(backgroundColor);

		// =====================================================================
		// Count labels and Add to Library buttons (per-tab)

		karaokeCountLabel = new JLabel("0 songs in library");
		karaokeCountLabel.setForeground(SkinTheme.get().textDim);
		karaokeCountLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
		karaokeCountLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

		fillerCountLabel = new JLabel("0 tracks");
		fillerCountLabel.setForeground(SkinTheme.get().textDim);
		fillerCountLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
		fillerCountLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

		// Hint panel
		addSongsHintLabel = new JTextArea();
		addSongsHintLabel.setEditable(false);
		addSongsHintLabel.setFocusable(false);
		addSongsHintLabel.setOpaque(false);
		addSongsHintLabel.setLineWrap(true);
		addSongsHintLabel.setWrapStyleWord(true);
		addSongsHintLabel.setForeground(SkinTheme.get().textActive);
		addSongsHintLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		addSongsHintPanel = new JPanel(new BorderLayout());
		addSongsHintPanel.setOpaque(true);
		addSongsHintPanel.setBackground(SkinTheme.get().panelBg);
		addSongsHintPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder), BorderFactory.createEmptyBorder(8, 10, 8, 10)));
		addSongsHintPanel.add(addSongsHintLabel, BorderLayout.CENTER);
		// Hidden until an import hint is requested.
		addSongsHintPanel.setVisible(false);

		// =====================================================================
		// Tab panels

		karaokeTabPanel = new JPanel(new MigLayout("fill, insets 0, gap 0", "[grow,fill]", "[grow,fill,push][pref!]"));
		karaokeTabPanel.setBackground(SkinTheme.get().panelBg);
		karaokeTabPanel.add(sp, "cell 0 0, grow");
		// The count label takes the spare width and the add button keeps its preferred size.
		JPanel karaokeBottomRow = new JPanel(new MigLayout("insets 0, gap 0", "[grow,fill][pref!]", "[pref!]"));
		karaokeBottomRow.setOpaque(false);
		karaokeBottomRow.add(karaokeCountLabel, "growx");
		karaokeBottomRow.add(makeAddToLibraryButton(false));
		karaokeTabPanel.add(karaokeBottomRow, "cell 0 1, growx");

		fillerTabPanel = new JPanel(new MigLayout("fill, insets 0, gap 0", "[grow,fill]", "[grow,fill,push][pref!]"));
		fillerTabPanel.setBackground(SkinTheme.get().panelBg);
		fillerTabPanel.add(fsp, "cell 0 0, grow");
		// The filler row adds a playlist button before the library button, with a 3-pixel gap
		// between the three parts.
		JPanel fillerBottomRow = new JPanel(new MigLayout("insets 0, gap 3", "[grow,fill][pref!][pref!]", "[pref!]"));
		fillerBottomRow.setOpaque(false);
		fillerBottomRow.add(fillerCountLabel, "growx");
		fillerBottomRow.add(makeAddToPlaylistButton());
		fillerBottomRow.add(makeAddToLibraryButton(true));
		fillerTabPanel.add(fillerBottomRow, "cell 0 1, growx");

		// =====================================================================
		// Filelist CardLayout: KARAOKE / FILLER

		filelistCards = new CardLayout();
		// The names KARAOKE and FILLER are the strings updateFilelistTabState passes to show.
		filelistCardPanel = new JPanel(filelistCards);
		filelistCardPanel.add(karaokeTabPanel, "KARAOKE");
		filelistCardPanel.add(fillerTabPanel, "FILLER");

		countCards = new CardLayout();
		countCardPanel = new JPanel(countCards);
		countCardPanel.setOpaque(false);

		// An empty transparent panel filling the fixed 20-pixel bottom row.
		gridRow4 = new JPanel();
		gridRow4.setOpaque(false);

		// =====================================================================
		// LED tab buttons and search panel (built before grid so they exist)

		karaokeTabBtn = makeLedTab("Karaoke", true);
		fillerTabBtn  = makeLedTab("Filler",  false);
		// searchRow holds one search panel at a time; updateFilelistTabState swaps the karaoke and
		// filler panels in and out of it.
		searchRow = new JPanel(new MigLayout("insets 0, gap 0", "[grow,fill]", "[pref!]"));
		searchRow.setBackground(SkinTheme.get().panelBg);
		searchRow.add(searchPanel, "growx");

		// Tab clicks only set the view; updateFilelistTabState does the card, LED and search swap.
		karaokeTabBtn.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				filelistView = FilelistView.MEDIA;
				updateFilelistTabState();
			}
		});
		fillerTabBtn.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				filelistView = FilelistView.FILLER;
				updateFilelistTabState();
			}
		});

		// The leading empty label takes the growing column, pushing the two tabs to the right
		// edge.
		tabStrip = new JPanel(new MigLayout("insets 0, gap 2", "[grow,fill][][]", "[pref!]"));
		tabStrip.setBackground(SkinTheme.get().panelBg);
		tabStrip.add(new JLabel(""));
		tabStrip.add(karaokeTabBtn);
		tabStrip.add(fillerTabBtn);

		// =====================================================================
		// Public component references

		gridRow1 = tabStrip;
		gridRow2 = searchRow;
		gridRow3 = filelistCardPanel;

		// =====================================================================
		// Add to f — single column, fill everything

		f.add(gridRow1, "growx, h 28!, wrap");
		f.add(gridRow2, "growx, h 26!, wrap");
		// Only the card panel grows; the tab strip, search row and bottom row keep fixed heights
		// of 28, 26 and 20 pixels.
		f.add(gridRow3, "grow, push, wrap");
		f.add(gridRow4, "growx, h 20!");

		// =====================================================================
		// Mouse listeners

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Saved for the popup handlers, which resolve their row from this point.
				p = e.getPoint();
				if (e.getClickCount() == 2) {
					if (table.rowAtPoint(p) >= 0) {
						int modelRow = table.convertRowIndexToModel(table.rowAtPoint(p));
						// Column 6 is COL_HASH, the key used to look the song up.
						String songHash = (String) table.getModel().getValueAt(modelRow, 6);
						// Both branches below handle a null result, so a hash that no longer
						// resolves does nothing.
						Song clickedSong = SongSources.resolveSong(dbm.mdb, songHash, false);
						// Double-click: DJ mode sends the song to the default deck,
						// karaoke mode opens the singer entry dialog.
						boolean djMode = RunMode.isDj();
						if (djMode) {
							if (clickedSong != null) {
								// Default deck via the DeckMixer seam.
								String pth = clickedSong.getSongPath();
								DeckMixer mix = DeckMixer.get();
								// Blank or missing paths are not sent to the mixer.
								if (mix != null && pth != null && !pth.trim().isEmpty()) {
									mix.enqueue(mix.defaultTarget(), pth);
								}
							}
							// DJ mode returns here, so the singer dialog and the empty-area hint
							// below are not reached.
							return;
						}
						// Perform Action for double-click
						if (clickedSong != null && re != null && ee != null) {
							SingerEntryDialog sed = new SingerEntryDialog(
									parentFrame, clickedSong, dbm, ee, re);
							sed.setVisible(true);
						} else if (re == null || ee == null) {
							System.err.println("[FilelistPane] Rotation/Enqueue engine not ready yet");
						}
					} else if (table.rowAtPoint(p) <= -1) {
						showAddSongsMessage("If you want to add more songs to your library,\n" +
								"Drag and Drop .ZIP's, MP3/CDG pairs, or video files (MP4, MKV) into the filelist pane");
					}
				}
				if (e.getButton() == MouseEvent.BUTTON3) {
					// Right-click is handled by mousePressed/mouseReleased.
					e.consume();
				} else if (table.rowAtPoint(p) <= -1) {
					showAddSongsMessage("If you want to add more songs to your library,\n" +
							"Drag and Drop .ZIP's, MP3/WAV/OGG+CDG pairs, or video files (MP4, MKV) into the filelist pane");
				}
			}
		});

		// Second listener for popup triggers; once registerEnqueueEngine has created
		// karaokeTablePanel, that panel's own popup listener takes over and this one returns
		// early.
		table.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override public void mousePressed(java.awt.event.MouseEvent e)  { maybeShowKaraokePopup(e); }
			@Override public void mouseReleased(java.awt.event.MouseEvent e) { maybeShowKaraokePopup(e); }
			private void maybeShowKaraokePopup(java.awt.event.MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				if (karaokeTablePanel != null) return; // deferred to KaraokeTablePanel
				int viewRow = table.rowAtPoint(e.getPoint());
				if (viewRow >= 0 && !table.isRowSelected(viewRow)) {
					table.setRowSelectionInterval(viewRow, viewRow);
				}
				JPopupMenu km = buildKaraokePopup();
				// The menu holds only plugin items, so it is shown only when at least one plugin
				// supplied one.
				if (km.getComponentCount() > 0) km.show(table, e.getX(), e.getY());
			}
		});
		f.setVisible(true);
		this.setVisible(true);

		// Restores saved karaoke column order and widths after every column has been added.
		loadPreferences();

		// Anchors for the tour's spotlights.
		DrabeRel.Tour.TourAnchors.register("library.search", jtfSearch);
		DrabeRel.Tour.TourAnchors.register("library.table",  table);

		// Lets users pick which columns are visible and reorder them.
		ColumnVisibilityManager.install(table, "filelist" + RunMode.layoutSuffix());
	}

	/** Test-harness probe: reports what a drag from the karaoke table would carry. */
	String dragPayloadForHarness() {
		// Reports what createTransferable would produce for the current selection: a message when
		// the table lacks a StringTransferHandler, "null" when no song resolves from the selected
		// row, otherwise the transferable's class name.
		javax.swing.TransferHandler th = table.getTransferHandler();
		if (!(th instanceof StringTransferHandler)) return "(no song transfer handler)";
		Object t = ((StringTransferHandler) th).createTransferable(table);
		return t == null ? "null (no drag starts)" : t.getClass().getSimpleName();
	}

	// ---- Virtual-library scope (catalogs mixed into the table) ----------

	/** Identify a row backed by a streaming catalog. */
	boolean isSourceModelRow(int modelRow) {
		// False before karaokeTablePanel exists, so every row counts as local until then.
		return karaokeTablePanel != null && karaokeTablePanel.isSourceRow(modelRow);
	}

	/** The configured catalog set changed — rebuild the scope picker's names,
	 *  preserve the user's last choice when it still exists. */
	void sourceSongsReloaded() {
		// With no table panel yet the catalog list is empty, which empties and hides the picker
		// below.
		List<String> names = karaokeTablePanel == null
		        ? java.util.Collections.emptyList() : karaokeTablePanel.sourceNames();
		Object keep = sourceScope.getSelectedItem();
		// Listeners are detached while items are rebuilt because removeAllItems and addItem change
		// the selection and would fire applySourceScope on half-built contents; they are restored
		// afterwards and applySourceScope runs once at the end.
		java.awt.event.ActionListener[] ls = sourceScope.getActionListeners();
		for (java.awt.event.ActionListener l : ls) sourceScope.removeActionListener(l);
		sourceScope.removeAllItems();
		if (!names.isEmpty()) {
		    sourceScope.addItem(SCOPE_ALL);
		    sourceScope.addItem(SCOPE_LOCAL);
		    for (String n : names) sourceScope.addItem(n);
		    // Keeps the previous choice if it is Local or a catalog still present, otherwise falls
		    // back to All; a user who had catalog X selected sees All songs once X is gone from
		    // names.
		    sourceScope.setSelectedItem(keep != null && (SCOPE_LOCAL.equals(keep) || names.contains(keep))
		            ? keep : SCOPE_ALL);
		}
		for (java.awt.event.ActionListener l : ls) sourceScope.addActionListener(l);
		// With no catalogs the picker is hidden, and applySourceScope treats a hidden picker as
		// All.
		sourceScope.setVisible(!names.isEmpty());
		searchPanel.revalidate();
		applySourceScope();
	}

	/** Push the scope picker's choice into the search controller. */
	private void applySourceScope() {
		// Nothing to filter until the controller exists.
		if (searchController == null) return;
		// A hidden picker counts as no choice, so the scope resets to every row.
		Object sel = sourceScope.isVisible() ? sourceScope.getSelectedItem() : null;
		if (sel == null || SCOPE_ALL.equals(sel)) {
		    searchController.setKaraokeScope(null);                     // everything
		} else if (SCOPE_LOCAL.equals(sel)) {
		    searchController.setKaraokeScope(mr -> !isSourceModelRow(mr)); // local only
		} else {
		    // For one catalog a row must be a source row and its CD-ID column must equal the
		    // catalog name; picking catalog X keeps only source rows whose column 0 reads X.
		    String name = sel.toString();                               // one catalog
		    searchController.setKaraokeScope(mr -> isSourceModelRow(mr)
		            && name.equals(model.getValueAt(mr, COL_CDID)));
		}
	}

	/**
	 * Starts the Windows explorer on the path without waiting for it; an IOException from exec
	 * goes to the caller.
	 */
	public void openFolder(String path) throws IOException {
		String[] run = {"explorer.exe", path};
		Runtime.getRuntime().exec(run);
	}

	/**
	 * Delegates to fileImportHandler, which exists only after registerDatabaseManager.
	 */
	public Msg addTricerasoftSong(File f, String tricerasoftTrackcode) {
		return fileImportHandler.addTricerasoftSong(f, tricerasoftTrackcode);
	}

	/**
	 * karaokeTablePanel rebuilds the karaoke rows, so this needs registerEnqueueEngine to have
	 * run.
	 */
	public void updateFilelistPane() {
		karaokeTablePanel.updateFilelistPane();
	}

	/** Test-harness access to the karaoke table panel. */
	KaraokeTablePanel karaokeTablePanelForHarness() {
		return karaokeTablePanel;
	}

	/**
	 * Clears the model, then adds one row per record from dbm.tdb in the constructor's column
	 * order; the loop variable ends at sl.size(), so totalTriceraCount equals the number of
	 * records.
	 */
	public void updateTricerasoftSonglistPane() {
		System.out.println("Updating Tricerasoft Songlist Pane");
		ArrayList<TricerasoftSong> sl = dbm.tdb.getSongDatabase();
		System.out.println("sl size = " + sl.size());
		System.out.println("Model size=" + tricerasoftModel.getRowCount());
		System.out.println("Table size=" + tricerasoftTable.getRowCount());
		tricerasoftModel.getDataVector().removeAllElements();
		tricerasoftModel.fireTableDataChanged();
		int i = 0;

		for (i = 0; i < sl.size(); i++) {
			tricerasoftModel.addRow(new Object[]{sl.get(i).price, sl.get(i).manufacturer, sl.get(i).trackcode, sl.get(i).artist, sl.get(i).title, sl.get(i).link, sl.get(i).genre, sl.get(i).format, sl.get(i).releasedate, sl.get(i).hash});
			tricerasoftModel.fireTableDataChanged();
		}
		totalTriceraCount = i;
	}

	/**
	 * Flips between karaoke and filler; from the plugin view it returns to karaoke.
	 */
	public void toggleMediaView() {
		if (filelistView == FilelistView.MEDIA) {
			filelistView = FilelistView.FILLER;
		} else {
			filelistView = FilelistView.MEDIA;
		}
		updateFilelistTabState();
	}

	/**
	 * Turns filelistView into visible state in one place: it points the search controller at the
	 * matching sorter (none in the plugin view), relights the LED tabs, shows the card and swaps
	 * the search row's panel.
	 */
	private void updateFilelistTabState() {
		boolean isKaraoke = (filelistView == FilelistView.MEDIA);
		boolean isFiller  = (filelistView == FilelistView.FILLER);
		boolean isPlugin  = (filelistView == FilelistView.PLUGIN);

		// Reroute search to whichever tab is active.
		searchController.setActiveSorter(isKaraoke ? sorter : (isFiller ? fillerSorter : null));

		// Tab LEDs
		setLedTabActive(karaokeTabBtn, isKaraoke);
		setLedTabActive(fillerTabBtn,  isFiller);
		for (PluginTabEntry pte : pluginTabs) {
			setLedTabActive(pte.tabBtn, isPlugin && pte.cardKey.equals(activePluginTabKey));
		}

		if (isKaraoke) {
			filelistCards.show(filelistCardPanel, "KARAOKE");
			if (countCards != null && countCardPanel != null) countCards.show(countCardPanel, "KARAOKE");
			searchRow.removeAll(); searchRow.add(searchPanel, "growx");
			searchRow.revalidate(); searchRow.repaint();
			// Re-applies the current karaoke search words to the karaoke sorter so its filter
			// matches jtfSearch after the switch.
			newFilter(getWords(), sorter);
		} else if (isFiller) {
			filelistCards.show(filelistCardPanel, "FILLER");
			if (countCards != null && countCardPanel != null) countCards.show(countCardPanel, "FILLER");
			searchRow.removeAll(); searchRow.add(fillerSearchPanel, "growx");
			searchRow.revalidate(); searchRow.repaint();
			// Filler rows are reloaded from dbm.fdb each time the tab is shown, then the filler
			// search text is re-applied to the fresh rows.
			updateFillerPane();
			applyFillerFilter();
		} else if (isPlugin && activePluginTabKey != null) {
			filelistCards.show(filelistCardPanel, activePluginTabKey);
			searchRow.removeAll(); searchRow.revalidate(); searchRow.repaint();
		}
	}

	/**
	 * Each whitespace-separated word becomes a case-insensitive literal match against any column,
	 * hidden path included, and every word must match; "rock 80s" keeps rows where some column
	 * contains "rock" and some column contains "80s".
	 */
	private void applyFillerFilter() {
		String text = fillerSearchField.getText().trim();
		if (text.isEmpty()) {
			fillerSorter.setRowFilter(null);
		} else {
			String[] words = text.split("\\s+");
			java.util.List<RowFilter<Object,Object>> filters = new java.util.ArrayList<>();
			// Pattern.quote makes characters such as "(" or "." match literally instead of as
			// regex syntax.
			for (String w : words) filters.add(RowFilter.regexFilter("(?i)" + java.util.regex.Pattern.quote(w)));
			fillerSorter.setRowFilter(RowFilter.andFilter(filters));
		}
	}

	/**
	 * Builds a clickable tab whose active state lives in the "ledActive" client property; the tab
	 * background and the small LED inside both read that property when painting, so
	 * setLedTabActive only has to change it and repaint.
	 */
	public static JPanel makeLedTab(String label, boolean active) {
		JPanel tab = new JPanel(new MigLayout("insets 4 10 4 10, gap 4", "[][grow]", "[pref!]")) {
			@Override protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D)g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int w = getWidth(), h = getHeight();
				boolean isActive = Boolean.TRUE.equals(getClientProperty("ledActive"));
				// Let the active skin paint the tab first; normal vs. active
				// maps to the skin's two states.
				if (SkinEngine.paint(this, g2, isActive ? "active" : "normal")) {
					g2.dispose();
					return;
				}
				// Fallback (skin painted nothing): hand-drawn bevel. The lit
				// variant uses SkinTheme.panelBg.
				if (isActive)
					g2.setColor(SkinTheme.get().panelBg);
				else
					g2.setColor(new Color(24, 24, 28));
				g2.fillRect(0, 0, w, h);
				// Light top and left edges with dark right and bottom edges give the fallback tab
				// a raised look.
				g2.setColor(new Color(56,56,64));  g2.drawLine(0,0,w-1,0);   g2.drawLine(0,0,0,h-1);
				g2.setColor(new Color(16,16,20));  g2.drawLine(w-1,0,w-1,h-1); g2.drawLine(0,h-1,w-1,h-1);
				g2.dispose();
			}
		};
		tab.setOpaque(false);
		tab.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		tab.putClientProperty("ledActive", active);
		JPanel led = new JPanel() {
			@Override protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D)g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				JPanel parent = (JPanel)getParent();
				// The LED keeps no state of its own; it reads the parent tab's property so one
				// flag drives both.
				boolean on = parent != null && Boolean.TRUE.equals(parent.getClientProperty("ledActive"));
				// Centres an 8-pixel circle in the 14-pixel LED panel, (14 - 8) / 2 = 3 on each
				// axis.
				int sz = 8, x = (getWidth()-sz)/2, y = (getHeight()-sz)/2;
				if (on) {
					// The lit LED is a translucent halo 2 pixels larger on every side, the green
					// body and a small highlight.
					g2.setColor(new Color(0,204,0,64)); g2.fillOval(x-2,y-2,sz+4,sz+4);
					g2.setColor(new Color(0,204,0));   g2.fillOval(x,y,sz,sz);
					g2.setColor(new Color(102,255,102)); g2.fillOval(x+2,y+1,3,3);
				} else {
					g2.setColor(new Color(51,51,51));  g2.fillOval(x,y,sz,sz);
					g2.setColor(new Color(34,34,34));  g2.drawOval(x,y,sz,sz);
				}
				g2.dispose();
			}
		};
		led.setOpaque(false); led.setPreferredSize(new Dimension(14,14));
		JLabel lbl = new JLabel(label);
		lbl.setForeground(active ? SkinTheme.get().textPrimary : SkinTheme.get().textDim);
		lbl.setFont(new Font("SansSerif", Font.BOLD, 12));
		// Marks the label so setLedTabActive can find it among the tab's children.
		lbl.putClientProperty("tabLabel", true);
		tab.add(led); tab.add(lbl);
		return tab;
	}

	/**
	 * Only labels carrying the tabLabel marker are recoloured; the background and LED repaint from
	 * the property.
	 */
	public static void setLedTabActive(JPanel tab, boolean active) {
		tab.putClientProperty("ledActive", active);
		for (Component c : tab.getComponents()) {
			if (c instanceof JLabel && Boolean.TRUE.equals(((JLabel)c).getClientProperty("tabLabel")))
				((JLabel)c).setForeground(active ? SkinTheme.get().textPrimary : SkinTheme.get().textDim);
		}
		tab.repaint();
	}

	// =========================================================================
	// Plugin tab API
	// =========================================================================

	/**
	 * Deprecated: plugin panels no longer mount as filelist tabs. The call is
	 * routed to MediaLibraryWindow.addPluginNode(...).
	 */
	@Deprecated
	public void addPluginTab(String title, JPanel panel) {
		System.err.println("[FilelistPane] addPluginTab('" + title +
				"') is deprecated. Routing to MediaLibraryWindow instead.");
		if (Main.mediaLibrary != null) {
			Main.mediaLibrary.addPluginNode(title, panel, null);
		}
	}

	// -----------------------------------------------------------------------
	// Filler playlists

	/** Trimmed, non-empty backing paths of the selected filler rows. */
	private java.util.List<String> selectedFillerPaths() {
		// Selected view rows are mapped to model rows, so sorting or filtering does not change
		// which paths are returned.
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int vr : fillerTable.getSelectedRows()) {
			int mr = fillerTable.convertRowIndexToModel(vr);
			Object o = fillerModel.getValueAt(mr, FILLER_COL_PATH);
			if (o == null) continue;
			String path = o.toString().trim();
			if (!path.isEmpty()) out.add(path);
		}
		return out;
	}

	/** "Playlists" submenu: add the selected filler rows to a new or existing playlist. */
	private JMenu buildPlaylistsMenu() {
		JMenu menu = new JMenu("Playlists");
		// Paths are captured when the menu is built, so its items act on the selection at
		// right-click time.
		java.util.List<String> paths = selectedFillerPaths();
		JMenuItem newItem = new JMenuItem("New...");
		newItem.addActionListener(e -> {
			String name = JOptionPane.showInputDialog(fillerTable, "New playlist name:", "New Playlist", JOptionPane.PLAIN_MESSAGE);
			// A cancelled name dialog returns null and ends the action; a null from create is
			// reported as an error.
			if (name == null) return;
			PlaylistFile created = PlaylistCatalog.get().create(name);
			if (created == null) {
				JOptionPane.showMessageDialog(fillerTable, "Could not create that playlist.", "Playlists", JOptionPane.ERROR_MESSAGE);
				return;
			}
			reportPlaylistAdd(created, PlaylistOps.addToPlaylist(created, paths));
		});
		menu.add(newItem);
		JMenu existing = new JMenu("Existing");
		// Existing is disabled when the catalog has no playlists, and the whole submenu is
		// disabled when no selected row has a path.
		java.util.List<PlaylistFile> all = PlaylistCatalog.get().list();
		for (PlaylistFile pl : all) {
			JMenuItem mi = new JMenuItem(pl.displayName());
			mi.addActionListener(e -> reportPlaylistAdd(pl, PlaylistOps.addToPlaylist(pl, paths)));
			existing.add(mi);
		}
		existing.setEnabled(!all.isEmpty());
		menu.add(existing);
		menu.setEnabled(!paths.isEmpty());
		return menu;
	}

	/** Refresh the playlist library view and tell the user how many items were added. */
	private void reportPlaylistAdd(PlaylistFile pl, int added) {
		// The catalog refresh is queued on the event thread; added is the count addToPlaylist
		// returned, and 0 gets the already-present wording.
		if (Main.playlistLibraryPane != null) {
			SwingUtilities.invokeLater(Main.playlistLibraryPane::refreshCatalog);
		}
		JOptionPane.showMessageDialog(fillerTable,
				added == 0 ? "Nothing new to add -- those entries are already in \"" + pl.displayName() + "\"."
						: "Added " + added + " item(s) to \"" + pl.displayName() + "\".",
				"Playlists", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Uses the theme's button colours, unlike the library button; its popup offers files, a folder
	 * or another playlist's tracks, and each path list ends in addToChosenPlaylist.
	 */
	private JButton makeAddToPlaylistButton() {
		JButton btn = new JButton("Add to Playlist");
		btn.setFont(new Font("Dialog", Font.PLAIN, 9));
		btn.setOpaque(true);
		btn.setContentAreaFilled(true);
		btn.setBackground(SkinTheme.get().buttonBg);
		btn.setForeground(SkinTheme.get().buttonPlayFg);
		btn.setFocusPainted(false);
		btn.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createRaisedBevelBorder(),
			BorderFactory.createEmptyBorder(3, 8, 3, 8)));
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		JPopupMenu menu = new JPopupMenu();
		JMenuItem addFiles = new JMenuItem("Add file(s)...");
		addFiles.addActionListener(e -> {
			java.util.List<File> picked = NativeFileChooser.openFiles(btn, "Add file(s) to a playlist");
			// An empty pick ends the action without asking for a playlist.
			if (picked.isEmpty()) return;
			java.util.List<String> paths = new java.util.ArrayList<>();
			for (File file : picked) paths.add(file.getAbsolutePath());
			addToChosenPlaylist(btn, paths);
		});
		JMenuItem addFolder = new JMenuItem("Add folder...");
		addFolder.addActionListener(e -> {
			File dir = NativeFileChooser.openFolder(btn, "Add folder to a playlist", null);
			if (dir == null) return;
			// An empty folder result reaches addToChosenPlaylist, which answers with its
			// nothing-playable message.
			addToChosenPlaylist(btn, PlaylistOps.collectMediaFiles(dir));
		});
		JMenuItem addPlaylist = new JMenuItem("Add playlist...");
		addPlaylist.addActionListener(e -> {
			PlaylistFile src = PlaylistOps.pickPlaylist(btn, "Copy the tracks from which playlist?", "Add playlist", true);
			if (src == null) return;
			// Adds the source playlist's stored paths to the chosen playlist.
			addToChosenPlaylist(btn, src.load().paths());
		});
		menu.add(addFiles);
		menu.add(addFolder);
		menu.addSeparator();
		menu.add(addPlaylist);
		btn.addActionListener(e -> menu.show(btn, 0, -menu.getPreferredSize().height));
		return btn;
	}

	/** Ask which playlist to add {@code paths} to (or create one), then add them. */
	private void addToChosenPlaylist(JComponent parent, java.util.List<String> paths) {
		// Null and empty lists both get the message, so callers can pass a chooser result
		// unchecked.
		if (paths == null || paths.isEmpty()) {
			JOptionPane.showMessageDialog(parent, "Nothing playable to add.", "Playlists", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// A null destination means the user cancelled the pick.
		PlaylistFile dest = PlaylistOps.pickOrCreatePlaylist(parent, "Add " + paths.size() + " item(s) to:", "Add to Playlist");
		if (dest == null) return;
		reportPlaylistAdd(dest, PlaylistOps.addToPlaylist(dest, paths));
	}

	/**
	 * Immutable record of one plugin tab: cardKey names its card in filelistCardPanel and tabBtn
	 * is the LED tab lit for it.
	 */
	private static class PluginTabEntry {
		final String title;
		final String cardKey;
		final JPanel tabBtn;
		final JPanel panel;
		PluginTabEntry(String title, String cardKey, JPanel tabBtn, JPanel panel) {
			this.title = title; this.cardKey = cardKey; this.tabBtn = tabBtn; this.panel = panel;
		}
	}

	// -----------------------------------------------------------------------
	// Filler library tab

	public void updateFillerPane() {
		// Rows are cleared before the fdb check, so with no filler database the table is left
		// empty and the count label keeps its old text.
		fillerModel.getDataVector().removeAllElements();
		fillerModel.fireTableDataChanged();
		if (dbm.fdb == null) return;
		// M3U entries (playlists) show only their display name; the Type
		// column says "M3U".
		boolean bpmCol = fillerModel.getColumnCount() > FILLER_COL_BPM;
		for (DrabeRel.Filler.FillerEntry e : dbm.fdb.getEntries()) {
			// Rows are sized to the model's column count, so the BPM slot exists only in DJ mode.
			Object[] row = new Object[fillerModel.getColumnCount()];
			row[FILLER_COL_TITLE]   = e.displayName;
			row[FILLER_COL_ARTIST]  = e.artist;
			row[FILLER_COL_GENRE]   = e.genre;
			// URL is tested before M3U, so an entry that answers both is labelled URL.
			row[FILLER_COL_TYPE]    = e.isUrl() ? "URL" : (e.isM3u() ? "M3U" : "FILE");
			row[FILLER_COL_PATH]    = e.path;
			if (bpmCol) {
				double bpm = 0.0;
				// Any failure in BPM analysis is swallowed and leaves the cell empty; a positive
				// result is rounded, so 127.6 becomes 128.
				try {
					bpm = DrabeRel.Audio.TrackAnalysis.bpmFor(e.path);
				} catch (Throwable ignored) {}
				row[FILLER_COL_BPM] = bpm > 0 ? (int) Math.round(bpm) : null;
			}
			fillerModel.addRow(row);
		}
		fillerModel.fireTableDataChanged();
		// Count label reads "N items (M playlists)" when M3Us exist, else
		// "N tracks".
		int total = fillerModel.getRowCount();
		if (dbm.fdb != null) {
			// Playlists are counted apart from the row total: 40 rows of which 3 are M3Us read "40
			// items (3 playlists)".
			long m3uCount = dbm.fdb.getEntries().stream().filter(DrabeRel.Filler.FillerEntry::isM3u).count();
			if (m3uCount > 0) {
				fillerCountLabel.setText(total + " items (" + m3uCount + " playlists)");
			} else {
				fillerCountLabel.setText(total + " tracks");
			}
		} else {
			fillerCountLabel.setText(total + " tracks");
		}
	}

	/** Enqueue the selected filler tracks to a specific deck (DJ mode) through
     *  the {@link DeckMixer} seam. Null target = mixer's default. */
    private void enqueueSelectedFillerToDeck(Deck.Id id) {
        // Without a mixer nothing happens; a null id resolves to the mixer's default deck. Each
        // selected path is enqueued in selection order, M3U entries as their own path without
        // expansion.
        DeckMixer mix = DeckMixer.get();
        if (mix == null) return;
        if (id == null) id = mix.defaultTarget();
         int[] rows = fillerTable.getSelectedRows();
           for (int r : rows) {
               int modelRow = fillerTable.convertRowIndexToModel(r);
               Object pathObj = fillerModel.getValueAt(modelRow, FILLER_COL_PATH);
               if (pathObj == null) continue;
               String path = pathObj.toString();
               if (path.trim().isEmpty()) continue;
               mix.enqueue(id, path);
           }
     }

	/**
	 * Build the filler right-click popup. DJ builds get the plugin deck menu first
	 * (see {@link #DECK_PLUGIN_ID}); the karaoke build gets "Enqueue Selected"
	 * instead. Plugin items and the row-style toggle follow.
	 */
	private JPopupMenu buildFillerPopup() {
		JPopupMenu popup = new JPopupMenu();
		java.util.List<SongInfo> sel = selectedFillerSongs();
		boolean dj = RunMode.isDj();
		// Deck targets lead in DJ mode, followed by a separator if any were added.
		if (appendDeckMenu(popup, LibraryTarget.FILLER, sel) > 0) popup.addSeparator();
		if (!dj) {
			// Karaoke-only single-target enqueue; the DJ build uses the deck menu instead.
			JMenuItem enqueue = new JMenuItem("Enqueue Selected");
			enqueue.addActionListener(ev -> enqueueSelectedFiller());
			popup.add(enqueue);
		}
		popup.addSeparator();
		popup.add(buildPlaylistsMenu());
		appendPluginMenuItems(popup, LibraryTarget.FILLER, sel);
		// Row-style toggle.
		popup.addSeparator();
		popup.add(TableRowStyle.buildToggleMenuItem());
		return popup;
	}

	/** Right-click popup for the karaoke table: only plugin-provided items. */
	private JPopupMenu buildKaraokePopup() {
		JPopupMenu popup = new JPopupMenu();
		appendPluginMenuItems(popup, LibraryTarget.KARAOKE, selectedKaraokeSongs());
		return popup;
	}

	/** Append plugin-provided library menu items. In DJ mode the deck plugin's
	 *  own providers are excluded here (they go through appendDeckMenu). */
	void appendPluginMenuItems(JPopupMenu popup, LibraryTarget target,
			java.util.List<SongInfo> selected) {
		// In DJ mode the deck plugin's providers are excluded here because appendDeckMenu adds
		// them; in karaoke mode no id is given, so every provider for the target is asked.
		appendPluginMenuItems(popup, target, selected,
				RunMode.isDj() ? DECK_PLUGIN_ID : null, false);
	}

	/** Append only the DJ plugin's deck-target items (else nothing). Returns the
	 *  number of components added (0 in karaoke). */
	int appendDeckMenu(JPopupMenu popup, LibraryTarget target, java.util.List<SongInfo> selected) {
		if (!RunMode.isDj()) return 0;
		// Counting before and after includes the separators the helper inserts; two deck items on
		// an empty popup count as 3 (item, separator, item).
		int before = popup.getComponentCount();
		appendPluginMenuItems(popup, target, selected, DECK_PLUGIN_ID, true);
		return popup.getComponentCount() - before;
	}

	/** @param pluginId non-null = filter providers by that plugin id
	 *  @param matching true = id must equal, false = id must differ */
	private void appendPluginMenuItems(JPopupMenu popup, LibraryTarget target,
			java.util.List<SongInfo> selected, String pluginId, boolean matching) {
		for (LibraryMenuProvider p : PluginLoader.getLibraryMenuProviders(target, pluginId, matching)) {
			// Each provider is isolated: an exception from one is logged and the rest are still
			// asked, and a null item is skipped.
			try {
				JMenuItem item = p.buildMenu(selected);
				if (item != null) {
					// Separators go only between items, never before the first component of an
					// empty popup.
					if (popup.getComponentCount() > 0) popup.addSeparator();
					popup.add(item);
				}
			} catch (Exception ex) {
				System.err.println("[FilelistPane] library menu provider failed: " + ex.getMessage());
			}
		}
	}

	/** Filler selection as SDK {@link SongInfo}s. Order mirrors the table selection. */
	private java.util.List<SongInfo> selectedFillerSongs() {
		java.util.List<SongInfo> out = new java.util.ArrayList<>();
		for (int vr : fillerTable.getSelectedRows()) {
			int mr = fillerTable.convertRowIndexToModel(vr);
			String path = pluginStr(fillerModel.getValueAt(mr, FILLER_COL_PATH));
			String title = pluginStr(fillerModel.getValueAt(mr, FILLER_COL_TITLE));
			String artist = pluginStr(fillerModel.getValueAt(mr, FILLER_COL_ARTIST));
			String genre = pluginStr(fillerModel.getValueAt(mr, FILLER_COL_GENRE));
			// Directory and name are split from the path, so "/music/a/song.mp3" gives dir
			// "/music/a", name "song.mp3" and extension "mp3", while a bare name has no parent and
			// gets dir "". The eighth argument is the path where karaoke rows pass the hash, and
			// the flag is true where they pass false.
			java.io.File f = new java.io.File(path);
			String dir = f.getParent() != null ? f.getParent() : "";
			String name = f.getName();
			out.add(new SongInfo(artist, title, null, null, name, dir, pluginExt(name),
					path, true, 0, genre, null));
		}
		return out;
	}

	/** Karaoke selection (view→model row mapping) as SDK {@link SongInfo}s.
	 *  Order mirrors the table selection. */
	java.util.List<SongInfo> selectedKaraokeSongs() {
		java.util.List<SongInfo> out = new java.util.ArrayList<>();
		for (int vr : table.getSelectedRows()) {
			// Values are read from the model by model index, so hidden or reordered view columns
			// do not change what is read.
			int mr = table.convertRowIndexToModel(vr);
			String artist  = pluginStr(table.getModel().getValueAt(mr, COL_ARTIST));
			String title   = pluginStr(table.getModel().getValueAt(mr, COL_TITLE));
			String genre   = pluginStr(table.getModel().getValueAt(mr, COL_GENRE));
			String fname   = pluginStr(table.getModel().getValueAt(mr, COL_FILENAME));
			String fpath   = pluginStr(table.getModel().getValueAt(mr, COL_FILEPATH));
			String hash    = pluginStr(table.getModel().getValueAt(mr, COL_HASH));
			out.add(new SongInfo(artist, title, null, null,
					fname, fpath, pluginExt(fname), hash, false, 0, genre, null));
		}
		return out;
	}

	/**
	 * Null cells become empty strings, so SongInfo fields and the File built from a path never
	 * receive null.
	 */
	private static String pluginStr(Object o) { return o != null ? o.toString() : ""; }
	/**
	 * Text after the last dot, or "" with no dot: "a.b.mp3" gives "mp3".
	 */
	private static String pluginExt(String name) {
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/**
	 * Linear scan on the exact path string; the first match wins, and null means the row's path is
	 * not in dbm.fdb.
	 */
	private DrabeRel.Filler.FillerEntry findFillerEntry(String path) {
		for (DrabeRel.Filler.FillerEntry e : dbm.fdb.getEntries()) {
			if (e.path.equals(path)) return e;
		}
		return null;
	}

	/**
	 * Enqueue every currently-selected filler row as a single batch: expands
	 * M3U entries per row, pushes all the resulting songs into fillerPlaylist
	 * without saving between adds, then saves + starts playback once.
	 */
	private void enqueueSelectedFiller() {
		if (dbm.fdb == null) return;
		int[] viewRows = fillerTable.getSelectedRows();
		if (viewRows.length == 0) return;
		boolean anyQueued = false;
		for (int viewRow : viewRows) {
			int modelRow = fillerTable.convertRowIndexToModel(viewRow);
			// Out-of-range model rows and a model with fewer than three columns are skipped, not
			// treated as errors.
			if (modelRow < 0 || modelRow >= fillerModel.getRowCount() || fillerModel.getColumnCount() < 3) continue;
			Object pathObj = fillerModel.getValueAt(modelRow, FILLER_COL_PATH);
			if (pathObj == null) continue;
			String path = pathObj.toString();
			if (path.isEmpty()) continue;
			DrabeRel.Filler.FillerEntry entry = findFillerEntry(path);
			if (entry == null) continue;
			if (enqueueFillerEntryOnly(entry)) anyQueued = true;
		}
		// Save and playback start run once for the whole batch, and only if at least one entry was
		// queued.
		if (anyQueued) finalizeFillerEnqueue();
	}

	/** Queue a filler entry WITHOUT saving/starting playback — caller batches the
	 *  save+play via finalizeFillerEnqueue(). Returns true iff anything was
	 *  pushed onto the filler playlist. */
	private boolean enqueueFillerEntryOnly(DrabeRel.Filler.FillerEntry entry) {
		DrabeRel.Playlist.PlaylistPane pp = DrabeRel.Main.pp;
		// An M3U is expanded into its child entries; an empty expansion is logged and counts as
		// nothing queued.
		if (entry.isM3u()) {
			java.util.List<DrabeRel.Filler.FillerEntry> children =
					DrabeRel.Filler.FillerDatabase.expandM3u(entry);
			if (children.isEmpty()) {
				System.out.println("enqueueFiller: M3U is empty or unreadable - " + entry.path);
				return false;
			}
			// M3U children go to the filler playlist only while the playlist pane shows filler;
			// otherwise they are not queued anywhere.
			if (pp != null && pp.isShowingFiller() && DrabeRel.Main.fillerPlaylist != null) {
				for (DrabeRel.Filler.FillerEntry child : children) {
					DrabeRel.Main.fillerPlaylist.enqueue(child);
				}
				return true;
			}
			return false;
		}
		if (pp != null && pp.isShowingFiller()) {
			if (DrabeRel.Main.fillerPlaylist != null) {
				DrabeRel.Main.fillerPlaylist.enqueue(entry);
				return true;
			}
			return false;
		}
		// A single entry that cannot go to the filler playlist is handed to Main.pe; this path
		// returns false, so it does not trigger finalizeFillerEnqueue.
		if (DrabeRel.Main.pe != null) {
			DrabeRel.Main.pe.enqueueFillerSong(entry);
		}
		return false;
	}

	/** Single save + view refresh + playback-start, called once after any
	 *  batch of filler enqueues. */
	private void finalizeFillerEnqueue() {
		// Without a filler playlist there is nothing to save or play.
		if (DrabeRel.Main.fillerPlaylist == null) return;
		DrabeRel.Main.fillerPlaylist.save();
		if (DrabeRel.Main.pp != null) DrabeRel.Main.pp.updateFillerView();
		// Starts the filler player only when it is enabled and idle, so a playing track is not
		// restarted.
		if (DrabeRel.Main.fillerPlayer != null && DrabeRel.Main.fillerPlayer.isEnabled()
				&& !DrabeRel.Main.fillerPlayer.isPlaying()) {
			DrabeRel.Main.fillerPlayer.play();
		}
	}

	/** Single-entry path: queue one entry and finalize. */
	private void enqueueFiller(DrabeRel.Filler.FillerEntry entry) {
		if (enqueueFillerEntryOnly(entry)) finalizeFillerEnqueue();
	}

	/**
	 * Both delegate to fileImportHandler, so they need registerDatabaseManager to have run.
	 */
	void showAddSongsMessage(String msg) { fileImportHandler.showAddSongsMessage(msg); }
	void hideAddSongsMessage() { fileImportHandler.hideAddSongsMessage(); }

	/**
	 * Same flow as openPopAddNewEntry; the event built here is not read by the handler.
	 */
	public void showPopAddNewEntry() {
		PopAddNewEntry pane = new PopAddNewEntry();
		pane.actionPerformed(new ActionEvent(FilelistPane.this, 1, "event"));
	}

	/** Clear the bad flag on the karaoke table row whose DB hash matches
	 *  {@code songHash}. */
	public void markFileGood(String songHash) {
		// Delegates to karaokeTablePanel, so it needs registerEnqueueEngine to have run.
		karaokeTablePanel.markFileGood(songHash);
	}

	/** Set the bad flag on the karaoke table row whose DB hash matches
	 *  {@code songHash}. */
	public void markFileBad(String songHash) {
		karaokeTablePanel.markFileBad(songHash);
	}

	// -----------------------------------------------------------------------
	// Popup menu action handlers

	class PopAddNewEntry implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Clearing the shared results means a cancelled dialog leaves response null and
			// nothing is queued.
			response = null;
			responseTempo = 0;
			responsePitch = 0;
			// The dialog is modal and calls setVisible(true) in its own constructor, so this line
			// blocks until OK or Cancel has set the results and disposed it; if no song resolves,
			// it returns without showing and response stays null.
			AboutDialog prefs = new AboutDialog(parentFrame, "Enqueue Song", "Karaoke Enqueue");
			// A response whose singerHash is empty, which DATABASE_MODE sets when hashing fails,
			// is treated like no singer.
			if ((response != null) && (response.singerHash.length() > 0)) {
				Song song = new Song();

				// The song is resolved from the currently selected row, not from the click point
				// p.
				song = SongSources.resolveSong(dbm.mdb, (String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 6), false);
				// In paid mode a singer below COST_TO_SING is asked first; only an explicit No
				// stops the enqueue, so Yes or Cancel both continue.
				if (KioskConfigPane.USE_PAID_SYSTEM) {
					if (response.creditBalance < Main.cp.kicp.COST_TO_SING) {
						if (JOptionPane.showConfirmDialog(parentFrame, "Not enough credits to queue singer! Queue anyway?", "Not enough credit!", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.NO_OPTION) {
							return;
						}
					}
				}
				// With fewer than one queue left the user is asked before overbooking; No stops
				// it.
				if (pe.songQueuesLeft() < 1) {
					if (JOptionPane.showConfirmDialog(new JFrame(), "We're sold out - queue singer anyway?", "Sold out!", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
						return;
					}
				}

				// A false okToQueue brings up the per-singer limit prompt; again only No stops it.
				if (!re.okToQueue(response.singerHash)) {
					if (JOptionPane.showConfirmDialog(parentFrame, "Max song queues exceeded for this singer! Queue anyway?", "Too many in queue", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.NO_OPTION) {
						return;
					}
				}
				// Queues with the chosen pitch and tempo and "KJ" as the last argument; a failed
				// Msg is shown and nothing more happens.
				Msg msg = ee.enqueueSingerSong(response, song, null, responsePitch, responseTempo, "KJ");
				if (msg.status != true) {
					JOptionPane.showMessageDialog(parentFrame, "Enqueue Engine Error!\n" + msg.message);
					return;
				}
			}
		}
	}

	class PopExploreFolder implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			System.out.println("Explore Folder");
			try {
				// The folder is column 5 (COL_FILEPATH) of the row under the last click point p.
				openFolder((String) model.getValueAt(table.convertRowIndexToModel(table.rowAtPoint(p)), 5));
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	class PopNoteBadFile implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			setClickedRowMarkedBad(true);
		}
	}

	class PopUnmarkBadFile implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			setClickedRowMarkedBad(false);
		}
	}

	/** Set the `marked_bad` flag on the right-clicked row's song in both
	 *  the DB and the in-memory table model. We derive the row from the
	 *  right-click point and grab the DB hash from col 6 — same approach
	 *  the double-click handler uses, so this works whether the row is
	 *  filtered/sorted or not. */
	void setClickedRowMarkedBad(boolean bad) {
		int viewRow = table.rowAtPoint(p);
		// A click outside any row does nothing.
		if (viewRow < 0) return;
		int modelRow = table.convertRowIndexToModel(viewRow);
		Object hash = model.getValueAt(modelRow, 6);
		if (hash == null) return;
		if (bad) {
			dbm.mdb.markSongBad(hash.toString());
		} else {
			dbm.mdb.markSongGood(hash.toString());
		}
		// Writes a Boolean into column 10 (COL_MARKEDBAD) after the database update, so the table
		// shows the new flag without a reload.
		model.setValueAt(bad, modelRow, 10);
	}

	class PopDeleteSong implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The song is looked up by the hash in column 6 of the row at p to build the path
			// shown in the confirmation.
			Song s = dbm.mdb.getSongByHash((String) model.getValueAt(table.convertRowIndexToModel(table.rowAtPoint(p)), 6));
			File f = new File((s.getSongPath() + "/" + s.getSongFilename()).trim());
			int response = JOptionPane.showConfirmDialog(null, "Are you sure you wish to remove\n" + f.toString() + "\n from the database?", "Confirm remove from Database", JOptionPane.YES_NO_OPTION);
			if (response == JOptionPane.YES_OPTION) {
				// The database entry is removed before the disk question; the File built above is
				// reused if the user also chooses to delete from disk.
				boolean success = dbm.mdb.removeSongEntry((String) model.getValueAt(table.convertRowIndexToModel(table.rowAtPoint(p)), 6));
				if (success == true) {
					model.removeRow(table.convertRowIndexToModel(table.getSelectedRow()));
					// Deleting the file is a second, separate confirmation; declining keeps the
					// file on disk.
					int res = JOptionPane.showConfirmDialog(null, "The song was successfully removed from database.\n Would you like to also" + "delete the file from the disk?", "Confirm", JOptionPane.YES_NO_OPTION);
					if (res == JOptionPane.YES_OPTION) {
						boolean suc = f.delete();
						if (suc == true) {
							JOptionPane.showMessageDialog(null, "The file " + f.toString() + "\n was successfully deleted from the disk.");
						} else {
							JOptionPane.showMessageDialog(null, "An error occurred! \n " + f.toString() + "\n was NOT successfully removed from disk!");
						}
					}
				}
				if (success == false) {
					JOptionPane.showMessageDialog(null, "An unspecified error occurred! \n The song was NOT successfully removed from database");
				}
			}
		}
	}

	/**
	 * Bulk-delete files flagged as bad from the library DB (files on disk untouched).
	 * Confirms the count first.
	 */
	class PopRemoveAllBadFiles implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// No database, no action.
			if (dbm == null || dbm.mdb == null) return;
			java.util.List<DrabeRel.Singer.Song> badSongs = dbm.mdb.getMarkedBadSongs();
			int count = badSongs == null ? 0 : badSongs.size();
			if (count == 0) {
				JOptionPane.showMessageDialog(parentFrame,
						"No bad files in the library.",
						"Remove Bad Files",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			int choice = JOptionPane.showConfirmDialog(parentFrame,
					"Remove " + count + " bad file(s) from the library?\n\n" +
					"(Files on disk are not deleted.)",
					"Confirm Remove",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			// Anything but OK, including closing the dialog, cancels.
			if (choice != JOptionPane.OK_OPTION) return;

			// Only hashes whose removeSongEntry returned true are collected, so rows for songs
			// that failed to delete stay in the table.
			java.util.Set<String> removedHashes = new java.util.HashSet<>();
			int removed = 0;
			for (DrabeRel.Singer.Song s : badSongs) {
				if (dbm.mdb.removeSongEntry(s.getSongHash())) {
					removedHashes.add(s.getSongHash());
					removed++;
				}
			}
			// Drop matching rows out of the table model (iterate backwards so removals don't shift).
			for (int i = model.getRowCount() - 1; i >= 0; i--) {
				Object hash = model.getValueAt(i, 6);
				if (hash != null && removedHashes.contains(hash.toString())) {
					model.removeRow(i);
				}
			}
			JOptionPane.showMessageDialog(parentFrame,
					"Removed " + removed + " bad file(s) from the library.",
					"Remove Bad Files",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	class PopDeleteSongs implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			ArrayList<Song> songList = new ArrayList<Song>();
			int rc = table.getSelectedRowCount();
			int[] rows = null;
			int scount = 0;
			if (rc >= 1) {
				rows = table.getSelectedRows();
				// Songs are looked up in selection order, so songList index i matches rows[i].
				for (int i = 0; i < rows.length; i++) {
					songList.add(dbm.mdb.getSongByHash((String) model.getValueAt(table.convertRowIndexToModel(rows[i]), 6)));
				}
			}
			boolean dbError = false;
			boolean fsError = false;
			int response = JOptionPane.showConfirmDialog(null, "Are you sure you wish to remove the select songs from the database?", "Confirm remove ALL from Database", JOptionPane.YES_NO_OPTION);
			if (response == JOptionPane.YES_OPTION) {
				boolean success = true;
				ArrayList<String> failed = new ArrayList<String>();
				// Walks from the end; a song whose database removal fails is dropped from songList
				// so the disk pass below skips it, and its path is kept for the error message.
				for (int i = songList.size() - 1; i > -1; i--) {

					success = dbm.mdb.removeSongEntry(songList.get(i).getSongHash());
					if (success == false) {
						System.out.println("Error removing a song from the db!>!");
						failed.add(songList.get(i).getSongPath() + "\\" + songList.get(i).getSongFilename());
						songList.remove(i);
						dbError = true;
					} else if (rows != null && rows.length > i) {
						// Only touch table rows when a selection index exists for this iteration.
						model.removeRow(table.convertRowIndexToModel(rows[i]));
						scount++;
					}
				}
				if (dbError == true) {
					String msg = "An error occurred! These files could not be removed from the database:\n";
					if (failed.size() >= 1) {
						for (int i = 0; i < failed.size(); i++) {
							msg = msg + failed.get(i) + "\n";
						}
					}
					JOptionPane.showMessageDialog(null, msg);
				}
				// scount counts only songs whose database entry and table row were both removed.
				int res = JOptionPane.showConfirmDialog(null, scount + " Songs were successfully removed from the database.\n Do you want to delete all of these files from the disk as well?", "Confirm", JOptionPane.YES_NO_OPTION);
				int i;
				int fcount = 0;
				// The disk pass covers only songs still in songList, those removed from the
				// database; failures are appended to the same failed list used for database
				// errors.
				if (res == JOptionPane.YES_OPTION) {
					for (i = 0; i < songList.size(); i++) {
						File f = new File((songList.get(i).getSongPath() + "/" + songList.get(i).getSongFilename()).trim());
						boolean suc = f.delete();
						if (suc == false) {
							failed.add(f.toString());
							fsError = true;
						} else {
							fcount++;
						}
					}
					if (fsError == false) {
						JOptionPane.showMessageDialog(null, fcount + " selected files were successfully deleted from the disk.");
					} else {
						String msg = "An error occurred! These files could not be deleted:\n";
						if (failed.size() >= 1) {
							for (i = 0; i < failed.size(); i++) {
								msg = msg + failed.get(i) + "\n";
							}
						}
						JOptionPane.showMessageDialog(null, msg);
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------
	// Dialogs

	public class AboutDialog extends JDialog implements ActionListener {
		JComboBox editableCB;
		JButton getdbButton;
		JButton okButton;
		JButton cancelButton;
		JLabel tempoLabel;
		JLabel pitchLabel;
		JTextField tempoTextField;
		JTextField pitchTextField;
		/**
		 * Taken from the rotation engine when the dialog opens and used to map a chosen name back
		 * to its singer hash.
		 */
		List<RotationEntry> existingRotationEntries;
		JFrame parent;
		JLabel l2;
		Point point = new Point();

		/**
		 * Modal, undecorated dialog for choosing the singer of the selected song; the constructor
		 * builds everything and ends with setVisible(true), so it blocks its caller until OK or
		 * Cancel disposes it.
		 */
		public AboutDialog(JFrame parent, String title, String message) {
			super(parent, title, true);
			this.parent = parent;
			this.setUndecorated(true);
			((JPanel) this.getContentPane()).setBorder(BorderFactory.createLineBorder(Color.red, 2));
			((JPanel) this.getContentPane()).setBackground(Color.BLACK);
			((JPanel) this.getContentPane()).setLayout(new MigLayout("fill"));
			this.setBackground(backgroundColor);
			this.setForeground(foregroundColor);

			if (parent != null) {
				Dimension parentSize = parent.getSize();
				Point p = parent.getLocation();

				// Places the top-left corner a quarter of the way into the parent: a frame at
				// (100, 50) sized 800 by 600 puts it at (300, 200).
				int locationx = p.x + parentSize.width / 4;
				int locationy = p.y + parentSize.height / 4;
				this.setLocation(locationx, locationy);
			}
			// Dragging the undecorated dialog: press records the grab offset and drag moves the
			// window so that offset stays under the cursor; meta-down events, which mark a
			// right-button click, are ignored.
			Point point = new Point();
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
				}

				// Use mousePressed for drag start.
				public void mousePressed(MouseEvent e) {
					if (!e.isMetaDown()) {
						point.x = e.getX();
						point.y = e.getY();
					}
				}
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					if (!e.isMetaDown()) {
						Point p = AboutDialog.this.getLocation();
						setLocation(p.x + e.getX() - point.x, p.y + e.getY() - point.y);
					}
				}
			});

			ArrayList<String> items = new ArrayList<String>();
			// The combo lists the rotation's singer names plus a blank entry; after sorting the
			// blank comes first because the empty string orders before any name.
			existingRotationEntries = re.getSingerNamesList();
			items.add("");
			for (int i = 0; i < existingRotationEntries.size(); i++) {
				items.add(existingRotationEntries.get(i).getSingerName());
			}
			Collections.sort(items);
			editableCB = new JComboBox(items.toArray());
			// DATABASE_MODE adds the database picker button; PARTY_MODE makes the combo editable
			// so a new name can be typed.
			if (Main.cp.kicp.DATABASE_MODE) {
				getdbButton = new JGlowButton("Select from DB");
				getdbButton.addActionListener(this);
			}
			if (Main.cp.kicp.PARTY_MODE) {
				editableCB.setEditable(true);
			} else editableCB.setEditable(false);
			editableCB.addActionListener(this);

			// If no song resolves, the dialog is never shown and the constructor returns, leaving
			// response null for the caller.
			Song song = SongSources.resolveSong(dbm.mdb, (String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 6), false);
			if (song == null) {
				JOptionPane.showMessageDialog(parentFrame, "Song not found in database.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String songTitle = song.getArtistName() + " - " + song.getSongTitle();
			if (songTitle.length() > 30) {
				songTitle.substring(0, 30);
			}
			JPanel messagePane = new JPanel(new MigLayout("fill"));
			messagePane.setBackground(backgroundColor);
			JPanel titlePane = new JPanel(new MigLayout("fill"));
			titlePane.setBackground(backgroundColor);
			JPanel selectedSingerPane = new JPanel(new MigLayout("fill"));
			selectedSingerPane.setBackground(backgroundColor);
			JLabel l1 = new JLabel("Queue new Song: " + songTitle);
			// Tempo and pitch start at 0 and are parsed only when OK is pressed.
			tempoTextField = new JTextField("0", 4);
			tempoLabel = new JLabel("Tempo Adjust: (-50 to +100%) :");
			tempoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			tempoLabel.setForeground(foregroundColor.darker());
			pitchTextField = new JTextField("0", 4);
			pitchLabel = new JLabel("Pitch Adjust: (-10 to +10 semitones):");
			pitchLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			pitchLabel.setForeground(foregroundColor.darker());
			l2 = new JLabel(" No Singer Selected!");
			l2.setFont(new Font("sansserif", Font.BOLD, 18));
			l2.setForeground(Color.blue);
			selectedSingerPane.add(l2, "spanx, center, wrap");
			selectedSingerPane.add(tempoLabel, "");
			selectedSingerPane.add(tempoTextField, "wrap");
			selectedSingerPane.add(pitchLabel, "");
			selectedSingerPane.add(pitchTextField, "wrap");
			l1.setFont(new Font("sansserif", Font.BOLD, 18));
			l1.setForeground(SkinTheme.get().vuRed);
			titlePane.add(l1, "center, wrap");
			messagePane.add(titlePane, "north, spanx, center");
			messagePane.add(new JLabel(" "), "wrap");
			JLabel t1 = new JLabel("Select from current rotation: ");
			t1.setForeground(foregroundColor);
			JLabel t2 = new JLabel(" get new singer from Database:");
			t2.setForeground(foregroundColor);
			JLabel t3 = new JLabel(" -OR- ");
			t3.setForeground(Color.RED);
			messagePane.add(t1, "center");
			messagePane.add(new JLabel(" "), "");
			if (Main.cp.kicp.DATABASE_MODE) messagePane.add(t2, "center, wrap");
			messagePane.add(editableCB, "center");
			if (Main.cp.kicp.DATABASE_MODE) {
				messagePane.add(t3, "center");
				messagePane.add(getdbButton, "center,wrap");
			}
			messagePane.add(new JLabel(" "), "wrap");
			messagePane.add(selectedSingerPane, "spanx, center");
			getContentPane().add(messagePane, "spanx, center");

			JPanel buttonPane = new JPanel();
			buttonPane.setBackground(Color.BLACK);
			okButton = new JGlowButton("OK");
			buttonPane.add(okButton);
			okButton.addActionListener(this);
			cancelButton = new JGlowButton("CANCEL");
			buttonPane.add(cancelButton);
			cancelButton.addActionListener(this);
			getContentPane().add(buttonPane, "South");
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			this.setVisible(true);

		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == okButton) {
				// In PARTY_MODE a typed name wins: it becomes a new entry whose singerHash is the
				// SHA1 of the name, and a hashing failure drops it.
				if (Main.cp.kicp.PARTY_MODE) {
					response = null;
					// First see if a name was entered by hand
					if (editableCB.getEditor().getItem() != null && ((String) editableCB.getEditor().getItem()).length() >= 1) {
						response = new SingerDatabaseEntry((String) editableCB.getEditor().getItem());
						if (response != null) {
							try {
								response.singerHash = Hash.SHA1(response.karaokeName);
							} catch (Exception re) {
								response = null;
							}
						}
					}

					// Otherwise see if a singer was selected from the current rotation
					if (response == null && editableCB.getSelectedItem() != null) {
						for (int i = 0; i < existingRotationEntries.size(); i++) {
							if (existingRotationEntries.get(i).getSingerName() == (String) editableCB.getSelectedItem()) {
								response = dbm.sdb.getUserByHash(existingRotationEntries.get(i).singerHash);
								break;
							}
						}
					}
				} else if (Main.cp.kicp.DATABASE_MODE) {
					if (response == null && editableCB.getSelectedItem() != null) {
						for (int i = 0; i < existingRotationEntries.size(); i++) {
							if (existingRotationEntries.get(i).getSingerName() == (String) editableCB.getSelectedItem()) {
								response = dbm.sdb.getUserByHash(existingRotationEntries.get(i).singerHash);
								break;
							}
						}
						if (response == null) {
							response = new SingerDatabaseEntry((String) editableCB.getEditor().getItem());
							try {
								response.singerHash = Hash.SHA1(response.karaokeName);
							} catch (Exception re) {
								response.singerHash = "";
							}
						}
					}
				}
				// Non-numeric tempo or pitch text becomes 0.
				try {
					responseTempo = Integer.parseInt(tempoTextField.getText());
				} catch (NumberFormatException nfe) {
					responseTempo = 0;
				}
				try {
					responsePitch = Integer.parseInt(pitchTextField.getText());
				} catch (NumberFormatException nfe) {
					responsePitch = 0;
				}
				setVisible(false);
				dispose();
			} else if (e.getSource() == cancelButton) {
				response = null;
				setVisible(false);
				dispose();
			} else if (e.getSource() == getdbButton) {
				if (Main.cp.kicp.DATABASE_MODE) {
					editableCB.setSelectedIndex(-1);
					new SelectDBUserDialog(parent, "", "");
					l2.setText("Singer Selected: " + ((response == null) ? "" : response.karaokeName));
					// paintAll forces an immediate repaint so the label updates while the dialog
					// stays open.
					paintAll(getGraphics());
				}
			} else if (e.getSource() == editableCB) {
				if (Main.cp.kicp.DATABASE_MODE) {
					if (editableCB.getSelectedIndex() >= 0) {
						for (int i = 0; i < existingRotationEntries.size(); i++) {
							if (existingRotationEntries.get(i).getSingerName() == (String) editableCB.getSelectedItem()) {
								response = dbm.sdb.getUserByHash(existingRotationEntries.get(i).singerHash);
							}
						}
					}
				} else if (Main.cp.kicp.PARTY_MODE) {
					response = null;
					if (editableCB.getEditor().getItem() != null && ((String) editableCB.getEditor().getItem()).length() >= 1) {
						response = new SingerDatabaseEntry((String) editableCB.getEditor().getItem());
						if (response != null) {
							try {
								response.singerHash = Hash.SHA1(response.karaokeName);
							} catch (Exception re) {
								response = null;
							}
						}
					}
					if (response == null && editableCB.getSelectedItem() != null) {
						if (editableCB.getSelectedIndex() > -1) {
							for (int i = 0; i < existingRotationEntries.size(); i++) {
								if (existingRotationEntries.get(i).getSingerName() == (String) editableCB.getSelectedItem()) {
									response = dbm.sdb.getUserByHash(existingRotationEntries.get(i).singerHash);
									break;
								}
							}
						}

					}
				}
			}
			// Every event ends by showing the current choice in the status label.
			l2.setText("Singer Selected: " + ((response == null) ? "" : response.karaokeName));
			paintAll(getGraphics());
		}
	}

	public class SelectDBUserDialog extends JDialog implements ActionListener {
		JComboBox editableCB;
		JButton getdbButton;
		JButton okButton;
		JButton cancelButton;
		JButton addButton;
		SingerDatabasePane sdp;
		SingerDatabaseEntry sdbe;

		Point point = new Point();

		/**
		 * Modal picker embedding a SingerDatabasePane loaded with the database's users; like
		 * AboutDialog it blocks in its constructor until a button disposes it.
		 */
		public SelectDBUserDialog(JFrame parent, String title, String message) {
			super(parent, title, true);
			this.setUndecorated(true);
			this.setLayout(new MigLayout("fill"));
			((JPanel) this.getContentPane()).setBorder(BorderFactory.createLineBorder(Color.darkGray, 1));
			((JPanel) this.getContentPane()).setBackground(Color.BLACK);

			if (parent != null) {
				Dimension parentSize = parent.getSize();
				Point p = parent.getLocation();
				setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
			}

			Point point = new Point();
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
				}

				// Use mousePressed for drag start.
				public void mousePressed(MouseEvent e) {
					if (!e.isMetaDown()) {
						point.x = e.getX();
						point.y = e.getY();
					}
				}
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					if (!e.isMetaDown()) {
						Point p = SelectDBUserDialog.this.getLocation();
						setLocation(p.x + e.getX() - point.x, p.y + e.getY() - point.y);
					}
				}
			});
			JPanel jp = new JPanel(new MigLayout("fill"));
			jp.setBackground(backgroundColor);
			JPanel buttonsPanel = new JPanel(new MigLayout("fill"));
			buttonsPanel.setBackground(backgroundColor);
			sdp = new SingerDatabasePane(dbm, false, re);
			sdp.updateDatabaseUserList();
			okButton = new JGlowButton("OK");
			okButton.addActionListener(this);
			cancelButton = new JGlowButton("Cancel");
			cancelButton.addActionListener(this);
			addButton = new JGlowButton("Add New Singer");
			addButton.addActionListener(this);
			buttonsPanel.add(okButton, "sg");
			buttonsPanel.add(cancelButton, "sg");
			buttonsPanel.add(addButton, "sg");
			jp.add(sdp, "wrap");
			jp.add(buttonsPanel, "growx");
			getContentPane().add(jp);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			this.setVisible(true);
		}

		public void actionPerformed(ActionEvent e) {
			// OK copies the pane's selected singer into the shared response field and Cancel
			// clears it; both close the embedded pane before disposing.
			if (e.getSource() == okButton) {
				sdbe = sdp.getSelectedSinger();
				response = sdbe;
				sdp.closeDown();
				sdp.setVisible(false);
				setVisible(false);
				dispose();
			} else if (e.getSource() == cancelButton) {
				response = null;
				sdp.closeDown();
				sdp.setVisible(false);
				setVisible(false);
				dispose();
			} else if (e.getSource() == addButton) {
				// Adding a new singer keeps this dialog open so the new entry can then be picked.
				sdp.showPopAddUser();
			}
		}
	}

	// -----------------------------------------------------------------------

	public int getSongLength(Song song) {
		// Returns -1 when the filename is null or a plain file is missing, otherwise the length
		// the player reports.
		int length = -1;
		String filename = song.getSongFilename();
		String path = song.getSongPath();
		System.out.println("getSongLength Song filename=" + filename);
		if (filename == null) {
			return -1;
		}
		// Zip and tcx files, matched case-insensitively, are unpacked into memory and measured
		// from the buffer; other files are measured by path.
		if (filename.toLowerCase().endsWith(".zip") || filename.toLowerCase().endsWith(".tcx")) {
			UnzipMP3ToMemory uz = new UnzipMP3ToMemory();
			length = bp.getSongLengthByteBuffer(uz.unzipMP3ToMemory(path + File.separator + filename));
			System.out.println("getSongLength (zip) length = " + length);
		} else {
			File fileName = new File(path + File.separator + filename);
			if (fileName.exists()) {
				length = bp.getSongLength(fileName.toString());
				System.out.println("getSongLength (file) length = " + length);
			}
		}
		return length;
	}

	/**
	 * Thin pass-throughs so updateFilelistTabState can re-apply the karaoke search through the
	 * controller.
	 */
	private void newFilter(String[] words, TableRowSorter<DefaultTableModel> sorter) {
		searchController.newFilter(words, sorter);
	}

	private String[] getWords() {
		return searchController.getWords();
	}

	/**
	 * Loads the image from the URL and rescales it to x by y with smooth scaling; the aspect ratio
	 * is not kept.
	 */
	public ImageIcon scaledImageIcon(URL imgName, int x, int y) {
		ImageIcon ic1 = new ImageIcon(imgName);
		Image img1 = ic1.getImage();
		Image img2 = img1.getScaledInstance(x, y, Image.SCALE_SMOOTH);
		ImageIcon ic = new ImageIcon(img2);
		return ic;
	}

	/**
	 * 185 seconds gives "3:05" and 60 gives "1:00"; seconds under 10 get a leading zero.
	 */
	String secsToMinSecs(int seconds) {
		int min = (int) Math.floor(seconds / 60);
		int sec = seconds % 60;
		String minSt = Integer.toString(min);
		String secSt;
		if (sec < 10) secSt = "0" + Integer.toString(sec);
		else secSt = Integer.toString(sec);
		return minSt + ":" + secSt;
	}

	// -----------------------------------------------------------------------
	// Column preferences

	private void loadPreferences() {
		// Keeps the returned handle so closeDown can save; the key carries the run-mode suffix
		// like the column-visibility key.
		colPrefs = TableColumnPreferences.install(table, "FilelistPane" + RunMode.layoutSuffix());
	}

	private void savePreferences() {
		// Saves only if loadPreferences has run.
		if (colPrefs != null) {
			colPrefs.save();
		}
	}

	// -----------------------------------------------------------------------
	// Cleanup

	public void closeDown() {
		savePreferences();
	}

	// -----------------------------------------------------------------------
	// Inter-engine registration

	public void registerRotationEngine(RotationEngine re) {
		this.re = re;
	}

	/**
	 * Besides storing dbm this builds the FileImportHandler behind showAddSongsMessage,
	 * hideAddSongsMessage and addTricerasoftSong; a second call replaces the handler.
	 */
	public void registerDatabaseManager(DatabaseManager dbm) {
		this.dbm = dbm;
		fileImportHandler = new FileImportHandler(dbm, model, table, this);

	}

	// intercept drop and process file
	private void processDrop(ArrayList<File> fileList) {
		// Hides the hint and runs the import on a SwingWorker so the event thread stays free; the
		// worker posts its UI updates back with invokeLater.
		hideAddSongsMessage();
		ProcessDropTask pdt = new ProcessDropTask();
		pdt.setFileList(fileList);
		pdt.execute();
	}


	// -----------------------------------------------------------------------
	// Register the enqueue engine and build the karaoke table panel, which
	// adds its own popup listener to the table.

	public void registerEnqueueEngine(EnqueueEngine ee) {
		this.ee = ee;
		// KaraokeTablePanel receives the current dbm and pe fields, so registerDatabaseManager and
		// registerPlaylistEngine should come first; the popup listener added next is what makes
		// the constructor's own karaoke popup listener step aside.
		karaokeTablePanel = new KaraokeTablePanel(table, model, sorter, dbm, ee, pe, this);
		table.addMouseListener(karaokeTablePanel.createPopupListener());
	}

	public void registerPlaylistEngine(PlaylistEngine pe) {
		this.pe = pe;
	}

	public void registerBassPlayer(JavaSoundPlayer bp) {
		this.bp = bp;
	}

	// -----------------------------------------------------------------------
	// Table transfer handler

	public class FilelistPaneTransferHandler extends StringTransferHandler {

		public FilelistPaneTransferHandler() {
			super();
		}

		/**
		 * rows is filled by exportString and cleared by cleanup, which also resets addIndex to -1
		 * and addCount to 0 after each export.
		 */
		private int[] rows = null;
		private int row;
		private int addIndex = -1; //Location where items were added
		private int addCount = 0; //Number of items added.

		/**
		 * Resolves the selected row's song from the hash in column 6; with no selection it returns
		 * null, which stops the drag before it starts.
		 */
		protected Song exportSong(JComponent c) {
			JTable table = (JTable) c;
			row = table.getSelectedRow();
			if (row < 0) return null;
			Song s = SongSources.resolveSong(dbm.mdb, (String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 6), false);
			return s;
		}

		/**
		 * Renders the selected rows as comma-separated view columns, one line per row: two rows of
		 * three columns give "a,b,c", a line break and "d,e,f"; null cells become empty fields.
		 */
		protected String exportString(JComponent c) {
			JTable table = (JTable) c;
			rows = table.getSelectedRows();
			int colCount = table.getColumnCount();
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < colCount; j++) {
					Object val = table.getValueAt(rows[i], j);
					buff.append(val == null ? "" : val.toString());
					if (j != colCount - 1) buff.append(",");
				}
				if (i != rows.length - 1) buff.append("\n");
			}
			return buff.toString();
		}

		protected void importString(JComponent c, String str) {
			JTable target = (JTable) c;

			System.out.println("Desitination:" + target.getDropLocation().getRow());
			DefaultTableModel model;
			model = (DefaultTableModel) target.getModel();
			int index = target.getSelectedRow();
			int max = target.getDropLocation().getRow();
		}

		/**
		 * Dropping a playlist entry onto a library row swaps that entry's song, identified by
		 * entryHash, for the selected row's song.
		 */
		protected void replacePlaylistSong(JComponent c, PlaylistEntry ple) {
			JTable table = (JTable) c;
			row = table.getSelectedRow();
			Song s = SongSources.resolveSong(dbm.mdb, (String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 6), false);
			pe.replaceSong(ple.entryHash, s);
		}

		protected void cleanup(JComponent c, boolean remove) {
			rows = null;
			addCount = 0;
			addIndex = -1;
		}
	}

	abstract class StringTransferHandler extends TransferHandler {

		protected abstract Song exportSong(JComponent c);

		protected abstract void importString(JComponent c, String str);

		protected abstract void replacePlaylistSong(JComponent c, PlaylistEntry ple);

		protected abstract void cleanup(JComponent c, boolean remove);

		/**
		 * Drags carry the resolved Song object wrapped in SongTransferable; a null song means no
		 * drag.
		 */
		protected Transferable createTransferable(JComponent c) {
			Object o = exportSong(c);
			if (o == null) return null;
			return new DrabeRel.Utils.TransferHandlers.SongTransferable(o);
		}

		/**
		 * Both copy and move are offered; exportDone passes whether the drop chose MOVE on to
		 * cleanup.
		 */
		public int getSourceActions(JComponent c) {
			return COPY_OR_MOVE;
		}

		/**
		 * Flavors are tried in a fixed order: file list, playlist entry, song object, then plain
		 * string. The first supported one decides, and if it fails the method returns false
		 * without trying the next.
		 */
		public boolean importData(JComponent c, Transferable t) {
			if (canImport(c, t.getTransferDataFlavors())) {
				if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					System.out.println("Trying import - File List");
					try {
						// Each dropped item is rebuilt as a File from its string form and the list
						// goes to processDrop; true is returned before the background import
						// finishes.
						ArrayList<File> filelist = new ArrayList<File>();
						List list = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
						for (int j = 0; j < list.size(); j++) {
							filelist.add(new File((list.get(j)).toString()));
						}
						processDrop(filelist);
						return true;
					} catch (UnsupportedFlavorException ufe) {
						System.out.println("UnsupportedFlavorException - " + ufe);
					} catch (IOException ioe) {
						ioe.printStackTrace(System.err);
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} else if (t.isDataFlavorSupported(playlistEntryDataFlavor)) {
					System.out.println("Trying to Import - PlaylistEntry");
					try {
						// The flavor is JVM-local, so this is the same entry object the playlist
						// side exported.
						PlaylistEntry ple = (PlaylistEntry) t.getTransferData(playlistEntryDataFlavor);
						System.out.println("Singer Name: " + ple.karaokeSingerName);
						System.out.println("PlaylistEntryHash: " + ple.entryHash);
						System.out.println("SingerDatabaseHash: " + ple.singerHash);
						replacePlaylistSong(c, ple);
						return true;
					} catch (UnsupportedFlavorException ufe) {
						ufe.printStackTrace(System.err);
					} catch (IOException ioe) {
						ioe.printStackTrace(System.err);
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} else if (t.isDataFlavorSupported(songDataFlavor)) {
					System.out.println("Trying import - Song object");
					try {
						Song song = (Song) t.getTransferData(DataFlavor.stringFlavor);
						System.out.println(song.getArtistName());
						return true;
					} catch (UnsupportedFlavorException ufe) {
						ufe.printStackTrace(System.err);
					} catch (IOException ioe) {
						ioe.printStackTrace(System.err);
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					System.out.println("Trying import - String");
					try {
						String str = (String) t.getTransferData(DataFlavor.stringFlavor);
						System.out.println(str);
						importString(c, str);
						return true;
					} catch (UnsupportedFlavorException ufe) {
						ufe.printStackTrace(System.err);
					} catch (IOException ioe) {
						ioe.printStackTrace(System.err);
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
				System.out.println("Can't import, sorry");
				return false;
			}
			System.out.println("Can't import");
			return false;
		}

		protected void exportDone(JComponent c, Transferable data, int action) {
			cleanup(c, action == MOVE);
		}

		/**
		 * Accepts a drag when any offered flavor is one of the four importData handles.
		 */
		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			for (int i = 0; i < flavors.length; i++) {
				if (DataFlavor.stringFlavor.equals(flavors[i]) ||
						DataFlavor.javaFileListFlavor.equals(flavors[i]) ||
						songDataFlavor.equals(flavors[i]) ||
						playlistEntryDataFlavor.equals(flavors[i])) {
					System.out.println("Can Import - flavor = " + flavors[i]);
					return true;
				}
			}
			return false;
		}
	}

	class ProcessDropTask extends SwingWorker {
		ArrayList<File> list;
		/**
		 * Set from the Cancel button's confirmation and checked only after a file that passed
		 * verification, so the loop stops at the next verified file.
		 */
		boolean cancel = false;

		protected void setFileList(ArrayList<File> list) {
			this.list = list;
		}

		/**
		 * Runs off the event thread: adds a progress panel to Main.playerControlPanel through
		 * invokeLater, verifies and imports each dropped file inside one database batch, then
		 * shows the counts and refreshes the karaoke table.
		 */
		@Override
		protected Object doInBackground() throws Exception {
			// add imported files
			int songsAddedCount = 0;
			int incompletePairs = 0;
			int invalidSongFiles = 0;
			int i = 0;
			// The title type is read once, so a change during the import does not affect this
			// batch.
			int songTitleType = DatabaseConfigPane.SONG_TITLE_TYPE;
			JPanel jp = new JPanel(new MigLayout());
			// The bar's maximum is the number of dropped items and its value is set to each item's
			// index j.
			JProgressBar pb = new JProgressBar(0, list.size());
			JLabel jl = new JLabel("Progress:");
			JLabel jl1 = new JLabel("Total Processed: ........................................");
			JLabel jl2 = new JLabel("Song: ...................................................");
			JButton jb = new JButton("CANCEL");
			jb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int response = JOptionPane.showConfirmDialog(null, "<html>Do you wish to cancel this operation?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (response == JOptionPane.NO_OPTION) {
					} else if (response == JOptionPane.CLOSED_OPTION) {
					} else if (response == JOptionPane.YES_OPTION) {
						cancel = true;
					}
				}
			});
			jp.add(jl);
			jp.add(pb, "wrap");
			jp.add(jl1, "span 2, wrap");
			jp.add(jl2, "span 2, wrap");
			jp.add(jb, "");
			// Swing components are added and later updated on the event thread, never from this
			// worker thread.
			SwingUtilities.invokeLater(() -> Main.playerControlPanel.add(jp, "w 33%!"));
			// beginBatch and endBatch bracket every insert, and vacuum runs once after the batch.
			if (dbm != null && dbm.mdb != null) {
				dbm.mdb.beginBatch();
			}
			for (int j = 0; j < list.size(); j++) {
				String nextRecord;
				String filename;
				String path;
				String cdid = "";
				String track = "";
				//current filename\ext
				String trim = "";
				String artist = "";
				String title = "";
				Hash ea = new Hash();
				boolean fileVerified = true;
				nextRecord = (list.get(j).getAbsolutePath().toString());
				// The last four characters give the extension, so "C:\k\song.mp3" yields ".mp3".
				String extension = nextRecord.substring(nextRecord.length() - 4, nextRecord.length());
				// Only a drive-letter path ("C:\..."), a UNC path ("\\server\...") or a path from
				// the root ("/...") counts as valid; anything else is counted as invalid and skipped.
				if (!((nextRecord.contains(":\\") || nextRecord.startsWith("\\\\") || nextRecord.startsWith("/")) && nextRecord.length() >= 4)) {
					System.out.println("NOT ADDED -- " + nextRecord.toString());
					fileVerified = false;
					invalidSongFiles++;
				} else if (fileVerified && (extension.equalsIgnoreCase(".MP3") || extension.equalsIgnoreCase(".WAV") || extension.equalsIgnoreCase(".OGG"))) {
					// An audio file is accepted only when a sibling file with the same base name
					// and a ".cdg" extension exists, the name the player opens. For example "Song.mp3"
					// needs "Song.cdg" in the same folder.
					File f = new File(nextRecord.substring(0, nextRecord.length() - 4) + ".cdg");
					if (!f.exists()) {
						fileVerified = false;
						incompletePairs++;
					}
				} else if (fileVerified && (extension.equalsIgnoreCase(".CDG"))) {
					// A .cdg dropped on its own is skipped without counting as invalid; the pair
					// is imported through its audio file.
					fileVerified = false;
				} else if (fileVerified && !(extension.equalsIgnoreCase(".MP3") || extension.equalsIgnoreCase(".WAV") || extension.equalsIgnoreCase(".OGG") || extension.equalsIgnoreCase(".MP4") || extension.equalsIgnoreCase(".MKV") || extension.equalsIgnoreCase(".AVI") || extension.equalsIgnoreCase(".ZIP") || DrabeRel.Plugin.PluginLoader.isPluginSourceExtension(new File(nextRecord)))) {
					fileVerified = false;
					invalidSongFiles++;
				}
				if (fileVerified) {
					//generate filename from string
					filename = nextRecord.substring(nextRecord.lastIndexOf(File.separatorChar));
					final String shownName = filename;
					SwingUtilities.invokeLater(() -> jl2.setText("Song: " + shownName));
					System.out.println("Adding: " + filename);
					if (filename.length() > 1) {
						filename = filename.substring(1, filename.length());
					}
					trim = filename;
					//generate path from string
					path = nextRecord.substring(0, nextRecord.lastIndexOf(File.separatorChar));
					// Split the name into CD-ID, track, artist and title according
					// to the configured song title type.
					if ((songTitleType == 1) || (songTitleType == 2)) {
						// Types 1 and 2 take the CD-ID from the parent folder: for
						// "C:\Karaoke\SC8125\01 - Artist - Title.mp3" the folder part is cut down
						// to "SC8125", while a file directly under the drive root gets "NULL".
						cdid = nextRecord.substring(1, nextRecord.lastIndexOf(File.separatorChar));
						if (cdid.lastIndexOf(File.separatorChar) > 1) {
							cdid = cdid.substring(cdid.lastIndexOf(File.separatorChar));
							cdid = cdid.substring(1, cdid.length());
							cdid.trim();
						} else {
							cdid = "NULL";
						}
					} else if ((songTitleType == 3) || (songTitleType == 4)) {
						// Types 3 and 4 take the CD-ID from the filename before the first dash:
						// "SC8125-01 - Artist - Title.mp3" gives "SC8125" and leaves "01 - Artist
						// - Title.mp3"; no dash, or one at index 0 or 1, gives "NULL".
						if (trim.indexOf("-") > 1) {
							cdid = trim.substring(0, trim.indexOf("-"));
							trim = trim.substring(cdid.length() + 1);
							cdid.trim();
							trim = trim.trim();
						} else {
							cdid = "NULL";
						}
					}
					if ((songTitleType == 1) || (songTitleType == 2) || (songTitleType == 3) || (songTitleType == 4)) {
						// Types 1 to 4 then take the track from the text before the next dash and
						// append it, so the CD-ID becomes "SC8125 - 01"; with no dash the track is
						// "NULL" and the whole text is kept.
						i = trim.indexOf("-");
						if (i < 0) {
							track = "NULL";
						} else {
							track = trim.substring(0, i);
						}
						if (track.isEmpty()) {
							track = "NULL";
						} else {
							track = track.trim();
						}
						cdid = cdid + " - " + track;
						trim = trim.substring(trim.indexOf("-") + 1);
					}
					// The artist is the text before the next dash and the title the rest without
					// its extension, so " Artist - Title.mp3" gives "Artist" and "Title"; with no
					// dash, or one at index 0, the artist is "NULL" and the title keeps the whole
					// remaining name, extension included.
					i = trim.indexOf("-");
					if (i < 1) {
						artist = "NULL";
						title = trim;
					} else {
						i = trim.indexOf("-");
						if (i < 1) {
							artist = trim.substring(0, trim.lastIndexOf("."));
							artist = artist.trim();
						} else {
							artist = trim.substring(0, i);
							artist = artist.trim();
							trim = trim.substring(i + 1);
							i = trim.indexOf(".");
							if (i < 1) {
								title = "NULL";
							} else {
								title = trim.substring(0, trim.lastIndexOf("."));
							}
							title = title.trim();
						}
					}
					//here check song title type and reverse artist/title if necessary
					if ((songTitleType == 2) || (songTitleType == 4) || (songTitleType == 6)) {
						String tempArtist = title;
						String tempTitle = artist;
						title = tempTitle;
						artist = tempArtist;
					}
					Song song = new Song();
					song.setArtistName(artist);
					song.setSongTitle(title);
					song.setSongFilename(filename);
					song.setSongPath(path);
					try {
						// The hash is SHA1 of the folder and filename joined with no separator, so
						// dropping the same file from the same folder again produces the same key.
						song.setSongHash(ea.SHA1(path + filename));
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
					song.setCDID(cdid);
					// Length doubles as validation: 1 or less, including -1 for an unreadable or
					// missing file, counts as invalid and is logged as a bad zip.
					song.setSongLength(getSongLength(song));
					if (song.getSongLength() > 1) {
						// When addSongEntry returns false the file is not counted in any tally, so
						// the summary reports it among the duplicates.
						if (dbm.mdb.addSongEntry(song)) {
							songsAddedCount++;
							// Effectively-final copies for the EDT lambda.
							final Song addedSong = song;
							final int count = songsAddedCount;
							SwingUtilities.invokeLater(() -> {
								model.addRow(new Object[]{addedSong.getCDID(), addedSong.getArtistName(), addedSong.getSongTitle(), addedSong.getGenre(), addedSong.getSongFilename(), addedSong.getSongPath(), addedSong.getSongHash(), secsToMinSecs(addedSong.getSongLength()), addedSong.getDbID(), addedSong.getTotalTimesQueued(), addedSong.getMarkedBad(), addedSong.getDateAdded()});
								karaokeCountLabel.setText(count + " songs imported...");
							});
						}
					} else {
						invalidSongFiles++;
						Main.addEntryToErrorLog("Drag and Drop Error - Bad zip file\n    -"
                                + song.getSongPath() + "\\" + song.getSongFilename(), true);
					}
					if (cancel) break;
				}
				// The label shows j, the zero-based index, so it reads "0 of 5" after the first of
				// five items.
				final int processed = j;
				SwingUtilities.invokeLater(() -> {
					pb.setValue(processed);
					jl1.setText("Total Processed: " + processed + " of " + list.size());
				});
			}
			if (dbm != null && dbm.mdb != null) {
				dbm.mdb.endBatch();
				dbm.mdb.vacuum();
			}

			dbm.mdb.createExternalDatabase();

			// Duplicates are derived as the dropped total minus incomplete, invalid and added: 10
			// dropped, 2 incomplete, 1 invalid and 5 added reports 2 duplicates, a figure that
			// also takes in lone .cdg files and items left after a cancel.
			final int added = songsAddedCount, incomplete = incompletePairs, invalid = invalidSongFiles;
			SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(null,
						added + " songs added to Library " + "\n" +
								(list.size() - incomplete - invalid - added) + " duplicates were ignored.\n" +
								incomplete + " incomplete CDG/MP3 pairs were ignored.\n" + invalid + " invalid song files were ignored.\n",
						"Drag and Drop Complete",
						JOptionPane.INFORMATION_MESSAGE);
				// Removes the progress panel and rebuilds the karaoke rows from the database on
				// the event thread.
				Main.playerControlPanel.remove(jp);
				updateFilelistPane();
				Main.playerControlPanel.repaint();
			});
			return "";

		}
	}
}
