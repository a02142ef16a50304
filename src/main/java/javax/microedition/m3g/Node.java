package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An abstract superclass for nodes, the structural elements of the scene graph.
 */

public abstract class Node extends Transformable
{
	/**
	 * Alignment target: none.
	 */
        public static final int NONE = 144;

	/**
	 * Alignment target: the origin of the reference node.
	 */
        public static final int ORIGIN = 145;

	/**
	 * Alignment target: the X axis of the reference node.
	 */
        public static final int X_AXIS = 146;

	/**
	 * Alignment target: the Y axis of the reference node; also the Y axis to query.
	 */
        public static final int Y_AXIS = 147;

	/**
	 * Alignment target: the Z axis of the reference node; also the Z axis to query.
	 */
        public static final int Z_AXIS = 148;

	Node parent;
	private Node alignmentRefZ, alignmentRefY;
	private NativeResource childArray;
	private int childArrayCapacity;

	Node(int subclassSize)
	{
		// The size passed up is 44 bytes plus the subclass's own.
		super(44+subclassSize);
	
		synchronized (Graphics3D.class)
		{
			initialize();
		}		
	}

	Node(SectionInputStream sis, Loader ld, int subclassSize) throws IOException
	{
		super(sis, ld, 44+subclassSize);

		initialize();

		setRenderingEnable(Loader.readBoolean(sis));
		setPickingEnable(Loader.readBoolean(sis));
		// The alpha factor is stored as a byte from 0 to 255. For example, 255 becomes 1.0 and 128
		// becomes about 0.502.
		setAlphaFactor(sis.read()/255f);
		setScope(sis.readInt());

		if (Loader.readBoolean(sis))
		{
			// Both targets are read before the two reference identifiers because the stream stores
			// them in that order.
			int zTarget = sis.read(), yTarget = sis.read();
			setAlignment((Node) ld.getObject(sis.readInt()), zTarget, (Node) ld.getObject(sis.readInt()), yTarget);
		}
	}

