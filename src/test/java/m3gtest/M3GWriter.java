package m3gtest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

/** Writes M3G files: little-endian values, objects, and sections ending in their Adler-32 sum. */
final class M3GWriter extends ByteArrayOutputStream {
	/**
	 * file() writes these bytes first, and their length counts toward the total in the header.
	 */
	static final byte[] SIGNATURE = { (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, '\r', '\n', 0x1A, '\n' };

	M3GWriter b(int... v) {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits. s and i rely on that to emit
		// one byte per shift.
		for (int x : v) write(x);
		return this;
	}

	M3GWriter s(int... v) {
		for (int x : v) b(x, x >> 8);
		return this;
	}

	M3GWriter i(int... v) {
		// Values are little-endian: 0x12345678 is written as 78 56 34 12.
		for (int x : v) b(x, x >> 8, x >> 16, x >> 24);
		return this;
	}

	M3GWriter f(float... v) {
		for (float x : v) i(Float.floatToIntBits(x));
		return this;
	}

	M3GWriter str(String t) {
		byte[] u = t.getBytes(StandardCharsets.UTF_8);
		write(u, 0, u.length);
		return b(0);
	}

	/** Appends an object: type, length, data. */
	M3GWriter add(int type, M3GWriter data) {
		b(type).i(data.size());
		// Only the first count bytes of buf hold data.
		write(data.buf, 0, data.count);
		return this;
	}

	/** Object3D data: user ID, animation track indices, no user parameters. */
	static M3GWriter obj(int userID, int... tracks) {
		// The final 0 is the user parameter count.
		return new M3GWriter().i(userID, tracks.length).i(tracks).i(0);
	}

	/** Node data: no transforms, rendering and picking on, alpha 1, scope -1, no alignment. */
	static M3GWriter node(int userID) {
		return obj(userID).b(0, 0, 1, 1, 255).i(-1).b(0);
	}

	static byte[] section(boolean compress, M3GWriter data) {
		byte[] body = data.toByteArray();
		if (compress) {
			Deflater d = new Deflater();
			d.setInput(body);
			d.finish();
			byte[] out = new byte[body.length + 64];
			body = Arrays.copyOf(out, d.deflate(out));
		}
		// Section length is the body plus 13 bytes: the flag byte, two 4-byte lengths and the
		// 4-byte sum. The second length is the uncompressed size.
		M3GWriter w = new M3GWriter().b(compress ? 1 : 0).i(body.length + 13, data.size());
		w.write(body, 0, body.length);
		Adler32 sum = new Adler32();
		// The sum covers every byte written so far: the flag, both lengths and the body.
		sum.update(w.buf, 0, w.count);
		return w.i((int) sum.getValue()).toByteArray();
	}

	/** A file of one object section, preceded by an external reference section if any are given. */
	static byte[] file(boolean compress, M3GWriter objects, String... xrefs) {
		M3GWriter rest = new M3GWriter();
		if (xrefs.length > 0) {
			M3GWriter refs = new M3GWriter();
			for (String x : xrefs) refs.add(255, new M3GWriter().str(x));
			byte[] s = section(false, refs);
			rest.write(s, 0, s.length);
		}
		byte[] s = section(compress, objects);
		rest.write(s, 0, s.length);
		// Values have fixed widths, so a header built with total 0 has the final size. That lets
		// the total be computed before the real header is written.
		int headerSize = section(false, header(0, xrefs.length)).length;
		int total = SIGNATURE.length + headerSize + rest.size();
		M3GWriter f = new M3GWriter();
		f.write(SIGNATURE, 0, SIGNATURE.length);
		s = section(false, header(total, xrefs.length));
		f.write(s, 0, s.length);
		f.write(rest.buf, 0, rest.count);
		return f.toByteArray();
	}

	private static M3GWriter header(int total, int xrefs) {
		// The third byte is 1 only when external references follow.
		return new M3GWriter().add(0, new M3GWriter().b(1, 0, xrefs > 0 ? 1 : 0).i(total, total).str("m3gtest"));
	}
}
