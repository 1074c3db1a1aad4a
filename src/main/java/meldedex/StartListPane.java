package meldedex;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Read-only grid of the start order. Each round gets a blank row and a title row. Its groups
 * follow in batches of up to four side by side, one column per group and one row per pilot
 * position.
 */
public class StartListPane extends AbstractMeldeDexEditorPanel {

	private static final int roundHeaderRows = 2; // Rows to skip at top of table
	private static final int groupHeaderRows = 3; // Rows for group title headings + blank row
	private static final int numColumns = 4; // Number of columns in table
	
	/**
	 * A null entry is a blank separator row. A non-null row may hold fewer cells than numColumns.
	 */
	private List<List<String>> tableData; // List of rows. Each row is a list of columns. (one row is { group 1 name, group 2 name, group 3 name })
	private ExcelAdapter excelAdapter;
	private JPopupMenu popupMenu;
	
	public StartListPane(Competition competition) {
		super();
		this.competition = competition;
		
		tableModel = new StartListTableModel();
		
		// Override the table so that we can control the colours of cell backgrounds
		// when it is not editable and the rows/cells are highlighted:
		table = new JTable(tableModel) {
			@Override
		    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
		        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
		        // The renderer component is shared between cells, so every branch sets a
		        // background; otherwise one cell's colour would carry over to the next cell
		        // painted.
		        if ( super.isRowSelected(rowIndex)) {
		        	// Selected row: light grey for the other cells, selection colour for the selected cell:
		        	if (!super.isColumnSelected(vColIndex)) {
		        		c.setBackground(MeldeDex.veryLightGrey);
		        	} else {
		        		c.setBackground(this.getSelectionBackground());
		        	}
		        } else {
		        	// Unselected row keeps the normal background:
		        	c.setBackground(this.getBackground());
		        }
		        return c;
		    }
		};
		
		JScrollPane scrollPane = new JScrollPane(table);
		
