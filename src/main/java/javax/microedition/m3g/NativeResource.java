/*
 * Allocates a block of native memory of a given size, keeps its handle for the native calls of the
 * scene classes, and frees it when the object is finalized; static helpers copy Java arrays or
 * another block into such a block through the current rendering context.
 */
package javax.microedition.m3g;

/**
 * A block of native memory, referred to by an integer handle.
 */

final class NativeResource
{
	public int handle;

	public NativeResource(int bytes)
	{
		// a size of -1 is allocated without a rendering context
		handle = nAllocateResource(bytes, bytes == -1 ? 0 : Graphics3D.getInstance().context.nativeResource.handle);
		// A zero handle means the allocation failed, so construction throws instead of leaving an
		// unusable handle.
		if (handle == 0) throw new OutOfMemoryError();
	}

	protected void finalize() throws Throwable
	{
		synchronized (Graphics3D.class)
		{
			if (handle != 0)
			{
				// Releasing under the lock the scene classes use, then zeroing the handle, makes
				// any later finalize call skip the release.
				nReleaseResource(handle);
				handle = 0;
			}
		}
	}

	private static native int nAllocateResource(int bytes, int context);

	private static native void nReleaseResource(int handle);

	public static void copyBytes(NativeResource dest, int destOffset, int byteStride, int count, byte[] src)
	{
		// Offset, stride and count go to native code unchecked here.
		nCopyBytes(dest.handle, destOffset, byteStride, count, src, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private static native void nCopyBytes(int dest, int destOffset, int byteStride, int count, byte[] src, int context);

	public static void copyShorts(NativeResource dest, int destOffset, int byteStride, int count, short[] src)
	{
		nCopyShorts(dest.handle, destOffset, byteStride, count, src, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private static native void nCopyShorts(int dest, int destOffset, int byteStride, int count, short[] src, int context);

	public static void copyMemory(NativeResource dest, NativeResource src, int destOffset, int srcOffset, int bytes)
	{
		nCopyMemory(dest.handle, src.handle, destOffset, srcOffset, bytes, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private static native void nCopyMemory(int dest, int src, int destOffset, int srcOffset, int numBytes, int context);
}
