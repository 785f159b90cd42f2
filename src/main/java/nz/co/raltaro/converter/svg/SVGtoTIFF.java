/*
 * Converts a numbered series of SVG page files into one multipage greyscale TIFF. convert builds
 * each page's file name from a base path, the page number and a suffix taken from that page's
 * PaperSizeLayout, then passes the page to convertSVG2TIFF. convertSVG2TIFF renders the SVG to a
 * colour TIFF in memory with Batik, decodes it, reformats it to 8-bit grey and appends it to a
 * MultiImageWriter shared by every page. That writer stays open across the whole loop and is
 * closed once after the last page. A missing page file, or a parse, I/O or transcoding exception,
 * ends the JVM with status 1.
 */
package nz.co.raltaro.converter.svg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.apache.xmlgraphics.image.GraphicsUtil;
import org.apache.xmlgraphics.image.codec.tiff.TIFFDecodeParam;
import org.apache.xmlgraphics.image.codec.tiff.TIFFImageDecoder;
import org.apache.xmlgraphics.image.codec.util.FileCacheSeekableStream;
import org.apache.xmlgraphics.image.rendered.FormatRed;
import org.apache.xmlgraphics.image.writer.ImageWriterParams;
import org.apache.xmlgraphics.image.writer.MultiImageWriter;
import org.apache.xmlgraphics.image.writer.internal.TIFFImageWriter;

public class SVGtoTIFF {
    /**
     * Pages are numbered from 1 to pageCount inclusive; a pageCountString of "0" skips the loop
     * and closes the writer with no pages written, while a non-numeric string ends the process
     * through the NumberFormatException handler.
     */
    public static void convert(String multipageTIFFFilePath, String svgBasePath, String pageCountString) {
        try {
            int pageCount = Integer.parseInt(pageCountString);
            // Each page adds two temp paths, and the cleanup loop after the page loop only touches
            // those that exist on disk.
            ArrayList<String> fileTempArray = new ArrayList<String>();
            File multipageTIFFFile = new File(multipageTIFFFilePath);
            OutputStream multipageTIFFOutput = new FileOutputStream(multipageTIFFFile);
            // One writer receives every page in loop order, so page 1 becomes the first image of
            // the output file.
            MultiImageWriter multipageTIFF = new TIFFImageWriter().createMultiImageWriter(multipageTIFFOutput);
            // Now process each file in turn, starting from the first.
            for (int i = 1; i <= pageCount; i++) {
                // The layout is looked up from the base path plus page number alone, because the
                // file name suffix is itself supplied by that layout.
                PaperSizeLayout paperSizeLayout =
                        PaperSizeLayout.getPaperSizeLayoutFromFileName(svgBasePath + i);
                String svgFilePath = svgBasePath + i + paperSizeLayout.getFilePathSuffix();
                String svgFilePathFull = svgFilePath + ".svg";
                System.out.println("Processing file " + svgFilePathFull);
                File f = new File(svgFilePathFull);
                // The first missing page file ends the process with status 1. The pages before it
                // are kept in the finished multipage TIFF, and pages after it are not processed.
                if (!f.exists()) {
                    multipageTIFF.close();
                    System.exit(1);
                    return;
                }
                // Temp names extend the page path without its extension, so page 3 with base "doc"
                // and suffix S gives "doc3STemp.tif" and "doc3SGray.tif".
                String TIFFTempPath = svgFilePath + "Temp.tif";
                String grayTIFFTempPath = svgFilePath + "Gray.tif";
                fileTempArray.add(TIFFTempPath);
                fileTempArray.add(grayTIFFTempPath);
                // Each page is rendered at 203 dpi with its own layout, so pages of different
                // sizes or orientations can share one output file.
                if (!convertSVG2TIFF(svgFilePathFull, TIFFTempPath, multipageTIFF, 203, paperSizeLayout)) {
                    System.exit(1);
                    return;
                }
            }
            // Closing here, after the last page, completes the multipage file.
            multipageTIFF.close();
            for (String tempFile : fileTempArray) {
                File f = new File(tempFile);
                if (f.exists()) {
                    // If a temp file cannot be deleted now, deleteOnExit asks the JVM to remove it
                    // when it shuts down normally.
                    if (!f.delete()) {
                        f.deleteOnExit();
                    }
                }
            }
        } catch (NumberFormatException e) {
            // Every handled exception prints its stack trace and exits with status 1, so the
            // caller sees failure only through the exit code and standard error.
            e.printStackTrace();
            System.exit(1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (TranscoderException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Writes the colour TIFF straight to outputPath, with no grey conversion and no multipage
     * writer; it either returns true or throws.
     */
    static boolean convertSVG2TIFFxx(String inputPath, String outputPath, int dpi, PaperSizeLayout paperSizeLayout)
            throws TranscoderException,
            IOException {
        long fStart = System.currentTimeMillis();
        InputStream in = new FileInputStream(inputPath);
        OutputStream out = new FileOutputStream(outputPath);
        Transcoder transcoder = new TIFFTranscoder();
        // The pixel size is dpi times paper size in inches: 210 mm at 203 dpi is 210 / 25.4 × 203
        // ≈ 1678.3. Landscape pages fix the height and portrait pages fix the width, and Batik
        // derives the other side from the SVG's aspect ratio.
        if (dpi > 0 && paperSizeLayout != null) {
            double paperSize = paperSizeLayout.getSizeMM();

            // dpi is dots per inch, paperSize is in mm.
            if (paperSizeLayout.getPaperIsLandscape()) {
                transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) (dpi * (paperSize / 25.4)));
            } else {
                transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) (dpi * (paperSize / 25.4)));
            }
        }
        // Transparent regions of the SVG are filled with white instead of being left transparent.
        transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
        TranscoderInput input = new TranscoderInput(in);
        TranscoderOutput output = new TranscoderOutput(out);
        long fEnd1 = System.currentTimeMillis();
        transcoder.transcode(input, output);
        long fEnd2 = System.currentTimeMillis();
        in.close();
        out.flush();
        out.close();
        // Both timings are measured from fStart, so the second figure is the total time, including
        // setup.
        System.out.println("Colour " + (fEnd1 - fStart) + "ms, " + (fEnd2 - fStart) + "ms");
        return true;
    }

