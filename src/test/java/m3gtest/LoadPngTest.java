/*
 * Checks that Loader turns PNG data into Image2D objects. pngJob encodes random pixels through
 * ImageIO in seven colour layouts and loads each from a byte array and from a file URI. It expects
 * the matching Image2D format, the full size and an immutable image. pngCutShortOrCorruptFails
 * expects IOException for truncated data and for a bad header, with and without interlacing.
 */
package m3gtest;

import static org.junit.Assert.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadPngTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 61 and 47 are odd sizes, not powers of two.
	 */
	static final int W = 61, H = 47;

	/** A PNG of random pixels, big enough to arrive in several reads. */
	static byte[] png(BufferedImage img, boolean interlaced) throws IOException {
		// Seeding with the image type makes each image's pixels repeatable from run to run.
		Random rnd = new Random(img.getType());
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				for (int b = 0; b < img.getRaster().getNumBands(); b++)
					img.getRaster().setSample(x, y, b, rnd.nextInt(256));
		ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		w.setOutput(ios);
		ImageWriteParam p = w.getDefaultWriteParam();
		// Progressive mode in the PNG writer gives interlaced output, which pngJob asks for only
		// for its last image.
		p.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
		w.write(null, new IIOImage(img, null, null), p);
		ios.close();
		return out.toByteArray();
	}

	static BufferedImage palette(boolean alpha) {
		byte[] c = new byte[256];
		// Palette entry i holds i * 7 cut to a byte; with alpha, the same table also gives each
		// entry's alpha.
		for (int i = 0; i < 256; i++) c[i] = (byte) (i * 7);
		IndexColorModel m = alpha ? new IndexColorModel(8, 256, c, c, c, c) : new IndexColorModel(8, 256, c, c, c);
		return new BufferedImage(W, H, BufferedImage.TYPE_BYTE_INDEXED, m);
	}

	static Image2D load(byte[] data) throws IOException {
		Object3D[] roots = Loader.load(data, 0);
		assertEquals(1, roots.length);
		return (Image2D) roots[0];
	}

	@Test
	public void pngJob() throws IOException {
		// Grey plus alpha with one byte per band, matching the two-band interleaved raster of the
		// second image.
		ComponentColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		BufferedImage[] images = { new BufferedImage(W, H, BufferedImage.TYPE_USHORT_GRAY),
				new BufferedImage(greyAlpha, Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, W, H, 2, null), false, null),
				new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB), new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB),
				palette(false), palette(true), new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB) };
		// Expected format for each image in order: 16-bit grey gives LUMINANCE, the palettes give
		// RGB or RGBA depending on their alpha table, and the interlaced ARGB image at index 6
		// gives RGBA.
		int[] formats = { Image2D.LUMINANCE, Image2D.LUMINANCE_ALPHA, Image2D.RGB, Image2D.RGBA, Image2D.RGB, Image2D.RGBA,
				Image2D.RGBA };
		for (int i = 0; i < images.length; i++) {
			byte[] data = png(images[i], i == 6);
			File f = tmp.newFile("i" + i + ".png");
			Files.write(f.toPath(), data);
			// Both load paths are checked on the same bytes.
			Image2D[] loaded = { load(data), (Image2D) Loader.load(f.toURI().toString())[0] };
			for (Image2D img : loaded) {
				assertEquals("image " + i, formats[i], img.getFormat());
				assertEquals(W, img.getWidth());
				assertEquals(H, img.getHeight());
				assertFalse(img.isMutable());
			}
		}
	}

	@Test
	public void pngCutShortOrCorruptFails() throws IOException {
		for (boolean interlaced : new boolean[] { false, true }) {
			byte[] data = png(new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB), interlaced);
			// Cuts after 20 bytes, still inside the PNG header chunk, at half the data, and 300
			// bytes before the end; each must fail.
			for (int cut : new int[] { 20, data.length / 2, data.length - 300 }) {
				try {
					load(Arrays.copyOf(data, cut));
					fail("cut at " + cut);
				} catch (IOException expected) {
				}
			}
			data[24] = 3; // bit depth 3 in the header
			try {
				load(data);
				fail("bad header");
			} catch (IOException expected) {
			}
		}
	}
}
