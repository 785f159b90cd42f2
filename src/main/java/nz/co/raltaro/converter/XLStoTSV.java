package nz.co.raltaro.converter;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * If given a TSV seperator (t that equals chr 09) then create a TSV (tab seperated values)
 *<br>
 * If given a , seperator (comma) then create a CSV (comma seperated values)
 */
public class XLStoTSV {

    /**
     * Every record is ended with CRLF, whatever the separator.
     */
    public static final String LINE_END = "\r\n";

    public static void main(String[] args) {

        if (args.length != 3) {
            System.out.println("Error in the arguments.");
            System.out.println("Please provide an input, output filename and a seperator");
            System.out.println("java -Djava.awt.headless=true -Xms32m -Xmx512m -jar xlstosv.jar input.xls output.csv seperator");
            System.out.println("Examples:");
            System.out.println("java -Djava.awt.headless=true -Xms32m -Xmx512m -jar xlstosv.jar input.xls output.csv ,");
            System.out.println("java -Djava.awt.headless=true -Xms32m -Xmx512m -jar xlstosv.jar input.xls output.tsv t");
            System.exit(1);
            return;

        }
        String fileInputName = args[0];
        String fileOutputName = args[1];
        String seperatorString = args[2];
        // Tab is the default. Any separator argument other than "," or "t", for example ";", still
        // produces tab output.
        char seperator = '\t';
        if (seperatorString.compareTo(",") == 0) {
            seperator = ',';
        }
        if (seperatorString.compareTo("t") == 0) {
            seperator = '\t';
        }

        // Attempt to process the excel file
        try {

            // Connect to the file and parse it in to a workbook
            InputStream myxls = new FileInputStream(fileInputName);

            HSSFWorkbook hwb = new HSSFWorkbook(myxls);
            // Only the sheet that was active when the file was saved is exported.
            HSSFSheet sheet = hwb.getSheetAt(hwb.getActiveSheetIndex());

            // Create the CSV file writer with the desired options
            CSVWriter writer = new CSVWriter(new FileWriter(fileOutputName), seperator, CSVWriter.DEFAULT_QUOTE_CHARACTER, LINE_END);

            // Loop through every row and column in the sheet
            for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                HSSFRow row = sheet.getRow(rowIndex);
                // a blank row becomes an empty line
                if (row == null) {
                    writer.writeNext(new String[0]);
                    continue;
                }
                // initialise entries array to correct length
                int cells = row.getLastCellNum() - row.getFirstCellNum();
                String entries[] = new String[cells];
                int i = 0;
                for (int cellnum = row.getFirstCellNum(); cellnum < row.getLastCellNum(); cellnum++) {
                    String data = "";
                    // Cell positions with no cell inside the row's range become empty fields.
                    HSSFCell c = row.getCell(cellnum);
                    if (c != null) {
                        if (c.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                            data = c.getRichStringCellValue().getString();
                        }
                        if (c.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                            // Double.toString writes whole numbers as "3.0" and large values in
                            // exponent form, such as "1.0E7". Date cells are numeric, so they come
                            // out as serial numbers.
                            data = Double.toString(c.getNumericCellValue());
                        }
                        if (c.getCellType() == HSSFCell.CELL_TYPE_BOOLEAN) {
                            if (c.getBooleanCellValue()) {
                                data = "true";
                            } else {
                                data = "false";
                            }
                        }
                        // Only the cached result is used. Boolean or error results, like blank
                        // cells, leave the field empty.
                        if (c.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
                            if (c.getCachedFormulaResultType() == HSSFCell.CELL_TYPE_NUMERIC) {
                                data = Double.toString(c.getNumericCellValue());
                            } else if (c.getCachedFormulaResultType() == HSSFCell.CELL_TYPE_STRING) {
                                data = c.getRichStringCellValue().getString();
                            }
                        }
                    }
                    entries[i++] = data;

                }
                // Write the row in the record entries array to a file
                writer.writeNext(entries);

            }

            writer.close();
            System.out.println("Your sperated values file has been generated");
            System.exit(0);

        } catch (IOException e) {
            // Exit 1 here is the same code used for bad arguments. A missing input file also ends
            // up here.
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(2);


    }
}
