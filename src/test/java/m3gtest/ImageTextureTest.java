/*
 * Checks Image2D and Texture2D from the outside. Each Image2D constructor path must report the
 * given format and size: raw bytes for every format, a palette, an AWT image and an lcdui Image
 * wrapping it. The package-visible bufferedImage field must hold the expected ARGB pixels, also in
 * copies, and set must work only on mutable images and only inside their bounds. Texture2D must
 * keep its defaults, its settings across duplicate, its argument checks and a projective texture
 * matrix.
 */
package m3gtest;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import javax.microedition.m3g.*;
import org.junit.Test;

public class ImageTextureTest {

	private static void assertImage(Image2D i, int format, int width, int height) {
		assertEquals(format, i.getFormat());
		assertEquals(width, i.getWidth());
		assertEquals(height, i.getHeight());
	}

	@Test
	public void imageJob() {
		// Bytes per pixel, indexed by f - Image2D.ALPHA, so the loop needs the five format
		// constants ALPHA through RGBA to be consecutive; for RGB at index 3, a 4x2 image gets 8 *
		// 3 = 24 bytes.
		int[] bpp = {1, 1, 2, 3, 4};
		for (int f = Image2D.ALPHA; f <= Image2D.RGBA; f++)
			assertImage(new Image2D(f, 4, 2, new byte[8 * bpp[f - Image2D.ALPHA]]), f, 4, 2);
		// The palette form takes one index byte per pixel (2x2 = 4 bytes) and a 256-entry palette
		// of two bytes per entry for LUMINANCE_ALPHA.
		assertImage(new Image2D(Image2D.LUMINANCE_ALPHA, 2, 2, new byte[4], new byte[256 * 2]), Image2D.LUMINANCE_ALPHA, 2, 2);
		BufferedImage awt = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
		assertImage(new Image2D(Image2D.RGBA, awt), Image2D.RGBA, 8, 4);
		assertImage(new Image2D(Image2D.RGB, new javax.microedition.lcdui.Image(awt)), Image2D.RGB, 8, 4);
	}

	@Test
	public void bufferedImageHoldsThePixelsOfEveryFormatAndCopy() {
		byte[] palette = new byte[256];
		palette[1] = 0x40;
		// Index 1 looks up palette[1] = 0x40, and luminance is spread to equal red, green and blue
		// with full alpha, giving 0xFF404040, the same as the raw luminance byte on the next line.
		assertEquals(0xFF404040, new Image2D(Image2D.LUMINANCE, 1, 1, new byte[] {1}, palette).bufferedImage.getRGB(0, 0));
		assertEquals(0xFF404040, new Image2D(Image2D.LUMINANCE, 1, 1, new byte[] {0x40}).bufferedImage.getRGB(0, 0));
		// Luminance 0x40 with alpha byte 0x80 becomes 0x80404040; an ALPHA-only pixel below gets
		// black colour with alpha 0x40.
		assertEquals(0x80404040, new Image2D(Image2D.LUMINANCE_ALPHA, 1, 1, new byte[] {0x40, (byte) 0x80}).bufferedImage.getRGB(0, 0));
		assertEquals(0x40000000, new Image2D(Image2D.ALPHA, 1, 1, new byte[] {0x40}).bufferedImage.getRGB(0, 0));
		// The copy's second pixel holds bytes 4, 5, 6, read back as 0xFF040506, so duplicate
		// carries the pixel data.
		Image2D copy = (Image2D) new Image2D(Image2D.RGB, 2, 1, new byte[] {1, 2, 3, 4, 5, 6}).duplicate();
		assertEquals(0xFF040506, copy.bufferedImage.getRGB(1, 0));
		// A duplicate of a mutable image stays mutable, and set on it shows up in its
		// bufferedImage.
		Image2D mutableCopy = (Image2D) new Image2D(Image2D.RGB, 2, 1).duplicate();
		mutableCopy.set(1, 0, 1, 1, new byte[] {7, 8, 9});
		assertEquals(0xFF070809, mutableCopy.bufferedImage.getRGB(1, 0));
	}

