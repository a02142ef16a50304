package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A special Group that is the root of a scene graph. It holds the active camera and the
 * background of the scene, and cannot be the child of another node.
 */

public class World extends Group
{
	private Camera activeCamera;
	private Background background;

	/**
	 * Creates a new, empty <code>World</code> with no active camera and no background.
	 */
	public World()
	{
		// The camera and background handles take 8 bytes of native state.
		super(8);

		// The native init works on the shared Graphics3D context, so it runs under the same lock
		// that every setter here takes.
		synchronized (Graphics3D.class)
		{
			initialize();
		}
	}

	/**
	 * This constructor does not lock Graphics3D.class itself, unlike the public one.
	 */
	World(SectionInputStream sis, Loader ld) throws IOException
	{
		super(sis, ld, 8);

		// Native state must exist before the setters below, because they pass this world's handle
		// to native code.
		initialize();

		// The stream holds the camera's object index first and the background's second, so the two
		// reads must stay in this order.
		Camera camera = (Camera) ld.getObject(sis.readInt());
		// A world in a file may have no active camera; setActiveCamera would refuse null.
		if (camera != null) setActiveCamera(camera);
		setBackground((Background) ld.getObject(sis.readInt()));
	}

	/**
	 * Flag 256 marks a World, so that no Group or SkinnedMesh takes it as a child.
	 */
	private void initialize()
	{
		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		setFlag(256, true);
	}

	private native void nInit(int resource, int context);

	/**
	 * Sets the camera used when rendering this world.
	 *
	 * @param camera the new active camera.
	 * @throws NullPointerException if camera is null.
	 * @see #getActiveCamera
	 */
	public void setActiveCamera(Camera camera)
	{
		synchronized (Graphics3D.class)
		{
			// The check comes before the assignment, so a refused call leaves the active camera as
			// it was.
			if (camera == null) throw new NullPointerException("null camera");

			// The Java field mirrors the native state, so the getters and getReferences can answer
			// without a native call.
			activeCamera = camera;
			nSetActiveCamera(resource.handle, camera.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetActiveCamera(int resource, int camera, int context);

	/**
	 * Returns the active camera of this world.
	 *
	 * @return the active camera, or <code>null</code> if none has been set.
	 * @see #setActiveCamera
	 */
	public Camera getActiveCamera()
	{
		synchronized (Graphics3D.class)
		{
			return activeCamera;
		}
	}

	/**
	 * Sets the background of this world.
	 *
	 * @param background the new background, or <code>null</code> for none.
	 * @see #getBackground
	 */
	public void setBackground(Background background)
	{
		synchronized (Graphics3D.class)
		{
			this.background = background;
			// A null background reaches native code as handle 0.
			nSetBackground(resource.handle, background != null ? background.resource.handle : 0, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetBackground(int resource, int background, int context);

	/**
	 * Returns the background of this world.
	 *
	 * @return the background, or <code>null</code> if none has been set.
	 * @see #setBackground
	 */
	public Background getBackground()
	{
		synchronized (Graphics3D.class)
		{
			return background;
		}
	}

	Object3D createCopy()
	{
		Hashtable map = new Hashtable();
		// The public constructor takes the Graphics3D lock itself. duplicateInto fills the map,
		// which remapReferences on the copy then reads.
		World copy = new World();
		duplicateInto(copy, map);
		copy.remapReferences(map);
		return copy;
	}

	void copyInto(Object3D o)
	{
		super.copyInto(o);

		World w = (World) o;

		// The camera and background are shared with the copy.
		if (activeCamera != null) w.setActiveCamera(activeCamera);
		// No guard is needed here, because setBackground accepts null and passes it on as handle
		// 0.
		w.setBackground(background);
	}

	/**
	 * Retrieves references to the immediate child <code>Object3D</code> components of this
	 * <code>World</code>: those of <code>Group</code>, followed by the active camera and the
	 * background.
	 *
	 * @param references the array that receives the references.
	 * @return the number of references.
	 */
	public int getReferences(Object3D[] references)
	{
		synchronized (Graphics3D.class)
		{
			// The whole list is built under the setters' lock, so the camera and background cannot
			// change between the Group entries and the two appends.
			int count = super.getReferences(references);

			count = appendReference(references, count, activeCamera);
			count = appendReference(references, count, background);
			return count;
		}
	}
}
