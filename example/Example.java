import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.m3g.*;

/**
 * Builds a small scene as a MIDlet would, animates a node, picks the mesh with a ray and loads a
 * PNG image, printing what the library computed.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// A quad of two triangles in the z = 0 plane, from (-1, -1) to (1, 1)
		VertexArray positions = new VertexArray(4, 3, 2);
		// Four vertices of three components are written from vertex 0, so the array holds 12
		// values.
		positions.set(0, 4, new short[] { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 });
		VertexBuffer vertices = new VertexBuffer();
		// A scale of 1 and a null bias leave the positions as given, with zero bias.
		vertices.setPositions(positions, 1f, null);
		// A single strip of four vertices from index 0 forms the two triangles of the quad.
		TriangleStripArray strip = new TriangleStripArray(0, new int[] { 4 });

		Appearance appearance = new Appearance();
		Material material = new Material();
		material.setColor(Material.DIFFUSE, 0xFF3366CC);
		appearance.setMaterial(material);
		Mesh mesh = new Mesh(vertices, strip, appearance);

		Group group = new Group();
		group.addChild(mesh);
		Camera camera = new Camera();
		camera.setPerspective(60f, 4f / 3f, 0.1f, 100f);
		camera.setTranslation(0f, 0f, 5f);
		World world = new World();
		world.addChild(camera);
		world.addChild(group);
		world.setActiveCamera(camera);

		// Moves the group from z = 0 to z = -10 over one second
		KeyframeSequence sequence = new KeyframeSequence(2, 3, KeyframeSequence.LINEAR);
		sequence.setKeyframe(0, 0, new float[] { 0f, 0f, 0f });
		// With linear interpolation, 250 ms is a quarter of the way, so the printed translation
		// should be 0, 0, -2.5.
		sequence.setKeyframe(1, 1000, new float[] { 0f, 0f, -10f });
		sequence.setDuration(1000);
		AnimationTrack track = new AnimationTrack(sequence, AnimationTrack.TRANSLATION);
		track.setController(new AnimationController());
		group.addAnimationTrack(track);
		int next = world.animate(250);
		float[] translation = new float[3];
		group.getTranslation(translation);
		System.out.println("group translation at 250 ms: " + translation[0] + ", " + translation[1] + ", " + translation[2]
				+ " (next change in " + next + " ms)");

		float[] projection = new float[4];
		camera.getProjection(projection);
		System.out.println("camera: field of view " + projection[0] + ", aspect " + projection[1]);

		// A ray from the camera's position straight down -Z
		RayIntersection hit = new RayIntersection();
		// The scope -1 has every bit set, so it shares a bit with any non-zero mesh scope. The
		// origin is (0.25, 0.5, 5) and the direction is unit length. The group sits at z = -2.5
		// after animate, so the expected distance is 5 + 2.5 = 7.5.
		boolean picked = world.pick(-1, 0.25f, 0.5f, 5f, 0f, 0f, -1f, hit);
		System.out.println("pick: " + picked + ", mesh hit: " + (hit.getIntersected() == mesh)
				+ ", distance " + hit.getDistance() + ", normal " + hit.getNormalX() + ", " + hit.getNormalY() + ", " + hit.getNormalZ());

		// The image has no alpha channel. readPng maps colour type 2 to Image2D.RGB.
		BufferedImage picture = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		File png = File.createTempFile("example", ".png");
		png.deleteOnExit();
		ImageIO.write(picture, "png", png);
		// The file: URI is opened through ResourceLoader.openStream. Element 0 is the first object
		// the loader returns.
		Image2D image = (Image2D) Loader.load(png.toURI().toString())[0];
		System.out.println("PNG image: " + image.getWidth() + " x " + image.getHeight()
				+ ", format " + (image.getFormat() == Image2D.RGB ? "RGB" : String.valueOf(image.getFormat())));
	}
}
