/*
 * Checks behaviour shared by the Object3D classes: user IDs and user objects, find through a scene
 * graph, getReferences for each class, and duplicate. In the duplicate table, copies point to the
 * same referenced objects as their originals. A Group copy instead copies its whole subtree and
 * moves alignments that point inside it onto the copies. A SkinnedMesh copy gets its own skeleton
 * with the same bone transforms.
 */
package m3gtest;

import static org.junit.Assert.*;

import java.util.*;
import java.util.function.*;
import javax.microedition.m3g.*;
import org.junit.Test;

public class Object3DTest {

	private static VertexBuffer vb() {
		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(new VertexArray(3, 3, 2), 1, null);
		return vb;
	}

	private static TriangleStripArray strip() {
		return new TriangleStripArray(0, new int[] {3});
	}

	private static AnimationTrack track() {
		// One keyframe of one component with linear interpolation, animating alpha.
		return new AnimationTrack(new KeyframeSequence(1, 1, KeyframeSequence.LINEAR), AnimationTrack.ALPHA);
	}

	@Test
	public void object3DJob() {
		Material mat = new Material();
		Appearance ap = new Appearance();
		ap.setMaterial(mat);
		Group g = new Group();
		g.addChild(new Mesh(vb(), strip(), ap));
		World w = new World();
		w.addChild(g);
		Background bg = new Background();
		w.setBackground(bg);
		w.setUserID(1);
		mat.setUserID(7);
		bg.setUserID(9);
		Object user = new Object();
		mat.setUserObject(user);
		assertEquals(7, mat.getUserID());
		assertSame(user, mat.getUserObject());
		// find reaches the Material through World, Group, Mesh and Appearance, reaches the
		// Background through the World, and returns the World for its own ID; an unused ID gives
		// null.
		assertSame(mat, w.find(7));
		assertSame(bg, w.find(9));
		assertSame(w, w.find(1));
		assertNull(w.find(8));
	}

