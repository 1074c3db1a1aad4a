/*
 * Drives the editor one behaviour per test, through EditorTest's helpers, on a fresh window and
 * empty competition. A test builds its state by typing cells, changing settings and clicking
 * buttons and menus, then checks both the Competition model and the text the panes show. Tabs are
 * indexed 0 registration, 1 groups, 2 round scores, 3 total scores, 4 start list. Registration
 * columns: 1 first name, 2 last name, 3 class, 4 frequency, 6 team, 9 club. For the one-flight
 * tasks scored here, round scores column 1 is the flight time, 3 the round score, 4 the penalty.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The jobs of the main window and its five panes, used as a user uses them.
 */
public class MeldeDexTest extends EditorTest {

	// ///////////////////////////////////////////////////////////////////////// 1. start

	@Test
	public void startShowsTheFivePanesAndTheFileMenu() {
		// The tab titles must match in number and order; the File menu need only contain the
		// listed items, as containsAll allows more.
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
		// Three rounds with tasks 0, 2 and 4, one discard, last names first, and flight times not
		// in seconds.
		settings(new int[] { 0, 2, 4 }, 1, true, false);
		eightPilotsInTwoGroups();
		type(registration, 0, 6, "Oaks");
		showTab(2);
		// With last names first the row is found as "Alder, Anna"; "4:10" is 4 × 60 + 10 = 250
		// seconds, the only time in her group, which earns 1000.
		type(roundScores, scoreRow("Alder, Anna", false), 1, "4:10");
		final File file = new File(folder.getRoot(), "cup");
		// The answer returns the chosen file "cup"; the Open answer below names "cup.f3k", so Save
		// As is expected to add that extension.
		menu("Save As...", new Ui.Answer() {
			public Object answer(JComponent c) {
				return file;
			}
		});
		assertFalse(competition.isChangesMade());

		// Nothing has changed since the save; New leaves no pilots and a single round.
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
		// The stored name follows the last-name-first setting saved with the file.
		assertEquals("Alder, Anna", competition.getCompetitor(0).getFullName());
		assertEquals("Oaks", competition.getCompetitor(0).getTeamName());
		assertEquals(2, competition.getCompetitor(7).getGroupNum(2));
		// Task times are indexed by round and flight; the 250 seconds and the score of 1000 come
		// back from the file unchanged.
		assertEquals(250, competition.getCompetitor(0).getTaskTime(0, 0));
		assertEquals(1000, competition.getCompetitor(0).getRoundScore(0));
	}

	@Test
	public void unsavedChangesAreOfferedBeforeNew() {
		addPilots("Anna Alder");
		// Cancelling the unsaved-changes question keeps the pilot; answering No on the next try
		// discards the change and starts an empty competition.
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
		// The pilot is added before the settings, so the new rounds and tasks must reach existing
		// rows in every pane; column 4 of the groups and totals tables is round 3, titled with the
		// round number, a line break and a task label.
		addPilots("Anna Alder");
		settings(new int[] { 0, 2, 4 }, 1, true, true);
		assertEquals(3, competition.getNumberOfRounds());
		assertEquals("Alder, Anna", cell(groups, 0, 1));
		assertEquals("3\nAUp", groups.table.getColumnName(4));
		assertEquals("3\nAUp", totals.table.getColumnName(4));
		// Row 6 of the start list holds round 2's header with its task's description.
		assertEquals("_ Round 2 - " + Task.taskPool.get(2).getDescription(), cell(startList, 6, 0));
		showTab(2);
		Ui.run(new Runnable() {
			public void run() {
				// The spinner picks the round shown, counting from 1; round 2's task has a second
				// flight column with a 4:00 limit.
				Ui.find(roundScores, JSpinner.class).setValue(2);
			}
		});
		assertEquals("T-2\nMax 4:00", roundScores.table.getColumnName(2));
		// With times in seconds, "200" is kept and shown as typed.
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
		// Column 3 stores into the pilot's CLASS property.
		assertEquals("Open", competition.getCompetitor(1).getProperty(Competitor.CLASS));

		// Typing a registered pilot's full name into the first-name cell of the blank row adds
		// nobody and shows the duplicate message.
		type(registration, 2, 1, "Ben Birch");
		assertEquals(2, competition.getCompetitorCount());
		assertEquals("Competitor \"Ben Birch\" is already included in the list.", Ui.messages.get(0));
	}

