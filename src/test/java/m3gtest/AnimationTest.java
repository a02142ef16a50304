/*
 * Tests keyframe sequences, animation tracks and controllers by animating groups and other scene
 * objects, then reading back the properties the tracks drove. Helpers build a sequence from flat
 * value arrays, attach it to a target through a track and a controller, and read back translation
 * or a signed rotation angle. Each test traces exact values through the interpolation modes,
 * repeat modes, valid ranges, controller timing and weights. Other tests cover the
 * time-to-next-change that animate returns and the argument and state errors.
 */
package m3gtest;

import static org.junit.Assert.*;

import java.util.function.Supplier;
import javax.microedition.m3g.*;
import org.junit.Test;

public class AnimationTest {

	static final int T = AnimationTrack.TRANSLATION;

	/** a sequence of nc components: keyframe times, then nc values for each */
	static KeyframeSequence seq(int interpolation, int nc, int[] times, float... values) {
		KeyframeSequence s = new KeyframeSequence(times.length, nc, interpolation);
		for (int i = 0; i < times.length; i++) {
			float[] v = new float[nc];
			System.arraycopy(values, i * nc, v, 0, nc);
			s.setKeyframe(i, times[i], v);
		}
		// The duration is the last keyframe time, or 1000 when that time is 0. For example, a
		// single keyframe at 0 gives a sequence of length 1000.
		s.setDuration(times[times.length - 1] > 0 ? times[times.length - 1] : 1000);
		return s;
	}

	/**
	 * Returns the controller, so callers can change its timing or weight after the track is
	 * attached.
	 */
	static AnimationController track(Object3D target, int property, KeyframeSequence s, AnimationController c) {
		AnimationTrack t = new AnimationTrack(s, property);
		t.setController(c);
		target.addAnimationTrack(t);
		return c;
	}

	static AnimationController track(Object3D target, int property, KeyframeSequence s) {
		return track(target, property, s, new AnimationController());
	}

	/**
	 * Two keyframes moving X from 0 at time 0 to 10 at time 1000.
	 */
	static KeyframeSequence ramp(int interpolation) {
		return seq(interpolation, 3, new int[] {0, 1000}, 0, 0, 0, 10, 0, 0);
	}

	/**
	 * Lets errors that only appear when animating surface inside the refusal cases.
	 */
	static void animateWith(int property, KeyframeSequence s) {
		Group g = new Group();
		track(g, property, s);
		g.animate(0);
	}

	static float x(Group g) {
		float[] t = new float[3];
		g.getTranslation(t);
		return t[0];
	}

	static float angleAt(KeyframeSequence s, int time) {
		Group g = new Group();
		track(g, AnimationTrack.ORIENTATION, s);
		g.animate(time);
		float[] a = new float[4];
		g.getOrientation(a);
		// The axis's Z component sets the sign, so every angle is measured about +Z. A rotation of
		// 30 about -Z reads as -30.
		return a[3] < 0 ? -a[0] : a[0];
	}

	static float[] zRot(float... degrees) {
		float[] q = new float[degrees.length * 4];
		for (int i = 0; i < degrees.length; i++) {
			// Writes each angle as an x, y, z, w quaternion about Z: z = sin(θ/2), w = cos(θ/2).
			// For example, 90 gives (0, 0, 0.7071, 0.7071).
			q[i * 4 + 2] = (float) Math.sin(Math.toRadians(degrees[i]) / 2);
			q[i * 4 + 3] = (float) Math.cos(Math.toRadians(degrees[i]) / 2);
		}
		return q;
	}

