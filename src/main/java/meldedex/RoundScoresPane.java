/*
 * Shows one round's flight times, totals, scores and penalties for each competitor in a table
 * divided into group sections, and writes edits back to the Competition. The spinner picks the
 * round. roundChanged stores that round in the competition and fires a structure change on the
 * inner table model. That change clears the model's cached row-to-pilot and row-to-group lookups
 * and calls configurePanel to rebuild the spinner range, the task description and the column
 * widths. Every read and write in the model goes through competition.getSelectedRoundIndex(), so
 * the selected round must be set before the table is queried or edited. A right-click menu and key
 * bindings act on the selected rows, turning them into pilots through the same cached lookup.
 */
package meldedex;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Tab pane to display and allow editing of pilot scores and penalty for
 * selected round.
 */
public class RoundScoresPane extends AbstractMeldeDexEditorPanel {

	/**
	 * The round number shown to the user is one-based; roundChanged subtracts one to get the round
	 * index.
	 */
	private JSpinner taskSelectSpinner;
    private JLabel taskDescription;
    /**
     * Kept as a field so roundChanged can scroll the view back to the top-left corner.
     */
    JScrollPane scrollPane; 

    
    /**
     * Column the Enter key keeps editing down the table. It starts at 0, which leaves Enter
     * inactive until a cell is clicked. It is set to -1 when chaining runs past the last row, and
     * it moves left whenever an edit or selection lands in a column left of it.
     */
    protected int clickedCol;
    
	/**
	 * Built on first use by showPopupMenu and reused afterwards; the item fields below are kept so
	 * their enabled state can be refreshed on each show.
	 */
	private JPopupMenu popupMenu;
    private JMenuItem  menuItemMovePilotsToGroup;
	private JMenuItem menuItemAddPilotsToReflight;
	private JMenuItem menuItemRemovePilotsFromReflight;
	private JMenu menuPrintCards;
	
	/**
	 * Supplies the clipboard copy and paste actions that the popup menu calls.
	 */
	private ExcelAdapter excelAdapter;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;
    
