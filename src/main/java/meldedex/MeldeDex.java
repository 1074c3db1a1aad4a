/*
 * Holds one Competition, the five panes that show it and the File menu, and keeps them in step.
 * Each change event the competition fires reaches refreshPanes, which pushes the competition into
 * every pane and updates the window title. New, open, save, settings, sorting and exit first call
 * stopEditing, so a cell being typed is committed into the competition before anything reads or
 * replaces it. Opening or starting a competition swaps the object through setCompetition rather
 * than rebuilding the panes, and changesMade tracks unsaved work until writeCompetition clears it.
 */
package meldedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main window: the five panes as tabs and the File menu. A competition is saved and opened
 * by Java serialization.
 */
public class MeldeDex extends JFrame
{
	/**
	 * Background of the unselected cells of a selected table row.
	 */
	public static final Color veryLightGrey = new Color(235, 235, 235);

	/**
	 * Set by the constructor and returned by editor(), so helper classes such as
	 * PilotsDatabaseUtils reach the window and its competition without a reference; null until a
	 * window has been built.
	 */
	private static MeldeDex editor;

	/**
	 * Shared by the open and save choosers; saving also appends ".f3k" to a chosen name without an
	 * extension.
	 */
	private static F3kFileFilter competitionFilter = new F3kFileFilter("f3k", "MeldeDex competition files (.f3k)");

	private Competition competition;
	/**
	 * Start folder of every file chooser; updated after each approved choice here and, through
	 * setCurrentDir, by the pilot list dialogs.
	 */
	private File currentDir = new File(System.getProperty("user.dir"));
	/**
	 * The file the competition was last opened from or saved to; null for a new one.
	 */
	private File currentFile;
	private JTabbedPane tabbedPane;
	private RegistrationPane registrationPane;
	/**
	 * In tab order: pane i is shown under titles[i]. registrationPane is also kept on its own
	 * because printing reads its selected rows.
	 */
	private AbstractMeldeDexEditorPanel[] panes;

