/*
 * Base for tests that run the converters' mains in a separate JVM and inspect the files they
 * leave. Each test gets a fresh temporary folder; run starts the child there with this JVM's java
 * and class path, stores its merged output in output and returns its exit code, while file, write
 * and lines resolve names against the same folder. writeWorkbook builds the shared fixture
 * workbook through the POI interfaces, so one method serves both xls and xlsx.
 */
package nz.co.raltaro.converter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Every main ends in System.exit, so each is started in a child JVM, in a temporary folder that
 * holds the files it reads and writes.
 */
public abstract class ChildJvmTestBase {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  protected static final Date DATE = new GregorianCalendar(2024, Calendar.JANUARY, 31).getTime();
  /** DATE in the short date form that the converters write. */
  protected static final String SHORT_DATE = DateFormat.getDateInstance(DateFormat.SHORT).format(DATE);

  /** What the last child JVM printed. */
  protected String output;

  protected int run(Class<?> main, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), main.getName()));
    command.addAll(Arrays.asList(args));
    // Relative file names in args resolve against the temporary folder; stderr is merged so stack
    // traces land in output.
    Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
    // The output is read to its end before waiting, so a child that fills the pipe cannot block.
    output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return process.waitFor();
  }

  protected File file(String name) {
    return new File(folder.getRoot(), name);
  }

  protected void write(String name, String text) throws Exception {
    Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  protected List<String> lines(String name) throws Exception {
    return Files.readAllLines(file(name).toPath(), StandardCharsets.UTF_8);
  }

  /**
   * Two sheets. The first has an empty first column, a missing second row, and in its third row
   * a text with a comma, a whole number, an empty column, a decimal, a boolean, a numeric and a
   * string formula, and a date; a fourth row without cells.
   */
  protected void writeWorkbook(Workbook wb, String name) throws Exception {
    Sheet sheet = wb.createSheet("first");
    Row row = sheet.createRow(0);
    row.createCell(1).setCellValue("name");
    row.createCell(2).setCellValue("amount");
    row.createCell(3).setCellValue("flag");
    row = sheet.createRow(2);
    row.createCell(1).setCellValue("a, b");
    row.createCell(2).setCellValue(2);
    row.createCell(4).setCellValue(2.5);
    row.createCell(5).setCellValue(true);
    // C3 holds 2, so the cached result is 6.
    row.createCell(6).setCellFormula("C3*3");
    // A string formula, cached as "abcd".
    row.createCell(7).setCellFormula("\"ab\"&\"cd\"");
    Cell date = row.createCell(8);
    date.setCellValue(DATE);
    CellStyle dateStyle = wb.createCellStyle();
    // The date format is what lets readers tell this numeric cell is a date.
    dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
    date.setCellStyle(dateStyle);
    sheet.createRow(3);
    // Stores every formula's result in the file; the streaming xlsx reader only reads cached
    // values.
    wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
    wb.createSheet("second").createRow(0).createCell(0).setCellValue("other");
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(file(name))) {
      wb.write(out);
    }
  }
}
