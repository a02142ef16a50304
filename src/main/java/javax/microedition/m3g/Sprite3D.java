/*
 * A scene node that draws an Image2D with an optional Appearance and a crop rectangle, and can be
 * scaled. The Java fields keep the image and appearance for getters, copies and reference listing.
 * Scaling is kept as a Node flag, while the crop lives in native state and is read back by the
 * getCrop methods. Setting an image resets the crop to the image size, capped at the Graphics3D
 * maximum sprite crop dimension. Public methods lock on the Graphics3D class object, loaded once
 * into graphics3DClass.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Sprite3D
  extends Node
{


	// =========================================================================
	// Instance
	
	private Image2D image;
	private Appearance appearance;
  static Class graphics3DClass;
	
	// =========================================================================
	// Public methods
	
	/** Java constructor */
	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
  super(40);
    synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
    {

      initialize(scaled, image, appearance);
    }
  }
		
	private void initialize(
	    boolean scaled, Image2D image, Appearance appearance) {
		// The native setup comes first, then the scaled flag, then setImage, which also sets the
		// default crop; a null appearance is passed as handle 0.
		nInit(resource.handle, appearance == null ? 0 : appearance.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		this.appearance = appearance;
		setFlag(8388608, scaled);
		setImage(image);
	}
		
	/** Native version of the constructor */
	private native void nInit(int resource, int appearance, int context);
	
	// =========================================================================
	// Package methods
	
	/** Loader constructor */
	Sprite3D(SectionInputStream is, Loader loader) throws IOException {
		super(is, loader, 40);
		// Stream order: image index, appearance index, the scaled boolean, then crop x, y, width
		// and height. Java evaluates arguments left to right, so the reads happen in that order.
		// The stored crop replaces the default crop set by setImage.
		Image2D image = (Image2D)loader.getObject(is.readInt());
		Appearance appearance = (Appearance)loader.getObject(is.readInt());
    initialize(Loader.readBoolean(is), image, appearance);
    setCrop(is.readInt(), is.readInt(), is.readInt(), is.readInt());
	}
	
	// =========================================================================
	// Java API
		
	public boolean isScaled() {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		return getFlag(8388608);
  }
	}

	public void setAppearance(Appearance appearance) {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		this.appearance = appearance;
		// The appearance is kept both in the Java field and in native state; null clears it with
		// handle 0.
		nSetAppearance(resource.handle, appearance == null ? 0 : appearance.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
  }
	}
	
	/** Native version of the setAppearance method */
	private native void nSetAppearance(int resource, int appearance, int context);
	
	public Appearance getAppearance() {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		return appearance;
  }
	}
	
	public void setImage(Image2D image) {
  synchronized ( Sprite3D.graphics3DClass == null ? (Sprite3D.graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : Sprite3D.graphics3DClass)
  {
		if (image == null)
			throw new NullPointerException("null image");

		int s = Graphics3D.getInstance().maxSpriteCropDimension;
		int imgWidth = image.getWidth();
		// Each side is capped at the maximum; for example, a 2048 by 512 image with a maximum of
		// 1024 gets a crop of 1024 by 512.
		if (imgWidth >= s) imgWidth = s;
		int imgHeight = image.getHeight();
		if (imgHeight >= s) imgHeight = s;
		
		this.image = image;
		nSetImage(resource.handle, image != null ? image.resource.handle : 0, Graphics3D.getInstance().context.nativeResource.handle);
		setCrop(0, 0, imgWidth, imgHeight);
  }
	}
	
	/** Native version of the setImage method */
	private native void nSetImage(int resource, int image, int context);
	
	public Image2D getImage() {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		return image;
  }
	}
	
	public void setCrop(int x, int y, int width, int height) {
  synchronized ( Sprite3D.graphics3DClass == null ? (Sprite3D.graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : Sprite3D.graphics3DClass)
  {
		int s = Graphics3D.getInstance().maxSpriteCropDimension;
		// Width and height may be negative down to minus the maximum, and x and y are not checked
		// here; with a maximum of 1024, -1024 is accepted and 1025 is rejected.
		if (width < -s || width > s || height < -s || height > s)
			throw new IllegalArgumentException("too large crop");
		nSetCrop(resource.handle, x, y, width, height, Graphics3D.getInstance().context.nativeResource.handle);
  }
	}

	/** Native version of the setCrop method */
	private native void nSetCrop(int resource, int x, int y, int w, int h, int context);
	
	/** Returns the x-offset of the crop rectangle. */
	public int getCropX() {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		return nGetCropX(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
  }
	}

	private native int nGetCropX(int resource, int context);

	/** Returns the y-offset of the crop rectangle. */
	public int getCropY() {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		return nGetCropY(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
  }
	}

	private native int nGetCropY(int resource, int context);

	/** Returns the width of the crop rectangle. */
	public int getCropWidth() {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		return nGetCropWidth(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
  }
	}

	private native int nGetCropWidth(int resource, int context);

	/** Returns the height of the crop rectangle. */
	public int getCropHeight() {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		return nGetCropHeight(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
  }
	}

	private native int nGetCropHeight(int resource, int context);

	// =========================================================================
	// Package methods
	
	Object3D createCopy() {
		// The copy is built with the original's image and appearance objects and its scaled flag;
		// copyInto then clones the native state.
		Sprite3D copy = new Sprite3D(isScaled(), image, appearance);
		copyInto(copy);
		return copy;
	}
	
	void copyInto(Object3D copy) {
		super.copyInto(copy);
		Sprite3D sprite = (Sprite3D)copy;
		nCloneInto(resource.handle, sprite.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	/** Native version of the copyInto method */
	private native void nCloneInto(int resource, int copy, int context);
	
	public int getReferences(Object3D[] references) {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		// Adds the image and then the appearance after the Node's references, passing the running
		// count on to each appendReference call.
		int n = super.getReferences(references);
		n = appendReference(references, n, image);
		return appendReference(references, n, appearance);
  }
	}

	boolean isPropertySupported(int id) {
		// Adds animation property CROP to those the Node supports.
		return super.isPropertySupported(id) ||
			id == AnimationTrack.CROP;
	}
  
  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lookup can be
   * used inside the synchronized expressions.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
