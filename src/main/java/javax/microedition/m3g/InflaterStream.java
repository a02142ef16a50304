/*
 * Inflates a compressed section by pulling at most inputLength bytes from the wrapped
 * DataInputStream and feeding them to a native zlib inflater in chunks of up to 1024 bytes. read
 * asks the native side for output. Whenever the native side reports that it needs input, read
 * takes the next chunk, folds it into the caller's checksum array, writes it in and tries again.
 * The native state lives in nativeStream from construction until close.
 */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class InflaterStream extends InputStream {

    // //////////////////////////////////////////////////////////////////////////
    // members

    // data in the original inputstream

    private DataInputStream input;
    private int inputLength;
    /**
     * Compressed bytes taken from input so far; it never goes above inputLength.
     */
    private int bytesRead;

    // checksum state of the stream

    private int[] checksum;

    /**
     * Native block handed to nInit and to every later native call; close sets it to null.
     */
    private NativeResource nativeStream;

    // for read of single byte
    private static byte[] singleByte = new byte[1];
    /**
     * Chunk buffer, created on the first refill and reused after that.
     */
    private byte[] buffer;

    // //////////////////////////////////////////////////////////////////////////
    // construction

    public InflaterStream(DataInputStream is, int len, int[] checksum) {
        super();

        this.input = is;
        this.inputLength = len;
        this.checksum = checksum;
        bytesRead = 0;

        nativeStream = new NativeResource(2112);
        nInit(nativeStream.handle, Graphics3D.getInstance().context.nativeResource.handle);
        Graphics3D.getInstance().context.checkError();

    }

    // //////////////////////////////////////////////////////////////////////////
    // public methods

    public int read(byte b[], int off, int len) throws IOException {
        // Loops until the native side yields output or a terminal code. A return of -2 triggers a
        // refill, -3 ends the stream with -1, -4 throws IOException and -5 throws
        // OutOfMemoryError; any other value is returned as the byte count. Example: an inputLength
        // of 2500 is fed as 1024, 1024 and 452 bytes, and a fourth request for input throws.
        while (true) {
            int c = nReadArray(nativeStream.handle, b, off, len,
                Graphics3D.getInstance().context.nativeResource.handle);

            switch (c) {
                case -2:
                    // the inflater needs more input

                    if (bytesRead >= inputLength) {
                        throw new IOException(
                            "Inflater::read - entire input length already read");
                    }

                    // read the next chunk from the input stream
                    int bytes = 1024 < inputLength - bytesRead
                        ? 1024
                        : inputLength - bytesRead;
                    if (this.buffer == null) this.buffer = new byte[1024];
                    // a stream may return fewer bytes than asked for; read on until it ends
                    int count = 0, n;
                    while (count < bytes && (n = input.read(buffer, count, bytes - count)) > 0)
                        count += n;
                    // If the stream ends early, the loop stops with count below bytes and this is
                    // reported as an IOException.
                    if (count != bytes) {
                        throw new IOException(
                            "Inflater::read - error reading from input stream");
                    }
                    else {
                        // update zlib checksum
                        SectionInputStream.updateChecksumArray(checksum,
                            this.buffer, count);

                        // write data into stream buffer
                        nWrite(nativeStream.handle, buffer, count,
                            Graphics3D.getInstance().context.nativeResource.handle);
                        Graphics3D.getInstance().context.checkError();
                    }
                    // The checksum and bytesRead cover exactly the compressed bytes passed to the
                    // native inflater.
                    bytesRead += bytes;
                    break;
                case -5:

                    throw new OutOfMemoryError(
                        "Error in zlib inflation");

                case -3:

                    return -1;
                case -4:
                    throw new IOException("Error in zlib inflation");
                default:
                    return c;
            }
        }

    }

    public void close() throws IOException {
        nClose(nativeStream.handle, Graphics3D.getInstance().context.nativeResource.handle);
        nativeStream = null;
    }

    public int read() throws IOException {
        // Masks the byte so that 0xFF returns 255 instead of clashing with the -1 end marker.
        if (read(singleByte, 0, 1) == 1) {
            return singleByte[0] & 0xFF;
        }
        return -1;
    }

    // //////////////////////////////////////////////////////////////////////////
    // package methods

    int getBytesRead() {
        // Counts compressed input consumed, not inflated output.
        return bytesRead;
    }

    // //////////////////////////////////////////////////////////////////////////
    // private native methods

    private native void nInit(int handle, int context);

    private native int nReadArray(int handle, byte[] b, int off, int len, int context);

    private native void nWrite(int handle, byte[] b, int len, int context);

    private native void nClose(int handle, int context);

}
