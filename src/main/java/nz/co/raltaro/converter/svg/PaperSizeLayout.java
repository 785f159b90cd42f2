/*
 * Works out a page's paper format and orientation from which suffixed SVG file exists for a page
 * base path. Eight suffixes name a known format, and LXX or PXX mark an unknown one. For an
 * unknown format, the SVG is rendered to a temporary TIFF through SVGtoTIFF, its pixel size is
 * read, and the rounded aspect ratio is matched against the four known formats. The resulting
 * object holds orientation, format and file suffix, and getSizeMM turns the first two into a
 * horizontal extent in millimetres.
 */
package nz.co.raltaro.converter.svg;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.xmlgraphics.image.codec.tiff.TIFFDecodeParam;
import org.apache.xmlgraphics.image.codec.tiff.TIFFImageDecoder;
import org.apache.xmlgraphics.image.codec.util.FileCacheSeekableStream;

class PaperSizeLayout {
	private boolean paperIsLandscape; 
	private PaperSize paperSize;
	private String filePathSuffix;
	/**
	 * Candidates for aspect matching only; Unknown is left out, so a match can never select it and
	 * it survives only as the default.
	 */
	private ArrayList<PaperSize> paperSizes = new ArrayList<PaperSize>();
	
	/**
	 * Starts as portrait Unknown with a null suffix until getPaperSizeLayoutFromFileName sets
	 * them.
	 */
	PaperSizeLayout(){
		paperIsLandscape=false;
        paperSize=PaperSize.Unknown;
        paperSizes.add(PaperSize.A4);
        paperSizes.add(PaperSize.A5);
        paperSizes.add(PaperSize.USLetter);
        paperSizes.add(PaperSize.USLegal);
	}
	
	boolean getPaperIsLandscape() {
		return paperIsLandscape;
	}
	
	void setPaperIsLandscape(boolean paperIsLandscape) {
		this.paperIsLandscape = paperIsLandscape;
	}
	
	void setPaperSize(PaperSize paperSize) {
		this.paperSize = paperSize;
	}
	String getFilePathSuffix() {
		return filePathSuffix;
	}
	
	void setFilePathSuffix(String filePathSuffix) {
		this.filePathSuffix = filePathSuffix;
	}
	
	/**
	 * Delegates to getDimension, e.g. landscape USLetter gives 279.4 and portrait A5 gives 148.
	 */
	double getSizeMM() {
		return paperSize.getDimension(paperIsLandscape);
	}
	
	/**
	 * The "#.##" pattern keeps up to two decimals, e.g. 297/210 = 1.4143 gives 1.41, and 210/148
	 * gives 1.42. The point is used as the decimal separator in every locale, so that the text
	 * parses back.
	 */
	private double roundToTwoDecimals(double d){
	    DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	    return Double.valueOf(twoDForm.format(d));
	}
	
	/**
	 * Changes only paperSize, and only on a match. It reads paperIsLandscape, so orientation must
	 * be set before the call. Any I/O or transcoding failure is printed and leaves paperSize as it
	 * was.
	 */
	void getPageTypeFromUnknown (String inputFilePath) {
		RenderedImage renderIn;
		try {
		
			// Every ".svg" in the path is replaced, e.g. "p3LXX.svg" becomes
			// "p3LXXunknowntemp.tif".
			String outputFilePath = inputFilePath.replace(".svg", "unknowntemp.tif");
			SVGtoTIFF.convertSVG2TIFFxx(inputFilePath, outputFilePath, 0, null);
			
			FileCacheSeekableStream seekableInputStream;
			FileInputStream fileInputStream = new FileInputStream(outputFilePath);
			seekableInputStream = new FileCacheSeekableStream(fileInputStream);
			TIFFImageDecoder decoder = new TIFFImageDecoder(seekableInputStream, new TIFFDecodeParam());
			renderIn = decoder.decodeAsRenderedImage();
			
			double unknownAspect;
			double unknownHeight = renderIn.getHeight();
			double unknownWidth = renderIn.getWidth();
			// Only the size is needed, so the temporary TIFF is closed and removed here.
			seekableInputStream.close();
			fileInputStream.close();
			new File(outputFilePath).delete();
			// Each branch divides the side that should be the longer by the shorter one, e.g. a
			// landscape render of 3508 by 2480 pixels gives 3508/2480 = 1.4145, rounded to 1.41,
			// which matches A4.
			if (paperIsLandscape) {
				unknownAspect = roundToTwoDecimals(unknownWidth/unknownHeight);
			} else {
				unknownAspect = roundToTwoDecimals(unknownHeight/unknownWidth);
			}

			double paperSizeAspect;
			// The rounded ratios of the long side to the short side must match exactly, in either
			// orientation. A4, A5, USLetter and USLegal are tried in that order, so a later match
			// overwrites an earlier one. With no match, paperSize stays Unknown (e.g. ratios 1.41,
			// 1.42, 1.29, 1.65).
			for (PaperSize ps: paperSizes) {
				paperSizeAspect = roundToTwoDecimals(ps.getHeight()/ps.getWidth());
				// Exact equality is workable because both values went through the same two-decimal
				// formatting and parsing.
				if (unknownAspect == paperSizeAspect) {
					paperSize = ps;
				}
			}	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("getPageTypeFromUnknown FileNotFoundException");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("getPageTypeFromUnknown IOException");
		} catch (TranscoderException e) {
			e.printStackTrace();
			System.out.println("getPageTypeFromUnknown TranscoderException");
		}
	}
	
