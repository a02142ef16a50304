/*
 * Tests picking through a small scene: scene() builds two unit squares facing +z, and the pick
 * helper casts a ray parallel to z through (0.5, 0.5), then checks the node hit and the distance.
 * Further tests vary scope masks, picking enables, mirroring by scale and a shared PolygonMode to
 * show which surfaces a ray passes over. The near square carries normals and texture coordinates,
 * so the interpolated values can be checked. The far square has neither, so its results come from
 * the face alone.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.*;
import org.junit.Test;

public class PickTest {

	/** A square from -1 to 1 in x and y at z = bias, facing +z, in two submeshes. */
	private static Mesh square(float bias, boolean normals, Appearance ap) {
		VertexArray pos = new VertexArray(4, 3, 2);
		pos.set(0, 4, new short[] {-2, -2, 0, 2, -2, 0, -2, 2, 0, 2, 2, 0});
		VertexBuffer vb = new VertexBuffer();
		// Shorts of ±2 scaled by 0.5 put the corners at ±1.
		vb.setPositions(pos, 0.5f, new float[] {0, 0, bias});
		if (normals) {
			VertexArray nor = new VertexArray(4, 3, 1);
			// Every normal points along +y, not +z, so a reported normal of (0, 1, 0) shows it
			// came from these vertex normals rather than from the face.
			nor.set(0, 4, new byte[] {0, 100, 0, 0, 100, 0, 0, 100, 0, 0, 100, 0});
			vb.setNormals(nor);
			VertexArray tex = new VertexArray(4, 2, 1);
			tex.set(0, 4, new byte[] {0, 0, 4, 0, 0, 4, 4, 4});
			// Coordinates 0..4 times 0.25 span 0..1, plus the bias (0.1, 0.2); at x = y = 0.5 this
			// gives s = 0.75 + 0.1 = 0.85 and t = 0.95.
			vb.setTexCoords(0, tex, 0.25f, new float[] {0.1f, 0.2f});
		}
		IndexBuffer[] ib = {new TriangleStripArray(0, new int[] {3}), new TriangleStripArray(new int[] {1, 3, 2}, new int[] {3})};
		return new Mesh(vb, ib, new Appearance[] {ap, ap});
	}

	private Mesh near, far;
	private Group group;
	private World world;

	/**
	 * near ends up at world z = 1 (bias) + 0.5 (own) + 0.5 (group) = 2, and far stays at z = 0, so
	 * a ray going down from z = 10 meets near first.
	 */
	private void scene() {
		near = square(1, true, null);
		near.setTranslation(0, 0, 0.5f);
		group = new Group();
		group.setTranslation(0, 0, 0.5f);
		group.addChild(near);
		far = square(0, false, new Appearance());
		world = new World();
		world.addChild(group);
		world.addChild(far);
	}

	private static RayIntersection pick(Group g, int scope, float oz, float dz, Node expected, float distance) {
		RayIntersection ri = new RayIntersection();
		assertEquals(expected != null, g.pick(scope, 0.5f, 0.5f, oz, 0, 0, dz, ri));
		assertSame(expected, ri.getIntersected());
		// Distance is measured in units of the direction vector: from z = 10 with dz = -2, the hit
		// at z = 2 lies at distance 4.
		if (expected != null) assertEquals(distance, ri.getDistance(), 1e-5f);
		return ri;
	}

	@Test
	public void pickJob() {
		scene();
		RayIntersection ri = pick(world, -1, 10, -2, near, 4);
		assertEquals(1, ri.getSubmeshIndex());
		assertEquals(0, ri.getNormalX(), 1e-6f);
		assertEquals(1, ri.getNormalY(), 1e-6f);
		assertEquals(0, ri.getNormalZ(), 1e-6f);
		assertEquals(0.85f, ri.getTextureS(0), 1e-6f);
		assertEquals(0.95f, ri.getTextureT(0), 1e-6f);
		assertEquals(0, ri.getTextureS(1), 0);
		assertEquals(0, ri.getTextureT(1), 0);
		float[] ray = new float[6];
		ri.getRay(ray);
		assertArrayEquals(new float[] {0.5f, 0.5f, 10, 0, 0, -2}, ray, 0);
	}

	@Test
	public void rayInGroupSpaceAndFaceNormal() {
		scene();
		// The ray is taken in group's own coordinates, where near sits at z = 1.5, hence 8.5.
		// Moving near to -5 then puts it at world z = -3.5, behind far.
		pick(group, -1, 10, -1, near, 8.5f);
		near.setTranslation(0, 0, -5);
		RayIntersection ri = pick(world, -1, 10, -1, far, 10);
		assertEquals(1, ri.getNormalZ(), 1e-6f);
		assertEquals(0, ri.getTextureS(0), 0);
		// A null RayIntersection is accepted, but a zero direction is refused.
		assertTrue(world.pick(-1, 0.5f, 0.5f, 10, 0, 0, -1, null));
		assertThrows(IllegalArgumentException.class, () -> world.pick(-1, 0, 0, 0, 0, 0, 0, null));
	}

	@Test
	public void scopeAndPickingEnablePassOver() {
		scene();
		near.setScope(2);
		// Scope bits 1 and 2 share nothing, so near is skipped; 3 and 2 do share a bit.
		pick(world, 1, 10, -1, far, 10);
		pick(world, 3, 10, -1, near, 8);
		near.setPickingEnable(false);
		pick(world, -1, 10, -1, far, 10);
		near.setPickingEnable(true);
		// Disabling the group hides its child near, even though near itself is enabled.
		group.setPickingEnable(false);
		pick(world, -1, 10, -1, far, 10);
		far.setPickingEnable(false);
		pick(world, -1, 10, -1, null, 0);
	}

	@Test
	public void cullingAndMisses() {
		scene();
		// Seen from below, both squares show their backs, and the default culling skips them.
		pick(world, -1, -10, 1, null, 0);
		// Mirroring x reverses the winding, so far now faces -z, toward the ray.
		far.setScale(-1, 1, 1);
		pick(world, -1, -10, 1, far, 10);
		far.setScale(1, 1, 1);
		PolygonMode pm = new PolygonMode();
		// Both submeshes share one Appearance, and changes made to pm afterwards still take
		// effect.
		far.getAppearance(0).setPolygonMode(pm);
		pm.setCulling(PolygonMode.CULL_NONE);
		pick(world, -1, -10, 1, far, 10);
		// A ray pointing away from every surface misses; hits behind the origin don't count.
		pick(world, -1, 10, 1, null, 0);
		pm.setCulling(PolygonMode.CULL_FRONT);
		pick(world, -1, -10, 1, far, 10);
		near.setPickingEnable(false);
		pick(world, -1, 10, -1, null, 0);
		// With clockwise as front, the counter-clockwise triangles seen from above become back
		// faces, which CULL_FRONT keeps.
		pm.setWinding(PolygonMode.WINDING_CW);
		pick(world, -1, 10, -1, far, 10);
		RayIntersection ri = new RayIntersection();
		assertFalse(world.pick(-1, 5, 5, 10, 0, 0, -1, ri));
		assertNull(ri.getIntersected());
	}
}
