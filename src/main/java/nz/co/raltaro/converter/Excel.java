/*
 * Converts between spreadsheet workbooks and separated-values text using Apache POI and opencsv.
 * The readers pick a sheet by name or the active one, turn each cell into text through
 * getCellContent, and write one line per row with CSVWriter. The writers read fields with
 * CSVReader, type each one through getCellValue, and store it with createCellValue. getSeperator
 * turns the separator argument into a char first. Each public conversion method calls System.exit
 * on success and on the failures it catches, so a caller regains control only when an exception
 * escapes.
 */
package nz.co.raltaro.converter;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 
 * @Description This is a Excel class to hold all the processes like doing excel
 *              xls/xlsx to separated values csv exc
 */
public class Excel {

  /**
   * "," and "t" are mapped and any other string uses its first character, so callers must pass a
   * non-empty string.
   */
  static char getSeperator(String seperatorString) {
    char seperator;
    // Only exact matches are mapped, so "t" becomes a tab while "tab" falls to the last branch and
    // gives the letter 't'.
    if (seperatorString.compareTo(",") == 0) {
      seperator = ',';
    } else if (seperatorString.compareTo("t") == 0) {
      seperator = '\t';
    } else {
      // Any other argument uses its first character, so ";" gives ';'.
      seperator = seperatorString.charAt(0);
    }
    return seperator;
  }

