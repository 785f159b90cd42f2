package nz.co.raltaro.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;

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
    write(name, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "mm\" height=\"" + height
        + "mm\" viewBox=\"0 0 " + width + " " + height + "\"><rect x=\"10\" y=\"10\" width=\"50\""
        + " height=\"30\" fill=\"red\"/><text x=\"20\" y=\"80\">" + name + "</text></svg>");
  }

  @Test
  public void svgToPdfMergesThePagesAndRemovesThePagePdfs() throws Exception {
    assertEquals(output, 0, run(Convert.class, "SVGtoPDF", "out.pdf", file("p").getPath(), "3"));
    try (PDDocument pdf = PDDocument.load(file("out.pdf"))) {
      assertEquals(3, pdf.getNumberOfPages());
    }
    for (String page : new String[] {"p1PA4.pdf", "p2LA4.pdf", "p3PXX.pdf"}) {
      assertFalse(page, file(page).exists());
    }
  }

  @Test
  public void svgToTiffWritesOneGrayPageEach() throws Exception {
    assertEquals(output, 0, run(Convert.class, "SVGtoTIFF", "out.tif", file("p").getPath(), "3"));
    try (ImageInputStream in = ImageIO.createImageInputStream(new File(folder.getRoot(), "out.tif"))) {
      ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
      reader.setInput(in);
      assertEquals(3, reader.getNumImages(true));
      for (int page = 0; page < 3; page++) {
        BufferedImage image = reader.read(page);
        assertEquals(1, image.getRaster().getNumBands());
        assertEquals(8, image.getColorModel().getPixelSize());
      }
      // A4 portrait at 203 dpi: 215 mm wide
      assertEquals(1718, reader.getWidth(0));
    }
  }
}
