/*
 * A Mesh deformed by bones of a skeleton Group, which becomes its only child. Every constructor
 * attaches the skeleton through setSkeleton and adds bone influences as weighted vertex ranges
 * through addBoneTransform. Both hand the work to native calls with the Graphics3D context handle
 * and check its error state afterwards. Public methods lock on the Graphics3D class object, loaded
 * once into graphics3DClass. Copying duplicates the skeleton first and then remaps references
 * through a map from each original object to its copy.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;

public class  SkinnedMesh
  extends Mesh
{


	// =========================================================================
	// Instance
	
	private Group skeleton;
  /**
   * Lock object for the public methods, loaded on first use through classForName.
   */
  static Class graphics3DClass;

	// =========================================================================
	// Public methods
	
	public SkinnedMesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance,
			Group skeleton) {
		// Unlike these constructors, the loader constructor below does not take this lock.
		super(vertices, submesh, appearance, 204);
    synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
    {
      setSkeleton(skeleton);
    }
		
	}

	public SkinnedMesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances,
			Group skeleton) {
		super(vertices, submeshes, appearances, 204);
    synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
    {

		setSkeleton(skeleton);
      }
	}
	
	// =========================================================================
	// Package methods
	
	/** Loader constructor */
	SkinnedMesh(SectionInputStream is, Loader loader) throws IOException {
		super(is, loader, 204);
		// Stream order: the skeleton's object index, then the number of bone transform records.
		setSkeleton((Group)loader.getObject(is.readInt()));
		
		final int transforms = Loader.readArrayLength(is);
		if (transforms > 0) {
			// The native begin and end calls bracket the whole loop; the finally block makes the
			// end call run even if a record fails.
			nInitTransformHash(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
			Graphics3D.getInstance().context.checkError();
			try {
				for (int i = 0; i < transforms; ++i) {
					// Each record holds bone index, first vertex, vertex count and weight; weight
					// comes last in the stream but second in the call.
					Node bone = (Node)loader.getObject(is.readInt());
					int offset = is.readInt();
					int count = Loader.readArrayLength(is);
					int weight = is.readInt();
					addBoneTransform(bone, weight, offset, count);
				}
			} finally {
				nDeinitTransformHash(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
			}
			
		}
	}

	private void setSkeleton(Group skeleton) {
		if (skeleton == null)
			throw new NullPointerException("null skeleton");
		// A skeleton can have only one parent, so a skeleton that is already attached elsewhere is
		// rejected.
		if (skeleton.parent != null)
			throw new IllegalArgumentException("skeleton already has a parent");
		// A skeleton carrying flag 256 is rejected with the "World" message.
		if (skeleton.getFlag(256))
			throw new IllegalArgumentException("skeleton cannot be World");
		// The native setup runs before the Java links, so a native failure leaves the skeleton
		// unparented.
		nInit(resource.handle, skeleton.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		Graphics3D.getInstance().context.checkError();
		try {
			skeleton.setParent(this);
			this.skeleton = skeleton;
			java.util.Vector children = new java.util.Vector();
			children.addElement(this.skeleton);
			setChildren(children);
			this.skeleton.setFlag(524288, true);
		} catch (OutOfMemoryError oome) {
			skeleton.setParent(null);
			throw oome;
		}
	}

	/** Native implementation of the constructor */
	private native void nInit(int resource, int skeleton, int context);
	
	// =========================================================================
	// Java API
	
	public Group getSkeleton() {
    synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
    {

      return skeleton;
    }
	}
	
	public void addTransform(Node bone, int weight, int offset, int count) {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		addBoneTransform(bone, weight, offset, count);
  }
	}
	
	private void addBoneTransform(Node bone, int weight, int offset, int count) {
		if (bone == null)
			throw new NullPointerException("null bone");
		if (weight <= 0)
			throw new IllegalArgumentException("bad weight");
		if (count <= 0)
			throw new IllegalArgumentException("non-positive vertex count");
		// The vertex range must fit within 65535. The sum is also checked for being negative,
		// because a large offset plus count can wrap. Example: offset 65530 with count 10 gives
		// 65540 and is rejected.
		if (offset < 0 || offset + count > 65535 || offset + count < 0)
			throw new IndexOutOfBoundsException("vertex index range out of bounds");
		nAddTransform(resource.handle, bone.resource.handle, weight, offset, count, Graphics3D.getInstance().context.nativeResource.handle);
		Graphics3D.getInstance().context.checkError();
	}
	
	private native void nAddTransform(int resource, int bone, int weight, int firstVertex, int numVertices, int context);
	private native void nInitTransformHash(int resource, int context);
	private native void nDeinitTransformHash(int resource, int context);
	
	// =========================================================================
	// Package methods
	
	Object3D createCopy() {
		// Records each original skeleton object against its copy, so the references can be
		// remapped later.
		Hashtable map = new Hashtable();
		Group skeletonCopy = new Group();
		skeleton.duplicateInto(skeletonCopy, map);
		Object3D copy = duplicateWithSkeleton(skeletonCopy);
		map.put(this, copy);
		
		((SkinnedMesh) copy).remapReferences(map);
		return copy;
	}
	
	Object3D duplicateWithSkeleton(Group skeletonCopy) {
		// Passes the original's vertex buffer, index buffers and appearances together with the
		// copied skeleton.
		SkinnedMesh copy = new SkinnedMesh(vertexBuffer, indexBuffers, appearances, skeletonCopy);
		copyInto(copy);
		return copy;
	}
	
	void copyInto(Object3D copy) {
		super.copyInto(copy);
		SkinnedMesh mesh = (SkinnedMesh)copy;
		// The mesh state is cloned before the skeleton state, and the error state is checked after
		// each call.
		nCloneInto(resource.handle, mesh.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		Graphics3D.getInstance().context.checkError();
		nCloneSkeleton(resource.handle, mesh.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		Graphics3D.getInstance().context.checkError();
	}

	native void nCloneInto(int resource, int copy, int context);
	native void nCloneSkeleton(int resource, int copy, int context);
	
	void remapReferences(Hashtable map) {
		super.remapReferences(map);
		skeleton.remapReferences(map);
	}
	
	int getChildCount() {
		// The skeleton is the only child, so getChild returns it for any index.
		return 1;
	}
	
	Node getChild(int index) {
	
		return skeleton;
	}
	
	/** Fills in the current transform of the given bone. */
	public void getBoneTransform(Node bone, Transform transform) {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		if (bone == null)
			throw new NullPointerException("null bone");
		if (transform == null)
			throw new NullPointerException("null Transform");
		nGetBoneTransform(resource.handle, bone.resource.handle, transform.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		Graphics3D.getInstance().context.checkError();
  }
	}
	
	/** Native implementation of the getBoneTransform method */
	private native void nGetBoneTransform(int mesh, int bone, int transform, int context);
	
	/** Fills in the indices and weights of the vertices affected by the
	    given bone. */
	public int getBoneVertices(Node bone, int[] indices, float[] weights) {
  synchronized ( graphics3DClass == null ? (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")) : graphics3DClass)
  {
		if (bone == null)
			throw new NullPointerException("null bone");
		int count = -1;
		// count is the shorter array's length, or -1 when either array is null; for example, 10
		// indices and 6 weights give 6.
		if (indices != null && weights != null)
			count =
				indices.length > weights.length ?
					weights.length :
					indices.length;
		int rv = nGetBoneVertices(resource.handle, bone.resource.handle, indices, weights, count, Graphics3D.getInstance().context.nativeResource.handle);
		Graphics3D.getInstance().context.checkError();
		return rv;
  }
	}
	
	/** Native implementation of the getBoneVertices method */
	private native int nGetBoneVertices(int mesh, int bone, int[] indices,
		float[] weights, int count, int context);
  
  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lookup can be
   * used inside the synchronized expressions.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