	@Test
	public void deleteRemovesPilotsFromTheNameColumnsAndBlanksOtherCells() {
		addPilots("Anna Alder", "Ben Birch", "Cora Cedar");
		type(registration, 1, 9, "Oak Club");
		// Deleting with only Ben's club cell selected blanks that cell and keeps the pilot.
		selectRows(registration, 1, 1, 9, 9);
		key(registration, "DELETE_ROWS", Ui.OK);
		assertEquals("", competition.getCompetitor(1).getProperty(Competitor.CLUB));
		// Ctrl-clicked cells: the one between them is kept.
		for (int row = 0; row < 3; row++) {
			type(registration, row, 9, "Oak Club");
		}
		Ui.run(new Runnable() {
			public void run() {
				registration.table.changeSelection(0, 9, false, false);
				// The toggle flag adds row 2 to the selection without the rows between, as a
				// Ctrl-click does.
				registration.table.changeSelection(2, 9, true, false);
			}
		});
		key(registration, "DELETE_ROWS", Ui.OK);
		assertEquals("", competition.getCompetitor(2).getProperty(Competitor.CLUB));
		assertEquals("Oak Club", competition.getCompetitor(1).getProperty(Competitor.CLUB));

		// Selecting the name cells of rows 0 and 1 deletes those pilots after a message, answered
		// OK, that lists them numbered; Cora moves up to row 0.
		selectRows(registration, 0, 1, 1, 1);
		key(registration, "DELETE_ROWS", Ui.OK);
		assertEquals(1, competition.getCompetitorCount());
		assertEquals("Cedar", cell(registration, 0, 2));
		assertTrue(Ui.messages.get(0).contains("1. Anna Alder"));
	}

	@Test
	public void sortOrdersThePilotsBothWays() {
		// Ascending by first name gives Anna, Ben, Cora; by last name Alder, Birch, Cedar. The
		// descending entry sits in a submenu, reached by the " > " path, and puts Cedar first and
		// Alder last.
		addPilots("Cora Cedar", "Anna Birch", "Ben Alder");
		popup(registration, 0, "by First Name", Ui.OK);
		assertEquals("Anna", cell(registration, 0, 1));
		assertEquals("Cora", cell(registration, 2, 1));
		popup(registration, 0, "by Last Name", Ui.OK);
		assertEquals("Alder", cell(registration, 0, 2));
		popup(registration, 0, "in decreasing order (Z...A, 9...0) > by Last Name", Ui.OK);
		assertEquals("Cedar", cell(registration, 0, 2));
		assertEquals("Alder", cell(registration, 2, 2));
	}

	// ///////////////////////////////////////////////////////////////////////// 5. clipboard

