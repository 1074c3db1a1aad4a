package meldedex;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

/**
 * Pilot list files, CSV or xlsx: the first row names the Competitor properties of the
 * registration columns, and each further row is one pilot. The pilots "database" is such a file.
 */
public class PilotsDatabaseUtils {

	/**
	 * The header of a new pilot list, in the order of the registration columns.
	 */
	static final String[] COLUMNS = { Competitor.FIRST_NAME, Competitor.LAST_NAME, Competitor.CLASS,
			Competitor.FREQ1, Competitor.FREQ2, Competitor.TEAM, Competitor.FAI_AMA_NUM, Competitor.COUNTRY,
			Competitor.CLUB, Competitor.EMAIL, Competitor.MODELS, Competitor.INFO };

	private static F3kFileFilter csvFilter = new F3kFileFilter("csv", "Comma separated value files (.csv)");
	private static F3kFileFilter xlsxFilter = new F3kFileFilter("xlsx", "Excel files (.xlsx)");

	/**
	 * Adds the pilots of a chosen file, columns mapped by their header names. A row without a name
	 * is skipped, and a pilot already in the competition is not added twice.
	 */
	public static void importPilotList() {
		MeldeDex editor = MeldeDex.editor();
		editor.stopEditing();
		File file = choosePilotListFile("Import pilot list", true);
		if (file == null) return;
		List<String[]> lines = readPilotList(file);
		if (lines == null) return;
		Competition competition = editor.getCompetition();
		String[] header = lines.get(0);
		int added = 0;
		int alreadyIn = 0;
		for (String[] line : lines.subList(1, lines.size())) {
			String firstName = value(header, line, Competitor.FIRST_NAME);
			String lastName = value(header, line, Competitor.LAST_NAME);
			if (firstName.length() == 0 && lastName.length() == 0) continue;
			Competitor pilot = new Competitor(competition, firstName, lastName);
			if (!competition.addCompetitor(pilot)) {
				alreadyIn++;
				continue;
			}
			for (String propName : COLUMNS) {
				pilot.setProperty(propName, value(header, line, propName));
			}
			added++;
		}
		// The properties were set after each pilot's own change event.
		competition.fireChangeEvent();
		JOptionPane.showMessageDialog(editor, String.format("%d pilots added, %d already in the competition.",
				added, alreadyIn), "Import pilot list", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Updates the rows of the competition's pilots in a chosen pilots file, matched by first and
	 * last name, and appends the pilots it lacks. Other rows and columns stay as they were.
	 */
	public static void mergePilotListToDatabaseFile() {
		MeldeDex.editor().stopEditing();
		File file = choosePilotListFile("Merge pilot list into an existing database file", true);
		if (file == null) return;
		List<String[]> lines = readPilotList(file);
		if (lines == null) return;
		String[] header = lines.get(0);
		for (Competitor pilot : MeldeDex.editor().getCompetition().getCompetitorList()) {
			String[] row = null;
			for (int i = 1; i < lines.size() && row == null; i++) {
				if (value(header, lines.get(i), Competitor.FIRST_NAME).equals(pilot.getProperty(Competitor.FIRST_NAME))
						&& value(header, lines.get(i), Competitor.LAST_NAME).equals(pilot.getProperty(Competitor.LAST_NAME))) {
					row = Arrays.copyOf(lines.get(i), Math.max(header.length, lines.get(i).length));
					lines.set(i, row);
				}
			}
			if (row == null) {
				row = new String[header.length];
				Arrays.fill(row, "");
				lines.add(row);
			}
			for (int col = 0; col < header.length; col++) {
				if (Arrays.asList(COLUMNS).contains(header[col])) row[col] = pilot.getProperty(header[col]);
			}
		}
		writePilotList(file, lines);
	}

	/**
	 * The value in the column headed by that name, "" when there is none.
	 */
	private static String value(String[] header, String[] line, String columnName) {
		int col = Arrays.asList(header).indexOf(columnName);
		return col >= 0 && col < line.length && line[col] != null ? line[col].trim() : "";
	}

	/**
	 * A CSV or xlsx file; without one of those extensions the chosen filter's is added. An
	 * existing file is asked for when reading, and overwriting one is confirmed when not. Null
	 * when the user cancels.
	 */
	static File choosePilotListFile(String title, boolean existing) {
		MeldeDex editor = MeldeDex.editor();
		JFileChooser fileChooser = new JFileChooser(editor.getCurrentDir());
		fileChooser.setDialogTitle(title);
		fileChooser.addChoosableFileFilter(csvFilter);
		fileChooser.addChoosableFileFilter(xlsxFilter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		if (fileChooser.showDialog(editor, existing ? "Open" : "Save") != JFileChooser.APPROVE_OPTION) return null;
		editor.setCurrentDir(fileChooser.getCurrentDirectory());
		File file = fileChooser.getSelectedFile();
		String ext = F3kFileFilter.getExtension(file);
		if (!ext.equalsIgnoreCase("csv") && !ext.equalsIgnoreCase("xlsx")) {
			file = new File(file.getPath() + (fileChooser.getFileFilter() == csvFilter ? ".csv" : ".xlsx"));
		}
		if (existing && !file.exists()) {
			JOptionPane.showMessageDialog(editor, String.format("File \"%s\" does not exist.", file.getName()),
					"File not found", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		if (!existing && file.exists() && JOptionPane.showConfirmDialog(editor,
				String.format("File \"%s\" exists.\nDo you want to overwrite it?", file.getName()), "File exists",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return null;
		return file;
	}

	/**
	 * The rows of the file, header first; null after a read error or for an empty file, which the
	 * user is told of.
	 */
	private static List<String[]> readPilotList(File file) {
		try {
			List<String[]> lines;
			if (F3kFileFilter.getExtension(file).equalsIgnoreCase("csv")) {
				CSVReader reader = new CSVReader(new FileReader(file));
				try {
					lines = reader.readAll();
				} finally {
					reader.close();
				}
			} else {
				lines = ExcelSpreadsheetReader.readAll(file, 0);
			}
			if (lines.size() > 0) return new ArrayList<String[]>(lines);
			throw new Exception("The file holds no header row.");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(MeldeDex.editor(), String.format(
					"Failed when reading pilot list file \"%s\": %n%n%s", file.getName(), e.getLocalizedMessage()),
					"File read error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	static void writePilotList(File file, List<String[]> lines) {
		try {
			if (F3kFileFilter.getExtension(file).equalsIgnoreCase("csv")) {
				CSVWriter writer = new CSVWriter(new FileWriter(file));
				try {
					writer.writeAll(lines);
				} finally {
					writer.close();
				}
			} else {
				// A copy: the spreadsheet writer removes the header row from its list.
				ExcelSpreadsheetWriter.writeAll(file, "Pilots", new ArrayList<String[]>(lines), false);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(MeldeDex.editor(), String.format(
					"Failed when writing pilot list file \"%s\": %n%n%s", file.getName(), e.getLocalizedMessage()),
					"File write error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
