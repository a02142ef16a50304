package javax.microedition.m3g;

import java.io.IOException;

/**
 * Base for objects with translation, orientation, scale and an optional general transform stored
 * natively.
 */
public abstract class Transformable extends Object3D {
	static Class graphics3DClass;

	Transformable(int typeMask) {
		// 176 is added to the subclass mask, e.g. Texture2D's 28 becomes 204.
		super(176 + typeMask);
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
			nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
		return;
	}

	private native void nInit(int contextHandle, int graphicsContext);

    /**
     * Stream layout: a flag then translation (3), scale (3), orientation angle then axis (4); a
     * second flag then a 16-float matrix.
     */
    Transformable(SectionInputStream input, Loader loader, int typeMask) throws IOException {
    	super(input, loader, 176+typeMask);
    	nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
    	boolean present = Loader.readBoolean(input);
    	if (present) {
    		float f1 = Loader.readFloat(input);
    		float f2 = Loader.readFloat(input);
    		float f3 = Loader.readFloat(input);
    		setTranslation(f1, f2, f3);
    		f1 = Loader.readFloat(input);
    		f2 = Loader.readFloat(input);
    		f3 = Loader.readFloat(input);
    		setScale(f1, f2, f3);
    		// The angle is read before the axis, so it is kept in its own variable and passed
    		// first.
    		float f4 = Loader.readFloat(input);
    		f1 = Loader.readFloat(input);
    		f2 = Loader.readFloat(input);
    		f3 = Loader.readFloat(input);
    		setOrientation(f4, f1, f2, f3);
    	}
    	present = Loader.readBoolean(input);
    	if (present) {
    		// Only Node instances get flag 1 set when an explicit matrix is present.
    		if ((this instanceof Node)) {
    			setFlag(1, true);
    		}
    		setTransform(new Transform(input, loader));
    	}
    }

	public void setTranslation(float x, float y, float z) {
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
			nSetTranslation(resource.handle, x, y, z, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
		return;
	}

	private native void nSetTranslation(int contextHandle, float x, float y,
			float z, int contextHandle2);

	public void translate(float tX, float tY, float tZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			nTranslate(resource.handle, tX, tY, tZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
		return;
	}

	private native void nTranslate(int contextHandle, float tX, float tY,
			float tZ, int contextHandle2);

	public void getTranslation(float[] array) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if (array == null) {
				throw new NullPointerException("null array");
			}
			if (array.length < 3) {
				throw new IllegalArgumentException("too small array");
			}
			nGetTranslation(resource.handle, array, Graphics3D.getInstance().context.nativeResource.handle);
		}
		return;
	}

	private native void nGetTranslation(int contextHandle, float[] array,
			int contextHandle2);

	public void setOrientation(float a, float axisX, float axisY, float axisZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			// A zero axis is allowed only with a zero angle; a non-zero angle about no axis is
			// rejected.
			if ((a != 0) && (axisX == 0) && (axisY == 0) && (axisZ == 0)) {
				throw new IllegalArgumentException("zero axis");
			}
			nSetOrientation(resource.handle, a, axisX, axisY, axisZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
		return;
	}

	private native void nSetOrientation(int contextHandle, float a,
			float axisX, float axisY, float axisZ, int contextHandle2);

	public void preRotate(float a, float axisX, float axisY, float axisZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if ((a != 0) && (axisX == 0) && (axisY == 0) && (axisZ == 0)) {
				throw new IllegalArgumentException("zero axis");
			}
			nPreRotate(resource.handle, a, axisX, axisY, axisZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
		return;
	}

	private native void nPreRotate(int contextHandle, float a, float axisX,
			float axisY, float axisZ, int contextHandle2);

	public void postRotate(float a, float axisX, float axisY, float axisZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if ((a != 0) && (axisX == 0) && (axisY == 0) && (axisZ == 0)) {
				throw new IllegalArgumentException("zero axis");
			}
			nPostRotate(resource.handle, a, axisX, axisY, axisZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
		return;
	}

	private native void nPostRotate(int contextHandle, float a, float axisX,
			float axisY, float axisZ, int contextHandle2);

	public void getOrientation(float[] array) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if (array == null) {
				throw new NullPointerException("null array");
			}
			if (array.length < 4) {
				throw new IllegalArgumentException("too small array");
			}
			nGetOrientation(resource.handle, array, Graphics3D.getInstance().context.nativeResource.handle);
		}
		return;
	}

	private native void nGetOrientation(int contextHandle, float[] array,
			int contextHandle2);

	public void setScale(float sX, float sY, float sZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			nSetScale(resource.handle, sX, sY, sZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
		return;
	}

	private native void nSetScale(int contextHandle, float sX, float sY,
			float sZ, int contextHandle2);

	public void scale(float sX, float sY, float sZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			nScale(resource.handle, sX, sY, sZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
		return;
	}

	private native void nScale(int contextHandle, float sX, float sY,
			float sZ, int contextHandle2);

	public void getScale(float[] array) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if (array == null) {
				throw new NullPointerException("null array");
			}
			if (array.length < 3) {
				throw new IllegalArgumentException("too small array");
			}
			nGetScale(resource.handle, array, Graphics3D.getInstance().context.nativeResource.handle);
		}
		return;
	}

	private native void nGetScale(int contextHandle, float[] array,
			int contextHandle2);

	public void setTransform(Transform transform) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			// Null clears the general transform by passing handle 0 to native code.
			nSetTransform(resource.handle, (transform == null) ? 0
					: transform.handle.handle, Graphics3D.getInstance().context.nativeResource.handle
				);
			// Raises any error recorded natively, such as a non-affine matrix set on a Node.
			Graphics3D.getInstance().context.checkError();
		}
		return;
	}

	private native void nSetTransform(int contextHandle,
			int contextHandle2, int contextHandle3);

	public void getTransform(Transform transform) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if (transform == null) {
				throw new NullPointerException("null Transform");
			}
			nGetTransform(resource.handle, transform.handle.handle, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
		return;
	}

	private native void nGetTransform(int contextHandle,
			int contextHandle2, int contextHandle3);

	/**
	 * Fills the caller's Transform with the combined result from native code; the caller owns the
	 * target.
	 */
	public void getCompositeTransform(Transform transform) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if (transform == null) {
				throw new NullPointerException("null Transform");
			}
			nGetCompositeTransform(resource.handle, transform.handle.handle,  Graphics3D.getInstance().context.nativeResource.handle);
		}
		return;
	}

	private native void nGetCompositeTransform(int contextHandle,
			int contextHandle2, int contextHandle3);

	void copyInto(Object3D object3d) {
		super.copyInto(object3d);
		Transformable target = (Transformable) object3d;
		nCloneInto(resource.handle, target.resource.handle,
				Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nCloneInto(int contextHandle, int contextHandle2,
			int contextHandle3);

	boolean isPropertySupported(int property) {
		// Adds properties 268, 270 and 275 to those the superclass supports.
		return (super.isPropertySupported(property))
				|| (property == 268) || (property == 270)
				|| (property == 275);
	}

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
