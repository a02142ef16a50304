/*
 * Checks scene-graph structure and node state: parent links, World's camera and background, which
 * addChild calls are refused, default and changed node properties, and getTransformTo between
 * nodes that do or don't share an ancestor. refuse wraps an addChild call that must throw
 * IllegalArgumentException.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import org.junit.Test;

public class SceneGraphTest {
	static void refuse(Group g, Node child) {
		try {
			g.addChild(child);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void sceneGraphJob() {
		World w = new World();
		Group g = new Group();
		Camera c = new Camera();
		w.addChild(g);
		g.addChild(c);
		assertSame(w, g.getParent());
		assertSame(c, g.getChild(0));
		assertEquals(1, w.getChildCount());
		Background b = new Background();
		w.setActiveCamera(c);
		w.setBackground(b);
		assertSame(c, w.getActiveCamera());
		assertSame(b, w.getBackground());
		g.removeChild(c);
		assertNull(c.getParent());
		assertEquals(0, g.getChildCount());
	}

	@Test
	public void addChildRefusals() {
		Group a = new Group(), b = new Group(), c = new Group();
		a.addChild(b);
		b.addChild(c);
		try {
			a.addChild(null);
			fail();
		} catch (NullPointerException e) {
		}
		// These are refused: a node as its own child, a World as a child, a node that already has
		// a parent, and an ancestor that would close a cycle. The child counts afterwards show the
		// tree is unchanged.
		refuse(b, b);
		refuse(b, new World());
		refuse(a, c);
		refuse(c, a);
		assertEquals(1, a.getChildCount());
		assertEquals(1, b.getChildCount());
	}

	@Test
	public void nodeProperties() {
		Group g = new Group();
		assertEquals(-1, g.getScope());
		assertEquals(1, g.getAlphaFactor(), 0);
		assertTrue(g.isRenderingEnabled() && g.isPickingEnabled());
		g.setScope(6);
		g.setAlphaFactor(0.25f);
		g.setRenderingEnable(false);
		g.setPickingEnable(false);
		// Values above 1 and NaN are rejected, and the earlier 0.25 stays in place.
		for (float bad : new float[] { 1.5f, Float.NaN }) {
			try {
				g.setAlphaFactor(bad);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
		assertEquals(6, g.getScope());
		assertEquals(0.25f, g.getAlphaFactor(), 0);
		assertFalse(g.isRenderingEnabled() || g.isPickingEnabled());
	}

	@Test
	public void transformBetweenNodes() {
		Group root = new Group(), a = new Group(), b = new Group(), c = new Group();
		root.addChild(a);
		root.addChild(b);
		b.addChild(c);
		root.setTranslation(7, 7, 7);
		a.setTranslation(1, 0, 0);
		b.setTranslation(0, 5, 0);
		b.setScale(2, 2, 2);
		c.setOrientation(90, 0, 0, 1);
		Transform t = new Transform();
		// root's own translation of (7, 7, 7) drops out because both paths run below root.
		assertTrue(a.getTransformTo(c, t));
		// a's origin is (1, 0, 0) in root, (0.5, -2.5, 0) in b, (-2.5, -0.5, 0) in c
		float[] v = { 0, 0, 0, 1 };
		t.transform(v);
		assertArrayEquals(new float[] { -2.5f, -0.5f, 0, 1 }, v, 1e-5f);
		// c's (1, 0, 0) rotates to (0, 1, 0), scales to (0, 2, 0) and shifts by b's translation to
		// (0, 7, 0), in root's local space and again without root's translation.
		assertTrue(c.getTransformTo(root, t));
		v = new float[] { 1, 0, 0, 1 };
		t.transform(v);
		assertArrayEquals(new float[] { 0, 7, 0, 1 }, v, 1e-5f);

		Transform u = new Transform();
		u.postScale(3, 3, 3);
		// With no common ancestor, the call returns false and leaves u untouched, so its scale of
		// 3 survives.
		assertFalse(a.getTransformTo(new Group(), u));
		float[] m = new float[16];
		u.get(m);
		assertEquals(3, m[0], 0);
	}
}
