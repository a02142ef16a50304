/*
 * Converts triangle strips into a flat list of separate triangles, stored as 16-bit indices in a
 * native index resource. The three ways to build it all end in buildStrips: consecutive indices
 * from a start vertex, an explicit index array, or a loader stream. buildStrips checks the strip
 * lengths and index ranges, drops degenerate triangles, fixes the winding of alternate triangles
 * and tracks maxIndex. Public entry points lock the Graphics3D Class object, which is loaded once
 * into a static field, and index queries go to native methods with the current Graphics3D context
 * handle.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstVertex, int[] stripLengths) {
        // Class.forName returns the same Class object for every caller, so this block shares its
        // lock with every other block here and in VertexArray that locks the Graphics3D class.
        synchronized (
                graphics3DClass == null ?
                    graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                    graphics3DClass) {
            // A null index array tells buildStrips to use the implied indices firstVertex,
            // firstVertex+1, and so on.
            buildStrips(firstVertex, null, stripLengths);
        }
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        synchronized (
                graphics3DClass == null ?
                    graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                    graphics3DClass) {
            if (indices == null)
                throw new NullPointerException("null index array");
            buildStrips(0, indices, stripLengths);
        }
    }

    /**
     * Used only by createCopy; copyInto fills in the copy's state afterwards.
     */
    private TriangleStripArray() {
    }

    TriangleStripArray(SectionInputStream stream, Loader loader) throws IOException {
        super(stream, loader);

        // The high bit chooses an explicit index list over a single start index, and the low bits
        // choose the index width, so 0x81 means a list of unsigned-byte indices.
        int encoding = stream.readUnsignedByte();
        if ((encoding & 0x7F) > 2)
            throw new IOException("bad encoding");

        // start stays -1 when explicit indices are read, because buildStrips ignores it whenever
        // indices is non-null.
        int start = -1;
        int[] indices = null;
        if ((encoding & 0x80) == 0) {
            start = readIndex(stream, encoding);
        } else {
            // explicit indices
            int length = Loader.readArrayLength(stream);
            indices = new int[length];
            for (int i = 0; i < length; ++i)
                indices[i] = readIndex(stream, encoding);
        }

        int length = Loader.readArrayLength(stream);
        int[] stripLengths = new int[length];
        for (int i = 0; i < length; ++i)
            stripLengths[i] = stream.readInt();

        buildStrips(start, indices, stripLengths);
    }

    private int readIndex(SectionInputStream stream, int encoding) throws IOException {
        // Width code 1 reads one byte, 2 reads two bytes, and 0 falls through to a 4-byte int.
        switch (encoding & 3) {
        case 1: return stream.readUnsignedByte();
        case 2: return stream.readUnsignedShort();
        }
        return stream.readInt();
    }

    /**
     * Exactly one of start and indices is used, and the choice rests on whether indices is null.
     */
    private void buildStrips(int start, int[] indices, int[] stripLengths) {
        if (stripLengths == null)
            throw new NullPointerException("null array");

        int nstrips = stripLengths.length;
        if (nstrips == 0)
            throw new IllegalArgumentException("no strips");

        // ntris counts output triangles; a strip of length n gives n-2 triangles, so lengths {4,3}
        // give totalVertices=7 and ntris=3.
        int totalVertices = 0, ntris = 0;
        boolean overflow = false;
        for (int i = 0; i < nstrips; ++i) {
            if (stripLengths[i] < 3)
                throw new IllegalArgumentException("too small strip");
            totalVertices += stripLengths[i];
            ntris += stripLengths[i] - 2;
            // A running sum that reaches zero or below means the int total overflowed, so any
            // later length check against totalVertices would be meaningless.
            if (totalVertices <= 0)
                overflow = true;
        }

        if (indices != null) {
            if (indices.length < totalVertices || overflow)
                throw new IllegalArgumentException("too small index array");
            // Every entry is checked, including those past totalVertices, because indices are
            // later narrowed to short.
            for (int i = indices.length - 1; i >= 0; --i)
                if (indices[i] < 0 || indices[i] > 0xffff)
                    throw new IndexOutOfBoundsException("bad index");
        } else {
            if (start < 0)
                throw new IndexOutOfBoundsException("bad start index");
            // Implied indices run from start to start+totalVertices-1 and must fit in 16 bits;
            // start + totalVertices <= 0 catches overflow of the sum itself.
            if (start + totalVertices > 0xffff || start + totalVertices <= 0 || overflow)
                throw new IndexOutOfBoundsException("too large index implied");
        }
        // Reset to -1 so that the first vertex read always raises it.
        maxIndex = -1;

        // Sized for the worst case with no degenerates; count is the number of entries written.
        short[] unstripped = new short[ntris * 3];
        int next = 0, count = 0;
        for (int i = 0; i < nstrips; ++i) {
            // next walks the strips as one joined sequence; with start 10 and lengths {4,3}, strip
            // 0 uses 10..13 and strip 1 uses 14..16.
            int a = (indices == null ? start + next : indices[next]);
            // a and b count toward maxIndex even if every triangle that uses them turns out
            // degenerate.
            if (a > maxIndex)
                maxIndex = a;
            ++next;
            int b = (indices == null ? start + next : indices[next]);
            if (b > maxIndex)
                maxIndex = b;
            ++next;

            int n = stripLengths[i] - 2;
            // Each new vertex c forms a triangle with the two vertices before it, and then the
            // window slides by one.
            for (int j = 0; j < n; ++j, ++next) {
                int c = (indices == null ? start + next : indices[next]);
                // degenerate triangles are skipped
                if (a != b && a != c && b != c) {
                    if (c > maxIndex)
                        maxIndex = c;
                    // every other triangle of a strip has reversed winding
                    if ((j & 1) == 1) {
                        // The cast to short keeps the low 16 bits, so an index above 0x7fff is
                        // stored as a negative short with the same bits.
                        unstripped[count++] = (short)b;
                        unstripped[count++] = (short)a;
                        unstripped[count++] = (short)c;
                    } else {
                        unstripped[count++] = (short)a;
                        unstripped[count++] = (short)b;
                        unstripped[count++] = (short)c;
                    }
                }
                a = b;
                b = c;
            }
        }

        // If every triangle was degenerate, count is 0 and an empty buffer is allocated without a
        // copy.
        allocate(count / 3);
        if (count != 0)
            NativeResource.copyShorts(indexResource, 0, 0, count, unstripped);

        // Runs only after the index data has been copied into indexResource.
        optimize();
    }

    Object3D createCopy() {
        TriangleStripArray copy = new TriangleStripArray();
        copyInto(copy);
        return copy;
    }

    public int getIndexCount() {
        synchronized (
                graphics3DClass == null ?
                    graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                    graphics3DClass) {
            // The count is read from the native object each time; no Java field caches it.
            return nGetIdxCount(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    public void getIndices(int[] indices) {
        synchronized (
                graphics3DClass == null ?
                    graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                    graphics3DClass) {
            // The count is read before the null check.
            int ncount = nGetIdxCount(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
            if (indices == null)
                throw new NullPointerException("null data");
            if (indices.length < ncount)
                throw new IllegalArgumentException("bad size");
            // The index data is written straight into the caller's array by native code.
            nGetIndices(resource.handle, indices, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native int nGetIdxCount(int handle, int contextId);
    private native void nGetIndices(int handle, int[] indices, int contextId);

    static Class graphics3DClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the static locking expressions
     * throw no checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
