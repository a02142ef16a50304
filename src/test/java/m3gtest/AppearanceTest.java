/*
 * Tests the rendering-state objects: appearance, material, compositing mode, polygon mode, fog and
 * background. Each test sets values and reads them back, checks that refused arguments leave the
 * earlier value in place, and checks the defaults of fresh objects. The last test checks what
 * duplicate copies and what it shares.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.*;
import org.junit.Test;

public class AppearanceTest {

	@Test
	public void appearanceJob() {
		Appearance a = new Appearance();
		CompositingMode c = new CompositingMode();
		PolygonMode p = new PolygonMode();
		Material m = new Material();
		Fog f = new Fog();
		a.setLayer(-63);
		a.setCompositingMode(c);
		a.setPolygonMode(p);
		a.setMaterial(m);
		a.setFog(f);
		assertEquals(-63, a.getLayer());
		assertSame(c, a.getCompositingMode());
		assertSame(p, a.getPolygonMode());
		assertSame(m, a.getMaterial());
		assertSame(f, a.getFog());
		a.setFog(null);
		assertNull(a.getFog());
		a.setLayer(63);
		// The layer range is −63 to 63, and values outside it throw IndexOutOfBoundsException.
		assertThrows(IndexOutOfBoundsException.class, () -> a.setLayer(64));
		assertThrows(IndexOutOfBoundsException.class, () -> a.setLayer(-64));
		assertEquals(63, a.getLayer());
	}

	@Test
	public void materialColorsShininessTracking() {
		Material m = new Material();
		// A target mask with several bits set writes the same colour to each target it names.
		m.setColor(Material.AMBIENT | Material.SPECULAR, 0x11223344);
		m.setColor(Material.DIFFUSE, 0x80FF0000);
		assertEquals(0x11223344, m.getColor(Material.AMBIENT));
		assertEquals(0x11223344, m.getColor(Material.SPECULAR));
		assertEquals(0x80FF0000, m.getColor(Material.DIFFUSE));
		assertEquals(0, m.getColor(Material.EMISSIVE));
		m.setShininess(128);
		assertEquals(128, m.getShininess(), 0);
		m.setVertexColorTrackingEnable(true);
		assertTrue(m.isVertexColorTrackingEnabled());
		assertThrows(IllegalArgumentException.class, () -> m.setColor(0, 1));
		// A mask carrying a bit outside the four targets is refused.
		assertThrows(IllegalArgumentException.class, () -> m.setColor(Material.AMBIENT | 16384, 1));
		// getColor accepts exactly one target, so a combined mask is refused.
		assertThrows(IllegalArgumentException.class, () -> m.getColor(Material.AMBIENT | Material.DIFFUSE));
		// Shininess 128 is accepted and 128.5 is refused, so the test treats 128 as the upper
		// limit.
		assertThrows(IllegalArgumentException.class, () -> m.setShininess(128.5f));
	}

	@Test
	public void compositingModeValuesAndSwitches() {
		CompositingMode c = new CompositingMode();
		c.setBlending(CompositingMode.ALPHA_ADD);
		c.setAlphaThreshold(0.25f);
		c.setDepthOffset(-1.5f, 2);
		assertEquals(CompositingMode.ALPHA_ADD, c.getBlending());
		assertEquals(0.25f, c.getAlphaThreshold(), 0);
		assertEquals(-1.5f, c.getDepthOffsetFactor(), 0);
		assertEquals(2, c.getDepthOffsetUnits(), 0);
		c.setDepthTestEnable(false);
		assertFalse(c.isDepthTestEnabled());
		// Disabling the depth test leaves the three write switches on, so each switch is
		// independent.
		assertTrue(c.isDepthWriteEnabled() && c.isColorWriteEnabled() && c.isAlphaWriteEnabled());
		c.setDepthWriteEnable(false);
		c.setAlphaWriteEnable(false);
		assertTrue(c.isColorWriteEnabled());
		c.setColorWriteEnable(false);
		c.setDepthTestEnable(true);
		assertTrue(c.isDepthTestEnabled());
		// Re-enabling the depth test does not bring back any of the writes switched off before it.
		assertFalse(c.isDepthWriteEnabled() || c.isColorWriteEnabled() || c.isAlphaWriteEnabled());
		assertThrows(IllegalArgumentException.class, () -> c.setBlending(63));
		assertThrows(IllegalArgumentException.class, () -> c.setBlending(69));
		assertThrows(IllegalArgumentException.class, () -> c.setAlphaThreshold(1.01f));
		// The refused calls left the earlier blending mode in place.
		assertEquals(CompositingMode.ALPHA_ADD, c.getBlending());
	}

	@Test
	public void polygonModeValuesAndFlags() {
		PolygonMode p = new PolygonMode();
		p.setCulling(PolygonMode.CULL_NONE);
		p.setWinding(PolygonMode.WINDING_CW);
		p.setShading(PolygonMode.SHADE_FLAT);
		assertEquals(PolygonMode.CULL_NONE, p.getCulling());
		assertEquals(PolygonMode.WINDING_CW, p.getWinding());
		assertEquals(PolygonMode.SHADE_FLAT, p.getShading());
		p.setLocalCameraLightingEnable(true);
		assertTrue(p.isLocalCameraLightingEnabled());
		assertFalse(p.isTwoSidedLightingEnabled() || p.isPerspectiveCorrectionEnabled());
		p.setTwoSidedLightingEnable(true);
		p.setPerspectiveCorrectionEnable(true);
		p.setLocalCameraLightingEnable(false);
		assertTrue(p.isTwoSidedLightingEnabled() && p.isPerspectiveCorrectionEnabled());
		assertFalse(p.isLocalCameraLightingEnabled());
		assertThrows(IllegalArgumentException.class, () -> p.setCulling(163));
		assertThrows(IllegalArgumentException.class, () -> p.setCulling(159));
		assertThrows(IllegalArgumentException.class, () -> p.setWinding(167));
		assertThrows(IllegalArgumentException.class, () -> p.setShading(166));
		assertEquals(PolygonMode.CULL_NONE, p.getCulling());
	}

	@Test
	public void fogValues() {
		Fog f = new Fog();
		f.setMode(Fog.EXPONENTIAL);
		f.setLinear(2, 50);
		f.setDensity(0.5f);
		f.setColor(0xFFABCDEF);
		assertEquals(Fog.EXPONENTIAL, f.getMode());
		assertEquals(2, f.getNearDistance(), 0);
		assertEquals(50, f.getFarDistance(), 0);
		assertEquals(0.5f, f.getDensity(), 0);
		// Fog colour drops the alpha byte, so 0xFFABCDEF reads back as 0xABCDEF.
		assertEquals(0xABCDEF, f.getColor());
		assertThrows(IllegalArgumentException.class, () -> f.setDensity(-0.1f));
		assertThrows(IllegalArgumentException.class, () -> f.setMode(82));
		assertEquals(0.5f, f.getDensity(), 0);
	}

	@Test
	public void backgroundValuesAndSwitches() {
		Background b = new Background();
		b.setColor(0x80112233);
		b.setImageMode(Background.REPEAT, Background.BORDER);
		b.setCrop(-4, 5, 6, 7);
		b.setColorClearEnable(false);
		// Unlike fog, the background keeps the alpha byte of its colour.
		assertEquals(0x80112233, b.getColor());
		assertEquals(Background.REPEAT, b.getImageModeX());
		assertEquals(Background.BORDER, b.getImageModeY());
		// A negative crop X is accepted, but a negative width is refused further down.
		assertArrayEquals(new int[] {-4, 5, 6, 7},
				new int[] {b.getCropX(), b.getCropY(), b.getCropWidth(), b.getCropHeight()});
		assertFalse(b.isColorClearEnabled());
		assertTrue(b.isDepthClearEnabled());
		b.setDepthClearEnable(false);
		b.setColorClearEnable(true);
		assertFalse(b.isDepthClearEnabled());
		assertTrue(b.isColorClearEnabled());
		assertThrows(IllegalArgumentException.class, () -> b.setImageMode(Background.BORDER, 34));
		assertThrows(IllegalArgumentException.class, () -> b.setCrop(0, 0, -1, 1));
		// The refused setCrop left the earlier width of 6 in place.
		assertEquals(6, b.getCropWidth());
	}

	@Test
	public void freshObjectsHaveDefaults() {
		assertEquals(0, new Appearance().getLayer());
		Material m = new Material();
		// Default ambient has no alpha byte, while default diffuse is opaque, 0xFFCCCCCC.
		assertEquals(0x00333333, m.getColor(Material.AMBIENT));
		assertEquals(0xFFCCCCCC, m.getColor(Material.DIFFUSE));
		assertEquals(0, m.getColor(Material.EMISSIVE) | m.getColor(Material.SPECULAR));
		assertEquals(0, m.getShininess(), 0);
		assertFalse(m.isVertexColorTrackingEnabled());
		CompositingMode c = new CompositingMode();
		assertEquals(CompositingMode.REPLACE, c.getBlending());
		assertEquals(0, c.getAlphaThreshold() + c.getDepthOffsetFactor() + c.getDepthOffsetUnits(), 0);
		assertTrue(c.isDepthTestEnabled() && c.isDepthWriteEnabled() && c.isColorWriteEnabled() && c.isAlphaWriteEnabled());
		PolygonMode p = new PolygonMode();
		assertEquals(PolygonMode.CULL_BACK, p.getCulling());
		assertEquals(PolygonMode.WINDING_CCW, p.getWinding());
		assertEquals(PolygonMode.SHADE_SMOOTH, p.getShading());
		assertFalse(p.isTwoSidedLightingEnabled() || p.isLocalCameraLightingEnabled() || p.isPerspectiveCorrectionEnabled());
		Fog f = new Fog();
		assertEquals(Fog.LINEAR, f.getMode());
		assertEquals(0, f.getColor());
		assertEquals(1, f.getDensity(), 0);
		assertEquals(0, f.getNearDistance(), 0);
		assertEquals(1, f.getFarDistance(), 0);
		Background b = new Background();
		assertEquals(0, b.getColor());
		assertEquals(Background.BORDER, b.getImageModeX());
		assertEquals(Background.BORDER, b.getImageModeY());
		// ORing the four crop values gives 0 only when each one is 0.
		assertEquals(0, b.getCropX() | b.getCropY() | b.getCropWidth() | b.getCropHeight());
		assertTrue(b.isColorClearEnabled() && b.isDepthClearEnabled());
	}

	@Test
	public void duplicateGivesEqualSeparateCopies() {
		Appearance a = new Appearance();
		Material m = new Material();
		a.setMaterial(m);
		a.setLayer(5);
		Appearance ad = (Appearance) a.duplicate();
		// The duplicated appearance refers to the same Material object as the original.
		assertSame(m, ad.getMaterial());
		assertEquals(5, ad.getLayer());
		m.setColor(Material.EMISSIVE, 0x123456);
		m.setVertexColorTrackingEnable(true);
		Material md = (Material) m.duplicate();
		assertEquals(0x123456, md.getColor(Material.EMISSIVE));
		assertTrue(md.isVertexColorTrackingEnabled());
		md.setColor(Material.EMISSIVE, 0);
		// The material copy is separate: changing its emissive colour leaves the original's
		// 0x123456.
		assertEquals(0x123456, m.getColor(Material.EMISSIVE));
		CompositingMode c = new CompositingMode();
		c.setBlending(CompositingMode.MODULATE);
		c.setDepthWriteEnable(false);
		CompositingMode cd = (CompositingMode) c.duplicate();
		assertEquals(CompositingMode.MODULATE, cd.getBlending());
		assertFalse(cd.isDepthWriteEnabled());
		PolygonMode p = new PolygonMode();
		p.setShading(PolygonMode.SHADE_FLAT);
		p.setTwoSidedLightingEnable(true);
		PolygonMode pd = (PolygonMode) p.duplicate();
		assertEquals(PolygonMode.SHADE_FLAT, pd.getShading());
		assertTrue(pd.isTwoSidedLightingEnabled());
		Fog f = new Fog();
		f.setLinear(3, 4);
		Fog fd = (Fog) f.duplicate();
		assertEquals(4, fd.getFarDistance(), 0);
		fd.setLinear(0, 1);
		// Changing the fog copy's distances leaves the original's near distance at 3.
		assertEquals(3, f.getNearDistance(), 0);
		Background b = new Background();
		b.setCrop(1, 2, 3, 4);
		b.setDepthClearEnable(false);
		Background bd = (Background) b.duplicate();
		assertEquals(4, bd.getCropHeight());
		assertFalse(bd.isDepthClearEnabled());
	}
}
