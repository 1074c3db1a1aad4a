/*
 * Provides a Swing editor panel that assigns each competitor to a numbered flight group for every
 * round and shows the assignments in a table with one column per round. The Generate button, or
 * Enter in the group-count field, validates the count and asks for confirmation and options. It
 * then builds a DrawMatrix on a later event: rounds are drawn from Pilot objects that track how
 * often each pair has shared a group, candidate rounds are scored by how evenly those meetings
 * spread and by frequency or team clashes, and the best layout is written back to the competitors.
 * Cells can also be edited by hand, with a popup for copy and paste. A separate dialog lists the
 * meeting count of every pair and warns about clashes.
 */
package meldedex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Pane for managing the flight matrix.
 */
public class GroupsPane extends AbstractMeldeDexEditorPanel {
	private JLabel lblNumGroups;
	private JTextField txtNumGroups;
	private JCheckBox chkUseLetters;
	private JButton btnGenerateGroups;
	private JButton btnShowPilotMeets;

	/**
	 * Working copy of one competitor for a single draw. duels maps each other Pilot to the number
	 * of groups the two have shared so far; addedToGroup and removedFromGroup change both sides of
	 * a pair together, so the counts stay symmetric, and the sorting and scoring code below reads
	 * only these counts.
	 */
	private class Pilot implements Comparable<Pilot> {
		private HashMap<Pilot, Integer> duels = new HashMap<Pilot, Integer>();
		private Competitor competitor;
		private String frequency;
		private String team;

		private Pilot(Competitor competitor) {
			this.competitor = competitor;
			frequency = competitor.getFrequency();
			// Frequencies that are empty or start with 2.4 or 2,4 (either decimal separator)
			// become null, so the equality checks in the group code never treat them as clashing.
			if (frequency != null
					&& (frequency.equals("") || frequency.startsWith("2.4") || frequency
							.startsWith("2,4")))
				frequency = null;
			// team stays null unless team protection is ticked when this Pilot is built, which
			// switches off every team check for the whole draw.
			if (chkUseTeamProtection.isSelected())
				team = competitor.getTeamName();
		}

		/**
		 * Seeds a zero count for every other pilot. Without these entries a pair that never met
		 * would be missing from duels.values(), so the min, max and zero-penalty terms would skip
		 * it, and removedFromGroup would fail to unbox a missing count.
		 */
		private void initializeDuels(List<Pilot> allPilots) {
			for (Pilot pilot : allPilots) {
				if (pilot == this)
					continue;
				duels.put(pilot, 0);
			}
		}

		/**
		 * Used by the team-conflict log message in DrawGroup.canAddPilot.
		 */
		public String toString() {
			return competitor.getFullName();
		}

		private String getFrequency() {
			return frequency;
		}

		private String getTeam() {
			return team;
		}

		// Return the number of times we've flown against the specified pilot
		private int getDuelCount(Pilot aPilot) {
			if (duels.containsKey(aPilot))
				return duels.get(aPilot);
			else
				return 0;
		}

		/**
		 * Smallest meeting count with any other pilot; 0 when there are no other pilots, which
		 * avoids Collections.min on an empty collection.
		 */
		private int getMinDuelsValue() {
			if (duels.size() == 0)
				return 0;
			return Collections.min(duels.values());
		}

		/**
		 * Largest meeting count with any other pilot, or 0 with no other pilots;
		 * DrawMatrix.calculateTotalScore takes the maximum of these across all pilots.
		 */
		private int getMaxDuelsValue() {
			if (duels.size() == 0)
				return 0;
			return Collections.max(duels.values());
		}

		/**
		 * Counts how many other pilots this one has met exactly numDuels times; the Integer is
		 * unboxed, so == compares values.
		 */
		private int getCountForDuelsValue(int numDuels) {
			int counting = 0;
			for (Integer val : duels.values()) {
				if (val == numDuels)
					counting++;
			}
			return counting;
		}

		/**
		 * Get the minimum duel limit that can be applied by adding this pilot
		 * to the specified group. Returns some big number if the group cannot
		 * accommodate this pilot.
		 */
		private int getMinDuelCountWithSelectedPilots(List<Pilot> group) {
			// Example: a pilot who met A twice and B never scores 0 against the group {A, B}; if B
			// shares its frequency or team the result is 1000 instead, so the comparator in
			// generateGroup sorts that pilot behind every clash-free one. A null or empty group
			// scores 0.
			if (group == null || group.size() == 0)
				return 0;

			// Starts high so that the first member's count replaces it.
			int minDuelsCount = 100000;
			for (Pilot pilot : group) {
				// Check for frequency conflict
				if (frequency != null && frequency.equals(pilot.getFrequency()))
					return 1000;

				// Check for team conflict
				if (team != null && team.equals(pilot.getTeam()))
					return 1000;

				// Update the min duel count
				int val = getDuelCount(pilot);
				if (val < minDuelsCount)
					minDuelsCount = val;
			}

			return minDuelsCount;
		}

		/**
		 * Orders by lowest meeting count, smallest first; on a tie, the pilot with more partners
		 * at that lowest count comes first. Example: A and B both have minimum 0, A with three
		 * such partners and B with one, so A sorts before B and is picked to seed a group.
		 */
		public int compareTo(Pilot aPilot) {
			int minDuels1 = getMinDuelsValue();
			int minDuels2 = aPilot.getMinDuelsValue();

			if (minDuels1 < minDuels2)
				return -1;
			else if (minDuels1 > minDuels2)
				return 1;

			int minCount1 = getCountForDuelsValue(minDuels1);
			// Both counts use minDuels1, which equals minDuels2 once the first comparison found no
			// difference.
			int minCount2 = aPilot.getCountForDuelsValue(minDuels1);

			if (minCount1 < minCount2)
				return 1;
			else if (minCount1 > minCount2)
				return -1;
			else
				return 0;
		}

		/**
		 * Adds one meeting between this pilot and each current member of group, on both sides of
		 * each pair. Callers run it before appending this pilot to the group's list, or while
		 * re-adding members one at a time, so each pair in a group is counted once.
		 */
		private void addedToGroup(DrawGroup group) {
			for (Pilot pilot : group.pilotList) {
				if (pilot == this)
					continue;

				if (!duels.containsKey(pilot))
					duels.put(pilot, 1);
				else {
					int num = duels.get(pilot) + 1;
					duels.put(pilot, num);
				}
				if (!pilot.duels.containsKey(this))
					pilot.duels.put(this, 1);
				else {
					int num = pilot.duels.get(this) + 1;
					pilot.duels.put(this, num);
				}
			}
		}

		/**
		 * Reverses addedToGroup against every member still in the group's list. That list must
		 * match the members that were counted; a count that would drop below zero raises
		 * IllegalStateException instead of being stored.
		 */
		private void removedFromGroup(DrawGroup group) {
			for (Pilot pilot : group.pilotList) {
				if (pilot == this)
					continue;

				int num = duels.get(pilot) - 1;
				if (num < 0)
					throw new IllegalStateException(
							"Number of duels < 0 for pilot " + this);
				duels.put(pilot, num);

				num = pilot.duels.get(this) - 1;
				if (num < 0)
					throw new IllegalStateException(
							"Number of duels < 0 for pilot " + this);
				pilot.duels.put(this, num);
			}
		}
	}

