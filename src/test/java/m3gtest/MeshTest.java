/*
 * Checks the mesh node classes. It covers Mesh submesh lists, MorphingMesh weights, SkinnedMesh
 * bone transforms and vertex weights, and Sprite3D crop rules, each also through duplicate.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.*;
import org.junit.Test;

public class MeshTest {

	/**
	 * n vertices of three 2-byte components, scale 1 and no bias.
	 */
	private static VertexBuffer vb(int n) {
		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(new VertexArray(n, 3, 2), 1, null);
		return vb;
	}

	private static TriangleStripArray strip() {
		// One strip of three vertices from index 0, a single triangle.
		return new TriangleStripArray(0, new int[] {3});
	}

	@Test
	public void meshJob() {
		VertexBuffer vb = vb(3);
		IndexBuffer[] ib = {strip(), strip(), strip()};
		Appearance a0 = new Appearance(), a2 = new Appearance();
		Mesh m = new Mesh(vb, ib, new Appearance[] {a0, null, a2});
		assertEquals(3, m.getSubmeshCount());
		assertSame(vb, m.getVertexBuffer());
		for (int i = 0; i < 3; i++) assertSame(ib[i], m.getIndexBuffer(i));
		assertSame(a2, m.getAppearance(2));
		// A null appearance entry is kept as null until set.
		assertNull(m.getAppearance(1));
		m.setAppearance(1, a0);
		assertSame(a0, m.getAppearance(1));
		assertThrows(IndexOutOfBoundsException.class, () -> m.setAppearance(3, a0));
	}

	@Test
	public void morphingMeshJob() {
		VertexBuffer[] targets = {vb(3), vb(3)};
		MorphingMesh m = new MorphingMesh(vb(3), targets, strip(), null);
		assertEquals(2, m.getMorphTargetCount());
		assertSame(targets[1], m.getMorphTarget(1));
		float[] w = {9, 9, 9};
		m.getWeights(w);
		// Weights start at zero, and only the two entries for the two targets are written, so the
		// third slot keeps 9.
		assertArrayEquals(new float[] {0, 0, 9}, w, 0);
		m.setWeights(new float[] {0.25f, 0.75f});
		((MorphingMesh) m.duplicate()).getWeights(w);
		assertArrayEquals(new float[] {0.25f, 0.75f, 9}, w, 0);
		// One weight for two targets is refused.
		assertThrows(IllegalArgumentException.class, () -> m.setWeights(new float[1]));
	}

	@Test
	public void skinnedMeshJob() {
		Group skeleton = new Group(), bone1 = new Group(), bone2 = new Group();
		// In the mesh's space, bone1 rests at (1, 0, 3) and bone2 at (1, 2, 3), counting the
		// skeleton's own 0, 0, 3; the bone transforms checked below are their inverses, (-1, 0,
		// -3) and (-1, -2, -3).
		skeleton.setTranslation(0, 0, 3);
		bone1.setTranslation(1, 0, 0);
		bone2.setTranslation(0, 2, 0);
		skeleton.addChild(bone1);
		bone1.addChild(bone2);
		SkinnedMesh m = new SkinnedMesh(vb(6), strip(), null, skeleton);
		m.setTranslation(5, 5, 5);
		m.addTransform(bone1, 1, 0, 4);
		m.addTransform(bone2, 3, 2, 4);
		// Moving bone1 after addTransform does not change its bone transform, so the rest pose is
		// taken at addTransform; the mesh's translation 5, 5, 5 plays no part either.
		bone1.setTranslation(9, 9, 9);
		assertBoneAt(m, bone1, -1, 0, -3);
		assertBoneAt(m, bone2, -1, -2, -3);
		assertEquals(4, m.getBoneVertices(bone1, null, null));
		int[] idx = new int[4];
		float[] w = new float[5];
		assertEquals(4, m.getBoneVertices(bone2, idx, w));
		assertArrayEquals(new int[] {2, 3, 4, 5}, idx);
		// Vertices 2 and 3 are shared with bone1 at weight 1, so bone2's weight 3 becomes 3 / (1 +
		// 3) = 0.75; vertices 4 and 5 belong to bone2 alone and get 1, and the fifth slot of w
		// stays 0.
		assertArrayEquals(new float[] {0.75f, 0.75f, 1, 1, 0}, w, 1e-6f);
		// An index array of 3 cannot hold bone1's 4 vertices.
		assertThrows(IllegalArgumentException.class, () -> m.getBoneVertices(bone1, new int[3], w));
		Group outside = new Group();
		assertThrows(IllegalArgumentException.class, () -> m.addTransform(outside, 1, 0, 1));
		assertThrows(IllegalArgumentException.class, () -> m.getBoneTransform(outside, new Transform()));
		SkinnedMesh d = (SkinnedMesh) m.duplicate();
		// The duplicate has its own skeleton copy, reached through its children; the original
		// bone2 is not part of it, so the copy refuses it.
		Node copy2 = ((Group) d.getSkeleton().getChild(0)).getChild(0);
		assertEquals(4, d.getBoneVertices(copy2, null, null));
		assertThrows(IllegalArgumentException.class, () -> d.getBoneVertices(bone2, null, null));
	}

	private static void assertBoneAt(SkinnedMesh m, Node bone, float x, float y, float z) {
		Transform t = new Transform();
		m.getBoneTransform(bone, t);
		float[] a = new float[16];
		t.get(a);
		assertArrayEquals(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1}, a, 1e-6f);
	}

	@Test
	public void spriteJob() {
		Image2D img = new Image2D(Image2D.RGBA, 16, 8);
		Appearance a = new Appearance();
		Sprite3D s = new Sprite3D(true, img, a);
		assertTrue(s.isScaled());
		assertSame(img, s.getImage());
		assertSame(a, s.getAppearance());
		assertCrop(s, 0, 0, 16, 8);
		// A negative crop width is accepted and kept, also through duplicate.
		s.setCrop(2, 3, -4, 5);
		s.setAppearance(null);
		assertNull(s.getAppearance());
		assertCrop((Sprite3D) s.duplicate(), 2, 3, -4, 5);
		// A new image resets the crop to its origin and full size, but the width stops at 1024 for
		// a 2048-wide image, and 1025 is refused.
		s.setImage(new Image2D(Image2D.RGB, 2048, 4));
		assertCrop(s, 0, 0, 1024, 4);
		assertThrows(IllegalArgumentException.class, () -> s.setCrop(0, 0, 1025, 1));
	}

	private static void assertCrop(Sprite3D s, int x, int y, int w, int h) {
		assertEquals(x, s.getCropX());
		assertEquals(y, s.getCropY());
		assertEquals(w, s.getCropWidth());
		assertEquals(h, s.getCropHeight());
	}
}
