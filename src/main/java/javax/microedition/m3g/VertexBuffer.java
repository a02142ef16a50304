package javax.microedition.m3g;

import java.io.IOException;

/**
 * Holds the vertex arrays of a mesh: positions, normals, colours and texture coordinates, with a
 * scale and bias for the positions and for each set of texture coordinates, and a default colour
 * used when there is no colour array.
 */

public class VertexBuffer extends Object3D
{
	/**
	 * Texture unit n uses slot TEXCOORDS + n. With 2 units there are 5 slots.
	 */
	private static final int POSITIONS = 0;
	private static final int NORMALS = 1;
	private static final int COLORS = 2;
	private static final int TEXCOORDS = 3;

	/**
	 * The arrays by slot: positions, normals, colours, then one slot per texture unit.
	 */
	private VertexArray[] arrays;

	/**
	 * Scale followed by the three bias components, for the positions slot and each texture
	 * coordinate slot; null for the other slots.
	 */
	private float[][] scaleBias;

	/**
	 * Creates a new <code>VertexBuffer</code> with no vertex arrays and the default colour
	 * 0xFFFFFFFF.
	 */
	public VertexBuffer()
	{
		// Five array handles, three scales with their biases (positions and two texture units),
		// the default colour and the vertex count take 76 bytes of native state.
		super(76);

		synchronized (Graphics3D.class)
		{
			initialize();
		}
	}

	/**
	 * This constructor does not lock Graphics3D.class itself, unlike the public one.
	 */
	VertexBuffer(SectionInputStream sis, Loader ld) throws IOException
	{
		super(sis, ld, 76);

		initialize();

		setDefaultColor(Loader.readInt32(sis));

		// Each array's scale and bias are present in the file even when the array is not.
		VertexArray positions = (VertexArray) ld.getObject(sis.readInt());
		// The file stores the bias before the scale, even though setPositions takes the scale
		// first.
		float[] bias = readBias(sis);
		setPositions(positions, Loader.readFloat(sis), bias);

		// A missing array comes through as null and leaves the slot empty.
		setNormals((VertexArray) ld.getObject(sis.readInt()));
		setColors((VertexArray) ld.getObject(sis.readInt()));

		// More arrays than texture units fail in setTexCoords with IndexOutOfBoundsException.
		int count = Loader.readArrayLength(sis);
		for (int i=0; i<count; i++)
		{
			VertexArray texCoords = (VertexArray) ld.getObject(sis.readInt());
			bias = readBias(sis);
			setTexCoords(i, texCoords, Loader.readFloat(sis), bias);
		}
	}

	private static float[] readBias(SectionInputStream sis) throws IOException
	{
		float[] bias = new float[3];
		for (int i=0; i<3; i++) bias[i] = Loader.readFloat(sis);
		return bias;
	}

