/*
 * Exposes a material held in a native resource. Each public accessor validates its arguments in
 * Java, then, holding the Graphics3D class lock, passes this object's handle and the current
 * Graphics3D context handle to a native method. Materials come from the public constructor or from
 * Loader, which supplies the colours, shininess and tracking flag in a fixed order. A copy gets a
 * fresh native material, and the native state is cloned into it.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Material extends Object3D {
	
	/**
	 * Target bits for setColor and getColor; setColor accepts any non-empty combination of them,
	 * getColor exactly one.
	 */
	public static final int AMBIENT = 1024;
	public static final int DIFFUSE = 2048;
	public static final int EMISSIVE = 4096;
	public static final int SPECULAR = 8192;
	static Class graphics3DClass;

	private native void nInit(int handle, int contextHandle);

	public Material() {
		super(20);
		synchronized (graphics3DClass != null ? graphics3DClass
				: (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			this.nInit(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	/**
	 * nInit runs before the setters that write into the native material. The field order is
	 * ambient, diffuse, emissive, specular, shininess, then tracking, and only diffuse reads a
	 * fourth byte, placed in the top bits. When called from Loader.readObjects, the Graphics3D
	 * lock is already held, and setter exceptions become IOException there.
	 */
	Material(SectionInputStream stream, Loader loader) throws IOException {
		super(stream, loader,20);
		this.nInit(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		this.setColor(AMBIENT, Loader.readInt24(stream));
		this.setColor(DIFFUSE, Loader.readInt32(stream));
		this.setColor(EMISSIVE, Loader.readInt24(stream));
		this.setColor(SPECULAR, Loader.readInt24(stream));
		this.setShininess(Loader.readFloat(stream));
		this.setVertexColorTrackingEnable(Loader.readBoolean(stream));
	}

	public void setColor(int target, int color) {
		synchronized (graphics3DClass != null ? graphics3DClass
				: (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			// The mask keeps every bit except the four target bits, so one call may set several
			// colours at once but any other bit fails.
			if (target == 0 || (target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0) {
				throw new IllegalArgumentException("bad target");
			} else {
				nSetColor(this.resource.handle, target, color,
						Graphics3D.getInstance().context.nativeResource.handle);
			}
		}
	}

	private native void nSetColor(int handle, int target, int color, int context);

	/**
	 * Unlike setColor, this accepts only a single target bit and rejects combined masks.
	 */
	public int getColor(int target) {
		synchronized (graphics3DClass != null ? graphics3DClass
				: (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			if (target != AMBIENT && target != DIFFUSE && target != EMISSIVE && target != SPECULAR) {
				throw new IllegalArgumentException("bad target");
			} else {
				return nGetColor(this.resource.handle, target,
						Graphics3D.getInstance().context.nativeResource.handle);
			}
		}
	}

	private native int nGetColor(int handle, int target, int context);

	public void setShininess(float shininess) {
		synchronized (graphics3DClass != null ? graphics3DClass
				: (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			// Accepts 0 to 128 inclusive; NaN fails both comparisons and is rejected.
			if (shininess >= 0.0F && shininess <= 128.0F) {
				nSetShininess(this.resource.handle, shininess,
						Graphics3D.getInstance().context.nativeResource.handle);
			} else {
				throw new IllegalArgumentException("bad shininess");
			}
		}
	}

	private native void nSetShininess(int handle, float shininess, int context);

	public float getShininess() {
		synchronized (graphics3DClass != null ? graphics3DClass
				: (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return nGetShininess(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native float nGetShininess(int handle, int context);

	public void setVertexColorTrackingEnable(boolean enable) {
		synchronized (graphics3DClass != null ? graphics3DClass
				: (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			// Tracking is kept as bit 65536 of the inherited flags through setFlag, not through a
			// native call.
			this.setFlag(65536, enable);
		}
	}

	public boolean isVertexColorTrackingEnabled() {
		synchronized (graphics3DClass != null ? graphics3DClass
				: (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return this.getFlag(65536);
		}
	}

	/**
	 * Builds a fresh native material through the public constructor, then copyInto copies the
	 * inherited state and clones the native material over it.
	 */
	Object3D createCopy() {
		Material copy = new Material();
		this.copyInto(copy);
		return copy;
	}

	void copyInto(Object3D target) {
		super.copyInto(target);
		Material material = (Material) target;
		nCloneInto(this.resource.handle,
				material.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nCloneInto(int handle, int targetHandle, int context);

	/**
	 * Reports alpha, the four colours and shininess as animatable, in addition to the properties
	 * Object3D supports.
	 */
	boolean isPropertySupported(int property) {
		return super.isPropertySupported(property) || property == AnimationTrack.ALPHA
				|| property == AnimationTrack.AMBIENT_COLOR || property == AnimationTrack.DIFFUSE_COLOR
				|| property == AnimationTrack.EMISSIVE_COLOR || property == AnimationTrack.SHININESS
				|| property == AnimationTrack.SPECULAR_COLOR;
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
