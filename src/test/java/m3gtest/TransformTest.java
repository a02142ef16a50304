/*
 * Checks Transform arithmetic on the row-major 16-element matrix. Covered are the order in which
 * post-operations compose, set, get, transpose, identity and copy, inversion and its failure on
 * singular input, rejection of zero rotation axes, and transforming float vectors and
 * VertexArrays. get copies a matrix out for comparison.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import org.junit.Test;

public class TransformTest {
	static final float E = 1e-5f;

	static float[] get(Transform t) {
		float[] m = new float[16];
		t.get(m);
		return m;
	}

	@Test
	public void transformJob() {
		Transform t = new Transform();
		t.postTranslate(1, 2, 3);
		t.postRotate(90, 0, 0, 1);
		t.postScale(2, 2, 2);
		float[] v = { 1, 0, 0, 1 };
		// The matrices compose as T * R * S, so the vector is scaled first: (1, 0, 0) becomes (2,
		// 0, 0), then (0, 2, 0), then (1, 4, 3).
		t.transform(v);
		assertArrayEquals(new float[] { 1, 4, 3, 1 }, v, E);
	}

	@Test
	public void setGetIdentityTransposeMultiply() {
		float[] a = new float[16];
		for (int i = 0; i < 16; i++) a[i] = i + 1;
		Transform t = new Transform();
		t.set(a);
		assertArrayEquals(a, get(t), 0);
		Transform c = new Transform(t);
		t.transpose();
		// After transposing, element 1 holds the original element 4, which is 5.
		assertEquals(5, get(t)[1], 0);
		assertEquals(2, get(t)[4], 0);
		t.setIdentity();
		assertArrayEquals(get(new Transform()), get(t), 0);

		// postMultiply: this = this * other, so translation of other is rotated by this
		Transform r = new Transform();
		r.postRotate(90, 0, 0, 1);
		Transform tr = new Transform();
		tr.postTranslate(1, 0, 0);
		r.postMultiply(tr);
		float[] m = get(r);
		// In row-major order, indices 3 and 7 hold the x and y translation: (1, 0, 0) rotated by
		// 90 degrees becomes (0, 1, 0).
		assertEquals(0, m[3], E);
		assertEquals(1, m[7], E);

		// postRotateQuat normalises: (0, 0, 2, 2) is 90 degrees about Z
		Transform q = new Transform();
		q.postRotateQuat(0, 0, 2, 2);
		float[] rm = get(q);
		float[] em = new float[16];
		Transform ref = new Transform();
		ref.postRotate(90, 0, 0, 1);
		ref.get(em);
		assertArrayEquals(em, rm, E);
		// The copy made before transpose and setIdentity still holds the original values.
		assertArrayEquals(a, get(c), 0);
	}

	@Test
	public void invertAndErrors() {
		Transform t = new Transform();
		t.postTranslate(3, -1, 2);
		t.postRotate(40, 1, 2, 3);
		t.postScale(2, 3, 0.5f);
		Transform inv = new Transform(t);
		inv.invert();
		inv.postMultiply(t);
		assertArrayEquals(get(new Transform()), get(inv), E);

		Transform s = new Transform();
		s.postScale(1, 0, 1);
		float[] before = get(s);
		try {
			// A zero y scale makes the matrix singular; invert throws and leaves the matrix as it
			// was.
			s.invert();
			fail();
		} catch (ArithmeticException e) {
		}
		assertArrayEquals(before, get(s), 0);

		try {
			s.postRotate(30, 0, 0, 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			s.postRotateQuat(0, 0, 0, 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A zero angle makes a zero axis acceptable, and nothing changes.
		s.postRotate(0, 0, 0, 0);
		assertArrayEquals(before, get(s), 0);
	}

	@Test
	public void transformVertexArrays() {
		Transform t = new Transform();
		t.postTranslate(10, 20, 30);
		t.postScale(2, 2, 2);
		float[] v = { 1, 2, 3, 1, 1, 2, 3, 0 };
		// A vertex with w = 1 receives the translation; one with w = 0 gets only the scale.
		t.transform(v);
		assertArrayEquals(new float[] { 12, 24, 36, 1, 2, 4, 6, 0 }, v, E);

		VertexArray va2 = new VertexArray(2, 2, 2);
		va2.set(0, 2, new short[] { 1, 2, -3, 4 });
		float[] out = new float[8];
		// With true, the missing z becomes 0 and w becomes 1, so (-3, 4) maps to (4, 28, 30, 1).
		t.transform(va2, out, true);
		assertArrayEquals(new float[] { 12, 24, 30, 1, 4, 28, 30, 1 }, out, E);

		VertexArray va3 = new VertexArray(1, 3, 1);
		va3.set(0, 1, new byte[] { 1, -2, 3 });
		// With false, w is 0 and only the scale applies; only the four outputs of the single
		// vertex are compared.
		t.transform(va3, out, false);
		assertArrayEquals(new float[] { 2, -4, 6, 0 }, java.util.Arrays.copyOf(out, 4), E);
	}
}
