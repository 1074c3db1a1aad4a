/*
 * Shows a read-only, scrolling grid with one row per competitor position: round scores, penalty,
 * total, percentage and four listed properties. configurePanel builds the column titles and widths
 * from the competition's round count and stores the index of each fixed column in fields.
 * getValueAt maps a column index back to a value using those indices. A structure-change event
 * rebuilds that layout before the table recreates its columns, then reapplies widths and headers.
 * Paste is disabled, and a popup menu offers only Copy through the ExcelAdapter.
 */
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
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class TotalScoresPane extends AbstractMeldeDexEditorPanel {
	/**
	 * Parallel arrays, one entry per column; configurePanel replaces both with arrays sized to the
	 * real column count.
	 */
	private String[] colNames = new String[20];
	private int[] colWidths = new int[20];
	private boolean useSecondNameColumn;
	private int lastRoundCol;
	/**
	 * Stays -1 without a second name column, so getValueAt's test against secondNameCol - 1
	 * compares with -2 and never matches.
	 */
	private int secondNameCol = -1;
	private int penaltyCol;
	private int scoreCol;
	private int percentCol;
	private int classCol;
	private int faiAmaCol;
	private int clubCol;
	private int stateCol;
	private NumberFormat formatter = new DecimalFormat("##.00");
	private NumberFormat defaultFormatter = NumberFormat.getIntegerInstance();
	private ExcelAdapter excelAdapter; 
	private JPopupMenu popupMenu;
	
	public TotalScoresPane(Competition competition) {
		this.competition = competition;
		configurePanel();
		tableModel = new TotalScoresTableModel();
		table = new JTable(tableModel) {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer,
					int rowIndex, int vColIndex) {
				// In a selected row, cells outside the selected column get a very light grey and
				// cells in it get the selection colour; every other row uses the plain table
				// background.
				Component c = super.prepareRenderer(renderer, rowIndex,
						vColIndex);
				if (super.isRowSelected(rowIndex)) {
				    if(!super.isColumnSelected(vColIndex)) {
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
		// With auto-resize off, the fixed widths hold and the wide trailing column makes the table
		// scroll sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setMultilineTableHeaders();

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		setLayout(new GridBagLayout());
		add(scrollPane,new GridBagConstraints(0, 0, 1, 1, 1, 1, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
				new Insets(3, 3, 3, 3), 0, 0));
		
		excelAdapter = new ExcelAdapter(table) {
			@Override
			public void pasteAction() {
				// Intercept normal behaviour - do nothing (disable paste)
			}
		};
		
		table.addMouseListener(new MouseAdapter() {
			// On some systems, X11 among them, the popup trigger comes with the press.
			public void mousePressed(MouseEvent e) {
				// Pressing delegates to release, so the popup trigger is checked on both events.
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					// If menu was triggered by clicking in a row that is not currently selected,
					// make sure it is then the only selected row
					Point p = e.getPoint();
					int rowNumber = table.rowAtPoint(p);
					int[] selRows = table.getSelectedRows();
					boolean clickedInSelection = false; 
				    for (int i = 0; i < selRows.length; i++) {
				      if (rowNumber == selRows[i]) {
				    	  clickedInSelection = true;
				    	  break;
				      }
				    }
					// A click outside the current selection resets it to the single clicked cell,
					// so Copy acts on what was clicked.
					if(!clickedInSelection) {
						table.clearSelection();
						table.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
						int colNumber = table.columnAtPoint(p);
						table.changeSelection(rowNumber, colNumber, false, false);
					}
					
					showPopupMenu(e);
				}
			}
		});		
	}

	private void configurePanel() {
		int nRounds = competition.getNumberOfRounds();
		// Ten fixed columns: ordinal, name, penalty, score, percent, class, FAI/AMA, club, state
		// and a trailing filler. With 5 rounds that gives 15 columns, with rounds at 2 to 6 and
		// penalty at 7.
		int nCol = nRounds + 10; // "" name pen score % class FAI club state ""

		useSecondNameColumn = false;
		if (nRounds > 20) {
			// Over 20 rounds, an ordinal and name are repeated after the rounds. With 22 rounds:
			// rounds at 2 to 23, ordinal 24, name 25, penalty 26, filler 33, 34 columns in all.
			nCol += 2;
			useSecondNameColumn = true;
		}

		colNames = new String[nCol];
		colWidths = new int[nCol];

		colNames[0] = "";
		colWidths[0] = 25;
		colNames[1] = "Name";
		colWidths[1] = 140;
		int col;
		for (col = 2; col < competition.getNumberOfRounds() + 2; col++) {
			int roundIndex = col - 2; 
			String shortTaskName = competition.getRoundTask(roundIndex).getShortName();
			if (shortTaskName == null || shortTaskName.length() == 0) {
				// Headers number rounds from 1 (column 2 is round 1); a short task name adds a
				// second header line and a wider column.
				colNames[col] = String.valueOf(col - 1);
				colWidths[col] = 40;
			} else {
				colNames[col] = String.format("%d\n%s", col - 1, shortTaskName);
				colWidths[col] = 50;
			}
		}
		// With zero rounds this becomes 1, so no column is treated as a round.
		lastRoundCol = col - 1;
		secondNameCol = -1;
		if (useSecondNameColumn) {
			colNames[col] = "";
			colWidths[col] = 25;
			col++;
			// Second name column
			secondNameCol = col;
			colNames[col] = "Name";
			colWidths[col] = 150;
			col++;
		}
		// Penalty & Rnd
		penaltyCol = col;
		colNames[col] = "Penalty\n& Rnd";
		colWidths[col] = 65;
		// Any penalty over 100 widens the column to 75 and any over 200 to 80; Math.max keeps a
		// later, smaller penalty from shrinking 80 back to 75.
		for (int i = 0; i < competition.getCompetitorCount(); i++) {
			Competitor comp = competition.getCompetitorAtPosition(i);
			if (comp.getPenalty() > 100)
				colWidths[col] = Math.max(colWidths[col], 75);
			if (comp.getPenalty() > 200)
				colWidths[col] = 80;
		}

		col++;
		scoreCol = col;
		colNames[col] = "Score";
		colWidths[col] = 50;

		col++;
		percentCol = col;
		colNames[col] = "%";
		colWidths[col] = 55;

		col++;
		classCol = col;
		colNames[col] = "Class";
		colWidths[col] = 70;

		col++;
		faiAmaCol = col;
		colNames[col] = "FAI/AMA\nnumber";
		colWidths[col] = 75;

		col++;
		clubCol = col;
		colNames[col] = "Club";
		colWidths[col] = 65;

		col++;
		stateCol = col;
		colNames[col] = "State";
		colWidths[col] = 65;

		col++;
		colNames[col] = "";
		colWidths[col] = 2000;
	}

	/**
	 * Expects the column model to hold exactly colWidths.length columns, so it must run after the
	 * table has rebuilt its columns.
	 */
	private void configureColumnWidths() {
		for (int i = 0; i < colWidths.length; i++) {
			table.getColumnModel().getColumn(i).setMinWidth(colWidths[i]);
			table.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
		}
	}
	
	protected void showPopupMenu(MouseEvent e) {
		// Built once on first use and reused afterwards.
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			
			// Copy menu item
			final JMenuItem copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
		    	public void actionPerformed(ActionEvent event) {
		    		excelAdapter.copyAction();
		    	}
		    });
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
			popupMenu.add(copyMenuItem);
		}

		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	private class TotalScoresTableModel extends AbstractTableModel {

		/**
		 * configurePanel must run first so the table recreates columns from the new count; widths
		 * and headers can only be applied to the recreated columns afterwards.
		 */
		public void fireTableStructureChanged() {
			configurePanel();
			super.fireTableStructureChanged();
			configureColumnWidths();
			setMultilineTableHeaders();
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public int getRowCount() {
			return competition.getCompetitorCount();
		}

		@Override
		public String getColumnName(int col) {
			return colNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			Competitor comp = competition.getCompetitorAtPosition(row);
			if (comp == null)
				return "";
			// The trailing filler column is always blank.
			if (col >= colNames.length - 1)
				return "";
			if (col == 0 || col == secondNameCol - 1) {
				return String.valueOf(row + 1);
			} else if (col == 1 || col == secondNameCol) {
				return comp.getFullName();
			} else if (col <= lastRoundCol) {
				int round = col - 2;
				int roundScore = comp.getRoundScore(round);
				// A discarded round shows in brackets, e.g. 85 becomes "(85)", but only while the
				// total is positive; a zero round score is left blank.
				if (comp.isDiscardRound(round) && comp.calculateTotalScore() > 0)
					return "(" + roundScore + ")";
				else if (roundScore == 0)
					return "";
				else
					return roundScore+"";
			} else if (col == penaltyCol) {
				int penalty = comp.getPenalty();
				if (penalty == 0)
					return "";
				StringBuffer res = new StringBuffer();
				res.append(comp.getPenalty());
				// Penalty rounds follow a slash, e.g. 100 with rounds "3" shows "100/3"; a zero
				// penalty shows nothing.
				if (comp.getPenaltyRounds().length() > 0)
					res.append("/").append(comp.getPenaltyRounds());
				return res.toString();
			} else if (col == scoreCol) {
				int score = comp.calculateTotalScore();
				if (score != 0)
					return defaultFormatter.format(comp.calculateTotalScore());
				return "";
			} else if (col == percentCol) {
				float val = comp.getPercent();
				// Exactly 100 is written as "100.0%"; other non-zero values go through the "##.00"
				// pattern, e.g. 87.5 gives "87.50%", and zero is blank.
				if (val == 100.0) {
					return "100.0%";
				}
				if (val != 0) {
					String perc = formatter.format(comp.getPercent());
					return perc + "%";
				}
				return "";
			} else if (col == classCol) {
				String val = comp.getProperty("Class");
				return (val == null ? "" : val);
			} else if (col == faiAmaCol) {
				String val = comp.getProperty("FAI/AMA Num");
				return (val == null ? "" : val);
			} else if (col == clubCol) {
				String val = comp.getProperty("Club");
				return (val == null ? "" : val);
			} else if (col == stateCol) {
				String val = comp.getProperty("State");
				return (val == null ? "" : val);
			}
			return "";
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Make totals pane not editable
			return false;
		}
	};
}
