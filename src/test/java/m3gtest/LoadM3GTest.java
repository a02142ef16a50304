/*
 * Builds M3G files with M3GWriter and checks that Loader reads them back. scene produces a file
 * holding one object of each of the 22 types, with the World as the only root. m3gFileJob writes
 * that file with plain and with deflated sections, then loads it four ways: from a byte array at
 * an offset, a file URI, a classpath name, and a local HTTP server that sends it in two halves.
 * checkScene compares every loaded value with what scene wrote. Other tests follow a reference
 * into a second file and expect IOException for damaged, cut, badly referencing and
 * self-referencing files.
 */
package m3gtest;

import static m3gtest.M3GWriter.node;
import static m3gtest.M3GWriter.obj;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.m3g.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadM3GTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Seed 1 makes the 20000 bytes the same in every run, so checkScene can compare the loaded
	 * user parameter with this array.
	 */
	static final byte[] BIG = new byte[20000];
	static {
		new Random(1).nextBytes(BIG);
	}

	/** One object of each of the 22 types, at indices 2 to 25; the World is the only root. */
	static M3GWriter scene() {
		// a user parameter bigger than the loader's buffers, inflated from many input chunks
		M3GWriter world = new M3GWriter().i(25, 0, 1, 1, BIG.length);
		// The World's Object3D data so far is user ID 25, no tracks, and one user parameter with
		// ID 1 and length 20000, followed here by the bytes themselves; the World's own fields are
		// appended in the last add.
		world.write(BIG, 0, BIG.length);
		// Objects get indices in add order starting at 2: the Image2D is 2, the Texture2D 3, the
		// Appearance 8, the VertexBuffer 11, the Mesh 16, the Light 22, the Camera 23 and the
		// World 25. References inside the data use these numbers, with 0 for none; for example,
		// the Appearance's texture list 0, 3 means no texture in unit 0 and the Texture2D in unit
		// 1.
		return new M3GWriter()
				.add(10, obj(0).b(Image2D.RGB, 0).i(2, 2, 0, 12).b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12))
				.add(17, obj(0).b(0, 0).i(2).b(0x10, 0x20, 0x30, 224, 240, 241, 208, 209))
				.add(6, obj(0).b(1, 0, 1, 0, 64, 51).f(1.5f, 2))
				.add(8, obj(0).b(162, 164, 169, 1, 0, 1))
				.add(13, obj(0).b(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x80, 1, 2, 3, 4, 5, 6).f(10).b(1))
				.add(7, obj(0).b(1, 2, 3, Fog.LINEAR).f(2, 20))
				.add(3, obj(0).b(3).i(4, 7, 5, 6, 2, 0, 3))
				.add(20, obj(0).b(2, 3, 0).s(3, 1, 2, 3, -4, 5, 6, 7, 8, -9))
				.add(20, obj(0).b(1, 3, 1).s(3).b(10, 20, 30, 5, 5, 5, 250, 0, 0))
				.add(21, obj(0).b(1, 2, 3, 4).i(9).f(0.5f, 0, 0, 2).i(0, 10, 0))
				.add(11, obj(0).b(130).i(3).s(0, 2, 1).i(1, 3))
				.add(19, obj(0).b(176, 193, 0).i(100, 0, 1, 3, 2, 0).f(1, 2, 3).i(50).f(4, 5, 6))
				.add(1, obj(0).f(2, 0.5f).i(10, 20).f(3).i(7))
				.add(2, obj(0).i(13, 14, AnimationTrack.TRANSLATION))
				.add(14, new M3GWriter().i(16, 1, 15, 1, 7, 2).b(8, 9, 1).f(1, 2, 3, 1, 1, 1, 90, 0, 0, 1).b(0, 1, 0, 128)
						.i(5).b(0).i(11, 1, 12, 8))
				.add(15, node(17).i(11, 1, 12, 0, 1, 11).f(0.25f))
				.add(9, node(18).i(0))
				.add(9, node(19).i(1, 18))
				.add(16, node(20).i(11, 1, 12, 8, 19, 1, 18, 0, 3, 1))
				.add(18, node(21).i(2, 8).b(1).i(0, 1, 2, 1))
				.add(12, node(22).f(1, 0.5f, 0.25f).b(0xFF, 0x80, 0, Light.OMNI).f(2, 30, 1))
				.add(5, obj(23).b(0, 0, 1, 1, 255).i(-1).b(1, Node.ORIGIN, Node.NONE).i(22, 0).b(Camera.PERSPECTIVE)
						.f(60, 1.5f, 1, 100))
				.add(4, obj(24).b(9, 8, 7, 6).i(2).b(Background.BORDER, Background.REPEAT).i(0, 0, 4, 4).b(1, 0))
				.add(22, world.b(0, 0, 1, 1, 255).i(-1).b(0).i(6, 16, 17, 20, 21, 22, 23, 23, 24));
	}

	File write(String name, byte[] data) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void m3gFileJob() throws IOException {
		// Directory of the compiled test class; writing scene.m3g there makes it reachable as the
		// classpath name /m3gtest/scene.m3g in the third load.
		File res = new File(getClass().getResource("LoadM3GTest.class").getFile()).getParentFile();
		for (boolean compress : new boolean[] { false, true }) {
			byte[] data = M3GWriter.file(compress, scene());
			// Three bytes of leading padding, loaded with offset 3, check that the loader starts
			// at the given offset.
			byte[] shifted = new byte[data.length + 3];
			System.arraycopy(data, 0, shifted, 3, data.length);
			Files.write(new File(res, "scene.m3g").toPath(), data);
			Object3D[][] loads = { Loader.load(shifted, 3), Loader.load(write("s.m3g", data).toURI().toString()),
					Loader.load("/m3gtest/scene.m3g"), null };
			// Splitting at half the length, with a pause between the halves, makes the loader read
			// a stream whose data arrives in separate pieces; the server is stopped in finally
			// even if loading throws.
			HttpServer server = serve(data, data.length / 2);
			try {
				loads[3] = Loader.load("http://127.0.0.1:" + server.getAddress().getPort() + "/scene.m3g");
			} finally {
				server.stop(0);
			}
			for (Object3D[] roots : loads) {
				// Each of the four loads must give only the World as root.
				assertEquals(1, roots.length);
				checkScene((World) roots[0]);
			}
		}
	}

	/** Serves data on this machine over HTTP: the first split bytes, then the rest a moment later. */
	static HttpServer serve(byte[] data, int split) throws IOException {
		// Port 0 lets the system pick a free port, which is read back from getAddress when the URL
		// is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/m3g");
			ex.sendResponseHeaders(200, data.length);
			OutputStream out = ex.getResponseBody();
			out.write(data, 0, split);
			out.flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			out.write(data, split, data.length - split);
			out.close();
		});
		server.start();
		return server;
	}

	static void checkScene(World w) {
		float[] v = new float[4];
		assertEquals(25, w.getUserID());
		// The user parameter table maps ID 1 to the 20000 bytes written in scene.
		assertArrayEquals(BIG, (byte[]) ((Hashtable) w.getUserObject()).get(new Integer(1)));
		assertEquals(6, w.getChildCount());
		Mesh m = (Mesh) w.getChild(0);
		assertEquals(16, m.getUserID());
		assertArrayEquals(new byte[] { 8, 9 }, (byte[]) ((Hashtable) m.getUserObject()).get(new Integer(7)));
		m.getTranslation(v);
		assertArrayEquals(new float[] { 1, 2, 3, 0 }, v, 1e-6f);
		m.getOrientation(v);
		assertArrayEquals(new float[] { 90, 0, 0, 1 }, v, 1e-4f);
		assertFalse(m.isPickingEnabled());
		// The stored alpha byte 128 is scaled by 1/255.
		assertEquals(128 / 255f, m.getAlphaFactor(), 1e-6f);
		assertEquals(5, m.getScope());

		AnimationTrack t = m.getAnimationTrack(0);
		assertEquals(AnimationTrack.TRANSLATION, t.getTargetProperty());
		AnimationController c = t.getController();
		assertEquals(2, c.getSpeed(), 0);
		assertEquals(0.5f, c.getWeight(), 0);
		assertEquals(20, c.getActiveIntervalEnd());
		assertEquals(7, c.getRefWorldTime());
		// At world time 7, the controller's reference world time, the position equals the stored
		// sequence time 3, whatever the speed.
		assertEquals(3, c.getPosition(7), 1e-6f);
		KeyframeSequence k = t.getKeyframeSequence();
		assertEquals(KeyframeSequence.LOOP, k.getRepeatMode());
		assertEquals(100, k.getDuration());
		float[] key = new float[3];
		assertEquals(50, k.getKeyframe(1, key));
		assertArrayEquals(new float[] { 4, 5, 6 }, key, 0);

		Appearance a = m.getAppearance(0);
		assertEquals(3, a.getLayer());
		CompositingMode cm = a.getCompositingMode();
		assertEquals(CompositingMode.ALPHA, cm.getBlending());
		// The stored alpha threshold byte 51 reads back as 51 / 255 = 0.2.
		assertEquals(0.2f, cm.getAlphaThreshold(), 1e-6f);
		assertEquals(1.5f, cm.getDepthOffsetFactor(), 0);
		assertFalse(cm.isDepthWriteEnabled());
		assertTrue(cm.isColorWriteEnabled());
		PolygonMode pm = a.getPolygonMode();
		assertEquals(PolygonMode.CULL_NONE, pm.getCulling());
		assertEquals(PolygonMode.WINDING_CW, pm.getWinding());
		assertTrue(pm.isPerspectiveCorrectionEnabled());
		assertFalse(pm.isLocalCameraLightingEnabled());
		Material mat = a.getMaterial();
		// The file stores diffuse as red 0x44, green 0x55, blue 0x66 and then alpha 0x80, while
		// getColor packs alpha into the top byte.
		assertEquals(0x80445566, mat.getColor(Material.DIFFUSE));
		assertEquals(0x040506, mat.getColor(Material.SPECULAR));
		assertEquals(10, mat.getShininess(), 0);
		Fog fog = a.getFog();
		assertEquals(0x010203, fog.getColor());
		assertEquals(20, fog.getFarDistance(), 0);
		assertNull(a.getTexture(0));
		Texture2D tex = a.getTexture(1);
		assertEquals(0x102030, tex.getBlendColor());
		assertEquals(Texture2D.WRAP_CLAMP, tex.getWrappingS());
		assertEquals(Texture2D.FILTER_LINEAR, tex.getImageFilter());
		Image2D img = tex.getImage();
		assertEquals(Image2D.RGB, img.getFormat());
		assertEquals(2, img.getHeight());

		VertexBuffer vb = m.getVertexBuffer();
		// Default colour bytes 1, 2, 3, 4 are stored red, green, blue, alpha and read back as
		// 0x04010203; the Background's 9, 8, 7, 6 likewise becomes 0x06090807.
		assertEquals(0x04010203, vb.getDefaultColor());
		short[] pos = new short[9];
		vb.getPositions(v).get(0, 3, pos);
		// The file stores the bias 0.5, 0, 0 before the scale 2, while getPositions returns the
		// scale first.
		assertArrayEquals(new float[] { 2, 0.5f, 0, 0 }, v, 0);
		assertArrayEquals(new short[] { 1, 2, 3, -4, 5, 6, 7, 8, -9 }, pos);
		byte[] col = new byte[9];
		vb.getColors().get(0, 3, col);
		// Each vertex's stored colour bytes are added to the previous vertex's values: 10, 20, 30
		// plus 5, 5, 5 gives 15, 25, 35, and adding 250, 0, 0 wraps 15 + 250 = 265 to 9.
		assertArrayEquals(new byte[] { 10, 20, 30, 15, 25, 35, 9, 25, 35 }, col);
		int[] idx = new int[3];
		m.getIndexBuffer(0).getIndices(idx);
		assertArrayEquals(new int[] { 0, 2, 1 }, idx);

		MorphingMesh mm = (MorphingMesh) w.getChild(1);
		assertSame(vb, mm.getMorphTarget(0));
		mm.getWeights(v);
		assertEquals(0.25f, v[0], 0);
		SkinnedMesh sm = (SkinnedMesh) w.getChild(2);
		Group bone = (Group) sm.getSkeleton().getChild(0);
		assertEquals(18, bone.getUserID());
		// The single bone entry in the SkinnedMesh data covers three vertices.
		assertEquals(3, sm.getBoneVertices(bone, null, null));
		Sprite3D s = (Sprite3D) w.getChild(3);
		assertSame(img, s.getImage());
		assertSame(a, s.getAppearance());
		assertEquals(1, s.getCropY());
		Light l = (Light) w.getChild(4);
		assertEquals(Light.OMNI, l.getMode());
		assertEquals(0xFF8000, l.getColor());
		assertEquals(0.25f, l.getQuadraticAttenuation(), 0);
		assertEquals(30, l.getSpotAngle(), 0);
		Camera cam = w.getActiveCamera();
		assertSame(cam, w.getChild(5));
		assertEquals(Camera.PERSPECTIVE, cam.getProjection(v));
		assertArrayEquals(new float[] { 60, 1.5f, 1, 100 }, v, 0);
		// The Camera's Z alignment uses target ORIGIN and reference index 22, the Light.
		assertEquals(Node.ORIGIN, cam.getAlignmentTarget(Node.Z_AXIS));
		assertSame(l, cam.getAlignmentReference(Node.Z_AXIS));
		Background bg = w.getBackground();
		assertEquals(0x06090807, bg.getColor());
		assertEquals(Background.REPEAT, bg.getImageModeY());
		assertEquals(4, bg.getCropWidth());
		assertFalse(bg.isColorClearEnabled());
	}

	@Test
	public void externalReferenceIsRelative() throws IOException {
		// b.m3g holds one Material with emissive bytes 3, 3, 3, which the Appearance in a.m3g
		// reaches through the external reference.
		write("b.m3g", M3GWriter.file(false, new M3GWriter().add(13, obj(5).b(1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4).f(1).b(0))));
		// The reference "b.m3g" takes index 2, so the Appearance's material index 2 points into
		// b.m3g; loading by URI finds b.m3g next to a.m3g.
		File a = write("a.m3g", M3GWriter.file(true, new M3GWriter().add(3, obj(6).b(0).i(0, 0, 0, 2, 0)), "b.m3g"));
		Object3D[] roots = Loader.load(a.toURI().toString());
		assertEquals(1, roots.length);
		assertEquals(0x030303, ((Appearance) roots[0]).getMaterial().getColor(Material.EMISSIVE));
	}

	@Test
	public void badFilesFail() throws IOException {
		for (boolean compress : new boolean[] { false, true }) {
			byte[] good = M3GWriter.file(compress, scene());
			// Four files that must fail: a changed signature byte; a flipped last byte, which lies
			// in the final section's Adler-32 sum; a file missing its last 10 bytes; and an
			// Appearance whose material index 3 names the Material stored after it.
			byte[][] bad = { good.clone(), good.clone(), Arrays.copyOf(good, good.length - 10),
					M3GWriter.file(compress, new M3GWriter().add(3, obj(0).b(0).i(0, 0, 0, 3, 0)).add(13, obj(0)
							.b(1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4).f(1).b(0))) };
			bad[0][1] = 'X';
			bad[1][good.length - 1] ^= 1;
			for (int i = 0; i < bad.length; i++) {
				try {
					Loader.load(bad[i], 0);
					fail("bad file " + i);
				} catch (IOException expected) {
				}
			}
		}
		// A file whose only external reference names the file itself must fail with IOException.
		File self = write("self.m3g", M3GWriter.file(false, new M3GWriter().add(9, node(0).i(0)), "self.m3g"));
		try {
			Loader.load(self.toURI().toString());
			fail("self reference");
		} catch (IOException expected) {
		}
	}
}
