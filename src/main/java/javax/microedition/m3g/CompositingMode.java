/*
 * Wraps a native compositing object holding a blending mode, an alpha threshold and a depth
 * offset, plus four enable switches kept through setFlag and getFlag. Every public accessor takes
 * the Graphics3D class lock and passes its own handle with the current context handle. The loader
 * constructor replays a serialized section through the public setters, so loaded data meets the
 * same range checks, and copyInto reuses getters and setters to transfer the native values.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class CompositingMode extends Object3D {

	/**
	 * The five blending constants form the contiguous range 64 to 68 that setBlending checks
	 * against.
	 */
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int MODULATE_X2 = 67;
	public static final int REPLACE = 68;

	/**
	 * Null until the first lock expression runs; it then holds the Graphics3D class for all later
	 * calls.
	 */
	static Class graphics3DClass;

	public CompositingMode() {
		super(16);
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.nInit(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nInit(int handle, int context);

	/**
	 * Fields are read in fixed order: depth test, depth write, color write, alpha write, blending
	 * byte, threshold byte, then depth offset factor and units.
	 */
	CompositingMode(SectionInputStream sectionInputStream, Loader loader) throws IOException {
		super(sectionInputStream, loader, 16);
		this.nInit(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		this.setDepthTestEnable(Loader.readBoolean(sectionInputStream));
		this.setDepthWriteEnable(Loader.readBoolean(sectionInputStream));
		this.setColorWriteEnable(Loader.readBoolean(sectionInputStream));
		this.setAlphaWriteEnable(Loader.readBoolean(sectionInputStream));
		// A blending byte outside 64 to 68 throws IllegalArgumentException, not IOException.
		this.setBlending(sectionInputStream.readUnsignedByte());
		// The unsigned byte 0 to 255 is scaled to 0.0 to 1.0, so 0 gives 0.0, 255 gives 1.0 and 51
		// gives 0.2, and this call cannot fail the range check.
		this.setAlphaThreshold(sectionInputStream.readUnsignedByte() / 255.0f);
		this.setDepthOffset(sectionInputStream.readFloat(), sectionInputStream.readFloat());
	}

	public void setBlending(int mode) {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// Accepts only the constants ALPHA through REPLACE.
			if (mode >= ALPHA && mode <= REPLACE) {
				this.nSetBlending(this.resource.handle, mode, Graphics3D.getInstance().context.nativeResource.handle);
			} else {
				throw new IllegalArgumentException("bad mode");
			}
		}
	}

	private native void nSetBlending(int handle, int mode, int context);

	public int getBlending() {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetBlending(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetBlending(int handle, int context);

	public void setAlphaThreshold(float threshold) {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// Both ends are inclusive, and NaN fails both comparisons, so NaN is rejected.
			if (threshold >= 0.0f && threshold <= 1.0f) {
				this.nSetAlphaThreshold(this.resource.handle, threshold, Graphics3D.getInstance().context.nativeResource.handle);
			} else {
				throw new IllegalArgumentException("bad alpha");
			}
		}
	}

	private native void nSetAlphaThreshold(int handle, float threshold, int context);

	public float getAlphaThreshold() {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetAlphaThreshold(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetAlphaThreshold(int handle, int context);

	/**
	 * Each of the four switches uses its own flag value; a setter and its matching is...Enabled
	 * method must pass the same value to stay consistent.
	 */
	public void setAlphaWriteEnable(boolean enable) {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.setFlag(65536, enable);
		}
	}

	public boolean isAlphaWriteEnabled() {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.getFlag(65536);
		}
	}

	public void setColorWriteEnable(boolean enable) {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.setFlag(131072, enable);
		}
	}

	public boolean isColorWriteEnabled() {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.getFlag(131072);
		}
	}

	public void setDepthWriteEnable(boolean enable) {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.setFlag(262144, enable);
		}
	}

	public boolean isDepthWriteEnabled() {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.getFlag(262144);
		}
	}

	public void setDepthTestEnable(boolean enable) {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.setFlag(524288, enable);
		}
	}

	public boolean isDepthTestEnabled() {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.getFlag(524288);
		}
	}

	/**
	 * Neither value is checked; any float, negatives included, is passed to native code.
	 */
	public void setDepthOffset(float factor, float units) {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.nSetDepthOffset(this.resource.handle, factor, units, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetDepthOffset(int handle, float factor, float units, int context);

	public float getDepthOffsetFactor() {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetDepthOffsetFactor(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetDepthOffsetFactor(int handle, int context);

	public float getDepthOffsetUnits() {
		synchronized (graphics3DClass == null ? (graphics3DClass = CompositingMode.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetDepthOffsetUnits(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetDepthOffsetUnits(int handle, int context);

	/**
	 * Starts from a default object made by the public constructor, which copyInto then overwrites.
	 */
	Object3D createCopy() {
		final CompositingMode compositingMode = new CompositingMode();
		this.copyInto(compositingMode);
		return compositingMode;
	}

	/**
	 * Values are moved through the public getters and setters, each of which takes the lock
	 * itself; the four write and test switches are not set by this method.
	 */
	void copyInto(Object3D object3D) {
		super.copyInto(object3D);
		final CompositingMode compositingMode = (CompositingMode)object3D;
		compositingMode.setBlending(this.getBlending());
		compositingMode.setAlphaThreshold(this.getAlphaThreshold());
		compositingMode.setDepthOffset(this.getDepthOffsetFactor(), this.getDepthOffsetUnits());
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the lookup
	 * can be used in a synchronized expression with no try block.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
