/*
 * Wraps a native camera object whose projection is one of three kinds: a generic matrix, parallel
 * or perspective. Each setter checks its arguments in Java, then forwards to native code under the
 * Graphics3D class lock with its own handle and the current context handle. Each camera creates a
 * Transform and hands its handle to the native init call. The loader constructor reads a
 * projection type byte and dispatches to the matching setter, while the two getProjection
 * overloads read back the matrix into a Transform or the parameters into a float array, both
 * returning the type constant.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Camera extends Node {

	/**
	 * Projection types returned by getProjection and read as one byte from a serialized section.
	 */
	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	/**
	 * Built in both constructors before nInit, because nInit takes its handle.
	 */
	private final Transform transform;

	static Class graphics3DClass;

	public Camera() {
		super(24);
		synchronized (graphics3DClass == null ? (graphics3DClass = Camera.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.transform = new Transform();
			this.nInit(this.resource.handle, this.transform.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nInit(int handle, int transformHandle, int context);

	Camera(SectionInputStream sectionInputStream, Loader loader) throws IOException {
		super(sectionInputStream, loader, 24);
		this.transform = new Transform();
		this.nInit(this.resource.handle, this.transform.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		// Any byte other than the three type constants, such as 51, ends in IOException after the
		// native object has already been initialised.
		switch (sectionInputStream.readUnsignedByte()) {
		case GENERIC: {
			// The generic case reads a whole Transform from the stream; the other two cases read
			// four floats each.
			this.setGeneric(new Transform(sectionInputStream, loader));
			break;
		}
		case PARALLEL: {
			this.setParallel(sectionInputStream.readFloat(), sectionInputStream.readFloat(),
				 sectionInputStream.readFloat(), sectionInputStream.readFloat());
			break;
		}
		case PERSPECTIVE: {
			this.setPerspective(sectionInputStream.readFloat(), sectionInputStream.readFloat(),
				sectionInputStream.readFloat(), sectionInputStream.readFloat());
			break;
		}
		default: {
			throw new IOException("bad projection type");
		}
		}
	}

	public void setParallel(float height, float aspectRatio, float near, float far) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Camera.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// Written as !(x > 0) so that NaN fails along with zero and negatives; near and far
			// are not checked for parallel projections.
			if (!(height > 0.0f)) {
				throw new IllegalArgumentException("bad fov");
			}
			if (!(aspectRatio > 0.0f)) {
				throw new IllegalArgumentException("bad aspect ratio");
			}
			this.nSetParallel(this.resource.handle, height, aspectRatio, near, far, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetParallel(int handle, float height, float aspectRatio, float near, float far, int context);

	public void setPerspective(float fov, float aspectRatio, float near, float far) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Camera.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// All four values must be positive and not NaN; for example fov 0 fails here with "bad
			// argument" before the fov-specific check.
			if (!(fov > 0.0f) || !(aspectRatio > 0.0f) || !(near > 0.0f) || !(far > 0.0f)) {
				throw new IllegalArgumentException("bad argument");
			}
			// The bound is exclusive, so a fov of exactly 180 throws.
			if (!(fov < 180.0f)) {
				throw new IllegalArgumentException("bad fov");
			}
			this.nSetPerspective(this.resource.handle, fov, aspectRatio, near, far, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetPerspective(int handle, float fov, float aspectRatio, float near, float far, int context);

	public void setGeneric(Transform transform) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Camera.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// The null check runs before the native call, so a null argument never reaches native
			// code.
			if (transform == null) {
				throw new NullPointerException("null Transform");
			}
			this.nSetGeneric(this.resource.handle, transform.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetGeneric(int handle, int transformHandle, int context);

	public int getProjection(Transform transform) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Camera.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// A null transform is passed as handle 0, so only the projection type is fetched.
			final int projectionType = this.nGetProjectionTransform(this.resource.handle, (transform == null) ? 0 : transform.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
			// Turns any error recorded by the native call into a Java exception before the type is
			// returned.
			Graphics3D.getInstance().context.checkError();
			return projectionType;
		}
	}

	private native int nGetProjectionTransform(int handle, int transformHandle, int context);

	public int getProjection(float[] array) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Camera.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// A null array is allowed and only the type is returned; a non-null array needs at
			// least four slots for the parameters.
			if (array != null && array.length < 4) {
				throw new IllegalArgumentException("too small array");
			}
			// Handle 0 is passed so only the type is fetched here; the parameters come from the
			// separate call below.
			final int projectionType = this.nGetProjectionTransform(this.resource.handle, 0, Graphics3D.getInstance().context.nativeResource.handle);
			// A generic projection has no parameters, so the array is left unchanged in that
			// case.
			if (projectionType != GENERIC && array != null) {
				this.nGetProjectionParams(this.resource.handle, array, Graphics3D.getInstance().context.nativeResource.handle);
			}
			return projectionType;
		}
	}

	private native void nGetProjectionParams(int handle, float[] params, int context);

	/**
	 * Starts from a default camera made by the public constructor, then copyInto overwrites its
	 * state.
	 */
	Object3D createCopy() {
		final Camera camera = new Camera();
		this.copyInto(camera);
		return camera;
	}

	/**
	 * The superclass copies the inherited part first, then the native camera state is cloned into
	 * the target's handle.
	 */
	void copyInto(Object3D object3D) {
		super.copyInto(object3D);
		final Camera camera = (Camera) object3D;
		this.nCloneInto(this.resource.handle, camera.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nCloneInto(int handle, int targetHandle, int context);

	/**
	 * Adds properties FAR_DISTANCE, FIELD_OF_VIEW and NEAR_DISTANCE to those of Node.
	 */
	boolean isPropertySupported(int property) {
		return super.isPropertySupported(property) || property == AnimationTrack.FAR_DISTANCE || property == AnimationTrack.FIELD_OF_VIEW || property == AnimationTrack.NEAR_DISTANCE;
	}

	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