	private static void assertRefs(Object3D o, Object3D... expected) {
		// getReferences with null only counts; with an array it also fills it. Order is not
		// checked, so both lists are compared as sets.
		assertEquals(expected.length, o.getReferences(null));
		Object3D[] refs = new Object3D[expected.length];
		assertEquals(expected.length, o.getReferences(refs));
		assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(Arrays.asList(refs)));
	}

	@Test
	public void getReferencesListsWhatEachClassHolds() {
		VertexBuffer vb = new VertexBuffer(), target = vb();
		VertexArray pos = new VertexArray(3, 3, 2), nor = new VertexArray(3, 3, 1), tex = new VertexArray(3, 2, 1);
		vb.setPositions(pos, 1, null);
		vb.setNormals(nor);
		vb.setTexCoords(1, tex, 1, null);
		TriangleStripArray ib = strip();
		Appearance ap = new Appearance();
		Material mat = new Material();
		PolygonMode pm = new PolygonMode();
		Image2D img = new Image2D(Image2D.RGB, 4, 4);
		Texture2D tx = new Texture2D(img);
		ap.setMaterial(mat);
		ap.setPolygonMode(pm);
		ap.setTexture(0, tx);
		Mesh mesh = new Mesh(vb, ib, ap);
		AnimationTrack tr = track();
		mesh.addAnimationTrack(tr);
		AnimationController ac = new AnimationController();
		tr.setController(ac);
		Group skel = new Group(), g = new Group();
		g.addChild(mesh);
		Camera cam = new Camera();
		Background bg = new Background();
		bg.setImage(img);
		World w = new World();
		w.addChild(g);
		w.setActiveCamera(cam);
		w.setBackground(bg);
		// A VertexBuffer lists only the arrays that were set; the new Material at the end lists
		// none.
		assertRefs(vb, pos, nor, tex);
		assertRefs(ap, mat, pm, tx);
		assertRefs(tx, img);
		assertRefs(bg, img);
		// A Mesh also lists its animation track, so it holds four references, and the array of
		// three at the end is refused as too small.
		assertRefs(mesh, tr, vb, ib, ap);
		assertRefs(tr, tr.getKeyframeSequence(), ac);
		assertRefs(g, mesh);
		// The World lists its child, its active camera and its background.
		assertRefs(w, g, cam, bg);
		assertRefs(new SkinnedMesh(vb, ib, null, skel), vb, ib, skel);
		assertRefs(new MorphingMesh(vb, new VertexBuffer[] {target}, ib, null), vb, ib, target);
		assertRefs(new Sprite3D(false, img, ap), img, ap);
		assertRefs(new Material());
		assertThrows(IllegalArgumentException.class, () -> mesh.getReferences(new Object3D[3]));
	}

	/** An object, a description of its state, and a change to make on its copy. */
	private static Object[] row(Object3D o, Function<Object3D, String> state, Consumer<Object3D> change) {
		// Packs the three items into an Object[] for the untyped table below; the casts in the
		// loop unpack them.
		return new Object[] {o, state, change};
	}

	@Test
	@SuppressWarnings("unchecked")
	public void duplicateGivesEqualSeparateObjects() {
		Camera cam = new Camera();
		cam.setPerspective(60, 1.5f, 1, 100);
		cam.setTranslation(1, 2, 3);
		VertexArray va = new VertexArray(2, 3, 2);
		va.set(0, 2, new short[] {1, 2, 3, -4, -5, -6});
		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(va, 2, new float[] {1, 2, 3});
		vb.setDefaultColor(0x80112233);
		KeyframeSequence ks = new KeyframeSequence(2, 1, KeyframeSequence.STEP);
		ks.setKeyframe(1, 10, new float[] {4});
		ks.setDuration(20);
		ks.setRepeatMode(KeyframeSequence.LOOP);
		AnimationController ac = new AnimationController();
		ac.setActiveInterval(5, 50);
		ac.setSpeed(2, 5);
		ac.setWeight(0.5f);
		AnimationTrack tr = new AnimationTrack(ks, AnimationTrack.ALPHA);
		tr.setController(ac);
		Mesh mesh = new Mesh(vb, strip(), new Appearance());
		mesh.setScope(6);
		mesh.setAlphaFactor(0.5f);
		mesh.addAnimationTrack(tr);
		Object user = new Object();
		// Each state function joins getter results into a string, using the hashCode of a
		// referenced object as its identity, so an equal string means the copy points to the same
		// referenced objects as the original.
		Object[][] table = {
			row(cam, o -> { float[] p = new float[4], t = new float[3];
				((Camera) o).getTranslation(t);
				return ((Camera) o).getProjection(p) + Arrays.toString(p) + Arrays.toString(t); },
				o -> ((Camera) o).setParallel(2, 1, 0, 1)),
			row(va, o -> { short[] s = new short[6];
				((VertexArray) o).get(0, 2, s);
				return Arrays.toString(s); },
				o -> ((VertexArray) o).set(0, 1, new short[] {9, 9, 9})),
			row(vb, o -> { float[] sb = new float[4];
				VertexArray p = ((VertexBuffer) o).getPositions(sb);
				return p.hashCode() + Arrays.toString(sb) + ((VertexBuffer) o).getDefaultColor(); },
				o -> ((VertexBuffer) o).setDefaultColor(0)),
			row(ks, o -> { float[] v = new float[1];
				KeyframeSequence k = (KeyframeSequence) o;
				return k.getKeyframe(1, v) + Arrays.toString(v) + k.getDuration() + k.getRepeatMode() + k.getInterpolationType(); },
				o -> ((KeyframeSequence) o).setKeyframe(1, 11, new float[] {5})),
			row(ac, o -> { AnimationController c = (AnimationController) o;
				return "" + c.getActiveIntervalStart() + c.getActiveIntervalEnd() + c.getSpeed() + c.getWeight() + c.getPosition(7); },
				o -> ((AnimationController) o).setWeight(1)),
			row(tr, o -> { AnimationTrack t = (AnimationTrack) o;
				return "" + t.getKeyframeSequence().hashCode() + t.getController().hashCode() + t.getTargetProperty(); },
				o -> ((AnimationTrack) o).setController(new AnimationController())),
			row(mesh, o -> { Mesh m = (Mesh) o;
				return "" + m.getScope() + m.getAlphaFactor() + m.getVertexBuffer().hashCode() + m.getAppearance(0).hashCode() + m.getAnimationTrack(0).hashCode(); },
				o -> ((Mesh) o).setScope(1)),
			row(strip(), o -> { int[] i = new int[3];
				((IndexBuffer) o).getIndices(i);
				return Arrays.toString(i); }, null),
			row(new Image2D(Image2D.LUMINANCE_ALPHA, 2, 4), o -> { Image2D i = (Image2D) o;
				return "" + i.getFormat() + i.getWidth() + i.getHeight() + i.isMutable(); }, null),
		};
		for (Object[] r : table) {
			Object3D o = (Object3D) r[0];
			Function<Object3D, String> state = (Function<Object3D, String>) r[1];
			// User ID and user object are set before duplicating so that the copy's values can be
			// checked.
			o.setUserID(42);
			o.setUserObject(user);
			String before = state.apply(o);
			Object3D d = o.duplicate();
			assertNotSame(o, d);
			assertSame(o.getClass(), d.getClass());
			assertEquals(42, d.getUserID());
			assertSame(user, d.getUserObject());
			assertEquals(before, state.apply(d));
			// The index buffer and the image have no change to make, so only their copies'
			// equality is checked.
			if (r[2] == null) continue;
			((Consumer<Object3D>) r[2]).accept(d);
			// Changing the copy must change its state and leave the original's state as it was.
			assertNotEquals(before, state.apply(d));
			assertEquals(before, state.apply(o));
		}
	}

	@Test
	public void groupDuplicateCopiesSubtreeAndMovesAlignments() {
		Group root = new Group(), skel = new Group(), bone = new Group(), outside = new Group();
		skel.addChild(bone);
		SkinnedMesh sm = new SkinnedMesh(vb(), strip(), null, skel);
		Camera cam = new Camera(), aligned = new Camera();
		cam.setTranslation(1, 2, 3);
		// The Z reference is a bone inside the subtree that gets duplicated; the Y reference is a
		// Group outside it.
		aligned.setAlignment(bone, Node.ORIGIN, outside, Node.Y_AXIS);
		Group inner = new Group();
		inner.addChild(cam);
		root.addChild(inner);
		root.addChild(sm);
		root.addChild(aligned);
		// Copying root also copies inner's camera, with its translation, and the skinned mesh's
		// skeleton.
		Group d = (Group) root.duplicate();
		assertEquals(3, d.getChildCount());
		Node cam2 = ((Group) d.getChild(0)).getChild(0);
		assertNotSame(cam, cam2);
		float[] t = new float[3];
		cam2.getTranslation(t);
		assertArrayEquals(new float[] {1, 2, 3}, t, 0);
		Node bone2 = ((SkinnedMesh) d.getChild(1)).getSkeleton().getChild(0);
		assertNotSame(bone, bone2);
		Node aligned2 = d.getChild(2);
		// In the copy, the Z reference moves to the copied bone and the Y reference still points
		// to the outside Group, while the original camera keeps the original bone.
		assertSame(bone2, aligned2.getAlignmentReference(Node.Z_AXIS));
		assertSame(outside, aligned2.getAlignmentReference(Node.Y_AXIS));
		assertSame(bone, aligned.getAlignmentReference(Node.Z_AXIS));
	}

	@Test
	public void skinnedMeshDuplicateKeepsOriginal() {
		Group skel = new Group(), bone1 = new Group(), bone2 = new Group();
		skel.addChild(bone1);
		bone1.addChild(bone2);
		bone1.setTranslation(0, 3, 0);
		// bone2 aligns its Z axis to bone1, a reference inside the skeleton.
		bone2.setAlignment(bone1, Node.ORIGIN, null, Node.NONE);
		SkinnedMesh m = new SkinnedMesh(vb(), strip(), null, skel);
		m.addTransform(bone1, 1, 0, 3);
		SkinnedMesh d = (SkinnedMesh) m.duplicate();
		Group skel2 = d.getSkeleton();
		Group bone1c = (Group) skel2.getChild(0);
		Node bone2c = bone1c.getChild(0);
		assertNotSame(skel, skel2);
		// The skeleton copy belongs to the new mesh, and each skeleton's alignment points within
		// its own tree.
		assertSame(d, skel2.getParent());
		assertSame(bone1, bone2.getAlignmentReference(Node.Z_AXIS));
		assertSame(bone1c, bone2c.getAlignmentReference(Node.Z_AXIS));
		Transform a = new Transform(), b = new Transform();
		float[] ma = new float[16], mb = new float[16];
		m.getBoneTransform(bone1, a);
		d.getBoneTransform(bone1c, b);
		a.get(ma);
		b.get(mb);
		assertArrayEquals(ma, mb, 0);
		// bone1 rests at (0, 3, 0), so its bone transform is the inverse translation, -3 at index
		// 7, the Y translation in row-major order.
		assertEquals(-3, mb[7], 0);
	}
}
