package javax.microedition.m3g;

import java.io.IOException;

/**
 * Appearance object defines the visual appearance of a Mesh.
 * This node holds references to various component objects
 * defining the overall appearance: CompositingMode, Fog,
 * PolygonMode, Material and Texture2D.
 */
public class Appearance extends Object3D
{

	/**
	 * Creates a new Appearance with default parameters
	 * defining the appearance.
	 */
	public Appearance()
	{
		// Passes the native data size for appearances to Object3D.
		super(28);
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			initialize();
		}
	}

	/**
	 * Sizes the texture array to the texture unit count Graphics3D reports, then creates the
	 * native appearance.
	 */
	private void initialize()
	{
		textures = new Texture2D[Graphics3D.getInstance().numTextureUnits];
		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nInit(int handle, int context);

	Appearance(SectionInputStream in, Loader loader)
		throws IOException
	{
		// The stream holds layer, compositing mode, fog, polygon mode, material, then a texture
		// count and that many references.
		super(in, loader, 28);
		initialize();
		setLayer(in.readByte());
		setCompositingMode((CompositingMode)loader.getObject(in.readInt()));
		setFog((Fog)loader.getObject(in.readInt()));
		setPolygonMode((PolygonMode)loader.getObject(in.readInt()));
		setMaterial((Material)loader.getObject(in.readInt()));
		// Resets the texture array from initialize() to empty before the stream textures are applied.
		textures = new Texture2D[Graphics3D.getInstance().numTextureUnits];
		int n = Loader.readArrayLength(in);
		// Textures from the stream fill units 0 to n-1 in order; n beyond the unit count fails in
		// setTexture with IndexOutOfBoundsException.
		for (int i = 0; i < n; i++)
		{
			// A null reference leaves the unit empty, as with the public setter.
			Texture2D texture = (Texture2D)loader.getObject(in.readInt());
			setTexture(i, texture);
		}

	}

	/**
	 * Sets the rendering layer for this Appearance.
	 */
	public void setLayer(int layer)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// Layers run from -63 to 63 inclusive; for example 63 is accepted and 64 throws.
			if (layer < -63 || layer > 63)
				throw new IndexOutOfBoundsException("bad layer");
			nSetLayer(resource.handle, layer, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetLayer(int handle, int layer, int context);

	/**
	 * Gets the rendering layer of this Appearance.
	 */
	public int getLayer()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return nGetLayer(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetLayer(int handle, int context);

	/**
	 * Sets the Fog to be used with this Appearance.
	 */
	public void setFog(Fog fog)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			this.fog = fog;
			// Each setter keeps the Java reference and sends its handle to native code, using 0
			// for null to clear the slot.
			nSetFog(resource.handle, this.fog == null ? 0 : this.fog.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetFog(int handle, int fogHandle, int context);

	/**
	 * Returns the Fog associated with this Appearance,
	 * if any.
	 */
	public Fog getFog()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return fog;
		}
	}

	/**
	 * Sets the PolygonMode to be used with this Appearance.
	 */
	public void setPolygonMode(PolygonMode polygonMode)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			this.polygonMode = polygonMode;
			nSetPolygonMode(resource.handle, this.polygonMode == null ? 0 : this.polygonMode.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetPolygonMode(int handle, int polygonModeHandle, int context);

	/**
	 * Returns the PolygonMode associated with this Appearance,
	 * if any.
	 */
	public PolygonMode getPolygonMode()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return polygonMode;
		}
	}

	/**
	 * Sets the CompositingMode to be used with this Appearance.
	 */
	public void setCompositingMode(CompositingMode compositingMode)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			this.compositingMode = compositingMode;
			nSetCompositingMode(resource.handle, this.compositingMode == null ? 0 : this.compositingMode.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetCompositingMode(int handle, int compositingModeHandle, int context);

	/**
	 * Returns the CompositingMode associated with this Appearance,
	 * if any.
	 */
	public CompositingMode getCompositingMode()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return compositingMode;
		}
	}

	/**
	 * Sets the Texture2D to be used with this Appearance.
	 */
	public void setTexture(int index, Texture2D texture)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// Valid units are 0 to textures.length-1; null clears the unit.
			if (index < 0 || index >= textures.length)
				throw new IndexOutOfBoundsException("bad index");
			textures[index] = texture;
			nSetTexture(resource.handle, index, textures[index] == null ? 0 : textures[index].resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetTexture(int handle, int index, int textureHandle, int context);

	/**
	 * Gets the current texture bound to a specified texture
	 * unit (an index from 0 to numTextureUnits-1).
	 */
	public Texture2D getTexture(int index)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			if (index < 0 || index >= textures.length)
				throw new IndexOutOfBoundsException("bad index");
			return textures[index];
		}
	}

	/**
	 * Sets the Material used with Appearance.
	 */
	public void setMaterial(Material material)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			this.material = material;
			nSetMaterial(resource.handle, this.material == null ? 0 : this.material.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetMaterial(int handle, int materialHandle, int context);

	/**
	 * Gets the Material associated with this Appearance,
	 * if any.
	 */
	public Material getMaterial()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return material;
		}
	}

	Object3D createCopy()
	{
		Appearance o = new Appearance();
		copyInto(o);
		return o;
	}

	void copyInto(Object3D obj)
	{
		super.copyInto(obj);
		Appearance o = (Appearance)obj;
		// Copies every component reference to the clone, so the copy shares those objects rather
		// than duplicating them.
		o.setLayer(getLayer());
		o.setPolygonMode(getPolygonMode());
		o.setCompositingMode(getCompositingMode());
		o.setMaterial(getMaterial());
		o.setFog(getFog());
		// Goes through setTexture so each unit is also rebound in native state.
		for (int i = 0; i < textures.length; i++)
			o.setTexture(i, textures[i]);

	}

	public int getReferences(Object3D references[])
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			int n = super.getReferences(references);
			n = appendReference(references, n, polygonMode);
			n = appendReference(references, n, compositingMode);
			n = appendReference(references, n, material);
			n = appendReference(references, n, fog);
			// Every texture unit is passed to the helper, including empty ones, in unit order
			// after the four fixed components.
			int refs = textures.length;
			for (int i = 0; i < refs; i++)
				n = appendReference(references, n, textures[i]);

			return n;
		}
	}

	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	private Material material;
	private Fog fog;
	private Texture2D textures[];
	static Class graphics3DClass;
}
