/*
 * Holds a 2D image in one of five pixel formats twice: as a native object reached through
 * resource.handle and as a Java-side BufferedImage mirror. Every creation path ends in initialize,
 * whether it starts from raw bytes, bytes with a palette, an AWT or lcdui image, a loader stream
 * or no data at all. initialize validates size and format, sets up the native grid and flags,
 * uploads any pixels and then fills the mirror. Mutable images can later be rewritten through set,
 * which writes the native data first and the mirror after. Public methods lock on the Graphics3D
 * class object, so they run one at a time with anything else holding that lock.
 */
package javax.microedition.m3g;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelGrabber;
import java.io.IOException;

public class Image2D extends Object3D {

    // /constant fields

    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    /**
     * Bytes per pixel, indexed by format - ALPHA: ALPHA and LUMINANCE take 1, LUMINANCE_ALPHA 2,
     * RGB 3 and RGBA 4. Only index it after the format range check, since a format of 101 would
     * run past the end.
     */
    private static final int[] bytesPerPixel = new int[] { 1, 1, 2, 3, 4 };

    // /static fields

    // id number for next object
    // default value is 1
    private static int nextObjectId = 1;

    // /member fields

    private int format;
    private int width;
    private int height;
    /**
     * Grid layout computed in initialize from the Graphics3D gridSize: the number of grid cells
     * across and down, then the power-of-two extent left over for the last column and row.
     * copyInto reuses these values unchanged.
     */
    private int gridCountX;
    private int gridCountY;
    private int gridWidthPow2;
    private int gridHeightPow2;
    /**
     * Java-side ARGB mirror of the pixels, created once by createBuffer and rewritten by both
     * updateBuffer methods.
     */
    public BufferedImage bufferedImage;
    /**
     * Allocated at full image size on the first call and reused by every later one.
     */
    byte[] bufferBytes; // used in set(BufferedImage)
    /**
     * Taken from nextObjectId by initialize or copyInto, so each initialized image and each copy
     * gets a new value.
     */
    int objectId;

    // /construction

