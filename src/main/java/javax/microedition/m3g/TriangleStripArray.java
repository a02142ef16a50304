package javax.microedition.m3g;

import java.io.IOException;

/**
 * Index buffer built from triangle strips, stored unstripped as a plain list of 16-bit triangle
 * indices; degenerate triangles are dropped.
 */
public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstVertex, int[] stripLengths) {
        // All public entry points lock on the Graphics3D class object, so they serialize with each
        // other and with other classes that lock on it.
        synchronized (
                graphics3DClass == null ?
                    graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                    graphics3DClass) {
            // With no index array, strip indices run consecutively from firstVertex.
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

    private TriangleStripArray() {
    }

    /**
     * Encoding byte: the low bits pick the index width (1 byte, 2 bytes, otherwise 4 bytes), and
     * the high bit selects an explicit index list over an implicit start index.
     */
    TriangleStripArray(SectionInputStream stream, Loader loader) throws IOException {
        super(stream, loader);

        int encoding = stream.readUnsignedByte();
        if ((encoding & 0x7F) > 2)
            throw new IOException("bad encoding");

        // Stays -1 when indices are explicit; buildStrips only checks start when indices is null.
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

    /**
     * Any width value other than 1 or 2, including 0, reads a full int.
     */
    private int readIndex(SectionInputStream stream, int encoding) throws IOException {
        switch (encoding & 3) {
        case 1: return stream.readUnsignedByte();
        case 2: return stream.readUnsignedShort();
        }
        return stream.readInt();
    }

    private void buildStrips(int start, int[] indices, int[] stripLengths) {
        if (stripLengths == null)
            throw new NullPointerException("null array");

        int nstrips = stripLengths.length;
        if (nstrips == 0)
            throw new IllegalArgumentException("no strips");

        // h counts total vertices and ntris counts output triangles; a strip of length n gives n-2
        // triangles, so lengths {4,3} give h=7 and ntris=3.
        int h = 0, ntris = 0;
        boolean invert = false;
        for (int i = 0; i < nstrips; ++i) {
            if (stripLengths[i] < 3)
                throw new IllegalArgumentException("too small strip");
            h += stripLengths[i];
            ntris += stripLengths[i] - 2;
            // A running sum that reaches zero or below means the int total overflowed, so any
            // later length check against h would be meaningless.
            if (h <= 0)
                invert = true;
        }

        if (indices != null) {
            if (indices.length < h || invert)
                throw new IllegalArgumentException("too small index array");
            for (int i = indices.length - 1; i >= 0; --i)
                if (indices[i] < 0 || indices[i] > 0xffff)
                    throw new IndexOutOfBoundsException("bad index");
        } else {
            if (start < 0)
                throw new IndexOutOfBoundsException("bad start index");
            // Implied indices run from start to start+h-1 and must fit in 16 bits; start + h <= 0
            // catches overflow of the sum itself.
            if (start + h > 0xffff || start + h <= 0 || invert)
                throw new IndexOutOfBoundsException("too large index implied");
        }
        // bufferType is reused here as a running maximum of the indices emitted.
        bufferType = -1;

        // Sized for the worst case with no degenerates; l counts the entries actually written.
        short[] unstripped = new short[ntris * 3];
        int is = 0, l = 0;
        for (int i = 0; i < nstrips; ++i) {
            int a = (indices == null ? start + is : indices[is]);
            if (a > bufferType)
                bufferType = a;
            ++is;
            int b = (indices == null ? start + is : indices[is]);
            if (b > bufferType)
                bufferType = b;
            ++is;

            int n = stripLengths[i] - 2;
            for (int j = 0; j < n; ++j, ++is) {
                int c = (indices == null ? start + is : indices[is]);
                // degenerate triangles are skipped
                if (a != b && a != c && b != c) {
                    if (c > bufferType)
                        bufferType = c;
                    // every other triangle of a strip has reversed winding
                    if ((j & 1) == 1) {
                        unstripped[l++] = (short)b;
                        unstripped[l++] = (short)a;
                        unstripped[l++] = (short)c;
                    } else {
                        unstripped[l++] = (short)a;
                        unstripped[l++] = (short)b;
                        unstripped[l++] = (short)c;
                    }
                }
                a = b;
                b = c;
            }
        }

        // If every triangle was degenerate, l is 0 and an empty buffer is allocated without a
        // copy.
        allocate(l / 3);
        if (l != 0)
            NativeResource.copyShorts(indexResource, 0, 0, l, unstripped);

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
            nGetIndices(resource.handle, indices, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native int nGetIdxCount(int handle, int contextId);
    private native void nGetIndices(int handle, int[] indices, int contextId);

    static Class graphics3DClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