	/**
	 * Every change that the competition announces is shown in all panes.
	 */
	private ChangeListener competitionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			refreshPanes();
		}
	};

	// /////////////////////////////////////////////////////////////////////////

	public static MeldeDex editor() {
		return editor;
	}

	public static void main(String[] args) {
		// Swing components are built on the event dispatch thread, so construction is queued
		// there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new MeldeDex().setVisible(true);
			}
		});
	}

	public MeldeDex() {
		editor = this;
		competition = new Competition();
		// Only the competition that setCompetition or this constructor registers with reaches
		// refreshPanes.
		competition.addChangeListener(competitionListener);

		registrationPane = new RegistrationPane(competition);
		// Each pane gets its own reference to the competition; a replacement reaches it later
		// through dataStructureChanged(competition).
		panes = new AbstractMeldeDexEditorPanel[] { registrationPane, new GroupsPane(competition),
				new RoundScoresPane(competition), new TotalScoresPane(competition), new StartListPane(competition) };
		String[] titles = { "Registration", "Groups", "Round scores", "Total scores", "Start list" };

		tabbedPane = new JTabbedPane();
		for (int i = 0; i < panes.length; i++) {
			tabbedPane.addTab(titles[i], panes[i]);
		}
		// An edit in progress is committed before its pane is left, and the pane shown is
		// brought up to date.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				stopEditing();
				((AbstractMeldeDexEditorPanel) tabbedPane.getSelectedComponent()).dataStructureChanged(competition);
			}
		});
		add(tabbedPane);
		setJMenuBar(createMenuBar());

		// The close button does nothing by itself; the listener routes it to exit(), where the
		// save prompt can cancel closing.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		setSize(1100, 700);
		setLocationRelativeTo(null);
		// A new competition has an empty name and no file, so the title starts as plain
		// "MeldeDex".
		updateTitle();
	}

	// /////////////////////////////////////////////////////////////////////////

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);

		fileMenu.add(new JMenuItem(new AbstractAction("New") {
			public void actionPerformed(ActionEvent e) {
				// The competition is replaced only when the save prompt lets it go; the null file
				// makes the next Save ask for a file name.
				if (offerToSaveChanges()) setCompetition(new Competition(), null);
			}
		}));
		fileMenu.add(new JMenuItem(new AbstractAction("Open...") {
			public void actionPerformed(ActionEvent e) {
				openCompetition();
			}
		}));
		fileMenu.add(new JMenuItem(new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				// Save with false writes to currentFile when there is one; Save As passes true and
				// always shows the chooser.
				saveCompetition(false);
			}
		}));
		fileMenu.add(new JMenuItem(new AbstractAction("Save As...") {
			public void actionPerformed(ActionEvent e) {
				saveCompetition(true);
			}
		}));
		fileMenu.addSeparator();
		fileMenu.add(new JMenuItem(new AbstractAction("Competition settings...") {
			public void actionPerformed(ActionEvent e) {
				showSettingsDialog();
			}
		}));
		fileMenu.addSeparator();
		fileMenu.add(new JMenuItem(new AbstractAction("Merge results into a new tour/series file...") {
			public void actionPerformed(ActionEvent e) {
				// The two merge items differ only in the boolean passed to
				// MergeResultsUtils.mergeResults.
				MergeResultsUtils.mergeResults(MeldeDex.this, false);
			}
		}));
		fileMenu.add(new JMenuItem(new AbstractAction("Merge results into an existing tour/series file...") {
			public void actionPerformed(ActionEvent e) {
				MergeResultsUtils.mergeResults(MeldeDex.this, true);
			}
		}));
		fileMenu.addSeparator();
		fileMenu.add(new JMenuItem(new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		}));
		return menuBar;
	}

	// /////////////////////////////////////////////////////////////////////////

	public Competition getCompetition() {
		return competition;
	}

	public File getCurrentDir() {
		return currentDir;
	}

	public void setCurrentDir(File dir) {
		currentDir = dir;
	}

	private void setCompetition(Competition newCompetition, File file) {
		// The new competition is not marked as changed, so opening or starting one leaves nothing
		// to save.
		competition = newCompetition;
		currentFile = file;
		competition.addChangeListener(competitionListener);
		refreshPanes();
	}

	private void refreshPanes() {
		for (AbstractMeldeDexEditorPanel pane : panes) {
			// A pane whose edit is being committed keeps its columns: rebuilt ones would be laid
			// out later and close the editor that Enter opens on the next row.
			if (pane.table.isEditing()) {
				pane.dataChanged();
			} else {
				pane.dataStructureChanged(competition);
				// New columns are sized at once: the next refresh may read their widths before
				// the window lays them out (RegistrationPane keeps the user's widths).
				pane.table.doLayout();
			}
		}
		// Also picks up a name changed in the settings dialog, since that dialog ends in a change
		// event.
		updateTitle();
	}

	/**
	 * Package-private so other classes, such as PilotsDatabaseUtils, can commit pending edits
	 * before they read the pilot list.
	 */
	void stopEditing() {
		for (AbstractMeldeDexEditorPanel pane : panes) {
			pane.stopEditing();
		}
	}

	private void updateTitle() {
		String name = competition.getCompetitionName();
		// E.g. name "Spring Cup" and file "cup.f3k" give "MeldeDex - Spring Cup (cup.f3k)"; with
		// no name and no file it is "MeldeDex".
		setTitle("MeldeDex" + (name.length() > 0 ? " - " + name : "")
				+ (currentFile != null ? " (" + currentFile.getName() + ")" : ""));
	}

	// /////////////////////////////////////////////////////////////////////////
	// Competition file

	/**
	 * Asks whether unsaved changes are saved first. False when the user cancels or the save fails.
	 */
	private boolean offerToSaveChanges() {
		// Committing first lets an edit still being typed count towards changesMade.
		stopEditing();
		if (!competition.isChangesMade()) return true;
		int reply = JOptionPane.showConfirmDialog(this,
				"The competition has unsaved changes.\nDo you want to save them?", "Save changes?",
				JOptionPane.YES_NO_CANCEL_OPTION);
		// A cancelled save chooser or a failed write returns false, so New, Open or Exit is
		// abandoned and nothing is lost.
		if (reply == JOptionPane.YES_OPTION) return saveCompetition(false);
		// Only NO continues without saving; CANCEL and closing the dialog (CLOSED_OPTION) both
		// give false.
		return reply == JOptionPane.NO_OPTION;
	}

	private void openCompetition() {
		if (!offerToSaveChanges()) return;
		JFileChooser fileChooser = new JFileChooser(currentDir);
		fileChooser.setFileFilter(competitionFilter);
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		// The folder is remembered even when reading the file then fails.
		currentDir = fileChooser.getCurrentDirectory();
		try {
			readCompetition(fileChooser.getSelectedFile());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, String.format("Failed when reading competition file \"%s\": %n%n%s",
					fileChooser.getSelectedFile().getName(), e.getLocalizedMessage()),
					"File read error", JOptionPane.ERROR_MESSAGE);
		}
	}

	void readCompetition(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			Competition opened = (Competition) in.readObject();
			// The pilots' computed scores are not saved.
			opened.setResultsDirty();
			setCompetition(opened, file);
		} finally {
			// The stream is closed whether reading succeeded or threw.
			in.close();
		}
	}

	/**
	 * Saves to the current file, or asks for one first. False when the user cancels or the save
	 * fails.
	 */
	private boolean saveCompetition(boolean askForFile) {
		stopEditing();
		File file = currentFile;
		if (askForFile || file == null) {
			JFileChooser fileChooser = new JFileChooser(currentDir);
			fileChooser.setFileFilter(competitionFilter);
			if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return false;
			currentDir = fileChooser.getCurrentDirectory();
			file = fileChooser.getSelectedFile();
			// E.g. "cup" becomes "cup.f3k", while "cup.txt" keeps its extension.
			if (F3kFileFilter.getExtension(file).length() == 0) file = new File(file.getPath() + ".f3k");
			// Overwriting is confirmed only on the chooser path; a plain Save to currentFile
			// writes without asking.
			if (file.exists() && JOptionPane.showConfirmDialog(this,
					String.format("File \"%s\" exists.\nDo you want to overwrite it?", file.getName()),
					"File exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return false;
		}
		try {
			writeCompetition(file);
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, String.format("Failed when writing competition file \"%s\": %n%n%s",
					file.getName(), e.getLocalizedMessage()), "File write error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	void writeCompetition(File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(competition);
		} finally {
			out.close();
		}
		// Reached only when writing and closing did not throw, so a failed save keeps changesMade
		// true and the previous currentFile.
		currentFile = file;
		competition.setChangesMade(false);
		updateTitle();
	}

	private void exit() {
		if (!offerToSaveChanges()) return;
		dispose();
		// Ends the program outright after the window is released; reached only when the save
		// prompt allowed it.
		System.exit(0);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Competition settings

	private void showSettingsDialog() {
		stopEditing();
		JTextField txtName = new JTextField(competition.getCompetitionName(), 25);
		// Rounds range from 1 to 50 and the discard spinner from 0 to 49; the competition stores
		// the discard setting as entered and limits it by rounds flown when read.
		final JSpinner spnRounds = new JSpinner(new SpinnerNumberModel(competition.getNumberOfRounds(), 1, 50, 1));
		JSpinner spnDiscards = new JSpinner(new SpinnerNumberModel(competition.getDiscardSetting(), 0, 49, 1));
		JCheckBox chkLastFirst = new JCheckBox("Show names as \"Last, First\"",
				competition.isUseLastCommaFirstNameFormat());
		JCheckBox chkSeconds = new JCheckBox("Enter and show flight times in seconds",
				competition.isUseSecondsForFlightTimes());

		// One task choice a round; the list follows the number of rounds.
		final ArrayList<JComboBox<Task>> taskChoices = new ArrayList<JComboBox<Task>>();
		final JPanel tasksPanel = new JPanel(new GridBagLayout());
		// Keeps one task combo per round as the spinner moves: shrinking drops the last combos,
		// growing adds combos preset to the competition's task for that round or, past its rounds,
		// to the previous combo's choice. E.g. with 3 rounds, raising the spinner to 5 gives
		// rounds 4 and 5 the choice shown for round 3.
		ChangeListener roundsListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int numRounds = (Integer) spnRounds.getValue();
				while (taskChoices.size() > numRounds) {
					taskChoices.remove(taskChoices.size() - 1);
				}
				while (taskChoices.size() < numRounds) {
					// The combo lists Task.taskPool in order, so a selected index equals the pool
					// index of its task.
					JComboBox<Task> choice = new JComboBox<Task>(Task.taskPool.toArray(new Task[0]));
					int round = taskChoices.size();
					// The competition always has at least one round, so the else branch runs only
					// for round 1 or later and round - 1 is a valid combo.
					choice.setSelectedIndex(round < competition.getNumberOfRounds()
							? competition.getRoundTask(round).getPoolIndex()
							: taskChoices.get(round - 1).getSelectedIndex());
					taskChoices.add(choice);
				}
				tasksPanel.removeAll();
				for (int i = 0; i < taskChoices.size(); i++) {
					tasksPanel.add(new JLabel("Round " + (i + 1) + ":"), new GridBagConstraints(0, i, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 5), 0, 0));
					tasksPanel.add(taskChoices.get(i), new GridBagConstraints(1, i, 1, 1, 1, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 2), 0, 0));
				}
				tasksPanel.revalidate();
				tasksPanel.repaint();
			}
		};
		spnRounds.addChangeListener(roundsListener);
		// Called once with a null event to fill the panel before the dialog is shown; the listener
		// does not read the event.
		roundsListener.stateChanged(null);
		JPanel tasksTop = new JPanel(new BorderLayout());
		tasksTop.add(tasksPanel, BorderLayout.NORTH);
		JScrollPane tasksScrollPane = new JScrollPane(tasksTop);
		tasksScrollPane.setPreferredSize(new Dimension(420, 220));

		JPanel panel = new JPanel(new GridBagLayout());
		Object[][] rows = { { "Competition name:", txtName }, { "Number of rounds:", spnRounds },
				{ "Tasks:", tasksScrollPane }, { "Discarded rounds:", spnDiscards }, { "", chkLastFirst },
				{ "", chkSeconds } };
		for (int i = 0; i < rows.length; i++) {
			panel.add(new JLabel((String) rows[i][0]), new GridBagConstraints(0, i, 1, 1, 0, 0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 0, 4, 10), 0, 0));
			panel.add((Component) rows[i][1], new GridBagConstraints(1, i, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 4, 0), 0, 0));
		}
		int reply = JOptionPane.showConfirmDialog(this, panel, "Competition settings",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Nothing is applied unless OK is pressed, even though the combos were already built.
		if (reply != JOptionPane.OK_OPTION) return;

		competition.setCompetitionName(txtName.getText().trim());
		// Rounds are resized before tasks are set, so every index below exists; added rounds first
		// copy the last task and are then overwritten when their combo differs.
		competition.setNumberOfRounds(taskChoices.size());
		for (int i = 0; i < taskChoices.size(); i++) {
			// A round keeps its task object unless another task is chosen.
			if (competition.getRoundTask(i).getPoolIndex() != taskChoices.get(i).getSelectedIndex()) {
				competition.setRoundTask(i, (Task) taskChoices.get(i).getSelectedItem());
			}
		}
		// Applied after the round count so it is recorded against the new number of rounds.
		competition.setDiscardCount((Integer) spnDiscards.getValue());
		competition.setUseLastCommaFirstNameFormat(chkLastFirst.isSelected());
		competition.setUseSecondsForFlightTimes(chkSeconds.isSelected());
		competition.setChangesMade(true);
		// One change event after all settings, so every pane and the title are refreshed once.
		competition.fireChangeEvent();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Pilot list

	public void sortPilotList(String propName) {
		sortPilots(propName, false);
	}

	public void sortPilotListReverse(String propName) {
		sortPilots(propName, true);
	}

	/**
	 * Sorts by the text of one Competitor property, ignoring case: A..Z, or Z..A when reversed.
	 */
	private void sortPilots(final String propName, final boolean reverse) {
		stopEditing();
		Collections.sort(competition.getCompetitorList(), new Comparator<Competitor>() {
			public int compare(Competitor c1, Competitor c2) {
				// Collections.sort is stable, so pilots with equal text keep their previous order
				// among themselves.
				int result = c1.getProperty(propName).compareToIgnoreCase(c2.getProperty(propName));
				return reverse ? -result : result;
			}
		});
		// Start numbers follow the list, and they decide ties in the ranking.
		competition.setResultsDirty();
		competition.setChangesMade(true);
		competition.fireChangeEvent();
	}

	/**
	 * Score cards of all rounds for the pilots selected in the Registration table.
	 */
	public void printSelectedPilotsScoreCards(int cardsPerPage) {
		ArrayList<Competitor> pilots = new ArrayList<Competitor>();
		// Table rows are read as list indexes; a row past the pilot list gives null from
		// getCompetitor and is skipped.
		for (int row : registrationPane.table.getSelectedRows()) {
			Competitor pilot = competition.getCompetitor(row);
			if (pilot != null) pilots.add(pilot);
		}
		// Nothing is printed when no pilot row is selected.
		if (pilots.size() > 0) PrintUtils.printScoreCardsSelectedPilot(pilots, cardsPerPage);
	}

	/**
	 * Writes every pilot to a new pilot list file, CSV or xlsx.
	 */
	public void exportPilotList() {
		stopEditing();
		File file = PilotsDatabaseUtils.choosePilotListFile("Export pilot list to a new file", false);
		if (file == null) return;
		ArrayList<String[]> lines = new ArrayList<String[]>();
		// The header row is a copy, so nothing written to the list's rows can change the shared
		// COLUMNS array.
		lines.add(PilotsDatabaseUtils.COLUMNS.clone());
		for (Competitor pilot : competition.getCompetitorList()) {
			String[] line = new String[PilotsDatabaseUtils.COLUMNS.length];
			for (int col = 0; col < line.length; col++) {
				// Each cell holds the pilot property named by its header, so the columns line up
				// with the header row.
				line[col] = pilot.getProperty(PilotsDatabaseUtils.COLUMNS[col]);
			}
			lines.add(line);
		}
		// A write failure is shown in a dialog by writePilotList itself; this method gets no
		// result back.
		PilotsDatabaseUtils.writePilotList(file, lines);
	}
}
