/*
 * Checks the Transformable components on a Group and on a Camera: translation, orientation, scale
 * and the general matrix are kept separately and combine into the composite T * R * S * M. Further
 * tests cover how preRotate and postRotate order rotations, a zero orientation, and the refusal of
 * a projective matrix. composite and get copy matrices out as 16-element arrays.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import org.junit.Test;

public class TransformableTest {
	static final float E = 1e-5f;

	static float[] composite(Transformable t) {
		Transform c = new Transform();
		t.getCompositeTransform(c);
		float[] m = new float[16];
		c.get(m);
		return m;
	}

	static float[] get(Transform t) {
		float[] m = new float[16];
		t.get(m);
		return m;
	}

	@Test
	public void transformableJob() {
		for (Transformable n : new Transformable[] { new Group(), new Camera() }) {
			n.setTranslation(1, 2, 3);
			// translate and scale accumulate: (1, 2, 3) + (1, 0, 0) gives (2, 2, 3), and (1, 3, 4)
			// times (2, 1, 1) gives (2, 3, 4).
			n.translate(1, 0, 0);
			// The axis (0, 0, 2) reads back normalised to (0, 0, 1).
			n.setOrientation(90, 0, 0, 2);
			n.setScale(1, 3, 4);
			n.scale(2, 1, 1);
			Transform m = new Transform();
			m.postTranslate(0, 0, 5);
			n.setTransform(m);

			float[] a = new float[4];
			n.getTranslation(a);
			// getTranslation and getScale fill only the first three elements, so the fourth stays
			// 0.
			assertArrayEquals(new float[] { 2, 2, 3, 0 }, a, E);
			n.getScale(a);
			assertArrayEquals(new float[] { 2, 3, 4, 0 }, a, E);
			n.getOrientation(a);
			assertArrayEquals(new float[] { 90, 0, 0, 1 }, a, E);
			Transform g = new Transform();
			n.getTransform(g);
			assertArrayEquals(get(m), get(g), 0);

			Transform e = new Transform();
			e.postTranslate(2, 2, 3);
			e.postRotate(90, 0, 0, 1);
			e.postScale(2, 3, 4);
			e.postMultiply(m);
			assertArrayEquals(get(e), composite(n), E);

			// Passing null resets the general matrix to the identity.
			n.setTransform(null);
			n.getTransform(g);
			assertArrayEquals(get(new Transform()), get(g), 0);
		}
	}

	@Test
	public void rotationOrder() {
		Group pre = new Group(), post = new Group();
		pre.setOrientation(90, 0, 0, 1);
		post.setOrientation(90, 0, 0, 1);
		pre.preRotate(90, 1, 0, 0);
		post.postRotate(90, 1, 0, 0);
		Transform e = new Transform();
		e.postRotate(90, 1, 0, 0);
		e.postRotate(90, 0, 0, 1);
		// preRotate puts the new rotation to the left of the orientation, and postRotate puts it
		// to the right.
		assertArrayEquals(get(e), composite(pre), E);
		e.setIdentity();
		e.postRotate(90, 0, 0, 1);
		e.postRotate(90, 1, 0, 0);
		assertArrayEquals(get(e), composite(post), E);

		float[] a = new float[4];
		// A zero angle with a zero axis is accepted and gives the identity.
		post.setOrientation(0, 0, 0, 0);
		post.getOrientation(a);
		assertEquals(0, a[0], E);
		assertArrayEquals(get(new Transform()), composite(post), E);
	}

	@Test
	public void projectiveMatrixOnNode() {
		Group g = new Group();
		Transform p = new Transform();
		p.set(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		Transform m = new Transform();
		m.postTranslate(1, 1, 1);
		g.setTransform(m);
		try {
			// The last row (0, 0, 1, 0) makes p projective, so it is refused and m stays.
			g.setTransform(p);
			fail();
		} catch (IllegalArgumentException e) {
		}
		Transform r = new Transform();
		g.getTransform(r);
		assertArrayEquals(get(m), get(r), 0);
	}
}
