/*
 * Tests node alignment on small trees of groups. The tests set targets and references for each
 * axis and read them back, check which arguments setAlignment refuses, and check the errors align
 * raises when a reference cannot be reached. Results are checked by mapping unit axes of the
 * aligned node into root coordinates.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import org.junit.Test;

public class AlignmentTest {
	static final float E = 1e-5f;

	/** the given axis of n in root coordinates */
	static float[] axis(Node n, Node root, int i) {
		Transform t = new Transform();
		assertTrue(n.getTransformTo(root, t));
		// The fourth component stays 0, so the vector is a direction and the node's translation
		// does not enter the result.
		float[] v = new float[4];
		v[i] = 1;
		t.transform(v);
		return v;
	}

	@Test
	public void alignmentJob() {
		Group root = new Group(), n = new Group(), ref = new Group();
		root.addChild(n);
		root.addChild(ref);
		n.setTranslation(1, 1, 0);
		ref.setTranslation(1, 1, -5);
		n.setAlignment(ref, Node.ORIGIN, null, Node.NONE);
		n.align(null);
		// ref lies 5 units along -Z from n, so after alignment the Z axis of n is the unit
		// direction toward ref, (0, 0, -1).
		assertArrayEquals(new float[] { 0, 0, -1, 0 }, axis(n, root, 2), E);
	}

	@Test
	public void axisTargets() {
		Group root = new Group(), n = new Group(), ref = new Group();
		root.addChild(n);
		root.addChild(ref);
		ref.setOrientation(90, 0, 0, 1);
		n.setAlignment(null, Node.NONE, null, Node.Y_AXIS);
		assertEquals(Node.Y_AXIS, n.getAlignmentTarget(Node.Y_AXIS));
		assertEquals(Node.NONE, n.getAlignmentTarget(Node.Z_AXIS));
		assertNull(n.getAlignmentReference(Node.Y_AXIS));
		// the null reference takes align's argument: ref's Y axis is -X in root
		n.align(ref);
		assertArrayEquals(new float[] { -1, 0, 0, 0 }, axis(n, root, 1), E);
		// Only the Y axis was given a target, and the Z axis is expected to stay at +Z.
		assertArrayEquals(new float[] { 0, 0, 1, 0 }, axis(n, root, 2), E);

		n.setAlignment(ref, Node.X_AXIS, root, Node.ORIGIN);
		assertSame(ref, n.getAlignmentReference(Node.Z_AXIS));
		assertSame(root, n.getAlignmentReference(Node.Y_AXIS));
		// The axis argument of the getters accepts only Y_AXIS and Z_AXIS, so X_AXIS is refused.
		try {
			n.getAlignmentTarget(Node.X_AXIS);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void setAlignmentRefusals() {
		Group n = new Group(), r = new Group();
		int[][] bad = { { 143, Node.NONE }, { Node.NONE, 149 }, { Node.ORIGIN, Node.ORIGIN } };
		for (int[] b : bad) {
			try {
				n.setAlignment(r, b[0], r, b[1]);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			// A node may not use itself as an alignment reference.
			n.setAlignment(n, Node.ORIGIN, null, Node.NONE);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A NONE target on both axes is accepted even when references are given.
		n.setAlignment(r, Node.NONE, r, Node.NONE);
	}

	@Test
	public void unreachableReferences() {
		Group root = new Group(), n = new Group(), child = new Group();
		root.addChild(n);
		n.addChild(child);
		n.setAlignment(new Group(), Node.ORIGIN, null, Node.NONE);
		try {
			// A reference outside the tree being aligned makes align fail with
			// IllegalStateException, and a child of the aligned node fails the same way.
			root.align(null);
			fail();
		} catch (IllegalStateException e) {
		}
		n.setAlignment(child, Node.ORIGIN, null, Node.NONE);
		try {
			root.align(null);
			fail();
		} catch (IllegalStateException e) {
		}
		n.setAlignment(null, Node.ORIGIN, null, Node.NONE);
		try {
			// A null reference takes the node passed to align, and a node outside the graph is
			// refused there with IllegalArgumentException.
			n.align(new Group());
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