	/**
	 * Read when each Pilot is built, by calcMinGroupCount, by calcGroupingScore and by the report,
	 * so a toggle affects the next generation and the next report; its listener saves the setting
	 * and regenerates.
	 */
	private JCheckBox chkUseTeamProtection = new JCheckBox(
			"Enforce team protection when generating groups");
	/**
	 * Shared source of randomness for mutateGroupings.
	 */
	private Random randomGenerator = new Random();
	/**
	 * Lets DrawRound show its unresolvable-conflict error at most once per generation;
	 * generateGroups clears it before each draw.
	 */
	private boolean conflictReported;
	/**
	 * Meeting count per pair label, rebuilt by every report and also read by the report's sort
	 * comparator.
	 */
	private HashMap<String, Integer> pilotMeets;
	/**
	 * Report window, created on first use and reused; a new generation hides it before drawing.
	 */
	private JDialog reportDlg;
	private JTextArea textArea;
	private JCheckBox chkOptimizeMatrix = new JCheckBox(
			"Optimize flight matrix relative to the number of pilot-pilot interactions",
			true);
	/**
	 * Added to the confirmation dialog only when the requested count equals the current highest
	 * group number.
	 */
	private JCheckBox chkStartFromCurrent = new JCheckBox(
			"Start optimization from the current flight matrix", true);
	/**
	 * Number of optimization passes per round; multiplied by the round count in generateMatrix.
	 */
	private JTextField txtNumOptLoops = new JTextField();
	private JLabel lblMaxOptLoops = new JLabel(
			"Number of optimization trials: ");
	private ExcelAdapter excelAdapter;
	private JPopupMenu popupMenu;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;

