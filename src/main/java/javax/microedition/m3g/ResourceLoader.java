package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the resources named by Loader and decodes PNG images into Image2D objects.
 */

class ResourceLoader
{
	/**
	 * This class is used only through its static methods.
	 */
	private ResourceLoader()
	{
	}

	/**
	 * Decodes a PNG image into an immutable Image2D. Palettes and transparency are expanded and
	 * 16-bit samples stripped by the native decoder, so only the four colour types below remain.
	 *
	 * @param stream the PNG data, positioned after the signature bytes already read.
	 * @param signatureBytesRead how many signature bytes have been read from stream.
	 * @return the decoded image.
	 * @throws IOException if the data is not a PNG image that can be decoded.
	 */
	static Image2D readPng(InputStream stream, int signatureBytesRead) throws IOException
	{
		try
		{
			// The decoder is told how many signature bytes are already consumed, so it reads only
			// the rest.
			PNGLoader png = new PNGLoader(signatureBytesRead);
			png.read(stream);

			byte[] pixels = png.getRows();
			// No rows means the stream ended before the image data was complete.
			if (pixels == null) throw new IOException("PNG data incomplete");

			int format;
			// The PNG colour types are 0 grey, 2 RGB, 4 grey with alpha and 6 RGBA.
			switch (png.getColorType())
			{
				case 0: format = Image2D.LUMINANCE; break;
				case 2: format = Image2D.RGB; break;
				case 4: format = Image2D.LUMINANCE_ALPHA; break;
				case 6: format = Image2D.RGBA; break;
				default: throw new IOException("unsupported PNG colour type " + png.getColorType());
			}

			// An IllegalArgumentException thrown here is turned into an IOException below.
			return new Image2D(format, png.getWidth(), png.getHeight(), pixels);
		}
		catch (IllegalArgumentException e)
		{
			// Bad data found by the decoder or by Image2D is reported like any other bad file.
			throw new IOException(e.getMessage());
		}
		catch (IllegalStateException e)
		{
			// A decoder state error is also reported as a bad file.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Opens uri as a URL (file:, jar:, http: and so on) and appends the content type of the
	 * connection, if it has one, to contentType.
	 *
	 * @param uri the URL to open.
	 * @param contentType receives the content type.
	 * @return the stream of the resource.
	 * @throws IOException if uri is not a URL or the resource cannot be opened.
	 */
	static InputStream openStream(String uri, StringBuffer contentType) throws IOException
	{
		URLConnection connection = new URL(uri).openConnection();
		// The stream is returned open, and the caller must close it.
		InputStream stream = connection.getInputStream();

		String type = connection.getContentType();
		// Without a content type, contentType is left unchanged.
		if (type != null) contentType.append(type);
		return stream;
	}
}
