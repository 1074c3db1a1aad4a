package meldedex;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Copies the selected cells of a table to the system clipboard as tab-separated lines, one line a
 * row, and pastes such text back into the table from the selected cell. Ctrl+C and Ctrl+V on the
 * table call copyAction and pasteAction, which panes may override.
 */
public class ExcelAdapter implements ActionListener
{
	private JTable table;

	public ExcelAdapter(JTable table) {
		this.table = table;
		table.registerKeyboardAction(this, "Copy",
				KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false), JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, "Paste",
				KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK, false), JComponent.WHEN_FOCUSED);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Copy")) copyAction();
		if (e.getActionCommand().equals("Paste")) pasteAction();
	}

	public void copyAction() {
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if (rows.length == 0 || cols.length == 0) return;
		StringBuilder sb = new StringBuilder();
		for (int row : rows) {
			for (int c = 0; c < cols.length; c++) {
				if (c > 0) sb.append('\t');
				Object value = table.getValueAt(row, cols[c]);
				if (value != null) sb.append(value);
			}
			sb.append('\n');
		}
		StringSelection selection = new StringSelection(sb.toString());
		getClipboard().setContents(selection, selection);
	}

	/**
	 * Each clipboard cell goes through the table's setValueAt, so the pane's own rules apply. Cells
	 * past the table's edge or not editable are skipped.
	 */
	public void pasteAction() {
		int startRow = table.getSelectedRow();
		int startCol = table.getSelectedColumn();
		if (startRow < 0 || startCol < 0) return;
		String text;
		try {
			text = (String) getClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return; // nothing that reads as text
		}
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
		String[] lines = text.replace("\r", "").split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] cells = lines[i].split("\t", -1);
			for (int j = 0; j < cells.length; j++) {
				int row = startRow + i;
				int col = startCol + j;
				if (row < table.getRowCount() && col < table.getColumnCount() && table.isCellEditable(row, col)) {
					table.setValueAt(cells[j], row, col);
				}
			}
		}
		// A pane may open an editor on the next blank row while pilots are added; its stale value
		// must not be written back over the pasted cells.
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
	}

	private Clipboard getClipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}
}