	@Test
	public void keyframeSequenceJob() {
		KeyframeSequence s = new KeyframeSequence(3, 2, KeyframeSequence.LINEAR);
		assertEquals(KeyframeSequence.CONSTANT, s.getRepeatMode());
		// By default the valid range ends at keyframe count minus 1, so 3 keyframes give 2.
		assertEquals(2, s.getValidRangeLast());
		s.setKeyframe(1, 40, new float[] {1.5f, -2});
		// A first index greater than the last is accepted and read back unchanged.
		s.setValidRange(2, 1);
		s.setDuration(80);
		s.setRepeatMode(KeyframeSequence.LOOP);
		float[] v = new float[2];
		assertEquals(40, s.getKeyframe(1, v));
		assertArrayEquals(new float[] {1.5f, -2}, v, 0);
		// With a null array, getKeyframe still returns the keyframe time.
		assertEquals(40, s.getKeyframe(1, null));
		assertEquals(2, s.getValidRangeFirst());
		assertEquals(1, s.getValidRangeLast());
		assertEquals(80, s.getDuration());
		assertEquals(KeyframeSequence.LOOP, s.getRepeatMode());
		assertEquals(3, s.getKeyframeCount());
		assertEquals(2, s.getComponentCount());
	}

	@Test
	public void keyframeSequenceRefusesBadValues() {
		KeyframeSequence s = new KeyframeSequence(2, 2, KeyframeSequence.STEP);
		// Cases run in order against the exception classes listed below; any case that does not
		// throw fails with its index.
		Runnable[] bad = {
			() -> s.setKeyframe(2, 0, new float[2]),
			() -> s.setKeyframe(0, 0, new float[1]),
			() -> s.setKeyframe(0, -1, new float[2]),
			() -> s.setKeyframe(0, 0, null),
			() -> s.getKeyframe(-1, null),
			() -> s.setValidRange(0, 2),
			() -> s.setDuration(0),
			() -> s.setRepeatMode(KeyframeSequence.LINEAR),
			() -> new KeyframeSequence(1, 3, KeyframeSequence.SLERP),
			() -> new KeyframeSequence(0, 1, KeyframeSequence.STEP),
			() -> new KeyframeSequence(1, 1, 181),
		};
		Class<?>[] thrown = {IndexOutOfBoundsException.class, IllegalArgumentException.class,
			IllegalArgumentException.class, NullPointerException.class, IndexOutOfBoundsException.class,
			IndexOutOfBoundsException.class, IllegalArgumentException.class, IllegalArgumentException.class,
			IllegalArgumentException.class, IllegalArgumentException.class, IllegalArgumentException.class};
		// Each case must throw exactly the listed class, not a subclass.
		for (int i = 0; i < bad.length; i++) {
			try {
				bad[i].run();
				fail("case " + i);
			} catch (RuntimeException e) {
				assertEquals("case " + i, thrown[i], e.getClass());
			}
		}
	}

	@Test
	public void animationJob() {
		Group g = new Group();
		track(g, T, ramp(KeyframeSequence.LINEAR));
		// 500 is halfway from 0 to 10 along the linear ramp, giving x = 5.
		g.animate(500);
		float[] t = new float[3];
		g.getTranslation(t);
		assertArrayEquals(new float[] {5, 0, 0}, t, 1e-5f);
	}

	@Test
	public void interpolationModesSample() {
		Group g = new Group();
		track(g, T, ramp(KeyframeSequence.STEP));
		// STEP holds keyframe 0's value until time reaches keyframe 1 exactly.
		g.animate(999);
		assertEquals(0, x(g), 0);
		g.animate(1000);
		assertEquals(10, x(g), 0);

		// Halfway between rotations of 0 and 90 about Z, SLERP gives 45.
		assertEquals(45, angleAt(seq(KeyframeSequence.SLERP, 4, new int[] {0, 1000}, zRot(0, 90)), 500), 1e-3f);
		// Catmull-Rom through 0, 0, 10, 0: 5.625 halfway along the middle segment (linear: 5)
		g = new Group();
		track(g, T, seq(KeyframeSequence.SPLINE, 3, new int[] {0, 1000, 2000, 3000},
			0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0));
		g.animate(1500);
		// With equally spaced keys p0..p3 = 0, 0, 10, 0 and s = 0.5, the formula 0.5·(2p1 +
		// (p2−p0)s + (2p0−5p1+4p2−p3)s² + (−p0+3p1−3p2+p3)s³) gives 0.5·(0 + 5 + 10 − 3.75) =
		// 5.625.
		assertEquals(5.625f, x(g), 1e-4f);
		// SQUAD about one axis follows the same spline on the angle: 0, 0, 90, 180 gives 39.375
		assertEquals(39.375f, angleAt(seq(KeyframeSequence.SQUAD, 4, new int[] {0, 1000, 2000, 3000},
			zRot(0, 0, 90, 180)), 1500), 1e-2f);
	}

