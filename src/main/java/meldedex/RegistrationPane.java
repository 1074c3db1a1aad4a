/*
 * Shows the competition's pilots in an editable JTable, with one row per competitor followed by 50
 * blank rows where new pilots are typed in. The inner table model reads and writes each cell as a
 * competitor property whose key is the column header text. Typing a first or last name into a
 * blank row adds a competitor, and editing any other cell of a pilot row changes that pilot. The
 * clickedCol field is shared by the mouse listener, the model's setValueAt and the Enter action,
 * so that Enter jumps to the next row in the leftmost column being edited. Deletion, copy and
 * paste, sorting, printing, import and export are reached through key bindings and a popup menu
 * built on first use.
 */
package meldedex;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

public class RegistrationPane extends AbstractMeldeDexEditorPanel
{

	/**
	 * Column 0 holds the read-only row number. deleteAction treats a selection that starts at or
	 * left of LAST_NAME_COLUMN as removing whole pilots rather than blanking cells.
	 */
	private static final int FIRST_NAME_COLUMN = 1;
	private static final int LAST_NAME_COLUMN = 2;

	/**
	 * Header texts double as the property keys passed to Competitor.getProperty and setProperty,
	 * and the sort menu passes the same strings, so renaming a header changes which stored
	 * property a column shows. The empty first header is the row-number column and the empty last
	 * one is a filler column.
	 */
	private String[] colNames = new String[] {
			"", 
			"First Name", 
			"Last Name", 
			"Class", 
			"Freq 1", 
			"Freq 2", 
			"Team", 
			"FAI/AMA Num", 
			"State", 
			"Club", 
			"E-mail", 
			"Glider Models", 
			"Info", 
			""};
	/**
	 * Both arrays are indexed like colNames. colWidth holds preferred widths and is overwritten
	 * with the live widths in dataStructureChanged, so columns the user resized keep their width
	 * across a rebuild. The filler column's 1500 stretches the last column far past the visible
	 * area, because auto-resize is off.
	 */
	private int[] colWidthMin = new int[] { 25, 100, 100, 70, 40, 40, 90, 80, 60, 60, 170, 170, 250, 50 };
	private int[] colWidth = new int[] { 25, 100, 100, 70, 40, 40, 90, 80, 60, 60, 170, 170, 250, 1500 };

	private JPopupMenu popupMenu;
	private JMenu printAllRoundCardsMenu;
	private JMenu sortMenu;
	private JMenuItem deleteMenuItem;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;
	private ExcelAdapter excelAdapter;
	private JMenuItem importPilotsMenuItem;
	private JMenu exportPilotListMenu;
	
	/**
	 * Column the Enter key returns to, with -1 meaning none is remembered. A value of 0 is also
	 * ignored by the Enter action, which only runs for columns above 0.
	 */
	private int clickedCol = -1;

	// /////////////////////////////////////////////////////////////////////////

	public RegistrationPane(final Competition competition) 
	{
		super();
		this.competition = competition;
		tableModel = new RegistrationTableModel();
		
		table = new JTable(tableModel) 
		{
			// Select the whole text when editing starts
	        @Override
	        public Component prepareEditor(TableCellEditor editor,final int row,final int column) 
	        {
	          Component c = super.prepareEditor(editor, row, column);
	          if ( c instanceof JTextComponent) 
	          {
	            ((JTextComponent) c).selectAll();
	            // The editor takes the selection background so the cell being edited still looks
	            // selected.
	            c.setBackground(super.getSelectionBackground());
	          }
	          return c;
	        }
			
			
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				// Unselected cells of a selected row are drawn in light-grey
				if (super.isRowSelected(rowIndex)) {
					if (!super.isColumnSelected(vColIndex)) {
						c.setBackground(MeldeDex.veryLightGrey);
					} else {
						c.setBackground(getSelectionBackground());
					}
				} else {
					c.setBackground(getBackground());
				}
				return c;
			}
		};
		
		// With auto-resize off, every column keeps its set width and the surplus is reached
		// through the horizontal scroll bar set up below.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Allowing column selection together with the default row selection gives cell selection,
		// which deleteAction and the renderer rely on to tell which columns are selected.
		table.setColumnSelectionAllowed(true);
		
