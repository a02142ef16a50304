/*
 * Checks vertex data storage. It covers VertexArray reads and writes by vertex range with byte or
 * short components, and the errors for a wrong type, range or size. It also covers VertexBuffer's
 * arrays with their scale and bias, and how TriangleStripArray expands strips into a triangle
 * list. assertIndices reads a whole index buffer and compares it with the expected triangle
 * indices.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.*;
import org.junit.Test;

public class VertexDataTest {

	@Test
	public void vertexArrayJob() {
		VertexArray b = new VertexArray(4, 3, 1);
		b.set(0, 4, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -2, -3});
		// This overwrites vertices 1 and 2, so reading vertices 2 and 3 returns the second new
		// vertex and then the original last one.
		b.set(1, 2, new byte[] {10, 11, 12, 13, 14, 15});
		byte[] out = new byte[6];
		b.get(2, 2, out);
		assertArrayEquals(new byte[] {13, 14, 15, -1, -2, -3}, out);
		VertexArray s = new VertexArray(3, 2, 2);
		s.set(0, 3, new short[] {-300, 1, 2, 3, 4, 30000});
		short[] so = new short[4];
		// These are vertices 1 and 2 of the two-component shorts; 30000 fits in a short unchanged.
		s.get(1, 2, so);
		assertArrayEquals(new short[] {2, 3, 4, 30000}, so);
	}

	@Test
	public void vertexArrayRefusesWrongTypeIndexAndShortArray() {
		VertexArray b = new VertexArray(4, 3, 1);
		// Reading or writing with the other component type throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> b.set(0, 1, new short[3]));
		assertThrows(IllegalStateException.class, () -> new VertexArray(4, 3, 2).get(0, 1, new byte[3]));
		// A first vertex of 4 equals the vertex count and is refused even for a count of zero;
		// get(3, 2) would run past vertex 3.
		assertThrows(IndexOutOfBoundsException.class, () -> b.set(4, 0, new byte[0]));
		assertThrows(IndexOutOfBoundsException.class, () -> b.get(3, 2, new byte[6]));
		// Two 3-component vertices need 6 bytes, so 5 is too few. The component size must be 1 or
		// 2.
		assertThrows(IllegalArgumentException.class, () -> b.set(0, 2, new byte[5]));
		assertThrows(IllegalArgumentException.class, () -> new VertexArray(4, 3, 3));
	}

	@Test
	public void vertexBufferJob() {
		VertexBuffer vb = new VertexBuffer();
		// Before any array is set, the default color is 0xFFFFFFFF and the buffer has no vertices.
		assertEquals(0xFFFFFFFF, vb.getDefaultColor());
		assertEquals(0, vb.getVertexCount());
		VertexArray pos = new VertexArray(3, 3, 2), nor = new VertexArray(3, 3, 1), col = new VertexArray(3, 3, 1);
		VertexArray t0 = new VertexArray(3, 2, 2), t1 = new VertexArray(3, 3, 1);
		col.set(0, 3, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
		vb.setPositions(pos, 0.5f, new float[] {1, 2, 3});
		vb.setNormals(nor);
		vb.setColors(col);
		vb.setTexCoords(0, t0, 2, new float[] {4, 5});
		vb.setTexCoords(1, t1, 3, null);
		vb.setDefaultColor(0x80102030);
		float[] sb = new float[4], s0 = new float[3], s1 = new float[4];
		assertSame(pos, vb.getPositions(sb));
		// getPositions writes the scale first, then the three bias values.
		assertArrayEquals(new float[] {0.5f, 1, 2, 3}, sb, 0);
		assertSame(nor, vb.getNormals());
		assertSame(col, vb.getColors());
		assertSame(t0, vb.getTexCoords(0, s0));
		assertArrayEquals(new float[] {2, 4, 5}, s0, 0);
		assertSame(t1, vb.getTexCoords(1, s1));
		// Texture coordinates read back as the scale followed by one bias per component, so the
		// two-component set fills s0's 3 slots. A null bias reads back as zeros.
		assertArrayEquals(new float[] {3, 0, 0, 0}, s1, 0);
		assertEquals(0x80102030, vb.getDefaultColor());
		// The vertex count comes from the arrays, which are all 3 long.
		assertEquals(3, vb.getVertexCount());
	}

	@Test
	public void colorsKeepTheirValuesAndArraysShareOneVertexCount() {
		VertexBuffer vb = new VertexBuffer();
		VertexArray col = new VertexArray(3, 3, 1);
		col.set(0, 3, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
		vb.setColors(col);
		// Writing to the array after attaching it shows up when the array is read back.
		col.set(2, 1, new byte[] {10, 11, 12});
		byte[] c = new byte[6];
		col.get(1, 2, c);
		assertArrayEquals(new byte[] {4, 5, 6, 10, 11, 12}, c);
		// Every array must match the buffer's 3 vertices, and colors must use byte components.
		// Refused calls leave the buffer unchanged, so normals stay null.
		assertThrows(IllegalArgumentException.class, () -> vb.setNormals(new VertexArray(4, 3, 1)));
		assertThrows(IllegalArgumentException.class, () -> vb.setTexCoords(1, new VertexArray(2, 2, 2), 1, null));
		assertThrows(IllegalArgumentException.class, () -> vb.setColors(new VertexArray(3, 3, 2)));
		assertNull(vb.getNormals());
	}

	private static void assertIndices(IndexBuffer ib, int... expected) {
		assertEquals(expected.length, ib.getIndexCount());
		int[] got = new int[expected.length];
		ib.getIndices(got);
		assertArrayEquals(expected, got);
	}

	@Test
	public void triangleStripJob() {
		// Strip 0..3 yields (0, 1, 2) and (2, 1, 3), because the odd triangle swaps its first two
		// indices to keep the winding. Strip 4..6 yields (4, 5, 6), for nine indices in all.
		assertIndices(new TriangleStripArray(0, new int[] {4, 3}), 0, 1, 2, 2, 1, 3, 4, 5, 6);
		assertIndices(new TriangleStripArray(new int[] {7, 8, 9, 10, 1, 2, 3}, new int[] {4, 3}), 7, 8, 9, 9, 8, 10, 1, 2, 3);
	}

	@Test
	public void degenerateTrianglesAreDropped() {
		// Strip 0, 1, 1, 2, 3, 4 gives (0, 1, 1) and (1, 1, 2), both dropped, then (1, 2, 3) and
		// the swapped (3, 2, 4). Strip 5, 5, 5 is wholly degenerate. The parity count includes the
		// dropped triangles, so the winding still holds.
		TriangleStripArray t = new TriangleStripArray(new int[] {0, 1, 1, 2, 3, 4, 5, 5, 5}, new int[] {6, 3});
		assertIndices(t, 1, 2, 3, 3, 2, 4);
		// The target array must hold all 6 indices.
		assertThrows(IllegalArgumentException.class, () -> t.getIndices(new int[5]));
	}
}
