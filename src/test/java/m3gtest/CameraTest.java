/*
 * Tests camera projections: the matrices for perspective and parallel settings, the generic
 * matrix, the parameter readback, and the settings that are refused or fail later.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;
import org.junit.Test;

public class CameraTest {
	static final float E = 1e-5f;

	/**
	 * Checks the reported projection type and returns the 16 matrix values in row order.
	 */
	static float[] projection(Camera c, int type) {
		Transform t = new Transform();
		assertEquals(type, c.getProjection(t));
		float[] m = new float[16];
		t.get(m);
		return m;
	}

	@Test
	public void cameraJob() {
		Camera c = new Camera();
		c.setPerspective(90, 2, 1, 3);
		// fov 90 gives cot(45°) = 1. X scale is 1/aspect = 0.5, −(f+n)/(f−n) = −4/2 = −2, and
		// −2fn/(f−n) = −6/2 = −3.
		assertArrayEquals(new float[] { 0.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, -2, -3, 0, 0, -1, 0 },
				projection(c, Camera.PERSPECTIVE), E);
		float[] p = new float[4];
		assertEquals(Camera.PERSPECTIVE, c.getProjection(p));
		assertArrayEquals(new float[] { 90, 2, 1, 3 }, p, 0);

		c.setParallel(4, 0.5f, -1, 3);
		// Height 4 gives Y scale 2/4 = 0.5. Width 2·4 = 8... not used directly: X scale is 1, Z
		// scale −2/(f−n) = −0.5, and Z offset −(f+n)/(f−n) = −2/4 = −0.5.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, -0.5f, -0.5f, 0, 0, 0, 1 },
				projection(c, Camera.PARALLEL), E);
		assertEquals(Camera.PARALLEL, c.getProjection(p));
		assertArrayEquals(new float[] { 4, 0.5f, -1, 3 }, p, 0);
	}

	@Test
	public void genericAndRefusals() {
		Camera c = new Camera();
		assertArrayEquals(projection(new Camera(), Camera.GENERIC), new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, 0);
		Transform g = new Transform();
		g.postRotate(30, 1, 1, 0);
		g.postTranslate(1, 2, 3);
		float[] m = new float[16];
		g.get(m);
		c.setGeneric(g);
		assertArrayEquals(m, projection(c, Camera.GENERIC), 0);
		float[] p = { 9, 9, 9, 9 };
		assertEquals(Camera.GENERIC, c.getProjection(p));
		// For a generic projection the parameter array is left untouched.
		assertArrayEquals(new float[] { 9, 9, 9, 9 }, p, 0);

		float[][] bad = { { 0, 1, 1, 2 }, { 180, 1, 1, 2 }, { 60, 0, 1, 2 }, { 60, -1, 1, 2 } };
		for (float[] b : bad) {
			try {
				c.setPerspective(b[0], b[1], b[2], b[3]);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			c.setParallel(1, 0, 1, 2);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// near equal to far is accepted here, but building the matrix then divides by f − n = 0.
		c.setParallel(1, 1, 2, 2);
		try {
			c.getProjection(new Transform());
			fail();
		} catch (ArithmeticException e) {
		}
	}
}