	@Test
	public void cellsCopyOutAndPasteIn() throws Exception {
		addPilots("Anna Alder", "Ben Birch");
		selectRows(registration, 0, 1, 1, 2);
		// A copied block has tab-separated cells and a newline after every row, the last one
		// included.
		ctrl(registration, KeyEvent.VK_C);
		assertEquals("Anna\tAlder\nBen\tBirch\n", clipboard());

		// Pasted at row 2, column 1, the three-column text fills first name, last name and class
		// of two new pilots, in rows 2 and 3.
		setClipboard("Cora\tCedar\tJunior\nDan\tDogwood\tOpen\n");
		selectRows(registration, 2, 2, 1, 1);
		ctrl(registration, KeyEvent.VK_V);
		assertEquals(4, competition.getCompetitorCount());
		assertEquals("Dan Dogwood", competition.getCompetitor(3).getFullName());
		assertEquals("Junior", competition.getCompetitor(2).getProperty(Competitor.CLASS));

		// Times pasted into the round scores are read as typed ones; header rows are skipped.
		showTab(2);
		// "3:20" is 3 × 60 + 20 = 200 seconds for Anna; "95" goes to the next pilot row, Ben's.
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
		// Pasting into the totals changes nothing, but copying still gives the rank and name.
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

	// ///////////////////////////////////////////////////////////////////////// 7. groups

	/** Types the number of groups and clicks Generate, answering the dialogs with OK. */
	void generate(String numGroups) {
		// The group count is typed through Ui.run, and the Generate click is answered with Ui.OK.
		final JTextField txtNumGroups = Ui.find(groups, JTextField.class);
		Ui.run(new Runnable() {
			public void run() {
				txtNumGroups.setText(numGroups);
			}
		});
		click(button(groups, "Generate"), Ui.OK);
	}

	@Test
	public void generatedGroupsKeepFrequenciesAndTeamsApart() {
		// Three rounds of task 0 without discards; Anna and Ben share frequency 35, and Cora and
		// Dan are both in team Oaks.
		settings(new int[] { 0, 0, 0 }, 0, false, false);
		eightPilotsInTwoGroups();
		type(registration, 0, 4, "35");
		type(registration, 1, 4, "35");
		type(registration, 2, 6, "Oaks");
		type(registration, 3, 6, "Oaks");
		showTab(1);
		// The team protection option is switched on by its button before generating.
		click(button(groups, "Enforce team protection when generating groups"), Ui.OK);
		assertTrue(competition.isUseTeamProtection());
		generate("2");
		// Each round must have two groups of four, with the frequency pair and the team pair in
		// different groups.
		for (int round = 0; round < 3; round++) {
			assertEquals(2, competition.getGroupCount(round));
			assertEquals(4, new CompetitorGroup(competition, 1, round, false).getCompetitorCount());
			assertTrue(competition.getCompetitor(0).getGroupNum(round) != competition.getCompetitor(1).getGroupNum(round));
			assertTrue(competition.getCompetitor(2).getGroupNum(round) != competition.getCompetitor(3).getGroupNum(round));
		}
		// The groups reach the other panes, and the report opens.
		assertEquals(String.valueOf(competition.getCompetitor(7).getGroupNum(2)), cell(groups, 7, 4));
		assertTrue(Ui.find(report(), javax.swing.JTextArea.class).getText().startsWith("Statistics"));
		showTab(4);
		assertEquals("_______ Group 2 _______", cell(startList, 3, 1));
	}

	@Test
	public void groupCountIsChecked() {
		// Three of the four pilots share frequency 35, so at least three groups are needed: "0" is
		// refused, "5" exceeds the four pilots, "2" is below the minimum and "3" is accepted.
		addPilots("Anna Alder", "Ben Birch", "Cora Cedar", "Dan Dogwood");
		for (int row = 0; row < 3; row++) {
			type(registration, row, 4, "35");
		}
		showTab(1);
		generate("0");
		assertTrue(Ui.messages.get(0).startsWith("Invalid entry for the number of groups: \"0\""));
		generate("5");
		assertEquals("Number of groups cannot be above the number of pilots! (5 > 4)", Ui.messages.get(0));
		generate("2");
		assertTrue(Ui.messages.get(0).contains("Minimum number of groups is 3"));
		generate("3");
		assertEquals(3, competition.getGroupCount(0));
		// A single group is accepted and leaves 1 as the competition's largest group count.
		generate("1");
		assertEquals(1, competition.getMaxGroupCount());
		// Three teammates need three groups too, though two of them share a frequency.
		showTab(0);
		// Only Cora's frequency changes, to 40.
		type(registration, 2, 4, "40");
		for (int row = 0; row < 3; row++) {
			type(registration, row, 6, "Oaks");
		}
		showTab(1);
		click(button(groups, "Enforce team protection when generating groups"), Ui.OK);
		generate("2");
		assertTrue(Ui.messages.get(0).contains("Minimum number of groups is 3"));
	}

	@Test
	public void aConflictNoSwapResolvesIsReportedOnceADraw() {
		settings(new int[] { 0, 0, 0 }, 0, false, false);
		addPilots("Anna Alder", "Ben Birch", "Cora Cedar");
		// Anna shares a team with Ben and a frequency with Cora. Ben flies alone in the current
		// groups, so, having met nobody, he is drawn alone first, and Anna and Cora are left for
		// the last group.
		type(registration, 0, 4, "35");
		type(registration, 2, 4, "35");
		type(registration, 0, 6, "Oaks");
		type(registration, 1, 6, "Oaks");
		showTab(1);
		click(button(groups, "Enforce team protection when generating groups"), Ui.OK);
		// Ben is put in group 2 of each round by typing in the groups table, whose round columns
		// start at 2.
		for (int round = 0; round < 3; round++) {
			type(groups, 1, round + 2, "2");
		}
		// One optimisation trial a round: three passes of five draws each.
		click(button(groups, "Generate"), typeInDialog("1"));
		// The one message lets the click return before the draw has ended.
		while (editor.getCursor().getType() == java.awt.Cursor.WAIT_CURSOR) {
			java.util.concurrent.locks.LockSupport.parkNanos(30000000);
		}
		// Messages are counted over the whole draw, so a message for each round or each pass would
		// fail the check.
		int reported = 0;
		for (String message : Ui.messages) {
			if (message.startsWith("Failed to resolve")) reported++;
		}
		assertEquals(1, reported);
	}

	@Test
	public void groupsCanBeNamedByLettersAndEditedByHand() {
		eightPilotsInTwoGroups();
		showTab(1);
		// With letters on, group 2 shows as B, and a lower-case "c" sets group 3 and updates the
		// number-of-groups field to 3.
		click(button(groups, "Use letters for group names (A,B,C,...)"), Ui.OK);
		assertEquals("B", cell(groups, 4, 2));
		type(groups, 0, 2, "c");
		assertEquals(3, competition.getCompetitor(0).getGroupNum(0));
		assertEquals("3", Ui.find(groups, JTextField.class).getText());
		// "Z" is refused in letter mode; after switching back to numbers, "21" is refused and "2"
		// is stored.
		type(groups, 0, 2, "Z");
		assertTrue(Ui.messages.get(0).startsWith("Invalid entry for group name: \"Z\""));
		click(button(groups, "Use letters for group names (A,B,C,...)"), Ui.OK);
		type(groups, 0, 2, "21");
		assertTrue(Ui.messages.get(0).startsWith("Invalid entry for group number: \"21\""));
		type(groups, 0, 2, "2");
		assertEquals(2, competition.getCompetitor(0).getGroupNum(0));
	}

	// ///////////////////////////////////////////////////////////////////////// 8. report

	@Test
	public void reportCountsInteractionsAndWarnsOfConflicts() {
		eightPilotsInTwoGroups();
		// Anna and Ben share frequency 35 and group 1, so showing the report first raises the
		// conflict message.
		type(registration, 0, 4, "35");
		type(registration, 1, 4, "35");
		showTab(1);
		click(button(groups, "Show report"), Ui.OK);
		assertEquals("Frequency conflict in round 1, group 1, pilots \"Anna Alder\" and \"Ben Birch\", frequency 35.\n",
				Ui.messages.get(0));
		javax.swing.JDialog report = report();
		javax.swing.JTextArea text = Ui.find(report, javax.swing.JTextArea.class);
		// 12 pairs share a group in the one round, 16 never meet; the busiest pairs come first.
		assertTrue(text.getText(), text.getText().contains(" 1 pilot-pilot interactions"));
		// Eight pilots make 28 pairs; each group of four holds 6, so 12 pairs meet once and 28 −
		// 12 = 16 never meet.
		assertTrue(text.getText().contains("12  cases"));
		assertTrue(text.getText().contains("16  cases"));
		// The part from "# interactions" on lists pairs by count, so Anna's pair with Ben, who
		// share a group, precedes her pair with Eva, who don't.
		String byCount = text.getText().substring(text.getText().indexOf("# interactions"));
		assertTrue(byCount, byCount.indexOf("Anna Alder - Ben Birch") < byCount.indexOf("Anna Alder - Eva Elm"));

		// The sort item is found in the report's own menu bar; after sorting by name, Ben's
		// meeting with Anna is listed as "Ben Birch - Anna Alder", below Anna's lines.
		final JMenuItem byName = menuItem(Ui.find(report, javax.swing.JMenuBar.class), "Sort by pilot name");
		click(byName, Ui.OK);
		String sorted = text.getText().substring(text.getText().indexOf("# interactions"));
		assertTrue(sorted.contains("Ben Birch - Anna Alder"));
		assertTrue(sorted.indexOf("Anna Alder - Eva Elm") < sorted.indexOf("Ben Birch - Anna Alder"));
	}

	// ///////////////////////////////////////////////////////////////////////// 9. round scores

	@Test
	public void flightTimesAreReadAsMinutesAndSecondsOrSeconds() {
		addPilots("Anna Alder");
		showTab(2);
		int row = scoreRow("Anna Alder", false);
		// Each entry gives the typed text and the stored seconds: "2:30" and "2.30" both make 150,
		// "95" stays 95, "6:00" is stored as 300, a blank stores -1, and "1:75" is refused with
		// the 59-seconds message, the time staying at -1.
		String[][] typedAndStored = { { "2:30", "150" }, { "2.30", "150" }, { "95", "95" }, { "6:00", "300" },
				{ "", "-1" }, { "1:75", "-1" } };
		for (String[] entry : typedAndStored) {
			type(roundScores, row, 1, entry[0]);
			assertEquals(entry[0], Integer.parseInt(entry[1]), competition.getCompetitor(0).getTaskTime(0, 0));
		}
		assertEquals("Invalid value: number of seconds must not exceed 59.", Ui.messages.get(0));
		type(roundScores, row, 1, "2:05");
		assertEquals("2:05", cell(roundScores, row, 1));
		type(roundScores, row, 1, "abc");
		assertEquals("Invalid entry: \"abc\"", Ui.messages.get(0));
		// "abc" is refused and leaves the 125 seconds of "2:05", 2 × 60 + 5.
		assertEquals(125, competition.getCompetitor(0).getTaskTime(0, 0));
	}

	@Test
	public void speedTaskTimesHaveHundredthsAndTheFastestWins() {
		// Task 16 with times in seconds takes hundredths: "20.15" is stored as 2015 and "25.5" as
		// 2550, shown back as "25.50"; the faster pilot scores 1000.
		settings(new int[] { 16 }, 0, false, true);
		addPilots("Anna Alder", "Ben Birch");
		showTab(2);
		type(roundScores, scoreRow("Anna Alder", false), 1, "20.15");
		type(roundScores, scoreRow("Ben Birch", false), 1, "25.5");
		assertEquals(2015, competition.getCompetitor(0).getTaskTime(0, 0));
		assertEquals(2550, competition.getCompetitor(1).getTaskTime(0, 0));
		assertEquals("25.50", cell(roundScores, scoreRow("Ben Birch", false), 1));
		assertEquals("1000", cell(roundScores, scoreRow("Anna Alder", false), 3));
		assertEquals("795", cell(roundScores, scoreRow("Ben Birch", false), 3));
	}

	@Test
	public void penaltiesAreMultiplesOfHundred() {
		addPilots("Anna Alder", "Ben Birch");
		showTab(2);
		int row = scoreRow("Anna Alder", false);
		// 150 is refused and the penalty stays 0.
		type(roundScores, row, 4, "150");
		assertEquals("Invalid value: penalty must be a multiple of 100.", Ui.messages.get(0));
		assertEquals(0, competition.getCompetitor(0).getPenalty());
		// Enter commits the penalty and goes on editing the next pilot's.
		typeAndEnter(roundScores, row, 4, "100");
		assertEquals("100", cell(roundScores, row, 4));
		assertTrue(roundScores.table.isEditing());
		assertEquals(row + 1, roundScores.table.getEditingRow());
		typeAndEnter(roundScores, row + 1, 4, "200");
		assertEquals(200, competition.getCompetitor(1).getPenalty());
		assertEquals(100, competition.getCompetitor(0).getPenalty());
		// Cells 1 to 4 of Anna's row are selected, so DELETE_SCORES clears both her time, back to
		// -1, and her penalty.
		type(roundScores, row, 1, "3:00");
		selectRows(roundScores, row, row, 1, 4);
		key(roundScores, "DELETE_SCORES", Ui.OK);
		assertEquals(0, competition.getCompetitor(0).getPenalty());
		assertEquals(-1, competition.getCompetitor(0).getTaskTime(0, 0));
	}

	@Test
	public void selectedPilotsMoveToAnotherGroup() {
		eightPilotsInTwoGroups();
		showTab(2);
		int row = scoreRow("Anna Alder", false);
		// The popup's dialog is answered "2", moving Anna to group 2; the later answer "11" is
		// refused.
		popup(roundScores, row, "Move selected pilots to another group", typeInDialog("2"));
		assertEquals(2, competition.getCompetitor(0).getGroupNum(0));
		// The table is laid out anew: Anna now follows the group 2 header.
		assertEquals(5, scoreRow("Anna Alder", false));
		assertEquals("#########   Group 2  #########", cell(roundScores, 4, 0));
		popup(roundScores, scoreRow("Anna Alder", false), "Move selected pilots to another group", typeInDialog("11"));
		assertTrue(Ui.messages.get(0).startsWith("Invalid entry for group number."));
	}

	@Test
	public void reflightScoreCountsWhenBetter() {
		eightPilotsInTwoGroups();
		showTab(2);
		// In group 1 Anna flies 60 seconds and Ben 120, so Anna's group score is 60 / 120 of 1000,
		// 500.
		type(roundScores, scoreRow("Anna Alder", false), 1, "1:00");
		type(roundScores, scoreRow("Ben Birch", false), 1, "2:00");
		popup(roundScores, scoreRow("Anna Alder", false), "Add selected pilots to the re-flight group", Ui.OK);
		popup(roundScores, scoreRow("Cora Cedar", false), "Add selected pilots to the re-flight group", Ui.OK);
		assertEquals("########  Re-flight group  ######", cell(roundScores, scoreRow("Anna Alder", true) - 1, 0));
		// Saving here lets the next typed re-flight time show that a change is recorded again.
		final File file = new File(folder.getRoot(), "cup");
		menu("Save As...", new Ui.Answer() {
			public Object answer(JComponent c) {
				return file;
			}
		});
		type(roundScores, scoreRow("Anna Alder", true), 1, "1:30");
		assertTrue(competition.isChangesMade());
		// In the re-flight group Anna's 90 seconds against Cora's 100 give 900, better than her
		// 500, so it counts.
		type(roundScores, scoreRow("Cora Cedar", true), 1, "1:40");
		assertEquals("900", cell(roundScores, scoreRow("Anna Alder", true), 3));
		assertEquals(900, competition.getCompetitor(0).getRoundScore(0));
		// Not better: the group flight counts.
		type(roundScores, scoreRow("Ben Birch", false), 1, "1:00");
		assertEquals(1000, competition.getCompetitor(0).getRoundScore(0));

		popup(roundScores, scoreRow("Anna Alder", true), "Remove selected pilots from the re-flight group", Ui.OK);
		assertFalse(competition.getCompetitor(0).isIncludedInReflightGroup(0));
		// Eight pilots, two group headers, the re-flight header and Cora, still in the re-flight
		// group.
		assertEquals(8 + 2 + 1 + 1, roundScores.table.getRowCount());
	}

	// ///////////////////////////////////////////////////////////////////////// 10. totals

	void threeRoundsFlown() {
		// One discard and three rounds of task 0. The lower time gets its share of 1000, rounded
		// down: Anna's 300, 120 and 60 seconds against Ben's 150, 180 and 180 give Anna 1000, 666
		// and 333 and Ben 500, 1000 and 1000.
		settings(new int[] { 0, 0, 0 }, 1, false, false);
		addPilots("Anna Alder", "Ben Birch");
		showTab(2);
		String[][] times = { { "5:00", "2:30" }, { "2:00", "3:00" }, { "1:00", "3:00" } };
		for (int round = 0; round < 3; round++) {
			final int value = round + 1;
			Ui.run(new Runnable() {
				public void run() {
					Ui.find(roundScores, JSpinner.class).setValue(value);
				}
			});
			type(roundScores, scoreRow("Anna Alder", false), 1, times[round][0]);
			type(roundScores, scoreRow("Ben Birch", false), 1, times[round][1]);
		}
	}

	@Test
	public void totalScoresRankWithDiscardsPenaltiesAndPercent() {
		threeRoundsFlown();
		// The spinner still shows round 3, so the penalty falls in round 3 and shows as "100/3".
		type(roundScores, scoreRow("Anna Alder", false), 4, "100");
		showTab(3);
		// Anna 1000, 666, (333) less 100 = 1566; Ben (500), 1000, 1000 = 2000.
		String[] ben = { "1", "Ben Birch", "(500)", "1000", "1000", "", "2,000", "100.0%" };
		String[] anna = { "2", "Anna Alder", "1000", "666", "(333)", "100/3", "1,566", "78.30%" };
		for (int col = 0; col < ben.length; col++) {
			assertEquals(ben[col], cell(totals, 0, col));
			assertEquals(anna[col], cell(totals, 1, col));
		}
		assertEquals("Penalty\n& Rnd", totals.table.getColumnName(5));
	}

	@Test
	public void discardsApplyOnlyToRoundsFlown() {
		// Two discards are set, but with only round 1 flown none applies.
		settings(new int[] { 0, 0, 0 }, 2, false, false);
		addPilots("Anna Alder", "Ben Birch");
		showTab(2);
		type(roundScores, scoreRow("Anna Alder", false), 1, "2:00");
		type(roundScores, scoreRow("Ben Birch", false), 1, "4:00");
		showTab(3);
		assertEquals(0, competition.getDiscardCount());
		// Anna's 120 seconds against Ben's 240 give her 500, which is also her total; she is in
		// row 1 as she ranks second.
		assertEquals("500", cell(totals, 1, 2));
		assertEquals("500", cell(totals, 1, 6));
	}

	// ///////////////////////////////////////////////////////////////////////// 11. start list

	@Test
	public void startListShowsEachRoundsGroupsSideBySide() {
		// Two rounds of task 0; in round 1 group 1 fills column 0 and group 2 column 1, their
		// pilots from row 4.
		settings(new int[] { 0, 0 }, 0, false, false);
		eightPilotsInTwoGroups();
		showTab(4);
		assertEquals("_ Round 1 - " + Task.taskPool.get(0).getDescription(), cell(startList, 1, 0));
		assertEquals("_______ Group 2 _______", cell(startList, 3, 1));
		assertEquals("Anna Alder", cell(startList, 4, 0));
		assertEquals("Hal Hazel", cell(startList, 7, 1));
		// Later rounds rotate each group's start order.
		assertEquals("_ Round 2 - " + Task.taskPool.get(0).getDescription(), cell(startList, 9, 0));
		// Round 2's pilots start three rows below its header at row 9, as round 1's do below row
		// 1, and group 1 there begins with Cora, not Anna.
		assertEquals("Cora Cedar", cell(startList, 12, 0));
		// Row 8, between the two rounds, is empty.
		assertNull(cell(startList, 8, 0));
	}
}
