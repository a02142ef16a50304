/*
 * Reads a stream made of checksummed sections and hands out the payload of the current section as
 * little-endian values. nextSection parses each header (a compression byte, then the total section
 * length and the uncompressed size as 32-bit little-endian ints) and picks either the raw stream
 * or an inflating stream as the source. On the following call it verifies the previous section:
 * the payload must be fully read, the 4-byte trailing checksum must match, and the declared length
 * must be used up exactly. All typed reads share one buffer filled by fillBuffer, which never
 * reads past streamRemaining, so buffered bytes never cross into the next region.
 */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class SectionInputStream extends InputStream {
	
	/**
	 * The raw input; headers, checksums, uncompressed payloads and skipped compressed bytes are
	 * read from it directly.
	 */
	private final InputStream underlying;
	/**
	 * Source for fillBuffer, either underlying or the inflating stream of a compressed section;
	 * raw bytes are checksummed only while this equals underlying.
	 */
	private InputStream sectionIn;
	/**
	 * Shared read buffer; bytes from bufferPos up to bufferLen are still unread.
	 */
	private final byte[] buffer;
	
	/**
	 * Payload bytes the caller may still read in this section; every typed read checks and
	 * decrements it, and read() reports end of data when it reaches zero.
	 */
	private int uncompressedLeft;
	
	/**
	 * Bytes fillBuffer may still pull from sectionIn, raised by advanceRemaining for each header,
	 * payload or checksum region, so a fill stops exactly at the region's end.
	 */
	private int streamRemaining;
	private int bufferLen, bufferPos;
	
	/**
	 * Compression byte of the open section (0 raw, 1 deflate), or -1 when no section is open,
	 * which tells nextSection whether endSection must run first.
	 */
	private int compression;
	/**
	 * Section bytes not yet accounted for; after the header it covers payload plus the 4 checksum
	 * bytes and must be zero at the end of endSection.
	 */
	private int sectionLength;
	
	/**
	 * Running checksum pair {sum, sum of sums}, restarted at {1, 0} for each section.
	 */
	private int[] checksum;
	/**
	 * Sum of the declared section lengths so far, compared against fileSize.
	 */
	private int totalLength;
	/**
	 * Expected total size set by setFileSize; -1 disables both size checks.
	 */
	private int fileSize;
	
	/**
	 * Starts with no open section and no size limit; nextSection must be called before any data is
	 * read.
	 */
	public SectionInputStream(InputStream in) {
		underlying = in;
		compression = -1;
		fileSize = -1;
		buffer = new byte[8048];
		sectionIn = in;
	}

	public final int read() throws IOException {
		// Returns -1 at the end of the current section's payload, even if the underlying stream
		// has more bytes.
		if (uncompressedLeft == 0)
			return -1;
		if (bufferPos >= bufferLen)
			fillBuffer();
		int b = buffer[bufferPos++] & 0xFF;
		uncompressedLeft--;
		return b;
	}
	
	/** Adds one byte to an Adler-32 style checksum. */
	public static void updateChecksum(int[] checksum, int b) {
		// One subtraction is enough for each sum because both stay below 65521 before the
		// addition. Example: from {1, 0}, byte 65 gives {66, 66}, and then byte 66 gives {132,
		// 198}.
		checksum[0] += b & 0xFF;
		if (checksum[0] >= 65521)
			checksum[0] -= 65521;
		checksum[1] += checksum[0];
		if (checksum[1] >= 65521)
			checksum[1] -= 65521;
	}
	
	/** Native accelerated update of the checksum */
	private native static void nUpdateChecksumByteArray(int[] checksum, byte[] arr, int len, int context);
	
	/**
	 * Hands the work to native code, so it needs a Graphics3D instance for the context handle.
	 */
	public static void updateChecksumArray(int[] checksum, byte[] arr, int len) {
		nUpdateChecksumByteArray(checksum, arr, len, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	private boolean verifyChecksum() throws IOException {
		// The sums are captured before the stored value is read, because fillBuffer also feeds
		// those 4 raw bytes into checksum and decrements sectionLength by 4.
		int component0 = checksum[0], component1 = checksum[1];
		setInputStream(underlying);
		advanceRemaining(4);
		// The stored value holds the sum of sums in the high 16 bits and the sum in the low 16
		// bits; sums {132, 198} expect 0x00C60084.
		return readRawInt() == (component1 << 16 | component0);
	}
	
	public void close() throws IOException {
		// Only an inflating stream left open in a compressed section is finished; the underlying
		// stream is not closed here.
		if (compression == 1 && sectionIn != null && sectionIn != underlying) {
			finishInflaterStream(sectionIn);
			sectionIn = null;
		}
	}
	
	private void endSection() throws IOException {
		// Unread payload is rejected first. For compressed data, the compressed bytes the inflater
		// consumed are subtracted and the rest are skipped up to the checksum. The checksum read
		// then brings sectionLength to zero when the header length was right.
		if (uncompressedLeft != 0)
			throw new IOException(uncompressedLeft + " bytes of uncompressed data not read");
		if (compression == 1) {
			sectionLength -= finishInflaterStream(sectionIn);
			skipSectionData();
		}
		if (!verifyChecksum())
			throw new IOException("bad checksum");
		checksum = null;
		if (sectionLength != 0)
			throw new IOException("bad total section length");
		compression = -1;
	}
	
	private void skipSectionData() throws IOException {
		// Stops with 4 bytes left, the trailing checksum; each skipped byte is still checksummed.
		while (sectionLength > 4) {
			int c = underlying.read();
			if (c == -1)
				throw new IOException("unexpected end of file");
			updateChecksum(checksum, c);
			sectionLength--;
		}		
	}
	
	public boolean nextSection(boolean headerExpected) throws IOException {
		// Closes and verifies the previous section before reading the next header.
		if (compression >= 0)
			endSection();
		setInputStream(underlying);
		// Returns false once the declared lengths reach the expected file size, or at the end of
		// the stream.
		if (fileSize != -1 && totalLength >= fileSize)
			return false;
		if ((compression = underlying.read()) == -1)
			return false;
		// Lets fillBuffer read exactly the 8 bytes of the two length ints, which it checksums as
		// raw bytes; the compression byte was read directly, so it is added by hand below.
		advanceRemaining(8);		
		checksum = new int[] { 1, 0 };
		updateChecksum(checksum, compression);
		// This assignment replaces whatever fillBuffer subtracted from the previous value while
		// buffering these header bytes.
		if ((sectionLength = readRawInt()) < 0)
			throw new IOException("negative section length");
		totalLength += sectionLength;
		if (fileSize != -1 && totalLength > fileSize)
			throw new IOException("expected file size exceeded");
		uncompressedLeft = readRawInt();
		// Removes the 9 header bytes (1 + 4 + 4), leaving payload plus checksum. Example: a raw
		// section declared as 30 bytes with 17 payload bytes leaves 21 = 17 + 4.
		sectionLength -= 9;
		
		if (uncompressedLeft < 0)
			throw new IOException("negative uncompressed data size");
		// An empty compressed section has its compressed bytes skipped at once; sectionLength is
		// then 4, so case 1 below treats it as uncompressed.
		if (uncompressedLeft == 0 && compression == 1)
			skipSectionData();
		
		// Header sections must be stored uncompressed.
		if (headerExpected && compression != 0)
			throw new IOException("compressed header section");
		
		switch (compression) {
		case 0: // uncompressed
			break;
		case 1: // deflate-compressed
			// sectionLength - 4 is the compressed byte count, excluding the trailing checksum.
			if (sectionLength - 4 > 0)
				setInputStream(createInflaterStream(underlying, sectionLength - 4, checksum));
			else
				if (uncompressedLeft > 0)
					throw new IOException("non-empty section has no compressed data");
				else
					compression = 0;
			break;
		default:
			throw new IOException("bad compression scheme");
		}
		// Lets fillBuffer pull exactly the uncompressed payload from the chosen source.
		advanceRemaining(uncompressedLeft);
		return true;
	}
	
	public void setFileSize(int size) {
		fileSize = size;
	}
	
	public int getUncompressedLeft() {
		return uncompressedLeft;
	}
	
	/**
	 * Little-endian, so the bytes 01 02 03 04 give 0x04030201; any byte may trigger a refill, so a
	 * value can straddle two fills.
	 */
	public final int readInt() throws IOException {
		if (uncompressedLeft < 4)
			throw new IOException("unexpected end of file");
		uncompressedLeft -= 4;
		int b0, b1, b2, b3;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b0 = buffer[bufferPos++] & 0xFF;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b1 = buffer[bufferPos++] & 0xFF;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b2 = buffer[bufferPos++] & 0xFF;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b3 = buffer[bufferPos++] & 0xFF;
		return b0 | b1 << 8 | b2 << 16 | b3 << 24;
	}
	
	/**
	 * Same byte handling as readInt but not counted against uncompressedLeft; used for the header
	 * lengths and the checksum.
	 */
	private final int readRawInt() throws IOException {
		int b0, b1, b2, b3;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b0 = buffer[bufferPos++] & 0xFF;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b1 = buffer[bufferPos++] & 0xFF;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b2 = buffer[bufferPos++] & 0xFF;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b3 = buffer[bufferPos++] & 0xFF;
		return b0 | b1 << 8 | b2 << 16 | b3 << 24;
	}
	
	public final int readUnsignedByte() throws IOException {
		if (uncompressedLeft < 1)
			throw new IOException("unexpected end of file");
		uncompressedLeft--;
		if (bufferPos >= bufferLen)
			fillBuffer();
		return buffer[bufferPos++] & 0xFF;
	}
	
	public final float readFloat() throws IOException {
		int intBits = readInt();
		// Rejects infinities and NaNs (exponent all ones), negative zero and denormals (exponent
		// zero with other bits set), so only zero and normal numbers pass.
		if ((intBits & 0x7F800000) == 0x7F800000 || intBits == 0x80000000
				|| (((intBits & 0x7F800000) == 0) && !(intBits == 0)))
			throw new IOException("bad float: " + Integer.toHexString(intBits));
		return Float.intBitsToFloat(intBits);
	}
	
	public final void readIntAndFloats(int numEntries, int dims, int[] index, float[] values) throws IOException {
		// Each entry is a 4-byte int index followed by dims 4-byte floats, and the total is
		// checked before any byte is read; for example, 3 entries of 2 dims need 3 * (4 + 8) = 36
		// bytes. values is filled at i * dims + j.
		int bytes = numEntries * (4 + 4 * dims);
		if (uncompressedLeft < bytes)
			throw new IOException("unexpected end of file");
		uncompressedLeft -= bytes;
		int b0, b1, b2, b3;
		int intBits;
		for (int i = 0; i < numEntries; i++) {
			if (bufferPos >= bufferLen)
				fillBuffer();
			b0 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b1 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b2 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b3 = buffer[bufferPos++] & 0xFF;
			index[i] = b0 | b1 << 8 | b2 << 16 | b3 << 24;
			for (int j = 0; j < dims; j++) {
				if (bufferPos >= bufferLen)
					fillBuffer();
				b0 = buffer[bufferPos++] & 0xFF;
				if (bufferPos >= bufferLen)
					fillBuffer();
				b1 = buffer[bufferPos++] & 0xFF;
				if (bufferPos >= bufferLen)
					fillBuffer();
				b2 = buffer[bufferPos++] & 0xFF;
				if (bufferPos >= bufferLen)
					fillBuffer();
				b3 = buffer[bufferPos++] & 0xFF;
				intBits = b0 | b1 << 8 | b2 << 16 | b3 << 24;
				if ((intBits & 0x7F800000) == 0x7F800000 || intBits == 0x80000000
						|| (((intBits & 0x7F800000) == 0) && !(intBits == 0)))
					throw new IOException("bad float: " + Integer.toHexString(intBits));
				values[i * dims + j] = Float.intBitsToFloat(intBits);
			}
		}		
	}
	
	public final void readIntAndBytes(int numEntries, int dims, int[] index, float[] values) throws IOException {
		// Each entry is an int index followed by dims unsigned bytes, which are stored as floats
		// from 0 to 255.
		int bytes = numEntries * (4 + 1 * dims);
		if (uncompressedLeft < bytes)
			throw new IOException("unexpected end of file");
		uncompressedLeft -= bytes;
		int b0, b1, b2, b3;
		for (int i = 0; i < numEntries; i++) {
			if (bufferPos >= bufferLen)
				fillBuffer();
			b0 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b1 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b2 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b3 = buffer[bufferPos++] & 0xFF;
			index[i] = b0 | b1 << 8 | b2 << 16 | b3 << 24;
			for (int j = 0; j < dims; j++) {
				if (bufferPos >= bufferLen)
					fillBuffer();
				values[i * dims + j] = buffer[bufferPos++] & 0xFF;
			}
		}		
	}
	
	public final void readIntAndShorts(int numEntries, int dims, int[] index, float[] values) throws IOException {
		// Each value is an unsigned 16-bit little-endian number, so the bytes 0x34 0x12 give 4660.
		int bytes = numEntries * (4 + 2 * dims);
		if (uncompressedLeft < bytes)
			throw new IOException("unexpected end of file");
		uncompressedLeft -= bytes;
		int b0, b1, b2, b3;
		for (int i = 0; i < numEntries; i++) {
			if (bufferPos >= bufferLen)
				fillBuffer();
			b0 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b1 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b2 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b3 = buffer[bufferPos++] & 0xFF;
			index[i] = b0 | b1 << 8 | b2 << 16 | b3 << 24;
			for (int j = 0; j < dims; j++) {
				if (bufferPos >= bufferLen)
					fillBuffer();
				b0 = buffer[bufferPos++] & 0xFF;
				if (bufferPos >= bufferLen)
					fillBuffer();
				b1 = buffer[bufferPos++] & 0xFF;
				values[i * dims + j] = b0 | b1 << 8;
			}
		}
	}
	
	private final void advanceRemaining(int n) {
		streamRemaining += n;
	}
	
	private final void setInputStream(InputStream in) {
		sectionIn = in;
	}	
	
	private void fillBuffer() throws IOException {
		// Reads at most one buffer's worth or streamRemaining bytes, whichever is smaller; a short
		// read is kept as it is.
		int avail = buffer.length;
		if (streamRemaining < avail)
			avail = streamRemaining;
		int input = -1;
		try {
			input = sectionIn.read(buffer, 0, avail);
		} catch (IOException ioe) {
			throw new IOException("cannot read stream");
		}
		// A premature end throws rather than returning partial data.
		if (input == -1)
			throw new IOException("unexpected end of file");
		streamRemaining -= input;
		bufferLen = input;
		bufferPos = 0;
		// raw (uncompressed) data is checksummed as it is buffered
		if (sectionIn == underlying) {
			// Only raw reads are counted against sectionLength here; compressed bytes are counted
			// in endSection from the inflater's total.
			sectionLength -= input;
			for (int i = 0; i < input; i++) {
				int c = buffer[i] & 0xFF;
				checksum[0] += c;
				if (checksum[0] >= 65521)
					checksum[0] -= 65521;
				checksum[1] += checksum[0];
				if (checksum[1] >= 65521)
					checksum[1] -= 65521;
			}
		}
	}
	
	public final int readUnsignedShort() throws IOException {
		if (uncompressedLeft < 2)
			throw new IOException("unexpected end of file");
		uncompressedLeft -= 2;
		int b0, b1;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b0 = buffer[bufferPos++] & 0xFF;
		if (bufferPos >= bufferLen)
			fillBuffer();
		b1 = buffer[bufferPos++] & 0xFF;
		return b0 | b1 << 8;
	}
	
	/**
	 * The byte is returned signed.
	 */
	public final byte readByte() throws IOException {
		if (uncompressedLeft < 1)
			throw new IOException("unexpected end of file");
		uncompressedLeft--;
		if (bufferPos >= bufferLen)
			fillBuffer();
		return (byte)(buffer[bufferPos++] & 0xFF);		
	}
	
	/**
	 * Copies whatever is buffered in chunks and refills only when the buffer is exhausted;
	 * uncompressedLeft is reduced after the whole copy.
	 */
	public final void readBytes(byte[] b, int off, int len) throws IOException {
		if (uncompressedLeft < len)
			throw new IOException("unexpected end of file");
		int copyLen = len;
		while (copyLen > 0) {
			if (bufferPos == bufferLen)
				fillBuffer();
			int buffered = bufferLen - bufferPos;
			if (buffered > copyLen)
				buffered = copyLen;
			System.arraycopy(buffer, bufferPos, b, off + (len - copyLen), buffered);
			copyLen -= buffered;
			bufferPos += buffered;
		}
		uncompressedLeft -= len;
	}
	
	/**
	 * Reads num little-endian 16-bit values as signed shorts; the total is checked against
	 * uncompressedLeft first.
	 */
	public final void readShorts(short[] shorts, int num) throws IOException {
		if (uncompressedLeft < num * 2)
			throw new IOException("unexpected end of file");
		int b0, b1;
		for (int i = 0; i < num; i++) {
			if (bufferPos >= bufferLen)
				fillBuffer();
			b0 = buffer[bufferPos++] & 0xFF;
			if (bufferPos >= bufferLen)
				fillBuffer();
			b1 = buffer[bufferPos++] & 0xFF;
			shorts[i] = (short)(b0 | b1 << 8);
		}
		uncompressedLeft -= num * 2;
	}
		
	/** Creates an InputStream that inflates the compressed data of the
	 *  current section, which starts at the current position of "in". */
	private static InputStream createInflaterStream(InputStream in, int length, int[] checksum) throws IOException {
		return new InflaterStream(new DataInputStream(in), length, checksum);
	}	
	
	/** Returns number of compressed bytes read. */
	private static long finishInflaterStream(InputStream in) throws IOException {
		// The cast means this only works on streams made by createInflaterStream; the byte count
		// is taken before the stream is closed.
		long read = -1;
		read = ((InflaterStream)in).getBytesRead();
		((InflaterStream)in).close();
		return read;
	}	
}
