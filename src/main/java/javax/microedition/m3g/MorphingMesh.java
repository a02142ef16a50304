package javax.microedition.m3g;

import java.io.IOException;

/**
 * MorphingMesh is a mesh with multiple weighted morph targets.
 */
 
public class MorphingMesh extends Mesh
{
	private VertexBuffer[] morphTargets;

	/**
	 * Creates a new <code>MorphingMesh</code> object with a single submesh.
	 *
	 * @param vb the vertex buffer of the mesh.
	 * @param vba the morph targets of the mesh.
	 * @param ib the index buffer of the submesh.
	 * @param ap the appearance of the submesh, or null.
	 * @throws NullPointerException if vb, vba or ib is null, or if vba contains nulls.
	 * @throws IllegalArgumentException if vba.length is zero.
	 */
	public MorphingMesh(VertexBuffer vb, VertexBuffer[] vba, IndexBuffer ib, Appearance ap)
	{
		// 188 bytes of morphing data are added on top of the size for Mesh.
		super(vb, ib, ap, 188);

		synchronized (Graphics3D.class)
		{
			// The submeshes are already set up by the superclass at this point, so a bad target
			// array throws after the base mesh exists.
			setTargets(vba);
		}	
	}

	/**
	 * Creates a new <code>MorphingMesh</code> object with the given submeshes.
	 *
	 * @param vb the vertex buffer of the mesh.
	 * @param vba the morph targets of the mesh.
	 * @param ib the index buffers of the submeshes.
	 * @param ap the appearances of the submeshes, or null.
	 * @throws NullPointerException if vb, vba or ib is null or contains nulls.
	 * @throws IllegalArgumentException if <code>vba.length</code> is zero, or if <code>ib.length</code> is zero, or if
	 * <code>ap</code> is not null and shorter than <code>ib</code>.
	 */
	public MorphingMesh(VertexBuffer vb, VertexBuffer[] vba, IndexBuffer[] ib, Appearance[] ap)
	{
		super(vb, ib, ap, 188);

		synchronized (Graphics3D.class)
		{
			setTargets(vba);
		}	
	}

	MorphingMesh(SectionInputStream sis, Loader ld) throws IOException
	{	
		super(sis, ld, 188);

		// No weights are set from a stream here before the targets are in place. Each weight is
		// read right after its target.
		int ntargets = Loader.readArrayLength(sis);
		VertexBuffer[] targets = new VertexBuffer[ntargets];
		float[] weights = new float[ntargets];
		for (int i=0; i<ntargets; i++)
		{
			targets[i] = (VertexBuffer) ld.getObject(sis.readInt());
			weights[i] = Loader.readFloat(sis);
		}
		// This fails with NullPointerException or IllegalArgumentException, not IOException, when
		// the stream names a missing target or has none.
		setTargets(targets);
		// The weights are pushed only after setTargets has sized the native target list.
		nSetWeights(resource.handle, weights, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private void setTargets(VertexBuffer[] vba)
	{
		if (vba == null) throw new NullPointerException("null target array");
		if (vba.length == 0) throw new IllegalArgumentException("no targets");
		for (int i=0; i<vba.length; i++) if (vba[i] == null) throw new NullPointerException("null target");

		// The Java array is replaced, and the native side is re-initialized for the new count,
		// before any target slot is filled.
		morphTargets = new VertexBuffer[vba.length];
		
		nInit(resource.handle, vba.length, Graphics3D.getInstance().context.nativeResource.handle);
		// Errors from native initialization surface here, before any target is written into it.
		Graphics3D.getInstance().context.checkError();
		
		System.arraycopy(vba, 0, morphTargets, 0, vba.length);

		for (int i=0; i<vba.length; i++) nSetTarget(resource.handle, i, vba[i].resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nInit(int resource, int numTargets, int context);

	private native void nSetTarget(int resource, int index, int vbo, int context);

	/**
	 * Returns the morph target with the given index.
	 *
	 * @param index index of the morph target.
	 * @return the morph target vertex buffer.
	 * @throws IndexOutOfBoundsException if index is negative or >= the morph target count.
	 * @see VertexBuffer
	 */
	public VertexBuffer getMorphTarget(int index)
	{
		synchronized (Graphics3D.class)
		{
			if (index < 0 || index >= morphTargets.length) throw new IndexOutOfBoundsException("bad index");
			return morphTargets[index];
		}
	}

        /**
         * Return the morph target count.
         *
         *  @return number of morph targets in this mesh.
         */
	public int getMorphTargetCount()
	{
		synchronized (Graphics3D.class)
		{
			return morphTargets.length;
		}
	}

        /**
         * Sets the morph target weights.
         *
	 * @param w the new weight coefficients.
	 * @throws NullPointerException if w is null.
	 * @throws IllegalArgumentException if there is no weight for some of the morph targets.
         */
	public void setWeights(float[] w)
	{
		synchronized (Graphics3D.class)
		{
			if (w == null) throw new NullPointerException("null weight array");
			// A longer array is accepted; only as many weights as there are targets are
			// meaningful.
			if (w.length < morphTargets.length) throw new IllegalArgumentException("too small weight array");
			
			nSetWeights(resource.handle, w, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetWeights(int resource, float[] w, int context);

        /**
         * Gets the morph target weights.
         *
	 * @param w the returned weight coefficients.
	 * @throws NullPointerException if w is null.
	 * @throws IllegalArgumentException if there is no room for the weight of some of the morph targets.
         */
	public void getWeights(float[] w)
	{
		synchronized (Graphics3D.class)
		{
			if (w == null) throw new NullPointerException("null weight array");
			if (w.length < morphTargets.length) throw new IllegalArgumentException("too small weight array");
			
			nGetWeights(resource.handle, w, morphTargets.length, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nGetWeights(int resource, float[] w, int numWeights, int context);

	Object3D createCopy()
	{
		// The public constructor copies the target, index and appearance arrays, so the clone owns
		// its own arrays.
		MorphingMesh m = new MorphingMesh(vertexBuffer, morphTargets, indexBuffers, appearances);
		copyInto(m);
		return m;
	}

	void copyInto(Object3D o)
	{
		super.copyInto(o);

		MorphingMesh m = (MorphingMesh) o;

		// This copies native-side morph state, such as the weights, which the constructor does not
		// set.
		nCloneInto(resource.handle, m.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nCloneInto(int resource, int otherResource, int context);
	
	/**
	 * Retrieves references to the immediate child <code>Object3D</code> components of this
	 * <code>MorphingMesh</code>: those of <code>Mesh</code>, followed by the morph target vertex buffers.
	 *
	 * @param references the array that receives the references.
	 * @return the number of references.
	 */
	public int getReferences(Object3D[] references)
	{
		synchronized (Graphics3D.class)
		{			
			int count = super.getReferences(references);

			int mts = morphTargets.length;
			for (int i=0; i<mts; i++) 	
			{
				count = appendReference(references, count, morphTargets[i]);
			}

			return count;
		}
	}

	boolean isPropertySupported(int prop)
	{
		switch (prop)
		{
			// This property is accepted in addition to those of the superclass.
			case AnimationTrack.MORPH_WEIGHTS:
				return true;
			default:
				return super.isPropertySupported(prop);
		}
	}
}
