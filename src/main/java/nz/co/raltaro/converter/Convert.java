package nz.co.raltaro.converter;

import java.io.File;

import nz.co.raltaro.converter.svg.SVGtoPDF;
import nz.co.raltaro.converter.svg.SVGtoTIFF;

/**
 * 
 * @Description This class is used to handle any file that comes through
 *              e.g. from the command line. A first argument containing "SVGto" selects an SVG
 *              conversion; otherwise it reads the files extentions and calls the appropriate method
 */
public class Convert {
  /**
   * Used only in the usage text printed below.
   */
  private final static String JAVAOPTS = "-Djava.awt.headless=true -Xms32m -Xmx512m -jar converter.jar";

  private static boolean extCmp(String ext, String test) {
    if (ext.compareToIgnoreCase(test) == 0) {
      return true;
    } else {
      return false;
    }
  }

  public static void main(String[] args) {

    System.out.println("Running Acme converter.");

    if (args.length < 1) {
      System.out.println("Required Parameter 1: Convertion Type");
      System.out.println("SVG: SVGtoPDF SVGtoTIFF");
      // The spreadsheet route prints its own usage and exits 1
      ConvertSS(args);
      System.exit(1);
    }
    String conversionType = args[0];

    // Any type containing "SVGto" (case-sensitive) reaches ConvertSVG. One matching neither
    // SVGtoPDF nor SVGtoTIFF ends there with "No conversion type" and exit 1.
    if (conversionType.indexOf("SVGto") >= 0) {
      System.out.println("Converting... " + conversionType);
      ConvertSVG(args);
      System.out.println("Conversion complete.");
      System.exit(0);
    }

    // The spreadsheet route exits when it converts; anything it leaves ends here.
    ConvertSS(args);
    System.out.println("No conversion type");
    System.exit(1);
  }

  private static void ConvertSVG(String[] args) {
    String inputFilePath;
    String outputFilePath;
    String pageCountString = "1";

    if (args.length < 3) {
      System.out.println("Error in the arguments.");
      System.out.println("Please provide a conversion type, input and output file [and seperator]");
      System.out.println("SVG Conversion types: ");
      System.out.println("SVGtoPDF and SVGtoTIFF");
      System.out.println("");
      System.out.println("java " + JAVAOPTS + " SVGtoPDF output.pdf inputbasepath pagecount");
      System.out.println("");
      System.out.println("java " + JAVAOPTS + " SVGtoTIFF output.tif inputbasepath pagecount");
      System.exit(1);
    }

    String conversionType = args[0];
    // The output file comes before the input base path. The page count defaults to "1" when a
    // fourth argument is absent.
    outputFilePath = args[1];
    inputFilePath = args[2];
    if (args.length > 3) {
      pageCountString = args[3];
    }

    if (conversionType.compareToIgnoreCase("SVGtoTIFF") == 0) {
      SVGtoTIFF.convert(outputFilePath, inputFilePath, pageCountString);
    } else if (conversionType.compareToIgnoreCase("SVGtoPDF") == 0) {
      SVGtoPDF converter = new SVGtoPDF();
      boolean converted = converter.convert(outputFilePath, inputFilePath, pageCountString);
      // The per-page PDFs are removed whatever convert returned
      converter.CleanUpTemp();
      if (!converted) {
        System.out.println("Conversion failed.");
        System.exit(1);
      }
    } else {
      System.out.println("No conversion type");
      System.exit(1);
    }

  }

  /**
   * Direction is chosen by the input extension: xls, xlsx or ods input is written out as separated
   * values, and any other input becomes the spreadsheet type named by the output extension. "t"
   * stands for tab throughout.
   */
  private static void ConvertSS(String[] args) {
    // With fewer than two arguments, only the usage is printed and the exit code is 1.
    if (args.length < 2) {
      System.out.println("Error in the arguments.");
      System.out.println("Please provide an input and output file.");
      System.out.println("");
      System.out.println("XLS,XLXS,ODS to SV");
      System.out
          .println("java "
              + JAVAOPTS
              + " input.[xls,xlsx,ods] output.[anything] [seperator [sheetname]]");
      System.out.println("Seperator = , or t = tab or any other single character");
      System.out.println("");
      System.out.println("SV to XLS,XLXS,ODS");
      System.out
          .println("java "
              + JAVAOPTS
              + " input.[anything,!xls,!xlsx,!ods] output.[xls,xlsx,ods] [seperator [sheetname]]");
      System.out.println("");
      System.exit(1);
    }
    String filein = args[0];
    String fileout = args[1];
    String seperatorArg = "";
    String seperator = "t";
    String sheetName = "";

    if (args.length >= 2) {
      File fileInput = new File(filein);
      File fileOutput = new File(fileout);
      // A missing input file gets no message, and main ends with "No conversion type".
      if (fileInput.exists()) {
        System.out.println("Converting " + fileInput.getName() + " to " + fileOutput.getName());
        String filenameTmp = fileInput.getName();
        // The extension is the text after the last dot. A name with no dot yields the whole name,
        // because lastIndexOf gives -1 and +1 gives 0, so "data" gives "data".
        String extIn = filenameTmp.substring(filenameTmp.lastIndexOf(".") + 1, filenameTmp.length());
        filenameTmp = fileOutput.getName();
        String extOut = filenameTmp.substring(filenameTmp.lastIndexOf(".") + 1, filenameTmp.length());
        System.out.println("extIn=" + extIn + " extOut=" + extOut);
        // The separator argument is taken only when it is exactly one character. Longer values are
        // ignored and the extension default stays.
        if (args.length >= 3 && args[2].length() == 1) {
          seperatorArg = args[2];
        }
        if (args.length >= 4 && args[3].length() >= 1) {
          sheetName = args[3];
        }
        // xls,xlsx,ods to csv
        if (extCmp(extIn, "xls") || extCmp(extIn, "xlsx") || extCmp(extIn, "ods")) {
          // Figure out the seperator to use
          if (extCmp(extOut, "tsv")) {
            seperator = "t";
          }
          if (extCmp(extOut, "csv")) {
            seperator = ",";
          }
          // An explicit separator overrides the one implied by the extension.
          if (seperatorArg.compareToIgnoreCase("") != 0) {
            seperator = seperatorArg;
          }
          if (extCmp(extIn, "xls")) {
            Excel.convertXLStoSV(filein, fileout, seperator, sheetName);
            return;
          } else if (extCmp(extIn, "xlsx")) {
            Excel.convertXLSXtoSVSAX(filein, fileout, seperator, sheetName);
            return;
          } else if (extCmp(extIn, "ods")) {
            ODS.convertODStoSV(filein, fileout, seperator, sheetName);
            return;
          }
        } else {
          // csv to xlsx,xls,ods
          // Figure out the seperator to use
          if (extCmp(extIn, "tsv")) {
            seperator = "t";
          }
          if (extCmp(extIn, "csv")) {
            seperator = ",";
          }
          if (seperatorArg.compareToIgnoreCase("") != 0) {
            seperator = seperatorArg;
          }
          // An unrecognised output extension falls through, so nothing is written and main ends
          // with "No conversion type".
          if (extCmp(extOut, "xls")) {
            Excel.convertSVtoXLS(filein, fileout, seperator, sheetName);
            return;
          } else if (extCmp(extOut, "xlsx")) {
            Excel.convertSVtoXLSX(filein, fileout, seperator, sheetName);
            return;
          } else if (extCmp(extOut, "ods")) {
            ODS.convertSVtoODS(filein, fileout, seperator, sheetName);
            return;
          }

        }
      }
    }
  }
}
