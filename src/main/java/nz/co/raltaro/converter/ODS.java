/*
 * Converts between an OpenDocument spreadsheet and a separated-values file in either direction,
 * using SODS for the sheet and opencsv for the text. Reading an ods takes one sheet, by name or
 * the first, turns each cell of its data range into text in the same number, boolean and date
 * forms the Excel class uses, and writes one quoted row per sheet row. Writing an ods reads every
 * row into memory, sizes one sheet to the row count and widest row, and types each field through
 * Excel.getCellValue. Both methods end the JVM with System.exit, so the exit code is their result
 * and nothing runs after them.
 */
package nz.co.raltaro.converter;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import com.github.miachm.sods.OfficeCurrency;
import com.github.miachm.sods.OfficePercentage;
import com.github.miachm.sods.Sheet;
import com.github.miachm.sods.SpreadSheet;

/**
 * 
 * @Description OpenDocument spreadsheets (ods) to and from separated values, as Excel does for
 *              xls and xlsx
 */
public class ODS {

  public static void convertODStoSV(String fileInputName, String fileOutputName,
      String seperatorString, String sheetName) {
    char seperator = Excel.getSeperator(seperatorString);
    try {
      SpreadSheet spreadSheet = new SpreadSheet(new File(fileInputName));
      Sheet sheet;
      // A null sheetName throws here; an empty one picks the first sheet.
      if (sheetName.length() >= 1) {
        sheet = spreadSheet.getSheet(sheetName);
      } else {
        sheet = spreadSheet.getSheet(0);
      }
      // Rows end in \n on every platform, and every non-null field is written inside the default
      // quote character.
      CSVWriter writer = new CSVWriter(new FileWriter(fileOutputName), seperator, CSVWriter.DEFAULT_QUOTE_CHARACTER, "\n");
      for (Object[] row : sheet.getDataRange().getValues()) {
        String[] entries = new String[row.length];
        for (int cellnum = 0; cellnum < row.length; cellnum++) {
          // Empty cells stay null and are written as empty fields
          if (row[cellnum] != null) {
            entries[cellnum] = getCellContent(row[cellnum]);
          }
        }
        writer.writeNext(entries);
      }
      writer.flush();
      writer.close();
      System.out.println("Your sperated values file has been generated");
      System.exit(0);
    } catch (IOException e) {
      // Any read or write failure, a missing input file included, exits with 1.
      e.printStackTrace();
      System.exit(1);
    }
    System.exit(2);
  }

  /**
   * Turns one cell value into text as Excel.getCellContent does: numbers (currencies and
   * percentages by their value) without a fraction when
   * whole, booleans true/false, dates in the short date form, text as it is. Any other type gives
   * "".
   */
  private static String getCellContent(Object value) {
    if (value instanceof Number) {
      return Excel.getNumberContent(((Number) value).doubleValue());
    } else if (value instanceof OfficeCurrency) {
      return Excel.getNumberContent(((OfficeCurrency) value).getValue());
    } else if (value instanceof OfficePercentage) {
      return Excel.getNumberContent(((OfficePercentage) value).getValue());
    } else if (value instanceof Boolean || value instanceof String) {
      return value.toString();
    } else if (value instanceof LocalDate) {
      // A date with no time is taken as midnight in the system zone, so the formatted day is the
      // cell's own day.
      return Excel.getDateContent(Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    } else if (value instanceof LocalDateTime) {
      return Excel.getDateContent(Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant()));
    }
    return "";
  }

  public static void convertSVtoODS(String fileInputPath, String fileOutputPath,
      String seperatorString, String sheetName) {
    char seperator = Excel.getSeperator(seperatorString);
    // An empty name becomes "sheet", the name the tests read back.
    if (sheetName.compareToIgnoreCase("") == 0) {
      sheetName = "sheet";
    }
    try {
      CSVReader reader = new CSVReader(new FileReader(fileInputPath), seperator);
      List<String[]> lines = reader.readAll();
      reader.close();
      // The sheet is as wide as the widest row: rows of 3 and 5 fields give 5 columns, and the
      // 3-field row leaves its last two cells unset.
      int columns = 0;
      for (String[] ardata : lines) {
        columns = Math.max(columns, ardata.length);
      }
      Sheet sheet = new Sheet(sheetName, lines.size(), columns);
      for (int i = 0; i < lines.size(); i++) {
        String[] ardata = lines.get(i);
        for (int p = 0; p < ardata.length; p++) {
          // Typed as Excel.createCellValue types it: a number, a boolean or the text
          sheet.getRange(i, p).setValue(Excel.getCellValue(ardata[p]));
        }
      }
      SpreadSheet spreadSheet = new SpreadSheet();
      spreadSheet.appendSheet(sheet);
      spreadSheet.save(new File(fileOutputPath));
      System.out.println("Your ods file has been generated");
      System.exit(0);
    } catch (FileNotFoundException e) {
      // Unlike the reading direction, a missing input exits with 2 and other I/O failures with 3.
      System.exit(2);
    } catch (IOException e) {
      System.exit(3);
    }
  }
}
