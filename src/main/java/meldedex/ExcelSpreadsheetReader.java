package meldedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads only .xlsx workbooks, because it is built on XSSFWorkbook.
 */
public class ExcelSpreadsheetReader {

	 /**
     * Retrieves the data from an Excel spreadsheet and creates a list of string arrays, one per row,
     * with the cell values
     * @return the rows of the sheet
     * @throws IOException
     */
    public static List<String[]> readAll(File file, int sheetIndex) throws IOException {
        InputStream inStream = new FileInputStream(file);
        XSSFWorkbook wb;
        try {
            // The workbook is read whole into memory, so the file can be closed at once.
            wb = new XSSFWorkbook(inStream);
        } finally {
            inStream.close();
        }
        
        FormulaEvaluator evaluator =
        		  wb.getCreationHelper().createFormulaEvaluator();
        Sheet sheet1 = wb.getSheetAt(sheetIndex);
        List<String[]> data = new ArrayList<String[]>();
        for (Row row : sheet1) {
        	List<String> line = new ArrayList<String>();
        	// Read by column index: a cell missing from the file is read as blank, so each array
        	// position matches its column.
        	for (int c = 0; c < row.getLastCellNum(); c++) {
        		Cell cell = row.getCell(c, Row.CREATE_NULL_AS_BLANK);
	        	// Formulas are evaluated and replaced by their result in the in-memory workbook
	        	// only. The file is left unchanged.
	        	switch (evaluator.evaluateInCell(cell)
        		  .getCellType()) {
	        	
	        	  case Cell.CELL_TYPE_NUMERIC :
	        		double val = cell.getNumericCellValue();
	        		int intVal = (int)val;
	        		// Whole numbers lose their ".0": 3.0 becomes "3", while 2.5 stays "2.5".
	        		if (intVal == val) {
	        			line.add("" + intVal);
	        		} else {
	        			line.add("" + val);
	        		}
	                break;
	
	              case Cell.CELL_TYPE_STRING :
	                line.add(cell.getRichStringCellValue()
	        		  .getString());
	              	break;
	      
	              // Booleans, blanks and errors become "".
	              default :
	                line.add("");
            	}
       		 }
        	String[] lineArray = new String[line.size()];
        	line.toArray(lineArray);
        	data.add(lineArray);
        }
        return data;
    }
}