  /**
   * Reads a whole .xls file into memory with HSSF and writes the chosen sheet, row by row from the
   * first to the last row number.
   */
  public static void convertXLStoSV(String fileInputName, String fileOutputName,
      String seperatorString, String sheetName) {
    char seperator = getSeperator(seperatorString);
    try {
      FileInputStream myxls = new FileInputStream(fileInputName);
      HSSFWorkbook hwb = new HSSFWorkbook(myxls);
      HSSFSheet sheet;
      // An empty sheet name selects the workbook's active sheet.
      if (sheetName.length() >= 1) {
        // An unknown name gives index -1, which getSheetAt rejects with IllegalArgumentException,
        // so the catch below ends with exit 1.
        sheet = hwb.getSheetAt(hwb.getSheetIndex(sheetName));
      } else {
        sheet = hwb.getSheetAt(hwb.getActiveSheetIndex());
      }
      // Lines always end with "\n", whatever the platform's line separator.
      CSVWriter writer = new CSVWriter(new FileWriter(fileOutputName), seperator, CSVWriter.DEFAULT_QUOTE_CHARACTER, "\n");
      for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= sheet.getLastRowNum(); rowIndex++) {
        HSSFRow row = sheet.getRow(rowIndex);
        if (row != null) {
          // Indexed by column number, so leading empty columns keep their place
          // getLastCellNum is one past the last cell, or -1 in a row without cells
          String[] entries = new String[Math.max(row.getLastCellNum(), 0)];
          // Cells missing inside a row leave their array slot null, so the remaining cells stay in
          // their own columns.
          for (int cellnum = row.getFirstCellNum(); cellnum < row.getLastCellNum(); cellnum++) {
            HSSFCell c = row.getCell(cellnum);
            if (c == null) {
              // just ignore it. We don't record cells that have nothing
              // in them
            } else {
              entries[cellnum] = getCellContent(c);
            }
          }
          writer.writeNext(entries);
        } else {
          // A row absent from the sheet is logged and still produces output through
          // writeManualLine, so it is not silently skipped.
          System.out.println("The row is null. rowIndex=" + rowIndex);
          writer.writeManualLine(" ");
        }
      }
      writer.flush();
      writer.close();
      System.out.println("Your sperated values file has been generated");
      System.exit(0);
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
      System.exit(1);
    }
    System.exit(2);
  }

  /**
   * Loads the whole .xlsx through XSSFWorkbook, so memory grows with file size; convertXLSXtoSVSAX
   * streams the file instead.
   */
  public static void convertXLSXtoSV(String fileInputName, String fileOutputName,
      String seperatorString, String sheetName) {
    char seperator = getSeperator(seperatorString);
    try {
      FileInputStream myxls = new FileInputStream(fileInputName);
      XSSFWorkbook xwb = new XSSFWorkbook(myxls);
      XSSFSheet sheet;
      if (sheetName.length() >= 1) {
        sheet = xwb.getSheetAt(xwb.getSheetIndex(sheetName));
      } else {
        sheet = xwb.getSheetAt(xwb.getActiveSheetIndex());
      }
      CSVWriter writer = new CSVWriter(new FileWriter(fileOutputName), seperator, CSVWriter.DEFAULT_QUOTE_CHARACTER, "\n");
      // Rows and cells are walked by index, so that those after a gap are not lost
      int totalRows = sheet.getLastRowNum() + 1;
      for (int rowIndex = 0; rowIndex < totalRows; rowIndex++) {
        XSSFRow row = sheet.getRow(rowIndex);
        if (row != null) {
          // getLastCellNum is -1 for a row without cells, and clamping to 0 turns that into an
          // empty array.
          int totalCols = Math.max(row.getLastCellNum(), 0);
          String[] entries = new String[totalCols];
          for (int cellIndex = 0; cellIndex < totalCols; cellIndex++) {
            XSSFCell cell = row.getCell(cellIndex);
            if (cell != null) {
              entries[cellIndex] = getCellContent(cell);
            }
          }
          writer.writeNext(entries);
        } else {
          System.out.println("The row is null. rowIndex=" + rowIndex);
          writer.writeManualLine(" ");
        }
      }
      writer.flush();
      writer.close();
      myxls.close();
      System.out.println("Your sperated values file has been generated");
      System.exit(0);
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
      System.exit(1);
    }
    System.exit(2);
  }

  /**
   * Opens the .xlsx as an OPC package and leaves sheet choice and row output to XLSXtoSVSAX. The
   * catch takes any Exception, so a parsing failure also ends with exit 1.
   */
  public static void convertXLSXtoSVSAX(String fileInputName, String fileOutputName,
      String seperatorString, String sheetName) {
    char seperator = getSeperator(seperatorString);
    try {
      // PackageAccess.READ opens the package without write access, so the input file is not
      // changed.
      OPCPackage pkg = OPCPackage.open(fileInputName, PackageAccess.READ);
      CSVWriter writer = new CSVWriter(new FileWriter(fileOutputName), seperator, CSVWriter.DEFAULT_QUOTE_CHARACTER, "\n");

      new XLSXtoSVSAX().processAllSheets(pkg, sheetName, writer);
      writer.flush();
      writer.close();
      System.out.println("Your sperated values file has been generated");
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    System.exit(2);
  }

  /**
   * Turns one cell into text. Date-formatted numbers use the locale's short date form, and whole
   * numbers drop the fraction. Booleans give "true" or "false". A formula gives its cached result
   * by the same rules. Any other type gives "".
   */
  private static String getCellContent(Cell c) {
    String data = "";
    int cellType = c.getCellType();
    if (cellType == Cell.CELL_TYPE_FORMULA) {
      // A formula is typed by its cached result, so the last value computed by the spreadsheet
      // program is written and nothing is re-evaluated.
      cellType = c.getCachedFormulaResultType();
    }
    switch (cellType) {
      case Cell.CELL_TYPE_NUMERIC:
        // Excel stores dates as numbers, and only the cell's number format tells them apart.
        if (DateUtil.isCellDateFormatted(c)) {
          data = getDateContent(c.getDateCellValue());
        } else {
          data = getNumberContent(c.getNumericCellValue());
        }
        break;
      case Cell.CELL_TYPE_STRING:
        data = c.getRichStringCellValue().getString();
        break;
      case Cell.CELL_TYPE_BLANK:
        data = "";
        break;
      case Cell.CELL_TYPE_BOOLEAN:
        if (c.getBooleanCellValue() == true) {
          data = Boolean.toString(true);
        } else {
          data = Boolean.toString(false);
        }
        break;
      default:
    }
    return data;
  }

  /**
   * A date in the locale's short date form, as getCellContent writes date-formatted numbers.
   */
  static String getDateContent(Date d) {
    // SHORT uses the default locale, so the same date can be written differently on different
    // machines.
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    return df.format(d);
  }

  /**
   * A number as getCellContent writes it.
   */
  static String getNumberContent(double value) {
    String data;
    // The cast truncates toward zero and clamps to the int range, so a fraction or a large
    // value makes the comparison differ. 2.5 gives "2.5", 3.0 gives "3", and 5e9 gives
    // "5.0E9".
    int wholeValue = (int) value;
    // Whole numbers are written without a fraction
    if (wholeValue != value) {
      data = Double.toString(value);
    } else {
      data = Integer.toString(wholeValue);
    }
    return data;
  }

  /**
   * Builds an .xls with at most 65535 rows, and input lines past that are dropped without a
   * message.
   */
  public static void convertSVtoXLS(String fileInputPath, String fileOutputPath,
      String seperatorString, String sheetName) {
    char seperator = getSeperator(seperatorString);
    HSSFWorkbook hwb = new HSSFWorkbook();
    HSSFSheet sheet;
    // An empty sheet name gives a sheet called "sheet".
    if (sheetName.compareToIgnoreCase("") == 0) {
      sheet = hwb.createSheet("sheet");
    } else {
      sheet = hwb.createSheet(sheetName);
    }
    try {
      CSVReader reader = new CSVReader(new FileReader(fileInputPath), seperator);
      String[] ardata;
      int i = 0;
      // readNext runs before the count test, so when the limit is reached one more line is read
      // and discarded.
      while ((ardata = reader.readNext()) != null && i < 65535) {
        HSSFRow row = sheet.createRow(i);
        for (int p = 0; p < ardata.length; p++) {
          createCellValue(row, ardata[p], p);
        }
        i++;
      }
      FileOutputStream fileOut = new FileOutputStream(fileOutputPath);
      hwb.write(fileOut);
      fileOut.close();
      reader.close();
      System.out.println("Your xls file has been generated");
      System.exit(0);
    } catch (FileNotFoundException e) {
      // No stack trace is printed: exit 2 marks a missing input or unwritable output, and exit 3
      // marks any other I/O error.
      System.exit(2);
    } catch (IOException e) {
      System.exit(3);
    }
  }

  public static void convertSVtoXLSX(String fileInputPath, String fileOutputPath,
      String seperatorString, String sheetName) {
    char seperator = getSeperator(seperatorString);
    // SXSSFWorkbook keeps only a window of rows in memory and writes older rows to temporary
    // storage, so large inputs have no row cap here.
    SXSSFWorkbook xwb = new SXSSFWorkbook();
    SXSSFSheet sheet;
    if (sheetName.compareToIgnoreCase("") == 0) {
      sheet = xwb.createSheet("sheet");
    } else {
      sheet = xwb.createSheet(sheetName);
    }
    try {
      CSVReader reader = new CSVReader(new FileReader(fileInputPath), seperator);
      String[] ardata;
      int i = 0;
      while ((ardata = reader.readNext()) != null) {
        Row row = sheet.createRow(i);
        for (int p = 0; p < ardata.length; p++) {
          createCellValue(row, ardata[p], p);
        }
        i++;
        // After 300 rows, for example, rows 0 to 199 are flushed and only rows 200 to 299 stay
        // reachable through the sheet.
        if ((i % 100) == 0) {
          sheet.flushRows(100); // retain 100 last rows and flush all others
        }
      }
      FileOutputStream fileOut = new FileOutputStream(fileOutputPath);
      xwb.write(fileOut);
      fileOut.close();
      reader.close();
      System.out.println("Your xlsx file has been generated");
      System.exit(0);
    } catch (FileNotFoundException e) {
      System.exit(2);
    } catch (IOException e) {
      System.exit(3);
    }

  }

  /**
   * Stores the field at column p as a number, boolean or string cell, according to the type
   * getCellValue returns.
   */
  private static void createCellValue(Row row, String valueStr, int p) {
    Object value = getCellValue(valueStr);
    if (value instanceof Double) {
      Cell cell = row.createCell(p, Cell.CELL_TYPE_NUMERIC);
      cell.setCellValue((Double) value);
    } else if (value instanceof Boolean) {
      Cell cell = row.createCell(p, Cell.CELL_TYPE_BOOLEAN);
      cell.setCellValue((Boolean) value);
    } else {
      Cell cell = row.createCell(p, Cell.CELL_TYPE_BLANK);
      // The cast holds because getCellValue returns only a Double, a Boolean or a String, and
      // setting a String value makes the blank cell a string cell.
      cell.setCellValue((String) value);
    }
  }

  /**
   * The value that createCellValue stores for one field: a Double, a Boolean or a String.
   */
  static Object getCellValue(String valueStr) {
    // Trimming is used only for tests and numbers, so " 42 " becomes 42.0, while "abc " is
    // returned untrimmed.
    String value = valueStr.trim();
    if (value.compareToIgnoreCase("") != 0 && valueStr.compareToIgnoreCase("") != 0) {
      // Exponents and bare dots are not matched, so "1e5", "1." and ".5" stay strings.
      boolean isInteger = Pattern.matches("^[-+]?\\d+$", value);
      boolean isDouble = Pattern.matches("[-+]?\\d+\\.\\d+", value);
      if (isInteger == true || isDouble == true) {
        // A long digit string parses to the nearest double, so digits beyond about 16 significant
        // places are lost.
        double number = Double.parseDouble(value);
        return number;
      } else {
        // Matching ignores case, so "TRUE" and "False" become booleans.
        if (value.compareToIgnoreCase("true") == 0 || value.compareToIgnoreCase("false") == 0) {
          boolean valuebool = false;
          if (value.compareToIgnoreCase("true") == 0) {
            valuebool = true;
          }
          if (value.compareToIgnoreCase("false") == 0) {
            valuebool = false;
          }
          return valuebool;
        } else {
          return valueStr;
        }
      }
    } else {
      // A field that is empty or all whitespace returns the trimmed "", so it becomes an empty
      // string cell.
      return value;
    }
  }
}
