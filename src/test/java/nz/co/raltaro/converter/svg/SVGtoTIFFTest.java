/*
 * Checks that a colour TIFF rendered from an SVG is turned into 8-bit gray, both as a separate
 * file and as a page on a multi-page writer. The SVG is 40 by 30 with a black 10 by 10 square at
 * the origin, so one pixel inside it and one outside show that black and white survive.
 */
package nz.co.raltaro.converter.svg;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.xmlgraphics.image.writer.MultiImageWriter;
import org.apache.xmlgraphics.image.writer.internal.TIFFImageWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVGtoTIFFTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void colourTiffToGrayCopyAndPage() throws Exception {
    File svg = folder.newFile("page.svg");
    Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\">"
        + "<rect x=\"0\" y=\"0\" width=\"10\" height=\"10\" fill=\"black\"/></svg>").getBytes("UTF-8"));
    File colourFile = new File(folder.getRoot(), "colour.tif");
    SVGtoTIFF.convertSVG2TIFFxx(svg.getPath(), colourFile.getPath(), 0, null);
    File grayFile = new File(folder.getRoot(), "gray.tif");
    File multiFile = new File(folder.getRoot(), "multi.tif");
    try (OutputStream out = new FileOutputStream(multiFile)) {
      MultiImageWriter multipage = new TIFFImageWriter().createMultiImageWriter(out);
      SVGtoTIFF.convertTIFFColour2Gray(colourFile.getPath(), multipage, grayFile.getPath(), null);
      // Closed before the stream, so the multi-page TIFF is complete before the file closes.
      multipage.close();
    }
    for (File written : new File[] {grayFile, multiFile}) {
      BufferedImage gray = ImageIO.read(written);
      assertEquals(40, gray.getWidth());
      assertEquals(BufferedImage.TYPE_BYTE_GRAY, gray.getType());
      // (5, 5) lies inside the black square, (30, 20) on the white background.
      assertEquals(0, gray.getRaster().getSample(5, 5, 0));
      assertEquals(255, gray.getRaster().getSample(30, 20, 0));
    }
  }
}
