/*
 * Shows the singer rotation as a read-only table that a RotationEngine refills through
 * updateRotationInfoDisplay, and sends user edits back to that engine. Row drags, right-click menu
 * actions and the two modal dialogs all call the registered engine, so registerRotationEngine must
 * be called before any user interaction. The table's model column 1 holds the singer name and
 * column 9 holds the singer hash, and the popup actions and dialogs read these by model index.
 * Column layout preferences are loaded at construction and saved in closeDown.
 */
package DrabeRel.Rotation;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Database.UserEditorDialog;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ColumnVisibilityManager;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;
import DrabeRel.Utils.ShadowTextButton;
import DrabeRel.Utils.TableColorCellRenderer;
import DrabeRel.Utils.TableColumnPreferences;
import DrabeRel.Utils.TableRowStyle;

import ElnoRa.HTTP.HTTPServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class RotationPane extends JPanel {

    /**
     * Table model with every cell read-only, so a double-click never opens an editor and the drag
     * gesture only reorders rows.
     */
    DefaultTableModel model=new DefaultTableModel() {
      public boolean isCellEditable(int rowIndex, int mColIndex) {
        return false;}};
	JTable table=new JTable(model) { 
		  // This makes the table fill its holder completely ... 	
		  public boolean getScrollableTracksViewportHeight()
		     {
		        // The parent is the scroll pane's viewport. A table shorter than the viewport is
		        // stretched to fill it, so a right-click below the last row still reaches the
		        // table and shows the no-row popup.
		        return getPreferredSize().height < getParent().getHeight();
		     }
	} ;

    JPopupMenu      pop=new JPopupMenu();
    JMenuItem		popRemoveFromRotation;
    JMenuItem		popChangeSingerName;
    JMenuItem		popAddPlaceHolder;
    JMenuItem		popClearRotation;

    JButton 		rotationTitleButton;
    
       /**
        * These four components are the four stacked MigLayout rows: the title button, a spacer,
        * the scrolling table and a bottom spacer.
        */
       public JComponent gridRow1;
        public JComponent gridRow2;
        public JComponent gridRow3;
        public JComponent gridRow4;

        /**
         * Row the drag gesture started on, as a model index, or -1 when the press was outside any
         * row; mouseReleased uses it as the source row.
         */
        int rotationIndex=0;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private int selectedRow;
	private int selectedColumn;

	 /**
	  * Set by any mouse motion while a button is held and cleared on release, so a plain click
	  * never counts as a reorder.
	  */
	 private boolean wasMouseDragged = false;
	 
	 private RotationEngine rotationEngine;
	 
	ListSelectionModel selectionModel;
	Point p;
	JPanel panel;
	JFrame parentFrame;
	
	DatabaseManager dbm=null;
	
	private TableColumnPreferences colPrefs;
	
	/**
	 * Set by SelectDBUserDialog's buttons and read by PopAddPlaceHolder once the modal dialog
	 * returns.
	 */
	SingerDatabaseEntry response;
    
    public RotationPane(JFrame parentFrame) {
    	selectionModel=table.getSelectionModel();
    	this.parentFrame=parentFrame;
    	// The selection model is taken before Main runs, because Main sets it to single selection.
    	Main();
    }

    
  /**
   * Builds the whole pane: theming, context menu items, layout rows, mouse handlers, the ten model
   * columns, and then column preferences and visibility. The columns are added before
   * loadPreferences and ColumnVisibilityManager.install so those two calls can see them.
   */
  public void Main() {
     
	panel=this;
    
       panel.setBackground(SkinTheme.get().panelBg);
       panel.setForeground(SkinTheme.get().textPrimary);
      selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
 
      panel.setLayout(new MigLayout("fill, insets 0, gap 0"));

      JScrollPane sp = new JScrollPane(table,
			      JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			      JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      sp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(()->SkinTheme.get().accentMid));
      sp.getVerticalScrollBar().setUI(new CustomScrollBarUI(()->SkinTheme.get().accentMid));
      sp.setBackground(SkinTheme.get().panelBg);
      sp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));
      table.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
      table.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
      table.getTableHeader().setForeground(SkinTheme.get().textActive);
      table.getTableHeader().setBorder(new LineBorder(SkinTheme.get().panelBorder, 1));
      table.setSelectionBackground(SkinTheme.get().rowActiveBg);
      table.setSelectionForeground(SkinTheme.get().textActive);
      table.setDefaultRenderer(Object.class, new TableColorCellRenderer());
      TableRowStyle.register(table);

	   //
	   // table pane context menu creation
	   popRemoveFromRotation = new JMenuItem("Remove From Rotation");
	   popRemoveFromRotation.addActionListener(new PopRemoveFromRotation());
	   
	   popChangeSingerName = new JMenuItem("Change Singer Name");
	   popChangeSingerName.addActionListener(new PopChangeSingerName());

	   popAddPlaceHolder = new JMenuItem("Add Placeholder Entry");
	   popAddPlaceHolder.addActionListener(new PopAddPlaceHolder());

	   popClearRotation = new JMenuItem("Clear Rotation");
	   popClearRotation.addActionListener(new PopClearRotation());
	   // end context menu

	   // add an instance of the new PopupMenuListener
	   MouseListener popupListener = new PopupMenuListener();
	   table.addMouseListener(popupListener);
	   //
	   
	   rotationTitleButton=new ShadowTextButton("Rotation");
	   rotationTitleButton.setBackground(SkinTheme.get().panelBg);
	   rotationTitleButton.setForeground(SkinTheme.get().textPrimary);
	   rotationTitleButton.setFont(new Font("SansSerif", Font.BOLD, 16));    
	   gridRow1=rotationTitleButton;



	   gridRow2 = new JPanel();
	   gridRow2.setOpaque(false);
	   gridRow3 = sp;
	   gridRow4 = new JPanel();
	   gridRow4.setOpaque(false);

	   // Fixed heights of 28, 26 and 20 pixels for the title and spacers, while the table row
	   // takes all remaining space through grow and push.
	   panel.add(gridRow1, "growx, h 28!, wrap");
	   panel.add(gridRow2, "growx, h 26!, wrap");
	   panel.add(gridRow3, "grow, push, wrap");
	   panel.add(gridRow4, "growx, h 20!");
	   
      
      // Auto-resize is off so that columns keep their own widths and the always-visible horizontal
      // scrollbar handles overflow.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setShowGrid(false);
      table.setGridColor(SkinTheme.get().panelBorder);
      table.setShowHorizontalLines(true);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setBackground(SkinTheme.get().panelBg);
      table.setForeground(SkinTheme.get().textPrimary);
      table.putClientProperty("Nimbus.Overrides.InheritDefaults", false);

      table.addMouseListener(new MouseAdapter(){
         @Override
		public void mouseClicked(MouseEvent e){
            Point pt=e.getPoint();
            if(e.getClickCount()==2){
            	
            	}
            if( e.getButton()==MouseEvent.BUTTON3){
                  
            }
         }
         
         @Override
		public void mousePressed(MouseEvent e){
        	 int viewRow = table.rowAtPoint(e.getPoint());
        	 int viewCol = table.columnAtPoint(e.getPoint());
        	 // View indices are converted to model indices so model lookups stay correct after the
        	 // user drags header columns into a new order.
        	 selectedRow = viewRow < 0 ? -1 : table.convertRowIndexToModel(viewRow);
        	 selectedColumn = viewCol < 0 ? -1 : table.convertColumnIndexToModel(viewCol);

        	 // clicking a singer name puts it into the playlist search field
        	 if (selectedRow >= 0 && selectedColumn == 1) {
        		 rotationEngine.pe.pp.jtfSearch.setText(model.getValueAt(selectedRow,selectedColumn).toString());
	         }
        	 } 
         
         @Override
		public void mouseReleased(MouseEvent e){
        	 if (wasMouseDragged) {
        		 wasMouseDragged = false;
        		 int movedFrom = selectedRow;
        		 int releasedViewRow = table.rowAtPoint(e.getPoint());
        		 int movedTo = releasedViewRow < 0 ? -1 : table.convertRowIndexToModel(releasedViewRow);
        		 // A drop outside any row gives -1 and is ignored, and so is a drop on the start
        		 // row. For example, pressing on row 3 and releasing on row 0 calls
        		 // processTableDrag(3, 0).
        		 if (movedFrom >= 0 && movedTo >= 0 && movedFrom != movedTo) {
        			 processTableDrag(movedFrom, movedTo);
        		 }
        	 }
         } 
      });
      

      table.addMouseMotionListener(new MouseMotionListener() {
         @Override
		public void mouseDragged(MouseEvent e) {
        	wasMouseDragged = true;
         }
         @Override
		public void mouseMoved(MouseEvent e) { /* unused */ }
      });
          
      
      // The order of these columns is fixed by the addRow call below and by the hard-coded indices
      // 1 and 9 used in the popup actions.
      model.addColumn("Index");
      model.addColumn("Singer Name");
      model.addColumn("Real Name");
      model.addColumn("Bribe $ This Session");
      model.addColumn("# Songs Sung");
      model.addColumn("# Songs Queued");
      model.addColumn("# Songe Entered");
      model.addColumn("Current Rotation");
      model.addColumn("Last Rotation");
      model.addColumn("Singer DB Hash");
      
      
   	table.addMouseListener(new MouseAdapter() {
   		@Override
   		public void mouseClicked(MouseEvent e) {
   			java.awt.Point p = e.getPoint();
   			if (e.getClickCount() == 2) {
   			}
   			if (e.getButton() != MouseEvent.BUTTON3) {
   				int row = table.rowAtPoint(p);
   				int col = table.columnAtPoint(p);
   				if (row > -1 && col > -1) {
   					String valueAt = String.valueOf(table.getValueAt(row, col));
   				}
   			}
   		}
   	});
      
      table.setVisible(true);
      panel.setVisible(true);	
     
      loadPreferences();
      ColumnVisibilityManager.install(table, "rotation");
      
  }
  
  /**
   * Broadcasts to the HTTP server, empties the table, then adds one row per entry. The Index
   * column is 1-based, so the first entry shows 1. Bribe credits are shown in dollars, so 250
   * becomes "$2.50".
   */
  public void updateRotationInfoDisplay(List<RotationEntry> r) {
	    HTTPServer.broadcast();
	    clearCurrentRotation();
	    for (int i = 0; i < r.size(); i++) {


	        model.addRow(new Object[]{
	        		(i + 1),r.get(i).getSingerName(), r.get(i).getRealName(),
	                "$"+getDollarsCents(r.get(i).bribeCreditsThisSession),
	                r.get(i).numberOfSongsSung,
	                r.get(i).numberOfSongsInQueue, r.get(i).numberOfSongsEntered,
	                r.get(i).rotationCurrentEntered, r.get(i).rotationLastEntered,
	                r.get(i).singerHash});
	    }
  }
  public void getRotationInfo() {
  }


  private void clearCurrentRotation()
  {
   // Removes row 0 until the model is empty. An empty model skips the loop.
   while(model.getRowCount()>0)
   {
     model.removeRow(0);
   }
 
  }
  
  /**
   * Asks the engine to move the entry, then has the engine refresh the pane so the table shows the
   * engine's new order instead of the view's.
   */
  private void processTableDrag(int movedFrom, int movedTo){
	  System.out.println("moved from: "+movedFrom+" moved to: "+movedTo );
		rotationEngine.overrideRotationEntryLocation(movedFrom,movedTo);
	    rotationEngine.callRotationPaneUpdate();

  }

  private void loadPreferences() {
      // Column settings are stored under the key "RotationPane". The returned handle is kept so
      // savePreferences can write them back later.
      colPrefs = TableColumnPreferences.install(table, "RotationPane", false);
  }

  private void savePreferences() {
      // Does nothing if loadPreferences never ran.
      if (colPrefs != null) colPrefs.save();
  }
  public void registerRotationEngine(RotationEngine rotationEngine) {
	  this.rotationEngine=rotationEngine;
  }
  public void registerDatabaseManager(DatabaseManager dbm) {
	  this.dbm=dbm;
  }
  /**
   * When the config flag is set, the rotation is cleared, the pane is refreshed and the emptied
   * state is saved. Column preferences are saved in every case.
   */
  public void closeDown() {
	  if (KaraokeConfigPane.CLEAR_PLAYLIST_UPON_CLOSE) {
		  rotationEngine.clearCurrentRotation();
		  rotationEngine.callRotationPaneUpdate();
		  rotationEngine.saveRotationEngineState();
	  }
	  savePreferences();
  }
  
  
