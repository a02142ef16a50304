/*
 * Base class for objects that carry a translation, scale and orientation, plus an optional general
 * Transform, all held in a native block of 176 bytes plus the subclass's own size. Each public
 * setter and getter takes the Graphics3D Class lock, checks arrays or rotation axes in Java, then
 * calls a native function with resource.handle and the Graphics3D context handle. The stream
 * constructor reads these components in a fixed order and applies them through the public setters.
 * copyInto and isPropertySupported extend Object3D's versions, and subclasses such as Texture2D
 * chain through them.
 */
package javax.microedition.m3g;

import java.io.IOException;

public abstract class Transformable extends Object3D {
	/**
	 * Holds the Graphics3D Class used as the lock, the same monitor object Texture2D and Transform
	 * lock on; null until first resolved.
	 */
	static Class graphics3DClass;

	/**
	 * nInit runs once Object3D has allocated the combined native block, so the transform part is
	 * initialized before the subclass constructor body runs.
	 */
	Transformable(int subclassSize) {
		// 176 bytes of transform data are added to the subclass's own, e.g. Texture2D's 28 becomes 204.
		super(176 + subclassSize);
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
	}

	private native void nInit(int handle, int graphicsContext);

    /**
     * Stream layout after the superclass fields: a boolean, then, if it is true, ten floats. These
     * are translation x, y, z, then scale x, y, z, then an angle and axis x, y, z. A second
     * boolean follows, then, if it is true, a 16-float matrix.
     */
    Transformable(SectionInputStream input, Loader loader, int subclassSize) throws IOException {
    	super(input, loader, 176+subclassSize);
    	nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
    	boolean present = Loader.readBoolean(input);
    	if (present) {
    		float x = Loader.readFloat(input);
    		float y = Loader.readFloat(input);
    		float z = Loader.readFloat(input);
    		setTranslation(x, y, z);
    		x = Loader.readFloat(input);
    		y = Loader.readFloat(input);
    		z = Loader.readFloat(input);
    		setScale(x, y, z);
    		float angle = Loader.readFloat(input);
    		x = Loader.readFloat(input);
    		y = Loader.readFloat(input);
    		z = Loader.readFloat(input);
    		// Because the values go through setOrientation, a nonzero angle paired with an
    		// all-zero axis in the stream throws IllegalArgumentException here.
    		setOrientation(angle, x, y, z);
    	}
    	present = Loader.readBoolean(input);
    	if (present) {
    		// Only Node instances get flag 1 set before the matrix is applied; subclasses such as
    		// Texture2D skip this step.
    		if ((this instanceof Node)) {
    			setFlag(1, true);
    		}
    		// Transform's stream constructor reads the matrix, and setTransform applies it and
    		// then calls checkError, so loading can fail here.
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
	}

	private native void nSetTranslation(int handle, float x, float y,
			float z, int context);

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
	}

	private native void nTranslate(int handle, float tX, float tY,
			float tZ, int context);

	/**
	 * Writes into the caller's array, which needs at least 3 entries; a 2-element array throws.
	 */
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
	}

	private native void nGetTranslation(int handle, float[] array,
			int context);

	public void setOrientation(float angle, float axisX, float axisY, float axisZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			// The axis only matters for a nonzero angle: (0, 0, 0, 0) passes, while (90, 0, 0, 0)
			// throws. preRotate and postRotate apply the same rule.
			if ((angle != 0) && (axisX == 0) && (axisY == 0) && (axisZ == 0)) {
				throw new IllegalArgumentException("zero axis");
			}
			nSetOrientation(resource.handle, angle, axisX, axisY, axisZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
	}

	private native void nSetOrientation(int handle, float angle,
			float axisX, float axisY, float axisZ, int context);

	public void preRotate(float angle, float axisX, float axisY, float axisZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if ((angle != 0) && (axisX == 0) && (axisY == 0) && (axisZ == 0)) {
				throw new IllegalArgumentException("zero axis");
			}
			nPreRotate(resource.handle, angle, axisX, axisY, axisZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
	}

	private native void nPreRotate(int handle, float angle, float axisX,
			float axisY, float axisZ, int context);

	public void postRotate(float angle, float axisX, float axisY, float axisZ) {
		Class lock;
		if (graphics3DClass == null) {
			lock = classForName("javax.microedition.m3g.Graphics3D");
			graphics3DClass = lock;
		} else {
			lock = graphics3DClass;
		}
		synchronized (lock)
		{
			if ((angle != 0) && (axisX == 0) && (axisY == 0) && (axisZ == 0)) {
				throw new IllegalArgumentException("zero axis");
			}
			nPostRotate(resource.handle, angle, axisX, axisY, axisZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
	}

	private native void nPostRotate(int handle, float angle, float axisX,
			float axisY, float axisZ, int context);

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
			// Orientation needs four entries, one more than translation and scale.
			if (array.length < 4) {
				throw new IllegalArgumentException("too small array");
			}
			nGetOrientation(resource.handle, array, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nGetOrientation(int handle, float[] array,
			int context);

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
	}

	private native void nSetScale(int handle, float sX, float sY,
			float sZ, int context);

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
			// Calls nScale, a separate native from nSetScale, which setScale uses.
			nScale(resource.handle, sX, sY, sZ, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
	}

	private native void nScale(int handle, float sX, float sY,
			float sZ, int context);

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
	}

	private native void nGetScale(int handle, float[] array,
			int context);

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
			// A null transform is sent as handle 0 instead of throwing, unlike getTransform, which
			// rejects null.
			nSetTransform(resource.handle, (transform == null) ? 0
					: transform.resource.handle, Graphics3D.getInstance().context.nativeResource.handle
				);
			// Raises any error recorded natively, such as a non-affine matrix set on a Node.
			Graphics3D.getInstance().context.checkError();
		}
	}

	private native void nSetTransform(int handle,
			int transformHandle, int context);

	/**
	 * Fills the caller's Transform through its native handle rather than returning a new object.
	 */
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
			nGetTransform(resource.handle, transform.resource.handle, Graphics3D.getInstance().context.nativeResource.handle
				);
		}
	}

	private native void nGetTransform(int handle,
			int transformHandle, int context);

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
			// Follows the same null rule as getTransform; the result is written into the caller's
			// Transform.
			nGetCompositeTransform(resource.handle, transform.resource.handle,  Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nGetCompositeTransform(int handle,
			int transformHandle, int context);

	void copyInto(Object3D object3d) {
		// Superclass state is copied first, then the native transform data is cloned into target.
		// The cast throws ClassCastException if object3d is not a Transformable.
		super.copyInto(object3d);
		Transformable target = (Transformable) object3d;
		nCloneInto(resource.handle, target.resource.handle,
				Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nCloneInto(int handle, int targetHandle,
			int context);

	boolean isPropertySupported(int property) {
		// Adds properties ORIENTATION, SCALE and TRANSLATION to those the superclass supports.
		return (super.isPropertySupported(property))
				|| (property == AnimationTrack.ORIENTATION) || (property == AnimationTrack.SCALE)
				|| (property == AnimationTrack.TRANSLATION);
	}

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lock lookup in
     * each method needs no throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