	/**
	 * Constructor for GroupsPane.
	 * 
	 * @param competition
	 *            Competition
	 */
	public GroupsPane(Competition competition) {
		this.competition = competition;
		lblNumGroups = new JLabel("Num. groups:");
		txtNumGroups = new JTextField();
		txtNumGroups.setMinimumSize(new Dimension(30, 20));
		txtNumGroups.setPreferredSize(new Dimension(30, 20));
		// Starts from the competition's highest group number, the same value every rejected or
		// cancelled generation writes back.
		txtNumGroups.setText(competition.getMaxGroupCount() + "");
		// Pressing Enter in the field starts generation just as the button does.
		txtNumGroups.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				generateNewGroups();
			}
		});

		btnGenerateGroups = new JButton("Generate");
		btnGenerateGroups.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				generateNewGroups();
			}
		});

		btnShowPilotMeets = new JButton("Show report");
		btnShowPilotMeets.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPilotMeetings();
			}
		});

		chkUseLetters = new JCheckBox("Use letters for group names (A,B,C,...)");
		chkUseLetters.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				useLettersForGroupNamesChanged();
			}
		});

		tableModel = new GroupsTableModel();
		// prepareEditor selects the cell text so typing replaces the old group at once.
		// prepareRenderer shades the unselected cells of a selected row light grey, while the
		// selected cell keeps the selection colour and other rows use the table background.
		table = new JTable(tableModel) {
			public Component prepareEditor(TableCellEditor editor, int row,
					int column) {
				Component c = super.prepareEditor(editor, row, column);
				if (c instanceof JTextComponent) {
					((JTextComponent) c).selectAll();
					c.setBackground(super.getSelectionBackground());
				}
				return c;
			}

			public Component prepareRenderer(TableCellRenderer renderer,
					int rowIndex, int vColIndex) {
				Component c = super.prepareRenderer(renderer, rowIndex,
						vColIndex);
				if (super.isRowSelected(rowIndex)) {
					if (!super.isColumnSelected(vColIndex))
						c.setBackground(MeldeDex.veryLightGrey);
					else
						c.setBackground(getSelectionBackground());
				} else
					c.setBackground(getBackground());
				return c;
			}
		};
		// With auto-resize off, columns keep the widths configurePanel sets and the horizontal
		// scroll bar handles overflow.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// configurePanel reads the table's column model, so it has to run after the table exists.
		configurePanel();

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		add(scrollPane);

		// The popup's Copy and Paste items delegate to this adapter.
		excelAdapter = new ExcelAdapter(table);

		setLayout(new GridBagLayout());
		super.add(lblNumGroups, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						10, 5, 5, 5), 0, 0));
		super.add(txtNumGroups, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						10, 0, 5, 5), 0, 0));
		super.add(btnGenerateGroups, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 10, 5, 5), 0, 0));
		super.add(btnShowPilotMeets, new GridBagConstraints(3, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 10, 5, 5), 0, 0));
		super.add(chkUseTeamProtection, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 5, 5, 5), 0, 0));
		super.add(chkUseLetters, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						10, 5, 5, 5), 0, 0));
		// The table spans all six header cells and takes all spare space through weights of 1.0 in
		// both directions.
		super.add(scrollPane, new GridBagConstraints(0, 1, 6, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,
						3, 3, 3), 0, 0));

		txtNumOptLoops.setMinimumSize(new Dimension(40, 20));
		txtNumOptLoops.setMaximumSize(new Dimension(40, 20));
		txtNumOptLoops.setPreferredSize(new Dimension(40, 20));
		txtNumOptLoops.setText("10");
		// The optimization controls start disabled; the optimize check box listener below and the
		// confirmation dialog setup enable them when optimizing is selected.
		lblMaxOptLoops.setEnabled(false);
		txtNumOptLoops.setEnabled(false);
		chkStartFromCurrent.setEnabled(false);
		chkOptimizeMatrix.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean enabled = chkOptimizeMatrix.isSelected();
				lblMaxOptLoops.setEnabled(enabled);
				txtNumOptLoops.setEnabled(enabled);
				chkStartFromCurrent.setEnabled(enabled);
			}
		});

		// Changing team protection stores the setting, marks the competition changed and re-runs
		// generation, which still asks for confirmation first.
		chkUseTeamProtection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				competition.setUseTeamProtection(chkUseTeamProtection
						.isSelected());
				competition.setChangesMade(true);
				generateNewGroups();
			}
		});

		table.addMouseListener(new MouseAdapter() {
			// On some systems, X11 among them, the popup trigger comes with the press.
			public void mousePressed(MouseEvent e) {
				mouseReleased(e);
			}

			// A popup click outside the current selection first moves the selection to the clicked
			// cell, so Copy and Paste act on that cell; a click inside the selection keeps it as
			// it is.
			public void mouseReleased(MouseEvent e) {
				if (!e.isPopupTrigger())
					return;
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
				if (!clickedInSelection) {
					table.clearSelection();
					table.getSelectionModel().setSelectionInterval(rowNumber,
							rowNumber);
					int colNumber = table.columnAtPoint(p);
					table.changeSelection(rowNumber, colNumber, false, false);
				}
				showPopupMenu(e);
			}
		});

	}

	/**
	 * Only the display changes: stored group numbers stay as they are, and the table re-renders
	 * them through the competition's formatting.
	 */
	private void useLettersForGroupNamesChanged() {
		competition.setUseLetterGroupNames(chkUseLetters.isSelected());
		tableModel.fireTableDataChanged();
		competition.setChangesMade(true);
	}

	/**
	 * Called when the user clicks the "Generate" button to create new groups
	 */
	private void generateNewGroups() {
		// Stays -1 when the text is not an integer, so the range check below rejects it.
		int numGroups = -1;
		try {
			numGroups = Integer.parseInt(txtNumGroups.getText());
		} catch (NumberFormatException e1) {
		}

		// Group numbers are limited to 1..20, the same bound setValueAt enforces for hand edits.
		if (numGroups < 1 || numGroups > 20) {
			JOptionPane
					.showMessageDialog(
							this,
							String.format(
									"Invalid entry for the number of groups: \"%s\"\n"
											+ "Enter an integer in the range 1...%d",
									txtNumGroups.getText(), 20), "Invalid Entry",
							JOptionPane.ERROR_MESSAGE);
			txtNumGroups.setText(competition.getMaxGroupCount() + "");
			return;
		}

		// More groups than pilots would leave at least one group empty in every round.
		if (numGroups > competition.getCompetitorCount()) {
			JOptionPane
					.showMessageDialog(
							this,
							String.format(
									"Number of groups cannot be above the number of pilots! (%s > %d)",
									txtNumGroups.getText(),
									competition.getCompetitorCount()),
							"Invalid Entry", JOptionPane.ERROR_MESSAGE);
			txtNumGroups.setText(competition.getMaxGroupCount() + "");
			return;
		}

		// Prompt the user if trying to clear groups
		int reply = JOptionPane.CANCEL_OPTION;
		JPanel panel = new JPanel(new GridBagLayout());
		if (numGroups == 1)
			reply = JOptionPane
					.showConfirmDialog(
							this,
							"Entering \"1\" for number of groups resets all group assignments.\n"
									+ "Do you want to clear all groups?",
							"Clear all goup assignments?",
							JOptionPane.YES_NO_OPTION);
		else {
			// generateGroups would also raise a too-small count to this minimum; here the user is
			// told and nothing is generated.
			int minGroupCount = calcMinGroupCount();
			if (numGroups < minGroupCount) {
				JOptionPane
						.showMessageDialog(
								this,
								String.format(
										"Specified number of groups is not sufficient\n"
												+ "due to the frequency conflicts and/or team sizes.\n"
												+ "Minimum number of groups is %d\n",
										minGroupCount),
								"Insufficient number of groups specified",
								JOptionPane.ERROR_MESSAGE);
				txtNumGroups.setText(competition.getMaxGroupCount() + "");
				return;
			}

			// The dialog panel reuses the same option components on each call, so their enabled
			// state is synced with the optimize check box first.
			boolean enabled = chkOptimizeMatrix.isSelected();
			lblMaxOptLoops.setEnabled(enabled);
			txtNumOptLoops.setEnabled(enabled);
			chkStartFromCurrent.setEnabled(enabled);
			panel.add(
					new JLabel(
							"<html>Generating a new matrix will overwrite all existing group assignments.<br>"
									+ "Do you want to generate a new flight matrix?"),
					new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
			panel.add(chkOptimizeMatrix, new GridBagConstraints(0, 1, 2, 1,
					0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(15, 0, 0, 0), 0, 0));
			panel.add(lblMaxOptLoops, new GridBagConstraints(0, 2, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(5, 23, 0, 0), 0, 0));
			panel.add(txtNumOptLoops, new GridBagConstraints(1, 2, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(5, 10, 0, 0), 0, 0));

			// Starting from the current matrix is offered only when the current matrix already has
			// the requested number of groups and more than one; otherwise the box is cleared and a
			// blank label fills its row.
			if (competition.getMaxGroupCount() > 1
					&& numGroups == competition.getMaxGroupCount()) {
				chkStartFromCurrent.setSelected(true);
				panel.add(chkStartFromCurrent, new GridBagConstraints(0, 3, 2,
						1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(5, 20, 10, 0), 0, 0));
			} else {
				chkStartFromCurrent.setSelected(false);
				panel.add(new JLabel("  "), new GridBagConstraints(0, 3, 2, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			reply = JOptionPane.showConfirmDialog(this, panel,
					"Generate new flight matrix?", JOptionPane.OK_CANCEL_OPTION);
		}

		if (reply != JOptionPane.OK_OPTION) {
			txtNumGroups.setText(competition.getMaxGroupCount() + "");
			return;
		}

		// The finally block of the deferred task resets this wait cursor.
		MeldeDex.editor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			final int nGroups = numGroups;
			// The work runs in a later event, so this handler returns first; the task still runs
			// on the Swing event thread, where its dialogs and table updates occur.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						if (reportDlg != null && reportDlg.isVisible())
							reportDlg.setVisible(false);

						// The trial count is parsed only when optimizing; a non-integer there goes
						// to the NumberFormatException handler and nothing is generated.
						boolean startFromCurrent = false;
						boolean optimize = chkOptimizeMatrix.isSelected();
						int numOptLoops = 0;
						if (optimize) {
							numOptLoops = Integer.parseInt(txtNumOptLoops
									.getText().trim());
							startFromCurrent = chkStartFromCurrent
									.isSelected();
						}
						generateGroups(nGroups, optimize, numOptLoops,
								startFromCurrent);
						// The report opens only when more than one group was made.
						if (competition.getMaxGroupCount() > 1)
							showPilotMeetings();
					} catch (NumberFormatException e) {
						JOptionPane
								.showMessageDialog(
										MeldeDex.editor(),
										"Invalid value entered for number of optimization trials",
										"Invalid Value",
										JOptionPane.ERROR_MESSAGE);
					} catch (Throwable t) {
						JOptionPane
								.showMessageDialog(
										MeldeDex.editor(),
										String.format(
												"Internal error when generating flight matrix: \n\n%s",
												t.getLocalizedMessage()),
										"Internal Error",
										JOptionPane.ERROR_MESSAGE);
						t.printStackTrace();
					} finally {
						MeldeDex.editor().setCursor(Cursor.getDefaultCursor());
						// The competition is marked changed even when generation stopped with an
						// error.
						competition.setChangesMade(true);
					}
				}
			});
		} catch (Exception e1) {
		}
	}

	/**
	 * Returns the TableModel
	 * 
	 * @return GroupsTableModel
	 */
	public AbstractTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Column 0 holds row numbers and column 1 names. The loop gives 40 pixels, or 50 when the
	 * first round's task has a short name shown under the number, to every round column and also
	 * to the trailing filler column; the filler's preferred width is then raised to 2000 so it
	 * soaks up the remaining width.
	 */
	private void configurePanel() {
		table.getColumnModel().getColumn(0).setMinWidth(25);
		table.getColumnModel().getColumn(0).setPreferredWidth(25);
		table.getColumnModel().getColumn(1).setMinWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(200);

		int colWidth = 40;
		String shortTaskName = competition.getRoundTask(0).getShortName();
		if (shortTaskName != null && shortTaskName.length() != 0)
			colWidth = 50;
		for (int i = 2; i <= competition.getNumberOfRounds() + 2; i++) {
			table.getColumnModel().getColumn(i).setMinWidth(colWidth);
			table.getColumnModel().getColumn(i).setPreferredWidth(colWidth);
		}
		table.getColumnModel()
				.getColumn(competition.getNumberOfRounds() + 2)
				.setPreferredWidth(2000);

		// With no competitors every header control is disabled; team protection additionally needs
		// teams.
		boolean enabled = competition.getCompetitorCount() > 0;
		lblNumGroups.setEnabled(enabled);
		txtNumGroups.setEnabled(enabled);
		btnGenerateGroups.setEnabled(enabled);
		chkUseLetters.setEnabled(enabled);
		btnShowPilotMeets.setEnabled(enabled);

		chkUseLetters.setSelected(competition.useLetterGroupNames());
		txtNumGroups.setText(competition.getMaxGroupCount() + "");
		// Without teams the box is forced off, which also keeps Pilot and the scoring from reading
		// team names.
		chkUseTeamProtection.setEnabled(competition.haveTeams() && enabled);
		if (competition.haveTeams() == false)
			chkUseTeamProtection.setSelected(false);
		else
			chkUseTeamProtection.setSelected(competition.isUseTeamProtection());
		// Round headers hold a line break between round number and short task name, so headers are
		// set up for multiple lines after every reconfiguration.
		setMultilineTableHeaders();
	}

	/**
	 * Each data change reapplies column widths, enabled states and the stored settings.
	 */
	@Override
	public void dataChanged() {
		super.dataChanged();
		configurePanel();
	}

	// Move flight orders around to create new possible solutions
	private void mutateGroupings(int compCount, int roundCount, int[][] groups,
			boolean randomize) {
		// Raises a random value in [0, 1.3) to the eighth power, so most calls make one swap and
		// only a few make several. Example: a draw of 0.5 gives 0.65^8 ≈ 0.03, so 1 swap; 0.99
		// gives 1.287^8 ≈ 7.5, so 8 swaps. randomize forces 1000 swaps to scramble a starting
		// grid.
		double mutateAmount = randomGenerator.nextDouble() * 1.3;
		mutateAmount *= mutateAmount;
		mutateAmount *= mutateAmount;
		mutateAmount *= mutateAmount;

		int swapCount = (int) mutateAmount + 1;
		if (randomize)
			swapCount = 1000;

		// Each swap picks a random pilot and round, scans forward with wraparound for the nearest
		// pilot in a different group that round and trades the two group numbers; when such a
		// pilot is found, the sizes of the groups in that round stay the same.
		for (int x = 0; x < swapCount; x++) {
			int swapIndex = (int) (randomGenerator.nextDouble() * compCount);
			int roundIndex = (int) (randomGenerator.nextDouble() * roundCount);
			int prevGroup = groups[swapIndex][roundIndex];

			int newGroup = 1;
			int newComp = 0;
			for (int cs = 1; cs < compCount; cs++) {
				int tComp = (swapIndex + cs) % compCount;
				int tGroup = groups[tComp][roundIndex];
				if (tGroup != prevGroup) {
					newGroup = tGroup;
					newComp = tComp;
					break;
				}
			}
			groups[swapIndex][roundIndex] = newGroup;
			groups[newComp][roundIndex] = prevGroup;
		}
	}

	/**
	 * Calculate the minimum possible number of draw groups such that no team or
	 * frequency conflicts would occur.
	 * 
	 * @return -- minimum number of groups
	 */
	private int calcMinGroupCount() {
		int compCount = competition.getCompetitorCount();

		int minGroupCount = 1;
		// For each pilot, counts it and the later pilots sharing its frequency, and apart from
		// that its team. The largest such count is the minimum number of groups. Example: three
		// pilots on one non-2.4 frequency need 3 groups, and so do three teammates.
		for (int c = 0; c < compCount - 1; c++) {
			String frequency = competition.getCompetitor(c).getProperty(
					"Freq 1");
			String team = competition.getCompetitor(c).getTeamName();
			// An empty team string makes the team comparison below never match, which is how
			// protection being off is handled.
			if (!chkUseTeamProtection.isSelected())
				team = "";
			int freqCount = 1;
			int teamCount = 1;
			for (int c2 = c + 1; c2 < compCount; c2++) {
				if (!frequency.equals("") && !frequency.startsWith("2.4")
						&& !frequency.startsWith("2,4")
						&& frequency.equals(competition.getCompetitor(c2)
								.getProperty("Freq 1")))
					freqCount++;
				if (!team.equals("")
						&& team.equals(competition.getCompetitor(c2)
								.getTeamName()))
					teamCount++;
			}
			if (freqCount > minGroupCount)
				minGroupCount = freqCount;
			if (teamCount > minGroupCount)
				minGroupCount = teamCount;
		}
		return minGroupCount;
	}

	/**
	 * Scores a pilot-by-round grid of group numbers for generateGroupsOLD, lower being better.
	 * Each same-group frequency or team clash in a round adds 100000, and each counted pair adds
	 * its distance from the midpoint of the fewest and most meetings, raised to the sixth power,
	 * plus 1000 if the pair never met.
	 */
	private int calcGroupingScore(int compCount, int roundCount, int[][] groups) {
		int[][] conflicts = new int[compCount][compCount];
		for (int compIx = 0; compIx < compCount - 1; compIx++)
			for (int c2 = compIx + 1; c2 < compCount; c2++)
				conflicts[compIx][c2] = 0;

		// Find freq and team conflicts, count duels
		HashMap<String, Integer> duels = new HashMap<String, Integer>();
		for (int roundIx = 0; roundIx < roundCount; roundIx++) {
			for (int compIx = 0; compIx < compCount - 1; compIx++) {
				int group = groups[compIx][roundIx];
				String frequency = competition.getCompetitor(compIx)
						.getProperty("Freq 1");
				String team = competition.getCompetitor(compIx).getTeamName();
				if (!chkUseTeamProtection.isSelected())
					team = "";

				for (int comp2Ix = compIx + 1; comp2Ix < compCount; comp2Ix++) {
					String frequency2 = competition.getCompetitor(comp2Ix)
							.getProperty("Freq 1");
					String team2 = competition.getCompetitor(comp2Ix)
							.getTeamName();
					// Pairs are keyed "i,j" with i < j. With team protection on, teammates never
					// get a key, so they are left out of the balance terms and only the clash
					// penalty sees them.
					String key = String.format("%d,%d", compIx, comp2Ix);
					if (duels.get(key) == null
							&& (team.equals("") || !team.equals(team2)))
						duels.put(key, 0);

					if (groups[comp2Ix][roundIx] != group)
						continue;
					if (!frequency.equals("") && !frequency.startsWith("2.4")
							&& !frequency.startsWith("2,4")
							&& frequency.equals(frequency2))
						conflicts[compIx][comp2Ix] += 100000;
					if (!team.equals("") && team.equals(team2))
						conflicts[compIx][comp2Ix] += 100000;

					// Count duals between pilots in this round
					if (duels.containsKey(key)) {
						int counter = duels.get(key);
						duels.put(key, ++counter);
					}
				}
			}
		}

		// Find min and max duel pair count
		ArrayList<Integer> duelsList = new ArrayList<Integer>(duels.values());
		// Needs at least one counted pair, since Collections.max and min throw
		// NoSuchElementException on an empty list.
		int maxDuels = Collections.max(duelsList);
		int minDuels = Collections.min(duelsList);

		double total = 0;
		for (int compIx = 0; compIx < compCount - 1; compIx++) {
			for (int c2 = compIx + 1; c2 < compCount; c2++) {
				int score = conflicts[compIx][c2];
				total += score;
				String key = String.format("%d,%d", compIx, c2);
				if (duels.containsKey(key)) { // could be team members, we don't
												// count them
					int duelsNum = duels.get(key);
					// Example: with fewest 0 and most 2 meetings the midpoint is 1, so a pair that
					// met twice adds 1 and a pair that never met adds 1 + 1000.
					total += Math.pow(0.5 * (maxDuels + minDuels) - duelsNum, 6);
					// Fairly large fixed offset
					if (duelsNum == 0)
						total += 1000;
				}
			}
		}
		return (int) total;
	}

	/**
	 * Local search over an int grid of group numbers that keeps the best grid found, checks
	 * elapsed whole seconds against timeLimit, and writes the result to the competitors and prints
	 * scores to standard output.
	 */
	public void generateGroupsOLD(int groupCount, int timeLimit,
			boolean startFromCurrent) {
		int roundCount = competition.getNumberOfRounds();
		int compCount = competition.getCompetitorCount();
		double scoreTolerance = 0.05;
		double initScoreTolerance = 5.0;

		if (compCount < 1)
			return;

		if (groupCount == 1) {
			for (int c = 0; c < compCount; c++) {
				for (int r = 0; r < roundCount; r++)
					competition.getCompetitor(c).setGroupNum(r, 1);
			}
			competition.fireChangeEvent();
			return;
		}

		int minGroupCount = calcMinGroupCount();
		if (groupCount < minGroupCount)
			groupCount = minGroupCount;
		int[][] totalBestGroups = new int[compCount][roundCount];
		int[][] currentGroups = new int[compCount][roundCount];
		int[][] mutateGroups = new int[compCount][roundCount];

		for (int c = 0; c < compCount; c++) {
			for (int r = 0; r < roundCount; r++) {
				// A fresh start fills groups round-robin with (c + r) mod groupCount, in reverse
				// pilot order, and is then scrambled by ten calls of 1000 swaps each.
				if (startFromCurrent == false)
					currentGroups[compCount - c - 1][r] = ((c + r) % groupCount) + 1;
				else
					currentGroups[c][r] = competition.getCompetitor(c)
							.getGroupNum(r);
			}
		}

		// randomize first grouping
		long startTime = System.currentTimeMillis();

		if (startFromCurrent == false) {
			for (int i = 0; i < 10; i++)
				mutateGroupings(compCount, roundCount, currentGroups, true);
		}
		for (int c = 0; c < compCount; c++) {
			for (int r = 0; r < roundCount; r++) {
				totalBestGroups[c][r] = currentGroups[c][r];
			}
		}

		int totalLowestScore = calcGroupingScore(compCount, roundCount,
				currentGroups);
		int convergenceCounter = 0;
		System.out.println("Initial grouping score = " + totalLowestScore);

		for (int evocount = 0; evocount < 100; evocount++) {
			int lowestScore = calcGroupingScore(compCount, roundCount,
					currentGroups);
			int mutateCountSinceImprovement = 0;
			boolean done = false;
			double timeElapsed = 0;

			double currentScoreTolerance = initScoreTolerance;

			while (!done) {
				for (int c = 0; c < compCount; c++) {
					for (int r = 0; r < roundCount; r++) {
						mutateGroups[c][r] = currentGroups[c][r];
					}
				}
				mutateGroupings(compCount, roundCount, mutateGroups, false);
				int mutateScore = calcGroupingScore(compCount, roundCount,
						mutateGroups);

				// The tolerance starts at 5.0 and shrinks by 0.9 per mutation, and a mutant up to
				// (1 + tolerance) times the current score is accepted. After 44 mutations it is
				// about 0.048, below the 0.05 floor, so no pass runs longer than that.
				currentScoreTolerance *= .9;
				boolean improved = mutateScore < lowestScore;

				if (mutateScore <= (1.0 + currentScoreTolerance) * lowestScore) {
					for (int c = 0; c < compCount; c++) {
						for (int r = 0; r < roundCount; r++) {
							currentGroups[c][r] = mutateGroups[c][r];
							lowestScore = mutateScore;
						}
					}
				}

				// A pass also ends after more than 10 consecutive mutants without a strict
				// improvement.
				if (improved)
					mutateCountSinceImprovement = 0;
				else {
					mutateCountSinceImprovement++;
					if (mutateCountSinceImprovement > 10)
						done = true;
				}

				// The long division truncates the elapsed time to whole seconds before it is
				// compared with timeLimit.
				timeElapsed = (System.currentTimeMillis() - startTime) / 1000;
				if (!(timeElapsed < timeLimit))
					break;
				if (!(currentScoreTolerance > scoreTolerance))
					break;
			}
			// Each of up to 100 passes keeps its grid if it is no worse than the best so far;
			// otherwise the next pass restarts from the best grid.
			if (lowestScore <= totalLowestScore) {
				for (int c = 0; c < compCount; c++)
					for (int r = 0; r < roundCount; r++)
						totalBestGroups[c][r] = currentGroups[c][r];
			} else {
				for (int c = 0; c < compCount; c++)
					for (int r = 0; r < roundCount; r++)
						currentGroups[c][r] = totalBestGroups[c][r];
			}

			if (lowestScore < totalLowestScore) {
				totalLowestScore = lowestScore;
				convergenceCounter = 0;
			} else
				convergenceCounter++;

			timeElapsed = (System.currentTimeMillis() - startTime) / 1000;
			if (timeElapsed > timeLimit)
				break;

			System.out.println("Current grouping score = " + totalLowestScore);
		}

		for (int c = 0; c < compCount; c++)
			for (int r = 0; r < roundCount; r++)
				competition.getCompetitor(c).setGroupNum(r,
						totalBestGroups[c][r]);

		System.out.println("Best grouping score = " + totalLowestScore);
		competition.fireChangeEvent();
	}

	/**
	 * The GroupsTableModel
	 */
	private class GroupsTableModel extends AbstractTableModel {
		/**
		 * JTable rebuilds its columns from the model on a structure change, so widths and headers
		 * are reapplied right after.
		 */
		public void fireTableStructureChanged() {
			super.fireTableStructureChanged();
			configurePanel();
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() {
			// Row number, name, one column per round, and an empty filler column.
			return competition.getNumberOfRounds() + 3;
		}

		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() {
			return competition.getCompetitorCount();
		}

		/**
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		public String getColumnName(int col) {
			if (col == 0)
				return "";
			else if (col == 1)
				return "Name";
			else if (col <= competition.getNumberOfRounds() + 1) {
				// Headers show the round number, a line break, then the short task name when the
				// task has one.
				int roundIndex = col - 2;
				String shortTaskName = competition.getRoundTask(roundIndex)
						.getShortName();
				if (shortTaskName == null || shortTaskName.length() == 0)
					return String.format("%d", col - 1);
				else
					return String.format("%d\n%s", col - 1, shortTaskName);
			} else
				return "";
		}

		/**
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int row, int col) {
			Competitor comp = competition.getCompetitor(row);

			if (col == 0)
				return String.format("%d", row + 1);
			else if (col == 1)
				return comp.getFullName();
			else if (col <= competition.getNumberOfRounds() + 1) {
				// The stored group number is shown as a number or a letter according to the
				// competition's naming setting.
				int groupNumber = competition.getCompetitor(row).getGroupNum(
						col - 2);
				return competition.formatGroupNumberAsString(groupNumber);
			}

			return "";
		}

		/**
		 * @see javax.swing.table.TableModel#isCellEditable(int, int)
		 */
		public boolean isCellEditable(int row, int col) {
			// Only the round columns can be edited; row number, name and filler are fixed.
			if (col <= 1 || col > competition.getNumberOfRounds() + 1)
				return false;
			else
				return true;
		}

		/**
		 * @see javax.swing.table.TableModel#setValueAt(Object, int, int)
		 */
		public void setValueAt(Object value, int row, int col) {
			// Parsing follows the current naming mode, a letter when letters are on and otherwise
			// an integer; -1 remains when the number cannot be parsed, so the range check rejects
			// it.
			int groupNumber = -1;
			if (chkUseLetters.isSelected()) {
				groupNumber = Competition.groupLetterToNumber(value.toString()
						.toUpperCase());
				// A result of 0 or less is rejected; the message names entry 19 of groupLetters,
				// the twentieth, as the top of the range, matching the numeric limit of 20.
				if (groupNumber <= 0) {
					JOptionPane
							.showMessageDialog(
									GroupsPane.this,
									String.format(
											"Invalid entry for group name: \"%s\"\nGroup name must be a letter in the range \"A\"...\"%s\"",
											value.toString(),
											Competition.groupLetters.get(19)),
									"Invalid entry",
									JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else {
				try {
					groupNumber = Integer.parseInt(value.toString());
				} catch (NumberFormatException e) {
				}

				if (groupNumber < 1 || groupNumber > 20) {
					JOptionPane
							.showMessageDialog(
									GroupsPane.this,
									String.format(
											"Invalid entry for group number: \"%s\"\nGroup number must be an integer in the range 1...%d",
											value, 20), "Invalid entry",
									JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// The column index minus 2 is the round index, since columns 0 and 1 hold the row
			// number and name.
			competition.getCompetitor(row)
					.setGroupNum(col - 2, groupNumber);
			fireTableDataChanged();
			// A hand edit can change the highest group number, so the count field is refreshed to
			// match.
			txtNumGroups.setText(competition.getMaxGroupCount() + "");
			competition.setChangesMade(true);
		}
	}

	/**
	 * Shows a report about pilot-pilot interactions (meets).
	 */
	private void showPilotMeetings() {
		// The dialog and its menus are built on the first call only; later calls just rebuild the
		// text and show it again.
		if (reportDlg == null) {
			reportDlg = new JDialog((JFrame) getTopLevelAncestor(),
					"MeldeDex: Pilot-pilot interactions report");
			reportDlg.setSize(600, 600);
			reportDlg.setLocationRelativeTo(this);

			textArea = new JTextArea(30, 20);
			textArea.setMargin(new Insets(10, 10, 10, 10));
			textArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
			textArea.setLineWrap(false);
			JScrollPane scrollPane = new JScrollPane(textArea,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			textArea.setEditable(false);

			JMenuBar menuBar = new JMenuBar();

			JMenu fileMenu = new JMenu("File");
			menuBar.add(fileMenu);
			fileMenu.add(new JMenuItem(new AbstractAction("Close") {
				public void actionPerformed(ActionEvent e) {
					reportDlg.setVisible(false);
				}
			}));

			JMenu sortMenu = new JMenu("Sort");
			menuBar.add(sortMenu);
			sortMenu.add(new JMenuItem(new AbstractAction("Sort by pilot name") {
				public void actionPerformed(ActionEvent e) {
					textArea.setText(getPilotMeetingsAsText(true));
					textArea.setCaretPosition(0);
				}
			}));
			sortMenu.add(new JMenuItem(new AbstractAction(
					"Sort by number of interactions") {
				public void actionPerformed(ActionEvent e) {
					textArea.setText(getPilotMeetingsAsText(false));
					textArea.setCaretPosition(0);
				}
			}));

			JPanel panel = new JPanel(new BorderLayout());
			panel.add(menuBar, BorderLayout.NORTH);
			panel.add(scrollPane, BorderLayout.CENTER);
			reportDlg.add(panel);
		}

		// Each showing starts with the ordering by meeting count and the caret at the top.
		textArea.setText(getPilotMeetingsAsText(false));
		textArea.setCaretPosition(0);
		reportDlg.setVisible(true);
	}

	/**
	 * Get the report as plain text.
	 * 
	 * @param sortedByName
	 *            sort by pilot names instead of number of interactions
	 * @return the report text
	 */
	private String getPilotMeetingsAsText(boolean sortedByName) {
		// Walks every pair (index1 < index2) in every round. When sortedByName, each pair is also
		// stored under the reversed name order so it can be found under either pilot, and the
		// statistics below halve their counts to make up for it.
		pilotMeets = new HashMap<String, Integer>();
		int nRounds = competition.getNumberOfRounds();
		int nPilots = competition.getCompetitorCount();
		int maxKeyLength = 0;

		StringBuilder conflictsMsg = new StringBuilder();
		int nConflicts = 0;
		for (int roundIndex = 0; roundIndex < nRounds; roundIndex++) {
			for (int index1 = 0; index1 < nPilots - 1; index1++) {
				Competitor comp1 = competition.getCompetitor(index1);
				int group1 = comp1.getGroupNum(roundIndex);
				for (int index2 = index1 + 1; index2 < nPilots; index2++) {
					Competitor comp2 = competition.getCompetitor(index2);
					int group2 = comp2.getGroupNum(roundIndex);
					String key1 = comp1.getFullName() + " - "
							+ comp2.getFullName();
					String key2 = comp2.getFullName() + " - "
							+ comp1.getFullName();
					if (pilotMeets.get(key1) == null) {
						pilotMeets.put(key1, 0);
						if (sortedByName)
							pilotMeets.put(key2, 0);
					}
					// maxKeyLength pads the label columns of both tables to the longest pair
					// label.
					if (key1.length() > maxKeyLength)
						maxKeyLength = key1.length();
					if (group1 == group2) {
						int counter = pilotMeets.get(key1);
						counter++;
						pilotMeets.put(key1, counter);
						if (sortedByName)
							pilotMeets.put(key2, counter);

						String freq1 = comp1.getFrequency();
						String freq2 = comp2.getFrequency();
						String team1 = comp1.getTeamName();
						String team2 = comp2.getTeamName();

						// Same rule as the draw: empty frequencies and those starting with 2.4 or
						// 2,4 never conflict.
						if (freq1 != null && !freq1.equals("")
								&& !freq1.startsWith("2.4")
								&& !freq1.startsWith("2,4")
								&& freq1.equals(freq2)) {
							nConflicts++;
							// Only the first ten conflicts are described; later ones are only
							// counted and reported in one trailing total line.
							if (nConflicts <= 10) {
								String msg = String
										.format("Frequency conflict in round %d, group %d, pilots \"%s\" and \"%s\", frequency %s.\n",
												roundIndex + 1, group1,
												comp1.getFullName(),
												comp2.getFullName(), freq1);
								conflictsMsg.append(msg);
							}
						}
						if (chkUseTeamProtection.isSelected() && team1 != null
								&& !team1.equals("") && team1.equals(team2)) {
							nConflicts++;
							if (nConflicts <= 10) {
								String msg = String
										.format("Team conflict in round %d, group %d, pilots \"%s\" and \"%s\", team \"%s\".\n",
												roundIndex + 1, group1,
												comp1.getFullName(),
												comp2.getFullName(), team1);
								conflictsMsg.append(msg);
							}
						}
					}
				}
			}
		}

		// The warning appears whenever the text is built, including each re-sort from the Sort
		// menu.
		if (nConflicts > 0) {
			if (nConflicts > 10)
				conflictsMsg.append(String.format("...%d total conflicts\n",
						nConflicts));
			JOptionPane.showMessageDialog(this, conflictsMsg.toString(),
					"WARNING: team/channel conflicts detected",
					JOptionPane.ERROR_MESSAGE);
		}

		ArrayList<String> meetNames = new ArrayList<String>(pilotMeets.keySet());

		if (sortedByName)
			Collections.sort(meetNames);
		else
			Collections.sort(meetNames, new Comparator<String>() {
				public int compare(String o1, String o2) {
					int n1 = pilotMeets.get(o1);
					int n2 = pilotMeets.get(o2);
					if (n1 == n2)
						return o1.compareTo(o2);
					else if (n1 < n2)
						return 1;
					else
						return -1;
				}
			});

		Collection<Integer> vals = pilotMeets.values();
		// A single pilot has no pairs, so there may be no values at all
		int stats[] = new int[vals.isEmpty() ? 1 : Collections.max(vals) + 1];
		// stats[k] counts the stored entries that met k times. Example: three pilots sharing a
		// group in both of two rounds give three pairs with 2 meetings, so stats[2] = 3; sorted by
		// name there are 6 entries, and dividing by 2 reports 3 again.
		for (Integer val : vals)
			stats[val]++;

		StringBuilder sb = new StringBuilder();
		sb.append("Statistics\n");
		for (int i = 0; i < maxKeyLength + 20; i++)
			sb.append("-");
		sb.append("\n");

		// Each statistics row shows the meeting count, a padded label, the number of cases and the
		// word cases.
		String formatStr = "%2d %-" + maxKeyLength + "s %-3d %s\n";
		int divider = sortedByName ? 2 : 1;
		// Rows run from the highest meeting count down to 0.
		for (int i = stats.length - 1; i >= 0; i--)
			sb.append(String.format(formatStr, i, "pilot-pilot interactions",
					stats[i] / divider, "cases"));

		sb.append("\n\n");
		sb.append(String.format(
				"%-" + (maxKeyLength + 3) + "s %s\n",
				"Pilot names", "# interactions"));
		for (int i = 0; i < maxKeyLength + 20; i++)
			sb.append("-");
		sb.append("\n");
		formatStr = " %-" + (maxKeyLength + 2) + "s %d\n";
		for (String meetName : meetNames)
			sb.append(String.format(formatStr, meetName, pilotMeets
					.get(meetName)));
		return sb.toString();
	}

	private void generateGroups(int groupCount, boolean optimize,
			int numOptLoops, boolean startFromCurrent) {
		int roundCount = competition.getNumberOfRounds();
		int compCount = competition.getCompetitorCount();
		// One group needs no drawing: every pilot goes to group 1 in every round.
		if (groupCount == 1) {
			for (int c = 0; c < compCount; c++)
				for (int r = 0; r < roundCount; r++)
					competition.getCompetitor(c).setGroupNum(r, 1);
			competition.fireChangeEvent();
			return;
		}

		// generateNewGroups has already rejected counts below this minimum; it is applied again
		// here for any other caller.
		int minGroupCount = calcMinGroupCount();
		if (groupCount < minGroupCount)
			groupCount = minGroupCount;

		// Reset so that this generation can show one unresolved-conflict error.
		conflictReported = false;
		DrawMatrix drawMatrix = new DrawMatrix(competition, roundCount,
				groupCount);
		drawMatrix.generateMatrix(optimize, numOptLoops, startFromCurrent);
		competition.fireChangeEvent();
	}

	///////////////////////////////////////////////////////////////////////
	// Helper classes for the generateGroups() method
	///////////////////////////////////////////////////////////////////////

	protected void showPopupMenu(MouseEvent e) {
		// The menu is built once and reused; the accelerators shown are Ctrl+C and Ctrl+V, and
		// both items act through the ExcelAdapter on the table selection.
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();

			copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
				public void actionPerformed(ActionEvent arg0) {
					excelAdapter.copyAction();
				}
			});
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
					ActionEvent.CTRL_MASK));
			popupMenu.add(copyMenuItem);

			pasteMenuItem = new JMenuItem(new AbstractAction("Paste") {
				public void actionPerformed(ActionEvent arg0) {
					excelAdapter.pasteAction();
				}
			});
			pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
					ActionEvent.CTRL_MASK));
			popupMenu.add(pasteMenuItem);
		}
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	// A Group is a collection of pilots who fly together in a round
	private class DrawGroup {
		private List<Pilot> pilotList = new ArrayList<Pilot>();

		private boolean canAddPilot(Pilot candidate) {
			return canAddPilot(candidate, null);
		}

		/**
		 * doNotCheckPilot lets a swap test ignore the member that would leave the group. A
		 * candidate is refused on a shared frequency (under the empty and 2.4 rules) or a shared
		 * non-empty team; team refusals are also logged to standard output.
		 */
		private boolean canAddPilot(Pilot candidate, Pilot doNotCheckPilot) {
			String freq = candidate.getFrequency();
			String team = candidate.getTeam();

			for (Pilot pilot : pilotList) {
				if (pilot == doNotCheckPilot)
					continue;
				if (freq != null && !freq.equals("") && !freq.startsWith("2.4")
						&& !freq.startsWith("2,4") && freq.equals(pilot.getFrequency()))
					return false;
				else if (team != null && !team.equals("")
						&& team.equals(pilot.getTeam())) {
					System.out.println("CANNOT add \"" + candidate
							+ "\", conflict with \"" + pilot + "\", team = \""
							+ team + "\"");
					return false;
				}
			}
			return true;
		}

		/**
		 * Meetings are counted against the existing members before the candidate is appended, so
		 * each new pair is counted once.
		 */
		private boolean addPilot(Pilot candidate) {
			if (canAddPilot(candidate) == false)
				return false;
			candidate.addedToGroup(this);
			pilotList.add(candidate);
			return true;
		}

		/**
		 * Removes this group's meetings from the pilots' counts: each pilot is uncounted against
		 * the members still listed and then dropped, so every pair is subtracted exactly once. The
		 * list is then restored from the copy, so the same round can later be counted again by
		 * addToMatrix.
		 */
		private void removeFromMatrix() {
			ArrayList<Pilot> listCopy = new ArrayList<Pilot>(pilotList);
			for (Iterator<Pilot> it = pilotList.iterator(); it.hasNext();) {
				Pilot pilot = it.next();
				pilot.removedFromGroup(this);
				it.remove();
			}
			pilotList = listCopy;
		}

	}

	// A Round is a collection of similar Groups that is defined by size. Pilots
	// cannot duplicate in the Round.
	private class DrawRound {
		private List<DrawGroup> groups = new ArrayList<DrawGroup>();

		/**
		 * Fills every group except the last with generateGroup, which takes its picks out of
		 * pilotCandidates, and puts all remaining pilots in the last group. remove is called with
		 * an int, so it drops the last size by index, since the last group's size is set by
		 * whatever pilots are left.
		 */
		private void generateGroups(List<Integer> groupSize,
				List<Pilot> pilotCandidates) {
			ArrayList<Integer> groupSizeCopy = new ArrayList<Integer>(groupSize);
			groupSizeCopy.remove(groupSize.size() - 1);
			for (Integer size : groupSizeCopy) {
				groups.add(generateGroup(pilotCandidates, size));
			}
			DrawGroup lastGroup = new DrawGroup();
			lastGroup.addPilot(pilotCandidates.remove(0));
			for (Pilot pilot : pilotCandidates) {
				// On a conflict the pilot trades places with a member of an earlier group. That
				// member must fit in the last group, and this pilot must fit in the member's group
				// once the member has left. If no such pair exists, the pilot joins the last group
				// despite the conflict, which the report then shows, and an error is shown once per
				// generation.
				if (lastGroup.addPilot(pilot) == false) {
					DrawGroup altGroup = null;
					Pilot altPilot = null;
					// The break leaves only the inner loop, so the pair chosen comes from the last
					// group in the list that has a fitting member, taking that group's first
					// fitting member.
					for (DrawGroup group : groups) {
						for (Pilot swapPilot : group.pilotList) {
							if (group.canAddPilot(pilot, swapPilot) == false)
								continue;
							if (lastGroup.canAddPilot(swapPilot) == false)
								continue;
							altGroup = group;
							altPilot = swapPilot;
							break;
						}
					}
					if (altGroup == null || altPilot == null) {
						if (!conflictReported)
							JOptionPane
									.showMessageDialog(
											GroupsPane.this,
											String.format(
													"Failed to resolve team/frequency conflict for pilot \"%s\". \n"
															+ "Remove team or frequency conflicts, or increase number of groups.",
													pilot.competitor.getFullName()),
											"Team/frequency conflicts cannot be resolved",
											JOptionPane.ERROR_MESSAGE);
						conflictReported = true;
						pilot.addedToGroup(lastGroup);
						lastGroup.pilotList.add(pilot);
						continue;
					}
					// The member leaves its group's list before its meetings are uncounted against
					// the rest; then each pilot joins the other group through addPilot, which the
					// two checks above showed will accept them.
					altGroup.pilotList.remove(altPilot);
					altPilot.removedFromGroup(altGroup);
					lastGroup.addPilot(altPilot);
					altGroup.addPilot(pilot);
				}
			}
			// The last group goes at the end of the list; DrawMatrix.generateRound shuffles the
			// group order afterwards.
			groups.add(lastGroup);
		}

		/**
		 * Seeds the group with the candidate that has the lowest meeting minimum
		 * (Pilot.compareTo), then fills the remaining seats one at a time, preferring candidates
		 * whose fewest meetings with the current members is lowest. Shuffling before each stable
		 * sort breaks ties at random, so repeated draws differ.
		 */
		private DrawGroup generateGroup(List<Pilot> candidates, int groupSize) {
			DrawGroup group = new DrawGroup();
			// group is read through the closure each time the comparator runs, so the sort order
			// reflects the members added so far.
			Comparator<Pilot> comparator = new Comparator<Pilot>() {
				public int compare(Pilot pilot1, Pilot pilot2) {
					int count1 = pilot1
							.getMinDuelCountWithSelectedPilots(group.pilotList);
					int count2 = pilot2
							.getMinDuelCountWithSelectedPilots(group.pilotList);

					if (count1 < count2)
						return -1;
					if (count1 > count2)
						return 1;
					return 0;
				}
			};

			Collections.shuffle(candidates);
			Collections.sort(candidates);

			// The seed skips addedToGroup because there is no other member yet to count against.
			group.pilotList.add(candidates.remove(0));
			for (int count = 1; count < groupSize; count++) {
				Collections.shuffle(candidates);
				Collections.sort(candidates, comparator);
				Pilot addedPilot = null;
				// Candidates are tried in sorted order until one passes the clash checks; if none
				// does, addedPilot stays null, nothing is removed and the group ends smaller,
				// leaving more pilots for the last group.
				for (Pilot pilot : candidates) {
					if (group.addPilot(pilot) == true) {
						addedPilot = pilot;
						break;
					}
				}
				candidates.remove(addedPilot);
			}

			return group;
		}

		/**
		 * Uncounts every group's meetings while keeping the membership lists, so the round can be
		 * added back later.
		 */
		private void removeFromMatrix() {
			for (DrawGroup group : groups) {
				group.removeFromMatrix();
			}
		}

		/**
		 * Rebuilds each group's list one pilot at a time, so each pilot is counted only against
		 * the members already re-added and every pair is counted once. It pairs with
		 * removeFromMatrix, which leaves the lists intact.
		 */
		private void addToMatrix() {
			for (DrawGroup group : groups) {
				List<Pilot> pilots = group.pilotList;
				group.pilotList = new ArrayList<GroupsPane.Pilot>();
				for (Pilot pilot : pilots) {
					pilot.addedToGroup(group);
					group.pilotList.add(pilot);
				}
			}
		}
	}

	/**
	 * Holds the rounds currently counted in the pilots' meeting totals; addRound and removeRound
	 * keep that list and the counts in step.
	 */
	private class DrawMatrix {
		private List<Pilot> allPilots = new ArrayList<Pilot>();
		private List<DrawRound> rounds = new ArrayList<DrawRound>();
		private int nRounds;
		private int nGroups;

		private DrawMatrix(Competition competition, int nRounds, int nGroups) {
			for (Competitor competitor : competition.getCompetitorList())
				allPilots.add(new Pilot(competitor));
			this.nRounds = nRounds;
			this.nGroups = nGroups;

			// Seeded only after every Pilot exists, so each one gets a zero entry for every other
			// pilot.
			for (Pilot pilot : allPilots)
				pilot.initializeDuels(allPilots);
		}

		/**
		 * Lower is better. Each duels entry adds its distance from the midpoint of the global
		 * fewest and most meetings, raised to the fourth power, plus 1000 if it is zero; every
		 * pair has an entry on both sides, so these terms apply twice. Example: fewest 1, most 3,
		 * midpoint 2; a pair that met once adds 1 per side, a pair that met twice adds 0.
		 */
		private double calculateTotalScore() {
			int min = 100000;
			int max = 0;

			// Calculate max and min duels
			for (Pilot pilot : allPilots) {
				int min1 = pilot.getMinDuelsValue();
				int max1 = pilot.getMaxDuelsValue();
				if (min1 < min)
					min = min1;
				if (max1 > max)
					max = max1;
			}

			double median = 0.5 * (max + min);
			double totalScore = 0.0;

			// Cost for uneven distribution of duels and having no duels with the
			// other pilot
			for (Pilot pilot : allPilots) {
				for (Integer numDuels : pilot.duels.values()) {
					double score = Math.pow(numDuels - median, 4);
					totalScore += score;
					if (numDuels == 0)
						totalScore += 1000.0;
				}
			}

			// Cost for conflicts within groups
			for (DrawRound round : rounds) {
				for (DrawGroup group : round.groups) {
					for (Pilot pilot1 : group.pilotList) {
						// Each conflicting pair in the group is seen in both orders, adding
						// 2,000,000 per shared frequency or team.
						for (Pilot pilot2 : group.pilotList) {
							if (pilot2 == pilot1)
								continue;
							String freq1 = pilot1.getFrequency();
							String freq2 = pilot2.getFrequency();
							String team1 = pilot1.getTeam();
							String team2 = pilot2.getTeam();

							if (freq1 != null && !freq1.equals("")
									&& !freq1.startsWith("2.4")
									&& !freq1.startsWith("2,4")
									&& freq1.equals(freq2)) {
								totalScore += 1000000;
							}
							if (team1 != null && !team1.equals("")
									&& team1.equals(team2)) {
								totalScore += 1000000;
							}
						}
					}
				}
			}
			return totalScore;
		}

		/**
		 * Works on a copy because generateGroups removes pilots from the candidate list. When it
		 * returns, the new round's meetings are already counted in the pilots, so a caller can
		 * score right away and then call removeRound. Shuffling the groups randomizes which group
		 * number gets the group that was filled last.
		 */
		private DrawRound generateRound(List<Integer> groupSize) {
			DrawRound round = new DrawRound();
			ArrayList<Pilot> pilots = new ArrayList<Pilot>(allPilots);
			round.generateGroups(groupSize, pilots);
			Collections.shuffle(round.groups);
			return round;
		}

		private void addRound(DrawRound aRound) {
			aRound.addToMatrix();
			rounds.add(aRound);
		}

		private void removeRound(DrawRound aRound) {
			aRound.removeFromMatrix();
			rounds.remove(aRound);
		}

		private void generateMatrix(boolean optimize, int numOptLoops,
				boolean startFromCurrent) {
			// Example: numOptLoops 4000 with 5 rounds gives 20000 loops and a convergence limit of
			// max(5000, 10000) = 10000; the stop message then reports 10000 / 5 = 2000 trials.
			final int MAX_TRIALS = 5;
			final int MAX_OPTIMIZATION_LOOPS = numOptLoops * nRounds;
			int CONVERGENCE_TRIALS = 1000 * nRounds;
			if (CONVERGENCE_TRIALS < MAX_OPTIMIZATION_LOOPS / 2)
				CONVERGENCE_TRIALS = MAX_OPTIMIZATION_LOOPS / 2;

			// Holds one size per group; the sizes sum to the number of pilots.
			ArrayList<Integer> groupSize = new ArrayList<Integer>(nGroups);
			int nPilots = allPilots.size();
			// Sizes come from integer division of the pilots still unassigned, so larger groups
			// land at the end. Example: 10 pilots in 3 groups gives 10/3=3, 7/2=3, 4/1=4.
			for (int i = nGroups; i > 0; i--) {
				int size = nPilots / i;
				groupSize.add(size);
				nPilots -= size;
			}

			// Starting from the current matrix rebuilds each round from the stored group numbers
			// 1..nGroups and counts it. Otherwise each round is the best of MAX_TRIALS random
			// draws, made while the rounds chosen before it are already counted.
			if (optimize && startFromCurrent) {
				for (int roundIndex = 0; roundIndex < nRounds; roundIndex++) {
					DrawRound aRound = new DrawRound();
					for (int groupNum = 1; groupNum <= nGroups; groupNum++) {
						DrawGroup group = new DrawGroup();
						for (Pilot pilot : allPilots) {
							if (pilot.competitor.getGroupNum(roundIndex) == groupNum)
								group.pilotList.add(pilot);
						}
						aRound.groups.add(group);
					}
					addRound(aRound);
				}
			} else {
				// Add base rounds
				for (int roundIndex = 0; roundIndex < nRounds; roundIndex++) {
					HashMap<Double, DrawRound> trialRounds = new HashMap<Double, DrawRound>();
					for (int trial = 1; trial <= MAX_TRIALS; trial++) {
						DrawRound aRound = generateRound(groupSize);
						double score = calculateTotalScore();
						// Scores are map keys, so a trial that scores exactly the same as an
						// earlier one replaces it.
						trialRounds.put(score, aRound);
						removeRound(aRound);
					}
					Double minScore = Collections.min(trialRounds.keySet());
					DrawRound bestRound = trialRounds.get(minScore);
					addRound(bestRound);
				}
			}

			{
				double initScore = calculateTotalScore();
				System.out.println("\nInitial matrix score " + initScore);

				if (optimize) {
					int counter = 0;
					for (int iter = 0; iter < MAX_OPTIMIZATION_LOOPS; iter++) {
						HashMap<Double, DrawRound> trialRounds = new HashMap<Double, DrawRound>();
						// Each loop takes the round at the head of the list, and addRound appends
						// the winner at the end, so the rounds are revisited in turn. The current
						// round is scored in place and kept unless a trial scores the same or
						// lower.
						DrawRound aRound = rounds.get(0);
						initScore = calculateTotalScore();
						trialRounds.put(initScore, aRound);
						removeRound(aRound);
						for (int trial = 1; trial <= MAX_TRIALS; trial++) {
							aRound = generateRound(groupSize);
							double score = calculateTotalScore();
							trialRounds.put(score, aRound);
							removeRound(aRound);
						}
						Double minScore = Collections.min(trialRounds.keySet());
						DrawRound bestRound = trialRounds.get(minScore);
						addRound(bestRound);
						// Only a strictly lower best score resets the stall counter.
						if (minScore < initScore) {
							System.out.println("Improved from " + initScore
									+ " to " + minScore);
							counter = 0;
						} else {
							counter++;
							// Once the stall counter passes the limit the user is told, and the
							// matrix reached so far is kept.
							if (counter > CONVERGENCE_TRIALS) {
								JOptionPane
										.showMessageDialog(
												GroupsPane.this,
												String.format(
														"No matrix score improvement in the last %d trials. Optimization terminated.\n"
																+ "Re-start optimization from a random matrix if desired.",
														CONVERGENCE_TRIALS
																/ nRounds),
												"Optimization terminated",
												JOptionPane.INFORMATION_MESSAGE);
								System.out.println("Converged, stopping...");
								break;
							}
						}
					}
					double finalScore = calculateTotalScore();
					System.out.println("Final matrix score " + finalScore);
				}
			}

			// Round indices follow the list order after any rotation above, and groups are
			// numbered from 1 upward in their shuffled order.
			int roundIndex = 0;
			for (DrawRound round : rounds) {
				int groupNum = 1;
				for (DrawGroup group : round.groups) {
					for (Pilot pilot : group.pilotList)
						pilot.competitor.setGroupNum(roundIndex, groupNum);
					groupNum++;
				}
				roundIndex++;
			}
		}
	}
}