	@Test
	public void repeatModesAndValidRange() {
		KeyframeSequence s = ramp(KeyframeSequence.LINEAR);
		s.setDuration(2000);
		Group g = new Group();
		track(g, T, s);
		// The duration is 2000 and the keyframes sit at 0 and 1000. CONSTANT holds 10 after the
		// last keyframe and 0 before the first. LOOP maps 2500 and −500 to sequence time 500,
		// giving x = 5. At 1500 LOOP is halfway through the wrap segment from 10 back to 0, also
		// 5.
		int[] times = {2500, 1500, -500};
		float[] constant = {10, 10, 0}, loop = {5, 5, 5};
		for (int i = 0; i < times.length; i++) {
			s.setRepeatMode(KeyframeSequence.CONSTANT);
			g.animate(times[i]);
			assertEquals(constant[i], x(g), 1e-4f);
			s.setRepeatMode(KeyframeSequence.LOOP);
			g.animate(times[i]);
			assertEquals(loop[i], x(g), 1e-4f);
		}

		s = seq(KeyframeSequence.LINEAR, 3, new int[] {0, 1000, 2000}, 0, 0, 0, 10, 0, 0, 30, 0, 0);
		// Only the keyframes at 1000 (x=10) and 2000 (x=30) count. Time 500 holds 10, and 1500 is
		// halfway, giving 20.
		s.setValidRange(1, 2);
		g = new Group();
		track(g, T, s);
		g.animate(500);
		assertEquals(10, x(g), 1e-4f);
		g.animate(1500);
		assertEquals(20, x(g), 1e-4f);
	}

	@Test
	public void controllerTimingAndWeight() {
		Group g = new Group();
		AnimationController c = track(g, T, ramp(KeyframeSequence.LINEAR));
		c.setActiveInterval(1000, 2000);
		g.setTranslation(-1, 0, 0);
		g.animate(500);
		// Outside the active interval the track leaves the translation alone. The end time 2000 is
		// expected to be inactive as well.
		assertEquals(-1, x(g), 0);
		g.animate(2000);
		assertEquals(-1, x(g), 0);
		g.animate(1000);
		// Sequence time equals world time 1000 here, the last keyframe, so x = 10.
		assertEquals(10, x(g), 0);

		// An interval of (0, 0) is expected to leave the controller always active, since the next
		// animate takes effect.
		c.setActiveInterval(0, 0);
		c.setSpeed(2, 0);
		g.animate(250);
		// Speed 2 from world time 0 turns world time 250 into sequence time 500, giving x = 5.
		assertEquals(5, x(g), 1e-4f);
		c.setPosition(500, 100);
		// Position 500 at world time 100 with speed 2: at 300, 500 + 2·200 = 900.
		assertEquals(900, c.getPosition(300), 1e-3f);
		assertEquals(100, c.getRefWorldTime());
		c.setSpeed(-1, 300);
		// Changing the speed at world time 300 keeps the position at 900 there and moves the
		// reference time to 300.
		assertEquals(900, c.getPosition(300), 1e-3f);
		assertEquals(300, c.getRefWorldTime());
		assertEquals(-1, c.getSpeed(), 0);
		g.animate(600);
		// Speed −1 from 900 at world time 300: at 600, 900 − 300 = 600, giving x = 6.
		assertEquals(6, x(g), 1e-4f);

		c.setWeight(0);
		g.setTranslation(-1, 0, 0);
		g.animate(600);
		assertEquals(-1, x(g), 0);

		g = new Group();
		track(g, T, seq(KeyframeSequence.STEP, 3, new int[] {0}, 10, 0, 0)).setWeight(0.25f);
		track(g, T, seq(KeyframeSequence.STEP, 3, new int[] {0}, 0, 10, 0)).setWeight(0.75f);
		g.animate(0);
		float[] t = new float[3];
		g.getTranslation(t);
		// The blended translation is the weighted sum 0.25·(10,0,0) + 0.75·(0,10,0) = (2.5, 7.5,
		// 0).
		assertArrayEquals(new float[] {2.5f, 7.5f, 0}, t, 1e-5f);
	}