	private void initialize()
	{
		// 3 fixed slots plus 2 texture units gives 5 slots.
		int slots = TEXCOORDS + Graphics3D.getInstance().numTextureUnits;
		arrays = new VertexArray[slots];
		scaleBias = new float[slots][];
		// Scale 1 and zero bias are the defaults. The normal and colour slots stay null because
		// they have no scale or bias.
		scaleBias[POSITIONS] = new float[] {1f, 0f, 0f, 0f};
		for (int i=TEXCOORDS; i<slots; i++) scaleBias[i] = new float[] {1f, 0f, 0f, 0f};

		// nInit runs only after the Java-side arrays exist.
		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nInit(int resource, int context);

	/**
	 * Refuses an array whose vertex count differs from that of an array in another slot.
	 */
	private void checkVertexCount(VertexArray array, int slot)
	{
		// Removing an array, by passing null, is always allowed.
		if (array == null) return;

		for (int i=0; i<arrays.length; i++)
		{
			// The slot being replaced is skipped. If it holds the only array, a replacement with a
			// different vertex count is accepted.
			if (i != slot && arrays[i] != null && arrays[i].numVertices != array.numVertices)
				throw new IllegalArgumentException("vertex count mismatch");
		}
	}

	/**
	 * Stores scale and the first components of bias for a slot and returns the bias as three
	 * components, zero where the caller gave none.
	 */
	private float[] storeScaleBias(int slot, float scale, float[] bias, int components)
	{
		// Only the first components values are copied. For example, a bias of {0.5, 0.25, 9} with
		// 2 components gives {0.5, 0.25, 0}.
		float[] b = new float[3];
		if (bias != null) System.arraycopy(bias, 0, b, 0, components);

		// The scale is stored even when the array is being removed.
		scaleBias[slot][0] = scale;
		System.arraycopy(b, 0, scaleBias[slot], 1, 3);
		return b;
	}

	/**
	 * Sets the vertex positions with their scale and bias.
	 *
	 * @param positions an array of 3 components per vertex, or <code>null</code> to remove the positions.
	 * @param scale the scale applied to every position component.
	 * @param bias the bias added to each component after scaling, or null for zero bias.
	 * @throws IllegalArgumentException if positions does not have 3 components, if its vertex
	 * count differs from that of the other arrays, or if bias has fewer than 3 elements.
	 * @see #getPositions
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
		synchronized (Graphics3D.class)
		{
			if (positions != null)
			{
				if (positions.numComponents != 3) throw new IllegalArgumentException("bad component count");
				if (bias != null && bias.length < 3) throw new IllegalArgumentException("too small bias array");
				checkVertexCount(positions, POSITIONS);
			}

			// Without positions the bias is ignored, and the native side gets a zero bias.
			float[] b = storeScaleBias(POSITIONS, scale, positions != null ? bias : null, 3);
			// Nothing is stored until every check has passed.
			arrays[POSITIONS] = positions;
			// A handle of 0 tells the native side there are no positions.
			nSetPositions(resource.handle, positions != null ? positions.resource.handle : 0, scale, b, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetPositions(int resource, int array, float scale, float[] bias, int context);

	/**
	 * Returns the vertex positions and, if scaleBias is not null and there are positions, fills it
	 * with the scale followed by the three bias components.
	 *
	 * @param scaleBias an array of at least 4 elements, or null.
	 * @return the position array, or <code>null</code> if none is set.
	 * @throws IllegalArgumentException if scaleBias has fewer than 4 elements.
	 * @see #setPositions
	 */
	public VertexArray getPositions(float[] scaleBias)
	{
		synchronized (Graphics3D.class)
		{
			// The size is checked even when there are no positions. In that case scaleBias is left
			// untouched.
			if (scaleBias != null && scaleBias.length < 4) throw new IllegalArgumentException("too small scale and bias array");

			if (scaleBias != null && arrays[POSITIONS] != null) System.arraycopy(this.scaleBias[POSITIONS], 0, scaleBias, 0, 4);
			return arrays[POSITIONS];
		}
	}

	/**
	 * Sets the vertex normals.
	 *
	 * @param normals an array of 3 components per vertex, or <code>null</code> to remove the normals.
	 * @throws IllegalArgumentException if normals does not have 3 components or if its vertex
	 * count differs from that of the other arrays.
	 * @see #getNormals
	 */
	public void setNormals(VertexArray normals)
	{
		synchronized (Graphics3D.class)
		{
			if (normals != null)
			{
				if (normals.numComponents != 3) throw new IllegalArgumentException("bad component count");
				checkVertexCount(normals, NORMALS);
			}

			arrays[NORMALS] = normals;
			nSetNormals(resource.handle, normals != null ? normals.resource.handle : 0, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetNormals(int resource, int array, int context);

	/**
	 * Returns the vertex normals.
	 *
	 * @return the normal array, or <code>null</code> if none is set.
	 * @see #setNormals
	 */
	public VertexArray getNormals()
	{
		synchronized (Graphics3D.class)
		{
			return arrays[NORMALS];
		}
	}

	/**
	 * Sets the per-vertex colours.
	 *
	 * @param colors a byte array of 3 (RGB) or 4 (RGBA) components per vertex, or <code>null</code> to
	 * use the default colour.
	 * @throws IllegalArgumentException if colors is not a byte array, does not have 3 or 4
	 * components, or if its vertex count differs from that of the other arrays.
	 * @see #getColors
	 */
	public void setColors(VertexArray colors)
	{
		synchronized (Graphics3D.class)
		{
			if (colors != null)
			{
				if (colors.componentType != 1) throw new IllegalArgumentException("not a byte array");
				if (colors.numComponents != 3 && colors.numComponents != 4) throw new IllegalArgumentException("bad component count");
				checkVertexCount(colors, COLORS);

				// This runs only after all checks pass.
				colors.expandColors();
			}

			arrays[COLORS] = colors;
			nSetColors(resource.handle, colors != null ? colors.resource.handle : 0, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetColors(int resource, int array, int context);

	/**
	 * Returns the per-vertex colours.
	 *
	 * @return the colour array, or <code>null</code> if none is set.
	 * @see #setColors
	 */
	public VertexArray getColors()
	{
		synchronized (Graphics3D.class)
		{
			return arrays[COLORS];
		}
	}

	/**
	 * Sets the texture coordinates of a texture unit with their scale and bias.
	 *
	 * @param index the texture unit.
	 * @param texCoords an array of 2 or 3 components per vertex, or <code>null</code> to remove
	 * the texture coordinates of the unit.
	 * @param scale the scale applied to every texture coordinate component.
	 * @param bias the bias added to each component after scaling, or null for zero bias.
	 * @throws IndexOutOfBoundsException if index is negative or not below the texture unit count.
	 * @throws IllegalArgumentException if texCoords does not have 2 or 3 components, if its
	 * vertex count differs from that of the other arrays, or if bias has fewer elements than
	 * texCoords has components.
	 * @see #getTexCoords
	 */
	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
		synchronized (Graphics3D.class)
		{
			// The index is checked even when texCoords is null.
			if (index < 0 || index >= Graphics3D.getInstance().numTextureUnits) throw new IndexOutOfBoundsException("bad index");

			// When the array is removed, components stays 0, so the stored bias is all zero.
			int components = 0;
			if (texCoords != null)
			{
				components = texCoords.numComponents;
				if (components != 2 && components != 3) throw new IllegalArgumentException("bad component count");
				// A bias only needs as many elements as the array has components. For 2-component
				// coordinates, 2 elements are enough.
				if (bias != null && bias.length < components) throw new IllegalArgumentException("too small bias array");
				checkVertexCount(texCoords, TEXCOORDS+index);
			}

			// Bias components beyond those of the array are zero.
			float[] b = storeScaleBias(TEXCOORDS+index, scale, bias, components);
			arrays[TEXCOORDS+index] = texCoords;
			nSetTexCoords(resource.handle, index, texCoords != null ? texCoords.resource.handle : 0, scale, b, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetTexCoords(int resource, int index, int array, float scale, float[] bias, int context);

	/**
	 * Returns the texture coordinates of a texture unit and, if scaleBias is not null and there
	 * are texture coordinates, fills it with the scale followed by one bias per component.
	 *
	 * @param index the texture unit.
	 * @param scaleBias an array of at least 1 + the component count elements, or null.
	 * @return the texture coordinate array, or <code>null</code> if none is set.
	 * @throws IndexOutOfBoundsException if index is negative or not below the texture unit count.
	 * @throws IllegalArgumentException if scaleBias is too small.
	 * @see #setTexCoords
	 */
	public VertexArray getTexCoords(int index, float[] scaleBias)
	{
		synchronized (Graphics3D.class)
		{
			if (index < 0 || index >= Graphics3D.getInstance().numTextureUnits) throw new IndexOutOfBoundsException("bad index");

			VertexArray texCoords = arrays[TEXCOORDS+index];
			if (scaleBias != null && texCoords != null)
			{
				// For 2-component coordinates, n is 3: the scale and two biases. Elements after n
				// are left untouched.
				int n = 1 + texCoords.numComponents;
				// The size is checked only when the unit has an array; otherwise scaleBias is
				// ignored.
				if (scaleBias.length < n) throw new IllegalArgumentException("too small scale and bias array");
				System.arraycopy(this.scaleBias[TEXCOORDS+index], 0, scaleBias, 0, n);
			}
			return texCoords;
		}
	}

	/**
	 * Sets the colour used for every vertex when there is no colour array.
	 *
	 * @param ARGB the colour as 0xAARRGGBB.
	 * @see #getDefaultColor
	 */
	public void setDefaultColor(int ARGB)
	{
		synchronized (Graphics3D.class)
		{
			// All 32 bits are passed on, so the alpha byte is kept.
			nSetDefaultColor(resource.handle, ARGB, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetDefaultColor(int resource, int color, int context);

	/**
	 * Returns the default colour.
	 *
	 * @return the colour as 0xAARRGGBB.
	 * @see #setDefaultColor
	 */
	public int getDefaultColor()
	{
		synchronized (Graphics3D.class)
		{
			return nGetDefaultColor(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetDefaultColor(int resource, int context);

	/**
	 * Returns the number of vertices, which all arrays of this buffer share.
	 *
	 * @return the vertex count, or 0 if no array is set.
	 */
	public int getVertexCount()
	{
		synchronized (Graphics3D.class)
		{
			// The vertex count check keeps every set slot equal, so the first non-null slot gives
			// the count.
			for (int i=0; i<arrays.length; i++)
			{
				if (arrays[i] != null) return arrays[i].numVertices;
			}
			return 0;
		}
	}

	Object3D createCopy()
	{
		// The fresh buffer has the default slots and scales, which copyInto then overwrites.
		VertexBuffer vb = new VertexBuffer();
		copyInto(vb);
		return vb;
	}

	void copyInto(Object3D o)
	{
		super.copyInto(o);

		VertexBuffer vb = (VertexBuffer) o;

		// The arrays are shared with the copy; the scale and bias values are copied.
		System.arraycopy(arrays, 0, vb.arrays, 0, arrays.length);
		for (int i=0; i<scaleBias.length; i++)
		{
			// Both buffers were built with the same slot layout, so the null slots line up.
			if (scaleBias[i] != null) System.arraycopy(scaleBias[i], 0, vb.scaleBias[i], 0, 4);
		}

		// The native clone runs after the Java-side slots are copied.
		nCloneInto(resource.handle, vb.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nCloneInto(int resource, int otherResource, int context);

	/**
	 * Retrieves references to the immediate child <code>Object3D</code> components of this
	 * <code>VertexBuffer</code>: those of the superclass, followed by the positions, normals,
	 * colours and the texture coordinates of each unit.
	 *
	 * @param references the array that receives the references.
	 * @return the number of references.
	 */
	public int getReferences(Object3D[] references)
	{
		synchronized (Graphics3D.class)
		{
			int count = super.getReferences(references);

			// Slots are visited in order: positions, normals, colours, then each texture unit.
			for (int i=0; i<arrays.length; i++) count = appendReference(references, count, arrays[i]);
			return count;
		}
	}

	boolean isPropertySupported(int prop)
	{
		switch (prop)
		{
			// These are the animation targets a VertexBuffer accepts; the rest are decided by the
			// superclass.
			case AnimationTrack.ALPHA:
			case AnimationTrack.COLOR:
				return true;
			default:
				return super.isPropertySupported(prop);
		}
	}
}
