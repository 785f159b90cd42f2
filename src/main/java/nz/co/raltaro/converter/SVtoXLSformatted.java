package nz.co.raltaro.converter;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Comma-separated input only, because the reader uses its default separator. Output is a single
 * sheet named "new sheet", and numeric cells get a thousands-separated display format.
 */
public class SVtoXLSformatted {

  /**
   * @Description To convert a separated values string to xls using much
   *              formatting for numbers
   * @param fileInputPath
   * @param fileOutputPath
   */
  public static void convert(String fileInputPath, String fileOutputPath) {
    HSSFWorkbook hwb = new HSSFWorkbook();
    HSSFSheet sheet = hwb.createSheet("new sheet");
    HSSFCellStyle textCellStyle = hwb.createCellStyle();
    textCellStyle.setWrapText(true);
    CSVReader reader = null;
    String[] ardata = null;
    int i = 0;
    int columns = 0;
    double number = 0.0;
    try {
      reader = new CSVReader(new FileReader(fileInputPath));
      // Capped at 65535 rows to stay within the xls row limit.
      while ((ardata = reader.readNext()) != null && i < 65535) {
        HSSFRow row = sheet.createRow(i);
        if (i == 0) {
          // The column count comes from the first row only, and only those columns are auto-sized
          // later.
          columns = ardata.length;
        }
        for (int p = 0; p < ardata.length; p++) {
          HSSFCell cell = row.createCell(p);
          HSSFRichTextString data = new HSSFRichTextString(ardata[p]);
          String temp = data.getString();
          // The text value is set first and then replaced by a number if parsing succeeds.
          // "1,234.50" becomes 1234.5 with format "#,##0.00".
          cell.setCellValue(temp);
          try {
            // Commas are removed so that thousands separators parse. Anything Double.parseDouble
            // accepts becomes a number.
            number = Double.parseDouble(temp.replaceAll(",", ""));
            cell.setCellValue(number);
            cell.setCellStyle(getFormat(hwb, temp.replaceAll(",", "")));
          } catch (NumberFormatException nfe) {
            // more text
          }
        }
        i++;
      }
      reader.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      System.exit(2);
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(3);
    }
    try {
      for (int p = 0; p < columns; p++) {
        // Auto-sizing measures text with AWT fonts and needs a headless JVM or a display. On
        // failure, columns keep their default width and the file is still written.
        sheet.autoSizeColumn(p, true);
        // Column width is in 1/256 of a character, so +256 adds one character of padding, up to
        // the 255 character maximum.
        sheet.setColumnWidth(p, Math.min(sheet.getColumnWidth(p) + 256, 255 * 256));
      }
    } catch (Exception e) {
      // Not good, missing X server or no display var
      System.out.println("Error with something...");
      System.out.println("Probably missing a X server or no valid DISPLAY= env var for the auto resize calculations");
      e.printStackTrace();
    }

    // Wrap text in cells that contain line breaks
    for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= sheet.getLastRowNum(); rowIndex++) {
      HSSFRow row = sheet.getRow(rowIndex);
      if (row == null) {
        continue;
      }
      for (int cellnum = row.getFirstCellNum(); cellnum < row.getLastCellNum(); cellnum++) {
        HSSFCell c = row.getCell(cellnum);
        if (c.getCellType() == HSSFCell.CELL_TYPE_STRING) {
          String test = c.getRichStringCellValue().getString();
          if (test.indexOf('\n') >= 0) {
            c.setCellStyle(textCellStyle);
          }
        }
      }
    }

    try {
      FileOutputStream fileOut = new FileOutputStream(fileOutputPath);
      if (fileOut != null) {
        hwb.write(fileOut);
        fileOut.close();
        System.out.println("Your excel file has been generated");
        System.exit(0);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      System.exit(4);
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(5);
    }
    System.exit(7);
  }

  /**
   * Builds a number style with thousands grouping and one decimal place per character after the
   * first dot. "42" gives "#,##0" and "3.125" gives "#,##0.000". A leading dot, as in ".5", gets
   * no decimals. A style with the same format made by an earlier call is reused, as an xls
   * workbook holds at most 4000 styles.
   */
  static HSSFCellStyle getFormat(HSSFWorkbook hwb, String data) {
    String format = data;
    // Create number format
    format = format.replaceAll("[0-9]", "#");
    String formatString = "#,##0";
    if (format.indexOf('.') > 0) {
      formatString += ".";
      for (int i = format.indexOf('.') + 1; i < format.length(); i++) {
        formatString += "0";
      }
    }

    short dataFormat = hwb.createDataFormat().getFormat(formatString);
    for (short s = 0; s < hwb.getNumCellStyles(); s++) {
      if (hwb.getCellStyleAt(s).getDataFormat() == dataFormat) {
        return hwb.getCellStyleAt(s);
      }
    }

    // create cell style
    HSSFCellStyle numberCellStyle = hwb.createCellStyle();
    numberCellStyle.setDataFormat(dataFormat);
    return numberCellStyle;
  }
}
