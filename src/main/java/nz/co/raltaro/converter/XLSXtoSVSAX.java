/*
 * Streams one worksheet of an xlsx package into a CSVWriter by parsing its XML with SAX events.
 * processAllSheets chooses the sheet and hands its stream to a SheetHandler, which uses the
 * read-only shared-string table and the styles table. The handler keeps row and cell state across
 * startElement, characters and endElement: a row start writes filler lines for skipped rows, each
 * cell end stores its text at its column, and a row end writes the collected fields.
 */
package nz.co.raltaro.converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * @Description Streams one sheet of an xlsx package to separated values with the SAX event API,
 *              so the workbook is never held in memory. Cell text follows Excel.getCellContent
 */
public class XLSXtoSVSAX {

  /**
   * Walks the sheets in order and converts the one named sheetName (any case), or the first sheet
   * when sheetName is empty. A name that matches no sheet throws, as the xls route does.
   */
  public void processAllSheets(OPCPackage pkg, String sheetName, CSVWriter writer) throws Exception {
    XSSFReader xssfReader = new XSSFReader(pkg);
    ReadOnlySharedStringsTable sharedStrings = new ReadOnlySharedStringsTable(pkg);
    StylesTable styles = xssfReader.getStylesTable();
    // Sheets come in workbook order, and getSheetName names the stream last returned by next, so
    // it is read only after next.
    XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
    while (sheets.hasNext()) {
      InputStream sheet = sheets.next();
      // Only the first matching sheet is converted; with an empty name that is always the first
      // sheet.
      if (sheetName.length() < 1 || sheets.getSheetName().compareToIgnoreCase(sheetName) == 0) {
        XMLReader parser = SAXHelper.newXMLReader();
        parser.setContentHandler(new SheetHandler(sharedStrings, styles, writer));
        parser.parse(new InputSource(sheet));
        // Each stream is closed whether it was parsed or skipped.
        sheet.close();
        return;
      }
      sheet.close();
    }
    // A workbook with no sheets ends here too, even when sheetName is empty.
    throw new IllegalArgumentException("No sheet named " + sheetName);
  }

  /**
   * Collects the cells of each row by the column of their reference, so that empty columns keep
   * their place, and writes the row when it ends.
   */
  private static class SheetHandler extends DefaultHandler {
    private ReadOnlySharedStringsTable sharedStrings;
    private StylesTable styles;
    private CSVWriter writer;
    private ArrayList<String> entries = new ArrayList<String>();
    /**
     * -1 until the first row starts, which also keeps gap lines from being written before it.
     */
    private int lastRow = -1;
    /**
     * Column index of the current cell, taken from the letters of its reference.
     */
    private int column;
    /**
     * The cell's t and s attributes, null when absent; s is an index into styles.
     */
    private String cellType;
    private String cellStyle;
    /**
     * True only inside a v or t element, so text of other elements, such as a formula's f, is not
     * collected.
     */
    private boolean inValue = false;
    /**
     * Holds the current cell's text, which characters may deliver in several pieces.
     */
    private StringBuilder value = new StringBuilder();

    SheetHandler(ReadOnlySharedStringsTable sharedStrings, StylesTable styles, CSVWriter writer) {
      this.sharedStrings = sharedStrings;
      this.styles = styles;
      this.writer = writer;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
        throws SAXException {
      if (localName.equals("row")) {
        String ref = attributes.getValue("r");
        // The r attribute is 1-based, so r="3" gives row index 2; without it the row follows the
        // last one.
        int rowIndex = (ref == null) ? lastRow + 1 : Integer.parseInt(ref) - 1;
        // A row number that the sheet skips is written as a single-space line, as the xls route
        // does, so later rows keep their line positions.
        for (int skipped = lastRow + 1; lastRow >= 0 && skipped < rowIndex; skipped++) {
          try {
            // With lastRow 0 and rowIndex 2 this runs once, for row index 1; rows skipped before
            // the first row give no line.
            writer.writeManualLine(" ");
          } catch (IOException e) {
            // SAX callbacks can only throw SAXException, so the write failure is wrapped and ends
            // the parse.
            throw new SAXException(e);
          }
        }
        lastRow = rowIndex;
        entries.clear();
      } else if (localName.equals("c")) {
        String ref = attributes.getValue("r");
        // A reference such as "C3" gives column 2; without one the cell goes after those already
        // collected.
        column = (ref == null) ? entries.size() : new CellReference(ref).getCol();
        cellType = attributes.getValue("t");
        cellStyle = attributes.getValue("s");
        // Cleared per cell so a cell with no v element yields "" rather than the previous cell's
        // text.
        value.setLength(0);
      } else if (localName.equals("v") || localName.equals("t")) {
        // t also matches the text element of an inline string.
        inValue = true;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (inValue) {
        value.append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
      if (localName.equals("v") || localName.equals("t")) {
        inValue = false;
      } else if (localName.equals("c")) {
        // Pads with nulls up to the column, so a cell in column 2 of an empty row gives [null,
        // null, text]; nulls are written as empty, unquoted fields.
        while (entries.size() <= column) {
          entries.add(null);
        }
        entries.set(column, getCellContent());
      } else if (localName.equals("row")) {
        // A row with no cells writes an empty line; rows are not padded to a common width.
        writer.writeNext(entries.toArray(new String[entries.size()]));
      }
    }

    /**
     * Shared and inline strings as text, booleans true/false, numbers and dates as
     * Excel.getCellContent writes them, and formulas by their cached value.
     */
    private String getCellContent() {
      String data = value.toString();
      if (cellType == null || cellType.equals("n")) {
        // A numeric cell without a value, such as a styled blank, gives an empty field.
        if (data.length() < 1) {
          return "";
        }
        double number = Double.parseDouble(data);
        // Only a styled number within Excel's date range can be a date; its style's format then
        // decides.
        if (cellStyle != null && DateUtil.isValidExcelDate(number)) {
          XSSFCellStyle style = styles.getStyleAt(Integer.parseInt(cellStyle));
          if (DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())) {
            return Excel.getDateContent(DateUtil.getJavaDate(number));
          }
        }
        return Excel.getNumberContent(number);
      } else if (cellType.equals("s")) {
        // For a shared string the value is an index into the shared-string table.
        return new XSSFRichTextString(sharedStrings.getEntryAt(Integer.parseInt(data))).toString();
      } else if (cellType.equals("b")) {
        // Booleans are stored as 1 or 0.
        return Boolean.toString(data.equals("1"));
      } else if (cellType.equals("str") || cellType.equals("inlineStr")) {
        // A formula with a text result (str) keeps its cached text; an inline string keeps its t
        // text.
        return data;
      }
      // Errors and any other type give ""
      return "";
    }
  }
}
