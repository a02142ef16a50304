/*
 * Holds per-vertex data of 2 to 4 components, each 8 or 16 bits, in a native memory block that
 * nSetData registers with a native vertex-array object. Both constructors call nInit first and
 * then allocate, which records the dimensions, creates the block and zero-fills it. The stream
 * constructor then decodes raw or per-component delta data and stores it through set. stride
 * starts equal to numComponents; expandColors widens byte rows to 5 entries, and after that the
 * byte set and get pad or strip the extra entries. Public methods lock the Graphics3D Class
 * object.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class VertexArray extends Object3D {
    public VertexArray(int numVertices, int numComponents, int bytesPerComponent) {
        // this() must run first, because allocate passes resource.handle to nSetData.
        this();

        synchronized (graphics3DClass == null ?
                graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                graphics3DClass) {
            // Only 1- or 2-byte components are accepted, even though glType also maps 4.
            if (bytesPerComponent < 1 || bytesPerComponent > 2)
                throw new IllegalArgumentException("bad component size");
            allocate(numVertices, numComponents, bytesPerComponent);
        }
    }

    private native void nInit(int handle, int contextId);
    private native void nSetData(int handle, int dataHandle, int count, int type,
                                 int componentCount, int stride, int contextId);

    private VertexArray() {
        super(36);
        // The native object must be set up before allocate calls nSetData on it.
        nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
    }

    VertexArray(SectionInputStream stream, Loader loader) throws IOException {
        super(stream, loader, 36);
        nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);

        // The header is read in a fixed order: component size, component count, encoding, vertex
        // count, then the vertex data.
        int bytesPerComponent = stream.readUnsignedByte();
        int numComponents = stream.readUnsignedByte();
        int encoding = stream.readUnsignedByte();
        // readUnsignedByte never returns a negative value, so only encodings above 1 reach this
        // throw.
        if (encoding < 0 || encoding > 1)
            throw new IOException("bad encoding");

        // A 16-bit read caps the count at 65535, the same upper limit that allocate enforces.
        int numVertices = Loader.readUnsignedShort(stream);
        // Stream input gets an IOException here, while the public constructor throws
        // IllegalArgumentException for the same case.
        if (bytesPerComponent < 1 || bytesPerComponent > 2)
            throw new IOException("bad component size");
        allocate(numVertices, numComponents, bytesPerComponent);

        if (bytesPerComponent == 1)
            readBytes(numVertices, numComponents, encoding, stream);
        else
            readShorts(numVertices, numComponents, encoding, stream);
    }

    /**
     * Throws before any field changes, so on a bad count the object keeps its earlier state.
     */
    private void allocate(int numVertices, int numComponents, int bytesPerComponent) {
        if (numVertices < 1 || numVertices > 65535)
            throw new IllegalArgumentException("bad vertex count");
        if (numComponents < 2 || numComponents > 4)
            throw new IllegalArgumentException("bad component count");

        this.numVertices = numVertices;
        this.numComponents = numComponents;
        componentType = bytesPerComponent;

        // stride counts components per row, not bytes; rowStride multiplies it by componentType.
        stride = this.numComponents;

        // For example, 100 vertices with 3 components of 2 bytes each give n = 600 bytes.
        int n = numVertices * numComponents * bytesPerComponent;
        data = new NativeResource(n);
        nSetData(resource.handle, data.handle, this.numVertices, glType(),
                this.numComponents, rowStride(), Graphics3D.getInstance().context.nativeResource.handle);
        // A fresh Java array is all zeros, so this copy clears the new block.
        byte[] tmp = new byte[n];
        NativeResource.copyBytes(data, 0, 0, n, tmp);
    }

    private void readBytes(int numVertices, int numComponents, int encoding,
                           SectionInputStream stream) throws IOException {
        // rprev holds the running value of each component, starting at 0.
        int[] rprev = null;
        if (encoding == 1)
            rprev = new int[numComponents];

        byte[] bytes = new byte[numVertices * numComponents];
        if (encoding == 0)
            stream.readBytes(bytes, 0, numComponents * numVertices);
        else {
            // delta encoded per component
            int l = 0;
            for (int i = 0; i < numVertices; ++i) {
                for (int j = 0; j < numComponents; ++j) {
                    // If component 0 reads 250 and then 10, the stored values are 250 and then
                    // (250+10)&0xff = 4.
                    rprev[j]= (rprev[j] + stream.readUnsignedByte()) & 0xff;
                    bytes[l++] = (byte) rprev[j];
                }
            }
        }
        set(0, numVertices, bytes);
    }

    private void readShorts(int numVertices, int numComponents, int encoding,
                            SectionInputStream stream) throws IOException {
        int[] rprev = null;
        if (encoding == 1)
            rprev = new int[numComponents];

        short[] shorts = new short[numVertices * numComponents];
        int k = 0;
        if (encoding == 0)
            stream.readShorts(shorts, numVertices * numComponents);
        else {
            // delta encoded per component
            for (int i = 0; i < numVertices; ++i) {
                for (int j = 0; j < numComponents; ++j) {
                    // Deltas wrap mod 65536, and each delta is read with readUnsignedShort rather than as
                    // a short.
                    rprev[j]= (rprev[j] + Loader.readUnsignedShort(stream)) & 0xffff;
                    // Sums above 32767 become negative shorts with the same 16 bits.
                    shorts[k++] = (short) rprev[j];
                }
            }
        }
        set(0, numVertices, shorts);
    }

    /**
     * The checks run in a fixed order: null array, component type, count sign, array length, then
     * range.
     */
    public void set(int firstVertex, int numVertices, byte[] values) {
        synchronized (graphics3DClass == null ?
                graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                graphics3DClass) {
            if (values == null)
                throw new NullPointerException("null array");
            if (componentType != 1)
                throw new IllegalStateException("not a byte array");
            if (numVertices < 0)
                throw new IllegalArgumentException("bad vertex count");
            if (values.length < numVertices * numComponents)
                throw new IllegalArgumentException("too small array");
            // firstVertex must be below the vertex count even when numVertices is 0, so
            // firstVertex equal to the count always throws.
            if (firstVertex < 0 || firstVertex >= this.numVertices ||
                    numVertices > this.numVertices ||
                    (firstVertex + numVertices > this.numVertices))
                throw new IndexOutOfBoundsException("bad index");

            // The flag is cleared even for a zero-length write, because this happens before the
            // early return.
            setFlag(65536, false);
            if (numVertices == 0)
                return;
            // Each row is padded out to stride by repeating the last component, so with 3
            // components and stride 5 the row r,g,b is stored as r,g,b,b,b.
            if (stride != numComponents) {
                byte[] tmp = new byte[numVertices * stride];
                for (int i = 0; i < numVertices; ++i)
                    for (int j = 0; j < stride; ++j)
                        tmp[i * stride + j] =
                            values[i * numComponents + Math.min(numComponents - 1, j)];
                // Offsets are in bytes, and for byte data they equal element counts.
                NativeResource.copyBytes(data, firstVertex * stride, 0, numVertices * stride, tmp);
            } else
                NativeResource.copyBytes(data, firstVertex * numComponents, 0,
                                         numVertices * numComponents, values);
        }
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        synchronized (graphics3DClass == null ?
                graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                graphics3DClass) {
            if (values == null)
                throw new NullPointerException("null array");
            if (componentType != 2)
                throw new IllegalStateException("not a short array");
            if (numVertices < 0)
                throw new IllegalArgumentException("bad vertex count");
            if (values.length < numVertices * numComponents)
                throw new IllegalArgumentException("too small array");
            if (firstVertex < 0 || firstVertex >= this.numVertices ||
                    numVertices > this.numVertices ||
                    (firstVertex + numVertices > this.numVertices))
                throw new IndexOutOfBoundsException("bad index");
            setFlag(65536, false);
            if (numVertices == 0)
                return;
            // The short path writes rows numComponents wide with no padding step.
            NativeResource.copyShorts(data, firstVertex * numComponents, 0,
                                      numVertices * numComponents, values);
        }
    }

    /**
     * The widening happens at most once, because later calls see stride 5. The new block is
     * registered before nExpandColorArray reads the old one, and afterwards the old block is no
     * longer held in data.
     */
    final void expandColors() {
        if (stride != 5) {
            NativeResource oldData = data;
            data = new NativeResource(numVertices * 5);
            stride = 5;
            nSetData(resource.handle, data.handle, numVertices, glType(), numComponents,
                    rowStride(), Graphics3D.getInstance().context.nativeResource.handle);
            nExpandColorArray(resource.handle, oldData.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native void nExpandColorArray(int handle, int oldDataHandle, int contextId);

    private final int byteSize() {
        // For 10 vertices at stride 5 with 1-byte components this is 50 bytes.
        return numVertices * stride * componentType;
    }

    private final int rowStride() {
        return stride * componentType;
    }

    private final int glType() {
        switch (componentType) {
        // Any component size that is not listed falls back to the GL_BYTE value.
        case 1: default: return 0x1400; // GL_BYTE
        case 2: return 0x1402; // GL_SHORT
        case 4: return 0x1406; // GL_FLOAT
        }
    }

    Object3D createCopy() {
        VertexArray copy = new VertexArray();
        copyInto(copy);
        return copy;
    }

    /**
     * The copy gets its own block of the same size, so the two objects never share vertex memory.
     * The block is registered with the copy's native object before the bytes are copied and the
     * native state is cloned.
     */
    void copyInto(Object3D copy) {
        super.copyInto(copy);
        VertexArray v = (VertexArray) copy;
        v.numVertices = numVertices;
        v.numComponents = numComponents;
        v.stride = stride;
        v.componentType = componentType;
        v.data = new NativeResource(byteSize());
        v.nSetData(v.resource.handle, v.data.handle, v.numVertices, v.glType(),
                v.numComponents, v.rowStride(), Graphics3D.getInstance().context.nativeResource.handle);
        NativeResource.copyMemory(v.data, data, 0, 0, byteSize());
        nCloneInto(resource.handle, v.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
    }

    private native void nCloneInto(int handle, int copyHandle, int contextId);

    public int getVertexCount() {
        synchronized (graphics3DClass == null ?
                graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                graphics3DClass) {
            return numVertices;
        }
    }

    public int getComponentCount() {
        synchronized (graphics3DClass == null ?
                graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                graphics3DClass) {
            return numComponents;
        }
    }

    public int getComponentType() {
        synchronized (graphics3DClass == null ?
                graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                graphics3DClass) {
            return componentType;
        }
    }

    public void get(int firstVertex, int numVertices, short[] values) {
        synchronized (graphics3DClass == null ?
                graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                graphics3DClass) {
            if (values == null)
                throw new NullPointerException("null array");
            if (componentType != 2)
                throw new IllegalStateException("not a short array");
            if (numVertices < 0)
                throw new IllegalArgumentException("bad vertex count");
            if (values.length < numVertices * numComponents)
                throw new IllegalArgumentException("too small array");
            if (firstVertex < 0 || firstVertex >= this.numVertices ||
                    numVertices > this.numVertices ||
                    (firstVertex + numVertices > this.numVertices))
                throw new IndexOutOfBoundsException("bad index");
            // Shorts are read with no stride handling, matching how the short set writes them.
            nGetShorts(resource.handle, firstVertex, numVertices, values, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native void nGetShorts(int handle, int firstVertex, int numVertices,
                                   short[] values, int contextId);

    public void get(int firstVertex, int numVertices, byte[] values) {
        synchronized (graphics3DClass == null ?
                graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") :
                graphics3DClass) {
            if (values == null)
                throw new NullPointerException("null array");
            if (componentType != 1)
                throw new IllegalStateException("not a byte array");
            if (numVertices < 0)
                throw new IllegalArgumentException("bad vertex count");
            if (values.length < numVertices * numComponents)
                throw new IllegalArgumentException("too small array");
            if (firstVertex < 0 || firstVertex >= this.numVertices ||
                    numVertices > this.numVertices ||
                    (firstVertex + numVertices > this.numVertices))
                throw new IndexOutOfBoundsException("bad index");
            // The widened rows are read into a temporary array, and only the first numComponents
            // entries of each row are copied out, which drops the padding.
            if (stride != numComponents) {
                byte[] tmp = new byte[stride * numVertices];
                nGetBytes(resource.handle, firstVertex, numVertices, tmp, Graphics3D.getInstance().context.nativeResource.handle);

                for(int i = 0; i < numVertices; ++i)
                    for(int j = 0; j < numComponents; ++j)
                        values[i * numComponents + j] = tmp[i * stride + j];
            } else
                nGetBytes(resource.handle, firstVertex, numVertices, values,
                          Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native void nGetBytes(int handle, int firstVertex, int numVertices,
                                  byte[] values, int contextId);

    /**
     * Between 1 and 65535 once allocate has run.
     */
    int numVertices;
    int numComponents;
    /**
     * Either numComponents or, after expandColors, 5.
     */
    private int stride;
    /**
     * The component size in bytes, 1 or 2 here, which also picks the GL type and the byte or short
     * access path.
     */
    int componentType;

    /**
     * The native block that holds the vertex data, replaced by allocate and expandColors and by
     * copyInto on the copy.
     */
    private NativeResource data;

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
