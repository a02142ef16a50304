/*
 * Base for index buffers that keeps index data in native memory, tied to a native object that both
 * constructors create. Subclasses call allocate to size the native storage and may call optimize
 * after that. copyInto duplicates the storage and maxIndex into another buffer. The package
 * constructor locks on the Graphics3D class; the loader constructor does not.
 */
package javax.microedition.m3g;

import java.io.IOException;

public abstract class IndexBuffer extends Object3D {

    // /member fields

    int indexCount;
    /**
     * Native memory for the indices, replaced by a fresh block on each call to allocate.
     */
    NativeResource indexResource;
    int maxIndex;

    // /construction

    IndexBuffer() {
        super(12);
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native void nInit(int handle, int context);

    IndexBuffer(SectionInputStream input, Loader serializer)
        throws IOException {
        super(input, serializer, 12);
        // Native setup follows the base Object3D read from the stream, with no lock taken.
        nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
    }

    // //////////////////////////////////////////////////////////////////////////
    // internal member methods
    // //////////////////////////////////////////////////////////////////////////

    // / Allocates the indexes on the native heap.
    final void allocate(int count) {
        // Reserves indexCount * 6 bytes and hands indexCount * 3 entries to nSetData, leaving two
        // bytes per entry: a count of 10 gives 60 bytes and 30 entries.
        indexCount = count;

        // allocate native heap memory
        indexResource = new NativeResource(indexCount * 6);
        nSetData(resource.handle, indexCount * 3, indexResource.handle,
            Graphics3D.getInstance().context.nativeResource.handle);
    }

    private native void nSetData(int handle, int count, int data, int context);

    // / Optimizes the index data natively.
    final void optimize() {
        nOptimize(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
    }

    private native void nOptimize(int handle, int context);

    void copyInto(Object3D o) {
        super.copyInto(o);

        IndexBuffer buffer = (IndexBuffer)o;
        buffer.maxIndex = this.maxIndex;
        // allocate must run first so the copy owns its own block before the bytes land in it; the
        // byte count copied matches the size allocate reserves.
        buffer.allocate(indexCount);

        // copy indices
        NativeResource.copyMemory(buffer.indexResource, indexResource, 0, 0,
            indexCount * 6);
    }

    // //////////////////////////////////////////////////////////////////////////
    // public member methods
    // //////////////////////////////////////////////////////////////////////////

    public abstract int getIndexCount();

    public abstract void getIndices(int[] indices);

    // //////////////////////////////////////////////////////////////////////////
    // static methods
    // //////////////////////////////////////////////////////////////////////////
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class graphics3DClass;

}
