/*
 * Exercises the pilot list items in the registration pane's popup: export to a new CSV or xlsx
 * file and import into a fresh competition, merge into an existing CSV database, and import of an
 * xlsx file with missing cells. choose gives every file chooser the given file and answers every
 * option pane with No. fields reads a competitor's properties in PilotsDatabaseUtils.COLUMNS
 * order, so a competitor can be compared with a whole row.
 */
package meldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

/**
 * Import, export and merge of the pilot list from the registration pane's menu.
 */
public class PilotListTest extends EditorTest {

	Ui.Answer choose(final File file) {
		return new Ui.Answer() {
			public Object answer(JComponent c) {
				return c instanceof JOptionPane ? JOptionPane.NO_OPTION : file;
			}
		};
	}

	String[] fields(Competitor pilot) {
		String[] values = new String[PilotsDatabaseUtils.COLUMNS.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = pilot.getProperty(PilotsDatabaseUtils.COLUMNS[i]);
		}
		return values;
	}

	@Test
	public void exportedPilotsImportIntoANewCompetition() {
		addPilots("Anna Alder", "Ben Birch", "Cora Cedar", "Dan Dogwood", "Eva Elm");
		// These are the twelve values in COLUMNS order. Entries 0 and 1 come from addPilots, and
		// the loop types entries 2 to 11 into registration columns 3 to 12. The comma and quote
		// characters check that quoting survives the round trip.
		String[] anna = { "Anna", "Alder", "Open", "35", "2.4", "Oaks", "12345", "NSW", "Oak Club",
				"anna@example.org", "Snipe, Blaster", "Pilot, \"quoted\"" };
		for (int col = 3; col < 13; col++) {
			type(registration, 0, col, anna[col - 1]);
		}
		for (String ext : new String[] { "csv", "xlsx" }) {
			File file = new File(folder.getRoot(), "pilots." + ext);
			// For each format the list is exported, New runs with choose(null) so any chooser is
			// cancelled and prompts get No, and then the file is imported into the empty
			// competition.
			popup(registration, 0, "Export pilot list > Create new file", choose(file));
			menu("New", choose(null));
			popup(registration, 0, "Import pilot list", choose(file));
			assertEquals("5 pilots added, 0 already in the competition.", Ui.messages.get(0));
			assertArrayEquals(anna, fields(competition.getCompetitor(0)));
			assertEquals("Eva Elm", competition.getCompetitor(4).getFullName());
			// Column 2 of the registration table shows the last name.
			assertEquals("Elm", cell(registration, 4, 2));
		}
		// Importing the same pilots again adds nobody, so the count stays at five.
		popup(registration, 0, "Import pilot list", choose(new File(folder.getRoot(), "pilots.xlsx")));
		assertEquals("0 pilots added, 5 already in the competition.", Ui.messages.get(0));
		assertEquals(5, competition.getCompetitorCount());
	}

	@Test
	public void mergeUpdatesAndAppendsPilotsAndKeepsOtherRows() throws Exception {
		// The existing database has its own column order and a Notes column. After the merge,
		// Zed's row is untouched, Anna's club is updated while her note is kept, and Ben is
		// appended with an empty note.
		File file = new File(folder.getRoot(), "database.csv");
		CSVWriter writer = new CSVWriter(new FileWriter(file));
		writer.writeAll(Arrays.asList(new String[] { "Last Name", "First Name", "Club", "Notes" },
				new String[] { "Zulu", "Zed", "Far Club", "kept" },
				new String[] { "Alder", "Anna", "Old Club", "also kept" }));
		writer.close();
		addPilots("Anna Alder", "Ben Birch");
		type(registration, 0, 9, "Oak Club");
		type(registration, 1, 9, "Birch Club");
		popup(registration, 0, "Export pilot list > Merge into existing database", choose(file));
		List<String[]> lines = new CSVReader(new FileReader(file)).readAll();
		assertEquals(4, lines.size());
		assertArrayEquals(new String[] { "Zulu", "Zed", "Far Club", "kept" }, lines.get(1));
		assertArrayEquals(new String[] { "Alder", "Anna", "Oak Club", "also kept" }, lines.get(2));
		assertArrayEquals(new String[] { "Birch", "Ben", "Birch Club", "" }, lines.get(3));
	}

	@Test
	public void xlsxCellsMissingFromTheFileKeepTheLaterValuesInTheirColumns() throws Exception {
		// The pilot row has cells only at columns 0, 1 and 8. The absent cells must read as empty
		// strings so that "Oaks" stays in column 8 instead of moving left.
		File file = new File(folder.getRoot(), "sparse.xlsx");
		XSSFWorkbook wb = new XSSFWorkbook();
		Row header = wb.createSheet().createRow(0);
		Row pilot = wb.getSheetAt(0).createRow(1);
		for (int col = 0; col < PilotsDatabaseUtils.COLUMNS.length; col++) {
			header.createCell(col).setCellValue(PilotsDatabaseUtils.COLUMNS[col]);
		}
		pilot.createCell(0).setCellValue("Gus");
		pilot.createCell(1).setCellValue("Gum");
		pilot.createCell(8).setCellValue("Oaks");
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		popup(registration, 0, "Import pilot list", choose(file));
		assertArrayEquals(new String[] { "Gus", "Gum", "", "", "", "", "", "", "Oaks", "", "", "" },
				fields(competition.getCompetitor(0)));
	}
}