    public Image2D(int format, int width, int height, byte[] image) {
        super(36);
        // Looks up the Graphics3D class on first use and locks on it; the same idiom guards every
        // public method here.
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            if (image == null)
                throw new NullPointerException("null data");
            // Only null is checked here; size, format and length checks happen in initialize.
            initialize(format, width, height, image, null);
        }
    }

    public Image2D(int format, int width, int height, byte[] image,
        byte[] palette) {
        super(36);
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            if (image == null)
                throw new NullPointerException("null data");
            if (palette == null)
                throw new NullPointerException("null data");
            // With a palette, image holds one index byte per pixel instead of full pixel bytes.
            initialize(format, width, height, image, palette);
        }
    }

    public Image2D(int format, int width, int height) {
        super(36);
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            // Passing null data makes initialize mark the image mutable and upload nothing.
            initialize(format, width, height, null, null);
        }
    }

    /**
     * Reads, in this order, a format byte, a mutable flag, the width and the height; no lock is
     * taken on this path.
     */
    Image2D(SectionInputStream input, Loader serializer) throws IOException {
        super(input, serializer, 36);
        byte[] data = null;
        byte[] palette = null;

        int format = input.readUnsignedByte();
        boolean isMutable = Loader.readBoolean(input);
        int width = input.readInt();
        int height = input.readInt();

        // immutable images carry their palette and pixel data
        if (!isMutable) {
            int paletteSize = Loader.readArrayLength(input);
            // A zero-length palette leaves palette null, so the data is treated as direct rather
            // than indexed.
            if (paletteSize > 0) {
                palette = new byte[paletteSize];
                input.readBytes(palette, 0, palette.length);
            }

            data = new byte[Loader.readArrayLength(input)];
            input.readBytes(data, 0, data.length);
        }

        // For a mutable image data stays null, so it is built empty and mutable.
        initialize(format, width, height, data, palette);
    }

    public Image2D(int format, Object image) {
        super(36);
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            if (image == null)
                throw new NullPointerException("null image");

            // The format is checked here as well because it indexes bytesPerPixel before
            // initialize runs.
            if (format < ALPHA || format > RGBA)
                throw new IllegalArgumentException("bad format");

            int bytesPerPixel = Image2D.bytesPerPixel[format - ALPHA];

            // An lcdui Image is converted through the result of getImpl exactly as an AWT image
            // is; any other type is rejected.
            if (image instanceof Image) {
                copyFromAwtImage((Image)image, bytesPerPixel, format);
            }
            else if (image instanceof javax.microedition.lcdui.Image) {
                copyFromAwtImage(((javax.microedition.lcdui.Image)image).getImpl(), bytesPerPixel, format);
            }
            else {
                throw new IllegalArgumentException("unsupported image");
            }
        }
    }

    private Image2D() {
        super(36);
    }

    /**
     * Packs default-RGB ints into this format's byte layout, starting at destOffset and advancing
     * by the format's bytes per pixel. Luminance is the integer mean of r, g and b: pixel
     * 0x80FF8000 gives (255 + 128 + 0) / 3 = 127 with alpha byte 0x80. When the source has no
     * alpha, ALPHA stores the luminance and the other alpha channels get 255.
     */
    private void convertPixels(byte[] buffer, int destOffset, int[] pixels, int format, int pixelCount, boolean hasAlpha) {
        int ofs = destOffset;
        int step = bytesPerPixel[format - ALPHA];

        for (int i = 0; i < pixelCount; i++) {
            int pixel = pixels[i];
            // The signed shift makes alpha negative for values of 128 and up, but each byte cast
            // keeps only the low eight bits, so the stored alpha is still correct.
            int alpha = pixel >> 24;
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;

            switch (format) {
                case ALPHA:
                    buffer[ofs+0] = (byte)(hasAlpha ? alpha : (r + g + b) / 3);
                    break;
                case LUMINANCE:
                    buffer[ofs+0] = (byte)((r + g + b) / 3);
                    break;
                case LUMINANCE_ALPHA:
                    buffer[ofs+0] = (byte)((r + g + b) / 3);
                    buffer[ofs+1] = (byte)(hasAlpha ? alpha : 255);
                    break;
                case RGB:
                case RGBA:
                    buffer[ofs+0] = (byte)r;
                    buffer[ofs+1] = (byte)g;
                    buffer[ofs+2] = (byte)b;
                    if (format != RGB)
                        buffer[ofs+3] = (byte)(hasAlpha ? alpha : 255);
                    break;
            }
            ofs += step;
        }
    }

    /**
     * Grabs every pixel as default ARGB ints through PixelGrabber, where a width and height of -1
     * mean the whole image. It converts them to the requested format and hands them to initialize
     * as direct data. A failed or interrupted grab leaves pixels null and ends in
     * IllegalArgumentException.
     */
    private void copyFromAwtImage(Image image, int bytesPerPixel, int format) {
        boolean hasAlpha = false;
        int[] pixels = null;
        int width = 0;
        int height = 0;

        try {
            // a single pixel is grabbed in the image's own colour model to learn whether it has alpha
            PixelGrabber modelGrabber = new PixelGrabber(image, 0, 0, 1, 1, false);
            PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, -1, -1, true);
            // get pixel data
            if (modelGrabber.grabPixels() && (modelGrabber.getColorModel() != null)
                    && pixelGrabber.grabPixels()) {
                width = pixelGrabber.getWidth();
                height = pixelGrabber.getHeight();
                hasAlpha = modelGrabber.getColorModel().hasAlpha();
                pixels = (int[])pixelGrabber.getPixels();
            }
        }
        catch (InterruptedException ex) {
        }

        if (pixels == null)
            throw new IllegalArgumentException("cannot get image data");

        // Example: a 10x4 image in LUMINANCE_ALPHA needs 10 * 4 * 2 = 80 bytes.
        byte[] buffer = new byte[width * height * bytesPerPixel];
        this.convertPixels(buffer, 0, pixels, format, width * height, hasAlpha);
        initialize(format, width, height, buffer, null);
    }

    /**
     * Smallest power of two not below x: any x of 1 or less gives 1, 44 gives 64 and 64 stays 64.
     */
    private static int nextPowerOfTwo(int x) {
        int ret = 1;
        while (ret < x)
            ret <<= 1;
        return ret;
    }

    /**
     * Order matters here. The native object is created and error-checked before flags are set and
     * data is uploaded. The mirror is built last because updateBuffer writes into bufferedImage.
     */
    private void initialize(int format, int width, int height, byte[] image,
        byte[] palette) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("bad size");

        if (format < ALPHA || format > RGBA)
            throw new IllegalArgumentException("bad format");

        // Only reached after the format range check. For the size check that follows, a width of
        // 4096 sets bit 12 and fails with OutOfMemoryError, while 4095 passes.
        int bytesPerPixel = Image2D.bytesPerPixel[format - ALPHA];

        // dimensions must fit in 12 bits
        if ((width & 0xFFFFF000) != 0 || (height & 0xFFFFF000) != 0)
            throw new OutOfMemoryError();

        // Indexed data needs one byte per pixel and direct data needs bytesPerPixel: a 4x4 RGB
        // image needs 16 bytes with a palette and 48 without.
        if (image != null
            && image.length < width * height * (palette != null ? 1 : bytesPerPixel))
            throw new IllegalArgumentException("bad data");

        if (palette != null
            && palette.length < 256 * bytesPerPixel
            && palette.length % bytesPerPixel != 0)
            throw new IllegalArgumentException("bad palette");

        this.format = format;
        this.width = width;
        this.height = height;

        objectId = nextObjectId++;

        // Example, if gridSize were 256 and width 300: gridCountX = (300 + 255) / 256 = 2, and the
        // last column spans 300 + 256 - 512 = 44, rounded up to 64. A width of exactly 256 gives
        // one column spanning 256.
        int gridSize = Graphics3D.getInstance().gridSize;
        this.gridCountX = (width + gridSize - 1) / gridSize;
        this.gridCountY = (height + gridSize - 1) / gridSize;
        this.gridWidthPow2 = nextPowerOfTwo(width + gridSize - this.gridCountX
            * gridSize);
        this.gridHeightPow2 = nextPowerOfTwo(height + gridSize - this.gridCountY
            * gridSize);

        nInit(resource.handle, this.format, this.width, this.height,
            this.gridCountX, this.gridCountY, this.gridWidthPow2,
            this.gridHeightPow2, Graphics3D.getInstance().context.nativeResource.handle);
        Graphics3D.getInstance().context.checkError();

        setFlag(262144, true);
        // images created without data are mutable
        setFlag(65536, image == null);
        setFlag(131072, palette != null);

        // Uploads the pixels together with the palette and its length in bytes; for a mutable
        // image the pixels are null.
        nInitGrid(resource.handle, image, palette, palette != null
            ? palette.length
            : 0, format, Graphics3D.getInstance().context.nativeResource.handle);
        Graphics3D.getInstance().context.checkError();

        // The mirror is created even for empty images so that later set calls have something to
        // draw into.
        createBuffer();
        if( image != null && palette != null ) {
        	updateBuffer(image, palette);
        } else if( image != null ) {
        	updateBuffer(0, 0, getWidth(), getHeight(), image);
        }
    }

    private native void nInit(int handle, int format, int width, int height,
        int gridCountX, int gridCountY, int gridWidthPow2, int gridHeightPow2,
        int context);

    private native void nInitGrid(int handle, byte[] image, byte[] palette,
        int paletteSize, int format, int context);

    // copies the current frame buffer contents into this image
    final void syncFromFrameBuffer() {
        nSetFromFrameBuffer(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
    }

    private native void nSetFromFrameBuffer(int handle, int context);

    /**
     * Replaces a rectangle of a mutable image. The data is row-major, with width pixels per row
     * and bytesPerPixel bytes each. Example: in a 64x64 image, x = 60 with width 8 ends at 68 and
     * is rejected.
     */
    public void set(int x, int y, int width, int height, byte[] image) {
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            if (image == null)
                throw new NullPointerException("null data");
            if (!getFlag(65536))
                throw new IllegalStateException("immutable image");
            if (x < 0
                || y < 0
                || width <= 0
                || height <= 0
                || x + width > this.width
                || y + height > this.height)
                throw new IllegalArgumentException("bad rectangle");
            if (image.length < width * height * bytesPerPixel[format - ALPHA])
                throw new IllegalArgumentException("bad data");

            // The native image is written first and the mirror after; a failure in the mirror
            // update is only printed by updateBuffer.
            nSet(resource.handle, x, y, width, height, image,
                Graphics3D.getInstance().context.nativeResource.handle);

            setFlag(262144, true);
            setFlag(524288, true);
            updateBuffer(x, y, width, height, image);
        }
    }

    private native void nSet(int handle, int x, int y, int width, int height,
        byte[] image, int context);

    /**
     * Converts a BufferedImage whose raster is backed by a DataBufferInt into this image's format;
     * any other buffer type fails the cast. The result is uploaded at the origin using the
     * source's own width and height. No mutability check is made here.
     */
    void set(BufferedImage pImage) {
        if (bufferBytes == null) {
            bufferBytes = new byte[getWidth()
                * getHeight()
                * bytesPerPixel[getFormat() - ALPHA]];
        }
        // now set bytes from pixels, in this image's format
        int[] pixels = ((DataBufferInt)pImage.getRaster().getDataBuffer())
            .getData();
        convertPixels(bufferBytes, 0, pixels, getFormat(), pixels.length,
            pImage.getColorModel().hasAlpha());
        nSet(resource.handle, 0, 0, pImage.getWidth(), pImage.getHeight(),
            bufferBytes, Graphics3D.getInstance().context.nativeResource.handle);
        setFlag(262144, true);
        setFlag(524288, true);

    }

    void createBuffer() {
        // Builds the mirror only once, as TYPE_INT_RGB for RGB and TYPE_INT_ARGB for every other
        // format. Either int type lets updateBuffer(byte[], byte[]) cast its data buffer to
        // DataBufferInt.
        if (bufferedImage == null) bufferedImage = new BufferedImage(getWidth(),
            getHeight(), getFormat() == RGB
            ? BufferedImage.TYPE_INT_RGB
            : BufferedImage.TYPE_INT_ARGB);

    }

    /**
     * Expands row-major format bytes into ARGB ints and writes them into the given rectangle of
     * the mirror, using width as the scan width. Luminance bytes are copied into r, g and b by
     * multiplying by 0x010101, so 0x40 becomes 0x404040. ALPHA data gives black pixels with that
     * alpha. Any exception, such as one from a short array, is caught and printed.
     */
    void updateBuffer(int x, int y, int width, int height, byte[] image) {
        try {

            int[] pixels = new int[width * height];
            int i = 0;
            int p = 0;
            int n = pixels.length;
            switch (getFormat()) {
                case ALPHA:
                    for(; p < n; p++)
                        pixels[p] = (image[p] & 0x000000ff) << 24;
                    bufferedImage.setRGB(x, y, width, height, pixels, 0, width);
                    break;
                case LUMINANCE:
                    for(; p < n; p++)
                        pixels[p] = 0xff000000 | (image[p] & 0x000000ff) * 0x010101;
                    bufferedImage.setRGB(x, y, width, height, pixels, 0, width);
                    break;
                case LUMINANCE_ALPHA:
                    for(; p < n; p++, i += 2)
                        pixels[p] = ((image[i + 1] & 0x000000ff) << 24)
                            | (image[i] & 0x000000ff) * 0x010101;
                    bufferedImage.setRGB(x, y, width, height, pixels, 0, width);
                    break;
                case RGB:
                	for(; p < n; p++) {
                        pixels[p] = ((image[i] & 0x000000ff) << 16)
                            | ((image[i + 1] & 0x000000ff) << 8)
                            | (image[i + 2] & 0x000000ff);
                        i += 3;
                    }
                    bufferedImage.setRGB(x, y, width, height, pixels, 0, width);
                    break;
                case RGBA:
                	for(; p < n; p ++) {
                        pixels[p] = ((image[i] & 0x000000ff) << 16) | ((image[i + 1] & 0x000000ff) << 8)
                            | (image[i + 2] & 0x000000ff)
                            | ((image[i + 3] & 0x000000ff) << 24);
                        i += 4;
                    }
                    bufferedImage.setRGB(x, y, width, height, pixels, 0, width);
                    break;
                default:
                    System.out.println("format=" + getFormat());
                    break;
            }

        }
        catch (Exception e) {
            System.out
                .println("warning in Image2D.updateBuffer. "
                    + e.toString());
        }
    }

    /**
     * Resolves each one-byte palette index and writes the colour straight into the mirror's
     * backing int array, with pixel a going to element a. Palette entries are bytesPerPixel bytes
     * long, so in RGB index 5 reads palette bytes 15, 16 and 17. Exceptions are caught and
     * printed.
     */
    void updateBuffer(byte[] image, byte[] palette) {
        try {
            int[] pixels = ((DataBufferInt)bufferedImage.getRaster()
                .getDataBuffer()).getData();
            int i = 0;
            switch (getFormat()) {
                case ALPHA:
                    for (int a = 0; a < image.length; a++) {
                        pixels[a] = (palette[image[a] & 0xFF] & 0xFF) << 24;
                    }
                    break;
                case LUMINANCE:
                    for (int a = 0; a < image.length; a++) {
                        int c = image[a] & 0xFF;
                        pixels[a] = 0xFF000000 | ((palette[c] & 0xFF) << 16)
                            | ((palette[c] & 0xFF) << 8) | (palette[c] & 0xFF);
                    }
                    break;
                case LUMINANCE_ALPHA:
                    for (int a = 0; a < image.length; a++) {
                        int c = (image[a] & 0xFF) * 2;
                        pixels[a] = ((palette[c] & 0xFF) << 16)
                            | ((palette[c] & 0xFF) << 8)
                            | (palette[c] & 0xFF)
                            | ((palette[c + 1] & 0xFF) << 24);
                    }
                    break;
                case RGB:
                    for (int a = 0; a < image.length; a++) {
                        int c = (image[a] & 0xFF) * 3;
                        pixels[a] = ((palette[c] & 0xFF) << 16)
                            | ((palette[c + 1] & 0xFF) << 8)
                            | (palette[c + 2] & 0xFF);
                    }
                    break;
                case RGBA:
                    for (int a = 0; a < image.length; a++) {
                        int c = (image[a] & 0xFF) * 4;
                        pixels[a] = ((palette[c] & 0xFF) << 16)
                            | ((palette[c + 1] & 0xFF) << 8)
                            | (palette[c + 2] & 0xFF)
                            | ((palette[c + 3] & 0xFF) << 24);
                    }
                    break;
            }
        }
        catch (Exception e) {
            System.out
                .println("warning in Image2D.updateBuffer with palette. "
                    + e.toString());
        }
    }

    public boolean isMutable() {
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            // initialize sets bit 65536 only when the image was given no data.
            return getFlag(65536);
        }
    }

    public int getFormat() {
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            return format;
        }
    }

    public int getWidth() {
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            return width;
        }
    }

    public int getHeight() {
        synchronized ((graphics3DClass == null) ? graphics3DClass = classForName("javax.microedition.m3g.Graphics3D") : graphics3DClass) {
            return height;
        }
    }

    Object3D createCopy() {
        // The private constructor skips initialize, so copyInto must supply every field and the
        // native state.
        Image2D copy = new Image2D();
        copyInto(copy);
        return copy;
    }

    // copies this object's Java and native state into the copy
    void copyInto(Object3D o) {
        super.copyInto(o);

        // copy image data
        Image2D copy = (Image2D)o;
        copy.format = this.format;
        copy.width = this.width;
        copy.height = this.height;
        copy.gridCountX = this.gridCountX;
        copy.gridCountY = this.gridCountY;
        copy.gridWidthPow2 = this.gridWidthPow2;
        copy.gridHeightPow2 = this.gridHeightPow2;
        // The copy draws a new id rather than sharing this image's id.
        copy.objectId = nextObjectId++;
        // The copy's native object is set up with this image's layout before the pixels are cloned
        // into it.
        copy
            .nInit(copy.resource.handle, this.format, this.width, this.height,
                this.gridCountX, this.gridCountY, this.gridWidthPow2,
                this.gridHeightPow2, Graphics3D.getInstance().context.nativeResource.handle);

        // copy pixel data from this to copy
        nCloneInto(resource.handle, copy.resource.handle,
            Graphics3D.getInstance().context.nativeResource.handle);
        Graphics3D.getInstance().context.checkError();

        // and the buffered image, which later updates of the copy draw into
        copy.createBuffer();
        copy.bufferedImage.setData(bufferedImage.getRaster());
    }

    // /native methods

    private native void nCloneInto(int handle, int copy, int context);

    /**
     * Turns a ClassNotFoundException into NoClassDefFoundError, so a failed lock lookup surfaces
     * as an Error.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Cached Graphics3D class used as the lock object; it stays null until first needed.
     */
    static Class graphics3DClass;

}