		setLayout(new GridBagLayout());
	    add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
	    		GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
	    		new Insets(3, 3, 3, 3), 0, 0));

	    // Fills tableData. The model's getRowCount reads that list, so this must run before the
	    // table is shown.
	    configureTableData();
	    
	    // Allow copy and paste to Excel:
	    excelAdapter = new ExcelAdapter(table) {
	    	// Paste is ignored so the generated start list cannot be altered from the clipboard.
	    	public void pasteAction() {
	    		// There is no paste functionality in the start list. You can't paste into it.
	    	}
	    };
	    
	    table.addMouseListener(new MouseAdapter() {
			// On some systems, X11 among them, the popup trigger comes with the press.
			public void mousePressed(MouseEvent e) {
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
		        if (e.isPopupTrigger()) {
		        	// Make sure the current table row is selected 
		        	Point p = e.getPoint();
		    		int rowNumber = table.rowAtPoint(p);
		    		// Only select the table row if it isn't already selected. This allows the user
		    		// to select multiple rows of the table and then invoke the menu.
		    		int selRows[] = table.getSelectedRows();
		    		boolean clickedInSelection = false;
		    		for (int i=0; i<selRows.length; i++) {
		    			if (rowNumber==selRows[i]) {
		    				clickedInSelection = true;
		    				break;
		    			}
		    		}
		    		if (!clickedInSelection) {
		    			table.clearSelection();
		    			table.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
		    			// Also select the cell that was clicked on:
		    			int colNumber = table.columnAtPoint(p);
		    			// With both flags false this replaces the selection with the one clicked
		    			// cell, so prepareRenderer gives that cell the selection colour.
		    			table.changeSelection(rowNumber, colNumber, false, false);
		    		}
		        	
		        	showPopupMenu(e);
		        	
		        }
		    }
	    });
	}
	
	public AbstractTableModel getTableModel() {
		return this.tableModel;
	}
	
	private void configureTableData() {
		tableData = new ArrayList<List<String>>();
		
		// Visit all rounds in competition:
		for (int roundIndex=0; roundIndex < competition.getNumberOfRounds(); roundIndex++) {
			// Blank separator row before each round title; together with the title this makes the
			// two rows counted by roundHeaderRows.
			tableData.add(null);
			ArrayList<String> rowData;
			
			rowData = new ArrayList<String>();
			// Rounds are shown 1-based, so roundIndex 2 reads "Round 3".
			rowData.add(String.format("_ Round %s - %s", roundIndex+1, competition.getRoundTask(roundIndex).getDescription()));
			tableData.add(rowData);
			// A round with zero groups gets only its two header rows.
			int nGroups = competition.getGroupCount(roundIndex);
			
			int groupNumber=1; // Group number to be processed next
			
			// Put groups in batches of maximum 4.
			while (groupNumber <= nGroups) {
				ArrayList<CompetitorGroup> groupBatch = new ArrayList<CompetitorGroup>();
				int maxGroupSizeInBatch = 0;
				// groupNumber advances inside this loop, so the outer while ends once every group
				// has been placed.
				for (int i=0; i<4 && groupNumber<=nGroups; i++) {
					groupBatch.add(new CompetitorGroup(competition, groupNumber++, roundIndex, true));
					if (groupBatch.get(i).getCompetitorCount() > maxGroupSizeInBatch) {
						maxGroupSizeInBatch = groupBatch.get(i).getCompetitorCount();
					}
				}
				
				// Group headings:
				tableData.add(null);
				rowData = new ArrayList<String>();
				for (CompetitorGroup aGroup : groupBatch) {
					rowData.add(String.format("_______ Group %s _______", aGroup.getGroupName()));
				}
				tableData.add(rowData);
				
				// List all pilots in batch of groups:
				for (int pilotIndex=0; pilotIndex<maxGroupSizeInBatch; pilotIndex++) {
					rowData = new ArrayList<String>();
					for (CompetitorGroup aGroup : groupBatch) {
						Competitor pilot = aGroup.getCompetitor(pilotIndex);
						if (pilot == null) {
							rowData.add(null);
						} else {
							rowData.add(pilot.getFullName());
						}
					}
					tableData.add(rowData);
				}
			}
		}
	}
	
	/**
	 * Display the pop up menu and package around the passed in mouse event
	 */
	protected void showPopupMenu(final MouseEvent e) {
		
		//Create the popup menu used by all mouse button (if there is anything on the menu)		
		//The menu is created if necessary.

		if(popupMenu==null) {
			// Built once on first use and reused for later clicks.
			popupMenu = new JPopupMenu();
			JMenuItem copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
				public void actionPerformed(ActionEvent event) {
					excelAdapter.copyAction();
				}
			});
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
			popupMenu.add(copyMenuItem);
		}
		
		popupMenu.show(e.getComponent(), e.getX(), e.getY());			
	}	
	
	/**
	 * Swing Table model to show the start list
	 */
	private class StartListTableModel extends AbstractTableModel {
		
		public StartListTableModel() {
			super();
		}
		
		/**
		 * Both notifications rebuild tableData first, so listeners read rows that match the
		 * current competition.
		 */
		public void fireTableStructureChanged() {
			configureTableData();
			super.fireTableStructureChanged();
		}
		
		public void fireTableDataChanged() {
			configureTableData();
			super.fireTableDataChanged();
		}
		

		@Override
		public int getColumnCount() {
			return numColumns;
		}
		
		@Override
		public int getRowCount() {
			return tableData.size();
		}
		
		@Override
		public String getColumnName(int col){
			// Empty headings; the titles are carried in the data rows.
			return "";
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			// Handle blank rows and short rows:
			if (tableData.get(row)==null) {
				return null;
			}
			// Short rows: a round title has one cell, and a batch may have fewer than four groups.
			if (tableData.get(row).size() <= col) {
				return null;
			}
			return tableData.get(row).get(col);
		}
		
		
		
		@Override
		public boolean isCellEditable(int row, int col) { return false; }
		
		@Override
		public void setValueAt(Object value, int row, int col) {
			// There is no support for editing the schedule here.
		}
	}// StartListTableModel
}
