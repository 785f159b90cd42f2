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
 * A nicer utility to convert a CSV file in to an Excel format while all the numbers will be formatted.
 * Also text wrapping for multiline columns is done.
 * There is some sizing of columns.
 * <br>
 * Usage: java -Djava.awt.headless=true -Xms32m -Xmx512m -jar csvtoxls.jar input.csv output.xls
 */
public class CSVtoXLSformatted {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("Error in the arguments.");
            System.out.println("Please provide an input and output file.");
            System.out.println("java -Djava.awt.headless=true -Xms32m -Xmx512m -jar csvtoxls.jar input.csv output.xls");
            System.exit(1);
            return;
        }
        String fileInputName = args[0];
        String fileOutputName = args[1];

        // Create a new blank workbook
        HSSFWorkbook hwb = new HSSFWorkbook();

        // Create a new blank worksheet
        HSSFSheet sheet = hwb.createSheet("new sheet");

        // This is one shared style, applied later only to string cells with embedded line breaks.
        HSSFCellStyle textCellStyle = hwb.createCellStyle();
        textCellStyle.setWrapText(true);

        // initialise some counters and stats
        int i = 0;
        int columns = 0;
        double number = 0.0d;

        try {

            CSVReader reader = new CSVReader(new FileReader(fileInputName));
            String[] ardata;
            // Loop through an array of the each line in the CSV file
            for (; (ardata = reader.readNext()) != null && i < ((1 << 16) - 1); i++) {
                // Rows are capped at 65535 (indices 0 to 65534), the same limit as CSVtoXLS.
                HSSFRow row = sheet.createRow(i);
                // Only the first row's width decides how many columns get auto-sized. Columns past
                // that width in later, wider rows keep the default width.
                if (i == 0) columns = ardata.length; // the count of columns where we have set as an initial row length. May not actually be the best.

                // Loop through each item in the line
                for (int p = 0; p < ardata.length; p++) {
                    HSSFCell cell = row.createCell(p);
                    HSSFRichTextString data = new HSSFRichTextString(ardata[p]);
                    String temp = data.getString();
                    // The cell is stored as text first. If the value parses as a number below,
                    // that text is replaced by a numeric value with a matching format.
                    cell.setCellValue(data);

                    // Convert the data in to a double, and change the format of the cell to match.
                    try {
                        // Thousands separators are removed before parsing, so "1,234.50" becomes
                        // 1234.5. Double.parseDouble also accepts forms such as "1e3", "NaN" and
                        // surrounding whitespace, so those become numbers too.
                        number = Double.parseDouble(temp.replaceAll(",", ""));
                        cell.setCellValue(number);
                        cell.setCellStyle(getFormat(hwb, temp.replaceAll(",", "")));
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Both read failures exit here, so no output file is written.
            e.printStackTrace();
            System.exit(2);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(3);
        }

        try {
            // auto resize the columns widths, then add a little padding to each
            // THIS NEEDS A X DISPLAY running somewhere. Even if not on the console evoked from :)
            for (int p = 0; p < columns; p++) {
                // Auto-sizing measures text with AWT font metrics, which is why the usage line
                // sets java.awt.headless. The true argument includes merged cells in the
                // measurement.
                sheet.autoSizeColumn(p, true);
                // Widths are in 1/256ths of a character, so adding 256 pads each column by about
                // one character, up to the 255 character maximum.
                sheet.setColumnWidth(p, Math.min(sheet.getColumnWidth(p) + 256, 255 * 256));
            }
        }
        catch (Exception e) {
            // A sizing failure is not fatal. The file is still written, and any columns not yet
            // sized keep their default width.
            System.out.println("Error with something...");
            System.out.println("Probably missing a X server or no valid DISPLAY= env var for the auto resize calculations");
            e.printStackTrace();
        }

        // Format the text cells to look nice and dandy
        for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            HSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            for (int cellnum = row.getFirstCellNum(); cellnum < row.getLastCellNum(); cellnum++) {
                // Cells were created contiguously from index 0, so no gaps exist within these
                // bounds.
                HSSFCell c = row.getCell(cellnum);
                if (c.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                    // A line break in any position counts. Numeric cells are never restyled here
                    // and keep their number format.
                    if (c.getRichStringCellValue().getString().indexOf('\n') >= 0) {
                        c.setCellStyle(textCellStyle);
                    }
                }
            }
        }

        // Finally write it all to the output file :)
        try {

            FileOutputStream fileOut = new FileOutputStream(fileOutputName);
            if (fileOut != null) {
                hwb.write(fileOut);
                fileOut.close();
                System.out.println("Your excel file has been generated");
                System.exit(0);
            } else {
                System.out.println("fileOutputName error. Could not create output file.");
                System.exit(6);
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
     * Builds a number format that keeps the decimal places of the source text. For example,
     * "1234.50" gives "#,##0.00" and "42" gives "#,##0". Only a point after the first character
     * adds decimals, so ".5" gives "#,##0".
     */
    static HSSFCellStyle getFormat(HSSFWorkbook hwb, String data) {
        String format = data;
        format = format.replaceAll("[0-9]", "#");
        String formatString = "#,##0";
        if (format.indexOf('.') > 0) {
            formatString += ".";
            for (int i = format.indexOf('.') + 1; i < format.length(); i++) {
                formatString += "0";
            }
        }
        // A style is created once for each format and then reused, as an xls workbook holds at
        // most 4000 styles.
        short dataFormat = hwb.createDataFormat().getFormat(formatString);
        for (short s = 0; s < hwb.getNumCellStyles(); s++) {
            if (hwb.getCellStyleAt(s).getDataFormat() == dataFormat) {
                return hwb.getCellStyleAt(s);
            }
        }
        HSSFCellStyle numberCellStyle = hwb.createCellStyle();
        numberCellStyle.setDataFormat(dataFormat);
        return numberCellStyle;
    }
}
