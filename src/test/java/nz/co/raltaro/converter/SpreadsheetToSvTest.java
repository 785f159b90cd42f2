/*
 * Checks that xls, xlsx and ods files convert to separated values, through Convert's argument
 * handling or a direct call. Each test writes its input into the child's folder, runs the
 * conversion, and compares the written lines with expected, the fixture workbook's rows in the
 * shared text forms.
 */
package nz.co.raltaro.converter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.github.miachm.sods.Sheet;
import com.github.miachm.sods.SpreadSheet;

public class SpreadsheetToSvTest extends ChildJvmTestBase {

  private List<String> expected(String separator) {
    // Column A is empty, so each row starts with an unquoted empty field; the missing second row
    // is a single space, and the cell-less fourth row an empty line.
    return Arrays.asList(String.join(separator, "", "\"name\"", "\"amount\"", "\"flag\""), " ",
        String.join(separator, "", "\"a, b\"", "\"2\"", "", "\"2.5\"", "\"true\"", "\"6\"", "\"abcd\"",
            "\"" + SHORT_DATE + "\""), "");
  }

  /** Starts Excel.convertXLSXtoSV, which no main of the program calls. */
  public static class ConvertWholeWorkbook {
    public static void main(String[] args) {
      Excel.convertXLSXtoSV(args[0], args[1], args[2], args[3]);
    }
  }

  @Test
  public void xlsToSeparatedValues() throws Exception {
    writeWorkbook(new HSSFWorkbook(), "in.xls");
    // With only the file names given, the separator follows the output extension: comma for csv,
    // tab for tsv.
    assertEquals(output, 0, run(Convert.class, "in.xls", "out.csv"));
    assertEquals(expected(","), lines("out.csv"));
    assertEquals(output, 0, run(Convert.class, "in.xls", "out.tsv"));
    assertEquals(expected("\t"), lines("out.tsv"));
    assertEquals(output, 0, run(Convert.class, "in.xls", "out.txt", ";"));
    assertEquals(expected(";"), lines("out.txt"));
    // The fourth argument picks a sheet by name.
    assertEquals(output, 0, run(Convert.class, "in.xls", "second.csv", ",", "second"));
    assertEquals(Arrays.asList("\"other\""), lines("second.csv"));
  }

  @Test
  public void xlsxToSeparatedValuesStreamed() throws Exception {
    writeWorkbook(new XSSFWorkbook(), "in.xlsx");
    assertEquals(output, 0, run(Convert.class, "in.xlsx", "out.csv"));
    assertEquals(expected(","), lines("out.csv"));
    assertEquals(output, 0, run(Convert.class, "in.xlsx", "second.csv", ",", "second"));
    assertEquals(Arrays.asList("\"other\""), lines("second.csv"));
  }

  @Test
  public void xlsxToSeparatedValuesThroughTheWorkbook() throws Exception {
    writeWorkbook(new XSSFWorkbook(), "in.xlsx");
    // An empty sheet name converts the first sheet.
    assertEquals(output, 0, run(ConvertWholeWorkbook.class, "in.xlsx", "out.txt", ";", ""));
    assertEquals(expected(";"), lines("out.txt"));
  }

  @Test
  public void odsToAndFromSeparatedValues() throws Exception {
    // The fifth field is empty, so only the first four and the sixth are compared below.
    write("in.csv", "7,2.5,TRUE,\"x, y\",,text\n");
    assertEquals(output, 0, run(Convert.class, "in.csv", "out.ods"));
    Object[][] values = new SpreadSheet(file("out.ods")).getSheet("sheet").getDataRange().getValues();
    // 7 comes back as a double and TRUE as a boolean.
    assertEquals(Arrays.asList(7.0, 2.5, true, "x, y"), Arrays.asList(values[0]).subList(0, 4));
    assertEquals("text", values[0][5]);
    assertEquals(output, 0, run(Convert.class, "out.ods", "back.csv"));
    // The whole number returns without a fraction and the empty cell as an unquoted empty field.
    assertEquals(Arrays.asList("\"7\",\"2.5\",\"true\",\"x, y\",,\"text\""), lines("back.csv"));

    SpreadSheet twoSheets = new SpreadSheet();
    for (String name : new String[] {"first", "second"}) {
      Sheet sheet = new Sheet(name, 1, 2);
      sheet.getRange(0, 0, 1, 2).setValues(name, 3.0);
      twoSheets.appendSheet(sheet);
    }
    twoSheets.save(file("two.ods"));
    // "t" as the separator argument means a tab.
    assertEquals(output, 0, run(Convert.class, "two.ods", "second.tsv", "t", "second"));
    assertEquals(Arrays.asList("\"second\"\t\"3\""), lines("second.tsv"));
  }
}