	private void initialize()
	{
		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nInit(int resource, int context);

	final void setParent(Node p)
	{
		parent = p;
		nSetParent(resource.handle, p != null ? p.resource.handle : 0, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nSetParent(int resource, int parent, int context);

	/**
	 * The native child array only grows. A shorter list reuses the larger buffer and passes the
	 * real count m, so an empty vector passes m of 0, with no buffer if none was ever allocated.
	 */
	final void setChildren(Vector v)
	{
		int m = v.size();

		if (childArrayCapacity < m)
		{
			// Each child slot takes 4 bytes, so 5 children allocate 20 bytes.
			childArray = new NativeResource(4*m);
			childArrayCapacity = m;
		}

		nSetChildArray(resource.handle, childArray != null ? childArray.handle : 0, m, Graphics3D.getInstance().context.nativeResource.handle);		

		// Every element of v must be a Node; any other type throws ClassCastException.
		for (int i=0; i<m; i++) nSetChild(resource.handle, i, ((Node) v.elementAt(i)).resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nSetChildArray(int resource, int childArray, int count, int context);

	private native void nSetChild(int resource, int index, int child, int context);

	/**
	 * <p>Activates or deactivates the rendering of this node.<p>
	 *
	 * @param enable true to enable rendering.
	 * @see #isRenderingEnabled
	 */
	public void setRenderingEnable(boolean enable)
	{
		synchronized (Graphics3D.class)
		{
			setFlag(131072, enable);
		}
	}

	/**
	 * <p>Returns true if rendering is enabled for this node, as set by
	 * <code>setRenderingEnable</code>.</p>
	 *
	 * @return true if enabled.
	 * @see #setRenderingEnable
	 */
	public boolean isRenderingEnabled()
	{
		synchronized (Graphics3D.class)
		{
			return getFlag(131072);
		}
	}

	/**
	 * Activates or deactivates the picking of this node.
	 *
	 * @param enable true to enable picking.
	 * @see #isPickingEnabled
	 */
	public void setPickingEnable(boolean enable)
	{
		synchronized (Graphics3D.class)
		{
			setFlag(262144, enable);
		}
	}

	/**
	 * Returns true if picking is enabled for this node, as set by
	 * <code>setPickingEnable</code>.
	 *
	 * @return true if enabled.
	 * @see #setPickingEnable
	 */
	public boolean isPickingEnabled()
	{
		synchronized (Graphics3D.class)
		{
			return getFlag(262144);
		}
	}

	/**
	 * Sets the node's scope mask.
	 *
	 * @param scope the new scope bitmask for this node.
	 * @see #getScope
	 */
	public void setScope(int scope)
	{
		synchronized (Graphics3D.class)
		{
			nSetScope(resource.handle, scope, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetScope(int resource, int scope, int context);

	/**
	 * Returns the node's scope mask.
	 *
	 * @return the scope bitmask for this node.
	 * @see #setScope
	 */
	public int getScope()
	{
		synchronized (Graphics3D.class)
		{
			return nGetScope(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetScope(int resource, int context);

	/**
	 * Sets the alpha factor of the node.
	 *
	 * @param alpha the new alpha factor for this node.
	 * @throws IllegalArgumentException if alpha is <0f or >1f.
	 * @see #getAlphaFactor
	 */

	public void setAlphaFactor(float alpha)
	{
		synchronized (Graphics3D.class)
		{
			// The checks are written in negated form so that NaN also fails, since every
			// comparison with NaN is false.
			if (!(alpha >= 0f) || !(alpha <= 1.0f)) throw new IllegalArgumentException("bad alpha factor");

			nSetAlphaFactor(resource.handle, alpha, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetAlphaFactor(int resource, float alpha, int context);

	/**
	 * Returns the alpha factor of the node.
	 *
	 * @return alpha factor.
	 * @see #setAlphaFactor
	 */
	public float getAlphaFactor()
	{
		synchronized (Graphics3D.class)
		{
			return nGetAlphaFactor(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetAlphaFactor(int resource, int context);

	/**
	 * Returns the parent node of this node. Returns null if the node does
	 * not have a parent.
	 *
	 * @return the parent of this Node in the scene graph, or <code>null</code>.
	 */
	public Node getParent()
	{
		synchronized (Graphics3D.class)
		{
			return parent;
		}
	}

	/**
	 * <p>Calculates the transform from this node's local coordinate space to the
	 * local coordinate space of the target node.</p>
	 *
	 * @param target the target node.
         * @param transform on output, contains the transform from this node to the target node.
	 * @return the result of the native computation.
	 * @throws NullPointerException if target or transform is null.
	 */
	public boolean getTransformTo(Node target, Transform transform)
	{
		synchronized (Graphics3D.class)
		{
			if (target == null) throw new NullPointerException("null target");
			if (transform == null) throw new NullPointerException("null Transform");

			boolean ok = nGetTransformTo(resource.handle, target.resource.handle, transform.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
			Graphics3D.getInstance().context.checkError();
			return ok;
		}
	}

	private native boolean nGetTransformTo(int resource, int target, int transformHandle, int context);

	/**
	 * Applies the alignment of this node, using the given reference node.
	 *
	 * @param target the reference node, or null.
	 */
	public final void align(Node target)
	{
		synchronized (Graphics3D.class)
		{
			nAlign(resource.handle, target != null ? target.resource.handle : 0, Graphics3D.getInstance().context.nativeResource.handle);
			Graphics3D.getInstance().context.checkError();
		}
	}

	private native void nAlign(int resource, int target, int context);

        /**
         * <p>Sets the alignment references and targets of this node. The first reference is the
         * one returned for <code>Z_AXIS</code> by <code>getAlignmentReference</code>, the second
         * the one returned for <code>Y_AXIS</code>.</p>
	 *
	 * @param refZ the first reference node, or <code>null</code>.
	 * @param zTarget the first alignment target, NONE, ORIGIN, X_AXIS, Y_AXIS or Z_AXIS.
	 * @param refY the second reference node, or <code>null</code>.
	 * @param yTarget the second alignment target, NONE, ORIGIN, X_AXIS, Y_AXIS or Z_AXIS.
	 * @throws IllegalArgumentException if a target is invalid, if both references and
	 * targets are equal and the target is not NONE, or if a reference is this node.
	 */
	public void setAlignment(Node refZ, int zTarget, Node refY, int yTarget)
	{
		synchronized (Graphics3D.class)
		{
			// Valid targets are the contiguous constants from NONE to Z_AXIS.
			if (zTarget < NONE || zTarget > Z_AXIS ||
			    yTarget < NONE || yTarget > Z_AXIS) throw new IllegalArgumentException("bad target");
			// Both axes may be NONE with the same reference, but aligning both to the same target
			// on the same node is rejected.
			if (refZ == refY && zTarget == yTarget && zTarget != NONE) throw new IllegalArgumentException("bad alignment");
			if (refZ == this || refY == this) throw new IllegalArgumentException("alignment to node itself");

			alignmentRefZ = refZ;
			alignmentRefY = refY;

			nSetAlignment(resource.handle,
				      refZ != null ? refZ.resource.handle : 0, zTarget,
				      refY != null ? refY.resource.handle : 0, yTarget, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetAlignment(int resource, int refZHand, int zTarget, int refYHand, int yTarget, int context);
	
	void copyInto(Object3D o)
	{
		super.copyInto(o);

		Node n = (Node) o;

		// Only the references are shared with the copy. remapReferences later points them at
		// copies where a mapping exists.
		n.alignmentRefZ = alignmentRefZ;
		n.alignmentRefY = alignmentRefY;		

		// Native state such as flags, scope, alpha and alignment targets is copied here.
		nCloneInto(resource.handle, n.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		Graphics3D.getInstance().context.checkError();		
	}

	private native void nCloneInto(int resource, int otherResource, int context);

	void remapReferences(Hashtable mappings)
	{
		boolean alignmentsChanged = false;

		// Only references present in mappings are replaced. The native side is updated only when
		// at least one of them changed.
		if (alignmentRefY != null && mappings.containsKey(alignmentRefY))
		{
			alignmentRefY = (Node) mappings.get(alignmentRefY);
			alignmentsChanged = true;
		}

		if (alignmentRefZ != null && mappings.containsKey(alignmentRefZ))
		{
			alignmentRefZ = (Node) mappings.get(alignmentRefZ);
			alignmentsChanged = true;
		}

		if (alignmentsChanged)
		{
			nSetAlignmentRefs(resource.handle,
					  alignmentRefZ != null ? alignmentRefZ.resource.handle : 0,
					  alignmentRefY != null ? alignmentRefY.resource.handle : 0,
					  Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetAlignmentRefs(int resource, int refZHand, int refYHand, int context);

	/**
	 * Retrieves references to the immediate child components of this <code>Node</code>:
	 * those of the superclass, followed by the children returned by <code>getChild</code>.
	 *
         * @param references the array that receives the references.
         * @return the number of references.
	 *
	 * @see #getChild
	 * @see #getChildCount
	 */
	public int getReferences(Object3D[] references)
	{
		synchronized (Graphics3D.class)
		{
			int count = super.getReferences(references);

			int mcount = getChildCount();				
			for (int i=0; i<mcount; i++) count = appendReference(references, count, getChild(i));
			return count;
		}		
	}

	boolean isPropertySupported(int prop)
	{
		switch (prop)
		{
			case AnimationTrack.ALPHA:
			case AnimationTrack.PICKABILITY:
			case AnimationTrack.VISIBILITY:
				return true;
			default:
				return super.isPropertySupported(prop);
		}
	}

	int getChildCount()
	{
		return 0;
	}

	/**
	 * Nodes without children have no valid index, so any index throws. Subclasses with children
	 * override this together with getChildCount.
	 */
	Node getChild(int index)
	{
		throw new IndexOutOfBoundsException("bad index");
	}

	/**
	 * Returns the current alignment target of the given axis.
	 *
	 * @param axis the axis to query, either Y_AXIS or Z_AXIS.
	 * @return the alignment target for the given axis.
	 * @throws IllegalArgumentException if axis is not Y_AXIS
         * or Z_AXIS.
	 * @see #setAlignment
	 */
	public int getAlignmentTarget(int axis)
	{
		synchronized (Graphics3D.class)
		{
			if (axis != Y_AXIS && axis != Z_AXIS) throw new IllegalArgumentException("bad axis");
			
			return nGetAlignmentTarget(resource.handle, axis, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetAlignmentTarget(int resource, int axis, int context);

	/**
	 * Returns the current alignment reference node of the given axis,
         * as set by <code>setAlignment</code>.
	 *
	 * @param axis the axis to query, either Y_AXIS or Z_AXIS.
	 * @return the alignment reference node for the given axis.
	 * @throws IllegalArgumentException if axis is not Y_AXIS or Z_AXIS.
	 * @see #setAlignment
	 */
	public Node getAlignmentReference(int axis)
	{
		synchronized (Graphics3D.class)
		{
			if (axis != Y_AXIS && axis != Z_AXIS) throw new IllegalArgumentException("bad axis");
			// Y_AXIS maps to the second reference and Z_AXIS to the first, matching the argument
			// order of setAlignment.
			if (axis == Y_AXIS) return alignmentRefY;
			else return alignmentRefZ;
		}
	}
}
