package meldedex;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Base of the five panes: each shows its competition in one table. MeldeDex calls dataChanged or
 * dataStructureChanged when the competition changes, and stopEditing before it leaves a pane.
 */
public abstract class AbstractMeldeDexEditorPanel extends JPanel
{
	protected Competition competition;
	protected JTable table;
	protected AbstractTableModel tableModel;

	/**
	 * Draws a column name holding "\n", such as "Penalty\n& Rnd", as two centred lines.
	 */
	private static class MultilineHeaderRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			String text = value == null ? "" : value.toString();
			if (text.contains("\n")) {
				text = "<html><center>" + text.replace("\n", "<br>") + "</center></html>";
			}
			setText(text);
			setHorizontalAlignment(SwingConstants.CENTER);
			setFont(table.getTableHeader().getFont());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	public AbstractTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Each column gets the renderer of its own, so the header takes the height of its tallest
	 * name; the table's columns are made anew on each structure change.
	 */
	public void setMultilineTableHeaders() {
		MultilineHeaderRenderer renderer = new MultilineHeaderRenderer();
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setHeaderRenderer(renderer);
		}
		table.getTableHeader().resizeAndRepaint();
	}

	/**
	 * The values changed, the rows and columns did not.
	 */
	public void dataChanged() {
		tableModel.fireTableDataChanged();
	}

	/**
	 * Rows or columns may have changed, or the competition has been replaced.
	 */
	public void dataStructureChanged(Competition competition) {
		this.competition = competition;
		tableModel.fireTableStructureChanged();
	}

	/**
	 * Commits a cell edit in progress.
	 */
	public void stopEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}
}