	@Test
	public void worldAnimatesEveryProperty() {
		World w = new World();
		Camera cam = new Camera();
		cam.setPerspective(60, 1.5f, 0.5f, 100);
		w.setActiveCamera(cam);
		w.addChild(cam);
		Background bg = new Background();
		w.setBackground(bg);
		Group g = new Group(), h = new Group();
		w.addChild(g);
		g.addChild(h);
		Light light = new Light();
		g.addChild(light);
		Appearance ap = new Appearance();
		Material mat = new Material();
		Fog fog = new Fog();
		Image2D img = new Image2D(Image2D.RGB, 4, 4);
		Texture2D tex = new Texture2D(img);
		ap.setMaterial(mat);
		ap.setFog(fog);
		ap.setTexture(0, tex);
		VertexArray pos = new VertexArray(3, 3, 2);
		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(pos, 1, null);
		IndexBuffer ib = new TriangleStripArray(0, new int[] {3});
		h.addChild(new Mesh(vb, ib, ap));
		VertexBuffer vb2 = new VertexBuffer();
		vb2.setPositions(pos, 1, null);
		MorphingMesh morph = new MorphingMesh(vb2, new VertexBuffer[] {vb2, vb2}, ib, null);
		h.addChild(morph);
		Sprite3D sprite = new Sprite3D(false, img, new Appearance());
		h.addChild(sprite);

		// Each row holds the target, the property, the keyframe values, a getter for the result
		// (null where unchecked) and the expected value. Colours come back packed as ARGB integers
		// with the target's earlier alpha kept. The material's diffuse default alpha gives
		// 0xFF0000FF, while the background and vertex buffer get their alpha from their own rows.
		// The ALPHA row for vb comes after its COLOR row, so 0.5 gives the 0x80 alpha over red.
		// The camera rows combine into field of view 90, the aspect 1.5 kept from setPerspective,
		// near 1 and far 50. One scale value applies to all three axes. Visibility is expected on
		// at 0.5 and off at 0.4, and pickability off at 0.4.
		Object[][] rows = {
			{g, AnimationTrack.ALPHA, new float[] {0.5f}, (Supplier<Object>) g::getAlphaFactor, 0.5f},
			{mat, AnimationTrack.AMBIENT_COLOR, new float[] {1, 0, 0}, (Supplier<Object>) () -> mat.getColor(Material.AMBIENT), 0xFF0000},
			{bg, AnimationTrack.COLOR, new float[] {0, 1, 0}, (Supplier<Object>) bg::getColor, 0x0000FF00},
			{fog, AnimationTrack.COLOR, new float[] {0, 0, 1}, (Supplier<Object>) fog::getColor, 0x0000FF},
			{light, AnimationTrack.COLOR, new float[] {1, 1, 0}, (Supplier<Object>) light::getColor, 0xFFFF00},
			{tex, AnimationTrack.COLOR, new float[] {1, 0, 1}, (Supplier<Object>) tex::getBlendColor, 0xFF00FF},
			{vb, AnimationTrack.COLOR, new float[] {1, 0, 0}, null, null},
			{vb, AnimationTrack.ALPHA, new float[] {0.5f}, (Supplier<Object>) vb::getDefaultColor, 0x80FF0000},
			{sprite, AnimationTrack.CROP, new float[] {1, 2, 3, 4}, (Supplier<Object>) () ->
				"" + sprite.getCropX() + sprite.getCropY() + sprite.getCropWidth() + sprite.getCropHeight(), "1234"},
			{bg, AnimationTrack.CROP, new float[] {5, 6}, (Supplier<Object>) () -> "" + bg.getCropX() + bg.getCropY(), "56"},
			{fog, AnimationTrack.DENSITY, new float[] {0.25f}, (Supplier<Object>) fog::getDensity, 0.25f},
			{mat, AnimationTrack.DIFFUSE_COLOR, new float[] {0, 0, 1}, (Supplier<Object>) () -> mat.getColor(Material.DIFFUSE), 0xFF0000FF},
			{mat, AnimationTrack.EMISSIVE_COLOR, new float[] {1, 1, 1}, (Supplier<Object>) () -> mat.getColor(Material.EMISSIVE), 0xFFFFFF},
			{fog, AnimationTrack.FAR_DISTANCE, new float[] {20}, (Supplier<Object>) fog::getFarDistance, 20f},
			{cam, AnimationTrack.FIELD_OF_VIEW, new float[] {90}, null, null},
			{cam, AnimationTrack.NEAR_DISTANCE, new float[] {1}, null, null},
			{cam, AnimationTrack.FAR_DISTANCE, new float[] {50}, (Supplier<Object>) () -> {
				float[] p = new float[4];
				cam.getProjection(p);
				return "" + p[0] + p[1] + p[2] + p[3];
			}, "90.01.51.050.0"},
			{light, AnimationTrack.INTENSITY, new float[] {3}, (Supplier<Object>) light::getIntensity, 3f},
			{morph, AnimationTrack.MORPH_WEIGHTS, new float[] {0.25f, 0.75f}, (Supplier<Object>) () -> {
				float[] p = new float[2];
				morph.getWeights(p);
				return "" + p[0] + p[1];
			}, "0.250.75"},
			{fog, AnimationTrack.NEAR_DISTANCE, new float[] {2}, (Supplier<Object>) fog::getNearDistance, 2f},
			{h, AnimationTrack.ORIENTATION, zRot(90), (Supplier<Object>) () -> {
				float[] p = new float[4];
				h.getOrientation(p);
				return Math.round(p[0]) + "," + Math.round(p[3]);
			}, "90,1"},
			{h, AnimationTrack.PICKABILITY, new float[] {0.4f}, (Supplier<Object>) h::isPickingEnabled, false},
			{h, AnimationTrack.SCALE, new float[] {2}, (Supplier<Object>) () -> {
				float[] p = new float[3];
				h.getScale(p);
				return "" + p[0] + p[1] + p[2];
			}, "2.02.02.0"},
			{mat, AnimationTrack.SHININESS, new float[] {64}, (Supplier<Object>) mat::getShininess, 64f},
			{mat, AnimationTrack.SPECULAR_COLOR, new float[] {0.5f, 0.5f, 0.5f}, (Supplier<Object>) () -> mat.getColor(Material.SPECULAR), 0x808080},
			{light, AnimationTrack.SPOT_ANGLE, new float[] {30}, (Supplier<Object>) light::getSpotAngle, 30f},
			{light, AnimationTrack.SPOT_EXPONENT, new float[] {10}, (Supplier<Object>) light::getSpotExponent, 10f},
			{sprite, T, new float[] {1, 2, 3}, (Supplier<Object>) () -> {
				float[] p = new float[3];
				sprite.getTranslation(p);
				return "" + p[0] + p[1] + p[2];
			}, "1.02.03.0"},
			{sprite, AnimationTrack.VISIBILITY, new float[] {0.5f}, (Supplier<Object>) sprite::isRenderingEnabled, true},
			{light, AnimationTrack.VISIBILITY, new float[] {0.4f}, (Supplier<Object>) light::isRenderingEnabled, false},
		};
		// All rows share one controller, and each sequence is a single STEP keyframe at time 0.
		AnimationController c = new AnimationController();
		for (Object[] r : rows) {
			float[] v = (float[]) r[2];
			track((Object3D) r[0], (Integer) r[1], seq(KeyframeSequence.STEP, v.length, new int[] {0}, v), c);
		}
		// Every sequence is a single constant keyframe, so animate reports that nothing will
		// change again.
		assertEquals(Integer.MAX_VALUE, w.animate(0));
		for (Object[] r : rows)
			if (r[3] != null)
				assertEquals("property " + r[1], r[4], ((Supplier<?>) r[3]).get());
	}

