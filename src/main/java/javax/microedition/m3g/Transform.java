/*
 * Wraps a 16-float matrix held in a native buffer. Its methods set, read, invert, transpose and
 * compose that matrix, and apply it to vertex or vector data. Every public method locks on the
 * Graphics3D Class object and passes the Graphics3D context handle to a native function working on
 * resource.handle. Nulls and array sizes are checked in Java first. The stream constructor fills
 * the matrix from 16 floats read in order.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Transform {
	/**
	 * Other objects reach this matrix through its handle, as nCopy, nPostMultiply and
	 * Transformable's setTransform and getTransform do.
	 */
	NativeResource resource;
	/**
	 * Holds the Graphics3D Class used as the lock, the same monitor object Texture2D and
	 * Transformable lock on; null until first resolved.
	 */
	static Class graphics3DClass;

	/**
	 * setIdentity runs inside this block and takes the lock again, which works because Java
	 * monitors are reentrant.
	 */
	public Transform() {
		
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			// 68 bytes hold the native matrix; the new matrix starts as identity.
			resource = new NativeResource(68);
			setIdentity();
		}
	}

	/**
	 * The null check comes before the buffer is allocated, so a null argument throws before any
	 * native memory is requested.
	 */
	public Transform(Transform transform) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			if (transform == null) {
				throw new NullPointerException("null Transform");
			}
			resource = new NativeResource(68);
			nCopy(resource.handle, transform.resource.handle, Graphics3D
					.getInstance().context.nativeResource.handle);
		}
	}

	/**
	 * Reads the 16 floats in stream order and hands the filled array to nSet in one call; no
	 * length check is needed because the array is built here with exactly 16 slots.
	 */
	Transform(SectionInputStream input, Loader loader) throws IOException {
		resource = new NativeResource(68);

		float[] matrix = new float[16];
		for (int i = 0; i < 16; i++) {
			matrix[i] = Loader.readFloat(input);
		}
		nSet(resource.handle, matrix, Graphics3D.getInstance().context.nativeResource.handle
				);
	}

	public void setIdentity() {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			nSetIdentity(resource.handle, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nSetIdentity(int handle, int graphicsContext);

	public void set(Transform transform) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			if (transform == null) {
				throw new NullPointerException("null Transform");
			}
			nCopy(resource.handle, transform.resource.handle, Graphics3D
					.getInstance().context.nativeResource.handle);
		}
	}

	private native void nCopy(int handle, int sourceHandle, int graphicsContext);

	/**
	 * Only a minimum length is enforced: a 9-element array throws, while an array longer than 16
	 * is passed whole to nSet.
	 */
	public void set(float[] matrix) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			if (matrix == null) {
				throw new NullPointerException("null array");
			}
			if (matrix.length < 16) {
				throw new IllegalArgumentException("too small array");
			}
			nSet(resource.handle, matrix, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nSet(int handle, float[] matrix, int context);

	/**
	 * Fills the caller's array instead of returning a new one, so the array needs room for 16
	 * floats.
	 */
	public void get(float[] matrix) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			if (matrix == null) {
				throw new NullPointerException("null array");
			}
			if (matrix.length < 16) {
				throw new IllegalArgumentException("too small array");
			}
			nGetArray(resource.handle, matrix, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nGetArray(int handle, float[] matrix, int context);

	public void invert() {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			nInvert(resource.handle, Graphics3D.getInstance().context.nativeResource.handle
					);
			// Error check after inversion, also done after the rotations; the other mutators
			// skip it.
			Graphics3D.getInstance().context.checkError();
		}
	}

	private native void nInvert(int handle, int graphicsContext);

	public void transpose() {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			nTranspose(resource.handle, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nTranspose(int handle, int graphicsContext);

	/**
	 * Updates this Transform from the other one's native matrix; a null argument throws before the
	 * native call.
	 */
	public void postMultiply(Transform transform) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			if (transform == null) {
				throw new NullPointerException("null Transform");
			}
			nPostMultiply(resource.handle, transform.resource.handle, Graphics3D
					.getInstance().context.nativeResource.handle);
		}
	}

	private native void nPostMultiply(int handle, int otherHandle,
			int graphicsContext);

	public void postScale(float sx, float sy, float sz) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			nPostScale(resource.handle, sx, sy, sz, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nPostScale(int handle, float sx, float sy,
			float sz, int context);

	public void postRotate(float angle, float axisX, float axisY, float axisZ) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			nPostRotate(resource.handle, angle, axisX, axisY, axisZ, Graphics3D.getInstance().context.nativeResource.handle
					);
			Graphics3D.getInstance().context.checkError();
		}
	}

	private native void nPostRotate(int handle, float angle, float axisX,
			float axisY, float axisZ, int context);

	/**
	 * The quaternion components are passed as given; any error the native side records is raised
	 * by the checkError call below.
	 */
	public void postRotateQuat(float qx, float qy, float qz, float qw) {

		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			nPostRotateQuat(resource.handle, qx, qy, qz, qw, Graphics3D.getInstance().context.nativeResource.handle
					);
			Graphics3D.getInstance().context.checkError();
		}
	}

	private native void nPostRotateQuat(int handle, float qx,
			float qy, float qz, float qw, int context);

	public void postTranslate(float tx, float ty, float tz) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			nPostTranslate(resource.handle, tx, ty, tz, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nPostTranslate(int handle, float tx,
			float ty, float tz, int context);

	/**
	 * Writes four floats per vertex into output, so output needs numVertices * 4 entries, e.g. 10
	 * vertices need 40.
	 */
	public void transform(VertexArray vertexArray, float[] output,
			boolean w) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			if (vertexArray == null) {
				throw new NullPointerException("null VertexArray");
			}
			if (output == null) {
				throw new NullPointerException("null output array");
			}
			// Four-component arrays are rejected outright; arrays with other component counts
			// still produce four output floats per vertex.
			if (vertexArray.numComponents == 4) {
				throw new IllegalArgumentException(
						"VertexArray has four components");
			}
			if (output.length < vertexArray.numVertices * 4) {
				throw new IllegalArgumentException("too small output array");
			}
			// The length passed is 4 * numVertices, not output.length, so a longer output array
			// still reports only the needed count.
			nTransformVertexArray(resource.handle, vertexArray.resource.handle, output, 4 * vertexArray.numVertices, w, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nTransformVertexArray(int handle,
			int arrayHandle, float[] output, int length, boolean w, int context);

	/**
	 * Treats array as consecutive groups of four floats and hands it directly to the native call.
	 */
	public void transform(float[] array) {
		Class lock;
		if (graphics3DClass == null)
		{
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		}
		else
		{
			lock = graphics3DClass;
		}
		synchronized (lock)
		{	
			if (array == null) {
				throw new NullPointerException("null array");
			}
			// (length & 3) is the remainder after dividing by 4: a length of 10 gives 2 and
			// throws, while 12 gives 0 and passes.
			if ((array.length & 0x3) != 0) {
				throw new IllegalArgumentException("bad array");
			}
			// An empty array passes the check above because 0 & 3 is 0, and returns here without a
			// native call.
			if (array.length == 0) {
				return;
			}
			// Because the length is a multiple of 4, 4*(length/4) equals the length; for 12 it
			// gives 4*3 = 12.
			nTransformVectorArray(resource.handle, array, 4*(array.length / 4), Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nTransformVectorArray(int handle,
			float[] vectors, int length, int context);

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing Graphics3D
     * class surfaces as an Error.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
}
