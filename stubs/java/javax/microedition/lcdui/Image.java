/*
 * Stand-in for the J2ME emulator's lcdui Image, so that the library compiles and can be tested
 * without the emulator. It is not packaged into the library jar.
 */
package javax.microedition.lcdui;

/**
 * An image of the emulator, backed by a <code>java.awt.Image</code>.
 */
public class Image
{
	private final java.awt.Image impl;

	/**
	 * Creates an image backed by the given AWT image.
	 *
	 * @param impl the AWT image.
	 */
	public Image(java.awt.Image impl)
	{
		this.impl = impl;
	}

	/**
	 * Returns the AWT image behind this image.
	 *
	 * @return the AWT image.
	 */
	public java.awt.Image getImpl()
	{
		return impl;
	}
}