	@Test
	public void animateReturnsTimeUntilChange() {
		Group g = new Group();
		// A group with no tracks has nothing to change.
		assertEquals(Integer.MAX_VALUE, g.animate(0));
		AnimationController c = track(g, T, ramp(KeyframeSequence.STEP));
		// The STEP ramp next changes at the keyframe at 1000, which is 800 after world time 200.
		assertEquals(800, g.animate(200));
		c.setSpeed(0.5f, 0);
		// At speed 0.5, sequence time 1000 falls at world time 2000, which is 1800 after 200.
		assertEquals(1800, g.animate(200));
		c.setActiveInterval(1000, 3000);
		// The controller is inactive until 1000, so the next change is 600 away.
		assertEquals(600, g.animate(400));
		assertEquals(1000, g.animate(2000));
		// At 2000 the sequence is at its last keyframe, so the next change is the interval end at
		// 3000. At 3000 the controller is inactive and nothing remains.
		assertEquals(Integer.MAX_VALUE, g.animate(3000));
		track(g, AnimationTrack.SCALE, seq(KeyframeSequence.LINEAR, 1, new int[] {0, 1000}, 1, 2));
		// A LINEAR track changes at every moment, so the next change is 0 away.
		assertEquals(0, g.animate(500));
	}

	@Test
	public void badTracksAndSequencesThrow() {
		KeyframeSequence one = seq(KeyframeSequence.STEP, 1, new int[] {0}, 1);
		Material m = new Material();
		Group g = new Group();
		AnimationTrack scale1 = new AnimationTrack(one, AnimationTrack.SCALE);
		g.addAnimationTrack(scale1);
		KeyframeSequence noDuration = new KeyframeSequence(1, 3, KeyframeSequence.LINEAR);
		KeyframeSequence decreasing = seq(KeyframeSequence.LINEAR, 1, new int[] {0, 1000}, 0, 1);
		// Keyframe 1 moves to 500 and keyframe 0 to 600, so the times decrease.
		decreasing.setKeyframe(1, 500, new float[] {1});
		decreasing.setKeyframe(0, 600, new float[] {0});
		KeyframeSequence tooLong = ramp(KeyframeSequence.LINEAR);
		// The duration now ends before the last keyframe at 1000.
		tooLong.setDuration(999);
		// Cases 0 to 8 fail when the track is built or added. The last three only fail when
		// animate runs: keyframes never set, decreasing times, and a duration shorter than the
		// last keyframe. Case 7 adds the same track a second time. Case 8 adds a three-component
		// SCALE track to a group that already has a one-component one.
		Runnable[] bad = {
			() -> new AnimationTrack(one, 255),
			() -> new AnimationTrack(one, 277),
			() -> new AnimationTrack(one, AnimationTrack.TRANSLATION),
			() -> new AnimationTrack(ramp(KeyframeSequence.LINEAR), AnimationTrack.ORIENTATION),
			() -> new AnimationTrack(null, AnimationTrack.ALPHA),
			() -> g.addAnimationTrack(null),
			() -> m.addAnimationTrack(new AnimationTrack(ramp(KeyframeSequence.LINEAR), T)),
			() -> g.addAnimationTrack(scale1),
			() -> g.addAnimationTrack(new AnimationTrack(ramp(KeyframeSequence.LINEAR), AnimationTrack.SCALE)),
			() -> animateWith(T, noDuration),
			() -> animateWith(AnimationTrack.ALPHA, decreasing),
			() -> animateWith(T, tooLong),
		};
		Class<?>[] thrown = {IllegalArgumentException.class, IllegalArgumentException.class,
			IllegalArgumentException.class, IllegalArgumentException.class, NullPointerException.class,
			NullPointerException.class, IllegalArgumentException.class, IllegalArgumentException.class,
			IllegalArgumentException.class, IllegalStateException.class, IllegalStateException.class,
			IllegalStateException.class};
		for (int i = 0; i < bad.length; i++) {
			try {
				bad[i].run();
				fail("case " + i);
			} catch (RuntimeException e) {
				assertEquals("case " + i, thrown[i], e.getClass());
			}
		}
	}
}
