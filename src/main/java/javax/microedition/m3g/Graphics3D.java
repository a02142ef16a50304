package javax.microedition.m3g;

/**
 * Entry point to the native engine. It loads the native library and holds the one
 * <code>Context</code> that every native call of this package is made against, together with
 * the limits of the implementation.
 */

public class Graphics3D
{
	static
	{
		// This runs once, when the class is initialised, before any instance exists.
		System.loadLibrary("m3g");
	}

	private static Graphics3D instance;

	/**
	 * The native context; its handle is the last argument of every native call.
	 */
	Context context;

	/**
	 * Number of texture units.
	 */
	final int numTextureUnits = 2;

	/**
	 * Width and height of the tiles an Image2D is split into natively.
	 */
	final int gridSize = 256;

	/**
	 * Largest width or height of a Texture2D image.
	 */
	final int maxTextureSize = 2048;

	/**
	 * Largest width or height of a Sprite3D crop rectangle.
	 */
	final int maxSpriteCropDimension = 1024;

	/**
	 * The constructor is private, so getInstance is the only way to get a Graphics3D, and so only
	 * one Context is ever made.
	 */
	private Graphics3D()
	{
		context = new Context();
	}

	/**
	 * Returns the Graphics3D instance, creating it and its native context on the first call.
	 *
	 * @return the Graphics3D instance.
	 */
	public static Graphics3D getInstance()
	{
		synchronized (Graphics3D.class)
		{
			// Creation happens under the class lock, so concurrent first calls still create only
			// one instance.
			if (instance == null) instance = new Graphics3D();
			return instance;
		}
	}
}
