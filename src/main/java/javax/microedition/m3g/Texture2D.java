/*
 * Holds a 2D texture's settings: its image, filtering, wrapping, blending function and blend
 * color, kept in a native object reached through resource.handle. Each public method locks on the
 * Graphics3D Class object, which it resolves through classForName and caches in graphics3DClass,
 * and passes the Graphics3D context handle to its native call. Arguments are checked in Java
 * before any native call. Only the Image2D reference is kept on the Java side, so getImage reads
 * that field while the other getters query native state. Instances come from the public
 * constructor, from a loaded stream section, or from createCopy.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Texture2D extends Transformable {
	/**
	 * These constants are the only values the setters accept; anything else throws
	 * IllegalArgumentException before native code is reached.
	 */
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;
	public static final int FUNC_ADD = 224;
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_REPLACE = 228;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_DECAL = 226;
	/**
	 * Assigned only after setImage's checks pass, and shared rather than duplicated by copies made
	 * in copyInto.
	 */
	private Image2D image;
	/**
	 * Null until first use, then reused; it holds the Graphics3D Class, the same monitor object
	 * Transform and Transformable lock on.
	 */
	static Class graphics3DClass;

	/**
	 * Runs this() first so the native object is initialized before setImage checks and attaches
	 * image; a null or badly sized image makes construction throw.
	 */
	public Texture2D(Image2D image) {
		this();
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
		// setImage takes this same lock again, which does not block because Java monitors are
		// reentrant.
		synchronized (lock)
		{	
			setImage(image);
		}
	}

	/**
	 * Used by the public constructor and by createCopy; the texture it builds has no image yet.
	 */
	Texture2D() {
		// 28 is this class's native data size, passed up so Transformable can add its own.
		super(28);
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
	 * The superclass reads its fields first. This constructor then reads an image reference, a
	 * 24-bit blend color, and five unsigned bytes: blending, wrap S, wrap T, level filter and
	 * image filter. Each value goes through a public setter, so a bad value in the stream throws
	 * just as a bad argument would.
	 */
	Texture2D(SectionInputStream input, Loader loader) throws IOException {
		super(input, loader, 28);
		// Initializes the native object before the setters below write to it.
		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		// The int is an index handed to loader.getObject; a null result makes setImage throw
		// NullPointerException, and an object of another type fails the cast.
		setImage((Image2D) loader.getObject(input.readInt()));
		int color = Loader.readInt24(input);
		setBlendColor(color);
		int blending = input.readUnsignedByte();
		setBlending(blending);
		int wrapS = input.readUnsignedByte();
		int wrapT = input.readUnsignedByte();
		setWrapping(wrapS, wrapT);
		int levelFilter = input.readUnsignedByte();
		int imageFilter = input.readUnsignedByte();
		setFiltering(levelFilter, imageFilter);
	}

	public void setImage(Image2D image2d) {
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
			if (image2d == null) {
				throw new NullPointerException("null image");
			}
			// both dimensions must be positive powers of two
			if ((image2d.getWidth() <= 0)
					|| ((image2d.getWidth() & image2d.getWidth() - 1) != 0)
					|| (image2d.getHeight() <= 0)
					|| ((image2d.getHeight() & image2d.getHeight() - 1) != 0)) {
				// Example: width 64 gives 64 & 63 = 0 and passes; width 48 gives 48 & 47 = 32 and
				// lands here, as does a width of 0.
				throw new IllegalArgumentException("bad texture size");
			}
			// The limit comes from the Graphics3D instance; with a limit of 256, a 512x64 image is
			// rejected even though both sides are powers of two.
			if ((image2d.getWidth() > Graphics3D.getInstance().maxTextureSize)
					|| (image2d.getHeight() > Graphics3D.getInstance().maxTextureSize)) {
				throw new IllegalArgumentException("too large image");
			}
			image = image2d;
			nSetImage2D(resource.handle, image2d.resource.handle, Graphics3D
					.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetImage2D(int handle, int imageHandle,
			int graphicsContext);

	public Image2D getImage() {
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
			return image;
		}
	}

	public void setFiltering(int levelFilter, int imageFilter) {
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
			// Only the level filter may be FILTER_BASE_LEVEL, so setFiltering(FILTER_NEAREST,
			// FILTER_BASE_LEVEL) fails on the second check.
			if ((levelFilter != FILTER_BASE_LEVEL) && (levelFilter != FILTER_NEAREST) && (levelFilter != FILTER_LINEAR)) {
				throw new IllegalArgumentException("bad level filter");
			}
			if ((imageFilter != FILTER_NEAREST) && (imageFilter != FILTER_LINEAR)) {
				throw new IllegalArgumentException("bad image filter");
			}
			nSetFiltering(resource.handle, levelFilter, imageFilter, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nSetFiltering(int handle, int levelFilter, int imageFilter,
			int graphicsContext);

	public void setWrapping(int wrapS, int wrapT) {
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
			// Range check relies on the two wrap constants being adjacent.
			if ((wrapS < WRAP_CLAMP) || (wrapS > WRAP_REPEAT) || (wrapT < WRAP_CLAMP)
					|| (wrapT > WRAP_REPEAT)) {
				throw new IllegalArgumentException("bad wrapping");
			}
			nSetWrapping(resource.handle, wrapS, wrapT, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nSetWrapping(int handle, int wrapS, int wrapT,
			int graphicsContext);

	public int getWrappingS() {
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
			// Axis 0 selects S; getWrappingT passes 1 for T.
			return nGetWrapping(resource.handle, 0, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	public int getWrappingT() {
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
			return nGetWrapping(resource.handle, 1, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetWrapping(int handle, int axis, int graphicsContext);

	public void setBlending(int func) {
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
			// Range check relies on the FUNC constants filling FUNC_ADD to FUNC_REPLACE without gaps.
			if ((func < FUNC_ADD) || (func > FUNC_REPLACE)) {
				throw new IllegalArgumentException("bad blending");
			}
			nSetBlending(resource.handle, func, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nSetBlending(int handle, int func, int graphicsContext);

	public int getBlending() {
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
			return nGetBlending(resource.handle, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native int nGetBlending(int handle, int graphicsContext);

	/**
	 * The color is not range-checked; the stream constructor passes the 24-bit value it read.
	 */
	public void setBlendColor(int color) {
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
			nSetBlendColor(resource.handle, color, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native void nSetBlendColor(int handle, int color, int graphicsContext);

	public int getBlendColor() {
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
			return nGetBlendColor(resource.handle, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native int nGetBlendColor(int handle, int graphicsContext);

	/**
	 * The package constructor skips image checks, so the copy can be built first and copyInto
	 * fills in its state afterwards.
	 */
	Object3D createCopy() {
		Texture2D copy = new Texture2D();
		copyInto(copy);
		return copy;
	}

	void copyInto(Object3D object3d) {
		super.copyInto(object3d);
		Texture2D copy = (Texture2D) object3d;
		// Assigns the same reference, so the original and the copy share one Image2D object.
		copy.image = image;
		nCloneInto(resource.handle, copy.resource.handle,
				Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nCloneInto(int handle, int targetHandle,
			int graphicsContext);

	public int getReferences(Object3D[] references) {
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
			// The count returned by super.getReferences is passed to appendReference along with
			// image, so the image follows the superclass's references.
			return appendReference(references, super
				.getReferences(references), image);
		}
	}

	boolean isPropertySupported(int property) {
		// Adds COLOR to the properties the superclass supports.
		return (super.isPropertySupported(property)) || (property == AnimationTrack.COLOR);
	}

	public int getLevelFilter() {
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
			return nGetLevelFilter(resource.handle, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native int nGetLevelFilter(int handle, int graphicsContext);

	public int getImageFilter() {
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
			return nGetImageFilter(resource.handle, Graphics3D.getInstance().context.nativeResource.handle
					);
		}
	}

	private native int nGetImageFilter(int handle, int graphicsContext);

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so
     * the lock lookup needs no throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
