package nz.co.raltaro.converter;

import nz.co.raltaro.converter.svg.SVGtoPDF;
import nz.co.raltaro.converter.svg.SVGtoTIFF;

/**
 * Entry point: args[0] selects the conversion, and the rest is passed on unchanged to the matching
 * converter.
 */
public class Convert {

	private static final String JAVAOPTS = "-Djava.awt.headless=true -Xms32m -Xmx512m -jar converter.jar";
	public static void main(String[] args) {
		
		System.out.println("Running Acme converter." );
		
		if (args.length < 1) {
			System.out.println("Required Parameter 1: Convertion Type");
			System.out.println ("SVG: SVGtoPDF SVGtoTIFF");
			System.exit(1);
		}
		String conversionType = args[0];
		
		// Any type containing "SVGto" (case-sensitive) reaches ConvertSVG. One matching neither
		// SVGtoPDF nor SVGtoTIFF converts nothing, yet still prints completion and exits 0.
		if (conversionType.indexOf("SVGto") >= 0) {
			System.out.println ("Converting... " + conversionType);
			ConvertSVG(args);
			System.out.println ("Conversion complete.");
			System.exit(0);
		}
		
		System.out.println ("No conversion type");
		System.exit(1);
	}
	
	private static void ConvertSVG(String[] args) {
		String inputFilePath;
		String outputFilePath;
		String pageCountString="1";
		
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
		
		if (args.length < 3) {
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
		}
		
		if (conversionType.compareToIgnoreCase("SVGtoPDF") == 0) {
			SVGtoPDF converter = new SVGtoPDF();
			converter.convert(outputFilePath, inputFilePath, pageCountString);
		}

	}
}
