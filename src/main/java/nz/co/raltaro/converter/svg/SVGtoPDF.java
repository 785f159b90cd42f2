/*
 * Builds one PDF from numbered SVG pages. For each page i from 1 to the count, it finds the page's
 * file through PaperSizeLayout, transcodes that SVG with FOP's PDF transcoder to a per-page PDF
 * beside it, and queues that PDF in a PDFBox merger. The merger writes the combined file only
 * after every page succeeded. Per-page PDFs are recorded so that CleanUpTemp can delete them
 * afterwards.
 */
package nz.co.raltaro.converter.svg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.XMLAbstractTranscoder;
import org.apache.fop.svg.AbstractFOPTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public class SVGtoPDF {
	/**
	 * The list is never cleared, so it grows across convert calls on the same instance.
	 */
	ArrayList<File> fileTempArray = new ArrayList<File>();
	
	/**
	 * Returns false on an unparsable count or at the first page that is missing, fails to
	 * transcode or yields no PDF; in each of these cases the merge step is skipped.
	 */
	public boolean convert(String pdfFilePath, String svgBasePath, String pageCountString) {
		int pageCount;
		File fileTemp;
		String pdfsvgFilePath;
		try {
			pageCount = Integer.parseInt(pageCountString);
			PDFMergerUtility merger = new PDFMergerUtility();
			merger.setDestinationFileName(pdfFilePath);
			for (int i = 1; i <= pageCount; i++) {
				
				String svgFilePath;
				String svgFilePathFull;
				
				//Get the paper size and landscape or portrait
				PaperSizeLayout paperSizeLayout = PaperSizeLayout.getPaperSizeLayoutFromFileName(svgBasePath + i);
				// A null suffix from the layout is appended as the text "null", so the existence
				// check below then looks for a file of that name.
				svgFilePath = svgBasePath + i + paperSizeLayout.getFilePathSuffix();
				svgFilePathFull = svgFilePath + ".svg";
				
				pdfsvgFilePath = svgFilePath + ".pdf";

				System.out.println("svg = " + svgFilePathFull);
				System.out.println("pdf = " + pdfsvgFilePath);
				
				//Convert SVG to PDF and then Merge into main PDF
				fileTemp = new File(pdfsvgFilePath);
				// Recorded before conversion, so a partial PDF left by a failing page is still
				// cleaned up.
				fileTempArray.add(fileTemp);
				
				System.out.println("converter processing file " + svgFilePathFull);
				
				File f = new File(svgFilePathFull);
				if ((f == null) || (!f.exists())) {
					System.out.println("convert ((f == null) || (!f.exists())) missing file " + f.getPath());
					return false;
				} else {
					if (convertSVG2PDF(svgFilePathFull, fileTemp.getAbsolutePath()) ==  false) {
						return false;
					}
					if (!fileTemp.exists()) {
						return false;
					}
					merger.addSource(fileTemp);
				}
			}
			// PDFBox keeps up to about 400 MB in main memory during the merge and uses temporary
			// files beyond that.
			merger.mergeDocuments(MemoryUsageSetting.setupMixed(400000000L));
			merger=null;
		}catch (NumberFormatException e) {
			e.printStackTrace();
			System.out.println("convert NumberFormatException");
			return false;
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("convert FileNotFoundException");
			return false;
		}catch (IOException e) {
			e.printStackTrace();
			System.out.println("convert IOException");
			return false;
		}
		return true;
	}
	
	/**
	 * deleteOnExit is the fallback for a file that the immediate delete could not remove.
	 */
	public void CleanUpTemp() {
		for (File tempFile: fileTempArray) {
			if (tempFile.exists()) {
				tempFile.delete();
				if (tempFile.exists()) {
					tempFile.deleteOnExit();
				}
			}
		}
	}
	
	/**
	 * Transcodes at a device resolution of 300 dpi with a non-validating XML parser, keeps text as
	 * text instead of stroked outlines, and enables automatic fonts. Returns false if a file
	 * cannot be opened or transcoding fails; both streams are closed in the finally block, and
	 * close errors are only printed.
	 */
	public boolean convertSVG2PDF(String filePathsvg, String filePathPDFTemp) {
		InputStream in_svg = null;
		OutputStream out_pdf = null;
		try {
					
			in_svg = new FileInputStream(filePathsvg);
			out_pdf = new FileOutputStream(filePathPDFTemp);

			Transcoder transcoder = new PDFTranscoder();

			float dpi = 300;
			transcoder.addTranscodingHint(
					AbstractFOPTranscoder.KEY_DEVICE_RESOLUTION, dpi);
			transcoder.addTranscodingHint(
					XMLAbstractTranscoder.KEY_XML_PARSER_VALIDATING,
					Boolean.valueOf(false));
			transcoder.addTranscodingHint(AbstractFOPTranscoder.KEY_STROKE_TEXT,
					Boolean.valueOf(false));
			transcoder.addTranscodingHint(AbstractFOPTranscoder.KEY_AUTO_FONTS,
					Boolean.valueOf(true));
			
			TranscoderInput input = new TranscoderInput(in_svg);
			TranscoderOutput output = new TranscoderOutput(out_pdf);
			transcoder.transcode(input, output);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (TranscoderException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in_svg != null) {
				try {
					in_svg.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out_pdf != null) {
				try {
					out_pdf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