    /**
     * The order of construction matters: the spinner, the description label and the table must
     * exist before configurePanel reads them, and the adapter and key bindings are attached to the
     * finished table.
     */
    public RoundScoresPane(Competition competition) {
        this.competition = competition;
               
        Font font = new Font("serif", Font.BOLD, 18);
        
        // create Task select spinner
        taskSelectSpinner = new JSpinner();
        // Any change of spinner value reloads the table for the newly chosen round.
        taskSelectSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
              roundChanged();
           } 
        });

        JLabel taskSelectLabel = new JLabel("Round:");
        taskSelectLabel.setFont(font);
        
        taskDescription = new JLabel();
        taskDescription.setFont(font);

        // create pilot score table with custom prepareRenderer and prepareEditor
        tableModel = new RoundScoresTableModel();
        // This anonymous subclass only overrides how cells look while rendering and editing; all
        // data still comes from the model.
        table = new JTable(tableModel) {

            // style selected and editing cell
            @Override
            public Component prepareEditor(TableCellEditor editor, int row, int column) {
                Component c = super.prepareEditor(editor, row, column);
                // Selecting all text lets a typed value replace the old one instead of being
                // appended to it.
                if (c instanceof JTextComponent) {
                    ((JTextComponent) c).selectAll();
                    c.setBackground(super.getSelectionBackground());
                }
                return c;
            }

            // Set background color to grey-out non-selection cells of a selected row
            @Override
            public Component prepareRenderer
                    (TableCellRenderer renderer, int rowIndex, int vColIndex) {
                Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
                // In a selected row only the selected cells keep the selection colour and the
                // other cells turn very light grey. Unselected rows are reset to the plain
                // background because renderer components are reused from cell to cell.
                if (super.isRowSelected(rowIndex)) {
                    if (!super.isColumnSelected(vColIndex))
                        c.setBackground(MeldeDex.veryLightGrey);
                    else
                        c.setBackground(getSelectionBackground());
                } else {
                    c.setBackground(getBackground());
                }
                return c;
            }
        };
        // Column selection makes single cells selectable, which the Enter chaining, delete and
        // paste all depend on.
        table.setColumnSelectionAllowed(true);

        // Columns keep fixed widths and the always-shown horizontal scrollbar handles overflow;
        // configurePanel gives the last column a large width to fill spare space.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
       
        configurePanel();
        
        excelAdapter = new ExcelAdapter(table);
        // Delete clears every editable cell in the selection, not only the focused one.
        table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "DELETE_SCORES");
        table.getActionMap().put("DELETE_SCORES", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedScores();
            }
        });
        
        setLayout(new GridBagLayout());
        // add spinner and  description
        add(taskSelectLabel,  new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 15, 10, 0), 0, 0));
        add(taskSelectSpinner, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));
        add(taskDescription, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 15, 10, 10), 0, 0));
        // The table spans all three header columns and takes all extra space in both directions.
        add(scrollPane, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
                new Insets(0, 3, 3, 3), 0, 0));
        
        // Replaces the table's default Enter binding. Enter commits the current edit and opens the
        // editor in the same column on the next row, so times can be typed down a column.
        table.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "ENTER_PRESSED");
        table.getActionMap().put("ENTER_PRESSED", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The test clickedCol > 0 skips the name column and the states where no column was
                // clicked (0) or the chain has ended (-1).
                if (clickedCol > 0) {
                    int selRow = table.getSelectedRow();
                    int selCol = table.getSelectedColumn();
                    if (selRow >= 0 && selCol >= 0 ) {
                        // If the selection moved left, the chain follows it: after clicking column
                        // 3 and moving to column 2, Enter continues in column 2.
                        if (clickedCol != -1 && selCol < clickedCol) {
                            clickedCol = selCol;
                        }
                        // Stopping the editor commits the typed value through setValueAt before
                        // the selection moves to the next row.
                        if (table.isEditing()) {
                            table.getCellEditor().stopCellEditing();
                            table.removeEditor();
                        }
                        selRow++;
                        // Past the last row nothing is edited, and the chain resets to -1 until
                        // the next click.
                        if (selRow < table.getRowCount()) {
                            table.setRowSelectionInterval(selRow, selRow);
                            table.setColumnSelectionInterval(clickedCol, clickedCol);
                            table.editCellAt(selRow, clickedCol);
                        }
                        else {
                            clickedCol = -1;
                        }
                    }
                }
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
               // A plain click records the column for Enter chaining; popup-trigger clicks leave
               // it unchanged.
               if (!e.isPopupTrigger()) {
                    // Get column index where user clicked
                    clickedCol = table.columnAtPoint(e.getPoint());                                
                }
            }

            // On some systems, X11 among them, the popup trigger comes with the press.
            public void mousePressed(MouseEvent e) {
                // A press that is not a popup trigger does nothing in mouseReleased, so this
                // delegation only matters on platforms that trigger on press.
                mouseReleased(e);
            }

            public void mouseReleased(MouseEvent e) {

                if (e.isPopupTrigger()) {
                	Point p = e.getPoint();
                    int rowNumber = table.rowAtPoint( p );
                    int[] selRows = table.getSelectedRows();
                    // A right-click inside the current row selection keeps that selection, so menu
                    // actions apply to all selected pilots; a click anywhere else replaces the
                    // selection with the clicked cell.
                    boolean clickedInSelection = false;
                    for(int i = 0; i < selRows.length; i++) {
                    	if (rowNumber == selRows[i]) {
                    		clickedInSelection = true;
                    		break;
                    	}
                    }                    
                    if (!clickedInSelection) {
	                    table.clearSelection();
	                    table.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
	                    // Mark cell corresponding to click
	                    int colNumber = table.columnAtPoint(p);
	                    // With both flags false, changeSelection selects only this cell and makes
	                    // it the lead, so the column selection follows the click as well.
	                    table.changeSelection(rowNumber, colNumber, false, false);
                    }
                    showPopupMenu(e, rowNumber);
                    return;
                }
            }
        });
    }

	/**
	 * Clears cells by writing an empty string into each selected cell that the model reports as
	 * editable, so header rows and the Sum and Score columns are skipped. In setValueAt an empty
	 * flight time is stored as -1 and an empty penalty as 0, and each write fires a full data
	 * change.
	 */
	protected void deleteSelectedScores() {
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) return;
		int[] cols = table.getSelectedColumns();
		for(int i = 0; i < rows.length; i++) {
			for(int j = 0; j < cols.length; j++) {
				int row = rows[i];
				int col = cols[j];			
				if (tableModel.isCellEditable(row,  col)) {
					tableModel.setValueAt("",  row,  col);
				}
			}
		}
	}

	/**
	 * Builds the menu once. On every call it then recomputes which items apply to the current
	 * selection and to the group of the right-clicked row, and shows the menu at the mouse
	 * position.
	 */
	protected void showPopupMenu(MouseEvent e, int clickedRowIndex) {
	    if (popupMenu == null) {
	        popupMenu = new JPopupMenu();
		    
		    copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
		    	public void actionPerformed(ActionEvent arg0) {
		    		excelAdapter.copyAction();
		    	}		      
		    	});
		    copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		    popupMenu.add(copyMenuItem);
		    
		    pasteMenuItem  = new JMenuItem(new AbstractAction("Paste") {
		    	public void actionPerformed(ActionEvent arg0) {
		    		excelAdapter.pasteAction();
		    	}		      
		    	});
		    pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		    popupMenu.add(pasteMenuItem);
		    
		    menuItemMovePilotsToGroup = new JMenuItem(new AbstractAction("Move selected pilots to another group") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  showMovePilotsToAnotherGroupDlg();
			      }
			      
		    	});
	        popupMenu.add(menuItemMovePilotsToGroup);

	        menuItemAddPilotsToReflight = new JMenuItem(new AbstractAction("Add selected pilots to the re-flight group") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  includeSelectedPilotsToReflightGroup(true);
			      }			      
		    	});
	        popupMenu.add(menuItemAddPilotsToReflight);


	        menuItemRemovePilotsFromReflight = new JMenuItem(new AbstractAction("Remove selected pilots from the re-flight group") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  includeSelectedPilotsToReflightGroup(false);
			      }
		    	});
	        popupMenu.add(menuItemRemovePilotsFromReflight);

	 
	        // Card printing offers two scopes, each with a choice of 8, 6, 4 or 2 cards per page,
	        // passed on as nCardsPerPage.
	        menuPrintCards = new JMenu("Print score cards for the selected pilot(s)");
		    popupMenu.add(menuPrintCards);
	        JMenu printAllRoundCardsMenu = new JMenu("All rounds");
	        menuPrintCards.add(printAllRoundCardsMenu);

	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  printSelectedPilotsAllScoreCards(8);
			      }
		    	}));
	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  printSelectedPilotsAllScoreCards(6);
			      }
		    	}));
	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  printSelectedPilotsAllScoreCards(4);
			      }
		    	}));
	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  printSelectedPilotsAllScoreCards(2);
			      }
		    	}));
	        
	        JMenu printSelectedGroupCardsMenu = new JMenu("Selected round/group only");
	        menuPrintCards.add(printSelectedGroupCardsMenu);
	        printSelectedGroupCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  printSelectedPilotsScoreCards(8);
			      }
		    	}));
	        printSelectedGroupCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  printSelectedPilotsScoreCards(6);
			      }
		    	}));
	        printSelectedGroupCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  printSelectedPilotsScoreCards(4);
			      }
		    	}));
	        printSelectedGroupCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page") {
			      public void actionPerformed(ActionEvent arg0) {
			    	  printSelectedPilotsScoreCards(2);
			      }
		    	}));

	    }
	    
	    // Header rows map to no pilot, so a selection made only of headers disables every pilot
	    // action.
	    boolean pilotsSelected = getSelectedPilotList().size() > 0;
	    // A group number below zero marks the re-flight section. Moving a pilot and adding one to
	    // the re-flight group apply only outside it; removing applies only inside it.
	    boolean clickedInReflightGroup = ((RoundScoresTableModel)tableModel).groupNumberForRow(clickedRowIndex) < 0;

	    menuItemMovePilotsToGroup.setEnabled(pilotsSelected && !clickedInReflightGroup);
	    menuItemAddPilotsToReflight.setEnabled(pilotsSelected && !clickedInReflightGroup);
	    menuItemRemovePilotsFromReflight.setEnabled(pilotsSelected && clickedInReflightGroup);
	    menuPrintCards.setEnabled(pilotsSelected);
	    // Paste is enabled whenever the system clipboard holds any contents, whatever their type.
	    pasteMenuItem.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this) != null);
	    
	    popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}
	
	/**
	 * Flags or unflags each selected pilot for the selected round's re-flight group. Membership
	 * changes the row count and the row layout, so a structure change is fired; that discards the
	 * cached lookups and reapplies the column setup.
	 */
	protected void includeSelectedPilotsToReflightGroup(boolean include) {
		ArrayList<Competitor> selPilots = getSelectedPilotList();
	    if (selPilots.size() == 0) return;
	    
	    // Get current round and add/remove these pilots to/from the reflight group
	    int roundIndex = competition.getSelectedRoundIndex();
	    for (Competitor pilot : selPilots) {
	    	pilot.includeInReflightGroup(roundIndex, include);
	    }
	    tableModel.fireTableStructureChanged();
	}

	/**
	 * Turns selected view rows into pilots through the model's lookup. Header rows have no entry
	 * and are dropped, so the list can be shorter than the selection or empty.
	 */
	private ArrayList<Competitor> getSelectedPilotList() {
		ArrayList<Competitor> pilots = new ArrayList<Competitor>(); 
	    int[] selRows = table.getSelectedRows();
	    if (selRows.length == 0)  {			
			return pilots;
		}
		
	    for(int i = 0; i < selRows.length; i++) {
	    	int row = selRows[i];
	    	// Translate row to pilot object
	    	Competitor pilot = ((RoundScoresTableModel)tableModel).rowToPilotMap().get(row);
	    	if (pilot != null) {
	    		pilots.add(pilot);
	    	}
	    }
		return pilots;
	}
    
    /**
     * Asks for a target group, checks it against the competition's naming style, then reassigns
     * each selected pilot for the selected round only.
     */
    private void showMovePilotsToAnotherGroupDlg() {
	    ArrayList<Competitor> selPilots = getSelectedPilotList();
	    if (selPilots.size() == 0) return;
	    
	    JPanel panel = new JPanel();
	    String msg = "Enter new group (A,B,C,...):  ";
	    // The prompt matches the naming style used for group headings.
	    if (!competition.useLetterGroupNames()) {
	    	msg = "Enter new group (1,2,3,...):  ";
	    }
		JLabel lbl = new JLabel(msg);
		JTextField txtField = new JTextField();
		txtField.setColumns(4);
		panel.add(lbl);
		panel.add(txtField);
		int reply = JOptionPane.showConfirmDialog(this, panel, "Move selected pilot(s) to a new group", 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (reply != JOptionPane.OK_OPTION) return;
		
		String txt = txtField.getText().trim();
		if (txt.length() == 0) return;
		int groupNumber = -1;
		// In letter mode the letter is converted first, and anything that does not convert to a
		// positive number is rejected.
		if (competition.useLetterGroupNames()) {
			groupNumber = Competition.groupLetterToNumber(txt) ;
			if (groupNumber <= 0) {
				JOptionPane.showMessageDialog(this, "Invalid entry for group name.\nPlease enter one of A,B,C,D,E,F,G,H,I,J", 
						"Invalid entry", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// In letter mode, parsing a letter throws and the number converted from the letter is
		// kept. In number mode a non-numeric entry leaves -1, which the range check below rejects.
		try {			
			groupNumber = Integer.parseInt(txt);
		} catch (NumberFormatException e) {
		}

		// The accepted range is 1 to 10 in either naming style; for example, "12" in number mode
		// is rejected here.
		if (groupNumber < 1 || groupNumber > 10) {
			JOptionPane.showMessageDialog(this, "Invalid entry for group number.\nPlease enter one of 1,2,3,4,5,6,7,8,9,10", 
					"Invalid entry", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Get current round and add all these pilots to new group
		int roundIndex = competition.getSelectedRoundIndex();
		for (Competitor pilot : selPilots) {
			pilot.setGroupNum(roundIndex, groupNumber);
		}
		// No table event is fired directly here, unlike the re-flight action; the change is
		// announced only through the competition's change event.
		competition.setChangesMade(true);
		competition.fireChangeEvent();
	}
	
	/**
	 * Prints cards covering every round for the selected pilots.
	 */
	private void printSelectedPilotsAllScoreCards(int nCardsPerPage) {
	    ArrayList<Competitor> selPilots = getSelectedPilotList();
	    if (selPilots.size() == 0) return;
		PrintUtils.printScoreCardsSelectedPilot(selPilots, nCardsPerPage);
	}
	/**
	 * Prints only the selected round, pairing each pilot with the group of its row. pilots and
	 * groupList stay index-aligned because both are appended only for rows that map to a pilot, so
	 * a pilot in the re-flight section is passed with group -1.
	 */
	private void printSelectedPilotsScoreCards(int nCardsPerPage) {
		ArrayList<Competitor> pilots = new ArrayList<Competitor>(); 
	    ArrayList<Integer> groupList = new ArrayList<Integer>(); 
	    int[] selRows = table.getSelectedRows();
	    if (selRows.length == 0)  				
			return;
		
	    for(int i = 0; i < selRows.length; i++) {
	    	int row = selRows[i];
	    	// Translate row to pilot object
	    	Competitor pilot = ((RoundScoresTableModel)tableModel).rowToPilotMap().get(row);
	    	if (pilot != null) {
	    		pilots.add(pilot);
	    		groupList.add(((RoundScoresTableModel)tableModel).groupNumberForRow(row));
	    	}
	    }
		PrintUtils.printScoreCardsSelectedPilotTaskGroup(pilots, competition.getSelectedRoundIndex(), groupList, nCardsPerPage);
	}


	@Override
	public AbstractTableModel getTableModel() {
		return tableModel;
	}
	
    /***
     * Table model for displaying and editing the round/task scores.
     */
    private class RoundScoresTableModel extends AbstractTableModel {
        /***
         * Map from row index of JTable to pilot object
         */
    	private HashMap<Integer, Competitor> rowToPilotMap;
    	
    	/***
         * List from row index of JTable to group number
         */
    	private ArrayList<Integer> groupNumberList;
    	
    	// Get called once model is loaded / reloaded into the JTable
    	@Override
    	public void fireTableStructureChanged() {
    		// The caches are cleared before notifying, so the next lookup rebuilds them for the
    		// current round and competitor list. configurePanel runs after super because a
    		// structure change makes the JTable recreate its columns, and the widths set earlier
    		// are lost.
    		rowToPilotMap = null;
    		groupNumberList = null;
    		super.fireTableStructureChanged();
    		configurePanel();
    	}
    	   		
		/**
		 * Built lazily on first use after each structure change; every row-to-pilot query in the
		 * pane goes through here.
		 */
		public HashMap<Integer, Competitor> rowToPilotMap() {
			if (rowToPilotMap == null) {
				// Create dictionary to store associate pilot object to JTable rows 
				loadTableData();
			}
			return rowToPilotMap;
		}
    	
		/**
		 * Rows beyond the built list return 0, so a test for < 0 treats them as outside the
		 * re-flight section.
		 */
		public int groupNumberForRow(int rowIndex) {
			if (groupNumberList == null) {
				// Create dictionary to store associate pilot object to JTable rows 
				loadTableData();
			}
			if (rowIndex >= groupNumberList.size()) {
				return 0;
			}
			return groupNumberList.get(rowIndex);
		}
		
		/**
		 * Walks the rows in the order getRowCount counts them: for each group one header row, then
		 * that group's competitors. Headers get a group number but no pilot, which is how
		 * getValueAt and isCellEditable recognise them. Example: groups 1 and 2 with 4 and 6
		 * pilots and no re-flight give header row 0, pilots on rows 1 to 4, header row 5 and
		 * pilots on rows 6 to 11.
		 */
		private void loadTableData() {
            rowToPilotMap = new HashMap<Integer, Competitor>();
            groupNumberList = new ArrayList<Integer>();
            // The loop stops at the row count rather than at a group count, so it relies on
            // getRowCount matching the header and competitor totals.
            int nRows = getRowCount();
            int group = 1;
            int rowIndex = 0;
            int roundIndex = competition.getSelectedRoundIndex();
            // Determine how many groups are configured for this round
            int nGroups = competition.getGroupCount(roundIndex, true);
            // Do we have a re-flight group?
            boolean hasReflight = new CompetitorGroup(competition, -1, roundIndex, false).getCompetitorCount() > 0;
            while (rowIndex < nRows) {
            	CompetitorGroup compGroup = new CompetitorGroup(competition, group, roundIndex, false);
            	// Add one for the group header row
            	groupNumberList.add(group);
            	rowIndex++;
            	// Add this group's competitors in sequence
            	int groupSize = compGroup.getCompetitorCount();
            	for(int i = 0; i<groupSize; i++) {
            		rowToPilotMap.put(rowIndex, compGroup.getCompetitor(i));
            		groupNumberList.add(group);
            		rowIndex++;
            	}
            	// Advance to next group...
            	group++;
            	// Once the counter reaches nGroups and re-flight pilots exist, the next section is
            	// numbered -1, the marker that every re-flight check in the model tests for.
            	if (hasReflight && group >= nGroups) {
            		// If we have a reflight group, assign group number to -1
            		group = -1;
            	}
            }        	
        }
        
        /****
         * Formats the label of a group header row.
         */
        private String formatGroupName(int groupNumber) {
        	// Positive numbers use the competition's group name format; any other value, including
        	// the -1 re-flight marker, gets the re-flight heading.
        	if (groupNumber > 0) {
        		return String.format("#########   Group %s  #########", competition.formatGroupNumberAsString(groupNumber));
        	}
        	return "########  Re-flight group  ######";
        } 

        /**
         * Column layout: 0 is the name, 1 to n are the flights, n+1 is Sum, n+2 is Score, n+3 is
         * Penalty and n+4 is an empty filler. Example: n = 3 gives 8 columns with the filler at
         * index 7.
         */
        @Override
        public int getColumnCount() {
            return competition.getSelectedTask().getNumFlights()+5;
        }

        /**
         * Example: 10 competitors, a group count of 3 and 2 re-flight pilots give 15 rows. An
         * empty competition returns 0 before any group is looked up.
         */
        @Override
        public int getRowCount() {
        	// include one extra row for each pilot group heading
        	if (competition.getCompetitorCount() == 0) {
        		return 0;
        	}
        	int roundIndex = competition.getSelectedRoundIndex();
        	return competition.getCompetitorCount()+competition.getGroupCount(roundIndex, true) + 
        			 new CompetitorGroup(competition, -1, roundIndex, false).getCompetitorCount();        	
        }


        @Override
        public String getColumnName(int col) {
            if (col == 0) {
                return "Name";
            } else {
                int nFlights = competition.getSelectedTask().getNumFlights();
                if (col > nFlights + 3) {
                    return "";
                }
                if (col == nFlights + 1) {
                    return "Sum";
                }
                if (col == nFlights + 2) {
                    return "Score";
                }
                if (col == nFlights + 3) {
                    return "Penalty";
                }
                // Flight column col reads index col-1 from the task's time cuts and custom titles.
                // Example: column 2 with a 180 s cut is titled T-2, then Max 3:00 after the
                // newline.
                int timeCut = competition.getSelectedTask().getMaxTimeCut(col-1);
                // Returns an array of specified column titles for each flight,
                // or null if the standard should be used.
                String[] flightTimesColumnTitles = competition.getSelectedTask().getFlightTimesColumnTitles();
                // Custom titles replace the generated ones; the array is indexed by flight, so it
                // must hold at least nFlights entries.
                if (flightTimesColumnTitles != null) {
                	return flightTimesColumnTitles[col-1];
                }
                if (timeCut <= 0) {
                    return String.format("T-%d", col);
                }
                return String.format("T-%d\nMax %s", col, convertSecondsToMinSec(timeCut));                
            }
        }

        /**
         * Pilot rows show values for the selected round, using the re-flight values when the row
         * sits in the re-flight section. Header rows show their group heading in the name column
         * and hash marks in every other column. Stored values of zero or below show as empty
         * cells.
         */
        @Override
        public Object getValueAt(int row, int col) {
        	// Get pilot associated with { row, col }
            if (col > competition.getSelectedTask().getNumFlights()+3) {
                return "";
            }
            int nFlights = competition.getSelectedTask().getNumFlights();
            int roundIndex = competition.getSelectedRoundIndex();
            Competitor pilot = rowToPilotMap().get(row);
            boolean isReflightRow = groupNumberForRow(row) < 0; 
            boolean isSpeedTask = competition.getSelectedTask().isSpeedTask();
            // Speed tasks store hundredths of a second, so values are scaled by 0.01 and shown
            // with two decimals: a stored 1234 reads 12.34. Other tasks store whole seconds, shown
            // without decimals.
            double multiplier = 1.0;
            NumberFormat formatter = new DecimalFormat("#"); 
            if (isSpeedTask) {
            	multiplier = 0.01;
                formatter = new DecimalFormat("##.00"); 
            }
            if (pilot != null) {
                switch (col) {
                case 0:
                    return pilot.getFullName();
                default:
                    if (col < nFlights + 1) {
                        int time = pilot.getTaskTime(roundIndex, col - 1);
                        if (isReflightRow) {
                        	time = pilot.getReflightTime(roundIndex, col - 1);
                        }
                        if (time > 0) {                      
                            // In min:sec mode a stored 330 shows as 5:30. The exception is the
                            // last flight column when the task has a landing score; that column
                            // holds points and is shown as a plain number.
                            if (!competition.isUseSecondsForFlightTimes()) {
                            	if (competition.getSelectedTask().hasLandingScore() && col == nFlights) {
                            		// Last column holds the landing score
                            		return "" + formatter.format(time*multiplier) ;                        		 
                            	}
                            	else {
                            		return convertSecondsToMinSec(time*multiplier);
                            	}
                            } else {
                                return "" + formatter.format(time*multiplier) ;
                            }
                        
                        } else {
                            return "";
                        }
                    } else if (col == nFlights + 1) {
                        int time = pilot.getTaskTotalTime(roundIndex);
                        if (isReflightRow) {
                        	time = pilot.getReflightTotalTime(roundIndex);
                        }
                        if (time > 0) {
                            if (!competition.isUseSecondsForFlightTimes()) {
                            	// With a landing score the sum mixes times and points, so it is
                            	// shown as a plain number rather than min:sec.
                            	if (competition.getSelectedTask().hasLandingScore()) {
                                	return formatter.format(time*multiplier);                        		 
                            	}
                            	else {
                                	return convertSecondsToMinSec(time*multiplier) ;
                            	}
                            } else {
                                return "" + formatter.format(time*multiplier) ;
                            }
                        
                        } else {
                            return "";
                        }
                    } else if (col == nFlights + 2) {
                        int score = pilot.getScore(roundIndex);
                        if (isReflightRow) {
                        	score = pilot.getReflightScore(roundIndex);
                        }
                        if (score > 0) {
                            return "" + score;
                        } else {
                            return "";
                        }
                    } else if (col == nFlights + 3) {
                        int penalty = pilot.getPenalty(roundIndex);
                        if (isReflightRow) {
                        	penalty = pilot.getReflightPenalty(roundIndex);
                        }
                        if (penalty > 0) {
                            return ""+penalty;
                        } else {
                            return "";
                        }
                    }
                    return "";
                }
            } else {
                switch(col) {
                case 0: return formatGroupName(groupNumberForRow(row));                			
                default:
                	return "########";
                }
            }
        }
 
        /**
         * Only pilot rows accept edits, and only in the flight columns and Penalty; Name, Sum,
         * Score and the filler are computed or fixed.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            Competitor comp = rowToPilotMap().get(row);
            int nFlights = competition.getSelectedTask().getNumFlights();
            if (comp != null) {
            	if (col > 0 && (col < nFlights + 1 || col == nFlights + 3)) {
            		return true;
            	}
            }
            return false;
        }
 
        /**
         * Parses the typed text for the selected round into either the penalty or one flight time.
         * It writes to the re-flight record when the row is in that section, then refreshes the
         * table.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            // Keeps Enter chaining in the leftmost column written to, for example when a paste or
            // edit lands left of the clicked column.
            if (clickedCol != -1 && col < clickedCol) {
                clickedCol = col;
            }
            
            // Get pilot of this row and assign the specified time value
            int roundIndex = competition.getSelectedRoundIndex();
            Competitor pilot = rowToPilotMap().get(row);
            if (pilot == null) return;
            boolean isReflight = groupNumberForRow(row) < 0; 
            
            int maxTimesCount = competition.getSelectedTask().getNumFlights();
            int timeIndex = col - 1;
            // timeIndex is col-1, so nFlights+2 here means the Penalty column.
            if (timeIndex == maxTimesCount + 2) {
                
                int val = -1;
                // An empty penalty is cleared to 0. A non-numeric entry leaves val at -1, and -1 %
                // 100 is -1, so it fails the multiple-of-100 check. For example, 200 passes and
                // 150 does not.
                if (value.equals("")) {
                    val = 0;
                } else {
                    try { 
                        val = Integer.parseInt(value.toString());
                    } catch (NumberFormatException e){}
                    if (val%100 != 0) {
                        JOptionPane.showMessageDialog(RoundScoresPane.this, 
                                "Invalid value: penalty must be a multiple of 100.", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                if (!isReflight) {
                	pilot.setPenalty(roundIndex, val);
                } else {
                	pilot.setReflightPenalty(roundIndex, val);
                }
                // Unlike time edits, the penalty path also marks results dirty and the competition
                // as changed before notifying listeners.
                fireTableDataChanged();
                competition.setResultsDirty();
                competition.setChangesMade(true);
                competition.fireChangeEvent();
                // The warning compares the value returned by getPenalty() against 300 after
                // storing, and the entered penalty stays in place either way.
                if(pilot.getPenalty() > 300) {
                    JOptionPane.showMessageDialog(RoundScoresPane.this, 
                            "Warning! Total penalty for this pilot exceeds the F3K maximum \n"
                            + "of 300 points. The pilot must be disqualified from the contest.", 
                            "Penalty Above Maximum", JOptionPane.WARNING_MESSAGE);
                }
                return;
            }
            // Only flight columns pass this test; edits to Sum, Score or the filler fall through
            // and change nothing.
            if (timeIndex >= 0 && timeIndex < maxTimesCount) {
            
            	boolean isSpeedTask = competition.getSelectedTask().isSpeedTask();
            	            	
                String valString = value.toString().trim();
                int time = 0;
                if (valString.length() > 0) {
                    try {
                    	if (isSpeedTask) {
                    		// The typed value is in seconds and is stored in hundredths; for
                    		// example, "12.34" becomes 1234. Rounding keeps "20.15", whose
                    		// product is 2014.9999..., at 2015.
                    		time = (int)Math.round(Double.parseDouble(valString)*100);
                    	}
                    	else {
	                    	// Other tasks accept plain seconds or minutes and seconds; see
	                    	// convertScoreToSeconds.
	                    	time = convertScoreToSeconds(valString);
                    	}
                    } catch (NumberFormatException e) {
                        JOptionPane.showMessageDialog(RoundScoresPane.this, 
                                "Invalid entry: \"" + value + "\"", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } else {
                    // An empty cell is stored as -1, which getValueAt shows as blank like any time
                    // of zero or below.
                    time = -1;
                }
                int totalTime = 0;
                // Save the specified time into this pilot's score card
                if (!isReflight) {
                	pilot.setTaskTime(roundIndex, timeIndex, time);
                	totalTime = pilot.getTaskTotalTime(roundIndex);
                } else {
                	pilot.setReflightTime(roundIndex, timeIndex, time);
                	totalTime = pilot.getReflightTotalTime(roundIndex);
               }
                int windowTime = competition.getSelectedTask().getWindowTime();
                // The total is recomputed from the stored times after saving, and the warning does
                // not undo the entry. Example: with a 600 s window, flights that sum to 600 s
                // trigger it.
                if (windowTime > 0 && totalTime >= windowTime) {
                    JOptionPane.showMessageDialog(RoundScoresPane.this, 
                            "WARNING! Total time for \"" + pilot.getFullName() + 
                            "\" equals or exceeds the window time of " + windowTime + " seconds!", 
                            "Invalid Score Card", JOptionPane.ERROR_MESSAGE); 
                }
                fireTableDataChanged();
            }
        }

    }
    
    /**
     * Splits on 60, with the remainder as seconds padded to two digits: 330 gives a remainder of
     * 30 and 5 minutes, shown as 5:30. The int cast applies before the division; the division is
     * exact because seconds minus the remainder is a whole multiple of 60.
     */
    private String convertSecondsToMinSec(double seconds) {
    	// Compute equivalent min:sec, e.g. 5:30
        double secs = seconds%60;
        NumberFormat formatter = new DecimalFormat("00"); 
        int mins = (int)(seconds-secs)/60;
        return "" + mins + ":" + formatter.format(secs);
    	
    }
   
    /**
     * Either '.' or ':' separates minutes from seconds, and the dot is checked first. "5:30" and
     * "5.30" both give 330, and "90" gives 90. Non-numeric parts throw NumberFormatException for
     * setValueAt to report.
     */
    private int convertScoreToSeconds(String valString) {
        // User may type in 00:00 format for minutes + seconds, or may  
    	// just enter a value in seconds (for any other time) 
        int time = -1;
        int dotPos = valString.indexOf('.');
        if (dotPos == -1) dotPos = valString.indexOf(':');
        if (dotPos == -1) {
            // User did not enter 00:00 format, so assume seconds
        	time = Integer.parseInt(valString);
        } else {
            // Convert the minutes and seconds into number of seconds
            String secString = valString.substring(dotPos+1);
            String minString = valString.substring(0, dotPos);
            int seconds = Integer.parseInt(secString);
            // Seconds of 60 or more show a message and return -1, which setValueAt then stores as
            // the time.
            if (seconds >= 60) {
                JOptionPane.showMessageDialog(RoundScoresPane.this, 
                		"Invalid value: number of seconds must not exceed 59.", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
                return -1;
            }                    
            time = Integer.parseInt(minString)*60 + Integer.parseInt(secString);
        }
        return time;
    }

    /**
     * Any edit is stopped first, so it commits while the old round is still selected; setValueAt
     * writes to whichever round index is current at commit time. The structure change then
     * rebuilds rows and columns for the new round, and the view scrolls back to the top-left.
     */
    public void roundChanged() {
        stopEditing();        
        int roundNumber = Integer.parseInt(taskSelectSpinner.getValue().toString());
        competition.setSelectedRoundIndex(roundNumber-1);
        tableModel.fireTableStructureChanged();
        scrollPane.getViewport().setViewPosition(new Point(0,0));
    }

    /**
     * Setting the spinner value notifies its change listener, which runs roundChanged when the
     * value differs. The explicit call also covers selecting the round already shown, when
     * SpinnerNumberModel fires no event.
     */
    public void selectRound(int roundIndex) {
    	taskSelectSpinner.getModel().setValue(new Integer(roundIndex+1));
    	roundChanged();
	}
    
    /**
     * Rebuilds the spinner model so its maximum follows the competition's round count and its
     * value the selected round. It then sets widths: 200 px for names, 65 px for the middle
     * columns, and a 2000 px preferred width for the last filler column so it takes the leftover
     * space while auto-resize is off.
     */
    private void configurePanel() {
        // Configure round spinner, task description and column widths
        taskSelectSpinner.setModel(new SpinnerNumberModel(competition.getSelectedRoundIndex()+1, 
                1, competition.getNumberOfRounds(), 1));
        taskDescription.setText(competition.getSelectedTask().getDescription());
        table.getColumnModel().getColumn(0).setMinWidth(200);
        table.getColumnModel().getColumn(0).setPreferredWidth(200);
        // With 3 flights, columns 1 to 6 get 65 px: the three flights, Sum, Score and Penalty.
        for( int i = 1; i <= tableModel.getColumnCount()-2; i++) {
            table.getColumnModel().getColumn(i).setMinWidth(65);
            table.getColumnModel().getColumn(i).setPreferredWidth(65);
        }
        // Last column fills the remaining width
        table.getColumnModel().getColumn(tableModel.getColumnCount()-1).setPreferredWidth(2000);  
        setMultilineTableHeaders();
    }



    
}
