/*
 * Merges the results of the competition open in the editor into a tour/series results table read
 * from CSV or Excel, recomputes each pilot's best-N total and rank, and shows the merged table in
 * a modal dialog where it can be sorted and saved. mergeResults drives the flow: pick or name a
 * file, ask for N, readTourResultsFile, mergeNewDataIntoTourResults, then the dialog. All members
 * are static; editor, table and tableModel are set by mergeResults and read by the dialog actions
 * and file choosers, so those helpers rely on mergeResults having run first.
 */
package meldedex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

public class MergeResultsUtils {

    /**
     * Parent of every dialog and source of the current directory and competition; reassigned at
     * the start of each mergeResults call.
     */
    private static MeldeDex editor;

    /**
     * Orders result rows either numerically on one column, with ties broken by pilot name
     * ascending, or as plain strings with empty values after filled ones.
     */
    private static class DataComparator implements Comparator<String[]> {

        private int compareByIndex;
        private boolean useNumericalComparison;
        private boolean descending;

        public DataComparator(int compareByIndex, boolean useNumericalComparison,
                              boolean descending) {
            this.compareByIndex = compareByIndex;
            this.useNumericalComparison = useNumericalComparison;
            this.descending = descending;
        }

        @Override
        public int compare(String[] o1, String[] o2) {
            if (useNumericalComparison) {
                // Both values must parse as numbers; a non-numeric cell makes Double.parseDouble
                // throw out of the sort.
                double total1 = Double.parseDouble(o1[compareByIndex]);
                double total2 = Double.parseDouble(o2[compareByIndex]);
                if (total1 < total2)
                    return descending ? 1 : -1;
                if (total1 > total2)
                    return descending ? -1 : 1;

                // When equal totals, compare names
                return o1[PILOT_NAME].compareTo(o2[PILOT_NAME]);
            } else {
                // String comparison
                // Empty values should get ordered last
                if (o1[compareByIndex].length() == 0 && o2[compareByIndex].length() > 0)
                    return 1;
                if (o1[compareByIndex].length() > 0 && o2[compareByIndex].length() == 0)
                    return -1;
                // Two empty values compare equal here; otherwise case-sensitive lexical order,
                // e.g. "" against "NSW" already returned 1 above so blanks go last.
                return o1[compareByIndex].compareTo(o2[compareByIndex]);
            }
        }
    }

    /**
     * Both file choosers use these instances and compare the selected filter to them by identity
     * to decide which extension to append.
     */
    private static F3kFileFilter csvFilter = new F3kFileFilter("csv", "Comma separated value files (.csv)");
    private static F3kFileFilter xlsxFilter = new F3kFileFilter("xlsx", "Excel files (.xlsx)");

    /**
     * Model and table of the open merge dialog; the Sort menu actions act on whichever model the
     * latest mergeResults call created.
     */
    private static MergedResultsTableModel tableModel;
    private static JTable table;

    // Columns in tour/series results file
    private static int RANK = 0;
    /**
     * Fixed column layout of every results row: rank, name, state, class and best-N total come
     * first, and contest scores start at FIRST_CONTEST, one column per contest in header order.
     */
    private static int PILOT_NAME = 1;
    private static int STATE = 2;
    private static int CLASS = 3;
    private static int BEST_FOUR = 4;
    private static int FIRST_CONTEST = 5;

    /**
     * Presents the row list to a JTable with element 0 used as column names; the list is held by
     * reference, so sorting reorders the same list that Save writes.
     */
    private static class MergedResultsTableModel extends AbstractTableModel {

        private List<String[]> tableData;

        // Minimum number of rows/cols to initially display
        private int MIN_ROWS = 50;
        /**
         * Padding keeps the grid full: with 12 pilots and 7 columns the table still shows 50 rows
         * and 30 columns, and padded cells read as null.
         */
        private int MIN_COLS = 30;

        public MergedResultsTableModel(List<String[]> tableData) {
            this.tableData = tableData;
        }

        /**
         *
         * @param sortByIndex  The column to be sorted on, 0 based index
         * @param useNumericalComparison  If true use numeric comparison, otherwise string comparison
         * @param descending  For numeric comparison: if true order descending, otherwise ascending
         */
        public void sortTableData(int sortByIndex, boolean useNumericalComparison,
                                       final boolean descending) {
            // Headings row toward top, skip when sorting
            String[] header = tableData.remove(0);
            // The header is taken out before sorting and put back at index 0 so it never moves
            // among the data rows; fireTableDataChanged makes the JTable redraw in the new order.
            Collections.sort(tableData, new DataComparator(sortByIndex, useNumericalComparison,
                    descending));
            tableData.add(0, header);
            super.fireTableDataChanged();
        }