	/**
	 * Probes the eight known suffixes, then LXX and PXX, in this fixed order. Each existing file
	 * overwrites the settings made so far, so when several exist the last one in this order wins.
	 * When none exist, the layout stays portrait and Unknown with a null suffix.
	 */
	public static PaperSizeLayout getPaperSizeLayoutFromFileName(String fileBasePath) {
		PaperSizeLayout paperSizeLayout = new PaperSizeLayout();
		
		if (new File(fileBasePath + "LA4.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(true);
    		paperSizeLayout.setPaperSize(PaperSize.A4);
    		paperSizeLayout.setFilePathSuffix("LA4");
    	}
    	if (new File(fileBasePath + "PA4.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(false);
    		paperSizeLayout.setPaperSize(PaperSize.A4);
    		paperSizeLayout.setFilePathSuffix("PA4");
    	}
    	if (new File(fileBasePath + "LA5.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(true);
    		paperSizeLayout.setPaperSize(PaperSize.A5);
    		paperSizeLayout.setFilePathSuffix("LA5");
    	}
    	if (new File(fileBasePath + "PA5.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(false);
    		paperSizeLayout.setPaperSize(PaperSize.A5);
    		paperSizeLayout.setFilePathSuffix("PA5");
    	}
    	if (new File(fileBasePath + "LLT.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(true);
    		paperSizeLayout.setPaperSize(PaperSize.USLetter);
    		paperSizeLayout.setFilePathSuffix("LLT");
    	}
    	if (new File(fileBasePath + "PLT.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(false);
    		paperSizeLayout.setPaperSize(PaperSize.USLetter);
    		paperSizeLayout.setFilePathSuffix("PLT");
    	}
       	if (new File(fileBasePath + "LLG.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(true);
    		paperSizeLayout.setPaperSize(PaperSize.USLegal);
    		paperSizeLayout.setFilePathSuffix("LLG");
    	}
    	if (new File(fileBasePath + "PLG.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(false);
    		paperSizeLayout.setPaperSize(PaperSize.USLegal);
    		paperSizeLayout.setFilePathSuffix("PLG");
    	}
    	// Unknown is set first so that a missing match does not leave behind a format chosen for
    	// an earlier suffix.
    	if (new File(fileBasePath + "LXX.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(true);
    		paperSizeLayout.setPaperSize(PaperSize.Unknown);
    		paperSizeLayout.setFilePathSuffix("LXX");
    		
    		// Runs after the orientation setter, because the aspect calculation depends on it.
    		paperSizeLayout.getPageTypeFromUnknown(fileBasePath + "LXX.svg");
    	}
    	if (new File(fileBasePath + "PXX.svg").exists()) {
    		paperSizeLayout.setPaperIsLandscape(false);
    		paperSizeLayout.setPaperSize(PaperSize.Unknown);
    		paperSizeLayout.setFilePathSuffix("PXX");
    		
    		paperSizeLayout.getPageTypeFromUnknown(fileBasePath + "PXX.svg");
    	}
    	
    	return paperSizeLayout;
    }
	
}