	@Test
	public void onlyMutableImageTakesSetInsideIt() {
		Image2D m = new Image2D(Image2D.RGB, 4, 4);
		assertTrue(m.isMutable());
		// A 3x2 region at (1, 2) ends exactly at the 4x4 edge (1 + 3 = 4, 2 + 2 = 4) and takes 3 *
		// 2 * 3 = 18 RGB bytes; moving it to x = 2 overruns by one column.
		m.set(1, 2, 3, 2, new byte[18]);
		assertThrows(IllegalArgumentException.class, () -> m.set(2, 2, 3, 2, new byte[18]));
		assertThrows(IllegalArgumentException.class, () -> m.set(-1, 0, 1, 1, new byte[3]));
		Image2D i = new Image2D(Image2D.RGB, 4, 4, new byte[48]);
		assertFalse(i.isMutable());
		// An image built from pixel data is immutable, so set fails with IllegalStateException,
		// not an argument error.
		assertThrows(IllegalStateException.class, () -> i.set(0, 0, 1, 1, new byte[3]));
	}

	@Test
	public void textureJob() {
		Image2D img = new Image2D(Image2D.RGB, 64, 32);
		Texture2D t = new Texture2D(img);
		assertSame(img, t.getImage());
		assertEquals(Texture2D.FUNC_MODULATE, t.getBlending());
		assertEquals(0, t.getBlendColor());
		assertEquals(Texture2D.WRAP_REPEAT, t.getWrappingS());
		assertEquals(Texture2D.WRAP_REPEAT, t.getWrappingT());
		assertEquals(Texture2D.FILTER_BASE_LEVEL, t.getLevelFilter());
		assertEquals(Texture2D.FILTER_NEAREST, t.getImageFilter());
		t.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
		t.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_REPEAT);
		t.setBlending(Texture2D.FUNC_DECAL);
		t.setBlendColor(0x123456);
		// The duplicate must carry every setting changed above, checked on both objects.
		Texture2D d = (Texture2D) t.duplicate();
		for (Texture2D x : new Texture2D[] {t, d}) {
			assertEquals(Texture2D.FILTER_NEAREST, x.getLevelFilter());
			assertEquals(Texture2D.FILTER_LINEAR, x.getImageFilter());
			assertEquals(Texture2D.WRAP_CLAMP, x.getWrappingS());
			assertEquals(Texture2D.WRAP_REPEAT, x.getWrappingT());
			assertEquals(Texture2D.FUNC_DECAL, x.getBlending());
			assertEquals(0x123456, x.getBlendColor());
		}
	}

	@Test
	public void textureRefusesBadImagesAndValues() {
		Texture2D t = new Texture2D(new Image2D(Image2D.RGB, 64, 32));
		// Width 48 is not a power of two, unlike 64 and 32, so both the constructor and setImage
		// refuse it, and the failed setImage keeps the 64-wide image.
		Image2D bad = new Image2D(Image2D.RGB, 48, 32);
		assertThrows(IllegalArgumentException.class, () -> new Texture2D(bad));
		assertThrows(IllegalArgumentException.class, () -> t.setImage(bad));
		assertEquals(64, t.getImage().getWidth());
		// FILTER_BASE_LEVEL is accepted only as the level filter, not as the image filter; the
		// following calls use values just outside each constant range, and the last two asserts
		// show that failed calls leave the defaults in place.
		assertThrows(IllegalArgumentException.class, () -> t.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_BASE_LEVEL));
		assertThrows(IllegalArgumentException.class, () -> t.setFiltering(0, Texture2D.FILTER_NEAREST));
		assertThrows(IllegalArgumentException.class, () -> t.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_CLAMP - 1));
		assertThrows(IllegalArgumentException.class, () -> t.setBlending(Texture2D.FUNC_REPLACE + 1));
		assertThrows(IllegalArgumentException.class, () -> t.setBlending(Texture2D.FUNC_ADD - 1));
		assertEquals(Texture2D.FUNC_MODULATE, t.getBlending());
		assertEquals(Texture2D.FILTER_BASE_LEVEL, t.getLevelFilter());
	}

	@Test
	public void textureKeepsProjectiveMatrixThatNodeRefuses() {
		Transform p = new Transform();
		// Row-major values whose bottom row is 0, 0, 0.5, 1; m[14] is that row's third entry,
		// which the texture keeps while Group.setTransform rejects the same matrix.
		p.set(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0.5f, 1});
		Texture2D t = new Texture2D(new Image2D(Image2D.RGB, 64, 32));
		t.setTransform(p);
		Transform out = new Transform();
		t.getTransform(out);
		float[] m = new float[16];
		out.get(m);
		assertEquals(0.5f, m[14], 0);
		assertThrows(IllegalArgumentException.class, () -> new Group().setTransform(p));
	}
}