        @Override
        public int getColumnCount() {
            // Needs the list to hold at least the header row, since the column count and names
            // come from element 0.
            return Math.max(MIN_COLS, tableData.get(0).length);
        }

        @Override
        public String getColumnName(int col) {
            if (col < tableData.get(0).length)
                return tableData.get(0)[col];
            return "";
        }

        @Override
        public int getRowCount() {
            // The header at index 0 is not counted as a data row.
            return Math.max(MIN_ROWS, tableData.size() - 1);
        }

        /**
         * Get value of cell (+rowIndex+1, columnIndex) - skipping row 0 (contains column headings)
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Rows past the data, and columns past the end of a short line, return null so the
            // cell shows empty.
            if (rowIndex >= tableData.size()-1)
                return null;
            String[] line = tableData.get(rowIndex + 1);
            return line.length > columnIndex ? line[columnIndex] : null;
        }
    }

    public static void mergeResults(MeldeDex editor, boolean openExisting) {
        MergeResultsUtils.editor = editor;
        File resultsFile;
        // With an existing file the user picks it; otherwise a default name in the editor's
        // current directory is used, and if no such file exists readTourResultsFile starts a table
        // holding only a header row.
        if (openExisting) {
            // Select existing file
            resultsFile = chooseTourResultsFile();
            if (resultsFile == null) //Cancelled by user
                return;
        } else {
            // No extension yet: the user chooses CSV or Excel when saving
            resultsFile = new File(editor.getCurrentDir(), "F3K Tour Results");
        }

        JTextField txtNumBest = new JTextField("4");
        txtNumBest.setColumns(4);
        JLabel lblNumBest = new JLabel("Number of best scores to use for pilot rankings: ");
        JPanel pnl = new JPanel();
        pnl.add(lblNumBest);
        pnl.add(txtNumBest);
        int reply = JOptionPane.showConfirmDialog(editor, pnl, "Enter number of best scores to use for pilot rankings",
                JOptionPane.OK_CANCEL_OPTION);
        if (reply != JOptionPane.OK_OPTION)
            return;
        String val = txtNumBest.getText().trim();
        // A parse failure or a value below 1 shows an error and ends the merge before any file is
        // read; e.g. "0" or "two" is rejected, while "3" sums each pilot's three best scores.
        int numBest = 4;  // default
        try {
            numBest = Integer.parseInt(val);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(editor, String.format("Invalid value \"%s\", must be a positive integer number", val),
                    "Invalid entry", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (numBest < 1) {
            JOptionPane.showMessageDialog(editor, String.format("Invalid value \"%s\", must be a positive integer number", val),
                    "Invalid entry", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Both steps show their own error dialogs and return null, so a null here just ends the
        // merge quietly.
        List<String[]> fileData = readTourResultsFile(resultsFile);
        if (fileData == null)
            return;  // read error occurred
        // Declared final so the anonymous actions below can capture it; Save writes this same
        // list, in whatever order the Sort menu last left it.
        final List<String[]> mergedData = mergeNewDataIntoTourResults(fileData, editor.getCompetition(), numBest);
        if (mergedData == null)
            return; // merge failed

        // Show results in table, with Save... button and sort buttons
        final JDialog mergeDlg = new JDialog(editor,String.format("MeldeDex: Merged tour/series results \"%s\"", resultsFile.getName()));
        mergeDlg.setSize(800, 650);
        mergeDlg.setLocationRelativeTo(editor);
        mergeDlg.setModal(true);

        // Add menus
        JMenuBar menuBar = new JMenuBar();

        // File menu
        JMenu fileMenu = new JMenu("File");
        menuBar.add(fileMenu);
        fileMenu.add(new JMenuItem(new AbstractAction("Save As...") {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveMergedResults(resultsFile, mergedData);
            }
        }));
        fileMenu.add(new JMenuItem(new AbstractAction("Close") {

            @Override
            public void actionPerformed(ActionEvent e) {
                mergeDlg.setVisible(false);
            }
        }));

        // Sort menu
        JMenu sortMenu = new JMenu("Sort");
        menuBar.add(sortMenu);
        sortMenu.add(new JMenuItem(new AbstractAction("By Rank") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Rank order is the best-N total column, numeric and descending, with pilot name
                // as tie-break.
                tableModel.sortTableData(BEST_FOUR, true, true);
            }
        }));
        sortMenu.add(new JMenuItem(new AbstractAction("By Name") {

            @Override
            public void actionPerformed(ActionEvent e) {
                tableModel.sortTableData(PILOT_NAME, false, false);
            }
        }));
        sortMenu.add(new JMenuItem(new AbstractAction("By State") {

            @Override
            public void actionPerformed(ActionEvent e) {
                tableModel.sortTableData(STATE, false, false);
            }
        }));
        sortMenu.add(new JMenuItem(new AbstractAction("By Class") {

            @Override
            public void actionPerformed(ActionEvent e) {
                tableModel.sortTableData(CLASS, false, false);
            }
        }));

        // Created after the menu actions, which read the static field only when clicked, so it is
        // assigned by then.
        tableModel = new MergedResultsTableModel(mergedData);
        table = new JTable(tableModel);
        JScrollPane pane = new JScrollPane(table);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Columns 0 to 4 always exist here because the model reports at least 30 columns.
        table.getColumnModel().getColumn(RANK).setPreferredWidth(40);
        table.getColumnModel().getColumn(PILOT_NAME).setPreferredWidth(200);
        table.getColumnModel().getColumn(STATE).setPreferredWidth(60);
        table.getColumnModel().getColumn(CLASS).setPreferredWidth(60);
        table.getColumnModel().getColumn(BEST_FOUR).setPreferredWidth(90);
        Dimension dim = new Dimension(90,25);

        JButton btnSave = new JButton("Save...");
        btnSave.setMargin(new Insets(0, 0, 0, 0));
        btnSave.setPreferredSize(dim);
        btnSave.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                saveMergedResults(resultsFile, mergedData);
            }

        });
        JButton btnClose = new JButton("Close");
        btnClose.setMargin(new Insets(0, 0, 0, 0));
        btnClose.setPreferredSize(dim);
        btnClose.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                mergeDlg.setVisible(false);
            }
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(menuBar, BorderLayout.NORTH);
        panel.add(pane, BorderLayout.CENTER);
        JPanel pnlBtns = new JPanel();
        pnlBtns.add(btnSave);
        pnlBtns.add(btnClose);
        panel.add(pnlBtns, BorderLayout.SOUTH);
        mergeDlg.add(panel);
        // The dialog is modal, so this call blocks until Close or the window hides it.
        mergeDlg.setVisible(true);
    }

    private static void saveMergedResults(File resultsFile, List<String[]> mergedData) {
        // Reassigning the parameter changes only the file written now; the dialog keeps its own
        // resultsFile as the proposal for the next Save.
        resultsFile = chooseFileExport(resultsFile);
        if (resultsFile == null)
            return; // Cancelled by user
        String ext = F3kFileFilter.getExtension(resultsFile);
        CSVWriter writer = null;
        try {
            try {
                // The extension picks the format: csv goes through opencsv, anything else goes to
                // the Excel writer, which also tries to open the saved file.
                if (ext.equalsIgnoreCase("csv")) {
                    writer = new CSVWriter(new FileWriter(resultsFile));
                    writer.writeAll(mergedData);
                } else {
                    // Pass a copy: the spreadsheet writer removes the header row from its list
                    ExcelSpreadsheetWriter.writeAll(resultsFile, "F3K Results", new ArrayList<String[]>(mergedData), true);
                }
            } catch (Exception e) {
                // Any write failure is reported and the merged data stays in the dialog, so the
                // user can save again elsewhere.
                JOptionPane.showMessageDialog(editor, String.format(
                        "Failed when writing tour/series results to file \"%s\": %n%n%s", resultsFile.getName(), e.getLocalizedMessage()),
                        "File write error", JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            try {
                // Only the CSV branch creates this writer; closing it flushes and releases the
                // file.
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
            }
        }
    }

    private static File chooseTourResultsFile() {
        JFileChooser fileChooser = new JFileChooser(new File("."));
        fileChooser.setDialogTitle("Select tour/series results file or enter a new name");
        fileChooser.addChoosableFileFilter(csvFilter);
        fileChooser.addChoosableFileFilter(xlsxFilter);
        // With the accept-all filter off, a name typed without .csv or .xlsx gets the extension of
        // the selected filter, with .xlsx as the fallback.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setCurrentDirectory(editor.getCurrentDir());
        int returnVal = fileChooser.showDialog(editor, "Open");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The directory is remembered even when the chosen file is then rejected.
            editor.setCurrentDir(fileChooser.getCurrentDirectory());
            File file = fileChooser.getSelectedFile();
            String ext = F3kFileFilter.getExtension(file);
            if (!ext.equalsIgnoreCase("csv") && !ext.equalsIgnoreCase("xlsx")) {
                // Doesn't have CSV or xlsx extension - default
                if (fileChooser.getFileFilter() == xlsxFilter)
                    file = new File(file.getAbsolutePath() + ".xlsx");
                else if (fileChooser.getFileFilter() == csvFilter)
                    file = new File(file.getAbsolutePath() + ".csv");
                else
                    file = new File(file.getAbsolutePath() + ".xlsx");
            }
            // A new name is allowed after confirmation: e.g. "series" with the CSV filter becomes
            // "series.csv", and readTourResultsFile then starts an empty table for it.
            if (!file.exists()) {
                int reply = JOptionPane.showConfirmDialog(editor,
                        String.format("File \"%s\" does not exist. A new file will be created when you save the data.", file.getAbsolutePath()),
                        "File not found", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (reply == JOptionPane.OK_OPTION)
                    return file;
            } else if (!file.canRead()) {
                // An existing but unreadable file shows an error and falls through to return null.
                JOptionPane.showMessageDialog(editor,
                        String.format("File \"%s\" could not be opened for reading", file.getAbsolutePath()),
                        "File not readable", JOptionPane.ERROR_MESSAGE);
            } else {
                return file;
            }
        }
        return null; // file was not selected or file not ready
    }

    private static List<String[]> readTourResultsFile(File resultsFile) {
        // A missing file yields only a header row in the five-column layout, so the merge adds the
        // first contest column after it.
        if (!resultsFile.exists()) {
            // Create new header row and empty data list
            String[] header = {"Rank", "Name", "State", "Class", "Best 4 scores"};
            List<String[]> newResults = new ArrayList<String[]>();
            newResults.add(header);
            return newResults;
        }
        FileReader fr = null;
        try {
            String ext = F3kFileFilter.getExtension(resultsFile);
            // CSV is read whole by opencsv; any other extension is read through
            // ExcelSpreadsheetReader with argument 0.
            if (ext.equalsIgnoreCase("csv")) {
                fr = new FileReader(resultsFile);
                CSVReader reader = new CSVReader(fr);
                return reader.readAll();
            } else {
                return ExcelSpreadsheetReader.readAll(resultsFile, 0);
            }
        } catch (IOException e) {
            // Both catch blocks show the same message, and either way the method ends at the final
            // return null.
            JOptionPane.showMessageDialog(editor, String.format(
                    "Failed when reading tour/series results file \"%s\": %n%n%s", resultsFile.getName(), e.getLocalizedMessage()),
                    "File read error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(editor, String.format(
                    "Failed when reading tour/series results file \"%s\": %n%n%s", resultsFile.getName(), e.getLocalizedMessage()),
                    "File read error", JOptionPane.ERROR_MESSAGE);
        } finally {
            try {
                // Only the CSV branch opens this reader; it is closed on success and on failure.
                if (fr != null)
                    fr.close();
            } catch (IOException e) {
            }
        }
        return null; // Error occurred
    }

    static List<String[]> mergeNewDataIntoTourResults(List<String[]> tourResults, Competition competition, int numBest) {
        List<String[]> newResults = new ArrayList<String[]>();
        // The header is removed from the caller's list, leaving tourResults with only pilot rows;
        // the result is a separate list with a rebuilt header.
        String[] header = tourResults.remove(0);
        // FIRST_CONTEST is 5, so the rank, name, state, class and total columns must all be
        // present.
        if (header.length < FIRST_CONTEST) {
            JOptionPane.showMessageDialog(editor, "Invalid data format. Must have at least 5 columns.",
                    "Invalid data format", JOptionPane.ERROR_MESSAGE);
            return null; // error
        }

        // Extend the header row to add the best N scores, and the new contest
        header[BEST_FOUR] = String.format("%d best scores", numBest);

        // Add column for this competition: use competition name if defined,
        // otherwise leave blank
        header = Arrays.copyOf(header, header.length + 1);
        String name = competition.getCompetitionName();
        header[header.length - 1] = (name == null ? "" : name);
        // Counts contest columns including the new one: a five-column header grows to six, giving
        // 1; with three earlier contests it grows from 8 to 9, giving 4.
        int nContests = header.length - FIRST_CONTEST;

        // Read in competition data for new contest
        HashMap<String, Competitor> newContestPilots = new HashMap<String, Competitor>();
        // Keyed by full name, so two competitors with the same name keep only the last, and
        // matching to existing rows uses the exact name text.
        for (int i = 0; i < competition.getCompetitorCount(); i++) {
            Competitor pilot = competition.getCompetitor(i);
            newContestPilots.put(pilot.getFullName(), pilot);
        }

        // Read in summary data for all previous contests from the existing
        // tour/series results
        HashMap<String, String[]> pilotDataByName = new HashMap<String, String[]>();
        // Every existing pilot keeps a row whether or not they flew the new contest, and their
        // total is recomputed from all their scores with the new N.
        for (String[] line : tourResults) {
            String pilotName = line[PILOT_NAME];

            // Expand array of column values for new column that will store pilot's
            // total/percent for the new contest
            // Ensure not to overwrite any data in line when writing to newDataLine
            String[] newDataLine = Arrays.copyOf(line, line.length + 1);
            // Stays blank unless the pilot has a nonzero result in the new contest.
            newDataLine[line.length] = "";

            // Collect all scores for pilot: read from columns 6+ for first N-1 contests
            // and read new score for last contest from competition.
            // Missing scores count as 0; if a score can't be parsed as a number,
            // ask the user whether to continue with 0 instead.
            double[] scores = new double[nContests];
            // Covers only earlier contests, the last slot is filled from the competition below;
            // each line needs at least as many columns as the old header.
            for (int i = 0; i < nContests - 1; i++) {
                String val = line[i + FIRST_CONTEST];
                if (!val.equals("")) {
                    try {
                        scores[i] = Double.parseDouble(val);
                    } catch (NumberFormatException e) {
                        int reply = JOptionPane.showConfirmDialog(editor,
                                String.format(
                                "Failed when reading scores for pilot \"%s\": \"%s\" value will be replaced with 0.0\nDo you want to continue loading the file?",
                                        pilotName, val),
                                "Invalid data format", JOptionPane.OK_CANCEL_OPTION);
                        // Cancel abandons the whole merge; mergeResults then returns without
                        // showing the dialog.
                        if (reply != JOptionPane.OK_OPTION)
                            return null;
                        scores[i] = 0;
                    }
                }
            }

            // Pilot also flew in the new contest: add that score
            if (newContestPilots.get(pilotName) != null) {
                // Removing matched pilots leaves only pilots new to the tour in the map, which the
                // next loop adds.
                Competitor pilot = newContestPilots.remove(pilotName);
                if (pilot.getPercent() != 0) { // a zero total keeps the row, this contest's score blank
                    scores[nContests - 1] = pilot.getPercent();
                    newDataLine[line.length] = String.format("%.2f", pilot.getPercent());
                }

                // Update state and class from competition data if they're currently blank
                if (newDataLine[STATE].equals("") && !pilot.getCountry().equals(""))
                    newDataLine[STATE] = pilot.getCountry();
                // Existing non-blank state and class values are kept; competition data only fills
                // blanks.
                if (newDataLine[CLASS].equals("") && !pilot.getCompetitorClass().equals(""))
                    newDataLine[CLASS] = pilot.getCompetitorClass();
            }

            // Sort scores in ascending order and sum top N for total
            Arrays.sort(scores);
            // Example with N=2 and scores 80, 0, 95.5, 100: sorted to 0, 80, 95.5, 100, the loop
            // sums from the end 100 + 95.5, stored as "195.50". If N exceeds the number of
            // contests, index reaches 0 first and all scores are summed.
            double bestFour = 0;
            for (int count = 0, index = scores.length - 1; count < numBest && index >= 0; count++, index--)
                bestFour += scores[index];
            newDataLine[BEST_FOUR] = String.format("%.2f", bestFour);

            // Keyed by the row's name text; if two existing rows share a name, the later one
            // replaces the earlier.
            pilotDataByName.put(pilotName, newDataLine);
        } // end of for

        // Add pilots who were not in the existing tour/series results
        int count = pilotDataByName.size();
        // Only pilots not matched to an existing row remain here, and those with a zero result are
        // left out of the table.
        for (Competitor pilot : newContestPilots.values()) {
            if (pilot.getPercent() == 0)
                continue;  // skip zero total

            // Add new line with only name, state, class, blank for the previous
            // contests, and this competition's total in the last column
            String[] newDataLine = new String[nContests + FIRST_CONTEST];
            // Length nContests + FIRST_CONTEST equals the new header length, and blanks mark the
            // contests the pilot did not fly.
            Arrays.fill(newDataLine, "");
            newDataLine[RANK] = String.valueOf(count++);  // placeholder, ranks are assigned after sorting
            newDataLine[PILOT_NAME] = pilot.getFullName();
            newDataLine[STATE] = pilot.getCountry();
            newDataLine[CLASS] = pilot.getCompetitorClass();
            newDataLine[BEST_FOUR] = String.format("%.2f", pilot.getPercent());
            // BEST_FOUR + nContests is the last column: the new contest's score, which is also the
            // pilot's only score and so equals the total.
            newDataLine[BEST_FOUR + nContests] = newDataLine[BEST_FOUR];

            pilotDataByName.put(pilot.getFullName(), newDataLine);
        }

        // Sort by score in descending order and enter ranks, creating new lines for results array
        TreeSet<String[]> sortedData = new TreeSet<>(new DataComparator(BEST_FOUR, true, true));
        // TreeSet drops rows that compare equal; rows come from a map keyed by their own name text
        // and ties on total compare names, so no two rows compare equal and all are kept.
        sortedData.addAll(pilotDataByName.values());

        newResults.add(0, header);
        int rank = 1;
        for (String[] line : sortedData) {
            // Ranks are sequential, overwriting any old rank, so equal totals still get different
            // ranks in name order: two pilots on 195.50 in third place become 3 and 4.
            line[RANK] = String.valueOf(rank++);
            newResults.add(line);
        }
        // Header first, then the rows in rank order; the rows are the newly built arrays, not the
        // input lines.
        return newResults;
    }


    /**
     * Show file chooser for user to select/enter a file for saving to.
     * Check user is ok to overwrite if file exists.
     */
    private static File chooseFileExport(File resultsFile) {
        JFileChooser fileChooser = new JFileChooser(new File("."));
        fileChooser.setDialogTitle("Select file for exporting merged tour/series results");
        fileChooser.addChoosableFileFilter(csvFilter);
        fileChooser.addChoosableFileFilter(xlsxFilter);
        fileChooser.setCurrentDirectory(editor.getCurrentDir());
        // Proposes the merge file, which has no extension when mergeResults started with the
        // default name.
        fileChooser.setSelectedFile(resultsFile);
        int returnVal = fileChooser.showDialog(editor, "Save");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            editor.setCurrentDir(fileChooser.getCurrentDirectory());
            File file = fileChooser.getSelectedFile();
            String ext = F3kFileFilter.getExtension(file);
            // Same extension rule as chooseTourResultsFile, so the returned file ends in .csv or
            // .xlsx, which saveMergedResults relies on to pick a format.
            if (!ext.equalsIgnoreCase("csv") && !ext.equalsIgnoreCase("xlsx")) {
                // Doesn't have CSV or xlsx extension - default
                if (fileChooser.getFileFilter() == xlsxFilter)
                    file = new File(file.getAbsolutePath() + ".xlsx");
                else if (fileChooser.getFileFilter() == csvFilter)
                    file = new File(file.getAbsolutePath() + ".csv");
                else
                    file = new File(file.getAbsolutePath() + ".xlsx");
            }
            if (file.exists()) {
                int reply = JOptionPane.showConfirmDialog(editor,
                        String.format("File \"%s\" exists.\nDo you want to overwrite it?", file.getName()),
                        "File exists", JOptionPane.YES_NO_CANCEL_OPTION);
                // Cancel aborts the save, No reopens the chooser with the original proposal, and
                // any other reply writes over the existing file.
                if (reply == JOptionPane.CANCEL_OPTION)
                    return null;
                else if (reply == JOptionPane.NO_OPTION)
                    return chooseFileExport(resultsFile);  // recursive
            }
            return file;
        }
        return null;
    }
}