		// Must run after the table exists, because it sets widths on the table's column model.
		configurePanel();

		setLayout(new GridBagLayout());

		// Add a scroll pane and make the horizontal one always visible.
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		
        super.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // The Copy and Paste items of the popup menu call into this adapter.
        excelAdapter = new ExcelAdapter(table);
        
        // The Delete key runs the same deleteAction as the popup menu's Delete item.
        table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "DELETE_ROWS");
        table.getActionMap().put("DELETE_ROWS", new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						deleteAction();
					}
				});        
        
        // Replaces the table's usual Enter handling. Example: the user clicks the First Name cell
        // of row 3 (clickedCol = 1), types, tabs to Last Name and presses Enter; the edit is
        // committed, row 4 is selected and editing starts in its First Name cell.
        table.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "ENTER_PRESSED");
        table.getActionMap().put("ENTER_PRESSED", new AbstractAction() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		
        		if (clickedCol>0) 
        		{
        			int selRow = table.getSelectedRow();
        			int selCol = table.getSelectedColumn();
        			if (selRow<0 || selCol<0) {
        				return;	// This logic only applies if a column was already selected.
        			}
        			// If the selection has moved left of the remembered column, that further-left
        			// column becomes the return column.
        			if (clickedCol != -1 && selCol<clickedCol) {
        				clickedCol = selCol;
        			}
        			// Stopping the editor first commits the typed value through the model's
        			// setValueAt before the selection moves to the next row.
        			if (table.isEditing()) {
        				table.getCellEditor().stopCellEditing();
        				table.removeEditor();
        			}
        			selRow++;
        			if (selRow < table.getRowCount()) {
                		table.setRowSelectionInterval(selRow, selRow);
                		table.setColumnSelectionInterval(clickedCol, clickedCol);
                		table.editCellAt(selRow, clickedCol);
        			} else {
        				// Past the last row there is nowhere to move, so the remembered column is
        				// dropped.
        				clickedCol = -1;	// Interpret as clicking in the blank area of the table 
        			}
        		}
        	}
				});        

        // Clicks record clickedCol, while presses and releases both may open the popup menu,
        // depending on which event the platform marks as the popup trigger.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Remember the clicked column, unless this click opens the popup menu.
            	if (!e.isPopupTrigger()) 
                    clickedCol = table.columnAtPoint(e.getPoint());
                }

            // On some systems, X11 among them, the popup trigger comes with the press.
            public void mousePressed(MouseEvent e) {
                // Delegating lets the popup logic below run on whichever event carries the
                // trigger.
                mouseReleased(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // On right-click outside the current selection, select the clicked cell
                // so that a selection made by the user inside it is kept.
                if (e.isPopupTrigger()) 
                {
                	Point p = e.getPoint();
                	int rowNumber = table.rowAtPoint(p);
                	int[] selRows = table.getSelectedRows();
                	boolean clickedInSelection = false;
                	// Checks whether the right-clicked row is one of the selected rows.
                	for (int i=0; i<selRows.length; ++i) {
                		if (rowNumber==selRows[i]) {
                			clickedInSelection = true;
                			break;
                		}
                	}
                	if (!clickedInSelection) {
                    	table.clearSelection();
                    	table.getSelectionModel().setSelectionInterval(rowNumber,rowNumber);
                    	int colNumber = table.columnAtPoint(p);
                    	table.changeSelection(rowNumber, colNumber, false, false);
                	}
                	// The popup enables its items from the current selection, so the selection
                	// change above must come first.
                	showPopupMenu(e);
                }
            }

        });

	}

	// /////////////////////////////////////////////////////////////////////////

	private void deleteAction() {
		// Called from the Delete key, the popup menu and the model's setValueAt when a pilot's
		// last remaining name is cleared; it always works on the current table selection.
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			return; // none selected
		}

		int[] cols = table.getSelectedColumns();
		// getSelectedColumns lists columns in increasing order, so cols[0] is the leftmost
		// selected one. Example: selecting columns 2 to 5 of a row removes the pilot, while
		// selecting columns 4 to 5 only blanks the two frequency cells.
		if (cols[0] <= LAST_NAME_COLUMN) {
			// Number or name column selected. Delete entire row.

			// Expand selection to entire row
			table.addColumnSelectionInterval(0, colNames.length - 1);

			// Warn user
			StringBuffer msg = new StringBuffer("The following pilots will be removed from the competition:");
			// Rows that hold no competitor, such as blank entry rows, are left out. The message
			// numbers pilots from 1, as the table's first column does.
			ArrayList<Competitor> deletedPilots = new ArrayList<Competitor>();			
			for (int row : rows) {
				Competitor pilot = competition.getCompetitor(row);
				if (pilot != null) {
					deletedPilots.add(pilot);
					msg.append("\n     " );
					msg.append(row+1);
					msg.append(". ");
					msg.append(pilot.getFullName());
				}
			}
			// Only blank rows were selected, so there is nothing to confirm.
			if( deletedPilots.size()==0 ) {
				// No pilots to delete.  Clear selection and cancel editing
				table.clearSelection();
				table.removeEditor();
				return;
			}

			// Confirm delete
			int reply = JOptionPane.showConfirmDialog(table.getTopLevelAncestor(), msg.toString(), //
					"Remove pilots from competition data?", //
					JOptionPane.OK_CANCEL_OPTION);
			// Cancel discards any running edit, such as a name cleared in setValueAt, and returns
			// without marking the competition changed.
			if (reply == JOptionPane.OK_OPTION) {
				// Remove pilots from competition
				competition.removeCompetitors( deletedPilots );				
			} else {
				// User cancelled.  Cancel edit operation
				table.removeEditor();
				return;
			}
			
		} else {
			
			// Delete selected cells
			for (int row : rows) {
				for (int col : cols) {
					// Blanking goes through the model's setValueAt. Since every column here lies
					// right of the name columns, it never creates or deletes a pilot, and on blank
					// rows it stores nothing.
					table.setValueAt("", row, col);
				}				
			}
			tableModel.fireTableDataChanged();
		}
		
		// Reached after a confirmed removal or after blanking cells.
		competition.setChangesMade(true);
	}

	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void dataStructureChanged(Competition competition) {
		// Saves the current widths of every column except the filler, so configurePanel can
		// restore them after the superclass has handled the change.
		for (int i = 0; i < tableModel.getColumnCount() - 1; i++) {
			colWidth[i] = table.getColumnModel().getColumn(i).getWidth();
		}
		super.dataStructureChanged(competition);
		configurePanel();
	}

	// /////////////////////////////////////////////////////////////////////////

	private void configurePanel() {
		// Starts at 1 because column 0 is pinned below: setting its maximum equal to its minimum
		// fixes it at 25 pixels.
		for (int i = 1; i < colNames.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(colWidth[i]);
			table.getColumnModel().getColumn(i).setMinWidth(colWidthMin[i]);
		}
		table.getColumnModel().getColumn(0).setMinWidth(colWidthMin[0]);
		table.getColumnModel().getColumn(0).setMaxWidth(colWidthMin[0]);
		setMultilineTableHeaders();
	}

	// /////////////////////////////////////////////////////////////////////////

	private class RegistrationTableModel extends AbstractTableModel 
	{
		public void fireTableStructureChanged()
		{
			super.fireTableStructureChanged();
		}
		
		public int getColumnCount() {
			return colNames.length;
		}

		public int getRowCount() {
			// Fifty blank rows follow the pilots so new ones can be typed in. With 12 pilots the
			// table has 62 rows, and rows 12 to 61 show nothing.
			return competition.getCompetitorCount() + 50;
		}

		public String getColumnName(int col) {
			return colNames[col];
		}

		/**
		 * Blank rows return null for every column. Column 0 returns the 1-based row number, and
		 * every other column returns the pilot's property named by its header.
		 */
		public Object getValueAt(int row, int col) {
			if (col >= colNames.length ) {
				return null;
			}
			else if (row >= competition.getCompetitorCount() ) {
				return null;		
			} else if (col == 0) {
				return row + 1;
			} else if (col == LAST_NAME_COLUMN) {
				Competitor comp = competition.getCompetitor(row);
				return comp == null ? null : comp.getProperty(colNames[col]);
			} else {
				Competitor comp = competition.getCompetitor(row);
				if (comp == null) {
					return null;
				} else if (col >= 1 && col < getColumnCount()) {
					return comp.getProperty(colNames[col]);
				} else {
					return null;
				}
			}
		}

		/**
		 * Only the row-number column is read-only, on pilot rows and blank rows alike.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col==0) {		
				return false;
			}
			else {
				return true;
			}
		}

		public void setValueAt(Object value, int row, int col) 
		{
			// Editing a column left of the remembered one moves the Enter return column left to
			// it.
			if( clickedCol != -1 ) {
				if( col < clickedCol ) {
					clickedCol = col;
				}
			}
			Competitor comp = competition.getCompetitor(row);
			// Clearing one name of a pilot whose other name is already empty removes that pilot
			// through deleteAction, which asks for confirmation and acts on the current selection.
			// value is expected to be non-null, since equals is called on it.
			if( value.equals("") && comp != null ) {
				if( col == FIRST_NAME_COLUMN ) {
					if( comp.getProperty("Last Name").equals("") ) {						
						deleteAction();
						return;
					}					
				}
				if( col == LAST_NAME_COLUMN ) {
					if( comp.getProperty("First Name").equals("") ) {
						deleteAction();
						return;
					}					
				}
			}
			
			// A blank row gets a new competitor only when a non-empty first or last name is
			// entered there; values typed into its other columns are dropped.
			if (comp == null) 
			{
				if( colNames[col].equals("First Name") && !value.equals("") ) 
				{
					// A false result from addCompetitor is reported as a duplicate name.
					if( !competition.addCompetitor( //
							new Competitor( competition, //
								value.toString(), "" ))) //
					{
						JOptionPane.showMessageDialog(RegistrationPane.this, "Competitor \"" + value + "\" is already included in the list.", "Duplicate Name",
								JOptionPane.ERROR_MESSAGE);
					}
					else 
					{
						// When nothing is selected and editing can start on the next row in the
						// same column, the row just filled is selected.
						if( table.getSelectedRow()==-1 && table.editCellAt(row+1, col) )
							table.changeSelection(row, col, false, false);
					}
				}
				else if( colNames[col].equals("Last Name") && !value.equals("") ) 
				{
					if (!competition.addCompetitor( //
							new Competitor( competition, //
								"", value.toString() ))) //
					{
						JOptionPane.showMessageDialog(RegistrationPane.this, "Competitor \"" + value + "\" is already included in the list.", "Duplicate Name",
								JOptionPane.ERROR_MESSAGE);
					} else {
						if( table.getSelectedRow()==-1 && table.editCellAt(row+1, col) )
							table.changeSelection(row, col, false, false);
					}
				}
			} else {
				// The value is stored as text under the header key, after which the table is
				// redrawn and the competition is marked as changed.
				comp.setProperty(colNames[col], value.toString());
				fireTableDataChanged();
				competition.setChangesMade(true);			
			}
		}
	}
	
	// /////////////////////////////////////////////////////////////////////////

	protected void showPopupMenu(MouseEvent e) {

		// The menu and its items are built on the first call and kept. Later calls only refresh
		// which items are enabled before showing the menu at the click point.
		if (popupMenu == null) 
		{
			popupMenu = new JPopupMenu();

			// ////////////////

			deleteMenuItem = new JMenuItem( //
					new AbstractAction("Delete") {
						public void actionPerformed(ActionEvent e) {
							deleteAction();
						}
					});
			popupMenu.add(deleteMenuItem);

			// ////////////////
			
			copyMenuItem = new JMenuItem( //
					new AbstractAction("Copy") {
						public void actionPerformed(ActionEvent e) {
							excelAdapter.copyAction();
						}
					});
		    copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
			popupMenu.add(copyMenuItem);
			
			// ////////////////

			pasteMenuItem = new JMenuItem( //
					new AbstractAction("Paste") {
						public void actionPerformed(ActionEvent e) {
							excelAdapter.pasteAction();
						}
					});
		    pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
			popupMenu.add(pasteMenuItem);
			
			// ////////////////

			sortMenu = new JMenu("Sort pilot list");
			popupMenu.add(sortMenu);

			JMenu sortIncreasing = new JMenu("in increasing order (A...Z, 0...9)");
			sortMenu.add(sortIncreasing);
			
			// Each item passes the header text of its column, exactly as in colNames, as the sort
			// key.
			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by First Name") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("First Name");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by Last Name") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("Last Name");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by Class") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("Class");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by Freq 1") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("Freq 1");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by Freq 2") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("Freq 2");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by Team") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("Team");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by FAI/AMA Num") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("FAI/AMA Num");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by State") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("State");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by Club") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("Club");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by E-mail") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("E-mail");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by Glider Models") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("Glider Models");
						}
					}));

			sortIncreasing.add(new JMenuItem( //
					new AbstractAction("by Info") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotList("Info");
						}
					}));

			// /////////////////
			
			JMenu sortDecreasing = new JMenu("in decreasing order (Z...A, 9...0)");
			sortMenu.add(sortDecreasing);
			
			// Same keys as the increasing menu, but passed to sortPilotListReverse.
			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by First Name") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("First Name");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by Last Name") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("Last Name");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by Class") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("Class");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by Freq 1") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("Freq 1");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by Freq 2") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("Freq 2");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by Team") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("Team");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by FAI/AMA Num") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("FAI/AMA Num");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by State") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("State");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by Club") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("Club");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by E-mail") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("E-mail");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by Glider Models") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("Glider Models");
						}
					}));

			sortDecreasing.add(new JMenuItem( //
					new AbstractAction("by Info") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().sortPilotListReverse("Info");
						}
					}));

			
			// ////////////////

			printAllRoundCardsMenu = new JMenu("Print score cards for the selected pilots");
			popupMenu.add(printAllRoundCardsMenu);

			// The number passed is how many score cards go on each printed page.
			printAllRoundCardsMenu.add(new JMenuItem( //
					new AbstractAction("8 cards per page") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().printSelectedPilotsScoreCards(8);
						}
					}));

			printAllRoundCardsMenu.add(new JMenuItem( //
					new AbstractAction("6 cards per page") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().printSelectedPilotsScoreCards(6);
						}
					}));

			printAllRoundCardsMenu.add(new JMenuItem( //
					new AbstractAction("4 cards per page") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().printSelectedPilotsScoreCards(4);
						}
					}));

			printAllRoundCardsMenu.add(new JMenuItem( //
					new AbstractAction("2 cards per page") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().printSelectedPilotsScoreCards(2);
						}
					}));
			
			// ////////////////

			importPilotsMenuItem = new JMenuItem( //
					new AbstractAction("Import pilot list") {
						public void actionPerformed(ActionEvent e) {
							PilotsDatabaseUtils.importPilotList();
						}
					});
		    importPilotsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));			
			popupMenu.add(importPilotsMenuItem);
			
			// ////////////////

			exportPilotListMenu = new JMenu("Export pilot list");
			popupMenu.add(exportPilotListMenu);

			exportPilotListMenu.add(new JMenuItem( //
					new AbstractAction("Create new file") {
						public void actionPerformed(ActionEvent e) {
							MeldeDex.editor().exportPilotList();
						}
					}));

			exportPilotListMenu.add(new JMenuItem( //
					new AbstractAction("Merge into existing database") {
						public void actionPerformed(ActionEvent e) {
							PilotsDatabaseUtils.mergePilotListToDatabaseFile();
						}
					}));

		}

		// Sorting and export need at least one pilot.
		sortMenu.setEnabled(competition.getCompetitorCount() > 0);
		exportPilotListMenu.setEnabled(competition.getCompetitorCount() > 0);	

		// Enable items based on the selected row
		int row = table.getSelectedRow();
		// Printing, deleting and copying need the selected row to hold a pilot, so a blank entry
		// row disables them.
		printAllRoundCardsMenu.setEnabled( competition.getCompetitor(row) != null );
		deleteMenuItem.setEnabled( competition.getCompetitor(row) != null );
		copyMenuItem.setEnabled(competition.getCompetitor(row) != null);
		// Paste is offered whenever the system clipboard holds any contents.
		pasteMenuItem.setEnabled( Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this)!=null );
		
		
		// Show the menu

		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

}