//PopupMenuListener monitors for popup triggers (right-clicks)
  class PopupMenuListener extends MouseAdapter {
	  @Override
	public void mousePressed(MouseEvent e) {
	      showPopup(e);
	  }
	  @Override
	public void mouseReleased(MouseEvent e) {
	      showPopup(e);
	  }

	  private void showPopup(MouseEvent e) {
	      if (e.isPopupTrigger()) {
	    	  p = e.getPoint();
	        
	        // Over a row, that row is selected first so the row actions below act on it through
	        // getSelectedRow. Over empty space, only the actions that need no row are offered. The
	        // menu is rebuilt each time because the two cases hold different items.
	        if (table.rowAtPoint(p) >= 0) {
	          selectionModel.setSelectionInterval(table.rowAtPoint(p), table.rowAtPoint(p));
	          // table pane items :)

	          pop.removeAll();
	          pop.add(popRemoveFromRotation);
	          pop.add(popChangeSingerName);
	          pop.add(popAddPlaceHolder);
	          pop.add(popClearRotation);
	          pop.addSeparator();
	          pop.add(TableRowStyle.buildToggleMenuItem());
	          pop.show(e.getComponent(), e.getX(), e.getY());
	        } else {
	          pop.removeAll();
	          pop.add(popAddPlaceHolder);
	          pop.add(popClearRotation);
	          pop.addSeparator();
	          pop.add(TableRowStyle.buildToggleMenuItem());
	          pop.show(e.getComponent(), e.getX(), e.getY());
	        }

	      }
	    }
  }
	  class PopRemoveFromRotation implements ActionListener {
		@Override
		  public void actionPerformed(ActionEvent e) {
				// Reads the singer name (column 1) and hash (column 9) of the selected row. The
				// dialog is modal and carries out any removal itself, so nothing happens here
				// after it closes.
				new RemoveEntryFromRotationDialog(parentFrame,"Remove Singer From Rotation",((String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 1)),((String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 9)));
		  }
	  }
	  
	  class PopChangeSingerName implements ActionListener {
		 @Override
		public void actionPerformed(ActionEvent e) {
			  // Looks the selected row's singer up by hash. When the database has no matching
			  // user, no editor is opened.
			  SingerDatabaseEntry sdbe=dbm.sdb.getUserByHash(((String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 9)));
			  if (sdbe!=null) {
				  new UserEditorDialog(sdbe,dbm, "Change User Name", false, true,rotationEngine);
			  }
		  }
	  }
	  
	  class PopAddPlaceHolder implements ActionListener {
		 @Override
		public void actionPerformed(ActionEvent e) {
			
	  		 	 // The dialog is modal, so its constructor returns only after it is hidden.
	  		 	 // Clearing response first means a cancel or a window close leaves it null, and
	  		 	 // then no placeholder is added.
	  		 	 response=null;
	  			 new SelectDBUserDialog(parentFrame,"Select User For Placeholder","Placeholder:");
	  			 if (response != null ) {
	  				 rotationEngine.ensureSingerInRotation(response.karaokeName,response.singerHash);
	  			 }
	  			 

	 	  }
	  }
	  
	  class PopClearRotation implements ActionListener {
		  boolean confirmClearPlaylist=false;
		@Override
		public void actionPerformed(ActionEvent e) {

	        	  // Only a YES answer clears. The engine then refreshes this pane and saves its
	        	  // state, in that order, so the display and the saved state both show the empty
	        	  // rotation.
	        	  new JOptionPane();
					confirmClearPlaylist = JOptionPane
							.showConfirmDialog(
									null,
									"Really Clear the current Rotation?\nNote: This CANNOT be undone!",
									"Clear Current Rotation",
									JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
				if (confirmClearPlaylist) {
					rotationEngine.clearCurrentRotation();
				    rotationEngine.callRotationPaneUpdate();
				    rotationEngine.saveRotationEngineState();
				} 
			 
	  	  }
	  }
		  	  
	  /**
	   * Modal picker over a SingerDatabasePane. It writes the chosen singer into the outer pane's
	   * response field instead of returning it, and it uses the outer dbm and rotationEngine, so
	   * both must be registered first.
	   */
	  public class SelectDBUserDialog extends JDialog implements ActionListener {
		  
		  JComboBox editableCB;
		  JButton getdbButton;
		  JButton okButton;
		  JButton cancelButton;
		  JButton	addButton;
		  SingerDatabasePane sdp;
		  SingerDatabaseEntry sdbe;


	        //constructor creates a modal dialog
	  public SelectDBUserDialog(JFrame parent, String title, String message) {
	    super(parent, title, true);
	    setUndecorated(true);
	    
	    setLayout(new MigLayout("fill"));
	    
	    ((JPanel) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.blue, 4));
	    
	    
	    //where does the parent component exist on the screen??
	    
	    if (parent != null) {
	      Dimension parentSize = parent.getSize();
	      Point p = parent.getLocation();
	      // Puts the dialog's corner a quarter of the way into the parent. For example, a parent
	      // at (100,100) of size 800x600 gives (300,250).
	      setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
	    }

	    JPanel jp=new JPanel(new MigLayout("fill"));
	    JPanel buttonsPanel=new JPanel(new MigLayout("fill"));

	    sdp=new SingerDatabasePane(dbm, false,rotationEngine);
	     // Fills the singer list before the dialog is packed, so pack can size the dialog to the
	     // list's content.
	     sdp.updateDatabaseUserList();
	     okButton=new JButton("OK");
	     okButton.addActionListener(this);
	     cancelButton=new JButton("Cancel");
	     cancelButton.addActionListener(this);
	     addButton=new JButton("Add New Singer");
	     addButton.addActionListener(this);
	     buttonsPanel.add(okButton,"sg");
	     buttonsPanel.add(cancelButton,"sg");
	     buttonsPanel.add(addButton,"sg");

	     jp.add(sdp,"wrap");
	     jp.add(buttonsPanel,"growx");
	     
	     getContentPane().add(jp);

	    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	    pack();
	    // Blocks here until a button hides and disposes the dialog, because the dialog is modal.
	    setVisible(true);
	    return;
	  }

	  //close dialog; response is set only if the user pressed OK

	  @Override
	public void actionPerformed(ActionEvent e) {
	    if (e.getSource()==okButton) {

	    	// response takes whatever the pane reports as selected, so a null selection also adds
	    	// no placeholder.
	    	sdbe=sdp.getSelectedSinger();

	    	response=sdbe;

	    	sdp.closeDown();
			sdp.setVisible(false);
			setVisible(false);
			dispose();

		}
	    else if (e.getSource()==cancelButton) {
	  	  response=null;
			sdp.closeDown();
			sdp.setVisible(false);
			setVisible(false);
			dispose();
	    }
	    else if (e.getSource()==addButton) {
	      // Leaves the dialog open so the new singer can then be picked and confirmed with OK.
	      sdp.showPopAddUser();
	    }
	    return;
	  }
}
	  
		  
		  /**
		   * Modal confirmation with three exclusive choices. The default choice removes nothing,
		   * and the dialog carries out the chosen removal itself on OK.
		   */
		  public class RemoveEntryFromRotationDialog extends JDialog implements ActionListener {
			  
			  JRadioButton removeQueuedSongs;
			  JRadioButton noRemoveQueuedSongs;
			  JRadioButton doNotRemoveSinger;
			  ButtonGroup buttonGroup;
			  JButton okButton;
			  JButton cancelButton;
			  String singerName;
			  String singerHash;
			  String removeQueuedSongsAction="removeQueuedSongsAction";
			  String noRemoveQueuedSongsAction="noRemoveQueuedSongsAction";
			  String doNotRemoveSingerAction="doNotRemoveSingerAction";
			  JFrame parent;
			  JLabel l2;

		        //constructor creates a modal dialog
		  public RemoveEntryFromRotationDialog(JFrame parent, String title, String singerName,String singerHash) {
		    // The dialog has no owner. The parent frame is only used to place it.
		    super((JFrame) null, title, true);
		    this.parent=parent;
		    this.singerName=singerName;
		    this.singerHash=singerHash;

		    setUndecorated(true);

		    ((JPanel) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.blue, 4));


		    //where does the parent component exist on the screen??

		    if (parent != null) {
		      Dimension parentSize = parent.getSize();
		      Point p = parent.getLocation();
		      setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
		    }

		    removeQueuedSongs=new JRadioButton("Remove this singer AND all songs queued by this singer");
		    removeQueuedSongs.setSelected(false);
		    removeQueuedSongs.setActionCommand(removeQueuedSongsAction);
		    noRemoveQueuedSongs=new JRadioButton("Remove the singer, but keep the queued songs");
		    noRemoveQueuedSongs.setSelected(false);
		    noRemoveQueuedSongs.setActionCommand(noRemoveQueuedSongsAction);
		    doNotRemoveSinger=new JRadioButton("Oops, don't remove the singer or any songs!");
		    // The choice that keeps everything starts selected, so pressing OK straight away
		    // changes nothing.
		    doNotRemoveSinger.setSelected(true);
		    doNotRemoveSinger.setActionCommand(doNotRemoveSingerAction);

		    buttonGroup=new ButtonGroup();
		    buttonGroup.add(removeQueuedSongs);
		    buttonGroup.add(noRemoveQueuedSongs);
		    buttonGroup.add(doNotRemoveSinger);

		    JPanel messagePane = new JPanel(new MigLayout("fill"));

		    JPanel titlePane=new JPanel(new MigLayout("fill"));
		    JPanel p3=new JPanel(new MigLayout("fill"));


		    JLabel l1=new JLabel("Confirm removing "+singerName+" from rotation:");
		    l1.setFont(new Font("sansserif",Font.BOLD,18));
		    l1.setForeground(SkinTheme.get().vuRed);
		    titlePane.add(l1,"center");
		    messagePane.add(titlePane,"north, spanx, center");

		    messagePane.add(new JLabel(" "),"wrap");

		    getContentPane().add(messagePane);
		    JPanel buttonPane = new JPanel();

		    messagePane.add(removeQueuedSongs,"wrap");
		    messagePane.add(noRemoveQueuedSongs,"wrap");
		    messagePane.add(doNotRemoveSinger,"wrap");



		    okButton=new JButton("OK");
		    buttonPane.add(okButton);
		    okButton.addActionListener(this);
		    cancelButton=new JButton("CANCEL");
		    buttonPane.add(cancelButton);
		    cancelButton.addActionListener(this);

		    getContentPane().add(buttonPane,BorderLayout.SOUTH);

		    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		    pack();
		    setVisible(true);
		    return;
		  }

		  //close dialog; the removal happens only if the user pressed OK

		  @Override
		public void actionPerformed(ActionEvent e) {
			    if (e.getSource()==okButton) {
			    	// Both removal choices take the singer out of rotation, and only the first
			    	// also removes the singer's queued songs, both by hash. The singer is removed
			    	// before the songs.
			    	if (! doNotRemoveSinger.isSelected()) { //if we want to remove the singer...
			    		rotationEngine.removeSingerFromRotation(singerHash);
			    	}
			    	if (removeQueuedSongs.isSelected()) { //if we want to remove songs...
			    		rotationEngine.pe.removeAllEntryForSinger(singerHash);
			    	}
			    	setVisible(false);
			    	dispose();
			    }
			    else if (e.getSource()==cancelButton) {
			    	setVisible(false);
			    	dispose();
			    }

			  }
			}
		
					 
	  /**
	   * Returns 0 for any input Integer.parseInt rejects, null included. For example, "12" gives
	   * 12 and "abc" gives 0.
	   */
	  private int safeParseInt(String s) {
		  int i=0;
		  try {
			  i=Integer.parseInt(s);
		  }catch(Exception e) {
			  i=0;
		  }
		  return i;
	  }
	  
	      /**
	       * Splits a count of cents with integer division and remainder, and pads one-digit cents
	       * with a zero. For example, 103 gives "1.03", 5 gives "0.05" and 1200 gives "12.00".
	       */
	      private String getDollarsCents(int credit)
	    {
		String dollarCents="0.00";
		int dollars = credit / 100; // whole dollar cost (example:103/100=1)
		int cents = credit % 100; // get the cents (100cents to the dollar) (example:103%100=3)
		// A negative credit gives a negative remainder. Its sign is dropped so no minus sign
		// appears after the decimal point. For example, -103 gives dollars -1 and cents 3, so
		// "-1.03".
		if (cents <= -1) {
		    cents *= -1;
		}

		dollarCents = dollars + "." + ((cents < 10) ? "0" : "") + (cents);

		return dollarCents;
	    }
		}
