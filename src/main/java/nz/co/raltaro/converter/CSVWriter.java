/*
 * Extends the opencsv writer so that raw, unquoted lines can be written between quoted rows,
 * through the same Writer the parent was given.
 */
package nz.co.raltaro.converter;

import java.io.IOException;
import java.io.Writer;

/**
 * The opencsv writer, with a line that is written as it is, unquoted.
 */
public class CSVWriter extends au.com.bytecode.opencsv.CSVWriter {

  /**
   * The same Writer passed to the parent; writeManualLine writes to it directly.
   */
  private Writer rawWriter;
  private String lineEnd;

  public CSVWriter(Writer writer, char separator, char quotechar, String lineEnd) {
    super(writer, separator, quotechar, lineEnd);
    this.rawWriter = writer;
    this.lineEnd = lineEnd;
  }

  /**
   * Writes the line and the line end to the same writer as writeNext, so the lines stay in order.
   */
  public void writeManualLine(String line) throws IOException {
    // Nothing in line is quoted or escaped, so a separator inside it splits fields when the file
    // is read back.
    rawWriter.write(line + lineEnd);
  }
}
