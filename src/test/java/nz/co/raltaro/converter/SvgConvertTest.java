/*
 * Checks the SVG commands end to end, where numbered page files that share a prefix become one PDF
 * or one multi-page gray TIFF. Each test writes the pages into the child's folder, passes the
 * prefix as a path together with the page count, and then reads the result back to check its page
 * count, pixel sizes or colour depth.
 */
package nz.co.raltaro.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;

public class SvgConvertTest extends ChildJvmTestBase {

  /** Three pages: A4 portrait, A4 landscape, and one whose size is worked out from its aspect. */
  @Before
  public void writePages() throws Exception {
    writePage("p1PA4.svg", 210, 297);
    writePage("p2LA4.svg", 297, 210);
    writePage("p3PXX.svg", 148, 210);
  }

  private void writePage(String name, int width, int height) throws Exception {
    // Width and height in millimetres with a matching viewBox, plus a rectangle and the file name
    // as text, so each page has content.
    write(name, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "mm\" height=\"" + height
        + "mm\" viewBox=\"0 0 " + width + " " + height + "\"><rect x=\"10\" y=\"10\" width=\"50\""
        + " height=\"30\" fill=\"red\"/><text x=\"20\" y=\"80\">" + name + "</text></svg>");
  }

  @Test
  public void svgToPdfMergesThePagesAndRemovesThePagePdfs() throws Exception {
    // Arguments: command, output, page-file prefix as a path, page count.
    assertEquals(output, 0, run(Convert.class, "SVGtoPDF", "out.pdf", file("p").getPath(), "3"));
    try (PDDocument pdf = PDDocument.load(file("out.pdf"))) {
      assertEquals(3, pdf.getNumberOfPages());
    }
    for (String page : new String[] {"p1PA4.pdf", "p2LA4.pdf", "p3PXX.pdf"}) {
      // The per-page PDFs are deleted once merged.
      assertFalse(page, file(page).exists());
    }
  }

  /** Starts Convert in a locale that writes a comma as the decimal separator. */
  public static class ConvertInGerman {
    public static void main(String[] args) {
      // The default locale is set before Convert runs, so any number formatting inside it uses a
      // comma.
      Locale.setDefault(Locale.GERMANY);
      Convert.main(args);
    }
  }

  /** Each page of a TIFF as width x height, after checking that it is 8-bit gray. */
  private List<String> tiffPages(String name) throws Exception {
    List<String> pages = new ArrayList<String>();
    try (ImageInputStream in = ImageIO.createImageInputStream(file(name))) {
      ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
      reader.setInput(in);
      // getNumImages(true) scans the whole file, since a TIFF need not state its page count.
      for (int page = 0; page < reader.getNumImages(true); page++) {
        BufferedImage image = reader.read(page);
        // One band of 8 bits means a gray image.
        assertEquals(1, image.getRaster().getNumBands());
        assertEquals(8, image.getColorModel().getPixelSize());
        pages.add(image.getWidth() + "x" + image.getHeight());
      }
    }
    return pages;
  }

  @Test
  public void svgToTiffWritesOneGrayPageEach() throws Exception {
    assertEquals(output, 0, run(Convert.class, "SVGtoTIFF", "out.tif", file("p").getPath(), "3"));
    List<String> pages = tiffPages("out.tif");
    assertEquals(3, pages.size());
    // A4 portrait at 203 dpi: 210 mm wide
    assertTrue(pages.get(0), pages.get(0).startsWith("1678x"));
  }

  /** A landscape A5 and a portrait A4 page of unknown size, under a comma decimal separator. */
  @Test
  public void svgToTiffSizesUnknownPagesByTheirAspect() throws Exception {
    writePage("u1LXX.svg", 210, 148);
    writePage("u2PXX.svg", 210, 297);
    assertEquals(output, 0, run(ConvertInGerman.class, "SVGtoTIFF", "out.tif", file("u").getPath(), "2"));
    List<String> pages = tiffPages("out.tif");
    // Landscape pins the height to the paper's long side, portrait the width to its short side
    assertTrue(pages.get(0), pages.get(0).endsWith("x1678"));
    assertTrue(pages.get(1), pages.get(1).startsWith("1678x"));
  }

  /** A page count beyond the page files fails, and the TIFF keeps the pages before the gap. */
  @Test
  public void aMissingPageFails() throws Exception {
    // Four pages with only three files exits with 1, and the page PDFs already made are still
    // removed.
    assertEquals(output, 1, run(Convert.class, "SVGtoPDF", "out.pdf", file("p").getPath(), "4"));
    assertFalse(file("p1PA4.pdf").exists());
    assertEquals(output, 1, run(Convert.class, "SVGtoTIFF", "out.tif", file("p").getPath(), "4"));
    // The TIFF is still written with the three pages that were found.
    assertEquals(3, tiffPages("out.tif").size());
  }
}
