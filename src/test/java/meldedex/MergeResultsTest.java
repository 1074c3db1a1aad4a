/*
 * Scores one contest, merges it into a new tour/series results table that keeps the best 2 scores,
 * checks ranks and scores, and saves the table as CSV and xlsx. It then scores a second contest
 * and merges it into the saved CSV, keeping the best 1. merge starts the menu item with Ui.later
 * because the results dialog stays open, then waits for that dialog by its title. The editor,
 * competition, temporary folder and tab helpers all come from EditorTest.
 */
package meldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;

import org.junit.Test;

import com.opencsv.CSVReader;

/**
 * Merging competitions into a tour/series results file from the File menu.
 */
public class MergeResultsTest extends EditorTest {

	/** Opens the merged results dialog from the File menu, asking for the best N scores. */
	JDialog merge(final String itemText, final File existing, String numBest) throws Exception {
		// The item is looked up by its text in the popup of the first menu on the editor's menu
		// bar.
		final JMenuItem item = menuItem(editor.getJMenuBar().getMenu(0).getPopupMenu(), itemText);
		final Ui.Answer askN = typeInDialog(numBest);
		Ui.later(new Runnable() {
			public void run() {
				item.doClick();
			}
		}, new Ui.Answer() {
			public Object answer(JComponent c) {
				// A file chooser gets the existing results file, and every other dialog, such as
				// the prompt for the number of best scores, goes to the answer built by
				// typeInDialog.
				return c instanceof javax.swing.JFileChooser ? existing : askN.answer(c);
			}
		});
		// Ui.dialog polls every 30 ms, up to 300 times, for a showing dialog whose title contains
		// this text, and fails the test if none appears.
		return Ui.dialog("Merged tour/series results");
	}

	void save(JDialog dialog, final File file) {
		click(button(dialog, "Save..."), new Ui.Answer() {
			public Object answer(JComponent c) {
				return file;
			}
		});
	}

	/**
	 * Each cell is cast to String, so every cell in the first cols columns must hold a String or
	 * null.
	 */
	String[] row(JTable table, int row, int cols) {
		String[] values = new String[cols];
		for (int col = 0; col < cols; col++) {
			values[col] = (String) table.getValueAt(row, col);
		}
		return values;
	}

	/**
	 * Takes alternating name and time pairs. It adds all pilots before opening tab 2, then types
	 * each time into column 1 of that pilot's score row. An empty time leaves the pilot without a
	 * score.
	 */
	void scoreContest(String name, String... namesAndTimes) {
		settings(new int[] { 0 }, 0, false, false);
		Ui.run(new Runnable() {
			public void run() {
				competition.setCompetitionName(name);
			}
		});
		// Steps by two to pick out the names, so an odd-length argument list fails at
		// namesAndTimes[i + 1] in the second loop.
		for (int i = 0; i < namesAndTimes.length; i += 2) {
			addPilots(namesAndTimes[i]);
		}
		showTab(2);
		for (int i = 0; i < namesAndTimes.length; i += 2) {
			type(roundScores, scoreRow(namesAndTimes[i], false), 1, namesAndTimes[i + 1]);
		}
	}

	@Test
	public void competitionsMergeIntoANewAndAnExistingResultsFile() throws Exception {
		scoreContest("Spring Cup", "Anna Alder", "4:00", "Ben Birch", "2:00", "Cora Cedar", "");
		JDialog merged = merge("Merge results into a new tour/series file...", null, "2");
		JTable table = Ui.find(merged, JTable.class);
		assertEquals("2 best scores", table.getColumnName(4));
		assertEquals("Spring Cup", table.getColumnName(5));
		// Anna's 4:00 is the best time, giving 100.00. Ben's 2:00 is half of that, giving 50.00.
		// With one contest, the best-2 total equals the contest score.
		assertArrayEquals(new String[] { "1", "Anna Alder", "", "", "100.00", "100.00" }, row(table, 0, 6));
		assertArrayEquals(new String[] { "2", "Ben Birch", "", "", "50.00", "50.00" }, row(table, 1, 6));
		// A new pilot without a score is left out.
		assertEquals(null, table.getValueAt(2, 1));

		File csv = new File(folder.getRoot(), "tour.csv");
		File xlsx = new File(folder.getRoot(), "tour.xlsx");
		save(merged, csv);
		save(merged, xlsx);
		click(button(merged, "Close"), Ui.OK);
		List<String[]> fromXlsx = ExcelSpreadsheetReader.readAll(xlsx, 0);
		assertArrayEquals(new String[] { "Rank", "Name", "State", "Class", "2 best scores", "Spring Cup" }, fromXlsx.get(0));
		// Row 0 holds the headers and row 2 is Ben. The xlsx file keeps the score as the number
		// 50, where the table shows 50.00.
		assertArrayEquals(new String[] { "2", "Ben Birch", "", "", "50", "50" }, fromXlsx.get(2));

		// Ben flies again without a score: his row stays, this contest's score blank.
		menu("New", new Ui.Answer() {
			public Object answer(JComponent c) {
				return javax.swing.JOptionPane.NO_OPTION;
			}
		});
		// Dan's 2:30 (150 s) is this contest's best time. Anna's 2:00 (120 s) is 120/150, giving
		// 80.00. Ben's empty time leaves this contest's cell blank while his earlier row stays.
		scoreContest("Autumn Cup", "Anna Alder", "2:00", "Ben Birch", "", "Dan Dogwood", "2:30");
		merged = merge("Merge results into an existing tour/series file...", csv, "1");
		table = Ui.find(merged, JTable.class);
		assertEquals("1 best scores", table.getColumnName(4));
		// With 1 best score, Anna keeps the larger of 100.00 and 80.00. Dan's single 100.00
		// counts, and Ben keeps 50.00.
		assertArrayEquals(new String[] { "1", "Anna Alder", "", "", "100.00", "100.00", "80.00" }, row(table, 0, 7));
		assertArrayEquals(new String[] { "2", "Dan Dogwood", "", "", "100.00", "", "100.00" }, row(table, 1, 7));
		assertArrayEquals(new String[] { "3", "Ben Birch", "", "", "50.00", "50.00", "" }, row(table, 2, 7));

		// By Name orders the rows Anna, Ben, Dan. By Rank restores the ranked order with Ben
		// third.
		click(menuItem(Ui.find(merged, javax.swing.JMenuBar.class), "By Name"), Ui.OK);
		assertEquals("Ben Birch", table.getValueAt(1, 1));
		click(menuItem(Ui.find(merged, javax.swing.JMenuBar.class), "By Rank"), Ui.OK);
		assertEquals("Ben Birch", table.getValueAt(2, 1));
		File csv2 = new File(folder.getRoot(), "tour2.csv");
		save(merged, csv2);
		click(button(merged, "Close"), Ui.OK);
		List<String[]> fromCsv = new CSVReader(new FileReader(csv2)).readAll();
		// One header line plus three pilot rows. Unlike the xlsx file, the CSV keeps two decimals.
		assertEquals(4, fromCsv.size());
		assertArrayEquals(new String[] { "3", "Ben Birch", "", "", "50.00", "50.00", "" }, fromCsv.get(3));
	}
}
