/*
 * Holds the Java side of a background object whose settings live in a native object reached
 * through resource.handle. Each public accessor locks the lazily loaded Graphics3D class object,
 * then forwards the call with its own handle and the handle of the current Graphics3D context, so
 * Graphics3D.getInstance() must already provide a native context. Only the image reference is kept
 * in Java; color, modes and crop are read back from native state. Objects come from the public
 * constructor or from the loader constructor, which replays a serialized section through the same
 * validating setters, and copies are made by createCopy and copyInto.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Background extends Object3D {

	/**
	 * Image modes accepted by setImageMode on each axis; any other value is rejected.
	 */
	public static final int BORDER = 32;
	public static final int REPEAT = 33;

	/**
	 * Java-side link to the current image, returned by getImage and reported by getReferences;
	 * only setImage and copyInto assign it.
	 */
	private Image2D image;

	/**
	 * Null until the first lock expression runs; that expression resolves the class through
	 * classForName and stores it here for later calls.
	 */
	static Class graphics3DClass;

	public Background() {
		super(32);
		// The classForName lookup caches the Graphics3D Class on first use; every class here locks the
		// same monitor, so all native access is serialised.
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.nInit(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nInit(int handle, int context);

	/**
	 * Builds an object from a loader section: the native object is created first so the setters
	 * below have a handle to act on, then fields are read in the fixed order color, image index,
	 * two mode bytes, crop, depth clear flag, color clear flag.
	 */
	Background(SectionInputStream sectionInputStream, Loader loader) throws IOException {
		super(sectionInputStream, loader, 32);
		this.nInit(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		this.setColor(Loader.readInt32(sectionInputStream));
		// The index is resolved through the loader; an image that is not RGB or RGBA throws
		// IllegalArgumentException here, and setImage resets the crop to the full image, so the
		// crop read next must come after this line to take effect.
		this.setImage((Image2D) loader.getObject(sectionInputStream.readInt()));
		// Each mode byte must be BORDER or REPEAT, otherwise setImageMode throws IllegalArgumentException
		// rather than IOException.
		this.setImageMode(sectionInputStream.readUnsignedByte(), sectionInputStream.readUnsignedByte());
		// The four ints are x, y, width and height; a negative width or height makes setCrop throw
		// IllegalArgumentException.
		this.setCrop(sectionInputStream.readInt(), sectionInputStream.readInt(),
				 sectionInputStream.readInt(), sectionInputStream.readInt());
		// Depth clear is read before color clear; swapping these two lines would swap the two
		// flags.
		this.setDepthClearEnable(Loader.readBoolean(sectionInputStream));
		this.setColorClearEnable(Loader.readBoolean(sectionInputStream));
	}

	/**
	 * Color clear and depth clear use different flag values; each setter must pass the same value
	 * as its matching is...Enabled method or the two would disagree.
	 */
	public void setColorClearEnable(boolean enable) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.setFlag(65536, enable);
		}
	}

	public boolean isColorClearEnabled() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.getFlag(65536);
		}
	}

	public void setDepthClearEnable(boolean enable) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.setFlag(131072, enable);
		}
	}

	public boolean isDepthClearEnabled() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.getFlag(131072);
		}
	}

	/**
	 * The int is passed to native code unchanged; no range check is done here.
	 */
	public void setColor(int color) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			this.nSetColor(this.resource.handle, color, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetColor(int handle, int color, int context);

	public int getColor() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetColor(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetColor(int handle, int context);

	/**
	 * Only a null image or formats RGB and RGBA are accepted; any other format throws before any
	 * state changes.
	 */
	public void setImage(Image2D image2D) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// A null image is accepted and clears the background image.
			if (image2D == null || image2D.getFormat() == Image2D.RGB || image2D.getFormat() == Image2D.RGBA) {
				this.image = image2D;
				// A null image is passed to native code as handle 0.
				this.nSetImage(this.resource.handle, (image2D != null) ? image2D.resource.handle : 0, Graphics3D.getInstance().context.nativeResource.handle);
				// Each successful call resets the crop to the whole image: a 64 by 32 image gives
				// crop (0, 0, 64, 32) and null gives (0, 0, 0, 0), so callers wanting another crop
				// must call setCrop afterwards.
				this.setCrop(0, 0, (image2D == null) ? 0 : image2D.getWidth(), (image2D == null) ? 0 : image2D.getHeight());
			} else {
				throw new IllegalArgumentException("bad image");
			}
		}
	}

	private native void nSetImage(int handle, int imageHandle, int context);

	/**
	 * Returns the Java field rather than asking native code, so it reflects the last setImage or
	 * copyInto.
	 */
	public Image2D getImage() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.image;
		}
	}

	public void setImageMode(int modeX, int modeY) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// Both axes are checked before the native call, so an invalid value on either axis
			// leaves both modes unchanged.
			if ((modeX == BORDER || modeX == REPEAT) && (modeY == BORDER || modeY == REPEAT)) {
				this.nSetImageMode(this.resource.handle, modeX, modeY, Graphics3D.getInstance().context.nativeResource.handle);
			} else {
				throw new IllegalArgumentException("bad mode");
			}
		}
	}

	private native void nSetImageMode(int handle, int modeX, int modeY, int context);

	public int getImageModeX() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetImageModeX(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetImageModeX(int handle, int context);

	public int getImageModeY() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetImageModeY(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetImageModeY(int handle, int context);

	public void setCrop(int x, int y, int width, int height) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			// Only width and height are checked; x and y may be negative, and a zero width or
			// height is accepted.
			if (width >= 0 && height >= 0) {
				this.nSetCrop(this.resource.handle, x, y, width, height, Graphics3D.getInstance().context.nativeResource.handle);
			} else {
				throw new IllegalArgumentException("bad crop");
			}
		}
	}

	private native void nSetCrop(int handle, int x, int y, int width, int height, int context);

	/**
	 * Crop values come back from native state, so they include the reset made by setImage.
	 */
	public int getCropX() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetCropX(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetCropX(int handle, int context);

	public int getCropY() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetCropY(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetCropY(int handle, int context);

	public int getCropWidth() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetCropWidth(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetCropWidth(int handle, int context);

	public int getCropHeight() {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.nGetCropHeight(this.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetCropHeight(int handle, int context);

	/**
	 * Starts from a default object made by the public constructor, then overwrites its state
	 * through copyInto.
	 */
	Object3D createCopy() {
		final Background background = new Background();
		this.copyInto(background);
		return background;
	}

	/**
	 * Runs the superclass copy first, then clones the native state; the image field is assigned
	 * separately so that getImage and getReferences on the copy return the same Image2D object as
	 * the source.
	 */
	void copyInto(Object3D object3D) {
		super.copyInto(object3D);
		final Background background = (Background) object3D;
		this.nCloneInto(this.resource.handle, background.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		background.image = this.image;
	}

	private native void nCloneInto(int handle, int targetHandle, int context);

	/**
	 * The count returned by the superclass is passed to appendReference along with image, and the
	 * result of appendReference is what this method returns.
	 */
	public int getReferences(Object3D[] array) {
		synchronized (graphics3DClass == null ? (graphics3DClass = Background.classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass) {
			return this.appendReference(array, super.getReferences(array), this.image);
		}
	}

	/**
	 * Properties ALPHA, COLOR and CROP are accepted for animation in addition to the inherited ones.
	 */
	boolean isPropertySupported(int property) {
		return super.isPropertySupported(property) || property == AnimationTrack.ALPHA || property == AnimationTrack.COLOR || property == AnimationTrack.CROP;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the lookup
	 * can sit inside a synchronized expression with no try block.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
