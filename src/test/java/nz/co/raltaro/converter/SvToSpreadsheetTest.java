/*
 * Checks the reverse direction, where a csv or tsv line becomes a typed row in an xls or xlsx
 * sheet, and that wrong calls to Convert exit with 1.
 */
package nz.co.raltaro.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class SvToSpreadsheetTest extends ChildJvmTestBase {

  /** A whole number, a decimal, a boolean and a text, the sheet named as asked. */
  private void assertTypedRow(Workbook wb, String sheetName) throws Exception {
    Row row = wb.getSheet(sheetName).getRow(0);
    // 12 is a numeric cell, and -3.25 below shows that a sign and a fraction are kept.
    assertEquals(Cell.CELL_TYPE_NUMERIC, row.getCell(0).getCellType());
    assertEquals(12.0, row.getCell(0).getNumericCellValue(), 0);
    assertEquals(-3.25, row.getCell(1).getNumericCellValue(), 0);
    assertEquals(Cell.CELL_TYPE_BOOLEAN, row.getCell(2).getCellType());
    assertTrue(row.getCell(2).getBooleanCellValue());
    assertEquals(Cell.CELL_TYPE_STRING, row.getCell(3).getCellType());
    // An exponent form is not typed as a number and stays text.
    assertEquals("1e3", row.getCell(3).getStringCellValue());
    wb.close();
  }

  @Test
  public void csvToXlsTypesTheCells() throws Exception {
    write("in.csv", "12,-3.25,True,1e3\n");
    assertEquals(output, 0, run(Convert.class, "in.csv", "out.xls"));
    assertTypedRow(new HSSFWorkbook(new FileInputStream(file("out.xls"))), "sheet");
  }

  @Test
  public void tsvToXlsxStreamedTypesTheCells() throws Exception {
    write("in.tsv", "12\t-3.25\tTrue\t1e3\n");
    // The fourth argument names the sheet here as well.
    assertEquals(output, 0, run(Convert.class, "in.tsv", "out.xlsx", "t", "named"));
    assertTypedRow(new XSSFWorkbook(new FileInputStream(file("out.xlsx"))), "named");
  }

  @Test
  public void wrongCallsExitOne() throws Exception {
    assertEquals(1, run(Convert.class));
    // With no arguments the usage text lists both the SVG commands and the spreadsheet outputs.
    assertTrue(output, output.contains("SVGtoPDF") && output.contains("output.[xls,xlsx,ods]"));
    // SVG commands with too few arguments also exit with 1.
    assertEquals(1, run(Convert.class, "SVGtoPDF", "out.pdf"));
    assertEquals(1, run(Convert.class, "SVGtoPNG", "out.png", "p"));
    write("in.csv", "1\n");
    // An unknown output extension exits with 1 and says so.
    assertEquals(1, run(Convert.class, "in.csv", "out.unknown"));
    assertTrue(output, output.contains("No conversion type"));
  }
}
