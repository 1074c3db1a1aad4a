/*
 * Builds an .xlsx workbook in memory through a cursor-style API and writes it to disk. addSheet
 * makes a sheet current and resets the row and column cursors, addRow starts the next row, and
 * each setNextCell fills the next column of that row, so calls must come in that order.
 * configureCellStyle gives one cell a new style and shares a single bold font that is made on
 * first use. writeAll drives the whole sequence for a list of string rows, turning numeric text
 * into numeric cells; the static writeAll also saves the file and can open it.
 */
package meldedex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelSpreadsheetWriter {

    private Workbook wb;
    private int nextCol = 0;
    private int nextRow = 0;
    /**
     * Sheet and row that setNextCell and autoSizeColumns act on; they stay null until addSheet and
     * addRow are first called.
     */
    private Sheet currentSheet;
    private Row currentRow;
    /**
     * Created on the first bold request and reused by every later bold style in this workbook.
     */
    private Font boldFont;

    public ExcelSpreadsheetWriter() {
        wb = new XSSFWorkbook();
    }

    public void addSheet(String sheetName) {
        currentSheet = wb.createSheet(sheetName);
        nextRow = 0;
        nextCol = 0;
    }

    public void addRow() {
        // Post-increment makes the first row after addSheet row 0, and resetting nextCol makes
        // every row start at the first column.
        currentRow = currentSheet.createRow(nextRow++);
        nextCol = 0;
    }

    public Cell setNextCell(String cellValue) {
        // Each call takes the next column index, so cells are filled left to right with no gaps.
        Cell c = currentRow.createCell(nextCol++);
        c.setCellValue(cellValue);
        return c;
    }

    public Cell setNextCell(Integer cellValue) {
        Cell c = currentRow.createCell(nextCol++);
        c.setCellValue(cellValue.intValue());
        return c;
    }

    public Cell setNextCell(Double cellValue) {
        Cell c = currentRow.createCell(nextCol++);
        c.setCellValue(cellValue.doubleValue());
        return c;
    }

    public CellStyle configureCellStyle(Cell c, short alignment, short borderStyle,
                                        boolean useBoldFont) {
        // A new style object is made on every call and assigned only to c, so later changes to the
        // returned style affect only that cell.
        CellStyle style = wb.createCellStyle();
        // Do not set alignment if a negative value was passed in
        if (alignment >= 0)
            style.setAlignment(alignment);
        // Do not set border if border style was negative
        if (borderStyle >= 0) {
            style.setBorderBottom(borderStyle);
            style.setBorderLeft(borderStyle);
            style.setBorderRight(borderStyle);
            style.setBorderTop(borderStyle);
        }
        if (useBoldFont) {
            if (boldFont == null) {
                boldFont = wb.createFont();
                boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
            }
            style.setFont(boldFont);
        }
        c.setCellStyle(style);
        return style;
    }

    public void autoSizeColumns() {
        // Sizes columns 0 to nextCol-1, that is as many columns as the most recently added row has
        // cells.
        for (int i=0; i<nextCol; i++) {
            currentSheet.autoSizeColumn(i);
        }
    }

    public void saveAs(String filename) throws IOException {
        saveAs(new File(filename));
    }

    public void saveAs(File file) throws IOException {
        // The stream is closed in the finally block even when writing fails, and the IOException
        // still reaches the caller.
        FileOutputStream out = new FileOutputStream(file);
        try {
            wb.write(out);
        } finally {
            out.close();
        }
    }

    public void writeAll(String sheetName, List<String[]> lines) {
        // The first element of lines is removed as the header, so the caller's list loses it;
        // callers that need the list intact must pass a copy.
        addSheet(sheetName);

        // Add header row with center alignment, medium border and bold font
        String[] header = lines.remove(0);
        addRow();
        for (int col=0; col<header.length; col++) {
            String val = header[col];
            Cell c = null;
            Double dblVal = null;
            try{
                // Numeric header text becomes a numeric cell; any parse failure leaves dblVal
                // null, so the text is stored instead.
                dblVal = Double.parseDouble(val);
            }catch(Exception e){}
            if (dblVal != null)
                c = setNextCell(dblVal);
            else
                c = setNextCell(val);
            CellStyle style = configureCellStyle(c, CellStyle.ALIGN_CENTER,
                    CellStyle.BORDER_MEDIUM, true);
            // Check if string has newline characters
            if (val.contains("\n")) {
                // A header with a line break wraps, and the row is made twice the sheet's default
                // height so two lines show.
                style.setWrapText(true);
                currentRow.setHeightInPoints((2*currentSheet.getDefaultRowHeightInPoints()));
                c.setCellStyle(style);
            }
        }

        // Add all other lines with thin border: numbers centered, text left aligned
        for (String[] line: lines) {
            addRow();
            for (int col = 0; col < line.length; col++) {
                // Need special handling of number values in parentheses - store as negative value
                String val = line[col];
                // Example: "(12.5)" is stored as -12.5 and centered. If the inner text is not a
                // number, the value falls through and "(abc)" is stored as left-aligned text
                // below.
                if (val.startsWith("(") && val.endsWith(")")) {
                    try {
                        Double dblVal = -1.0 * Double.parseDouble(val.substring(1, val.length() - 1));
                        Cell c = setNextCell(dblVal);
                        configureCellStyle(c, CellStyle.ALIGN_CENTER,
                                CellStyle.BORDER_THIN, false);
                        continue; // ok got it, skip code below
                    } catch (NumberFormatException e) {
                    }
                }

                Double dblVal = null;
                try {
                    dblVal = Double.parseDouble(val);
                } catch (Exception e) {
                }
                if (dblVal != null) {
                    Cell c = setNextCell(dblVal);
                    configureCellStyle(c, CellStyle.ALIGN_CENTER,
                            CellStyle.BORDER_THIN, false);
                } else {
                    Cell c = setNextCell(line[col]);
                    configureCellStyle(c, CellStyle.ALIGN_LEFT,
                            CellStyle.BORDER_THIN, false);
                }
            }
        }

        // autosize columns
        autoSizeColumns();
    }

    static void writeAll(File file, String sheetName, List<String[]> lines, boolean launchExcel)
            throws IOException {
        ExcelSpreadsheetWriter xlWriter = new ExcelSpreadsheetWriter();
        xlWriter.writeAll(sheetName, lines);
        xlWriter.saveAs(file);

        if (launchExcel) {
            // Launch spreadsheet in Excel
            try {
                // The empty quoted argument is taken by start as the window title, so the quoted
                // path is not mistaken for it; the saved file then opens in whatever program the
                // Windows shell associates with its extension. Failures are ignored because the
                // file is already written.
                String[] commands = {"cmd", "/c", "start", "\"\"", file.getCanonicalPath()};
                Runtime.getRuntime().exec(commands);
            } catch (Exception e) {
            }
        }
    }
}
