package javax.microedition.m3g;

import java.io.IOException;

/**
 * <code>Mesh</code> encapsulates the geometric and appearance data needed to define a geometric object in the scene. 
 * Mesh objects are represented by associating a number of submesh primitives with a vertex buffer.
 */

public class Mesh extends Node
{
	final VertexBuffer vertexBuffer;
	final IndexBuffer[] indexBuffers;
	final Appearance[] appearances;

	private NativeResource submeshArray;

	Mesh(VertexBuffer vb, IndexBuffer ib, Appearance ap, int subclassSize)
	{
		// The size passed up is 20 bytes plus the subclass's own, so a subclass adds its native
		// data on top of that of Mesh. MorphingMesh passes 188, which reaches the superclass as
		// 208.
		super(20+subclassSize);
		
		synchronized (Graphics3D.class)
		{
			// The native object is set up before the argument checks, so a null argument still
			// leaves an initialized native object behind the exception.
			nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);

			if (vb == null) throw new NullPointerException("null VertexBuffer");
			if (ib == null) throw new NullPointerException("null IndexBuffer");

			vertexBuffer = vb;
			indexBuffers = new IndexBuffer[] {ib};
			// A null appearance is kept as it is. It reaches native code as handle 0.
			appearances = new Appearance[] {ap};

			// This runs only after all three fields are assigned, because it reads each of them.
			updateNativeState();
		}		
	}

	private native void nInit(int resource, int context);

	/**
	 * Creates a new <code>Mesh</code> object with a single submesh.
	 *
	 * @param vb the vertex buffer of the mesh.
	 * @param ib the index buffer of the submesh.
	 * @param ap the appearance of the submesh, or null.
	 * @throws NullPointerException if vb or ib is null.
	 */
	public Mesh(VertexBuffer vb, IndexBuffer ib, Appearance ap)
	{
		this(vb, ib, ap, 0);
	}

	Mesh(VertexBuffer vb, IndexBuffer[] ib, Appearance[] ap, int subclassSize)
	{
		super(20+subclassSize);

		synchronized (Graphics3D.class)
		{
			nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);

			if (vb == null) throw new NullPointerException("null VertexBuffer");
			if (ib == null) throw new NullPointerException("null submesh array");

			int subs = ib.length;

			if (subs == 0) throw new IllegalArgumentException("no submeshes");

			for (int i=0; i<subs; i++) if (ib[i] == null) throw new NullPointerException("null IndexBuffer");

			// A longer appearance array is accepted, and only its first ib.length entries are
			// copied.
			if (ap != null && ap.length < ib.length) throw new IllegalArgumentException("too small appearance array");

			vertexBuffer = vb;
			indexBuffers = new IndexBuffer[subs];
			appearances = new Appearance[subs];

			// Both arrays are copied, so later changes to the caller's arrays do not affect this
			// mesh.
			System.arraycopy(ib, 0, indexBuffers, 0, subs);
			if (ap != null) System.arraycopy(ap, 0, appearances, 0, subs);

			updateNativeState();
		}
	}

	/**
	 * Creates a new <code>Mesh</code> object with the given submeshes. The given arrays are copied.
	 *
	 * @param vb the vertex buffer of the mesh.
	 * @param ib the index buffers of the submeshes.
	 * @param ap the appearances of the submeshes, or null.
	 * @throws IllegalArgumentException if <code>ib.length</code> is zero, or if <code>ap</code> is not null
	 * and shorter than <code>ib</code>.
	 * @throws NullPointerException if vb or ib is null, or if any of the index buffers is <code>null</code>.
	 */
	public Mesh(VertexBuffer vb, IndexBuffer[] ib, Appearance[] ap)
	{
		this(vb, ib, ap, 0);
	}

	/**
	 * This constructor does not lock Graphics3D.class itself, unlike the public ones.
	 */
	Mesh(SectionInputStream sis, Loader ld, int subclassSize) throws IOException
	{
		super(sis, ld, 20+subclassSize);

		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);

		vertexBuffer = (VertexBuffer) ld.getObject(sis.readInt());
		// A missing vertex buffer or index buffer makes the data invalid. A missing appearance is
		// allowed and stays null.
		if (vertexBuffer == null) throw new IOException("null VertexBuffer");
		int subs = Loader.readArrayLength(sis);
		// An empty submesh list is rejected here for the same reason the public constructor throws
		// IllegalArgumentException.
		if (subs == 0) throw new IOException("no submeshes");

		indexBuffers = new IndexBuffer[subs];
		appearances = new Appearance[subs];

		for (int i=0; i<subs; i++)
		{
			indexBuffers[i] = (IndexBuffer) ld.getObject(sis.readInt());
			if (indexBuffers[i] == null) throw new IOException("null IndexBuffer");

			appearances[i] = (Appearance) ld.getObject(sis.readInt());
		}
		updateNativeState();
	}

	/**
	 * This pushes the Java-side fields to the native mesh. It needs indexBuffers and appearances
	 * to have the same length with no null index buffers.
	 */
	private void updateNativeState()
	{
		nSetVertexBuffer(resource.handle, vertexBuffer.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);

		int subs = indexBuffers.length;

		// Each submesh takes 8 bytes of native storage, so 3 submeshes allocate 24 bytes. The
		// native object is told about the array before any slot in it is filled.
		submeshArray = new NativeResource(8*subs);

		nSetSubmeshArray(resource.handle, subs, submeshArray.handle, Graphics3D.getInstance().context.nativeResource.handle);

		for (int i=0; i<subs; i++)
		{
			int ap = appearances[i] != null ? appearances[i].resource.handle : 0;
			int ib = indexBuffers[i].resource.handle;

			nSetSubmesh(resource.handle, i, ib, ap, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetVertexBuffer(int resource, int vbo, int context);

	private native void nSetSubmeshArray(int resource, int numSubmeshes, int submeshArray, int context);

	private native void nSetSubmesh(int resource, int index, int ib, int ap, int context);

	/**
	 * Convenience method for setting a new appearance for the given submesh.
	 *
         * @param index the submesh index.
	 * @param ap the appearance for the submesh.
	 * @throws IndexOutOfBoundsException if <code>index</code> is negative or >= the submesh count.
	 */
	public void setAppearance(int index, Appearance ap)
	{
		synchronized (Graphics3D.class)
		{
			// The check uses indexBuffers.length because it always equals appearances.length.
			if (index < 0 || index >= indexBuffers.length) throw new IndexOutOfBoundsException("bad index");

			appearances[index] = ap;

			int apr = ap != null ? ap.resource.handle : 0;
			int ib = indexBuffers[index].resource.handle;

			nSetSubmesh(resource.handle, index, ib, apr, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

        /**
         * Returns the appearance of the given submesh.
         *
         * @param index index of the submesh.
         * @return the appearance object associated with the given submesh index, or <code>null</code> if none exists.
         * @throws IndexOutOfBoundsException if index is negative or >= the submesh count.
         */
	public Appearance getAppearance(int index)
	{
		synchronized (Graphics3D.class)
		{
			if (index < 0 || index >= indexBuffers.length) throw new IndexOutOfBoundsException("bad index");
			return appearances[index];
		}
	}

	/**
	 * Returns the index buffer of a submesh.
	 *
	 * @param index index of the submesh.
	 * @return the index buffer of the given submesh.
	 * @throws IndexOutOfBoundsException if index is negative or >= the submesh count.
	 * @see IndexBuffer
	 */
	public IndexBuffer getIndexBuffer(int index)
	{
		synchronized (Graphics3D.class)
		{
			if (index < 0 || index >= indexBuffers.length) throw new IndexOutOfBoundsException("bad index");
			return indexBuffers[index];
		}
	}

	/**
	 * Returns the vertex buffer of the mesh.
	 *
	 * @return the vertex buffer object of the mesh.
	 * @see VertexBuffer
	 */
	public VertexBuffer getVertexBuffer()
	{
		synchronized (Graphics3D.class)
		{
			return vertexBuffer;
		}
	}

	/**
	 * Returns the number of submeshes this <code>Mesh</code> object has.
	 *
	 * @return the submesh count.
	 */
	public int getSubmeshCount()
	{
		synchronized (Graphics3D.class)
		{
			return indexBuffers.length;
		}
	}

	Object3D createCopy()
	{
		// Going through the public constructor repeats the checks and copies the arrays, so the
		// copy does not share arrays with this mesh.
		Mesh m = new Mesh(vertexBuffer, indexBuffers, appearances);
		copyInto(m);
		return m;
	}

	void copyInto(Object3D o)
	{
		// Mesh adds no state beyond what the constructor already copied.
		super.copyInto(o);
	}	

	/**
	 * Retrieves references to the immediate child <code>Object3D</code> components of this
	 * <code>Mesh</code>: those of the superclass, followed by the vertex buffer and the index
	 * buffer and appearance of each submesh.
	 *
	 * @param references the array that receives the references.
	 * @return the number of references.
	 */
	public int getReferences(Object3D[] references)
	{
		synchronized (Graphics3D.class)
		{
			int count = super.getReferences(references);


			count = appendReference(references, count, vertexBuffer);
		
			int subs = indexBuffers.length;

			for (int i=0; i<subs; i++)
			{	
				// References come in pairs per submesh: the index buffer first, then its
				// appearance, which may be null.
				count = appendReference(references, count, indexBuffers[i]);

				count = appendReference(references, count, appearances[i]);
			}		
			return count;
		}
	}
}
