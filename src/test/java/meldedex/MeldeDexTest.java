package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the main window and its five panes, used as a user uses them.
 */
public class MeldeDexTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MeldeDex editor;
	Competition competition;
	RegistrationPane registration;
	GroupsPane groups;
	RoundScoresPane roundScores;
	TotalScoresPane totals;
	StartListPane startList;

	@Before
	public void start() {
		editor = Ui.start();
		panes();
	}

	@After
	public void close() {
		Ui.run(new Runnable() {
			public void run() {
				editor.dispose();
			}
		});
	}

	void panes() {
		competition = editor.getCompetition();
		registration = Ui.find(editor.getContentPane(), RegistrationPane.class);
		groups = Ui.find(editor.getContentPane(), GroupsPane.class);
		roundScores = Ui.find(editor.getContentPane(), RoundScoresPane.class);
		totals = Ui.find(editor.getContentPane(), TotalScoresPane.class);
		startList = Ui.find(editor.getContentPane(), StartListPane.class);
	}

	// ///////////////////////////////////////////////////////////////////////// helpers

	void menu(String text, Ui.Answer answer) {
		for (final JMenuItem item : Ui.findAll(editor.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class)) {
			if (item.getText().equals(text)) {
				Ui.run(new Runnable() {
					public void run() {
						item.doClick();
					}
				}, answer);
				competition = editor.getCompetition();
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	void showTab(final int index) {
		Ui.run(new Runnable() {
			public void run() {
				Ui.find(editor.getContentPane(), JTabbedPane.class).setSelectedIndex(index);
			}
		});
	}

	void type(final AbstractMeldeDexEditorPanel pane, final int row, final int col, final String value) {
		Ui.run(new Runnable() {
			public void run() {
				pane.table.setValueAt(value, row, col);
			}
		});
	}

	Object cell(AbstractMeldeDexEditorPanel pane, int row, int col) {
		return pane.table.getValueAt(row, col);
	}

	/** Types "First Last" names into the blank rows of the registration table. */
	void addPilots(String... names) {
		for (String name : names) {
			int row = competition.getCompetitorCount();
			String[] parts = name.split(" ");
			type(registration, row, 1, parts[0]);
			type(registration, row, 2, parts[1]);
		}
	}

	/** Sets the competition settings through their dialog. */
	void settings(final int[] taskIndexes, final int discards, final boolean lastFirst, final boolean seconds) {
		menu("Competition settings...", new Ui.Answer() {
			public Object answer(JComponent c) {
				JOptionPane pane = (JOptionPane) c;
				JComponent panel = (JComponent) pane.getMessage();
				Ui.find(panel, JTextField.class).setText("Spring Cup");
				List<JSpinner> spinners = Ui.findAll(panel, JSpinner.class);
				spinners.get(0).setValue(taskIndexes.length);
				spinners.get(1).setValue(discards);
				@SuppressWarnings("rawtypes")
				List<JComboBox> choices = Ui.findAll(panel, JComboBox.class);
				for (int i = 0; i < taskIndexes.length; i++) {
					choices.get(i).setSelectedIndex(taskIndexes[i]);
				}
				List<JCheckBox> boxes = Ui.findAll(panel, JCheckBox.class);
				boxes.get(0).setSelected(lastFirst);
				boxes.get(1).setSelected(seconds);
				return JOptionPane.OK_OPTION;
			}
		});
	}

	/** The round scores row of a pilot in its group, or in the re-flight group. */
	int scoreRow(String name, boolean reflight) {
		boolean inReflight = false;
		for (int row = 0; row < roundScores.table.getRowCount(); row++) {
			String value = (String) cell(roundScores, row, 0);
			if (value.contains("Re-flight")) inReflight = true;
			if (value.equals(name) && inReflight == reflight) return row;
		}
		throw new AssertionError("no row for " + name);
	}

	void selectRows(final AbstractMeldeDexEditorPanel pane, final int firstRow, final int lastRow, final int firstCol,
			final int lastCol) {
		Ui.run(new Runnable() {
			public void run() {
				pane.table.setRowSelectionInterval(firstRow, lastRow);
				pane.table.setColumnSelectionInterval(firstCol, lastCol);
			}
		});
	}

	void key(final AbstractMeldeDexEditorPanel pane, final String actionName, Ui.Answer answer) {
		Ui.run(new Runnable() {
			public void run() {
				pane.table.getActionMap().get(actionName).actionPerformed(null);
			}
		}, answer);
	}

	void ctrl(final AbstractMeldeDexEditorPanel pane, final int keyCode) {
		Ui.run(new Runnable() {
			public void run() {
				pane.table.getActionForKeyStroke(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK))
						.actionPerformed(new ActionEvent(pane.table, 0, keyCode == KeyEvent.VK_C ? "Copy" : "Paste"));
			}
		});
	}

	String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	void setClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/** Eight pilots in two groups: A-D in group 1, E-H in group 2, in every round. */
	void eightPilotsInTwoGroups() {
		addPilots("Anna Alder", "Ben Birch", "Cora Cedar", "Dan Dogwood", "Eva Elm", "Finn Fir", "Gus Gum",
				"Hal Hazel");
		for (int i = 4; i < 8; i++) {
			for (int r = 0; r < competition.getNumberOfRounds(); r++) {
				competition.getCompetitor(i).setGroupNum(r, 2);
			}
		}
		competition.fireChangeEvent();
	}

	// ///////////////////////////////////////////////////////////////////////// 1. start

	@Test
	public void startShowsTheFivePanesAndTheFileMenu() {
		JTabbedPane tabs = Ui.find(editor.getContentPane(), JTabbedPane.class);
		String[] titles = { "Registration", "Groups", "Round scores", "Total scores", "Start list" };
		assertEquals(titles.length, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], tabs.getTitleAt(i));
		}
		List<String> items = new ArrayList<String>();
		for (JMenuItem item : Ui.findAll(editor.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class)) {
			items.add(item.getText());
		}
		assertTrue(items.toString(), items.containsAll(java.util.Arrays.asList("New", "Open...", "Save",
				"Save As...", "Competition settings...", "Exit")));
	}

	// ///////////////////////////////////////////////////////////////////////// 2. file

	@Test
	public void savedCompetitionOpensWithPilotsGroupsTimesAndSettings() throws Exception {
		settings(new int[] { 0, 2, 4 }, 1, true, false);
		eightPilotsInTwoGroups();
		competition.getCompetitor(0).setProperty(Competitor.TEAM, "Oaks");
		showTab(2);
		type(roundScores, scoreRow("Alder, Anna", false), 1, "4:10");
		final File file = new File(folder.getRoot(), "cup");
		menu("Save As...", new Ui.Answer() {
			public Object answer(JComponent c) {
				return file;
			}
		});
		assertFalse(competition.isChangesMade());

		menu("New", Ui.OK);
		assertEquals(0, competition.getCompetitorCount());
		assertEquals(1, competition.getNumberOfRounds());

		menu("Open...", new Ui.Answer() {
			public Object answer(JComponent c) {
				return new File(folder.getRoot(), "cup.f3k");
			}
		});
		assertEquals(8, competition.getCompetitorCount());
		assertEquals("Spring Cup", competition.getCompetitionName());
		assertEquals(3, competition.getNumberOfRounds());
		assertEquals(Task.taskPool.get(4).getName(), competition.getRoundTask(2).getName());
		assertEquals(1, competition.getDiscardSetting());
		assertEquals("Alder, Anna", competition.getCompetitor(0).getFullName());
		assertEquals("Oaks", competition.getCompetitor(0).getTeamName());
		assertEquals(2, competition.getCompetitor(7).getGroupNum(2));
		assertEquals(250, competition.getCompetitor(0).getTaskTime(0, 0));
		assertEquals(1000, competition.getCompetitor(0).getRoundScore(0));
	}

	@Test
	public void unsavedChangesAreOfferedBeforeNew() {
		addPilots("Anna Alder");
		menu("New", new Ui.Answer() {
			public Object answer(JComponent c) {
				return JOptionPane.CANCEL_OPTION;
			}
		});
		assertEquals(1, competition.getCompetitorCount());
		assertTrue(Ui.messages.get(0).contains("unsaved changes"));
		menu("New", new Ui.Answer() {
			public Object answer(JComponent c) {
				return JOptionPane.NO_OPTION;
			}
		});
		assertEquals(0, competition.getCompetitorCount());
		assertEquals(null, cell(registration, 0, 1));
	}

	// ///////////////////////////////////////////////////////////////////////// 3. settings

	@Test
	public void settingsReachEveryPane() {
		addPilots("Anna Alder");
		settings(new int[] { 0, 2, 4 }, 1, true, true);
		assertEquals(3, competition.getNumberOfRounds());
		assertEquals("Alder, Anna", cell(groups, 0, 1));
		assertEquals("3\nAUp", groups.table.getColumnName(4));
		assertEquals("3\nAUp", totals.table.getColumnName(4));
		assertEquals("_ Round 2 - " + Task.taskPool.get(2).getDescription(), cell(startList, 6, 0));
		showTab(2);
		Ui.run(new Runnable() {
			public void run() {
				Ui.find(roundScores, JSpinner.class).setValue(2);
			}
		});
		assertEquals("T-2\nMax 4:00", roundScores.table.getColumnName(2));
		type(roundScores, scoreRow("Alder, Anna", false), 1, "200");
		assertEquals("200", cell(roundScores, scoreRow("Alder, Anna", false), 1));
		assertTrue(competition.isUseSecondsForFlightTimes());
		assertEquals(1, competition.getDiscardSetting());
	}

	// ///////////////////////////////////////////////////////////////////////// 4. registration

	@Test
	public void typedNamesAddPilotsAndADuplicateIsRefused() {
		addPilots("Anna Alder", "Ben Birch");
		assertEquals(2, competition.getCompetitorCount());
		assertEquals("Birch", cell(registration, 1, 2));
		type(registration, 1, 3, "Open");
		assertEquals("Open", competition.getCompetitor(1).getProperty(Competitor.CLASS));

		type(registration, 2, 1, "Ben Birch");
		assertEquals(2, competition.getCompetitorCount());
		assertEquals("Competitor \"Ben Birch\" is already included in the list.", Ui.messages.get(0));
	}

	@Test
	public void deleteRemovesPilotsFromTheNameColumnsAndBlanksOtherCells() {
		addPilots("Anna Alder", "Ben Birch", "Cora Cedar");
		type(registration, 1, 9, "Oak Club");
		selectRows(registration, 1, 1, 9, 9);
		key(registration, "DELETE_ROWS", Ui.OK);
		assertEquals("", competition.getCompetitor(1).getProperty(Competitor.CLUB));

		selectRows(registration, 0, 1, 1, 1);
		key(registration, "DELETE_ROWS", Ui.OK);
		assertEquals(1, competition.getCompetitorCount());
		assertEquals("Cedar", cell(registration, 0, 2));
		assertTrue(Ui.messages.get(0).contains("1. Anna Alder"));
	}

	@Test
	public void sortOrdersThePilotsBothWays() {
		addPilots("Cora Cedar", "Anna Birch", "Ben Alder");
		editor.sortPilotList("First Name");
		assertEquals("Anna", cell(registration, 0, 1));
		assertEquals("Cora", cell(registration, 2, 1));
		editor.sortPilotListReverse("Last Name");
		assertEquals("Cedar", cell(registration, 0, 2));
		assertEquals("Alder", cell(registration, 2, 2));
	}

	// ///////////////////////////////////////////////////////////////////////// 5. clipboard

	@Test
	public void cellsCopyOutAndPasteIn() throws Exception {
		addPilots("Anna Alder", "Ben Birch");
		selectRows(registration, 0, 1, 1, 2);
		ctrl(registration, KeyEvent.VK_C);
		assertEquals("Anna\tAlder\nBen\tBirch\n", clipboard());

		setClipboard("Cora\tCedar\tJunior\nDan\tDogwood\tOpen\n");
		selectRows(registration, 2, 2, 1, 1);
		ctrl(registration, KeyEvent.VK_V);
		assertEquals(4, competition.getCompetitorCount());
		assertEquals("Dan Dogwood", competition.getCompetitor(3).getFullName());
		assertEquals("Junior", competition.getCompetitor(2).getProperty(Competitor.CLASS));

		// Times pasted into the round scores are read as typed ones; header rows are skipped.
		showTab(2);
		setClipboard("3:20\n95\n");
		int row = scoreRow("Anna Alder", false);
		selectRows(roundScores, row, row, 1, 1);
		ctrl(roundScores, KeyEvent.VK_V);
		assertEquals(200, competition.getCompetitor(0).getTaskTime(0, 0));
		assertEquals(95, competition.getCompetitor(1).getTaskTime(0, 0));
	}

	@Test
	public void totalScoresAndStartListOnlyCopy() throws Exception {
		addPilots("Anna Alder");
		showTab(3);
		setClipboard("X");
		selectRows(totals, 0, 0, 0, 1);
		ctrl(totals, KeyEvent.VK_V);
		ctrl(totals, KeyEvent.VK_C);
		assertEquals("1\tAnna Alder\n", clipboard());

		showTab(4);
		selectRows(startList, 1, 3, 0, 0);
		ctrl(startList, KeyEvent.VK_V);
		ctrl(startList, KeyEvent.VK_C);
		assertTrue(clipboard(), clipboard().endsWith("_______ Group 1 _______\n"));
		assertEquals("Anna Alder", competition.getCompetitor(0).getFullName());
	}
}
