/*
 * Checks the single-purpose converter mains and SVtoXLSformatted against small csv inputs and the
 * fixture workbook, reading the xls results back with POI. CSV holds a quoted number with a
 * thousands comma and a quoted field with a line break, the two cases the formatted converters
 * shape differently.
 */
package nz.co.raltaro.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class UtilitiesTest extends ChildJvmTestBase {

  private static final String CSV = "a,\"1,234.50\"\nb,\"multi\nline\"\n";
  /** More numeric cells than the 4000 styles an xls workbook can hold. */
  private static final String MANY_NUMBERS = CSV + String.join("", Collections.nCopies(2100, "1,2.5\n"));

  /** Starts SVtoXLSformatted.convert, which no main of the program calls. */
  public static class ConvertFormatted {
    public static void main(String[] args) {
      SVtoXLSformatted.convert(args[0], args[1]);
    }
  }

  private HSSFSheet read(String name) throws Exception {
    return new HSSFWorkbook(new FileInputStream(file(name))).getSheetAt(0);
  }

  @Test
  public void csvToXlsKeepsEveryValueAsText() throws Exception {
    write("in.csv", CSV);
    assertEquals(output, 0, run(CSVtoXLS.class, "in.csv", "out.xls"));
    HSSFCell cell = read("out.xls").getRow(0).getCell(1);
    assertEquals(HSSFCell.CELL_TYPE_STRING, cell.getCellType());
    // The plain converter keeps the comma-grouped text instead of a number.
    assertEquals("1,234.50", cell.getStringCellValue());
  }

  /** A number gets a matching format, and multi-line text on the last row wraps. */
  private void assertFormatted(String name) throws Exception {
    HSSFSheet sheet = read(name);
    HSSFCell number = sheet.getRow(0).getCell(1);
    assertEquals(1234.5, number.getNumericCellValue(), 0);
    // The two decimals and the thousands grouping of the input show in the format.
    assertEquals("#,##0.00", number.getCellStyle().getDataFormatString());
    assertTrue(sheet.getRow(1).getCell(1).getCellStyle().getWrapText());
    // Only the multi-line cell wraps, not its neighbour in the same row.
    assertFalse(sheet.getRow(1).getCell(0).getCellStyle().getWrapText());
  }

  @Test
  public void csvToXlsFormatted() throws Exception {
    write("in.csv", MANY_NUMBERS);
    assertEquals(output, 0, run(CSVtoXLSformatted.class, "in.csv", "out.xls"));
    assertFormatted("out.xls");
  }

  @Test
  public void svToXlsFormattedWrapsTheLastRow() throws Exception {
    write("in.csv", MANY_NUMBERS);
    assertEquals(output, 0, run(ConvertFormatted.class, "in.csv", "out.xls"));
    assertFormatted("out.xls");
  }

  @Test
  public void xlsToTsv() throws Exception {
    writeWorkbook(new HSSFWorkbook(), "in.xls");
    assertEquals(output, 0, run(XLStoTSV.class, "in.xls", "out.tsv", "t"));
    // This converter writes the missing row as an empty line and starts each row at the first
    // existing cell.
    assertEquals(Arrays.asList("\"name\"\t\"amount\"\t\"flag\"", ""), lines("out.tsv").subList(0, 2));
    // Numbers keep their .0, and the empty column becomes a quoted empty field.
    assertTrue(lines("out.tsv").get(2).startsWith("\"a, b\"\t\"2.0\"\t\"\"\t\"2.5\"\t\"true\"\t\"6.0\"\t\"abcd\""));
  }
}