    /**
     * Same render as convertSVG2TIFFxx, but the colour TIFF stays in a byte buffer and the
     * greyscale result is appended to multipageTIFF as the next page; it either returns true or
     * throws.
     */
    private static boolean convertSVG2TIFF(String inputPath, String outputPath, MultiImageWriter multipageTIFF, int dpi,
            PaperSizeLayout paperSizeLayout) throws TranscoderException, IOException {
        long fStart = System.currentTimeMillis();
        InputStream in = new FileInputStream(inputPath);
        ByteArrayOutputStream outbs = new ByteArrayOutputStream();
        Transcoder transcoder = new TIFFTranscoder();
        if (dpi > 0 && paperSizeLayout != null) {
            double paperSize = paperSizeLayout.getSizeMM();

            // dpi is dots per inch, paperSize is in mm.
            if (paperSizeLayout.getPaperIsLandscape()) {
                transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) (dpi * (paperSize / 25.4)));
            } else {
                transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) (dpi * (paperSize / 25.4)));
            }
        }
        transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
        TranscoderInput input = new TranscoderInput(in);
        TranscoderOutput output = new TranscoderOutput(outbs);
        long fEnd1 = System.currentTimeMillis();
        transcoder.transcode(input, output);
        in.close();
        outbs.flush();

        // Now do the grey conversion.
        ByteArrayInputStream inbs = new ByteArrayInputStream(outbs.toByteArray());
        ByteArrayOutputStream outbs2 = new ByteArrayOutputStream();
        // The TIFF decoder needs a seekable source, and FileCacheSeekableStream adds seeking to
        // the plain byte stream by caching what it reads in a temporary file.
        FileCacheSeekableStream seekableInputStream = new FileCacheSeekableStream(inbs);
        TIFFImageWriter out_gray_writer = new TIFFImageWriter();
        TIFFImageDecoder decoder = new TIFFImageDecoder(seekableInputStream, new TIFFDecodeParam());
        long fEnd2 = System.currentTimeMillis();
        RenderedImage renderIn = decoder.decodeAsRenderedImage();
        long fEnd3 = System.currentTimeMillis();
        // This BufferedImage only supplies an 8-bit single-band grey colour model; nothing is
        // drawn into it.
        BufferedImage bufImage =
                new BufferedImage(renderIn.getWidth(), renderIn.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        // FormatRed converts the decoded colour pixels into the grey colour model, and this
        // converted image is what gets written.
        FormatRed renderOut = new FormatRed(GraphicsUtil.wrap(renderIn), bufImage.getColorModel());
        long fEnd4 = System.currentTimeMillis();
        out_gray_writer.writeImage(renderOut, outbs2);
        long fEnd5 = System.currentTimeMillis();
        ImageWriterParams iwp = new ImageWriterParams();
        // Default ImageWriterParams are used, so every page goes through the same writer settings.
        multipageTIFF.writeImage(renderOut, iwp);
        long fEnd6 = System.currentTimeMillis();
        // Each figure is elapsed time since fStart, so the differences between them give the cost
        // of each step.
        System.out.println("Colour " + (fEnd1 - fStart) + "ms, " + (fEnd2 - fStart) + "ms, " + (fEnd3 - fStart) + "ms, "
                + (fEnd4 - fStart) + "ms, " + (fEnd5 - fStart) + "ms, " + (fEnd6 - fStart) + "ms");
        return true;
    }

    /**
     * File-based variant of the grey step: it decodes a colour TIFF from disk, writes a
     * single-page grey copy to grayImagePath and also appends it to multipageTIFF, which the
     * caller must keep open and later close.
     */
    public static void convertTIFFColour2Gray(String filePathTIFFTemp, MultiImageWriter multipageTIFF,
            String grayImagePath, PaperSizeLayout paperSizeLayout) throws IOException {
        long fStart = System.currentTimeMillis();
        InputStream in_tiff = new FileInputStream(filePathTIFFTemp);
        OutputStream out_gray_tiff = new FileOutputStream(grayImagePath);

        // Now write to grey.
        FileCacheSeekableStream seekableInputStream = new FileCacheSeekableStream(in_tiff);
        TIFFImageWriter out_gray_writer = new TIFFImageWriter();
        TIFFImageDecoder decoder = new TIFFImageDecoder(seekableInputStream, new TIFFDecodeParam());
        long fEnd1 = System.currentTimeMillis();
        RenderedImage renderIn = decoder.decodeAsRenderedImage();
        long fEnd2 = System.currentTimeMillis();
        BufferedImage bufImage =
                new BufferedImage(renderIn.getWidth(), renderIn.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        FormatRed renderOut = new FormatRed(GraphicsUtil.wrap(renderIn), bufImage.getColorModel());
        long fEnd3 = System.currentTimeMillis();
        out_gray_writer.writeImage(renderOut, out_gray_tiff);
        long fEnd4 = System.currentTimeMillis();
        ImageWriterParams iwp = new ImageWriterParams();
        multipageTIFF.writeImage(renderOut, iwp);
        long fEnd5 = System.currentTimeMillis();
        // The input and grey output streams are closed only after both writes have finished.
        in_tiff.close();
        out_gray_tiff.flush();
        out_gray_tiff.close();
        System.out.println("Gray " + (fEnd1 - fStart) + "ms, " + (fEnd2 - fStart) + "ms, " + (fEnd3 - fStart) + "ms, "
                + (fEnd4 - fStart) + "ms, " + (fEnd5 - fStart) + "ms");
    }
}
