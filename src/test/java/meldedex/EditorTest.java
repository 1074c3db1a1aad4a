/*
 * Base class for the window tests. Before each test it starts the editor through Ui.start and
 * looks up the competition and the five panes; after each test it disposes the window through
 * Ui.run. Its helpers act as a user would: they type into table cells, run table actions and key
 * bindings, click menu items, buttons and popup entries, and read or set the system clipboard.
 * Helpers that may open a dialog take a Ui.Answer, which is handed to Ui.run with the action and
 * supplies the dialog's reply. The competition field is re-read after each File menu item, so
 * subclasses must read the model through it.
 */
package meldedex;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program's window for each test and drives it as a user would.
 */
public abstract class EditorTest {

	/**
	 * JUnit makes a new empty folder before each test and deletes it afterwards; tests save and
	 * open their competition files in it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MeldeDex editor;
	/**
	 * Set by panes() and re-read after every menu() call, since a File menu item may put another
	 * Competition into the editor.
	 */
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
		// The window is disposed through Ui.run, like the helpers' other changes to Swing
		// components.
		Ui.run(new Runnable() {
			public void run() {
				editor.dispose();
			}
		});
	}

	/**
	 * Each pane is looked up by its class in the content pane and stored as found, with no null
	 * check, so a missing pane fails only when a test uses it.
	 */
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
		// Only the first menu of the menu bar is searched, and the text must match exactly; the
		// first matching item is clicked, and no match fails the test with an AssertionError.
		for (final JMenuItem item : Ui.findAll(editor.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class)) {
			if (item.getText().equals(text)) {
				Ui.run(new Runnable() {
					public void run() {
						item.doClick();
					}
				}, answer);
				// Re-read because the clicked item may have replaced the editor's competition, as
				// New and Open can.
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

	/**
	 * setValueAt converts the view row and column to model indexes and passes the value to the
	 * model, so whatever the model checks or reports on a typed value happens here too, without a
	 * cell editor being opened.
	 */
	void type(final AbstractMeldeDexEditorPanel pane, final int row, final int col, final String value) {
		Ui.run(new Runnable() {
			public void run() {
				pane.table.setValueAt(value, row, col);
			}
		});
	}

	/**
	 * Read directly, not through Ui.run; an empty cell comes back as null, as the New test
	 * expects.
	 */
	Object cell(AbstractMeldeDexEditorPanel pane, int row, int col) {
		return pane.table.getValueAt(row, col);
	}

	/** Types "First Last" names into the blank rows of the registration table. */
	void addPilots(String... names) {
		// The row index is the current pilot count, so each name goes into the row just below the
		// registered pilots. The name is split on a space into first name (column 1) and last name
		// (column 2): "Ben Birch" as the second name goes to row 1 as "Ben" and "Birch". A name
		// with no space throws ArrayIndexOutOfBoundsException.
		for (String name : names) {
			int row = competition.getCompetitorCount();
			String[] parts = name.split(" ");
			type(registration, row, 1, parts[0]);
			type(registration, row, 2, parts[1]);
		}
	}

	/** Sets the competition settings through their dialog. */
	void settings(final int[] taskIndexes, final int discards, final boolean lastFirst, final boolean seconds) {
		// The dialog's parts are found by type and position: the first text field takes the name
		// "Spring Cup", spinner 0 the number of rounds (the length of taskIndexes), spinner 1 the
		// discards, combo box i the task of round i, check box 0 lastFirst and check box 1
		// seconds. The combo boxes are looked up only after the round count is set. Returning
		// OK_OPTION confirms the dialog.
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
		// Rows are walked top to bottom. From the first row whose first cell contains "Re-flight"
		// on, every row counts as re-flight, which relies on that group's header coming after the
		// regular groups. The name must equal the first cell exactly, so it must be in the form
		// the table shows, "Alder, Anna" when last names come first.
		boolean inReflight = false;
		for (int row = 0; row < roundScores.table.getRowCount(); row++) {
			String value = (String) cell(roundScores, row, 0);
			if (value.contains("Re-flight")) inReflight = true;
			if (value.equals(name) && inReflight == reflight) return row;
		}
		throw new AssertionError("no row for " + name);
	}

	/**
	 * Both intervals are inclusive and replace the current selection, giving a rectangular block
	 * of cells.
	 */
	void selectRows(final AbstractMeldeDexEditorPanel pane, final int firstRow, final int lastRow, final int firstCol,
			final int lastCol) {
		Ui.run(new Runnable() {
			public void run() {
				pane.table.setRowSelectionInterval(firstRow, lastRow);
				pane.table.setColumnSelectionInterval(firstCol, lastCol);
			}
		});
	}

	/** Clicks the cell, unless Enter has opened its editor already, types the text and presses Enter. */
	void typeAndEnter(final AbstractMeldeDexEditorPanel pane, final int row, final int col, final String text) {
		Ui.run(new Runnable() {
			public void run() {
				// When Enter has already moved the editor onto this cell, clicking again would
				// restart its editing, so the click and editCellAt happen only when another cell,
				// or none, is being edited. The editor is cast to JTextField, so the column's
				// editor must be one.
				if (!pane.table.isEditing() || pane.table.getEditingRow() != row || pane.table.getEditingColumn() != col) {
					Rectangle r = pane.table.getCellRect(row, col, true);
					pane.table.changeSelection(row, col, false, false);
					pane.table.dispatchEvent(new MouseEvent(pane.table, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5,
							r.y + 5, 1, false, MouseEvent.BUTTON1));
					pane.table.editCellAt(row, col);
				}
				((JTextField) pane.table.getEditorComponent()).setText(text);
				// The table's own Enter action, run with a null event, commits the text the way
				// the Enter key would.
				pane.table.getActionMap().get("ENTER_PRESSED").actionPerformed(null);
			}
		});
	}

	/**
	 * Runs an action by its name in the table's action map, such as "DELETE_ROWS" or
	 * "DELETE_SCORES", with a null event.
	 */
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
				// The action bound to Ctrl plus the key code is looked up in the table's bindings
				// and run with the command "Copy" for C and "Paste" for any other key.
				pane.table.getActionForKeyStroke(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK))
						.actionPerformed(new ActionEvent(pane.table, 0, keyCode == KeyEvent.VK_C ? "Copy" : "Paste"));
			}
		});
	}

	/** Right-clicks the cell and picks the menu item, found by its text in the popup and its submenus. */
	void popup(final AbstractMeldeDexEditorPanel pane, final int row, final String item, Ui.Answer answer) {
		Ui.run(new Runnable() {
			public void run() {
				// A right-button press at the row's first column, flagged as a popup trigger, is
				// what opens the table's popup menu here.
				Rectangle r = pane.table.getCellRect(row, 0, true);
				// The popup trigger comes with the press, as on X11.
				pane.table.dispatchEvent(new MouseEvent(pane.table, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5,
						1, true, MouseEvent.BUTTON3));
			}
		});
		// Once the popup is open it is the first element of the menu selection path; the path is
		// cleared before the click so the popup is closed while the item's action runs.
		final JMenuItem menuItem = menuItem(MenuSelectionManager.defaultManager().getSelectedPath()[0], item);
		Ui.run(new Runnable() {
			public void run() {
				MenuSelectionManager.defaultManager().clearSelectedPath();
				menuItem.doClick();
			}
		}, answer);
	}

	/** The item found by its text, or by a path such as "All rounds > 8 cards per page", in a menu and its submenus. */
	JMenuItem menuItem(MenuElement menu, String path) {
		// The path is split at the first " > " only. Sub-elements are tried in order: one whose
		// text equals the first part is returned, or, when the path goes on, searched for the
		// rest; any other element is searched depth first for the whole path. "in decreasing order
		// (Z...A, 9...0) > by Last Name" thus finds the submenu, then its own "by Last Name". Null
		// means no match anywhere.
		String[] texts = path.split(" > ", 2);
		for (MenuElement element : menu.getSubElements()) {
			if (element instanceof JMenuItem && ((JMenuItem) element).getText().equals(texts[0])) {
				return texts.length == 1 ? (JMenuItem) element : menuItem(element, texts[1]);
			}
			JMenuItem found = menuItem(element, path);
			if (found != null) return found;
		}
		return null;
	}

	/** Answers an input dialog by typing into its text field. */
	Ui.Answer typeInDialog(final String text) {
		return new Ui.Answer() {
			public Object answer(JComponent c) {
				// The field is filled only if the dialog has one, but the reply is OK_OPTION
				// either way.
				JTextField field = Ui.find(c, JTextField.class);
				if (field != null) field.setText(text);
				return JOptionPane.OK_OPTION;
			}
		};
	}

	void click(final javax.swing.AbstractButton button, Ui.Answer answer) {
		Ui.run(new Runnable() {
			public void run() {
				button.doClick();
			}
		}, answer);
	}

	/**
	 * Returns the first AbstractButton of any kind whose text equals text exactly; none found
	 * fails the test.
	 */
	javax.swing.AbstractButton button(java.awt.Container container, String text) {
		for (javax.swing.AbstractButton b : Ui.findAll(container, javax.swing.AbstractButton.class)) {
			if (text.equals(b.getText())) return b;
		}
		throw new AssertionError("no button " + text);
	}

	javax.swing.JDialog report() {
		// The report is the editor-owned JDialog whose title contains "Pilot-pilot"; the test
		// fails when no such window is among the editor's owned windows.
		for (java.awt.Window w : editor.getOwnedWindows()) {
			if (w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getTitle().contains("Pilot-pilot")) {
				return (javax.swing.JDialog) w;
			}
		}
		throw new AssertionError("no report");
	}

	String clipboard() throws Exception {
		// Reads the system clipboard as plain text; the call throws if the contents have no string
		// flavour.
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	void setClipboard(String text) {
		// The StringSelection is both the contents and the owner; its lostOwnership does nothing
		// when the contents are replaced later.
		StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/** Eight pilots in two groups: A-D in group 1, E-H in group 2, in every round. */
	void eightPilotsInTwoGroups() {
		// Pilots 4 to 7, Eva to Hal, are moved to group 2 in the model for every round; the first
		// four keep their group.
		addPilots("Anna Alder", "Ben Birch", "Cora Cedar", "Dan Dogwood", "Eva Elm", "Finn Fir", "Gus Gum",
				"Hal Hazel");
		Ui.run(new Runnable() {
			public void run() {
				for (int i = 4; i < 8; i++) {
					for (int r = 0; r < competition.getNumberOfRounds(); r++) {
						competition.getCompetitor(i).setGroupNum(r, 2);
					}
				}
				// The group numbers were changed in the model and not through the tables, so one
				// change event is fired after all the moves.
				competition.fireChangeEvent();
			}
		});
	}
}
