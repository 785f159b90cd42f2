package nz.co.raltaro.converter;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * A utility to convert a CSV file in to an Excel format.
 */
public class CSVtoXLS {

    /**
     * Expects two arguments, the CSV input path and the .xls output path. Exit codes are 0 for
     * success, 1 for bad arguments, 2 for a file that cannot be opened and 3 for other I/O errors.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.exit(1);
            return;
        }
        String fileInputName = args[0];
        String fileOutputName = args[1];

        // Create a new blank workbook
        HSSFWorkbook hwb = new HSSFWorkbook();
        HSSFSheet sheet = hwb.createSheet("new sheet");

        try {

            CSVReader reader = new CSVReader(new FileReader(fileInputName));
            String[] ardata;
            // Loop through an array of the each line in the CSV file
            for (int i = 0; (ardata = reader.readNext()) != null && i < ((1 << 16) - 1); i++) {
                // The loop stops at (1 << 16) - 1 = 65535 rows, indices 0 to 65534. Any later CSV
                // lines are dropped without a message.
                HSSFRow row = sheet.createRow(i);

                // Loop through each item in the line
                for (int p = 0; p < ardata.length; p++) {
                    HSSFCell cell = row.createCell(p);
                    // Every value is stored as text, including numbers.
                    cell.setCellValue(new HSSFRichTextString(ardata[p]));
                }
            }

            FileOutputStream fileOut = new FileOutputStream(fileOutputName);
            hwb.write(fileOut);
            fileOut.close();
            System.exit(0);

        } catch (FileNotFoundException e) {
            // This catch must come before IOException, because FileNotFoundException is a subclass
            // of it. It covers both a missing input file and an output path that cannot be
            // created.
            e.printStackTrace();
            System.exit(2);
        } catch (IOException e) {
            System.exit(3);
        }
    }
}
